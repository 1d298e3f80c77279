// Stand-in for the GeTui push SDK's PushManager (push service), written from this app's callers.
// No push service runs: initialize only remembers the context.
package com.igexin.sdk;

import android.content.Context;

public class PushManager {
    private static final PushManager INSTANCE = new PushManager();

    private Context mContext;

    private PushManager() {
    }

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context) {
        mContext = context;
    }
}
