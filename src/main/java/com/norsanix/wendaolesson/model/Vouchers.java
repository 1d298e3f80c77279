/*
 * Holds one voucher as sent by the server and lets it be passed between Android components. An
 * instance comes from one of three paths. fromGson maps a JSON string through the @SerializedName
 * keys. fromJson copies ten keys from an already parsed JSONObject one at a time. The Parcel
 * constructor rebuilds what writeToParcel wrote. Only the Gson path fills the nested
 * ProducerEntity; fromJson and the parcel round trip leave mProducer null. The VOUCHERS_STATUS
 * constants are int codes of the same type as mStatus, but no code here compares the two.
 */
package com.norsanix.wendaolesson.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 代金券实体类
 */
public class Vouchers implements Parcelable {

    /**
     * 未使用
     */
    public static final int VOUCHERS_STATUS_UNUSED = 1;

    /**
     * 已使用
     */
    public static final int VOUCHERS_STATUS_USED = 2;

    /**
     * 已过期
     */
    public static final int VOUCHERS_STATUS_TIME_OUT = 3;

    /**
     * 代金券Id
     */
    @SerializedName("vid")
    private String mVoucherId;

    /**
     * 开始使用时间
     */
    @SerializedName("s_time")
    private String mStarTime;

    /**
     * 过期使用时间
     */
    @SerializedName("e_time")
    private String mEndTime;

    /**
     * 代金券价格
     */
    @SerializedName("price")
    private String mPrice;

    /**
     * 使用限制价格
     */
    @SerializedName("limit_price")
    private String mLimitPrice;

    /**
     * 代金券状态
     */
    @SerializedName("vstatus")
    private int mStatus;

    /**
     * 代金券对应的订单号
     */
    @SerializedName("order_id")
    private String mOrderId;

    /**
     * 商品Id
     */
    @SerializedName("store_id")
    private String mStoreId;

    /**
     * 代金券名称
     */
    @SerializedName("store_name")
    private String mStoreName;

    /**
     * 代金券图片地址
     */
    @SerializedName("v_customimg")
    private String mPictureId;

    /**
     * 老师的信息
     */
    @SerializedName("producer")
    private ProducerEntity mProducer;

    /**
     * Returns the value read from the vid key by either parser, or null if neither parser nor
     * setVId has set it.
     */
    public String getVId() {
        return mVoucherId;
    }

    public void setVId(String vId) {
        this.mVoucherId = vId;
    }

    /**
     * The start and end times stay as the raw strings from s_time and e_time. Nothing here parses
     * them or checks their range, so any date comparison must parse them first.
     */
    public String getStarTime() {
        return mStarTime;
    }

    public void setStarTime(String starTime) {
        this.mStarTime = starTime;
    }

    public String getEndTime() {
        return mEndTime;
    }

    public void setEndTime(String endTime) {
        this.mEndTime = endTime;
    }

    /**
     * Price and limit price are kept as strings, so arithmetic on them needs a parse first. In
     * fromJson, Android's getString turns a numeric JSON value into its text.
     */
    public String getPrice() {
        return mPrice;
    }

    public void setPrice(String price) {
        this.mPrice = price;
    }

    public String getLimitPrice() {
        return mLimitPrice;
    }

    public void setLimitPrice(String limitPrice) {
        this.mLimitPrice = limitPrice;
    }

