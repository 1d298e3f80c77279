/*
 * Keeps the listener that loads pattern images and declares the native calls for pattern
 * collections, each of which takes the collection handle.
 */
package com.selvelio.wktkernel;

import android.graphics.Bitmap;

public class BackgroundPatternBridger {
    BackgroundPattern.BackgroundPatternListener listener;
    public void setListener(BackgroundPattern.BackgroundPatternListener listener) {
        this.listener = listener;
    }

    /**
     * Asks the listener for the named bitmap, wraps it in a WktImage and returns the handle from
     * Detach, or 0 when no bitmap is returned. A listener must be set first.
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
