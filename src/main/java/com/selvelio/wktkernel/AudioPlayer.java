/*
 * Plays 16-bit PCM audio supplied by native code through an Android AudioTrack in streaming mode.
 * The constructor registers with native code through the bridger and keeps the returned handle in
 * ref. Init builds the track. Start launches a worker thread that repeatedly has native code fill
 * a 10240-byte buffer and writes that buffer to the track. Pause stops the writing, and Stop joins
 * the worker and releases the track. The playing and exit flags are shared between the calling
 * thread and the worker, and Start returns true only after Init has produced a track.
 */
package com.selvelio.wktkernel;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

public class AudioPlayer {
    AudioPlayerBridger bridger = new AudioPlayerBridger(this);
    private Thread audioThread = null;
    private AudioTrack audioTrack;
    /**
     * Chunk that native code fills. FillBuffer writes all of it to the track before asking for the
     * next chunk, and the worker locks on this array while it writes.
     */
    private byte[] audioBuffer = new byte[10240];   // 10k
    /**
     * Offset of the first byte of audioBuffer not yet written to the track; 0 means the chunk is
     * used up and must be refilled.
     */
    private int audioBufferIndex = 0;
    private boolean playing = false;
    private boolean exit = false;
    /**
     * Native handle from Attach; finalize treats 0 as no handle.
     */
    private int ref;

    public AudioPlayer() {
        ref = bridger.Attach();
    }

    public int getRef() {
        return ref;
    }

    /**
     * At garbage collection this stops playback and releases the track, then detaches the native
     * handle if one was obtained.
     */
    protected void finalize() throws Throwable {
        super.finalize();
        Stop();
        if (ref != 0) {
            bridger.Detach(ref);
        }
    }

    /**
     * Only sample_format 2 (16-bit PCM) is accepted; any other value returns false and leaves the
     * track untouched. A channel value of 2 selects stereo and every other value selects mono. If
     * a track already exists it is kept and true is returned, so Stop must run before a different
     * rate or layout can take effect.
     */
    public boolean Init(int sample_format, int sample_rate, int channel) {
        boolean suc = false;

        int channelConfig = (channel == 2) ? AudioFormat.CHANNEL_CONFIGURATION_STEREO : AudioFormat.CHANNEL_CONFIGURATION_MONO;
        if (sample_format == 2) {
            int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
            // Bytes per frame are 2 bytes per sample times the channel count, for example 4 for
            // stereo.
            int frameSize = 2 * channel;

            int minBufferSize = AudioTrack.getMinBufferSize(sample_rate, channelConfig, audioFormat);
            // Round up to whole frames
            int minFrameCount = (minBufferSize + frameSize - 1) / frameSize;

            if (audioTrack == null) {
                // The track buffer is five times the minimum, in whole frames. For example, a
                // minimum of 3530 bytes in stereo gives (3530 + 3) / 4 = 883 frames and 5 * 883 *
                // 4 = 17660 bytes.
                audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sample_rate,
                        channelConfig, audioFormat, 5 * minFrameCount * frameSize, AudioTrack.MODE_STREAM);

                // Instantiating AudioTrack can "succeed" without an exception and the track may still be invalid

                if (audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
                    Log.e("SDL", "Failed during initialization of Audio Track");
                    // Dropping the invalid track makes a later Start return false and lets the
                    // next Init try again.
                    audioTrack = null;
                } else {
                    suc = true;
                }
            } else {
                suc = true;
            }
        }
        return suc;
    }

    /**
     * Returns true at once if already playing and false if there is no track. playing is set
     * before the worker starts, so the worker's first pass fills the buffer instead of sleeping.
     * The flush discards data queued before a pause.
     */
    public synchronized boolean Start() {
        boolean suc = false;
        if (!playing) {
            if (audioTrack == null) {
                suc = false;
            } else {
                audioTrack.flush();
                playing = true;

                StartAudioThread();

                audioTrack.play();
                suc = true;
            }
        } else {
            suc = true;
        }
        return suc;
    }

    public synchronized boolean Pause() {
        if (playing && audioTrack != null) {
            playing = false;
            audioTrack.pause();
        }
        return true;
    }

    /**
     * Pause runs first and clears playing, which ends the write loop in FillBuffer so the join can
     * finish. Resetting the index discards any chunk that was only partly written.
     */
    public synchronized boolean Stop() {
        Pause();
        StopAudioThread();
        audioBufferIndex = 0;
        if (audioTrack != null) {
            audioTrack.stop();
            audioTrack.release();
            audioTrack = null;
        }
        return true;
    }

    /**
     * Any earlier worker is joined before exit is cleared, so each player has at most one worker.
     */
    private synchronized void StartAudioThread() {
        StopAudioThread();
        exit = false;
        audioThread = new Thread(new AudioRunnable());
        audioThread.start();
    }

    /**
     * Sets exit and waits for the worker to see it at the top of its loop. An interrupt during the
     * wait is only printed, and the reference is still cleared.
     */
    private synchronized void StopAudioThread() {
        if (audioThread != null) {
            exit = true;
            try {
                audioThread.join();
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }

            audioThread = null;
        }
    }

    /**
     * Requests new data from native code only when the previous chunk was fully written. It then
     * writes from audioBufferIndex until the chunk ends, playing turns false, or write returns a
     * negative error. A zero-byte write sleeps 1 ms and retries. Example: if write accepts 4000
     * bytes before a pause, the index stays at 4000 and the next call resumes there without
     * refilling.
     */
    private void FillBuffer() {
        if (audioBufferIndex == 0) {
            bridger.FillBuffer(ref, audioBuffer);
        }

        int i = audioBufferIndex;
        while (playing && (i < audioBuffer.length)) {
            int result = audioTrack.write(audioBuffer, i, audioBuffer.length - i);

            if (result > 0) {
                i += result;
            } else if (result == 0) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                }
            } else {
                break;
            }
        }

        // Reaching the end resets the offset to 0 so the next call refills; otherwise the offset
        // is kept so the same chunk resumes.
        if ( i >= audioBuffer.length ) {
            audioBufferIndex = 0;
        } else {
            audioBufferIndex = i;
        }
    }

    /**
     * The worker writes audio while playing and polls every 10 ms while paused, until
     * StopAudioThread sets exit.
     */
    class AudioRunnable implements Runnable {
        @Override
        public void run() {
            while (!exit) {
                synchronized (audioBuffer) {
                    if (playing) {
                        FillBuffer();
                    }
                }
                try {
                    if (!playing) {
                        Thread.sleep(10);
                    }
                } catch (InterruptedException e) {
                }
            }
        }
    }
}
