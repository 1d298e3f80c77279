/*
 * Course downloader backed by a native handle, with a shared instance created when the class
 * loads. Init supplies a temporary directory and a cache course manager, and Append queues course
 * zips. Start and Pause drive the native download. A listener answers file download requests and
 * is told when each course finishes.
 */
package com.selvelio.wktkernel;

public class CourseDownloader {
    /**
     * Created during class loading, so Attach runs at that point; the public constructor can still
     * make further instances.
     */
    private static CourseDownloader downloader = new CourseDownloader();
    private CourseDownloaderBridger bridger = new CourseDownloaderBridger();
    private int ref;

    public static CourseDownloader getDownloader() {
        return downloader;
    }

    /**
     * OnDownloadFile is called synchronously by the bridger, and its boolean is passed back to
     * native code. OnCourseDownloadCompleted arrives through the bridger's Handler.
     */
    public interface CourseDownloaderListener {
        boolean OnDownloadFile(String url, String file_name);
        void OnCourseDownloadCompleted(String url, String name, boolean suc, String error_description);
    }

    public CourseDownloader() {
        ref = bridger.Attach();
    }

    public void setListener(CourseDownloaderListener listener) {
        bridger.setListener(listener);
    }

    protected void finalize() throws Throwable {
        super.finalize();
        if (ref != 0) {
            bridger.Detach(ref);
        }
    }

    /**
     * Returns true only for a native status of 0; cache_manager must be non-null.
     */
    public boolean Init(String temp_path, CourseManager cache_manager) {
        int ret = bridger.Init(ref, temp_path, cache_manager.getRef());
        return ret == 0;
    }

    /**
     * A native status of 0 means the course was queued.
     */
    public boolean Append(String ums_zip, String guid, String name, int version, int course_id, int course_class_id) {
        int ret = bridger.Append(ref, ums_zip, guid, name, version, course_id, course_class_id);
        return ret == 0;
    }

    public boolean Pause() {
        int ret = bridger.PauseDownload(ref);
        return ret == 0;
    }

    public boolean Start() {
        int ret = bridger.StartDownload(ref);
        return ret == 0;
    }
}
