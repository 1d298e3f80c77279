// Stand-in for the Umeng share SDK's UMShareAPI (sign-in service), written from this app's
// callers. No QQ or WeChat client or account exists here: every sign-in answers "not authorised"
// through the listener's onError, on the main thread.
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class UMShareAPI {
    /** The action code passed to the listener for an authorisation. */
    private static final int ACTION_AUTHORIZE = 0;
    private static final UMShareAPI INSTANCE = new UMShareAPI();

    private UMShareAPI() {
    }

    public static UMShareAPI get(Context context) {
        return INSTANCE;
    }

    public void doOauthVerify(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> listener.onError(platform, ACTION_AUTHORIZE,
                new IllegalStateException("not authorised: no " + platform + " client installed")));
    }

    /** Nothing is pending, so results are ignored. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
