/*
 * Links a VoiceCapture to its native capture handle: Attach, Detach and OnCaptured are native,
 * while the private methods forward Init, Start, Pause and Stop one-to-one to the capture given to
 * the constructor.
 */
package com.selvelio.wktkernel;

public class VoiceCaptureBridger {
	
	private VoiceCapture capture;
	
	public VoiceCaptureBridger(VoiceCapture voiceCapture) {
		capture = voiceCapture;
	}
	
	private boolean Init(int sample_format, int sample_rate, int channel, int period) {
		return capture.Init(sample_format, sample_rate, channel, period);
	}

	private boolean Start() {
		return capture.Start();
	}

	private boolean Pause() {
		return capture.Pause();
	}

	private boolean Stop() {
		return capture.Stop();
	}
	
	public native int Attach();
	public native void Detach(int ref);
	public native int OnCaptured(int ref, byte[] data);
}
