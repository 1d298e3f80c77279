/*
 * Keeps the manager's image listener and declares the native calls for pattern managers, each of
 * which takes the manager handle.
 */
package com.selvelio.wktkernel;

import android.graphics.Bitmap;

public class BackgroundPatternManagerBridger {
    BackgroundPatternManager.BackgroundPatternListener listener;
    public void setListener(BackgroundPatternManager.BackgroundPatternListener listener) {
        this.listener = listener;
    }

    /**
     * Loads the named bitmap through the listener and returns the handle that WktImage.Detach
     * gives for it, or 0 when no bitmap comes back. setListener must have been called first.
     */
    private int LoadPattern(String name) {
        int ref = 0;
        Bitmap b = listener.LoadPattern(name);
        if (b != null) {
            WktImage image = new WktImage(b);
            ref = image.Detach();
        }
        return ref;
    }

    public native int Attach();
    public native void Detach(int ref);
    public native int pattern_count(int ref);
    public native Object pattern(int ref, int index);
}
