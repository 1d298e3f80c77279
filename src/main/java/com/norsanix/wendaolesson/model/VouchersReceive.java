/*
 * Describes a voucher offered for redemption, as sent by the server, and lets it travel between
 * Android components. fromGson builds it from JSON through the @SerializedName keys. writeToParcel
 * and the private Parcel constructor copy all thirteen fields, including the nested
 * ProducerEntity, which is itself Parcelable. The int constants hold code values of the same type
 * as the exchange, code and expiry fields; the class stores whatever ints arrive and compares none
 * of them. Both parcel pairs rely on writing and reading fields in the same order.
 */
package com.norsanix.wendaolesson.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * 代金券实体类
 */
public class VouchersReceive implements Parcelable {

    /**
     * 没有兑换
     */
    public static final int VOUCHERS_STATE_EXCHANGE = 0;
    /**
     * 已经兑换
     */
    public static final int VOUCHERS_STATE_EXCHANGED = 1;

    /**
     * 无需兑换码
     */
    public static final int UNNEED_CODE = 0;

    /**
     * 需要兑换码
     */
    public static final int NEED_CODE = 1;

    /**
     * 已经过期
     */
    public static final int IS_EXPIRED = 1;
    /**
     * 没有过期
     */
    public static final int IS_NOT_EXPIRED = 0;

    /**
     * 代金券Id
     */
    @SerializedName("v_id")
    private String mVouchersId;

    /**
     * 代金券标题
     */
    @SerializedName("v_title")
    private String mVouchersTitle;

    /**
     * 代金券开始时间
     */
    @SerializedName("start_time")
    private String mStartTime;

    /**
     * 代金券结束时间
     */
    @SerializedName("end_time")
    private String mEndTime;

    /**
     * 老师的信息
     */
    @SerializedName("producer")
    private ProducerEntity mProducer;

    /**
     * 代金券店铺名称
     */
    @SerializedName("store_name")
    private String mStoreName;

    /**
     * 需要的学分
     */
    @SerializedName("requre_points")
    private String mRequirePoints;

    /**
     * 是否已经兑换
     */
    @SerializedName("is_exchange")
    private int mIsExchange;

    /**
     * 代金券的使用限制金额
     */
    @SerializedName("t_limit")
    private int mTLimit;

    /**
     * 代金券的价值
     */
    @SerializedName("t_price")
    private int mTPrice;

    /**
     * 是否需要兑换码
     */
    @SerializedName("isCode")
    private int mIsCode;

    /**
     * 代金券的剩余量
     */
    @SerializedName("shengyu")
    private int mOverage;

    /**
     * 代金券是否过期
     */
    @SerializedName("is_expire")
    private int mIsExpire;

    /**
     * Read from the v_id key, unlike Vouchers, which maps vid.
     */
    public String getVouchersId() {
        return mVouchersId;
    }

    public void setVouchersId(String vouchersId) {
        this.mVouchersId = vouchersId;
    }

    public String getVouchersTitle() {
        return mVouchersTitle;
    }

    public void setVouchersTitle(String vouchersTitle) {
        this.mVouchersTitle = vouchersTitle;
    }

    /**
     * start_time and end_time stay raw strings. Nothing here parses them or checks their order.
     */
    public String getStartTime() {
        return mStartTime;
    }

    public void setStartTime(String startTime) {
        this.mStartTime = startTime;
    }

    public String getEndTime() {
        return mEndTime;
    }

    public void setEndTime(String endTime) {
        this.mEndTime = endTime;
    }

    public ProducerEntity getProducer() {
        return mProducer;
    }

    public void setProducer(ProducerEntity producer) {
        this.mProducer = producer;
    }

    public String getStoreName() {
        return mStoreName;
    }

    public void setStoreName(String storeName) {
        this.mStoreName = storeName;
    }

    /**
     * Filled from the requre_points key, so changing the annotation's spelling would stop Gson
     * from filling this field. The value stays a string and needs parsing before any numeric
     * comparison.
     */
    public String getRequirePoints() {
        return mRequirePoints;
    }

    public void setRequirePoints(String requirePoints) {
        this.mRequirePoints = requirePoints;
    }

    /**
     * VOUCHERS_STATE_EXCHANGE and VOUCHERS_STATE_EXCHANGED hold 0 and 1. Nothing here checks this
     * field against them, so any int from is_exchange is kept.
     */
    public int getIsExchange() {
        return mIsExchange;
    }

    public void setIsExchange(int isExchange) {
        this.mIsExchange = isExchange;
    }

    /**
     * The limit and price amounts are ints here, whereas Vouchers keeps its prices as strings.
     * Gson throws if t_limit or t_price cannot be read as an int.
     */
    public int getTLimit() {
        return mTLimit;
    }

    public void setTLimit(int TLimit) {
        this.mTLimit = TLimit;
    }

    public int getTPrice() {
        return mTPrice;
    }

    public void setTPrice(int TPrice) {
        this.mTPrice = TPrice;
    }

    /**
     * Filled from isCode, the only camel-case key in this class. NEED_CODE and UNNEED_CODE hold 1
     * and 0.
     */
    public int getIsCode() {
        return mIsCode;
    }

    public void setIsCode(int isCode) {
        this.mIsCode = isCode;
    }

    /**
     * The int from shengyu. Zero or negative values are stored unchanged.
     */
    public int getOverage() {
        return mOverage;
    }

