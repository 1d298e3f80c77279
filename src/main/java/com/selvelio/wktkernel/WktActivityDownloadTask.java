/*
 * Binds a native activity download task, kept by DownloadTask, to a WktActivityManager, and sets
 * the file to fetch by guid, version and url. Init returns true only when the native call reports
 * 0.
 */
package com.selvelio.wktkernel;

public class WktActivityDownloadTask extends DownloadTask {
	public WktActivityDownloadTask(int wkt_activity_download_task_ref, boolean execute_addref_operation) {
		super(wkt_activity_download_task_ref, execute_addref_operation);
	}
	
	public boolean Init(WktActivityManager wkt_activity_manager) {
		// Dereferences the manager for its handle, so it must not be null.
		int result = Init(ref, wkt_activity_manager.getRef());
		
		return (result == 0)?true:false;
	}
	
	public void SetDownloadFile(String guid, int version, String url) {
		SetDownloadFile(ref, guid, version, url);
	}
	
	private native int Init(int ref, int wkt_activity_manager_ref);
	private native void SetDownloadFile(int ref, String guid, int version, String url);
} // end WktActivityDownloadTask.
