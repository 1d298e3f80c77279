/*
 * Transport commands, implemented by both players alongside IMCPlayer.
 */
package com.norsanix.wendaolesson.player;

interface IMCPlayerControl {
    void play();
    void pause();
    void seek(int timeMs);
}
