/*
 * Wraps a whiteboard template handle held by DirectoryItem and forwards page and file operations
 * to native code with that ref. Init links the template to a directory manager and a whiteboard
 * through their handles. The page methods take one of the kPageType codes. Calls that return a
 * status map 0 to true and anything else to false.
 */
package com.selvelio.wktkernel;

public class WhiteboardTemplate extends DirectoryItem {
	/**
	 * Codes passed as page_type; getCurrentPageType returns values in the same set.
	 */
	public static final int kPageTypeNone = 0;
	public static final int kPageTypeHead = 1;
	public static final int kPageTypeMid = 2;
	public static final int kPageTypeTail = 3;

	public WhiteboardTemplate(int whiteboard_template_ref, boolean execute_addref_operation) {
		super(whiteboard_template_ref, execute_addref_operation);
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}
	
	/**
	 * Both arguments are dereferenced for their handles, so neither may be null.
	 */
	public boolean Init(WhiteboardDirectoryManager whiteboard_directory_manager, Whiteboard whiteboard) {
		int result = Init(ref, whiteboard_directory_manager.getRef(), whiteboard.getRef());
		return (result == 0)?true:false;
	}
	
	public boolean hasPage(int page_type) {
		return hasPage(ref,page_type);
	}
	
	public boolean CreatePage(int page_type) {
		int result = CreatePage(ref,page_type);
		return (result == 0)?true:false;
	}

	public boolean SwitchPage(int page_type) {
		int result = SwitchPage(ref,page_type);
		return (result == 0)?true:false;
	}
	
	public boolean DeletePage(int page_type) {
		int result = DeletePage(ref,page_type);
		return (result == 0)?true:false;
	}
	
	public String getThumbnailFileName() {
		return thumbnail_filename(ref);
	}
	
	public String getWhiteboardZipFile() {
		return whiteboard_zipfile(ref);
	}
	
	/**
	 * Returns the raw page type code, so compare it against the kPageType constants.
	 */
	public int getCurrentPageType() {
		return getCurrentPageType(ref);
	}
	
	public boolean SaveAs(String whiteboard_zipfile) {
		int result = SaveAs(ref,whiteboard_zipfile);
		return (result == 0)?true:false;
	}
	
	private native int Init(int ref, int whiteboard_directory_manager_ref, int whiteboard_ref);
	private native boolean hasPage(int ref, int page_type);
	private native int CreatePage(int ref, int page_type);
	private native int SwitchPage(int ref, int page_type);
	private native int DeletePage(int ref, int page_type);
	private native String thumbnail_filename(int ref);
	private native String whiteboard_zipfile(int ref);
	private native int getCurrentPageType(int ref);
	private native int SaveAs(int ref,String whiteboard_zipfile);
} // end WhiteboardTemplate.
