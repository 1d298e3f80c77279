/*
 * Carries native in-class session events to the Java listener and declares the natives that
 * InClassTeacher calls with its handle. Each private On... method packs its values into an
 * android.os.Message and posts it to a Handler. The Handler's handleMessage switches on what and
 * calls the matching listener method. Start-activity ask flags are the exception and are answered
 * inline. Because the Handler uses the no-argument constructor, it is bound to the Looper of the
 * thread that builds the bridger, so posted events run on that thread.
 */
package com.selvelio.wktkernel;

import android.os.Handler;
import android.os.Message;

public class InClassTeacherBridger {
    /**
     * The bridger must be built on a thread that has a Looper, because new Handler() throws
     * otherwise.
     */
    Handler handler;
    private InClassTeacher.InClassTeacherListener listener;
    final int kMessageNetworkStateChanged = 1;
    final int kMessageStartActivity = 2;
    final int kMessageStudentStateChanged = 3;
    final int kMessageSubActivityUpdated = 4;

    InClassTeacherBridger() {
                handler = new Handler() {
            public void handleMessage(Message msg) {
                // The listener is read when the message is handled, not when it is posted.
                // Messages handled while no listener is set are dropped.
                if (listener == null) {
                    return;
                }

                switch (msg.what) {
                    case kMessageNetworkStateChanged:
                        listener.OnNetworkStateChanged(msg.arg1, msg.arg2, (String)msg.obj);
                        break;
                    case kMessageStartActivity:
                        listener.OnInClassStartActivity(msg.arg1, (String)msg.obj);
                        break;
                    case kMessageStudentStateChanged:
                        OnStudentStateChangedParam param = (OnStudentStateChangedParam)msg.obj;
                        listener.OnStudentStateChanged(param.student, param.online, param.code, param.errorDescription);
                        break;
                    case kMessageSubActivityUpdated:
                        OnSubActivityUpdatedParam subActivityParam = (OnSubActivityUpdatedParam)msg.obj;                        
                        listener.OnInClassSubActivityUpdated(subActivityParam.activityGuid, subActivityParam.subActivityGuid);
                        break;
                }
            }
        };    	
    }
    @Override
    protected void finalize() throws Throwable {
        super.finalize();       
    }
    
    public void setListener(InClassTeacher.InClassTeacherListener listener) {
        this.listener = listener;
    }    

    private void OnNetworkStateChanged(int networkState, int code, String errorDescription) {
        Message msg = new Message();
        msg.what = kMessageNetworkStateChanged;
        msg.arg1 = networkState;
        msg.arg2 = code;
        msg.obj = errorDescription;
        handler.sendMessage(msg);
    }
    
    // The ask flags need the listener's answer, so they are delivered synchronously
    private int OnStartActivity(int flag, String description) {
        // With no listener, the ask flags get -1 as their answer and other flags are not posted.
        if (listener == null) {
            return -1;
        }
        if (flag == InClassTeacher.kInClassTeacherStartActivityFlagAskSequeezeOut
        || flag == InClassTeacher.kInClassTeacherStartActivityFlagAskResume) {            
            return listener.OnInClassStartActivity(flag, description);            
        }
        // Flags other than the ask flags are queued and the caller gets 0 at once. The listener's
        // return value for them is discarded in handleMessage.
        Message msg = new Message();
        msg.what = kMessageStartActivity;
        msg.obj = description;
        msg.arg1 = flag;
        handler.sendMessage(msg);        
        return 0;
    }
    
    class OnSubActivityUpdatedParam {
        OnSubActivityUpdatedParam(String activityGuid, String subActivityGuid) {
            this.activityGuid = activityGuid;
            this.subActivityGuid = subActivityGuid;
        }
        public String activityGuid;
        public String subActivityGuid;
    }
    private class OnStudentStateChangedParam
    {
            public Student student = null;
            public boolean online = false;
            public int code = 0;            
            public String errorDescription;

            /**
             * A zero student_ref leaves student null, so the listener receives null rather than a
             * wrapper around handle 0.
             */
            OnStudentStateChangedParam(int student_ref, boolean online, int code, String errorDescription)
            {
                    if (student_ref != 0)
                    {
                            student = new Student(student_ref);
                    }

                    this.online = online;
                    this.code = code;
                    this.errorDescription = errorDescription;
            }
    }    
    private void OnStudentStateChanged(int student_ref, boolean online, int code, String errorDescription) {        
        Message msg = new Message();
        // The Student wrapper is built here on the calling thread, before the message is posted.
        OnStudentStateChangedParam param = new OnStudentStateChangedParam(student_ref, online, code, errorDescription);
        msg.what = kMessageStudentStateChanged;
        msg.obj = param;
        handler.sendMessage(msg);
    }
    
    void OnSubActivityUpdated(String activityGuid, String subActivityGuid) {
        Message msg = new Message();
        msg.what = kMessageSubActivityUpdated;
        OnSubActivityUpdatedParam param = new OnSubActivityUpdatedParam(activityGuid, subActivityGuid);
        // Both GUIDs travel in one param object because a Message has a single obj slot.
        msg.obj = param;
        handler.sendMessage(msg);
    }

    /**
     * InClassTeacher calls these with its session handle. It treats an int result of 0 as success,
     * and for the handle getters below it treats 0 as no object.
     */
    public native int Init(int ref, int classRef, int teacherUserRef, int activityManagerRef);	
    public native int Close(int ref);
    public native int ResumeNetwork(int ref);

    public native int StartActivity(int ref);
    public native int StopActivity(int ref, String guid);
    public native int StartQuestionSubActivity(int ref, int questionRef);
    public native int StopQuestionSubActivity(int ref, String guid, boolean cancel);

        
    public native int classs(int ref);
    public native int question_subactivity(int ref);
    public native int activity(int ref);
    public native String error_description(int ref);
        
    public native int inclass_passed_time(int ref);
    public native int question_passed_time(int ref);
    public native String network_info(int ref);

   
    /**
     * Attach returns the handle that InClassTeacher stores. Release is called from its finalize
     * when that handle is nonzero.
     */
    public native int Attach();
    public native int Release(int ref);
	
}
