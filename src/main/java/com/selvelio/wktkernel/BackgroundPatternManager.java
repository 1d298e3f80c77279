/*
 * Wraps a native pattern manager identified by the handle from Attach, exposing the pattern count
 * and each pattern by index, and detaches the handle at garbage collection. It declares its own
 * listener interface, whose single method has the same signature as the one in BackgroundPattern,
 * for loading images by name.
 */
package com.selvelio.wktkernel;

import android.graphics.Bitmap;

public class BackgroundPatternManager {
    BackgroundPatternManagerBridger bridger = new BackgroundPatternManagerBridger();
    private int ref;

    public BackgroundPatternManager() {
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
     * The Object from native code is cast directly; a null result passes through as null.
     */
    public WktBackgroundPattern getPattern(int index) {
        WktBackgroundPattern pattern = (WktBackgroundPattern) bridger.pattern(ref, index);
        return pattern;
    }
}
