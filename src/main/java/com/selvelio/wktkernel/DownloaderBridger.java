/*
 * Holds the native entry points used by Downloader and relays native callbacks to the listener.
 * The overwrite and file callbacks call the listener directly on the calling thread and return its
 * answer to native code. Progress and completion are posted as Messages to an Android Handler, so
 * the listener receives them on that handler's thread, in posting order. Each callback wraps the
 * raw task handle in a new DownloadTask created with true.
 */
package com.selvelio.wktkernel;

import android.os.Handler;
import android.os.Message;

public class DownloaderBridger {

	public native int Attach();
	public native void Detach(int ref);
	
	public native int Init(int ref, String path);
	public native int CreateTask(int ref, int type);
	public native int StartDownload(int ref, int task_ref);
	public native int CancelDownload(int ref, int task_ref);
	
	Downloader.DownloaderListener listener = null;
	
	public void setListener(Downloader.DownloaderListener listener) {
		this.listener = listener;
	}
	
	// The following private callbacks are invoked from native code.
	private int OnDownloadOverwrite(int task_ref) {
		DownloadTask task = new DownloadTask(task_ref, true);
		// The listener is called with no null check here, so one must be set before native code
		// can raise this callback.
		return listener.OnDownloadOverwrite(task);
	}
	
	private boolean OnDownloadFile(int task_ref, String url, String file_name) {
		DownloadTask task = new DownloadTask(task_ref, true);
		boolean suc = listener.OnDownloadFile(task, url, file_name);
		return suc;
	}
	
	final int kMessageDownloadProgress = 2;
	
	private void OnDownloadProgress(int task_ref, float progress) {
		DownloadTask task = new DownloadTask(task_ref, true);
		
		Message msg = new Message();
		msg.what = kMessageDownloadProgress;
		msg.obj = task;
		// Progress is sent as whole hundredths, truncated; 0.4567 becomes 45 and reaches the
		// listener as 0.45f.
		msg.arg1 = (int)(progress * 100);
		handler.sendMessage(msg);
	}

	final int kMessageDownloadCompleted = 3; 
	
	/**
	 * Bundles the three completion values, since a Message carries only one object in obj.
	 */
	class DownloadCompleted {
		public DownloadTask task;
		public boolean suc;
		public String error;
	}
	
	private void OnDownloadCompleted(int task_ref, boolean suc, String error_description) {
		DownloadTask task = new DownloadTask(task_ref, true);
		
		Message msg = new Message();
		msg.what = kMessageDownloadCompleted;
		DownloadCompleted dc = new DownloadCompleted();
		dc.task = task;
		dc.suc = suc;
		dc.error = error_description;
		msg.obj = dc;
		handler.sendMessage(msg);
	}
	
	/**
	 * The no-argument Handler binds to the Looper of the thread that builds this bridger, and
	 * Android throws if that thread has none; messages that arrive while no listener is set are
	 * dropped.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (listener != null) {
				switch (msg.what) {
				case kMessageDownloadProgress:
					listener.OnDownloadProgress((DownloadTask)msg.obj, msg.arg1/100.0f);
					break;
				case kMessageDownloadCompleted:
					DownloadCompleted dc = (DownloadCompleted)msg.obj;
					listener.OnDownloadCompleted(dc.task, dc.suc, dc.error);
					break;
				}
			}
		}
	};
	
}
