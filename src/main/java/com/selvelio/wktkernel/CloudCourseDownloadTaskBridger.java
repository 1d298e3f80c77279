/*
 * Declares the native entry points for cloud course download tasks. Each takes the task handle
 * first, and related objects such as managers and categories are passed as int handles.
 */
package com.selvelio.wktkernel;

public class CloudCourseDownloadTaskBridger {
    /**
     * Returns 0 on success, which is how CloudCourseDownloadTask.Init reads it.
     */
    public native int Init(int ref, int local_course_manager_ref, int ext_info_manager_ref);
    public native void SetCourse(int ref, String guid, int version, String url);
    public native void SetCourseInfo(int ref, int version, String name, int id, int category_ref);
    public native void AppendQuestion(int ref, String guid, int version, String url, String name, int category_ref, int metadata_version);
    public native void set_name(int ref, String name);
    public native String get_name(int ref);
    public native void set_tag(int ref, String tag);
    public native void SetCourseExtInfo(int ref, String guid, int version, String zip_url);
}
