/*
 * Holds one reference to a native activity manager handle and forwards every call to native code
 * with it. The no-argument constructor creates a manager through Attach, while the int constructor
 * wraps an existing handle and calls AddRef. In both cases finalize calls Release once when ref is
 * nonzero. Question and answer package managers are attached by handle and read back as new
 * wrappers.
 */
package com.selvelio.wktkernel;

public class WktActivityManager {
	private int ref = 0;
	
	public WktActivityManager() {
		ref = Attach();
	}
	
	public WktActivityManager(int wkt_activity_manager_ref) {
		// The AddRef here is balanced by the single Release in finalize.
		ref = wkt_activity_manager_ref;
		AddRef(ref);
	}
	
	public int getRef() {
		return ref;
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		if (ref != 0) {
			Release(ref);
		}
	}
	
	public boolean Init(String directory, int version) {
		int result = Init(ref, directory, version);
		return (result == 0)?true:false;
	}
	
	public void setQuestionManager(QuestionManager question_manager) {
		// A null manager makes the call a no-op.
		if (question_manager != null) {
			set_question_manager(ref, question_manager.getRef());
		}
	}
	
	public QuestionManager getQuestionManager() {
		int question_manager_ref = question_manager(ref);
		// A zero handle gives null, and any other handle gets a new QuestionManager wrapper on
		// each call.
		return (question_manager_ref == 0)?null:new QuestionManager(question_manager_ref);
	}
	
	public void setAnswerPackageManager(AnswerPackageManager answer_package_manager) {
		if (answer_package_manager != null) {
			set_answer_package_manager(ref, answer_package_manager.getRef());
		}
	}
	
	public AnswerPackageManager getAnswerPackageManager() {
		int answer_package_manager_ref = answer_package_manager(ref);
		return (answer_package_manager_ref == 0)?null:new AnswerPackageManager(answer_package_manager_ref);
	}
	
	public int getActivityCount() {
		return activity_count(ref);
	}
	
	public WktActivity getActivity(int index) {
		int wkt_activity_ref = activity(ref, index);
		// Activities returned by index or guid are wrapped with execute_addref_operation set to
		// true.
		return (wkt_activity_ref == 0)?null:new WktActivity(wkt_activity_ref,true);
	}
	
	public WktActivity Find(String guid) {
		int wkt_activity_ref = Find(ref, guid);
		return (wkt_activity_ref == 0)?null:new WktActivity(wkt_activity_ref,true);
	}
	
	public boolean Remove(WktActivity wkt_activity) {
		// A null argument returns false without any native call.
		if (wkt_activity == null) {
			return false;
		}
		int result = Remove(ref, wkt_activity.getRef());
		return (result == 0)?true:false;
	}
	
	public boolean RemoveAll() {
		int result = RemoveAll(ref);
		return (result == 0)?true:false;
	}
	
	public boolean Clean() {
		int result = Clean(ref);
		return (result == 0)?true:false;
	}
	
	private native int Attach();
	private native int AddRef(int ref);
	private native int Release(int ref);
	private native int Init(int ref, String directory, int version);
	private native void set_question_manager(int ref, int question_manager_ref);
	private native void set_answer_package_manager(int ref, int answer_package_manager_ref);
	private native int question_manager(int ref);
	private native int answer_package_manager(int ref);
	private native int activity_count(int ref);
	private native int activity(int ref, int index);
	private native int Find(int ref, String guid);
	private native int Remove(int ref, int wkt_activity_ref);
	private native int RemoveAll(int ref);
	private native int Clean(int ref);
} // end WktActivityManager.
