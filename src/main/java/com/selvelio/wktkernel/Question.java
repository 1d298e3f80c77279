/*
 * Wraps a native question through an integer handle. The constructor can add a reference to it,
 * finalize calls Detach on a nonzero handle, and each accessor forwards the handle to
 * QuestionBridger. Setters for the title, answer and explain whiteboard zip files pair with
 * getters for their image files, and a status result of 0 becomes true. Sub-questions are read by
 * index or by number.
 */
package com.selvelio.wktkernel;

public class Question {

    private QuestionBridger bridger = new QuestionBridger();

    private int ref;

    public int getRef() {
        return ref;
    }

    /**
     * Render type values. getRenderJson passes its renderType to native code unchanged. These are
     * instance fields, so reading them needs a Question object.
     */
    public final int kRenderTypePad = 1;
    public final int kRenderTypePhone = 0x0002;

 
    /**
     * With addRef true, the constructor calls AddRef on the handle. With false, it takes the
     * handle without that call. In both cases finalize later calls Detach when the handle is
     * nonzero.
     */
    public Question(int ref, boolean addRef) {
        this.ref = ref;
               if (addRef) {
                   bridger.AddRef(ref);
               }
    }
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        if (ref != 0) {
            bridger.Detach(ref);
        }
    }

    public String getGuid() {
        String guid = bridger.guid(ref);
        return guid;
    }
    public void setInfo(QuestionInfo info) {
        bridger.setInfo(ref, info.getRef());
    }
    public boolean Save() {
        int ret = bridger.Save(ref);
        return ret == 0? true : false;
    }

    public String getZipFile() {
        String fileName = bridger.zip_file(ref);
        return fileName;
    }

    public boolean setTitleWhiteboardZipFile(String filePath) {
        int ret = bridger.set_title_whiteboard_zip_file(ref, filePath);
        return ret == 0? true : false;
    }

    public String getTitleWhiteboardImageFile() {
        return bridger.title_whiteboard_image_file(ref);
    }

    public boolean setAnswerWhiteboardZipFile(String filePath) {
        int ret = bridger.set_answer_whiteboard_zip_file(ref, filePath);
        return ret == 0? true : false;
    }

    public String getAnswerWhiteboardImageFile() {
        return bridger.answer_whiteboard_image_file(ref);
    }

    public boolean setExplainWhiteboardZipFile(String filePath) {
        int ret = bridger.set_explain_whiteboard_zip_file(ref, filePath);
        return ret == 0? true : false;
    }

    public String getExplainWhiteboardImageFile() {
        return bridger.explain_whiteboard_image_file(ref);
    }
   
    
    public void setName(String name) {
        bridger.set_name(ref, name);
    }
    public String getName() {
        return bridger.name(ref);
    }
    public void setCategory(WktCourseCategory category) {
        bridger.set_category(ref, category.getRef());
    }

    /**
     * The native result comes back as an Object and is cast, so a null result stays null.
     */
    public WktCourseCategory getCategory() {
        Object cate = bridger.category(ref);
        return (WktCourseCategory)cate;
    }
    
    public void setMetadataVersion(int version) {
        bridger.set_metadata_version(ref, version);       
    }
    public int getMetadataVersion() {        
        return bridger.metadata_version(ref);      
    }

    public String getRenderJson(int renderType) {		
		return bridger.GetRenderJson(ref, renderType);
    }
    public int GetSubQuestionCount() {		
		return bridger.GetSubQuestionCount(ref);
    }
    public SubQuestionInfo GetSubQuestionInfo(int index) {
		Object info = bridger.GetSubQuestionInfo(ref, index);
		return (SubQuestionInfo)info;
    }
    /**
     * The method is declared to return Object even though the value is cast to SubQuestionInfo
     * first, so callers must cast again.
     */
    public Object GetSubQuestionInfoByNo(int no) {
		Object info = bridger.GetSubQuestionInfoByNo(ref, no);
		return (SubQuestionInfo)info;
    }
    public int GetQuestionType() {
        return bridger.GetQuestionType(ref);
    }

    public String getCreateTime() {
        return bridger.create_time(ref);
    }
}
