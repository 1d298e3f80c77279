package com.norsanix.wendaolesson.alipay;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.alipay.sdk.app.PayTask;
import com.norsanix.wendaolesson.model.ServerInfo;
import com.norsanix.wendaolesson.utils.Logger;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Pays an order through the Alipay SDK. The SDK call runs on its own thread, and the listener is
 * called on the main thread with one of the STATUS_ codes.
 */
public class Alipay {
    public static final int STATUS_PAID = 0;
    public static final int STATUS_CANCELLED = 1;
    public static final int STATUS_FAILED = 2;

    /**
     * The merchant account. None is configured in this build, so these stay empty and the order
     * carries no signature.
     */
    private static final String PARTNER = "";
    private static final String SELLER_ID = "";

    private static final Pattern RESULT_STATUS = Pattern.compile("resultStatus=\\{([^}]*)\\}");

    public interface OnPayResultListener {
        /** status is STATUS_PAID (0), STATUS_CANCELLED (1) or STATUS_FAILED (2). */
        void onPayResult(int status);
    }

    private Alipay() {
    }

    /**
     * @param paySn    the order number, sent as out_trade_no
     * @param amount   in yuan, sent with two decimals, so 12.5 becomes "12.50"
     * @param typeName the order type ("curriculum" or "vip"); the order string has no field for
     *                 it, so it is only logged
     */
    public static void pay(final Activity activity, String paySn, String subject, String body, float amount,
                           String typeName, final OnPayResultListener listener) {
        final String orderInfo = buildOrderInfo(paySn, subject, body, amount);
        Logger.d("Alipay", "pay " + typeName + " order " + paySn);
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            String result = new PayTask(activity).pay(orderInfo, true);
            final int status = parseStatus(result);
            if (listener != null) {
                mainHandler.post(() -> listener.onPayResult(status));
            }
        }, "alipay").start();
    }

    static String buildOrderInfo(String paySn, String subject, String body, float amount) {
        return "partner=" + quote(PARTNER)
                + "&seller_id=" + quote(SELLER_ID)
                + "&out_trade_no=" + quote(paySn)
                + "&subject=" + quote(subject)
                + "&body=" + quote(body)
                + "&total_fee=" + quote(String.format(Locale.US, "%.2f", amount))
                + "&notify_url=" + quote(ServerInfo.sAlipayCallbackUrl)
                + "&service=\"mobile.securitypay.pay\""
                + "&payment_type=\"1\""
                + "&_input_charset=\"utf-8\""
                + "&it_b_pay=\"30m\"";
    }

    /** "9000" is paid and "6001" cancelled; any other or missing status counts as failed. */
    static int parseStatus(String result) {
        Matcher matcher = RESULT_STATUS.matcher(result == null ? "" : result);
        if (matcher.find()) {
            switch (matcher.group(1)) {
                case "9000":
                    return STATUS_PAID;
                case "6001":
                    return STATUS_CANCELLED;
                default:
                    return STATUS_FAILED;
            }
        }
        return STATUS_FAILED;
    }

    /** Wraps a value in double quotes; a null value becomes "" and quotes inside are dropped. */
    private static String quote(String value) {
        return "\"" + (value == null ? "" : value.replace("\"", "")) + "\"";
    }
}
