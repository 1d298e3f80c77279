/*
 * Profile record for a producer that extends StringSerializable. fromJSON fills it from a server
 * JSON object, and it passes between Android components as a Parcelable. The Parcel constructor
 * and writeToParcel must list the fields in exactly the same order and types. The REGISTER_
 * constants give the values expected in mRegisterFlag.
 */
package com.norsanix.wendaolesson.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.norsanix.wendaolesson.database.annotation.StringSerializable;
import com.norsanix.wendaolesson.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public final class Producer extends StringSerializable implements Parcelable {

    private static final long          serialVersionUID  = 1L;

    public static final int             REGISTER_PERSONAL = 0;
    public static final int             REGISTER_ORGANIZATION = 1;
    public static final int             REGISTER_ABNORMAL = 2;

    @SerializedName(value = "id")
    private int mId;
    @SerializedName(value = "producerId")
    public String mProducerId;
    @SerializedName(value = "name")
    public String mName;
    @SerializedName(value = "registerFlag")
    public int mRegisterFlag;
    @SerializedName(value = "avatarId")
    public String mAvatarId;
    @SerializedName(value = "bannerId")
    public String mBannerId;
    @SerializedName(value = "likeCount")
    public int mLikeCount;
    @SerializedName(value = "address")
    public String mAddress;
    @SerializedName(value = "phoneNumber")
    public String mPhoneNumber;
    @SerializedName(value = "qqNumber")
    public String mQQNumber;
    @SerializedName(value = "weichatNumber")
    public String mWeichatNumber;
    @SerializedName(value = "isFollow")
    public boolean mIsFollow;
    @SerializedName(value = "likeDate")
    public String mLikeDate;
    @SerializedName(value = "courseCount")
    public int mCourseCount;
    /**
     * Starts empty, so a JSON object without a video key still leaves a non-null value.
     */
    @SerializedName(value = "video")
    public String mVideo = "";

    public Producer() {}

    /**
     * Reads the fields in the order writeToParcel wrote them, and reordering either side shifts
     * every later value.
     */
    protected Producer(Parcel in) {
        mId = in.readInt();
        mProducerId = in.readString();
        mName = in.readString();
        mRegisterFlag = in.readInt();
        mAvatarId = in.readString();
        mBannerId = in.readString();
        mLikeCount = in.readInt();
        mAddress = in.readString();
        mPhoneNumber = in.readString();
        mQQNumber = in.readString();
        mWeichatNumber = in.readString();
        // The boolean travels as one byte, 1 for true and 0 for false, so any nonzero byte reads
        // back as true.
        mIsFollow = in.readByte() != 0;
        mLikeDate = in.readString();
        mCourseCount = in.readInt();
        mVideo = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mId);
        dest.writeString(mProducerId);
        dest.writeString(mName);
        dest.writeInt(mRegisterFlag);
        dest.writeString(mAvatarId);
        dest.writeString(mBannerId);
        dest.writeInt(mLikeCount);
        dest.writeString(mAddress);
        dest.writeString(mPhoneNumber);
        dest.writeString(mQQNumber);
        dest.writeString(mWeichatNumber);
        dest.writeByte((byte) (mIsFollow ? 1 : 0));
        dest.writeString(mLikeDate);
        dest.writeInt(mCourseCount);
        dest.writeString(mVideo);
    }

    private static final String KEY_ID = "id";
    private static final String KEY_NAME = "name";
    private static final String KEY_ADDRESS = "address";
    private static final String KEY_AVATAR_ID = "pix_id";
    private static final String KEY_BANNER_ID = "banner_id";
    private static final String KEY_FAN_COUNT = "fan_count";
    private static final String KEY_FAN_FLAG = "fan_flag";
    private static final String KEY_PHONE_NUMER = "tel";
    private static final String KEY_QQ_NUMBER = "qq";
    private static final String KEY_WEICHAT_NUMBER = "weixin";
    private static final String KEY_LIKE_DATE = "mark_time";
    private static final String KEY_REGISTER_FLAG = "reg_flag";
    private static final String KEY_COURSE_COUNT = "sale_gcount";
    private static final String KEY_VIDEO = "video";

    /**
     * Each required key is read in turn, and the first missing or mistyped one throws, leaving
     * that field and all later ones at their defaults. The error is logged and the partly filled
     * object is still returned.
     */
    public static Producer fromJSON(JSONObject json) {
        Producer producer = new Producer();
        try {
            // The "id" key fills mProducerId, not mId.
            producer.mProducerId = json.getString(KEY_ID);
            producer.mName = json.getString(KEY_NAME);
            producer.mRegisterFlag = json.getInt(KEY_REGISTER_FLAG);
            producer.mAvatarId = json.getString(KEY_AVATAR_ID);
            producer.mBannerId = json.getString(KEY_BANNER_ID);
            producer.mLikeCount = json.getInt(KEY_FAN_COUNT);
            // fan_flag is an integer, and any nonzero value, such as 1, marks the producer as
            // followed.
            producer.mIsFollow = json.getInt(KEY_FAN_FLAG) != 0;
            producer.mAddress = json.getString(KEY_ADDRESS);
            producer.mPhoneNumber = json.getString(KEY_PHONE_NUMER);
            producer.mQQNumber = json.getString(KEY_QQ_NUMBER);
            producer.mWeichatNumber = json.getString(KEY_WEICHAT_NUMBER);
            producer.mLikeDate = json.getString(KEY_LIKE_DATE);
            // sale_gcount is optional and read as a string, so "12" becomes 12. A non-numeric
            // value throws NumberFormatException, which is caught below, and mVideo then keeps its
            // default.
            if (json.has(KEY_COURSE_COUNT)) {
                producer.mCourseCount = Integer.parseInt(json.getString(KEY_COURSE_COUNT));
            }
            if (json.has(KEY_VIDEO)) {
                producer.mVideo = json.getString(KEY_VIDEO);
            }
            // Logs the video value under a fixed tag after both optional keys have been handled.
            Logger.i("zxxtag", "producer video:" + producer.mVideo);

        } catch (JSONException | NumberFormatException e) {
            Logger.e(Thread.currentThread().getStackTrace()[2].getClassName(), e.toString());
        }
        return producer;
    }

    /**
     * Rebuilds instances through the Parcel constructor, so both stay tied to the field order in
     * writeToParcel.
     */
    public static final Creator<Producer> CREATOR = new Creator<Producer>() {
        @Override
        public Producer createFromParcel(Parcel source) {
            return new Producer(source);
        }

        @Override
        public Producer[] newArray(int size) {
            return new Producer[size];
        }
    };
}
