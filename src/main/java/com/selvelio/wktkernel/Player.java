/*
 * Drives a native media player through a handle from PlayerBridger.Attach. A caller opens a URL or
 * a course, then uses Play, Pause and Seek and reads state, times and buffering. Each call
 * forwards the handle to a bridger native, and a result of 0 maps to true. Player events come back
 * through the bridger's Handler to the PlayerListener. Release gives the handle back, or finalize
 * does if Release was never called.
 */
package com.selvelio.wktkernel;

import android.graphics.Bitmap;
import android.graphics.Rect;

public class Player {
		
	public static final int PlayerFileStateClosed = 0;
	public static final int PlayerFileStateOpeging = 1;
	public static final int PlayerFileStateOpened = 2;
	public static final int PlayerFileStateOpenFailed = 3;
		
	public static final int PlayerStatePaused = 1;
	public static final int PlayerStateBuffering = 2;
	public static final int PlayerStatePlaying = 3;	
	
	public interface PlayerListener {
		void OnPlayerStateChanged(int state);
		void OnPlayerFileStateChanged(int state, String description);
		void OnPlayerTimer(int timerId);
		void OnPlayerAutoStop();
		void OnPlayerInvalidateRect(Bitmap image, Rect rect);
	}
		
	/**
	 * Declared before ref, so it already exists when ref's initializer calls Attach. Moving it
	 * below ref would throw a NullPointerException there.
	 */
	PlayerBridger bridger = new PlayerBridger();	
	
	public void setListener(PlayerListener listener) {
		bridger.setListener(listener);
	}
	
	private int ref = bridger.Attach();

	@Override
	protected void finalize() throws Throwable {
		   super.finalize();
		   if (ref != 0) {
			   bridger.Detach(ref);
		   }
	}
	
	/**
	 * size must not be null, because its handle is read here.
	 */
	public boolean Init(WktSize size) {		
		int ret = bridger.Init(ref, size.getRef());
		return ret == 0 ? true : false;
	}
	

	/**
	 * Zeroing ref after Detach stops finalize from detaching the same handle a second time. Any
	 * later calls pass 0 to the natives.
	 */
	public void Release() {
		if (ref != 0) {
			bridger.Detach(ref);
			ref = 0;
		}
	}
	
	public void setAudioPlayer(AudioPlayer audioPlayer) {
		bridger.set_audio_player(ref, audioPlayer.getRef());
	}
		
	/**
	 * Both managers must be non-null, because both handles are read here.
	 */
	public void setCacheManager(CourseManager cacheManager, CourseManager tempManager) {
		bridger.set_cache_manager(ref, cacheManager.getRef(), tempManager.getRef());
	}
		
	public boolean OpenUrl(String url, String guid, String name, int contentVersion, int courseId, int classId) {
		int ret = bridger.OpenUrl(ref, url, guid, name, contentVersion, courseId, classId);
		return ret == 0 ? true : false;
	}	
	public boolean OpenCourse(Course course) {
		int ret = bridger.OpenCourse(ref, course.getRef());
		return ret == 0 ? true : false;
	}
	
	public boolean Close() {
		int ret = bridger.Close(ref);
		return ret == 0 ? true : false;
	}
		
	public int getFileState() {
		return bridger.file_state(ref);
	}
	public int getDuration() {
		int duration = bridger.duration(ref);
		return duration;
	}
	
	public boolean Play(int pos) {
		int ret = bridger.Play(ref, pos);
		return ret == 0 ? true : false;
	}
	
	public boolean Pause() {
		int ret = bridger.Pause(ref);
		return ret == 0 ? true : false;
	}
	public boolean Seek(int pos) {
		int ret = bridger.Seek(ref, pos);
		return ret == 0 ? true : false;
	}
	
	public int getState() {
		return bridger.state(ref);
	}
	
	public int getMediaTime() {
		int time = bridger.media_time(ref);
		return time;
	}
	
	public void setBuffering(boolean on) {
		bridger.set_buffering(ref, on);
	}

	public int getBufferTime() {
		int time = bridger.buffer_time(ref);
		return time;
	}	
	public float buffering_percent() {
		float percent = bridger.buffering_percent(ref);
		return percent;
	}
}