    public void setOverage(int overage) {
        this.mOverage = overage;
    }

    /**
     * IS_EXPIRED and IS_NOT_EXPIRED hold 1 and 0. This class never compares mIsExpire with them.
     */
    public int getIsExpire() {
        return mIsExpire;
    }

    public void setIsExpire(int isExpire) {
        this.mIsExpire = isExpire;
    }

    /**
     * No-arg constructor that Gson uses before filling the fields.
     */
    public VouchersReceive() {
    }

    /**
     * 通过json字符串得到代金券对象
     */
    public static VouchersReceive fromGson(String gsonString) {
        // The nested producer is filled in the same Gson pass. Gson returns null for null or empty
        // input and throws JsonSyntaxException on malformed text.
        Gson mGson = new Gson();
        return mGson.fromJson(gsonString, VouchersReceive.class);
    }

    /**
     * 老师信息
     */
    public static class ProducerEntity implements Parcelable {

        /**
         * Teacher data under the producer key. Unlike Vouchers.ProducerEntity, it has no video,
         * play or sale fields, and it implements Parcelable so the outer parcel can carry it.
         */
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
        @SerializedName("qq")
        private String mQQ;
        @SerializedName("weixin")
        private String mWeixin;
        /**
         * fan_flag is the only int field. The parcel code handles it with writeInt and readInt at
         * the eleventh position.
         */
        @SerializedName("fan_flag")
        private int mFanFlag;
        @SerializedName("mark_time")
        private String mMarkTime;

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

        /**
         * getQq and setQq are the only accessors for mQQ in this class.
         */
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

        /**
         * 0 declares that the parcel holds no file descriptors.
         */
        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Writes twelve fields in an order the Parcel constructor must mirror. Moving one line in
         * either place shifts every later value.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.mId);
            dest.writeString(this.mName);
            dest.writeString(this.mRegFlag);
            dest.writeString(this.mPixId);
            dest.writeString(this.mBannerId);
            dest.writeString(this.mFanCount);
            dest.writeString(this.mAddress);
            dest.writeString(this.mTel);
            dest.writeString(this.mQQ);
            dest.writeString(this.mWeixin);
            dest.writeInt(this.mFanFlag);
            dest.writeString(this.mMarkTime);
        }

        public ProducerEntity() {
        }

        /**
         * Reads the twelve fields back in the order writeToParcel wrote them.
         */
        protected ProducerEntity(Parcel in) {
            this.mId = in.readString();
            this.mName = in.readString();
            this.mRegFlag = in.readString();
            this.mPixId = in.readString();
            this.mBannerId = in.readString();
            this.mFanCount = in.readString();
            this.mAddress = in.readString();
            this.mTel = in.readString();
            this.mQQ = in.readString();
            this.mWeixin = in.readString();
            this.mFanFlag = in.readInt();
            this.mMarkTime = in.readString();
        }

        /**
         * readParcelable in the outer constructor finds this CREATOR to rebuild the producer.
         */
        public static final Creator<ProducerEntity> CREATOR = new Creator<ProducerEntity>() {
            @Override
            public ProducerEntity createFromParcel(Parcel source) {
                return new ProducerEntity(source);
            }

            @Override
            public ProducerEntity[] newArray(int size) {
                return new ProducerEntity[size];
            }
        };
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the thirteen fields in the order the private constructor reads them.
        dest.writeString(this.mVouchersId);
        dest.writeString(this.mVouchersTitle);
        dest.writeString(this.mStartTime);
        dest.writeString(this.mEndTime);
        // writeParcelable records the producer's class name before its fields, and writes a null
        // marker when mProducer is null. A missing producer therefore comes back as null.
        dest.writeParcelable(this.mProducer, flags);
        dest.writeString(this.mStoreName);
        dest.writeString(this.mRequirePoints);
        // Six ints follow. Their order here and in the constructor must match.
        dest.writeInt(this.mIsExchange);
        dest.writeInt(this.mTLimit);
        dest.writeInt(this.mTPrice);
        dest.writeInt(this.mIsCode);
        dest.writeInt(this.mOverage);
        dest.writeInt(this.mIsExpire);
    }

    /**
     * Private, so a parcel becomes a VouchersReceive only through CREATOR.
     */
    private VouchersReceive(Parcel in) {
        this.mVouchersId = in.readString();
        this.mVouchersTitle = in.readString();
        this.mStartTime = in.readString();
        this.mEndTime = in.readString();
        // Passing ProducerEntity's class loader lets readParcelable resolve the class name that
        // writeParcelable wrote and reach its CREATOR.
        this.mProducer = in.readParcelable(ProducerEntity.class.getClassLoader());
        this.mStoreName = in.readString();
        this.mRequirePoints = in.readString();
        this.mIsExchange = in.readInt();
        this.mTLimit = in.readInt();
        this.mTPrice = in.readInt();
        this.mIsCode = in.readInt();
        this.mOverage = in.readInt();
        this.mIsExpire = in.readInt();
    }

    /**
     * CREATOR is the static field Android looks up to rebuild a VouchersReceive. newArray only
     * allocates an array of nulls.
     */
    public static final Creator<VouchersReceive> CREATOR = new Creator<VouchersReceive>() {
        @Override
        public VouchersReceive createFromParcel(Parcel source) {
            return new VouchersReceive(source);
        }

        @Override
        public VouchersReceive[] newArray(int size) {
            return new VouchersReceive[size];
        }
    };
}
