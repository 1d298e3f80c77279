/*
 * Client for an in-class session on the student side. A native handle is attached through an
 * InClassStudentBridger in the constructor and released in finalize when it is non-zero. Init, the
 * manager and answer calls, and the getters all pass that handle to the bridger's native methods.
 * Commands that return a status map a native 0 to true. Session events reach the
 * InClassStudentListener through the bridger's handler.
 */
package com.selvelio.wktkernel;

public class InClassStudent {
	/**
	 * Plain int constants; nothing in this class reads or checks them.
	 */
	public static final int kInClassStateNone = 0;
	public static final int kInClassStateOpening = 1;
	public static final int kInClassStateRunning = 2;
	public static final int kInClassStateStopped = 3;

	public static final int kInClassCodeOk = 0;
	public static final int kInClassCodeAccountSequeezeOut = 1;
	public static final int kInClassCodeCancel = 2;
	public static final int kInClassCodeNetworkException = 3;
	
	public interface InClassStudentListener {
		void OnInClassStateChanged(String inclassGuid, int state, int code, String errorDescription);
		void OnInClassQuestionBegin(String questionSubActivityGuid, Question question, int answer);
		void OnInClassQuestionEnd(String questionSubActivityGuid, String questionGuid, int code, String errorDescription);
	}
	
	/**
	 * Stays 0 unless Attach returns a handle; finalize skips Release when it is 0.
	 */
	private int ref = 0;
	
	public int getRef() {
		return ref;
	}
	
	/**
	 * Initialized before the constructor body runs, so Attach can be called on it there.
	 */
	InClassStudentBridger bridger = new InClassStudentBridger();
	
	public InClassStudent() {
		ref = bridger.Attach();
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		
		if(ref != 0) {
			bridger.Release(ref);
		}
	}
	
	public void setListener(InClassStudentListener listener) {
		this.bridger.setListener(listener);
	}

	public boolean Init(String path, int id) {
		int ret = bridger.Init(ref, path, id);
		return ret == 0;
	}
	
	public int getId() {
		return bridger.id(ref);
	}
	
	public void setQuestionManager(QuestionManager manager) {
		 // Only the manager's native handle is handed over; the native status, if any, is not
		 // reported.
		 bridger.set_question_manager(ref, manager.getRef());

	}
	
	public boolean Close() {
		int ret = bridger.Close(ref);
		return ret==0;
	}
	
	public boolean SubmitAnswer(Question question, AnswerPackage answer) {
		// Sends the native handles of both the question and the answer package; true only when
		// native code returns 0.
		int ret = bridger.SubmitAnswer(ref, question.getRef(), answer.getRef());
		return ret==0;
	}
	
	public String getErrorDescription() {
		String errDesc = bridger.error_description(ref);
		return errDesc;
	}
	
	public String getInclassGuid() {
		String guid = bridger.inclass_guid(ref);
		return guid;
	}
	
	public String getSubActivityGuid(int ref) {
		// The ref argument, which shadows the field, is what native code receives here, not this
		// object's handle.
		return bridger.subactivity_guid(ref);
	}
	
	public String getQuestionGuid() {
		String guid = bridger.question_guid(ref);
		return guid;
	}
	
	public int getTeacherId() {
		int id = bridger.teacher_id(ref);
		return id;
	}
	

	public int getInclassPassedTime() {
		int time = bridger.inclass_passed_time(ref);
		return time;
	}
	
	public int getQuestionPassedTime() {
		int time = bridger.question_passed_time(ref);
		return time;
	}
	
	public String getNetworkInfo() {
		return bridger.network_info(ref);
	}

	public String CalcMD5(String inClassGuid, String questionSubActivityGuid, 
			String questionGuid, int userId) {
		// The result comes entirely from native code, built from the four values passed in.
		String guid = bridger.CalcMD5(ref, inClassGuid, questionSubActivityGuid, questionGuid, userId);
		return guid;

	}
	
	public boolean TriggerEvent() {
		// Returns true only on a native status of 0.
		int ret = bridger.TriggerEvent(ref);
		return ret==0;
	}
	
	

	
}
