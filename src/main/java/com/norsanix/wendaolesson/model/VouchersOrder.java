/*
 * Models a server reply for a goods order. It holds a request code and message, an int flag from
 * ifexist_voucher, the goods, and a list of voucher entries. fromGson parses the same JSON text
 * twice. First Gson fills the annotated fields. Then org.json extracts the voucher_list value, and
 * Gson parses that text again into VoucherListEntity objects. The two nested classes are plain
 * holders that Gson fills through their @SerializedName keys; neither has a parser of its own.
 */
package com.norsanix.wendaolesson.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.norsanix.wendaolesson.utils.Logger;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 代金券实体类
 */
public class VouchersOrder {

    /**
     * 请求代码
     */
    @SerializedName("code")
    private int mReqCode;

    /**
     * 请求信息
     */
    @SerializedName("msg")
    private String mReqMsg;

    /**
     * 是否存在代金券
     */
    @SerializedName("ifexist_voucher")
    private int mHasVoucher;

    /**
     * 代金券信息列表
     */
    private List<VoucherListEntity> mVoucherList;

    /**
     * 商品信息
     */
    @SerializedName("goods")
    private GoodsEntity mGoods;

    /**
     * The raw int from the code key. Its value is not checked here.
     */
    public int getReqCode() {
        return mReqCode;
    }

    public void setReqCode(int reqCode) {
        this.mReqCode = reqCode;
    }

    public String getReqMsg() {
        return mReqMsg;
    }

    public void setReqMsg(String reqMsg) {
        this.mReqMsg = reqMsg;
    }

    public GoodsEntity getGoods() {
        return mGoods;
    }

    public void setGoods(GoodsEntity goods) {
        this.mGoods = goods;
    }

    /**
     * The int from ifexist_voucher is stored apart from the list, so it is available even when
     * voucher_list is missing or empty.
     */
    public int getHasVoucher() {
        return mHasVoucher;
    }

    public void setHasVoucher(int hasVoucher) {
        this.mHasVoucher = hasVoucher;
    }

    public List<VoucherListEntity> getVoucherList() {
        return mVoucherList;
    }

    public void setVoucherList(List<VoucherListEntity> voucherList) {
        this.mVoucherList = voucherList;
    }

    /**
     * 通过json字符串得到代金券对象
     */
    public static VouchersOrder fromGson(String gsonString) {
        // First pass: maps code, msg, ifexist_voucher and goods into a new instance.
        Gson mGson = new Gson();
        VouchersOrder vouchers = mGson.fromJson(gsonString, VouchersOrder.class);
        try {
            // Second pass over the same text, so the voucher list can be read under its real key.
            JSONObject jsonObject = new JSONObject(gsonString);
            // getString throws JSONException when voucher_list is absent. That ends the try and
            // leaves the list null, while the fields from the first pass stay set. Android's
            // getString also turns an array value into its JSON text, which Gson then reparses.
            String voucherList = jsonObject.getString("voucher_list");
            // An empty string means there is nothing to parse. Comparing with equalsIgnoreCase
            // against an empty literal matches only the empty string.
            if (voucherList != null && !"".equalsIgnoreCase(voucherList)) {
                // The anonymous TypeToken subclass keeps the generic List<VoucherListEntity> type
                // at runtime. This lets Gson build entity objects rather than generic maps.
                List<VoucherListEntity> listEntity = new Gson()
                        .fromJson(voucherList, new TypeToken<List<VoucherListEntity>>() {
                        }.getType());
                vouchers.setVoucherList(listEntity);
            }
        } catch (JSONException e) {
            // A parse failure is only logged, tagged with a class name taken from the current
            // thread's stack trace. The partly filled result is still returned.
            Logger.e(
                    Thread.currentThread().getStackTrace()[2].getClassName(), e
                            .toString());
        }
        return vouchers;
    }

    /**
     * 代金券信息列表
     */

    public static class VoucherListEntity {

        /**
         * v_id : 0 v_t_id : 0 s_id : 0 v_price : 0 tdesc : 0元代金券
         */

        /**
         * 代金券Id
         */
        @SerializedName("v_id")
        private String mVoucherId;

        /**
         * 代金券模板Id
         */
        @SerializedName("v_t_id")
        private String mVoucherTId;

        /**
         * 商品Id
         */
        @SerializedName("s_id")
        private String mGoodsId;

