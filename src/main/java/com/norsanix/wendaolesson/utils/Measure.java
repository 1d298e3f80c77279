/*
 * One-shot stopwatch: start records the current time, and endAndLog logs the elapsed milliseconds
 * once.
 */
package com.norsanix.wendaolesson.utils;

public class Measure {

	private static final int STATE_STARTED = 0;
	private static final int STATE_ENDED = 1;

	private final long mStartTime;
	private int mState = STATE_STARTED;

	private Measure(long startTime) {
		mStartTime = startTime;
	}

	public static Measure start() {
		return new Measure(System.currentTimeMillis());
	}

	private long end() {
		// A second end on the same instance throws.
		if (mState != STATE_STARTED) {
			throw new IllegalStateException("Measure already finished!");
		}

		mState = STATE_ENDED;
		return System.currentTimeMillis() - mStartTime;
	}

	public void endAndLog(String message) {
		final long time = end();
		Logger.d("###", message + ", measure time " + time);
	}
}
