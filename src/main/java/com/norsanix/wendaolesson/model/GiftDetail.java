/*
 * Holds one gift record that Gson fills straight from server JSON, with each annotation mapping a
 * server key to a field. The nested TimediffEntity carries a time span split into whole days,
 * hours, minutes and seconds. fromGson is the only way this class builds an instance, and after
 * decoding every field except timeDiff can only be read.
 */
package com.norsanix.wendaolesson.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class GiftDetail {

    /**
     * Kept as a String, so Gson accepts either a quoted or a bare numeric value here, and callers
     * must parse it themselves.
     */
    @SerializedName("shengyu")
    private String overage; //剩余的兑换份数

    @SerializedName("id")
    private String giftId; //礼品id

    @SerializedName("name")
    private String giftTitle; //礼品名称

    @SerializedName("cour_id")
    private String courseId; //礼品所属课程id

    @SerializedName("pix_id")
    private String pictureId; //礼品图片id

    @SerializedName("price")
    private double giftPrice; //礼品价格

    /**
     * The key spelling must match the server JSON exactly, because any key that differs leaves
     * this field null after decoding.
     */
    @SerializedName("requre_points")
    private String requirePoints; //换购礼品需要的积分情况

    @SerializedName("pg_code")
    private String giftCode; //礼品码

    @SerializedName("pdesc")
    private String giftDescription; //礼品描述

    @SerializedName("ex_state")
    private String exState; //礼品兑换状态

    @SerializedName("timediff")
    private TimediffEntity timeDiff; //兑换礼品时间信息

    /**
     * Any diff_* key missing from the JSON leaves that component at the int default of 0.
     */
    public static class TimediffEntity {

        @SerializedName("diff_day")
        private int diffDay;

        @SerializedName("diff_hour")
        private int diffHour;

        @SerializedName("diff_mins")
        private int diffMins;

        @SerializedName("diff_secs")
        private int diffSecs;

        public int getDiffDay() {
            return diffDay;
        }

        public void setDiffDay(int diffDay) {
            this.diffDay = diffDay;
        }

        public int getDiffHour() {
            return diffHour;
        }

        public void setDiffHour(int diffHour) {
            this.diffHour = diffHour;
        }

        public int getDiffMins() {
            return diffMins;
        }

        public void setDiffMins(int diffMins) {
            this.diffMins = diffMins;
        }

        public int getDiffSecs() {
            return diffSecs;
        }

        public void setDiffSecs(int diffSecs) {
            this.diffSecs = diffSecs;
        }
    }

    public String getGiftId() {
        return giftId;
    }

    public String getGiftTitle() {
        return giftTitle;
    }

    public String getCourseId() {
        return courseId;
    }

    public String getPictureId() {
        return pictureId;
    }

    public double getGiftPrice() {
        return giftPrice;
    }

    public String getRequirePoints() {
        return requirePoints;
    }

    public String getOverage() {
        return overage;
    }

    public String getGiftCode() {
        return giftCode;
    }

    public String getGiftDescription() {
        return giftDescription;
    }

    public String getExState() {
        return exState;
    }

    public TimediffEntity getTimeDiff() {
        return timeDiff;
    }

    public void setTimeDiff(TimediffEntity timeDiff) {
        this.timeDiff = timeDiff;
    }

    /**
     * Builds a new Gson on every call. Malformed JSON makes Gson throw JsonSyntaxException, while
     * a null or empty string makes it return null instead of an instance.
     */
    public static GiftDetail fromGson(String json) {
        Gson gson = new Gson();
        return gson.fromJson(json, GiftDetail.class);
    }
}
