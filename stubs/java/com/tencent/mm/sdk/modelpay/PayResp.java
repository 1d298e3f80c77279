// Stand-in for the WeChat open SDK's PayResp (billing service). The app never names it; it is
// the result a test hands to WXAPIFactory.setNextRespForTest. No WeChat code is involved.
package com.tencent.mm.sdk.modelpay;

import com.tencent.mm.sdk.modelbase.BaseResp;

/** A payment result (type 5); errCode 0 is paid, -1 failed, -2 cancelled. */
public class PayResp extends BaseResp {
    @Override
    public int getType() {
        return 5;
    }
}
