// Stand-in for the WeChat open SDK's IWXAPI (sign-in and billing service), written from this
// app's callers. See WXAPIFactory for how it answers.
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {
    boolean registerApp(String appId);

    boolean isWXAppInstalled();

    boolean isWXAppSupportAPI();

    /** 0 when WeChat is not installed. */
    int getWXAppSupportAPI();

    /** false when WeChat is not installed: nothing is sent. */
    boolean sendReq(BaseReq req);

    /** Delivers a result to handler.onResp and returns true, or returns false when there is none. */
    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
