// Stand-in for the WeChat open SDK's BaseResp (sign-in and billing service), written from this
// app's callers; no WeChat code is involved.
package com.tencent.mm.sdk.modelbase;

/** A result that IWXAPI.handleIntent hands to IWXAPIEventHandler.onResp. */
public abstract class BaseResp {
    /** 0 is success, -1 an error, -2 cancelled by the user. */
    public int errCode;
    public String errStr;

    /** The command type; 5 is a payment. */
    public abstract int getType();
}
