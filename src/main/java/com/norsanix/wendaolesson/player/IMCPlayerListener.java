/*
 * Callbacks a player uses to report opening, playback state, position, buffered time, buffering
 * progress and an automatic stop to one listener.
 */
package com.norsanix.wendaolesson.player;

interface IMCPlayerListener {
    //fileState    PLAYER_FILE_STATE_OPENED state = Player.PLAYER_FILE_STATE_OPEN_FAILED error reason
    void onMCPlayerFileStateChanged(int fileState, String error);
    void onMCPlayerStateChanged(int state);
    void onMCPlayerPositionChanged(int mediaTimeMs, int totalTime);
    void onMCPlayerBufferingChanged(int bufferTime, int totalTime);

    void onBufferingPercent();
    void onAutoStop();
}
