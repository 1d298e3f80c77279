/*
 * Holds the fields of a payment pre-order reply: appid, noncestr, package, prepayid, partnerid,
 * timestamp and sign. Each private field is bound to its lowercase JSON key through
 * @SerializedName, so Gson fills the fields directly and the getter and setter names play no part
 * in parsing. fromGson is the entry point that turns a reply string into an instance; the
 * accessors then hand the values to whatever builds the payment request.
 */
package com.norsanix.wendaolesson.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class WechatPayPre {
    /**
     * noncestr :
     * appid :
     * package :
     * prepayid :
     * partnerid :
     * sign :
     * timestamp :
     */

    @SerializedName("appid")
    private String mAppId;
    @SerializedName("noncestr")
    private String mNoncestr;
    /**
     * The JSON key "package" is a Java reserved word, so the field cannot share its name; the
     * annotation is what links it to the key.
     */
    @SerializedName("package")
    private String mPackageX;
    @SerializedName("prepayid")
    private String mPrepayId;
    @SerializedName("partnerid")
    private String mPartnerId;
    /**
     * Kept as a String like every other field here, so callers receive the timestamp exactly as
     * text, with no numeric conversion in this class.
     */
    @SerializedName("timestamp")
    private String mTimestamp;
    @SerializedName("sign")
    private String mSign;

    public String getAppid() {
        return mAppId;
    }

    public void setAppid(String appid) {
        this.mAppId = appid;
    }

    public String getNoncestr() {
        return mNoncestr;
    }

    public void setNoncestr(String noncestr) {
        this.mNoncestr = noncestr;
    }

    public String getPackageX() {
        return mPackageX;
    }

    public void setPackageX(String packageX) {
        this.mPackageX = packageX;
    }

    public String getPartnerid() {
        return mPartnerId;
    }

    public void setPartnerid(String partnerid) {
        this.mPartnerId = partnerid;
    }

    public String getPrepayid() {
        return mPrepayId;
    }

    public void setPrepayid(String prepayid) {
        this.mPrepayId = prepayid;
    }

    public String getTimestamp() {
        return mTimestamp;
    }

    public void setTimestamp(String timestamp) {
        this.mTimestamp = timestamp;
    }

    public String getSign() {
        return mSign;
    }

    public void setSign(String sign) {
        this.mSign = sign;
    }

    /**
     * A new Gson is created on each call. Keys missing from the reply leave their fields null.
     * Malformed JSON makes Gson throw JsonSyntaxException, which is not caught here.
     */
    public static WechatPayPre fromGson(String json) {
        Gson gson = new Gson();
        return gson.fromJson(json, WechatPayPre.class);
    }
}
