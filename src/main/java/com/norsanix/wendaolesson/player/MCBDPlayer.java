/*
 * Adapts a BVideoView to the IMCPlayer and IMCPlayerControl contracts. The widget callbacks
 * registered in init only post messages to mUiHandler. That handler updates the cached state
 * fields and forwards events to the listener, and the getters read those cached fields. open, play
 * and pause set mState and notify the listener directly, so a listener must be set before they are
 * called. setPlayerView must supply the BVideoView before open, and close blocks until
 * OnCompletionWithParam marks the player closed.
 */
package com.norsanix.wendaolesson.player;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.baidu.cyberplayer.core.BVideoView;
import com.norsanix.wendaolesson.CourseApplication;
import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.model.LessonInfo;
import com.norsanix.wendaolesson.model.ServerInfo;
import com.norsanix.wendaolesson.utils.Logger;

class MCBDPlayer extends MCPlayer implements BVideoView.OnCompletionWithParamListener,
        BVideoView.OnPlayingBufferCacheListener,
        BVideoView.OnErrorListener,
        BVideoView.OnPositionUpdateListener,
        BVideoView.OnTotalCacheUpdateListener,
        BVideoView.OnPreparedListener,
        BVideoView.OnInfoListener {

    /**
     * Last position posted by onPositionUpdate, stored as delivered and narrowed to int.
     */
    private int mMediaTime;
    /**
     * Raw duration last read from the view, before getDuration multiplies it by 1000;
     * onPositionUpdate reuses it.
     */
    private int mDuration;
    /**
     * Guarded by this object's monitor: init resets it, OnCompletionWithParam sets it and
     * notifies, and close waits on it.
     */
    private boolean mIsClosed = false;
    private boolean mIsPaused = false;
    /**
     * Edge flag, so BUFFERING messages report a state change only when buffering starts or ends,
     * not on every percent update.
     */
    private boolean mIsBuffering = false;
    private int mBufferingPercent;
    private int mBufferTime;
    private int mState;

    private LessonInfo mLesson;
    private BVideoView mBVideoView;

    /**
     * Message codes the widget callbacks post to mUiHandler; each what value selects one case in
     * handleMessage.
     */
    private static final int CLOSE = 0x01;
    private static final int BUFFERING = 0x02;
    private static final int POSITIONING = 0x03;
    private static final int CACHING = 0x04;  //缓存
    private static final int FILE_OPEN = 0x05;
    private static final int ERROR = 0x06;

    @Override
    public void setPlayerView(View view) {
        mBVideoView = (BVideoView)view;
    }

    @SuppressLint("HandlerLeak")
    private final Handler mUiHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            if( mListener != null ) {
                switch (message.what) {
                    case CLOSE:
                        // obj is the completion argument boxed as an Integer; a nonzero value is
                        // reported as paused state followed by an automatic stop, and zero is only
                        // logged.
                        if ((int) message.obj != 0) {
                            mState = PLAYER_STATE_PAUSED;
                            mListener.onMCPlayerStateChanged(mState);
                            mListener.onAutoStop();
                        }
                        Logger.d("BD", "close");
                        break;

                    case ERROR:
                        mListener.onMCPlayerFileStateChanged(IMCPlayer.PLAYER_FILE_STATE_OPEN_FAILED,
                                CourseApplication.getContext().getString(R.string.str_open_failed));
                        break;

                    case FILE_OPEN:
                        mListener.onMCPlayerFileStateChanged(IMCPlayer.PLAYER_FILE_STATE_OPENED, "");
                        break;

                    case BUFFERING:
                        mBufferingPercent = (int)message.obj;
                        mListener.onBufferingPercent();
                        // Example: 40 reports BUFFERING once, a following 60 reports nothing new,
                        // and 100 reports PLAYING and clears the flag.
                        if (mBufferingPercent == 100) {
                            if (mIsBuffering) {
                                mState = IMCPlayer.PLAYER_STATE_PLAYING;
                                mListener.onMCPlayerStateChanged(mState);
                                mIsBuffering = false;
                            }
                        } else {
                            if (!mIsBuffering) {
                                mState = IMCPlayer.PLAYER_STATE_BUFFERING;
                                mListener.onMCPlayerStateChanged(mState);
                                mIsBuffering = true;
                            }
                        }
                        break;

                    case CACHING:
                        // Both senders post a long, which is scaled by 1000 and narrowed to int,
                        // e.g. 12 becomes 12000.
                        mBufferTime = Long.valueOf((long)message.obj * 1000).intValue();
                        mListener.onMCPlayerBufferingChanged(getBufferTime(), getDuration());
                        break;

                    case POSITIONING:
                        mMediaTime = Long.valueOf((long)message.obj).intValue();
                        mListener.onMCPlayerPositionChanged(getMediaTime(), getDuration());
                        break;
                }
            }
        }
    };

    @Override
    public void clearView() {
    }

    @Override
    public int getState() {
        return mState;
    }

    @Override
    public int getDuration() {
        // Queries the view on every call and refreshes mDuration, e.g. 90 from the view returns
        // 90000.
        mDuration = mBVideoView.getDuration();
        return mDuration * 1000;
    }

    @Override
    public int getBufferTime() {
        return mBufferTime;
    }

    @Override
    public int getMediaTime() {
        return mMediaTime;
    }

    @Override
    public boolean isPaused() {
        return mIsPaused;
    }

    @Override
    public int bufferingPercent() {
        return mBufferingPercent;
    }

    private void init() {
        mIsClosed = false;
        String url;
        // A source starting with http is used as is; anything else is appended to
        // ServerInfo.sLessonVideoBase, e.g. "a/b.mp4" becomes base + "a/b.mp4".
        if( mLesson.sourceUrl.startsWith("http")){
            url = mLesson.sourceUrl;
        }else {
            url = ServerInfo.sLessonVideoBase + mLesson.sourceUrl;
        }
        mBVideoView.setVideoPath(url);
        mBVideoView.setOnCompletionWithParamListener(this);
        mBVideoView.setOnErrorListener(this);
        mBVideoView.setOnPlayingBufferCacheListener(this);
        mBVideoView.setOnPositionUpdateListener(this);
        mBVideoView.setOnTotalCacheUpdateListener(this);
        mBVideoView.setOnInfoListener(this);
        mBVideoView.setOnPreparedListener(this);
    }

    @Override
    public void open(LessonInfo lesson) {
        Logger.d("BD", "open");
        mLesson = lesson;
        // Opening, buffering and playing are all reported synchronously around start; FILE_OPEN
        // arrives later through onPrepared.
        mListener.onMCPlayerFileStateChanged(IMCPlayer.PLAYER_FILE_STATE_OPENING, "");
        init();
        mState = IMCPlayer.PLAYER_STATE_BUFFERING;
        mListener.onMCPlayerStateChanged(mState);
        // Cleared so the first partial buffer percentage of this lesson reports BUFFERING again.
        mIsBuffering = false;
        mBVideoView.start();
        mState = IMCPlayer.PLAYER_STATE_PLAYING;
        mListener.onMCPlayerStateChanged(mState);
    }

    @Override
    public boolean close() {
        mBVideoView.stopPlayback();
        synchronized (this) {   //等待退出
            // The loop exits only once mIsClosed is true, and an interrupt is printed and the wait
            // resumes, so close returns only true.
            while (!mIsClosed) {
                try {
                    this.wait(); // 等待退出
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        return mIsClosed;
    }

    @Override
    public void play() {
        mBVideoView.resume();
        mIsPaused = false;
        mState = IMCPlayer.PLAYER_STATE_PLAYING;
        mListener.onMCPlayerStateChanged(mState);
    }

    @Override
    public void pause() {
        mBVideoView.pause();
        mIsPaused = true;
        mState = IMCPlayer.PLAYER_STATE_PAUSED;
        mListener.onMCPlayerStateChanged(mState);
    }

    @Override
    public void seek(int time) {
        Logger.d("BD", "time = " + time);
        // Milliseconds become seconds, keeping the sub-second part: 2500 ms seeks to 2.5 s.
        double position  = time / 1000.0;
        mBVideoView.seekTo(position);
    }

    @Override
    public void OnCompletionWithParam(int arg0) {
        // Posts first, then sets mIsClosed and notifies under the same monitor close waits on,
        // releasing a blocked close.
        Message msg = mUiHandler.obtainMessage(CLOSE, arg0);
        msg.sendToTarget();
        synchronized(this) {  //唤醒wait
            mIsClosed = true;
            this.notify();
        }
    }

    @Override
    public void onPlayingBufferCache(int percent) {        //缓冲进度
        Message msg = mUiHandler.obtainMessage(BUFFERING, percent);
        msg.sendToTarget();
    }

    @Override
    public boolean onPositionUpdate(long position) {        //当前播放
        Message msg = mUiHandler.obtainMessage(POSITIONING, position);
        msg.sendToTarget();
        // Near the end, buffered time is forced to the full length: with a duration of 90 and a
        // position above 85000, 90000 minus the position is under 5000, so CACHING is posted with
        // 90 and stored as 90000.
        if (getDuration()  - getMediaTime() < 5000) {
            Message msg1 = mUiHandler.obtainMessage(CACHING, Long.valueOf(mDuration));
            msg1.sendToTarget();
        }
        return true;
    }

        @Override
    public void onTotalCacheUpdate(long cacheDuration) {     ///缓冲时间
        Message msg = mUiHandler.obtainMessage(CACHING, cacheDuration);
        msg.sendToTarget();
    }

    @Override
    public void onPrepared() {      //prepare 文件打开
        Message msg = mUiHandler.obtainMessage(FILE_OPEN);
        msg.sendToTarget();
    }

    @Override
    public boolean onError(int arg0, int arg1) {
        Message msg = mUiHandler.obtainMessage(ERROR);
        msg.sendToTarget();
        return false;
    }

    @Override
    public boolean onInfo(int what, int extra) {
        return false;
    }

}
