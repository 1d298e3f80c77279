/*
 * Holds a payment's number and total price. fromJSON builds it from a server JSON object, CREATOR
 * builds it from a Parcel, and writeToParcel writes it back to a Parcel, so the parcel read order
 * must match the write order.
 */
package com.norsanix.wendaolesson.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.norsanix.wendaolesson.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentInfo implements Parcelable {

    public static final int PAYMENT_ALIPAY = 0;
    public static final int PAYMENT_WECHAT = 1;
    public static final int PAYMENT_PREDEPOSIT = 2;
    public static final int PAYMENT_STATUS_SUCCESS = 0;
    public static final int PAYMENT_STATUS_FAILURE = 1;
    public static final int PAYMENT_STATUS_UNKNOWN = 3;

    @SerializedName("paymentNumber")
    public String mPaymentNumber;

    @SerializedName("totalPrice")
    public float mTotalPrice;

    public PaymentInfo() {}

    static final String KEY_PAYMENT_NUMBER = "pay_sn";
    static final String KEY_PAYMENT_TOTAL_PRICE = "total_fee";

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The string is written first and then the float, and createFromParcel reads them in the
        // same order, so a new field needs a matching read there.
        dest.writeString(mPaymentNumber);
        dest.writeFloat(mTotalPrice);
    }

    public static final Creator<PaymentInfo> CREATOR = new Creator<PaymentInfo>() {
        @Override
        public PaymentInfo createFromParcel(Parcel source) {
            PaymentInfo pay = new PaymentInfo();
            pay.mPaymentNumber = source.readString();
            pay.mTotalPrice = source.readFloat();
            return pay;
        }

        @Override
        public PaymentInfo[] newArray(int size) {
            return new PaymentInfo[size];
        }
    };

    /**
     * If pay_sn is missing, the exception also skips total_fee, and the object comes back with a
     * null number and a price of 0. Failures are only logged.
     */
    public static PaymentInfo fromJSON(JSONObject json) {
        PaymentInfo pay = new PaymentInfo();
        try {
            pay.mPaymentNumber = json.getString(KEY_PAYMENT_NUMBER);
            // getDouble also accepts a numeric string such as "12.50", and the cast to float
            // narrows the value.
            pay.mTotalPrice = (float) json.getDouble(KEY_PAYMENT_TOTAL_PRICE);
        } catch (JSONException e) {
            Logger.e(Thread.currentThread().getStackTrace()[2].getClassName(), e.toString());
        }
        return pay;
    }
}
