/*
 * Wraps a native course handle and reads or writes its fields through CourseBridger. Plain values
 * are fetched again on every call. getCourseInfo fills one cached CourseInfo, UpdateCourseInfo
 * pushes that object back by handle, and Save persists the info natively. Child objects such as
 * questions, video details, extension info and key point info are wrapped only when native code
 * returns a nonzero handle; otherwise the getter returns null.
 */
package com.selvelio.wktkernel;

public class Course {
    /**
     * These constants are the values compared against the result of getContentype.
     */
    public static final int kWktCourseContentypeNone = 0;
    public static final int kWktCourseContentypeWkt = 1;
    public static final int kWktCourseContentypeBaiduVdieo = 2;
    public static final int kWktCourseContentypeBaiduHomework = 3;

    private int ref;
    /**
     * A single CourseInfo is returned by every getCourseInfo call and is refilled each time.
     */
    private CourseInfo info = new CourseInfo();
    private CourseBridger bridger = new CourseBridger();

    public int getRef() {
        return ref;
    }

    /**
     * Wraps the handle without calling AddRef, while finalize still calls Detach on it.
     */
    public Course(int ref) {
        this.ref = ref;
    }

    /**
     * With addRef set to true, the native reference is raised first to balance the Detach in
     * finalize.
     */
    public Course(int ref, boolean addRef) {
        this.ref = ref;
        if (addRef) {
            bridger.AddRef(ref);
        }
    }

    protected void finalize() throws Throwable {
        super.finalize();
        if (ref != 0) {
            bridger.Detach(ref);
        }
    }

    public String getGuid() {
        String g = bridger.guid(ref);
        return g;
    }

    public int getId() {
        int id = bridger.id(ref);
        return id;
    }

    /**
     * Updates both the native course and the cached info so their ids agree without another
     * getCourseInfo call.
     */
    public void setId(int id) {
        bridger.set_id(ref, id);
        info.setId(id);
    }

    public int getInfoVersion() {
        int ver = bridger.info_version(ref);
        return ver;
    }

    public void setInfoVersion(int ver) {
        bridger.set_info_version(ref, ver);
    }

    public int getContentVersion() {
        int ver = bridger.content_version(ref);
        return ver;
    }

    public void setContentVersion(int ver) {
        bridger.set_content_version(ref, ver);
    }

    public int getQuestionVersion() {
        int ver = bridger.question_version(ref);
        return ver;
    }

    public int getDuration() {
        int duration = bridger.duration(ref);
        return duration;
    }

    /**
     * Native code writes into the cached object, and that same instance is returned.
     */
    public CourseInfo getCourseInfo() {
        bridger.course_info(ref, info);
        return info;
    }

    /**
     * Edits made to the object from getCourseInfo reach the native course only through this call.
     */
    public void UpdateCourseInfo() {
        bridger.set_course_info(ref, info.getRef());
    }

    /**
     * A native status of 0 means the info was saved.
     */
    public boolean Save() {
        int ret = bridger.SaveInfo(ref);
        return ret == 0;
    }

    public String getContentZipFile() {
        String s = bridger.content_zip_file(ref);
        return s;
    }

    public Questions getQuestions() {
        Questions qs = null;
        int qs_ref = bridger.questions(ref);
        if (qs_ref != 0) {
            // Questions receives only the handle, whereas the extension and key point wrappers are
            // told to add a reference.
            qs = new Questions(qs_ref);
        }
        return qs;
    }

    public int getContentype() {
        return bridger.content_type(ref);
    }

    public CourseBaiduVideo getCourseBaiduVideo() {
        int cbv_ref = bridger.course_baidu_video_ref(ref);
        CourseBaiduVideo cbv = (cbv_ref == 0) ? null : new CourseBaiduVideo(cbv_ref);
        return cbv;
    }

    public String getExtInfoZipFile() {
        return bridger.ext_info_zip_file(ref);
    }

    public boolean LoadExtInfoFromZipFile(String file_name) {
        int ret = bridger.LoadExtInfoFromZipFile(ref, file_name);
        return ret == 0;
    }

    public CourseExtInfo getExtInfo() {
        int ext_info_ref = bridger.ext_info(ref);
        // Passing true makes the wrapper add its own reference before it is handed out.
        CourseExtInfo ext_info = (ext_info_ref == 0) ? null : new CourseExtInfo(ext_info_ref, true);
        return ext_info;
    }

    public int getExtInfoVersion() {
        return bridger.ext_info_version(ref);
    }

    public void setExtInfoVersion(int version) {
        bridger.set_ext_info_version(ref, version);
    }

    public CourseKeyPointInfo getKeyPointInfo() {
        int kpi_ref = bridger.keypoint_info(ref);
        CourseKeyPointInfo kpi = (kpi_ref == 0) ? null : new CourseKeyPointInfo(kpi_ref, true);
        return kpi;
    }
}
