/*
 * Owns a native file-manager handle, attached in the constructor and detached in finalize when it
 * is non-zero. Init, RemoveAll and Clean each pass that handle and map a native 0 to true. The
 * same handle is what GeneralFileDownloadTask.Init hands to native code.
 */
package com.selvelio.wktkernel;

public class GeneralFileManager {
	private int ref;

    public GeneralFileManager() {
    	this.ref = Attach();
    }

	public int getRef() {
		return ref;
	}
    
	@Override
	protected void finalize() throws Throwable {
		super.finalize();

		if (ref != 0) {
			Detach(ref);
		}
	}

    protected native int Attach();
    protected native void Detach(int ref);
    /**
     * path and maxCount are passed to native code unchanged; no range check is made here.
     */
    protected native int Init(int ref, String path, int maxCount);
    protected native int Clean(int ref);
    protected native int RemoveAll(int ref);
    
    public boolean Init(String path, int maxCount) {
    	int ret = Init(ref, path, maxCount);
    	return ret == 0;
    }
    
 
    public boolean RemoveAll() {
    	int ret = RemoveAll(ref);
    	return ret == 0;
    }

    public boolean Clean() {
    	int ret = Clean(ref);
    	return ret == 0;
    }
}
