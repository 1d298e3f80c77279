/*
 * Holds the server's reply about the user's VIP validity: a code and message envelope around a
 * nested DataEntity. Gson fills the fields through their @SerializedName keys, and fromGson turns
 * a raw response string into this object.
 */
package com.norsanix.wendaolesson.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.norsanix.wendaolesson.utils.Logger;

public class VipMyInfo {

    @SerializedName("code")
    private int mCode;
    @SerializedName("msg")
    private String mMsg;
    @SerializedName("data")
    private DataEntity mData;

    /**
     * Starts from a fresh instance, so when parsing throws, the exception is logged and the caller
     * still gets an object, with code 0 and null msg and data.
     */
    public static VipMyInfo fromGson(String response) {
        VipMyInfo info = new VipMyInfo();

        try {
            info = new Gson().fromJson(response, VipMyInfo.class);
        } catch (Exception e) {
            Logger.e(Thread.currentThread().getStackTrace()[2].getClassName(), e.toString());
        }

        return info;
    }

    public int getCode() {
        return mCode;
    }

    public void setCode(int code) {
        this.mCode = code;
    }

    public String getMsg() {
        return mMsg;
    }

    public void setMsg(String msg) {
        this.mMsg = msg;
    }

    public DataEntity getData() {
        return mData;
    }

    public void setData(DataEntity data) {
        this.mData = data;
    }

    public static class DataEntity {

        /**
         * The JSON key "isLose" maps to this flag, which is exposed through isLost and setLost.
         */
        @SerializedName("isLose")
        private boolean mIsLost;
        @SerializedName("validEndTime")
        private String mValidEndTime;
        /**
         * Must arrive as an integer. Any other numeric form makes Gson throw, so fromGson returns
         * the default instance instead.
         */
        @SerializedName("distanceCurrentDay")
        private int mDistanceCurrentDay;

        public boolean isLost() {
            return mIsLost;
        }

        public void setLost(boolean lost) {
            mIsLost = lost;
        }

        public String getValidEndTime() {
            return mValidEndTime;
        }

        public void setValidEndTime(String validEndTime) {
            mValidEndTime = validEndTime;
        }

        public int getDistanceCurrentDay() {
            return mDistanceCurrentDay;
        }

        public void setDistanceCurrentDay(int distanceCurrentDay) {
            mDistanceCurrentDay = distanceCurrentDay;
        }
    }
}
