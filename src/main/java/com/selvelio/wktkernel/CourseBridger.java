/*
 * Declares the native calls behind Course. Getters and setters take the course handle, and child
 * objects come back as int handles, where 0 means none.
 */
package com.selvelio.wktkernel;

public class CourseBridger {
    public native int AddRef(int ref);
    public native void Detach(int ref);
    public native String guid(int ref);
    public native int id(int ref);
    public native void set_id(int ref, int id);
    public native int info_version(int ref);
    public native void set_info_version(int ref, int ver);
    public native int content_version(int ref);
    public native void set_content_version(int ref, int ver);
    public native int question_version(int ref);
    public native int duration(int ref);
    /**
     * Writes the course info into the given Java object instead of returning a handle.
     */
    public native void course_info(int ref, Object info);
    public native void set_course_info(int ref, int info_ref);
    /**
     * Returns 0 on success.
     */
    public native int SaveInfo(int ref);
    public native String content_zip_file(int ref);
    /**
     * Returns 0 when there are no questions, which Course turns into null.
     */
    public native int questions(int ref);
    public native int content_type(int ref);
    public native int course_baidu_video_ref(int ref);

    public native String ext_info_zip_file(int ref);
    public native int LoadExtInfoFromZipFile(int ref, String file_name);
    public native int ext_info(int ref);

    public native int ext_info_version(int ref);
    public native void set_ext_info_version(int ref, int version);

    public native int keypoint_info(int ref);
}
