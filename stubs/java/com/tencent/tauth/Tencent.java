// Stand-in for the QQ open SDK's Tencent entry point (sign-in service), written from this app's
// callers. It only remembers what the app sets; no QQ client or account is involved.
package com.tencent.tauth;

import android.content.Context;

import com.tencent.connect.auth.QQToken;

public class Tencent {
    private final QQToken mToken;
    private String mOpenId;
    private String mAccessToken;
    private String mExpiresIn;

    private Tencent(String appId) {
        mToken = new QQToken(appId);
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public void setOpenId(String openId) {
        mOpenId = openId;
    }

    public void setAccessToken(String accessToken, String expiresIn) {
        mAccessToken = accessToken;
        mExpiresIn = expiresIn;
    }

    public QQToken getQQToken() {
        return mToken;
    }
}
