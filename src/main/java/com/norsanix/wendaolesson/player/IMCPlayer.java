/*
 * Contract for one lesson player: listener registration, opening and closing a lesson, time, state
 * and buffering queries, and attaching a view. File-state and playback-state codes are separate
 * groups whose values overlap (1 is OPENING in one group and PAUSED in the other), so a code must
 * be read in the context of the callback or getter that supplied it.
 */
package com.norsanix.wendaolesson.player;

import android.view.View;

import com.norsanix.wendaolesson.model.LessonInfo;

interface IMCPlayer{

    public final static int PLAYER_FILE_STATE_CLOSED 		= 0;
    public final static int PLAYER_FILE_STATE_OPENING 		= 1;
    public final static int PLAYER_FILE_STATE_OPENED 		= 2;
    public final static int PLAYER_FILE_STATE_OPEN_FAILED 	= 3;
    public final static int PLAYER_STATE_PAUSED			 	= 1;
    public final static int PLAYER_STATE_BUFFERING			= 2;
    public final static int PLAYER_STATE_PLAYING 			= 3;
    void setListener(IMCPlayerListener listener);
    void removeListener();
    void open(LessonInfo lessonInfo);
    boolean close();
    int getDuration();
    int getBufferTime();
    int getState();
    int getMediaTime();
    boolean isPaused();
    int bufferingPercent();
    void setPlayerView(View view);
    void clearView();
}
