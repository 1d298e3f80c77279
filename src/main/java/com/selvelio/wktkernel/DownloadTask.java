/*
 * Wraps a native download task handle so progress on the current file can be reported; finalize
 * detaches any nonzero handle.
 */
package com.selvelio.wktkernel;

public class DownloadTask {
	DownloadTaskBridger bridger=new DownloadTaskBridger();
	protected int ref;
	public int getRef()
	{
		return ref;
	}
	/**
	 * Leaves ref at 0, so finalize makes no native call.
	 */
	public DownloadTask(){
		
	}
	public DownloadTask(int ref)
	{
		this.ref=ref;
	}
	public DownloadTask(int ref,boolean msgAddRef)
	{
		this.ref=ref;
		if(msgAddRef)
		{
			bridger.AddRef(ref);
		}
	}	
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		if(0 !=ref)
		{
			bridger.Detach(ref);
		}
	}

	public void SetCurrentDownloadFileProgress(float fraction) {
		bridger.SetCurrentDownloadFileProgress(ref,fraction);
	}
	
	
}
