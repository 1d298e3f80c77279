/*
 * Passes calls for an answer-package download to native code, each with the handle inherited from
 * DownloadTask.
 */
package com.selvelio.wktkernel;

public class AnswerPackageDownloadTask extends DownloadTask {
	

	public AnswerPackageDownloadTask(int ref, boolean addRef) {
		super(ref, addRef);
	}
	
	private  native int Init(int ref, int managerRef);
	private native void SetDownloadFile(int ref, String guid, int version, String url);
	
	public boolean Init(AnswerPackageManager manager) {
		int ret = Init(ref, manager.getRef());
		// Native Init returns zero on success, so any other value gives false.
		return ret == 0 ? true : false;
	}
	   
	public void SetDownloadFile(String guid, int version, String url) {
		SetDownloadFile(ref, guid, version, url);
	}
}
