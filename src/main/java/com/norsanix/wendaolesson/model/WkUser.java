/*
 * Models a member account and moves it between three forms: server JSON, Android Parcel, and
 * in-memory copies. fromGSON parses JSON into the nested User holder, whose fields are all
 * Strings, then converts the numeric ones into int and float. fromJSON reads the same member_*
 * keys straight from an org.json object and returns null on any required-key failure.
 * writeToParcel and CREATOR must agree on one fixed field order. The constructor starts every
 * String field as "" and creates a VipMyInfo, and clone and unparceling both start from it.
 */
package com.norsanix.wendaolesson.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

public final class WkUser implements Parcelable {

    /**
     * Neither parser assigns this; only clone and createFromParcel copy it over, so a freshly
     * parsed user has 0.
     */
    @SerializedName("id")
    public int mId;
    @SerializedName("userId")
    public String mUserId;
    @SerializedName("name")
    public String mName;
    /**
     * Integer from member_sex. fromGSON uses 0 when that key is missing or empty.
     */
    @SerializedName("gender")
    public int mGender;
    @SerializedName("email")
    public String mEmail;
    @SerializedName("points")
    public int mPoints;
    /**
     * Read as a double and narrowed to float, so "35.80" becomes 35.8f with float precision.
     */
    @SerializedName("pre_deposit")
    public float mPreDeposit;
    /**
     * Neither parser sets this, so it stays "" from the constructor until assigned directly. clone
     * and the parcel carry it over.
     */
    @SerializedName("token")
    public String mToken;
    /**
     * 手机号
     */
    @SerializedName("mobile")
    public String mMobile;
    @SerializedName("birthday")
    public String mBirthday;
    @SerializedName("qq")
    public String mQQ;
    /**
     * Filled from the member_ww key by both parsers.
     */
    @SerializedName("wechat")
    public String mWechat;

    /**
     * 会员详情
     */
    private VipMyInfo mVipInfo;


    /**
     * The "" defaults mean fields that fromJSON skips, because their optional keys are absent,
     * read as empty rather than null.
     */
    public WkUser() {
        mUserId = "";
        mName = "";
        mEmail = "";
        mToken = "";
        mMobile = "";
        mBirthday = "";
        mQQ = "";
        mWechat = "";
        mVipInfo = new VipMyInfo();
    }

    /**
     * Gson first parses into User, so every value arrives as text and is converted here. An input
     * for which Gson yields null, such as an empty string, makes data null and the next line
     * throws NullPointerException. Non-numeric text in sex or points, or in the deposit, throws
     * NumberFormatException, which is not caught.
     */
    public static WkUser fromGSON(String json) {
        WkUser user = new WkUser();
        Gson gson = new Gson();
        User data = gson.fromJson(json, User.class);
        // The String fields are copied as-is, so a key absent from the JSON replaces the
        // constructor's "" with null.
        user.mUserId = data.getMemberId();
        user.mName = data.getMemberName();
        // null or "" gives 0, and any other text goes to parseInt: "1" becomes 1, while "x"
        // throws.
        user.mGender = (data.getMemberSex() == null || data.getMemberSex().equals(""))
                ? 0 : Integer.parseInt(data.getMemberSex());
        user.mEmail = data.getMemberEmail();
        user.mPoints = (data.getMemberPoints() == null || data.getMemberPoints().equals(""))
                ? 0 : Integer.parseInt(data.getMemberPoints());
        // The same empty check applies to the deposit: "" gives 0, and "12.5" is parsed as a
        // double and cast to 12.5f.
        user.mPreDeposit = (data.getAvailablePredeposit() == null || data.getAvailablePredeposit().equals(""))
                ? 0 : (float) Double.parseDouble(data.getAvailablePredeposit());
        user.mMobile = data.getMemberPhone();
        user.mBirthday = data.getMemberBirthday();
        user.mQQ = data.getMemberQq();
        user.mWechat = data.getMemberWw();

        return user;
    }

