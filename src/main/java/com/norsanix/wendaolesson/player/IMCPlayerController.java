/*
 * Chooses a player per lesson and supplies the view that hosts it; setLesson must come before
 * open, and getPlayerView before close or cleanFrame.
 */
package com.norsanix.wendaolesson.player;

import android.content.Context;
import android.widget.FrameLayout;

import com.norsanix.wendaolesson.model.LessonInfo;

interface IMCPlayerController {
    void setLesson(LessonInfo lessonInfo);
    IMCPlayer getPlayer();
    void open();
    IMCPlayerControl getPlayerControl();
    boolean close();
    FrameLayout getPlayerView(Context context);
    void cleanFrame();
}
