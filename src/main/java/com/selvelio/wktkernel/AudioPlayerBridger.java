/*
 * Connects an AudioPlayer to native code. The native methods attach, detach and fill buffers by
 * handle, and the private methods forward Init, Start, Pause and Stop to the owning player and
 * return its result unchanged.
 */
package com.selvelio.wktkernel;

public class AudioPlayerBridger {
    private AudioPlayer audioPlayer;
    public AudioPlayerBridger(AudioPlayer player) {
        this.audioPlayer = player;
    }

    private boolean Init(int sample_format, int sample_rate, int channel) {
        boolean suc = audioPlayer.Init(sample_format, sample_rate, channel);
        return suc;
    }

    private boolean Start() {
        boolean suc = audioPlayer.Start();
        return suc;
    }

    private boolean Pause() {
        boolean suc = audioPlayer.Pause();
        return suc;
    }

    private boolean Stop() {
        boolean suc = audioPlayer.Stop();
        return suc;
    }

    public native int Attach();
    public native void Detach(int ref);
    /**
     * Fills the given array for the player's handle; AudioPlayer does not read the returned int.
     */
    public native int FillBuffer(int ref, byte[] buffer);
}
