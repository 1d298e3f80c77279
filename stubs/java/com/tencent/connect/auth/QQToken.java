// Stand-in for the QQ open SDK's QQToken (sign-in service): only the type that
// Tencent.getQQToken returns and UserInfo takes. No token is made or checked.
package com.tencent.connect.auth;

public class QQToken {
    private final String mAppId;

    public QQToken(String appId) {
        mAppId = appId;
    }
}
