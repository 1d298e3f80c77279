// Stand-in for the Alipay SDK's PayTask (billing service), written from this app's caller
// (alipay/Alipay). No Alipay client or account exists here: every payment answers "cancelled"
// (6001, unpaid) unless a test's own call to setResultStatusForTest chooses another status.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
    private static String sResultStatus = "6001";

    public PayTask(Activity activity) {
    }

    /**
     * For tests only: the status the next payments answer, e.g. "9000" paid, "6001" cancelled,
     * "4000" failed.
     */
    public static void setResultStatusForTest(String resultStatus) {
        sResultStatus = resultStatus;
    }

    /**
     * Answers {@code resultStatus={...};result={...};memo={...}}. Like the real SDK, callers
     * must not call it on the main thread.
     */
    public String pay(String orderInfo, boolean showLoading) {
        String status = sResultStatus;
        String memo;
        switch (status) {
            case "9000":
                memo = "paid";
                break;
            case "6001":
                memo = "cancelled by the user";
                break;
            default:
                memo = "payment failed";
                break;
        }
        String result = "9000".equals(status) ? orderInfo : "";
        return "resultStatus={" + status + "};result={" + result + "};memo={" + memo + "}";
    }
}
