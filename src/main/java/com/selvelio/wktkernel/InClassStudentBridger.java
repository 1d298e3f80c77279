/*
 * Native entry points for InClassStudent, plus three private callbacks that native code calls.
 * Each callback packs its arguments into a holder object and posts a Message with its own what
 * code. The Handler unpacks the holder on the thread of its Looper and calls the listener only if
 * one is set at delivery time. So listener calls never run on the native calling thread, and
 * events arrive in the order they were posted.
 */
package com.selvelio.wktkernel;

import android.os.Handler;
import android.os.Message;

public class InClassStudentBridger {

	/**
	 * Holder classes exist because Message.obj carries only one object, and each event has up to
	 * four values.
	 */
	class OnInClassStateChangedParam {
		OnInClassStateChangedParam(String inClassGuid, int state, int code, String errorDescription) {
			this.inClassGuid = inClassGuid;
			this.state = state;
			this.code = code;
			this.errorDescription = errorDescription;
		}
		
		public String inClassGuid;
		public int state;
		public int code;
		public String errorDescription;
	}
	
	class OnInClassQuestionBegin {
		OnInClassQuestionBegin(String questionSubActivityGuid, Question question, int answer) {
			this.questionSubActivityGuid = questionSubActivityGuid;
			this.question = question;
			this.answer = answer;
		}

		String questionSubActivityGuid;
		Question question;
		int answer;
	}
	
	class OnInClassQuestionEnd {
		OnInClassQuestionEnd(String questionSubActivityGuid, String questionGuid, 
	int code, String errorDescription) {
			this.questionSubActivityGuid = questionSubActivityGuid;
			this.questionGuid = questionGuid;
			this.code = code;
			this.errorDescription = errorDescription;
		}
		String questionSubActivityGuid;
		String questionGuid;
		int code;
		String errorDescription;
	}

	/**
	 * Read only inside handleMessage, so a listener set after an event is posted but before it is
	 * delivered still receives that event.
	 */
	private InClassStudent.InClassStudentListener listener;

	public void setListener(InClassStudent.InClassStudentListener listener) {
		this.listener = listener;
	}

	public native int Attach();

	public native int Init(int ref, String path, int id);

	public native int Release(int ref);

	public native int id(int ref);

	public native void set_question_manager(int ref, int manager_ref);

	public native int SubmitAnswer(int ref, int question_ref, int answer_ref);

	public native int Close(int ref);

	public native String error_description(int ref);

	public native String inclass_guid(int ref);

	public native String subactivity_guid(int ref);

	public native String question_guid(int ref);

	public native int teacher_id(int ref);

	public native int inclass_passed_time(int ref);

	public native int question_passed_time(int ref);

	public native String network_info(int ref);

	public native String CalcMD5(int ref, String inClassGuid,
			String subActivityGuid, String questionGuid, int uid);

	public native int TriggerEvent(int ref);

	/**
	 * Distinct what codes, read only by this class's handler.
	 */
	final int kMessageInClassStateChanged = 1;
	final int kMessageInClassQuestionBegin = 2;
	final int kMessageInClassQuestionEnd = 3;

	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs this bridger,
	 * which is the thread constructing InClassStudent, and Android throws if that thread has none.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if(listener != null) {
				switch(msg.what) {
				// Braces give each case its own scope, so the name param can be reused with a
				// different type.
				case kMessageInClassStateChanged:{
					OnInClassStateChangedParam param = (OnInClassStateChangedParam) msg.obj;
					listener.OnInClassStateChanged(param.inClassGuid, param.state, param.code, param.errorDescription);
					}
					break;
				case kMessageInClassQuestionBegin: {
					OnInClassQuestionBegin param = (OnInClassQuestionBegin) msg.obj;
					listener.OnInClassQuestionBegin(param.questionSubActivityGuid, param.question, param.answer);
					}
					break;
				case kMessageInClassQuestionEnd: {
					OnInClassQuestionEnd param = (OnInClassQuestionEnd) msg.obj;
					listener.OnInClassQuestionEnd(param.questionSubActivityGuid, param.questionGuid, param.code, param.errorDescription);
					}
					break;
				}
			}
		
		}
	};

	/**
	 * Package-private, so only classes in this package can create a bridger.
	 */
	InClassStudentBridger() {

	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

	// The following private callbacks are invoked from native code and forwarded to the handler.
	private void OnInClassStateChanged(String inClassGuid, int state,
			int code, String errorDescription) {
		
		Message msg = new Message();
		msg.what = kMessageInClassStateChanged;
		OnInClassStateChangedParam param = new OnInClassStateChangedParam(inClassGuid, state, code, errorDescription);
		msg.obj = param;
		handler.sendMessage(msg);
	}

	private void OnInClassQuestionBegin(String questionSubActivityGuid,
			int question_ref, int answer) {

		Message msg = new Message();
		msg.what = kMessageInClassQuestionBegin;

		// A native handle of 0 reaches the listener as a null Question; any other handle is
		// wrapped with true.
		Question question = null;
		if(question_ref != 0) {
			question = new Question(question_ref, true);
		}

		OnInClassQuestionBegin param = new OnInClassQuestionBegin(questionSubActivityGuid, question, answer);
		msg.obj = param;
		handler.sendMessage(msg);
	}

	private void OnInClassQuestionEnd(String questionSubActivityGuid,
			String questionGuid, int code, String errorDescription) {
		// Same posting pattern as the other callbacks, so the end of a question is delivered after
		// any event posted before it from the same thread.
		Message msg = new Message();
		msg.what = kMessageInClassQuestionEnd;
		
		OnInClassQuestionEnd param = new OnInClassQuestionEnd(questionSubActivityGuid, questionGuid, code, errorDescription);
		msg.obj = param;
		handler.sendMessage(msg);
	}

}