    /**
     * Holds the int from vstatus exactly as received. The class constants give 1, 2 and 3, but any
     * other int is stored unchanged.
     */
    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int status) {
        this.mStatus = status;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public void setOrderId(String orderId) {
        this.mOrderId = orderId;
    }

    public String getStoreId() {
        return mStoreId;
    }

    public void setStoreId(String storeId) {
        this.mStoreId = storeId;
    }

    public String getStoreName() {
        return mStoreName;
    }

    public void setStoreName(String storeName) {
        this.mStoreName = storeName;
    }

    public String getPictureId() {
        return mPictureId;
    }

    public void setPictureId(String pictureId) {
        this.mPictureId = pictureId;
    }

    /**
     * 通过json字符串得到代金券对象
     */
    public static Vouchers fromGson(String gsonString) {
        // A new Gson is built on each call. Gson fills fields by reflection through the
        // @SerializedName keys without calling the setters, and it also fills mProducer, which
        // fromJson does not. It returns null for null or empty input and throws
        // JsonSyntaxException on malformed text.
        Gson mGson = new Gson();
        return mGson.fromJson(gsonString, Vouchers.class);
    }

    /**
     * Copies ten keys into a fresh instance through the setters. The producer key is not read, so
     * mProducer stays null. getString throws when a key is absent, and getInt throws when vstatus
     * is not a number. Any such failure makes the method return null rather than a half-filled
     * voucher, so callers must null-check the result.
     */
    public static Vouchers fromJson(JSONObject json) {
        Vouchers vouchers = new Vouchers();
        try {
            vouchers.setVId(json.getString("vid"));
            vouchers.setStarTime(json.getString("s_time"));
            vouchers.setEndTime(json.getString("e_time"));
            vouchers.setPrice(json.getString("price"));
            vouchers.setLimitPrice(json.getString("limit_price"));
            vouchers.setStatus(json.getInt("vstatus"));
            vouchers.setOrderId(json.getString("order_id"));
            vouchers.setStoreId(json.getString("store_id"));
            vouchers.setStoreName(json.getString("store_name"));
            vouchers.setPictureId(json.getString("v_customimg"));
        } catch (JSONException e) {
            // Dropping the partly filled instance makes null the only failure signal. This holds
            // even when only the last key, v_customimg, is missing after nine fields were already
            // set.
            vouchers = null;
            e.printStackTrace();
        }

        return vouchers;
    }

    /**
     * 老师信息
     */
    public static class ProducerEntity {

        /**
         * Teacher data nested under the producer key. Only fromGson fills it. The class does not
         * implement Parcelable, and the outer writeToParcel skips it.
         */
        @SerializedName("video")
        private String mVideo;
        @SerializedName("qq")
        private String mQQ;
        @SerializedName("play_start")
        private String mPlayStar;
        @SerializedName("play_end")
        private String mPlayEnd;
        /**
         * sale_gcount and fan_flag map to ints, so Gson throws if either value cannot be read as
         * an int. Every other key here becomes a string.
         */
        @SerializedName("sale_gcount")
        private int mSaleCount;
        @SerializedName("id")
        private String mId;
        @SerializedName("name")
        private String mName;
        @SerializedName("reg_flag")
        private String mRegFlag;
        @SerializedName("pix_id")
        private String mPixId;
        @SerializedName("banner_id")
        private String mBannerId;
        @SerializedName("fan_count")
        private String mFanCount;
        @SerializedName("address")
        private String mAddress;
        @SerializedName("tel")
        private String mTel;
        @SerializedName("weixin")
        private String mWeixin;
        @SerializedName("fan_flag")
        private int mFanFlag;
        @SerializedName("mark_time")
        private String mMarkTime;

        public String getVideo() {
            return mVideo;
        }

        public void setVideo(String video) {
            this.mVideo = video;
        }

        /**
         * getQQ/setQQ and getQq/setQq further down all use the same mQQ field, so each pair sees
         * the other's writes.
         */
        public String getQQ() {
            return mQQ;
        }

        public void setQQ(String QQ) {
            this.mQQ = QQ;
        }

        public String getPlayStar() {
            return mPlayStar;
        }

        public void setPlayStar(String playStar) {
            this.mPlayStar = playStar;
        }

        public String getPlayEnd() {
            return mPlayEnd;
        }

        public void setPlayEnd(String playEnd) {
            this.mPlayEnd = playEnd;
        }

        public int getSaleCount() {
            return mSaleCount;
        }

        public void setSaleCount(int saleCount) {
            this.mSaleCount = saleCount;
        }

        public String getId() {
            return mId;
        }

        public void setId(String id) {
            this.mId = id;
        }

        public String getName() {
            return mName;
        }

        public void setName(String name) {
            this.mName = name;
        }

        public String getRegFlag() {
            return mRegFlag;
        }

        public void setRegFlag(String regFlag) {
            this.mRegFlag = regFlag;
        }

        public String getPixId() {
            return mPixId;
        }

        public void setPixId(String pixId) {
            this.mPixId = pixId;
        }

        public String getBannerId() {
            return mBannerId;
        }

        public void setBannerId(String bannerId) {
            this.mBannerId = bannerId;
        }

        public String getFanCount() {
            return mFanCount;
        }

        public void setFanCount(String fanCount) {
            this.mFanCount = fanCount;
        }

        public String getAddress() {
            return mAddress;
        }

        public void setAddress(String address) {
            this.mAddress = address;
        }

        public String getTel() {
            return mTel;
        }

        public void setTel(String tel) {
            this.mTel = tel;
        }

        public String getQq() {
            return mQQ;
        }

        public void setQq(String qq) {
            this.mQQ = qq;
        }

        public String getWeixin() {
            return mWeixin;
        }

        public void setWeixin(String weixin) {
            this.mWeixin = weixin;
        }

        public int getFanFlag() {
            return mFanFlag;
        }

        public void setFanFlag(int fanFlag) {
            this.mFanFlag = fanFlag;
        }

        public String getMarkTime() {
            return mMarkTime;
        }

        public void setMarkTime(String markTime) {
            this.mMarkTime = markTime;
        }

    }

    /**
     * 0 declares that the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes ten fields in a fixed order that the Parcel constructor reads back in the same order.
     * mProducer is not written. A new field must be added at the same position in both places, or
     * every later read shifts.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.mVoucherId);
        dest.writeString(this.mStarTime);
        dest.writeString(this.mEndTime);
        dest.writeString(this.mPrice);
        dest.writeString(this.mLimitPrice);
        // mStatus is the one int among the strings. This writeInt pairs with the readInt at the
        // same position in the constructor.
        dest.writeInt(this.mStatus);
        dest.writeString(this.mOrderId);
        dest.writeString(this.mStoreId);
        dest.writeString(this.mStoreName);
        dest.writeString(this.mPictureId);
    }

    /**
     * No-arg constructor used by fromJson, and by Gson to create an instance before it fills the
     * fields.
     */
    public Vouchers() {
    }

    /**
     * Reads fields in exactly the order writeToParcel used. mProducer is never assigned here, so
     * it stays null.
     */
    protected Vouchers(Parcel in) {
        this.mVoucherId = in.readString();
        this.mStarTime = in.readString();
        this.mEndTime = in.readString();
        this.mPrice = in.readString();
        this.mLimitPrice = in.readString();
        this.mStatus = in.readInt();
        this.mOrderId = in.readString();
        this.mStoreId = in.readString();
        this.mStoreName = in.readString();
        this.mPictureId = in.readString();
    }

    /**
     * CREATOR is the static field Android looks up to rebuild a Vouchers from a parcel. newArray
     * only allocates an array of nulls.
     */
    public static final Creator<Vouchers> CREATOR = new Creator<Vouchers>() {
        @Override
        public Vouchers createFromParcel(Parcel source) {
            return new Vouchers(source);
        }

        @Override
        public Vouchers[] newArray(int size) {
            return new Vouchers[size];
        }
    };

    /**
     * Returns null unless the instance came from fromGson with a producer key, or setProducer was
     * called.
     */
    public ProducerEntity getProducer() {
        return mProducer;
    }

    public void setProducer(ProducerEntity producer) {
        this.mProducer = producer;
    }
}
