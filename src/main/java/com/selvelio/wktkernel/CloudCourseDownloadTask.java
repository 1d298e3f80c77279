/*
 * Configures a native cloud course download task identified by the ref field inherited from
 * DownloadTask, forwarding each call together with that handle. Init links the task to a local
 * course manager and an extension info manager by their handles. The setters then describe the
 * course, its info, its extension info zip and the questions to fetch.
 */
package com.selvelio.wktkernel;

public class CloudCourseDownloadTask extends DownloadTask {
    private CloudCourseDownloadTaskBridger bridger = new CloudCourseDownloadTaskBridger();

    /**
     * Stores the handle directly; no reference is added here.
     */
    public CloudCourseDownloadTask(int ref) {
        this.ref = ref;
    }

    /**
     * Both managers must be non-null because their handles are read, and a native status of 0
     * means success.
     */
    public boolean Init(CourseManager local_course_manager, CourseExtInfoManager ext_info_manager) {
        int ret = bridger.Init(ref, local_course_manager.getRef(), ext_info_manager.getRef());
        return ret == 0;
    }

    public void SetCourse(String guid, int version, String url) {
        bridger.SetCourse(ref, guid, version, url);
    }

    public void SetCourseInfo(int version, String name, int id, WktCourseCategory category) {
        // The category is passed by its handle, so it must be non-null.
        bridger.SetCourseInfo(ref, version, name, id, category.getRef());
    }

    /**
     * Each call adds one question entry, with its category passed by handle.
     */
    public void AppendQuestion(String guid, int version, String url, String name, WktCourseCategory category, int metadata_version) {
        bridger.AppendQuestion(ref, guid, version, url, name, category.getRef(), metadata_version);
    }

    public void SetName(String name) {
        bridger.set_name(ref, name);
    }

    public String GetName() {
        return bridger.get_name(ref);
    }

    public void setTag(String tag) {
        bridger.set_tag(ref, tag);
    }

    public void SetCourseExtInfo(String guid, int version, String zip_url) {
        bridger.SetCourseExtInfo(ref, guid, version, zip_url);
    }
}
