// Stand-in for the WeChat open SDK's WXAPIFactory (sign-in and billing service), written from
// this app's callers. No WeChat client exists here: by default WeChat is not installed, nothing
// is sent and nothing is paid. Only a test's own call to the static setters below changes that.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public class WXAPIFactory {
    /** The API level reported while a test says WeChat is installed (enough for payments). */
    private static final int INSTALLED_SUPPORT_API = 0x22000001;

    private static boolean sInstalled = false;
    private static BaseResp sNextResp = null;

    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new StandInApi();
    }

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new StandInApi();
    }

    /** For tests only: whether WeChat counts as installed. */
    public static void setWXAppInstalledForTest(boolean installed) {
        sInstalled = installed;
    }

    /**
     * For tests only: the result the next handleIntent call delivers to onResp (once), e.g. a
     * PayResp with errCode 0. null means no result is waiting.
     */
    public static void setNextRespForTest(BaseResp resp) {
        sNextResp = resp;
    }

    private static final class StandInApi implements IWXAPI {
        @Override
        public boolean registerApp(String appId) {
            return sInstalled;
        }

        @Override
        public boolean isWXAppInstalled() {
            return sInstalled;
        }

        @Override
        public boolean isWXAppSupportAPI() {
            return sInstalled;
        }

        @Override
        public int getWXAppSupportAPI() {
            return sInstalled ? INSTALLED_SUPPORT_API : 0;
        }

        @Override
        public boolean sendReq(BaseReq req) {
            return sInstalled && req != null;
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            BaseResp resp = sNextResp;
            if (resp == null || handler == null) {
                return false;
            }
            sNextResp = null;
            handler.onResp(resp);
            return true;
        }
    }
}
