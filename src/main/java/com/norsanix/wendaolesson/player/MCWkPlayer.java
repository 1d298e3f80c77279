/*
 * Drives the wktkernel Player for WK lessons and turns its callbacks into IMCPlayerListener
 * events. Each open builds a fresh kernel Player in init, then opens either a course WkHelper
 * already knows or the remote URL. The kernel then reports the file state, and on OPENED playback
 * starts unless the user has paused. Rendered regions arrive through OnPlayerInvalidateRect and
 * are copied into the static sFrameBuffer, which WKPlayerView redraws from. mIsClosed suppresses
 * these redraws, and mIsPaused chooses the argument play passes.
 */
package com.norsanix.wendaolesson.player;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import com.selvelio.wktkernel.AudioPlayer;
import com.selvelio.wktkernel.Player;
import com.selvelio.wktkernel.WktSize;
import com.norsanix.wendaolesson.model.Global;
import com.norsanix.wendaolesson.model.LessonInfo;
import com.norsanix.wendaolesson.model.ServerInfo;
import com.norsanix.wendaolesson.utils.Logger;
import com.norsanix.wendaolesson.utils.WKConst;
import com.norsanix.wendaolesson.utils.WkHelper;

public class MCWkPlayer extends MCPlayer implements Player.PlayerListener{

    private Player mPlayer;
    private boolean mIsPaused = false;
    /**
     * Starts true, so no frames reach the view before the first open. open, OPENED and pause clear
     * it; close, open failure and auto stop set it.
     */
    private boolean mIsClosed = true; //退出
    private static final String TAG = "MCWkPlayer";
    /**
     * Static full-frame bitmap shared with WKPlayerView. The first init creates it, and it is kept
     * across players until close runs with no kernel player.
     */
    static Bitmap sFrameBuffer;
    private WKPlayerView mWKPlayerView;
    private static Canvas sBufferCanvas;

    @Override
    public void OnPlayerFileStateChanged(int state, String desc) {
        Logger.d(TAG, "OnPlayerFileStateChanged " + state + "/" + desc + "/" + mIsPaused);
        if (mPlayer != null) {
            // Kernel file states are compared with IMCPlayer's file constants, so both use the
            // same numbering; on OPENED, Play(0) is called unless a pause came first.
            if (state == IMCPlayer.PLAYER_FILE_STATE_OPENED && !mIsPaused) {
                mIsClosed = false;
                mPlayer.Play(0);
            }
            if (mListener != null) {
                mListener.onMCPlayerFileStateChanged(state, desc);
            }
            // Runs after the listener has heard of the failure, then closes the kernel player and
            // stops redraws.
            if (state == IMCPlayer.PLAYER_FILE_STATE_OPEN_FAILED) {
                mIsClosed = true;
                mPlayer.Close();
            }
        }
    }

    @Override
    public void OnPlayerStateChanged(int state) {
        Logger.d(TAG, "OnPlayerStateChanged " + state);
        if (mListener != null) {
            mListener.onMCPlayerStateChanged(state);
        }
    }

    @Override
    public void OnPlayerTimer(int timer_id) {
        if (mListener !=null && mPlayer != null) {
            // Timer 0 reports position, timer 1 reports buffered time and buffering progress, and
            // any other id is ignored.
            if (timer_id == 0) {
                mListener.onMCPlayerPositionChanged(mPlayer.getMediaTime(), mPlayer.getDuration());
            }
            if (timer_id == 1) {
                mListener.onMCPlayerBufferingChanged(mPlayer.getBufferTime(), mPlayer.getDuration());
                mListener.onBufferingPercent();
            }
        }
    }

    @Override
    public void OnPlayerAutoStop() {
        if (mListener != null) {
            // Set only while a listener is attached; with none, the stop changes nothing here.
            mIsClosed = true;
            mListener.onAutoStop();
        }
    }

    private void init() {
        mPlayer = null;
        int screenWidth = WKConst.sWidthPixels ;
        int screenHeight = WKConst.sHeightPixels;
        mPlayer = new Player();
        AudioPlayer audioPlayer = new AudioPlayer();
        mPlayer.setListener(this);
        mPlayer.setAudioPlayer(audioPlayer);
        Global global = Global.getInstance();
        mPlayer.setCacheManager(global.getCacheManager(), global.getTempManager());
        // The longer screen side becomes the width, whatever the orientation, e.g. 1080×1920
        // pixels gives 1920×1080.
        int width = Math.max(screenWidth, screenHeight);
        int height = Math.min(screenWidth, screenHeight);
        WktSize size = new WktSize(width, height);
        mPlayer.Init(size);
        // The buffer keeps the size from the init that created it; later inits reuse it even if
        // the screen size has changed.
        if( sFrameBuffer == null) {
            sFrameBuffer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            sBufferCanvas = new Canvas(sFrameBuffer);
        }
        // Reset, so the coming OPENED callback starts playback.
        mIsPaused = false;
        Logger.d(TAG, "init with size (" + size.getW() + ", " + size.getH() + ")");
    }

