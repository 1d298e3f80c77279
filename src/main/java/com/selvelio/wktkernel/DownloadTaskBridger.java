/*
 * Declares the native calls that DownloadTask uses, each keyed by the task handle.
 */
package com.selvelio.wktkernel;

public class DownloadTaskBridger {
	public DownloadTaskBridger() {

	}
	
	public native int AddRef(int ref);
	public native void Detach(int ref);
	public native void SetCurrentDownloadFileProgress(int ref,float fraction);
}
