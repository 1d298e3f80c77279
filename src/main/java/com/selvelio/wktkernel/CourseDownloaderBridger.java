/*
 * Connects native download callbacks to the CourseDownloader listener. A file request is answered
 * synchronously by the listener. A completion is packed into a Message and sent to a Handler, so
 * the listener receives it on the thread whose Looper the Handler bound to when this bridger was
 * created.
 */
package com.selvelio.wktkernel;

import android.os.Handler;
import android.os.Message;

public class CourseDownloaderBridger {
    CourseDownloader.CourseDownloaderListener listener = null;

    public void setListener(CourseDownloader.CourseDownloaderListener listener) {
        this.listener = listener;
    }

    /**
     * A listener must be set, and its result is returned directly to the caller.
     */
    private boolean OnDownloadFile(String url, String file_name) {
        boolean suc = listener.OnDownloadFile(url, file_name);
        return suc;
    }

    /**
     * Copies the four arguments into a DownloadCompleted so they travel together as the message
     * object.
     */
    private void OnCourseDownloadCompleted(String url, String name, boolean suc, String error_description) {
        Message msg = new Message();
        msg.what = kMessageDownloadCompleted;
        DownloadCompleted dc = new DownloadCompleted();
        dc.name = name;
        dc.url = url;
        dc.suc = suc;
        dc.error = error_description;
        msg.obj = dc;
        handler.sendMessage(msg);
    }

    public native int Attach();
    public native void Detach(int ref);
    public native int Init(int ref, String temp_path, int cache_manager_ref);
    public native int Append(int ref, String ums_zip, String guid, String name, int version, int course_id, int course_class_id);
    public native int PauseDownload(int ref);
    public native int StartDownload(int ref);

    final int kMessageDownloadCompleted = 1;
    /**
     * Completions that arrive while no listener is set are dropped, and any message other than a
     * completion is ignored.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (listener != null) {
                switch (msg.what) {
                    case kMessageDownloadCompleted: {
                        DownloadCompleted dc = (DownloadCompleted) msg.obj;
                        listener.OnCourseDownloadCompleted(dc.url, dc.name, dc.suc, dc.error);
                    } break;
                }
            }
        }
    };

    /**
     * Carries one completion's arguments from the calling thread to the Handler.
     */
    class DownloadCompleted {
        public String url;
        public String name;
        public boolean suc;
        public String error;
    }
}
