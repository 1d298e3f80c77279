/*
 * Wraps a native activity handle (kept by DirectoryItem as ref) and exposes its class, teacher,
 * name, category, dates, duration, statistics and question sub-activities. Getters that receive a
 * handle wrap it in a WktClass, Teacher or WktQuestionSubActivity, and return null when the handle
 * is 0. getCategory instead receives a ready Java object from native code and casts it. Calls that
 * return a status map 0 to true and anything else to false.
 */
package com.selvelio.wktkernel;

public class WktActivity extends DirectoryItem {
	/**
	 * Bit flags for Stat: None is 0, and Base sets bit 0 (0x00000001).
	 */
	public static final int kWktActivityStatFlagNone = 0;
	public static final int kWktActivityStatFlagBase = 0x00000001;
	public WktActivity(int wkt_activity_ref, boolean execute_addref_operation) {
		super(wkt_activity_ref, execute_addref_operation);
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}
	
	public WktClass getClasss() {
		int wkt_class_ref = classs(ref);
		// WktClass(int) calls AddRef on the handle, so the returned wrapper holds its own
		// reference and releases it in finalize.
		return (wkt_class_ref == 0)?null:new WktClass(wkt_class_ref);
	}
	
	public Teacher getTeacher() {
		int teacher_ref = teacher(ref);
		return (teacher_ref == 0)?null:new Teacher(teacher_ref);
	}
	
	public void setName(String name) {
		set_name(ref, name);
	}
	
	public String getName() {
		return name(ref);
	}
	
	public void setCategory(WktCourseCategory wkt_course_category) {
		set_category(ref, wkt_course_category.getRef());
	}
	
	public WktCourseCategory getCategory() {
		// category returns an Object built in native code, and the cast throws ClassCastException
		// if that object is not a WktCourseCategory.
		return (WktCourseCategory)category(ref);
	}
	
	public int getSubActivityCount() {
		return subactivity_count(ref);
	}
	
	/**
	 * Looks up by position, and every nonzero handle is wrapped as a WktQuestionSubActivity.
	 */
	public WktQuestionSubActivity getQuestionSubActivityByIndex(int index) {
		int question_subactivity_ref = subactivity(ref, index);
		return (question_subactivity_ref == 0)?null:new WktQuestionSubActivity(question_subactivity_ref);
	}
	
	public WktQuestionSubActivity Find(String guid) {
		int question_subactivity_ref = Find(ref, guid);
		return (question_subactivity_ref == 0)?null:new WktQuestionSubActivity(question_subactivity_ref);
	}
	
	public boolean Remove(WktSubActivity wkt_sub_activity) {
		// A null argument returns false without any native call.
		if (wkt_sub_activity == null) {
			return false;
		}
		int result = Remove(ref, wkt_sub_activity.getRef());
		return (result == 0)?true:false;
	}
	
	public boolean RemoveAll() {
		int result = RemoveAll(ref);
		return (result == 0)?true:false;
	}
	
	public String getBeginDate() {
		return begin_date(ref);
	}
	
	public String getEndDate() {
		return end_date(ref);
	}
	
	public int getDuration() {
		return duration(ref);
	}
	
	/**
	 * Returns the native statistics string for the given flag value, for example
	 * kWktActivityStatFlagBase.
	 */
	public String Stat(int flag) {
		return Stat(ref, flag);
	}
	
	/**
	 * Matches on a question guid rather than the sub-activity's own guid, which is what Find uses.
	 */
	public WktQuestionSubActivity FindByQuestion(String question_guid) {
		int question_subactivity_ref = FindByQuestion(ref, question_guid);
		return (question_subactivity_ref == 0)?null:new WktQuestionSubActivity(question_subactivity_ref);
	}
	
	private native void set_question_manager(int ref, int question_manager_ref);
	private native void set_answer_package_manager(int ref, int answer_package_manager_ref);
	private native int AddRef(int ref);
	private native int Release(int ref);
	private native int classs(int ref);
	private native int teacher(int ref);
	private native void set_name(int ref, String name);
	private native String name(int ref);
	private native void set_category(int ref, int wkt_course_category_ref);
	private native Object category(int ref);
	private native int subactivity_count(int ref);
	private native int subactivity(int ref, int index);
	private native int Find(int ref, String guid);
	private native int Remove(int ref, int wkt_sub_activity_ref);
	private native int RemoveAll(int ref);
	private native String begin_date(int ref);
	private native String end_date(int ref);
	private native int duration(int ref);
	private native String Stat(int ref, int flag);
	private native int FindByQuestion(int ref, String question_guid);
} // end WktActivity.