    /**
     * member_id, member_name, member_sex, member_email, member_points and available_predeposit are
     * required. A missing key, or a value getInt or getDouble cannot convert, throws
     * JSONException. The catch then returns null instead of a half-filled user, so callers must
     * check for null.
     */
    public static WkUser fromJSON(JSONObject jsonObject) {
        WkUser user = null;
        try {
            user = new WkUser();
            user.mUserId = jsonObject.getString("member_id");
            user.mName = jsonObject.getString("member_name");
            user.mGender = jsonObject.getInt("member_sex");
            user.mEmail = jsonObject.getString("member_email");
            user.mPoints = jsonObject.getInt("member_points");
            user.mPreDeposit = (float) jsonObject.getDouble("available_predeposit");
            // The four contact keys are optional. has() avoids the exception, and each absent key
            // keeps the constructor's "".
            if (jsonObject.has("member_phone")) {
                user.mMobile = jsonObject.getString("member_phone");
            }
            if (jsonObject.has("member_birthday")) {
                user.mBirthday = jsonObject.getString("member_birthday");
            }
            if (jsonObject.has("member_qq")) {
                user.mQQ = jsonObject.getString("member_qq");
            }
            if (jsonObject.has("member_ww")) {
                user.mWechat = jsonObject.getString("member_ww");
            }
        } catch (JSONException e) {
            // Discards the partly filled object so a failure never leaks a user with some fields
            // set.
            user = null;
        }
        return user;
    }

    /**
     * Non-null after construction unless setVipInfo was given null.
     */
    public VipMyInfo getVipInfo() {
        return mVipInfo;
    }

