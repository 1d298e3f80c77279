/*
 * Native entry points for the recorder, plus the callback path back to Java. Native code calls
 * OnRecorderStateChanged and OnRecordingTime, which pack their int into arg1 of a Message and post
 * it to handler. handleMessage converts a state through RecorderState.forState and calls whichever
 * listener is set at that moment. Those calls run on the thread whose Looper the Handler captured
 * when this bridger was created.
 */
package com.selvelio.wktkernel;

import android.os.Handler;
import android.os.Message;

public class RecorderBridger {
	
	Recorder.RecorderListener listener = null;

	/**
	 * Message codes that the posting methods and handleMessage must agree on.
	 */
	final int kMessageRecorderStateChanged = 1; 
	final int kMessageRecordingTime = 2; 
	
	
	Handler handler = new Handler() {
        public void handleMessage(Message msg) {
        	if(listener != null) {
        		switch (msg.what) {
        		case kMessageRecorderStateChanged:
        			// An unmatched state arrives as kRecorderStateNone rather than null.
        			listener.OnRecorderStateChanged(Recorder.RecorderState.forState(msg.arg1));
        			break;
        		case kMessageRecordingTime:
        			listener.OnRecordingTime(msg.arg1);
        			break;
        		default:
        			break;
        		}
        	}
        }
	};
	
	public void setListener(Recorder.RecorderListener listner) {
		this.listener = listner;
	}
	
	public RecorderBridger() {
	}
	
	public void OnRecorderStateChanged(int state) {
		Message msg = new Message();
		
		msg.what = kMessageRecorderStateChanged;
		// The raw native state travels as an int and is converted only on delivery.
		msg.arg1 = state;
		
		handler.sendMessage(msg);
	}
	
	public void OnRecordingTime(int time) {
		Message msg = new Message();
		
		msg.what = kMessageRecordingTime;
		msg.arg1 = time;
		
		handler.sendMessage(msg);
	} 
	
	public native int Attach();
	
	public native void Detach(int ref);
	
	public native int Init(int ref, int course_ref);
	
	public native int AppendPlugIn(int ref, int plugin_ref);
	
	public native int Save(int ref);
	
	public native int SaveAs(int ref, int course_ref);
	
	public native int recording_time(int ref);
	
	public native int StartRecord(int ref);
	
	public native int PauseRecord(int ref);
	
	public native int StopRecord(int ref);
	
	public native int set_recording_time(int ref, int time);
	
	public native int state(int ref);

	public native int AddRef(int ref);

}