    @Override
    public void open(LessonInfo lesson) {
        Logger.i("zxxtag","PlayerService open() ");
        if( lesson != null) {
            mIsClosed = false;
            String url;
            if( lesson.sourceUrl.startsWith("http")){
                url = lesson.sourceUrl;
            }else {
                url = ServerInfo.sLessonVideoBase + lesson.sourceUrl;
            }
            init();
            // A course WkHelper already knows opens locally; otherwise the URL and lesson metadata
            // are used, and lessonId must parse as an int or parseInt throws
            // NumberFormatException.
            if (WkHelper.getInstance().exists(lesson)) {
                mPlayer.OpenCourse(WkHelper.getInstance().findCourseByLesson(lesson));
            } else {
                mPlayer.OpenUrl(url, lesson.fileGuid, lesson.name, lesson.infoVersion,Integer.parseInt(lesson.lessonId), 0);
            }
            Logger.d(TAG, "lesson name =" + lesson.name + ". url =" + url + ". guid =" + lesson.fileGuid + ". info version =" + lesson.infoVersion);
        }
    }

    @Override
    public void play() {
        // Skipped while the kernel already reports PLAYING; after a pause Play(-1) is passed,
        // otherwise Play(0).
        if (mPlayer != null && mPlayer.getState() != IMCPlayer.PLAYER_STATE_PLAYING) {
            Logger.d(TAG, "play " + mPlayer.getState());
            if(mIsPaused) {
                mPlayer.Play(-1);
            }else {
                mPlayer.Play(0);
            }
        }else {
            Logger.d(TAG, "play " + mPlayer);
        }
    }

    @Override
    public void pause() {
        if(mPlayer != null) {
            Logger.d("zxa","pause");
            mIsPaused = true;
            // Cleared so frames still reach the view while paused.
            mIsClosed = false;
            mPlayer.Pause();
        }
    }

    @Override
    public void seek(int timeMs) {
        if(mPlayer != null) {
            mPlayer.Seek(timeMs);
        }
    }

    @Override
    public boolean close() {
        // Returns true when there is no kernel player. Otherwise the kernel player is closed and
        // released, but the reference stays, so the getters still query it until clearView or the
        // next init.
        boolean suc = true;
        mIsPaused = false;
        mIsClosed = true;
        if (mPlayer != null) {
            suc = mPlayer.Close();
            mPlayer.Release();
        }
        else {
            // The shared bitmap is dropped only when no kernel player exists, e.g. after
            // clearView; the next init recreates it.
            sBufferCanvas = null;
            sFrameBuffer = null;
        }
        return suc;
    }

    @Override
    public void OnPlayerInvalidateRect(Bitmap bmp, Rect invalidate_rect) {
        // Each region is drawn unscaled at its rect's top-left into the shared buffer, and then
        // the incoming bitmap is recycled. Regions that arrive while the buffer is absent are
        // dropped.
        if( bmp != null && sBufferCanvas != null) {
            sBufferCanvas.drawBitmap(bmp, invalidate_rect.left, invalidate_rect.top, null);
            bmp.recycle();
            if(!mIsClosed){
                mWKPlayerView.updateFrame();
            }
        }
    }

    @Override
    public void clearView() {
        // Only drops the reference; the kernel player is not closed here.
        mPlayer = null;
    }

    @Override
    public void setPlayerView(View view) {
        mWKPlayerView = (WKPlayerView)view;
    }

    @Override
    public int getDuration() {
        // -1 stands for no kernel player, here and in the two getters below.
        return (mPlayer == null) ? -1 : mPlayer.getDuration();
    }

    @Override
    public int getBufferTime() {
        return (mPlayer == null) ? -1 : mPlayer.getBufferTime();
    }

    @Override
    public int getState() {
        int state = IMCPlayer.PLAYER_STATE_PAUSED;
        if(mPlayer != null){
            state = mPlayer.getState();
        }
        return state;
    }

    @Override
    public int getMediaTime() {
        return (mPlayer == null) ? -1 : mPlayer.getMediaTime();
    }

    @Override
    public boolean isPaused() {
        return mIsPaused;
    }

    @Override
    public int bufferingPercent() {
        // Scales the kernel's fraction to a truncated percent, e.g. 0.425 gives 42.
        return mPlayer != null ? (int) (mPlayer.buffering_percent() *100) : 0;
    }
}