        /**
         * 代金券价格
         */
        @SerializedName("v_price")
        private String mVoucherPrice;

        /**
         * 代金券描述
         */
        @SerializedName("tdesc")
        private String mDescription;

        /**
         * 代金券是否过期
         */
        @SerializedName("is_expired")
        private int mIsExpired;

        /**
         * The ids and the price come back as strings. Only the expiry flag below is an int.
         */
        public String getVoucherId() {
            return mVoucherId;
        }

        public void setVoucherId(String voucherId) {
            this.mVoucherId = voucherId;
        }

        public String getVoucherTId() {
            return mVoucherTId;
        }

        public void setVoucherTId(String voucherTId) {
            this.mVoucherTId = voucherTId;
        }

        public String getGoodsId() {
            return mGoodsId;
        }

        public void setGoodsId(String goodsId) {
            this.mGoodsId = goodsId;
        }

        public String getVoucherPrice() {
            return mVoucherPrice;
        }

        public void setVoucherPrice(String voucherPrice) {
            this.mVoucherPrice = voucherPrice;
        }

        public String getDescription() {
            return mDescription;
        }

        public void setDescription(String description) {
            this.mDescription = description;
        }

        /**
         * The int from is_expired. No constants for its values are defined in this file.
         */
        public int getIsExpired() {
            return mIsExpired;
        }

        public void setIsExpired(int isExpired) {
            this.mIsExpired = isExpired;
        }

    }

    /**
     * 商品信息
     */

    public static class GoodsEntity {

        /**
         * 课程数量
         */
        @SerializedName("coursecount")
        private String mCourseCount;

        /**
         * 是否可以提问
         */
        @SerializedName("is_question")
        private String mIsAnswered;

        /**
         * 已提问数量
         */
        @SerializedName("curriculum_questioncount")
        private int mCourseQuestionCount;

        /**
         * 老师名称
         */
        @SerializedName("tearcher")
        private String mTeacherName;

        /**
         * 商品名称
         */
        @SerializedName("g_name")
        private String mGoodsName;

        /**
         * 已学完时间
         */
        @SerializedName("finshed_time")
        private String mFinishedTime;

        /**
         * 商品价格
         */
        @SerializedName("g_price")
        private int mGoodsPrice;

        /**
         * 课程Id
         */
        @SerializedName("cour_id")
        private String mCourseId;

        /**
         * 商品Id
         */
        @SerializedName("s_id")
        private String mGoodsId;

        /**
         * 商品图片地址
         */
        @SerializedName("g_img")
        private String mPicture;

        /**
         * getPicture has no matching setter, so g_img reaches this field only through Gson.
         */
        public String getPicture() {
            return mPicture;
        }

        public String getGoodsId() {
            return mGoodsId;
        }

        public void setGoodsId(String goodsId) {
            this.mGoodsId = goodsId;
        }

        public String getCourseId() {
            return mCourseId;
        }

        public void setCourseId(String courseId) {
            this.mCourseId = courseId;
        }

        public String getGoodsName() {
            return mGoodsName;
        }

        public void setGoodsName(String goodsName) {
            this.mGoodsName = goodsName;
        }

        /**
         * g_price is an int, while the goods id, course id and course count are strings. Gson
         * throws on a g_price it cannot read as an int.
         */
        public int getGoodsPrice() {
            return mGoodsPrice;
        }

        public void setGoodsPrice(int goodsPrice) {
            this.mGoodsPrice = goodsPrice;
        }

        public int getCourseQuestionCount() {
            return mCourseQuestionCount;
        }

        public void setCourseQuestionCount(int courseQuestionCount) {
            this.mCourseQuestionCount = courseQuestionCount;
        }

        /**
         * is_question is kept as a string, unlike the int question count read from
         * curriculum_questioncount.
         */
        public String getIsAnswered() {
            return mIsAnswered;
        }

        public void setIsAnswered(String isAnswered) {
            this.mIsAnswered = isAnswered;
        }

        public String getTeacherName() {
            return mTeacherName;
        }

        public void setTeacherName(String teacherName) {
            this.mTeacherName = teacherName;
        }

        public String getFinishedTime() {
            return mFinishedTime;
        }

        public void setFinishedTime(String finishedTime) {
            this.mFinishedTime = finishedTime;
        }

        public String getCourseCount() {
            return mCourseCount;
        }

        public void setCourseCount(String courseCount) {
            this.mCourseCount = courseCount;
        }

    }
}
