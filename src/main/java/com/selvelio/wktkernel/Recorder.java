/*
 * Java handle for a native recorder that is bound to a Course, then started, paused and stopped,
 * with the recording saved in place or to another course. Every call goes through one
 * RecorderBridger, and unlike the question classes these calls treat any non-negative native
 * return as success. State comes back as an int and is mapped to RecorderState. State changes and
 * time ticks reach the listener through the bridger's Handler.
 */
package com.selvelio.wktkernel;

public class Recorder {
	
	RecorderBridger bridger = new RecorderBridger();

	private int ref;
	
	public void setListener(RecorderListener listener) {
		this.bridger.setListener(listener);
	}
	
	//-----------录音机的状态-----------
	public interface RecorderListener {
		public void OnRecorderStateChanged(RecorderState state);
		public void OnRecordingTime(int time);
	}
	
	/**
	 * Each constant carries the int that native code uses for that state, which forState matches
	 * against.
	 */
	public enum RecorderState {
		kRecorderStateNone(0),
		kRecorderStatePaused(1),
		kRecorderStateRecording(2);
		
		public int state;
		
		private RecorderState(int state) {
			this.state = state;
		}
		
		/** The constant whose state is the native value, or kRecorderStateNone if none is. */
		static RecorderState forState(int state) {
			for (RecorderState s : values()) {
				if (s.state == state) {
					return s;
				}
			}
			// Unknown values fall back to kRecorderStateNone rather than null, so getState and the
			// listener never see null; for example, 7 maps to kRecorderStateNone.
			return kRecorderStateNone;
		}
	}
	//------------local ref----------
	
	public int getRef() {
		return this.ref;
	}
	
	public Recorder() {
		this.ref = bridger.Attach();
	}
	
	public Recorder(int ref) {
		this.ref = ref;
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		if(this.ref != 0) {
			this.bridger.Detach(this.ref);
		}
	}
	
	//-----------------interface----------------------------
	
	public boolean Init(Course course) {
		int ret = this.bridger.Init(this.ref, course.getRef());
		
		// Any value of 0 or more counts as success, so a return of 1 also gives true, and only
		// negative values give false.
		return (ret >= 0);
	}
	
	public boolean AppendPlugIn(int plugin_ref) {
		int ret = this.bridger.AppendPlugIn(this.ref, plugin_ref);
		
		return (ret >= 0);
	}
	
	public boolean Save() {
		int ret = this.bridger.Save(this.ref);
		
		return (ret >= 0);
	}
	
	public boolean SaveAs(Course course) {
		int ret = this.bridger.SaveAs(this.ref, course.getRef());
		
		return (ret >= 0);
	}
	
	public int getRecordingTime() {
		int time = this.bridger.recording_time(this.ref);
		
		return time;
	}
	
	public boolean StartRecord() {
		int ret = this.bridger.StartRecord(this.ref);
		
		return (ret >= 0);
	}
	
	public boolean PauseRecord() {
		int ret = this.bridger.PauseRecord(this.ref);
		
		return (ret >= 0);
	}
	
	public boolean StopRecord() {
		int ret = this.bridger.StopRecord(this.ref);
		
		return (ret >= 0);
	}
	
	public boolean setRecordingTime(int time) {
		int ret = this.bridger.set_recording_time(this.ref, time);
		
		return (ret >= 0);
	}
	
	/**
	 * Returns the constant whose state field matches the native value, or kRecorderStateNone if
	 * none matches.
	 */
	public RecorderState getState() {
		return RecorderState.forState(this.bridger.state(this.ref));
	}
}
