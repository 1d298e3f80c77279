/*
 * Wraps a native pattern collection identified by the handle from Attach. It exposes the
 * collection's size and its patterns by index, and detaches the handle at garbage collection.
 * Pattern images come from a listener, which the bridger asks to load a bitmap by name.
 */
package com.selvelio.wktkernel;

import android.graphics.Bitmap;

public class BackgroundPattern {
    BackgroundPatternBridger bridger = new BackgroundPatternBridger();
    private int ref;

    public BackgroundPattern() {
        ref = bridger.Attach();
    }

    public int getRef() {
        return ref;
    }

    protected void finalize() throws Throwable {
        super.finalize();
        if (ref != 0) {
            bridger.Detach(ref);
        }
    }

    public interface BackgroundPatternListener {
        Bitmap LoadPattern(String name);
    }

    public void setListener(BackgroundPatternListener listener) {
        bridger.setListener(listener);
    }

    public int getCount() {
        return bridger.pattern_count(ref);
    }

    /**
     * The native call returns an Object that is cast directly, so a null result is returned as
     * null.
     */
    public WktBackgroundPattern getPattern(int index) {
        WktBackgroundPattern pattern = (WktBackgroundPattern) bridger.pattern(ref, index);
        return pattern;
    }
}
