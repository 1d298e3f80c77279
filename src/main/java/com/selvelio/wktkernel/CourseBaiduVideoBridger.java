/*
 * Declares the native calls behind CourseBaiduVideo. AddRef and Release adjust the handle's
 * reference, and the remaining calls each read one playback property by handle.
 */
package com.selvelio.wktkernel;

public class CourseBaiduVideoBridger {
    public native int AddRef(int ref);
    public native int Release(int ref);
    public native String play_url(int ref);
    public native int duration(int ref);
    public native int video_width(int ref);
    public native int video_height(int ref);
    public native int video_fps(int ref);
    public native int video_bps(int ref);
    public native int audio_sample_rate(int ref);
    public native int audio_bps(int ref);
    public native int audio_channels(int ref);
}
