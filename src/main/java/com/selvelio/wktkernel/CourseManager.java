/*
 * Manages a native list of courses through an int handle from a CourseManagerBridger, which also
 * relays change notifications to a listener. Init ties the list to a catalog path, a maximum
 * course count and a question library. Course handles of 0 become null, and status codes of 0
 * become true. A manager can be linked to another one so that courses move between them by guid.
 */
package com.selvelio.wktkernel;

public class CourseManager {
	private CourseManagerBridger bridger = new CourseManagerBridger();

	public interface CourseManagerListener {
		public abstract void OnCourseAppended(Course course);

		public abstract void OnCourseRemoved(Course course);

		public abstract void OnAllCourseRemoved();
	}

	public void setListener(CourseManagerListener listener) {
		bridger.setListener(listener);
	}

	public CourseManager() {
		ref = bridger.Attach();
	}

	/**
	 * Native handle from Attach; if it is 0, finalize skips Detach.
	 */
	private int ref;

	public int getRef() {
		return ref;
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		if (0 != ref) {
			bridger.Detach(ref);
		}
	}

	/**
	 * 最多载入几个课程
	 */
	public boolean Init(String path, int maxCount, QuestionManager question_library) {
		// question_library must be non-null, because its handle is read before the native call.
		int ret = bridger.Init(ref, path, maxCount, question_library.getRef());
		return 0 == ret;
	}

	public int getCount() {
		int count = bridger.count(ref);
		return count;
	}

	public Course getCourse(int index) {
		int course_ref = bridger.course(ref, index);
		return 0 == course_ref ? null : new Course(course_ref);
	}

	public Course CreateCourse(String guid, int module_id) {
		int course_ref = bridger.CreateCourse(ref, guid, module_id);
		return 0 == course_ref ? null : new Course(course_ref);
	}

	public Course Find(String guid) {
		int course_ref = bridger.Find(ref, guid);
		return 0 == course_ref ? null : new Course(course_ref);
	}

	public boolean Append(Course course) {
		boolean ok = false;
		if (course != null) {
			int ret = bridger.Append(ref, course.getRef());
			ok = 0 == ret;
		}
		return ok;
	}

	public boolean Remove(Course course) {
		boolean ok = false;
		if (course != null) {
			int ret = bridger.Remove(ref, course.getRef());
			ok = 0 == ret;
		}
		return ok;
	}

	public boolean RemoveAll() {
		int ret = bridger.RemoveAll(ref);
		return 0 == ret;
	}

	public boolean Clean() {
		int ret = bridger.Clean(ref);
		return 0 == ret;
	}

	public Course SaveAs(Course old) {
		// old must be non-null, as must src in ReplaceContentWith. The copy comes back as a new
		// Course, or null when the native side returns 0.
		int new_ref = bridger.SaveAs(ref, old.getRef());
		Course new_course = 0 == new_ref ? null : new Course(new_ref);
		return new_course;
	}

	public boolean ReplaceContentWith(Course src) {
		int ret = bridger.ReplaceContentWith(ref, src.getRef());
		return 0 == ret;
	}

	public boolean set_associate_course_manager(CourseManager manager) {
		int ret = bridger.set_associate_course_manager(ref, manager.getRef());
		return 0 == ret;
	}

	public Course MoveCourseFromAssociateCourseManager(String guid) {
		int course_ref = bridger.MoveCourseFromAssociateCourseManager(ref, guid);
		// Unlike the other lookups, this one uses the two-argument Course constructor with true.
		return 0 == course_ref ? null : (new Course(course_ref, true));
	}

	public boolean Search(CourseManager out, String text) {
		boolean ok = false;
		// Both out and text are required; if either is null, the method returns false with no
		// native call. Filter below checks only out and passes like through even when it is null.
		if ((out != null) && (text != null)) {
			int ret = bridger.Search(ref, out.getRef(), text);
			ok = 0 == ret;
		}
		return ok;
	}
	
	public QuestionManager getQuestionLibrary() {
		int library_ref = bridger.question_library(ref);
		QuestionManager qm = null;
		if (0 != library_ref) {
			qm = new QuestionManager(library_ref);
		}
		return qm;
	}

	public boolean Filter(CourseManager out,String like,int type) {
		boolean ok = false;
		if ( out != null) {
			int ret = bridger.Filter( ref,out.getRef(),  like, type);
			ok = 0 == ret;
		}
		return ok;
	}
}
