/*
 * Wraps one native key point through an int handle, which is optionally retained at construction
 * and released at finalization. The key point has a time and a list of questions. Questions are
 * read back as new CourseKeyPointQuestionBaseInfo wrappers and are added or removed by handle,
 * index or guid.
 */
package com.selvelio.wktkernel;

public class CourseKeyPoint {
	private int ref = 0;

	public CourseKeyPoint(int ref,boolean msgAddRef) {
		this.ref = ref;
		if(msgAddRef)
			AddRef(ref);
	}

	public int getRef() {
		return ref;
	}
	
	public int getTime() {
		return time(ref);
	}
	
	public int getQuestionCount() {
		return question_count(ref);
	}
	
	public CourseKeyPointQuestionBaseInfo getQuestion(int index) {
		int qs_ref = question(ref, index);
		// A handle of 0 means there is no question at that index, and the method returns null.
		return qs_ref != 0 ? new CourseKeyPointQuestionBaseInfo(qs_ref) : null;
	}
	
	public void AppendQuestion(CourseKeyPointQuestionBaseInfo qbi) {
		// A null question is ignored without reaching native code.
		if (qbi != null) {
			AppendQuestion(ref, qbi.getRef());
		}
	}
	
	public void RemoveQuestionAt(int index) {
		RemoveQuestionAt(ref, index);
	}
	
	public void RemoveQuestionByGuid(String guid) {
		RemoveQuestionByGuid(ref, guid);
	}

	@Override
	protected void finalize() throws Throwable {
		if (ref != 0)
			Release(ref);
		super.finalize();
	}

	private native int AddRef(int ref);
	private native int Release(int ref);
	private native int time(int ref);
	private native int question_count(int ref);
	private native int question(int ref, int index);
	private native void AppendQuestion(int ref, int qbi_ref);
	private native void RemoveQuestionAt(int ref, int index);
	private native void RemoveQuestionByGuid(int ref, String guid);
}
