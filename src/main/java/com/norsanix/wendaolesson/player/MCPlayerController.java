/*
 * Owns one WK-format player and one BVideoView player, and for each lesson picks one by the
 * extension of the resolved source URL, exposing it as both IMCPlayer and IMCPlayerControl.
 * getPlayerView builds both views, stacks them in one FrameLayout and hands each to its player. It
 * must run before open so the chosen player has a view, and before close or cleanFrame, which use
 * the WK view.
 */
package com.norsanix.wendaolesson.player;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.baidu.cyberplayer.core.BVideoView;
import com.norsanix.wendaolesson.model.LessonInfo;
import com.norsanix.wendaolesson.model.ServerInfo;
import com.norsanix.wendaolesson.utils.Logger;

class MCPlayerController implements IMCPlayerController {

    private final IMCPlayer mWKPlayer;
    private final IMCPlayer mBDPlayer;
    private IMCPlayer mPlayer;
    private IMCPlayerControl mPlayerControl;
    private LessonInfo mLesson;
    private WKPlayerView mWKPlayerView;
    private BVideoView mBVideoView;

    MCPlayerController() {
        mWKPlayer = new MCWkPlayer();
        mBDPlayer = new MCBDPlayer();
    }

    @Override
    public void setLesson(LessonInfo lessonInfo) {
        mLesson = lessonInfo;
        String url;
        if( mLesson.sourceUrl.startsWith("http")){
            url = mLesson.sourceUrl;
        }else {
            url = ServerInfo.sLessonVideoBase + mLesson.sourceUrl;
        }
        // The text after the last dot decides, case-sensitively: "x/lesson.wkt" picks the WK
        // player, while "lesson.mp4" or "lesson.WKT" picks the video player.
        String[] strArray = url.split("\\.");
        boolean isWKVideo = strArray[strArray.length - 1].equals("wkt");
        if(isWKVideo) {
            mPlayer = mWKPlayer;
            // The video view sits above the WK view, so it is hidden for WK lessons; before
            // getPlayerView runs there is no view to toggle.
            if (mBVideoView != null) {
                mBVideoView.setVisibility(View.GONE);
            }
        }else{
            mPlayer = mBDPlayer;
            if (mBVideoView != null) {
                mBVideoView.setVisibility(View.VISIBLE);
            }
        }
        // Both players extend MCPlayer, which implements IMCPlayerControl, so this cast holds.
        mPlayerControl = (IMCPlayerControl)mPlayer;
    }

    @Override
    public IMCPlayer getPlayer() {
        return mPlayer;
    }

    @Override
    public void open() {
        if (mLesson == null) {
            throw new NullPointerException("You must setLesson first");
        }
        if (mPlayer != null) {
            mPlayer.open(mLesson);
            Logger.i("zxxtag", "MCPlayerController open lesson name:" + mLesson.name + "  url:" + ServerInfo.sLessonVideoBase + " + " + mLesson.fileUrl);
        }
    }

    @Override
    public IMCPlayerControl getPlayerControl() {
        return mPlayerControl;
    }

    @Override
    public boolean close() {
        // With no lesson chosen nothing is closed and false is returned, but the WK frame is still
        // painted black.
        boolean closed = mPlayer != null && mPlayer.close();
        mWKPlayerView.cleanFrame();                 //图片播放清除操作
        return closed;
    }

    @Override
    public FrameLayout getPlayerView(Context context) {
        FrameLayout frameLayout = new FrameLayout(context);
        mWKPlayerView = new WKPlayerView(context);
        mBVideoView = new BVideoView(context);
        mWKPlayer.setPlayerView(mWKPlayerView);
        mBDPlayer.setPlayerView(mBVideoView);
        frameLayout.addView(mWKPlayerView);
        // Added last, so the video view is drawn above the WK view.
        frameLayout.addView(mBVideoView);
        return frameLayout;
    }

    @Override
    public void cleanFrame() {
        mWKPlayerView.cleanFrame();                 //图片播放清除操作
    }
}
