/*
 * Holds one question's content in Java fields while keeping a native record, addressed by ref, in
 * step with them. Each public setter stores its arguments locally and then forwards them to a
 * native Set...Ref call. The private Set...FromRef methods run the other way, so native code can
 * fill the fields, including the image file names, which have no public setter. Images passed in
 * are wrapped in WktImage objects and handed over by handle; the constructor attaches the native
 * record, and finalize detaches it when the handle is nonzero.
 */
package com.selvelio.wktkernel;

import android.graphics.Bitmap;

public class QuestionInfo {
	
	private int ref;
	
	//解析的类型
	public static final int kExplainTypeNone = 0;
	public static final int kExplainTypeText = 1;
	public static final int kExplainTypeImage = 2;
	public static final int kExplainTypeWhiteboard = 3;
	
	private String guid;
	
	private int type;
	
	private int titleType;
	/**
	 * Kept so the WktImage created in SetTitle stays referenced after its handle has gone to
	 * native code; getTitleImage reads the bitmap back from it.
	 */
	private WktImage titleImage;
	private String titleContent;
	/**
	 * Written only by SetTitleImageFileNameFromRef, so it stays null until native code supplies
	 * it.
	 */
	private String titleImageFileName;
	
	private int optionType;
	private int optionCount;
	private String optionContent;
	
	private int answerType;
	private WktImage answerImage;
	/**
	 * Numeric answer stored beside answerContent; this class passes it through without
	 * interpreting it.
	 */
	private int answer;
	private String answerContent;
	private String answerImageFileName;
	
	private int explainType;
	private WktImage explainImage;
	private String explainContent;
	private String explainImageFileName;
	
	private String createTime;
	
	//*************************引用****************************************
	
	public int getRef() {
		return this.ref;
	}
	
	public native int Attach();
	
	public native void Detach(int ref);
	
	//*********************************************************************
	public QuestionInfo(){
		this.ref = Attach();
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		if(this.ref != 0){
			Detach(this.ref);
		}
	}
	
	public String getGuid() {
		return guid;
	}

	public void setType(int type) {
	    this.type = type;
	    // Forwards at once, so the Java field and the native record agree after each call.
	    this.SetInfoRef(this.ref, type);
	}
	
	public int getType() {
		return type;
	}
	
	public int getTitleType() {
		return titleType;
	}
	
	/**
	 * The native-fill methods set titleImageFileName, never titleImage, so this returns null
	 * unless SetTitle was called with a bitmap.
	 */
	public Bitmap getTitleImage() {
		//直接返回titleImage中的bitmap
		return (titleImage != null) ? titleImage.getBitmap() : null;
	}
	
	public String getTitleContent() {
		return titleContent;
	}
	
	public int getOptionType() {
		return optionType;
	}
	
	public int getOptionCount() {
		return optionCount;
	}
	
	public String getOptionContent() {
		return optionContent;
	}
	
	public int getAnswer() {
		return answer;
	}
	
	public String getTitleImageFileName() {
		return titleImageFileName;
	}

	public String getCreateTime() {
		return createTime;
	}
	
	public int getAnswerType() {
		return answerType;
	}
	
	public String getAnswerContent() {
		return answerContent;
	}
	
	public String getAnswerImageFileName() {
		return answerImageFileName;
	}
	
	public int getExplainType() {
		return explainType;
	}
	
	public String getExplainContent() {
		return explainContent;
	}
	
	public String getExplainImageFileName() {
		return explainImageFileName;
	}
	
	public void SetTitle(int type, String content, Bitmap image) {
		this.titleType = type;
		this.titleContent = content;
		// A null image leaves any earlier titleImage in place and sends no image handle, but the
		// content below is still sent.
		if (image != null) {
			this.titleImage = new WktImage();
			this.titleImage.SetBitmap(image);
			// Native code receives the WktImage handle, not the Bitmap, so SetBitmap must run
			// before the handle is passed on.
			this.SetTitleImageRef(this.ref, type, this.titleImage.getRef());
		}
		// Runs on every call, after any image, so a call with both image and text reaches native
		// code as two separate updates.
		this.SetTitleContentRef(this.ref, type, content);
	}
	
	public void SetOption(int type, int count, String content) {
		this.optionType = type;
		this.optionCount = count;
		this.optionContent = content;
		this.SetOptionRef(this.ref, type, count, content);
	}
	
	public void SetAnswer(int type, int answer, String content, Bitmap image) {
		this.answerType = type;
		this.answer = answer;
		this.answerContent = content;
		// Same pattern as SetTitle: the image handle goes first, then type, answer and content
		// together.
		if (image != null) {
			this.answerImage = new WktImage();
			this.answerImage.SetBitmap(image);
			this.SetAnswerImageRef(this.ref, type, this.answerImage.getRef());
		}
		this.SetAnswerContentRef(this.ref, type, answer, content);
	}
	
	public void SetExplain(int type, String content, Bitmap image) {
		this.explainType = type;
		this.explainContent = content;
		if (image != null) {
			this.explainImage = new WktImage();
			this.explainImage.SetBitmap(image);
			this.SetExplainImageRef(this.ref, type, this.explainImage.getRef());
		}
		this.SetExplainContentRef(this.ref, type, content);
	}
	
	//传入参数:WktImage
	public native void SetTitleImageRef(int ref, int titleType, int image_ref); 
	//传入参数:String
	public native void SetTitleContentRef(int ref, int titleType, String titleContent);
	
	public native void SetOptionRef(int ref, int optionType, int optionCount, String optionContent);
	
	public native void SetAnswerImageRef(int ref, int answerType, int image_ref);
	public native void SetAnswerContentRef(int ref, int answerType, int answer, String answerContent);
	
	public native void SetExplainImageRef(int ref, int explainType, int image_ref);
	public native void SetExplainContentRef(int ref, int explainType, String explainContent);
	
	/**
	 * Only the type travels to native code this way; guid and createTime arrive in the other
	 * direction through SetInfoFromRef.
	 */
	public native void SetInfoRef(int ref, int type);
	
	//******************以下函数供JNI调用**************************************
	private void SetInfoFromRef(String guid, int type, String createTime) {
		this.guid = guid;
		this.type = type;
		this.createTime = createTime;
	}
	
	private void SetTitleImageFileNameFromRef(String titleImageFileName) {
		this.titleImageFileName = titleImageFileName;
	}
	
	private void SetTitleFromRef(int titleType, String titleContent) {
		this.titleType = titleType;
		this.titleContent = titleContent;
	}
	
	private void SetOptionFromRef(int optionType, int optionCount, String optionContent) {
		this.optionType = optionType;
		this.optionCount = optionCount;
		this.optionContent = optionContent;
	}
	
	private void SetAnswerImageFileNameFromRef(String answerImageFileName) {
		this.answerImageFileName = answerImageFileName;
	}
	
	/**
	 * Parameter order is type, answer, content, matching SetAnswerContentRef rather than the field
	 * order.
	 */
	private void SetAnswerFromRef(int answerType, int answer, String answerContent) {
		this.answerType = answerType;
		this.answerContent = answerContent;
		this.answer = answer;
	}
	
	private void SetExplainImageFileNameFromRef(String explainImageFileName) {
		this.explainImageFileName = explainImageFileName;
	}
	
	private void SetExplainFromRef(int explainType, String explainContent) {
		this.explainType = explainType;
		this.explainContent = explainContent;
	}
}
