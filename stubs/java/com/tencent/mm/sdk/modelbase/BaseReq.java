// Stand-in for the WeChat open SDK's BaseReq (sign-in and billing service), written from this
// app's callers; no WeChat code is involved.
package com.tencent.mm.sdk.modelbase;

/** A request sent to WeChat through IWXAPI.sendReq. */
public abstract class BaseReq {
    /** The command type; 5 is a payment. */
    public abstract int getType();
}
