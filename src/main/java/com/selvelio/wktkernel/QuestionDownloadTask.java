/*
 * Wraps a native download-task handle held in the ref field inherited from DownloadTask, and
 * forwards every call through its own QuestionDownloadTaskBridger. Init binds the task to a
 * QuestionManager by handle and reports success only when native code returns 0.
 * getQuestionManager wraps the handle native code reports, or returns null when it is zero.
 */
package com.selvelio.wktkernel;

public class QuestionDownloadTask extends DownloadTask {
	
	private QuestionDownloadTaskBridger bridger;

	public QuestionDownloadTask(int ref) {
		this.bridger = new QuestionDownloadTaskBridger();
		this.ref = ref;
	}
	
	public boolean Init(QuestionManager pQuestionManager) {
		int ret = this.bridger.Init(this.ref, pQuestionManager.getRef());
		
		return (0 == ret);
	}
	
	public void SetQuestion(String guid, int version, String url) {
		this.bridger.SetQuestion(this.ref, guid, version, url);
	}
	
	public QuestionManager getQuestionManager() {
		int qm_ref = this.bridger.question_manager(this.ref);
		QuestionManager qm = null;
		if(qm_ref != 0) {
			qm = new QuestionManager(qm_ref);
		}
		
		return qm;
	}
	
	public void setName(String name) {
		this.bridger.set_name(this.ref, name);
	}
	
	public void setCategory(WktCourseCategory category) {
		this.bridger.set_category(this.ref, category.getRef());
	}
	
	public void setMetadataVersion(int version) {
		this.bridger.set_metadata_version(this.ref, version);
	}
}
