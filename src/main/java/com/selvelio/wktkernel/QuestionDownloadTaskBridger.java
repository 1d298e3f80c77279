/*
 * Native entry points behind QuestionDownloadTask; each takes the task handle first, and Init
 * returns 0 on success, as its caller checks.
 */
package com.selvelio.wktkernel;

public class QuestionDownloadTaskBridger {

	public native int Init(int ref, int question_manager_ref);
	
	public native int question_manager(int ref);
	
	public native void set_category(int ref, int category_ref);
	
	public native void set_name(int ref, String name);
	
	public native void set_metadata_version(int ref, int version);
	
	public native void SetQuestion(int ref, String guid, int version, String question_zip_url);
}
