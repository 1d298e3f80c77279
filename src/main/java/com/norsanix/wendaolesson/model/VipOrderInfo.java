package com.norsanix.wendaolesson.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.norsanix.wendaolesson.utils.Logger;

/**
 * The order created for a VIP package: its pay serial and price.
 */
public class VipOrderInfo {

    @SerializedName("data")
    private DataEntity mData;

    public static VipOrderInfo fromGson(String response) {
        VipOrderInfo info = new VipOrderInfo();

        try {
            info = new Gson().fromJson(response, VipOrderInfo.class);
        } catch (Exception e) {
            Logger.e(Thread.currentThread().getStackTrace()[2].getClassName(), e.toString());
        }

        return info;
    }

    public DataEntity getData() {
        return mData;
    }

    public static class DataEntity {

        @SerializedName("paySn")
        private String mPaySn;
        /**
         * In fen, as text, e.g. "1990" for 19.90 yuan: the pay screen divides it by 100.
         */
        @SerializedName("price")
        private String mPrice;

        public String getPaySn() {
            return mPaySn;
        }

        public String getPrice() {
            return mPrice;
        }
    }
}