    public void setVipInfo(VipMyInfo vipInfo) {
        this.mVipInfo = vipInfo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Builds the copy through the constructor rather than super.clone, so no
     * CloneNotSupportedException can arise. VipMyInfo is not copied, and the copy gets the fresh
     * one the constructor creates.
     */
    @Override
    public WkUser clone() {
        WkUser user = new WkUser();
        user.mId = mId;
        user.mUserId = mUserId;
        user.mName = mName;
        user.mGender = mGender;
        user.mEmail = mEmail;
        user.mPoints = mPoints;
        user.mPreDeposit = mPreDeposit;
        user.mToken = mToken;
        user.mMobile = mMobile;
        user.mBirthday = mBirthday;
        user.mQQ = mQQ;
        user.mWechat = mWechat;
        return user;
    }

    /**
     * Writes twelve values in a fixed sequence: int, two Strings, int, String, int, float, then
     * five Strings. createFromParcel reads them back positionally. mVipInfo is not written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.mId);
        dest.writeString(this.mUserId);
        dest.writeString(this.mName);
        dest.writeInt(this.mGender);
        dest.writeString(this.mEmail);
        dest.writeInt(this.mPoints);
        dest.writeFloat(this.mPreDeposit);
        dest.writeString(this.mToken);
        dest.writeString(this.mMobile);
        dest.writeString(this.mBirthday);
        dest.writeString(this.mQQ);
        dest.writeString(this.mWechat);
    }

    /**
     * Reads in exactly the order writeToParcel writes. Reordering, adding or removing a field on
     * one side only would shift every later value into the wrong field or fail with a type
     * mismatch.
     */
    public static final Creator<WkUser> CREATOR = new Creator<WkUser>() {
        @Override
        public WkUser createFromParcel(Parcel source) {
            // Starting from the constructor gives the unparceled user a new default VipMyInfo,
            // because the parcel carries none.
            WkUser user = new WkUser();
            user.mId = source.readInt();
            user.mUserId = source.readString();
            user.mName = source.readString();
            user.mGender = source.readInt();
            user.mEmail = source.readString();
            user.mPoints = source.readInt();
            user.mPreDeposit = source.readFloat();
            user.mToken = source.readString();
            user.mMobile = source.readString();
            user.mBirthday = source.readString();
            user.mQQ = source.readString();
            user.mWechat = source.readString();

            return user;
        }

        @Override
        public WkUser[] newArray(int size) {
            return new WkUser[size];
        }
    };

    /**
     * Gson target for the server member object. Every field is a String whatever the JSON type,
     * and fromGSON reads ten of them: id, name, sex, email, points, available deposit, phone,
     * birthday, qq and ww. The numeric ones are parsed there.
     */
    class User {

        @SerializedName("member_id")
        private String mMemberId;
        @SerializedName("member_name")
        private String mMemberName;
        @SerializedName("member_truename")
        private String mMemberTrueName;
        /**
         * Text that fromGSON turns into an int gender: null or "" gives 0.
         */
        @SerializedName("member_sex")
        private String mMemberSex;
        @SerializedName("member_birthday")
        private String mMemberBirthday;
        @SerializedName("member_email")
        private String mMemberEmail;
        @SerializedName("encryption")
        private String mEncryption;
        @SerializedName("member_qq")
        private String mMemberQq;
        @SerializedName("member_ww")
        private String mMemberWw;
        @SerializedName("member_login_num")
        private String mMemberLoginNum;
        @SerializedName("member_time")
        private String mMemberTime;
        @SerializedName("member_login_time")
        private String mMemberLoginTime;
        @SerializedName("member_old_login_time")
        private String mMemberOldLoginTime;
        @SerializedName("member_login_ip")
        private String mMemberLoginIp;
        @SerializedName("member_old_login_ip")
        private String mMemberOldLoginIp;
        @SerializedName("member_qqopenid")
        private String mMemberQqOpenId;
        /**
         * Text that fromGSON parses with Integer.parseInt.
         */
        @SerializedName("member_points")
        private String mMemberPoints;
        /**
         * Decimal text that fromGSON parses as a double, then narrows to float.
         */
        @SerializedName("available_predeposit")
        private String mAvailablePredeposit;
        @SerializedName("freeze_predeposit")
        private String mFreezePredeposit;
        @SerializedName("inform_allow")
        private String mInformAllow;
        @SerializedName("is_buy")
        private String mIsBuy;
        @SerializedName("is_allowtalk")
        private String mIsAllowtalk;
        @SerializedName("member_state")
        private String mMemberState;
        @SerializedName("member_credit")
        private String mMemberCredit;
        @SerializedName("member_areaid")
        private String mMemberAreaId;
        @SerializedName("member_cityid")
        private String mMemberCityId;
        @SerializedName("member_provinceid")
        private String mMemberProvinceId;
        @SerializedName("member_areainfo")
        private String mMemberAreaInfo;
        @SerializedName("member_phone")
        private String mMemberPhone;


        public String getMemberId() {
            return mMemberId;
        }

        public void setMemberId(String mMemberId) {
            this.mMemberId = mMemberId;
        }

        public String getMemberName() {
            return mMemberName;
        }

        public void setMemberName(String mMemberName) {
            this.mMemberName = mMemberName;
        }

        public String getMemberTrueName() {
            return mMemberTrueName;
        }

        public void setMemberTrueName(String mMemberTrueName) {
            this.mMemberTrueName = mMemberTrueName;
        }

        public String getMemberSex() {
            return mMemberSex;
        }

        public void setMemberSex(String mMemberSex) {
            this.mMemberSex = mMemberSex;
        }

        public String getMemberBirthday() {
            return mMemberBirthday;
        }

        public void setMemberBirthday(String mMemberBirthday) {
            this.mMemberBirthday = mMemberBirthday;
        }

        public String getMemberEmail() {
            return mMemberEmail;
        }

        public void setMemberEmail(String mMemberEmail) {
            this.mMemberEmail = mMemberEmail;
        }

        public String getEncryption() {
            return mEncryption;
        }

        public void setEncryption(String mEncryption) {
            this.mEncryption = mEncryption;
        }

        public String getMemberQq() {
            return mMemberQq;
        }

        public void setMemberQq(String mMemberQq) {
            this.mMemberQq = mMemberQq;
        }

        public String getMemberWw() {
            return mMemberWw;
        }

        public void setMemberWw(String mMemberWw) {
            this.mMemberWw = mMemberWw;
        }

        public String getMemberLoginNum() {
            return mMemberLoginNum;
        }

        public void setMemberLoginNum(String mMemberLoginNum) {
            this.mMemberLoginNum = mMemberLoginNum;
        }

        public String getMemberTime() {
            return mMemberTime;
        }

        public void setMemberTime(String mMemberTime) {
            this.mMemberTime = mMemberTime;
        }

        public String getMemberLoginTime() {
            return mMemberLoginTime;
        }

        public void setMemberLoginTime(String mMemberLoginTime) {
            this.mMemberLoginTime = mMemberLoginTime;
        }

        public String getMemberOldLoginTime() {
            return mMemberOldLoginTime;
        }

        public void setMemberOldLoginTime(String mMemberOldLoginTime) {
            this.mMemberOldLoginTime = mMemberOldLoginTime;
        }

        public String getMemberLoginIp() {
            return mMemberLoginIp;
        }

        public void setMemberLoginIp(String mMemberLoginIp) {
            this.mMemberLoginIp = mMemberLoginIp;
        }

        public String getMemberOldLoginIp() {
            return mMemberOldLoginIp;
        }

        public void setMemberOldLoginIp(String mMemberOldLoginIp) {
            this.mMemberOldLoginIp = mMemberOldLoginIp;
        }

        public String getMemberQqOpenId() {
            return mMemberQqOpenId;
        }

        public void setMemberQqOpenId(String mMemberQqOpenId) {
            this.mMemberQqOpenId = mMemberQqOpenId;
        }

        public String getMemberPoints() {
            return mMemberPoints;
        }

        public void setMemberPoints(String mMemberPoints) {
            this.mMemberPoints = mMemberPoints;
        }

        public String getAvailablePredeposit() {
            return mAvailablePredeposit;
        }

        public void setAvailablePredeposit(String mAvailablePredeposit) {
            this.mAvailablePredeposit = mAvailablePredeposit;
        }

        public String getFreezePredeposit() {
            return mFreezePredeposit;
        }

        public void setFreezePredeposit(String mFreezePredeposit) {
            this.mFreezePredeposit = mFreezePredeposit;
        }

        public String getInformAllow() {
            return mInformAllow;
        }

        public void setInformAllow(String mInformAllow) {
            this.mInformAllow = mInformAllow;
        }

        public String getIsBuy() {
            return mIsBuy;
        }

        public void setIsBuy(String mIsBuy) {
            this.mIsBuy = mIsBuy;
        }

        /**
         * Accessor pair for mIsAllowtalk, named with a capital T as written.
         */
        public String getIsAllowTalk() {
            return mIsAllowtalk;
        }

        public void setIsAllowTalk(String mIsAllowtalk) {
            this.mIsAllowtalk = mIsAllowtalk;
        }

        public String getMemberState() {
            return mMemberState;
        }

        public void setMemberState(String mMemberState) {
            this.mMemberState = mMemberState;
        }

        public String getMemberCredit() {
            return mMemberCredit;
        }

        public void setMemberCredit(String mMemberCredit) {
            this.mMemberCredit = mMemberCredit;
        }

        public String getMemberAreaId() {
            return mMemberAreaId;
        }

        public void setMemberAreaId(String mMemberAreaId) {
            this.mMemberAreaId = mMemberAreaId;
        }

        public String getMemberCityId() {
            return mMemberCityId;
        }

        public void setMemberCityId(String mMemberCityId) {
            this.mMemberCityId = mMemberCityId;
        }

        public String getMemberProvinceId() {
            return mMemberProvinceId;
        }

        public void setMemberProvinceId(String mMemberProvinceId) {
            this.mMemberProvinceId = mMemberProvinceId;
        }

        public String getMemberAreaInfo() {
            return mMemberAreaInfo;
        }

        public void setMemberAreaInfo(String mMemberAreaInfo) {
            this.mMemberAreaInfo = mMemberAreaInfo;
        }

        public String getMemberPhone() {
            return mMemberPhone;
        }

        public void setMemberPhone(String mMemberPhone) {
            this.mMemberPhone = mMemberPhone;
        }
    }
}
