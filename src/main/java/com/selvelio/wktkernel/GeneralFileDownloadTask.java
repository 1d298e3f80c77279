/*
 * Download task for one general file. Init binds the task to a GeneralFileManager's native handle
 * and an output path and file name. SetDownloadFile supplies the guid, version and URL.
 */
package com.selvelio.wktkernel;

public class GeneralFileDownloadTask extends DownloadTask {
	public GeneralFileDownloadTask(int ref, boolean addRef) {
		super(ref, addRef);
	}

    private native int Init(int ref, int manager_ref, String outputPath, String fileName);
    private native void SetDownloadFile(int ref, String guid, int version, String url);
    
    public boolean Init(GeneralFileManager manager, String outputPath, String fileName) {
    	// Returns true only when native code reports 0; the manager's handle, not the manager
    	// object, is what gets passed.
    	int ret = Init(ref, manager.getRef(), outputPath, fileName);
    	return ret == 0;
    }
    
    public void SetDownloadFile(String guid, int version, String url) {
    	SetDownloadFile(ref, guid, version, url);
    }
	
}
