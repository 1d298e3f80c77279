/*
 * Records 16-bit mono microphone audio at 44.1 kHz on a background thread and hands it to a native
 * handle in chunks of at least one period. Init builds the AudioRecord, Start launches
 * RecordThread, and Pause and Stop both end it through the shared isRecording flag. Init must
 * succeed before Start.
 */
package com.selvelio.wktkernel;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

public class VoiceCapture {
	
	VoiceCaptureBridger bridger = new VoiceCaptureBridger(this);
	
	private int ref = bridger.Attach();
	
	int recBufSize;
	int periodBufSize;

	AudioRecord audioRecord;
	volatile boolean isRecording = false;

	public int getRef() {
		return ref;
	}
	
	@Override
	protected void finalize() throws Throwable {		
		super.finalize();
		
		Stop();
		if (audioRecord != null) {
			audioRecord.release();
		}
		
		if (ref != 0) {
			bridger.Detach(ref);
		}
	}

	public boolean Init(int sampleFormat, int sampleRate, int channel, int period) {
		// Only channel 1 with sampleFormat 2 is accepted; anything else returns false and leaves
		// the current recorder untouched. The rate stays 44100 whatever sampleRate says.
		if (channel != 1 || sampleFormat != 2) {
			return false;
		}
		
		// With a period of 20, the line below yields 20 * 2 * 44100 / 1000 = 1764 bytes.
		recBufSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		
		// bytes per period for 16-bit mono at 44.1 kHz
		periodBufSize = period * 2 * 44100 / 1000;
		
		// The thread is stopped before release so its loop never reads from a released recorder.
		if (audioRecord != null) {
			StopThread();
			audioRecord.release();
		}
		audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100,
				AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT, recBufSize);
		
		return true;
	}
	
	public boolean Start() {
		if (audioRecord == null || audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
			return false;
		}
		StartThread();
		
		return true;
	}
	
	public boolean Pause() {
		StopThread();
		
		return true;
	}
	
	public boolean Stop() {
		StopThread();
		
		return true;
	}
	
	private void StartThread() {
		StopThread();
		
		isRecording = true;

		recordThread = new RecordThread();
		recordThread.start();
	}

	/**
	 * Waits for the thread to exit. The thread exits at its next loop check and then stops the AudioRecord.
	 */
	private void StopThread() {
		if (null != recordThread) {
			isRecording = false;
			// Joining from the record thread itself would never return, so in that case only the
			// flag is cleared.
			if (recordThread != Thread.currentThread()) {
				try {
					recordThread.join();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			recordThread = null;
		}
	}

	RecordThread recordThread;

	class RecordThread extends Thread {
		public void run() {
			try {
				byte[] tempBuffer = new byte[Math.max(recBufSize, periodBufSize)];
				audioRecord.startRecording();
				int bufferRead = 0;
				while (isRecording) {
					bufferRead += audioRecord.read(tempBuffer, bufferRead, tempBuffer.length - bufferRead);
					// A read may fill the whole buffer, so a chunk can exceed one period; the copy
					// holds exactly the bytes read.
					if (bufferRead >= periodBufSize) {
						byte[] period = new byte[bufferRead];
						for (int i = 0; i < bufferRead; i++) {
							period[i] = tempBuffer[i];
						}
						bridger.OnCaptured(ref, period);
						bufferRead = 0;
					} else {
						try {
							Thread.sleep(1);
						} catch (InterruptedException e) {
						}
					}
				}
				audioRecord.stop();
			} catch (Throwable t) {
				Log.e("VoiceCapture", "Record thread failed", t);
			}
		}
	}
}
