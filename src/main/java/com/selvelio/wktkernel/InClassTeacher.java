/*
 * Wraps a native in-class teaching session behind an integer handle that the constructor gets from
 * the bridger's Attach and finalize releases. Each call forwards that handle to a native method.
 * Native status results become booleans (0 means true), and native object handles become wrappers
 * (0 means null). Init links the session to a class, a teacher and an activity manager by passing
 * their handles. Events come back through the bridger, which hands them to the listener given to
 * setListener.
 */
package com.selvelio.wktkernel;

public class InClassTeacher {
		
	public static final int kInClassTeacherStartActivityFlagOk = 0;
	public static final int kInClassTeacherStartActivityFlagAskSequeezeOut = 1;
	public static final int kInClassTeacherStartActivityFlagAskResume = 2;
	public static final int kInClassTeacherStartActivityFlagResumeOk = 3;
	public static final int kInClassTeacherStartActivityFlagResumeFailed = 4;
	public static final int kInClassTeacherStartActivityFlagFailed = -1;

	public static final int kInClassCodeOk = 0;
	public static final int kInClassCodeCancel = 2;
	public static final int kInClassCodeNetworkException = 3;
	public static final int kInClassCodeInClassSequeezeOut = 4;
	public static final int kInClassCodeTimeOut = 5;

	public static final int kInClassNetworkStateClosed = 3;
	public static final int kInClassNetworkStateNone = 0;
	public static final int kInClassNetworkStateOpening = 1;
	public static final int kInClassNetworkStateRunning = 2;
	public static final int kInClassNetworkStateException = 4;
	
	
	/**
	 * Callbacks reach this listener through InClassTeacherBridger. The int returned by
	 * OnInClassStartActivity is used only for the ask-squeeze-out and ask-resume flags.
	 */
	public interface InClassTeacherListener {
		void OnNetworkStateChanged(int state, int code, String description);		
		int OnInClassStartActivity(int flag, String description);
		void OnStudentStateChanged(Student student, boolean online, int code, String description);
		void OnInClassSubActivityUpdated(String activityGuid, String subActivityGuid);
	}	
		
	/**
	 * Native handle for this session. When it is 0, finalize skips Release.
	 */
	private int ref = 0;
	public int getRef() {
		return ref;
	}

	
	/**
	 * Created before the constructor body runs, so Attach can be called on it there. It also
	 * creates the Handler that delivers listener events.
	 */
	InClassTeacherBridger bridger = new InClassTeacherBridger();

	public InClassTeacher() {
		ref = bridger.Attach();
	}
	@Override
	protected void finalize() throws Throwable {
		
		   super.finalize();
		   if (ref != 0) {
			   bridger.Release(ref);
		   }
	}
	
	public void setListener(InClassTeacherListener listener) {
		bridger.setListener(listener);
	}

	
	/**
	 * Returns false without any native call if an argument is null. Otherwise it passes the three
	 * handles and reports true only for a native result of 0.
	 */
	public boolean Init(WktClass classs, Teacher teacher, WktActivityManager activityManager) {
		if (classs == null
			|| teacher == null
			|| activityManager == null) {
			return false;
		}
		int ret = bridger.Init(ref, classs.getRef(), teacher.getRef(), activityManager.getRef());
		return ret == 0 ? true : false;
	}  
	
	public boolean Close() {
		
		int ret = bridger.Close(ref);
		return ret == 0 ? true : false;		
	}  
	
	public boolean ResumeNetwork() {
		
		int ret = bridger.ResumeNetwork(ref);
		return ret == 0 ? true : false;		
	}  
	
	public WktClass getClasss() {
		int class_ref = bridger.classs(ref);
		return class_ref == 0 ? null : new WktClass(class_ref);
	}
	
	   public boolean StartActivity() {
			int ret = bridger.StartActivity(ref);
			return ret == 0 ? true : false;		           
	   }
	   
	   public WktActivity getActivity() {
			int activity_ref = bridger.activity(ref);
			// Unlike the other getters here, this wrapper is built with true as its second
			// argument.
			return activity_ref == 0 ? null : new WktActivity(activity_ref, true);		        
	   }
	   
	   public boolean StopActivity(String guid) {
			int ret = bridger.StopActivity(ref, guid);
			return ret == 0 ? true : false;		        
	   }
	   
	   /**
	    * A null question gives null without a native call. A zero sub-activity handle also gives
	    * null.
	    */
	   public WktQuestionSubActivity StartQuestionSubActivity(Question question) {
		   if (question == null) {
			   return null;
		   }
			int sub_ref = bridger.StartQuestionSubActivity(ref, question.getRef());
			return sub_ref == 0 ? null : new WktQuestionSubActivity(sub_ref);		        
	   }
	   
	   public WktQuestionSubActivity getQuestionSubActivity() {
			int sub_ref = bridger.question_subactivity(ref);
			return sub_ref == 0 ? null : new WktQuestionSubActivity(sub_ref);		        
	   }
	   
	   public boolean StopQuestionSubActivity(String guid, boolean cancel) {
			int ret = bridger.StopQuestionSubActivity(ref, guid, cancel);
			return ret == 0 ? true : false;		        
	   }

	   public String getErrorDescription() {
			String desc = bridger.error_description(ref);
			return desc;		        
	   }

	   public int getInClassPassedTime() {
			return bridger.inclass_passed_time(ref);		        
	   }
	   
	   public int getQuestionPassedTime() {
			return bridger.question_passed_time(ref);		        
	   }
		   
	   public String getNetworkInfo() {
			return bridger.network_info(ref);		        
	   }
}
