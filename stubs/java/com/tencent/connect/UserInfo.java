// Stand-in for the QQ open SDK's UserInfo (sign-in service), written from this app's callers.
// There is no QQ account here: every request answers "not authorised" through onError, on the
// main thread.
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

public class UserInfo {
    /** The error code reported for every request: the user is not authorised. */
    private static final int NOT_AUTHORISED = -1;

    public UserInfo(Context context, QQToken token) {
    }

    public void getUserInfo(IUiListener listener) {
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> listener.onError(
                new UiError(NOT_AUTHORISED, "not authorised", "QQ sign-in is not available")));
    }
}
