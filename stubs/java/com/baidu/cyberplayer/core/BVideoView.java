// Stand-in for the Baidu cyberplayer SDK's BVideoView (video device and renderer), written from
// this app's callers in player/. Nothing is decoded or drawn: the view keeps its path, a state
// and a clock (SystemClock.uptimeMillis), and calls the listeners the app sets.
package com.baidu.cyberplayer.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

/**
 * Callbacks are posted to a main-thread Handler, except the completion that stopPlayback reports:
 * that one is called at once on the caller's thread, because the app's close() waits for it
 * (often on the main thread). Completion parameter: 0 after stopPlayback, 1 at the natural end.
 * Positions are in milliseconds; duration, cache and seek in seconds.
 */
public class BVideoView extends View {
    public interface OnCompletionWithParamListener {
        void OnCompletionWithParam(int param);
    }

    public interface OnPlayingBufferCacheListener {
        void onPlayingBufferCache(int percent);
    }

    public interface OnErrorListener {
        boolean onError(int what, int extra);
    }

    public interface OnPositionUpdateListener {
        boolean onPositionUpdate(long positionMs);
    }

    public interface OnTotalCacheUpdateListener {
        void onTotalCacheUpdate(long cachedSeconds);
    }

    public interface OnPreparedListener {
        void onPrepared();
    }

    public interface OnInfoListener {
        boolean onInfo(int what, int extra);
    }

    private static final int STATE_IDLE = 0;
    private static final int STATE_PLAYING = 1;
    private static final int STATE_PAUSED = 2;
    private static final int STATE_COMPLETED = 3;
    private static final long TICK_MS = 500;

    /** Every media file lasts this long, in seconds. */
    private static int sDurationSeconds = 60;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private String mPath;
    private int mState = STATE_IDLE;
    /** Bumped on every state change, so callbacks posted for an earlier state are dropped. */
    private int mGeneration;
    private long mBasePositionMs;
    private long mClockStartMs;
    private int mDurationSeconds;

    private OnCompletionWithParamListener mCompletionListener;
    private OnPlayingBufferCacheListener mBufferCacheListener;
    private OnErrorListener mErrorListener;
    private OnPositionUpdateListener mPositionListener;
    private OnTotalCacheUpdateListener mTotalCacheListener;
    private OnInfoListener mInfoListener;
    private OnPreparedListener mPreparedListener;

    public BVideoView(Context context) {
        super(context);
    }

    /** For tests only: the duration, in seconds, of media started from now on. */
    public static void setDurationForTest(int seconds) {
        sDurationSeconds = seconds;
    }

    /** Keys are accepted and not checked. */
    public static void setAKSK(String ak, String sk) {
    }

    public void setVideoPath(String path) {
        mPath = path;
    }

    public void setOnCompletionWithParamListener(OnCompletionWithParamListener listener) {
        mCompletionListener = listener;
    }

    public void setOnPlayingBufferCacheListener(OnPlayingBufferCacheListener listener) {
        mBufferCacheListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        mErrorListener = listener;
    }

    public void setOnPositionUpdateListener(OnPositionUpdateListener listener) {
        mPositionListener = listener;
    }

    public void setOnTotalCacheUpdateListener(OnTotalCacheUpdateListener listener) {
        mTotalCacheListener = listener;
    }

    public void setOnInfoListener(OnInfoListener listener) {
        mInfoListener = listener;
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        mPreparedListener = listener;
    }

    /** Plays the path from 0, reporting it prepared first. With no path, onError(1, 0) is reported instead. */
    public void start() {
        int generation = ++mGeneration;
        if (mPath == null || mPath.isEmpty()) {
            mState = STATE_IDLE;
            postIfCurrent(generation, () -> {
                if (mErrorListener != null) {
                    mErrorListener.onError(1, 0);
                }
            });
            return;
        }
        mDurationSeconds = sDurationSeconds;
        mBasePositionMs = 0;
        mClockStartMs = SystemClock.uptimeMillis();
        mState = STATE_PLAYING;
        postIfCurrent(generation, () -> {
            if (mPreparedListener != null) {
                mPreparedListener.onPrepared();
            }
            if (mBufferCacheListener != null) {
                mBufferCacheListener.onPlayingBufferCache(100);
            }
            if (mTotalCacheListener != null) {
                mTotalCacheListener.onTotalCacheUpdate(mDurationSeconds);
            }
        });
        scheduleTick(generation, 0);
    }

    public void pause() {
        if (mState == STATE_PLAYING) {
            mBasePositionMs = positionMs();
            mState = STATE_PAUSED;
            mGeneration++;
        }
    }

    public void resume() {
        if (mState == STATE_PAUSED) {
            mClockStartMs = SystemClock.uptimeMillis();
            mState = STATE_PLAYING;
            scheduleTick(++mGeneration, 0);
        }
    }

    /** Moves to the given second (clamped to the media) while playing or paused. */
    public void seekTo(double seconds) {
        if (mState != STATE_PLAYING && mState != STATE_PAUSED) {
            return;
        }
        long target = Math.max(0, Math.min((long) (seconds * 1000), mDurationSeconds * 1000L));
        mBasePositionMs = target;
        mClockStartMs = SystemClock.uptimeMillis();
        int generation = ++mGeneration;
        if (mState == STATE_PLAYING) {
            scheduleTick(generation, 0);
        } else {
            postIfCurrent(generation, () -> {
                if (mPositionListener != null) {
                    mPositionListener.onPositionUpdate(target);
                }
            });
        }
    }

    /** Stops and reports completion with parameter 0 at once, on the caller's thread. */
    public void stopPlayback() {
        mGeneration++;
        mState = STATE_IDLE;
        mBasePositionMs = 0;
        if (mCompletionListener != null) {
            mCompletionListener.OnCompletionWithParam(0);
        }
    }

    /** In seconds; 0 while nothing is loaded. */
    public int getDuration() {
        return mState == STATE_IDLE ? 0 : mDurationSeconds;
    }

    private long positionMs() {
        if (mState != STATE_PLAYING) {
            return mBasePositionMs;
        }
        long position = mBasePositionMs + SystemClock.uptimeMillis() - mClockStartMs;
        return Math.min(position, mDurationSeconds * 1000L);
    }

    private void scheduleTick(int generation, long delayMs) {
        mMainHandler.postDelayed(() -> {
            if (generation != mGeneration || mState != STATE_PLAYING) {
                return;
            }
            long position = positionMs();
            boolean ended = position >= mDurationSeconds * 1000L;
            if (mPositionListener != null) {
                mPositionListener.onPositionUpdate(position);
            }
            if (ended) {
                mBasePositionMs = position;
                mState = STATE_COMPLETED;
                mGeneration++;
                if (mCompletionListener != null) {
                    mCompletionListener.OnCompletionWithParam(1);
                }
            } else {
                scheduleTick(generation, TICK_MS);
            }
        }, delayMs);
    }

    private void postIfCurrent(int generation, Runnable callback) {
        mMainHandler.post(() -> {
            if (generation == mGeneration) {
                callback.run();
            }
        });
    }
}
