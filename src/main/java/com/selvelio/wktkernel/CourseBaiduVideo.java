/*
 * Gives a read-only view of native video playback details: play URL, duration, picture size, frame
 * and bit rates, and audio sample rate, bit rate and channels. Each value is fetched from native
 * code on every call. The constructor always adds a reference and finalize releases it, so each
 * wrapper holds one reference for its lifetime.
 */
package com.selvelio.wktkernel;

public class CourseBaiduVideo {
    private int ref;
    CourseBaiduVideoBridger bridger = new CourseBaiduVideoBridger();
    public int getRef() {
        return ref;
    }

    public CourseBaiduVideo(int ref) {
        this.ref = ref;
        // Unlike Course, this wrapper adds a reference unconditionally.
        bridger.AddRef(ref);
    }

    protected void finalize() throws Throwable {
        super.finalize();
        if (ref != 0) {
            bridger.Release(ref);
        }
    }

    public String getPlayUrl() {
        return bridger.play_url(ref);
    }

    public int getDuration() {
        return bridger.duration(ref);
    }

    public int getVideoWidth() {
        return bridger.video_width(ref);
    }

    public int getVideoHeight() {
        return bridger.video_height(ref);
    }

    public int getVideoFPS() {
        return bridger.video_fps(ref);
    }

    public int getVideoBPS() {
        return bridger.video_bps(ref);
    }

    public int getAudioSampleRate() {
        return bridger.audio_sample_rate(ref);
    }

    public int getAudioBPS() {
        return bridger.audio_bps(ref);
    }

    public int getAudioChannels() {
        return bridger.audio_channels(ref);
    }
}
