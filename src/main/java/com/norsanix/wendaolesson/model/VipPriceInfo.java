/*
 * Maps a VIP price list response with Gson. fromGson parses the whole response, and its data array
 * becomes a list of DataEntity, one per package, with every value kept as text.
 */
package com.norsanix.wendaolesson.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.norsanix.wendaolesson.utils.Logger;

import java.util.List;

/**
 * The VIP packages on sale, each with its id, price, description, valid days and discount rate.
 */
public class VipPriceInfo {

    @SerializedName("data")
    private List<DataEntity> mData;

    public static VipPriceInfo fromGson(String response) {
        VipPriceInfo info = new VipPriceInfo();

        // If Gson throws, the exception is logged and the empty object made above is returned, so
        // getData gives null instead of the call failing.
        try {
            info = new Gson().fromJson(response, VipPriceInfo.class);
        } catch (Exception e) {
            Logger.e(Thread.currentThread().getStackTrace()[2].getClassName(), e.toString());
        }

        return info;
    }

    /**
     * Null when the response had no data field or parsing threw.
     */
    public List<DataEntity> getData() {
        return mData;
    }

    public static class DataEntity {

        @SerializedName("id")
        private String mId;
        @SerializedName("description")
        private String mDescription;
        @SerializedName("price")
        private String mPrice;
        @SerializedName("validDate")
        private String mValidDate;
        /**
         * Discount as text, e.g. "8.5". "10.0" and "0.0" mean no discount.
         */
        @SerializedName("rate")
        private String mRate;

        public String getId() {
            return mId;
        }

        public String getDescription() {
            return mDescription;
        }

        public String getPrice() {
            return mPrice;
        }

        public String getValidDate() {
            return mValidDate;
        }

        public String getRate() {
            return mRate;
        }
    }
}
