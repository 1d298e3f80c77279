/*
 * Owns a native voice handle that is attached on construction and detached on finalization; Init
 * links it to a VoiceCapture's handle and succeeds on a native result of 0.
 */
package com.selvelio.wktkernel;

public class Voice {
	
	VoiceBridger bridger = new VoiceBridger();
	
	private int ref = bridger.Attach();
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		
		if (ref != 0) {
			bridger.Detach(ref);
		}
	}

	public boolean Init(VoiceCapture capture) {
		int ret = bridger.Init(ref, capture.getRef());
		
		return ret == 0;
	}
	
	public int getRecorderPlugIn() {
		int plugin = bridger.recorder_plugin_ref(ref);
		
		return plugin;
	}
}
