/*
 * Gson mirror of every key CourseInfo.fromJSON reads, with the cart and regular-listing shapes
 * merged into one class, converted by fromGson into a CourseInfo. Gson runs the field initializers
 * before filling fields, so fields with non-zero initial values act as markers for absent keys.
 * That lets fromGson tell a key that is missing from one sent as zero.
 */
package com.norsanix.wendaolesson.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * 课程实例
 */
public class CourseInfoInstance {
    @SerializedName("id")
    private String mId;

    @SerializedName("name")
    private String mName;

    @SerializedName("pix_id")
    private String mPictureId;

    @SerializedName("cart_id")
    private String mCartId;

    /**
     * Used as the first price. It is replaced when a "price" key is present.
     */
    @SerializedName("price2")
    private float mPrice2;

    @SerializedName("state")
    private int mState;

    @SerializedName("count")
    private int mCartCount;

    @SerializedName("producer")
    private String mProducer;

    @SerializedName("small_pix_id")
    private String mSmallPictureId;

    @SerializedName("status")
    private int mStatus;

    /**
     * NaN marks a missing "price". Example: {"price2":9.5} keeps price 9.5, while
     * {"price2":9.5,"price":0} sets it to 0.
     */
    @SerializedName("price")
    private float mPrice = Float.NaN;

    @SerializedName("less_total")
    private int mLessonTotal;

    @SerializedName("less_publish")
    private int mLessonPublish;

    @SerializedName("questions")
    private int mQuestions;

    @SerializedName("fans_count")
    private int mFansCount;

    @SerializedName("valid_time")
    private String mValidTime;

    /**
     * -1 marks that no wrong-question data was sent, the same as the default of
     * CourseInfo.wrongNumber.
     */
    @SerializedName("wrongs")
    private int mWrongNumber = -1;

    @SerializedName("is_new")
    private int mIsNewWrong;

    @SerializedName("rights")
    private int mRights;

    @SerializedName("avg_rights")
    private float mAverageRights;

    @SerializedName("num")
    private int mLearnedCount;

    @SerializedName("learn_count")
    private int mLearnCount;

    /**
     * Left null when absent, and fromGson then keeps the default of CourseInfo.
     */
    @SerializedName("s_from")
    private String mCourseFrom;

    /**
     * Gson counterpart of CourseInfo.fromJSON. It copies every field present in the JSON.
     * Absent keys mostly leave Gson defaults: 0, 0f, false or null; an absent "price" keeps
     * "price2", an absent "wrongs" gives -1 and an absent "s_from" keeps the CourseInfo default.
     */
    public static CourseInfo fromGson(String json) {
        CourseInfo courseInfo = new CourseInfo();
        CourseInfoInstance instance = new Gson().fromJson(json, CourseInfoInstance.class);
        courseInfo.courseId = instance.mId;
        courseInfo.name = instance.mName;
        courseInfo.pictureId = instance.mPictureId;
        courseInfo.cartId = instance.mCartId;
        // Assigned first so that cart entries, which have no "price" key, keep this value after
        // the NaN check below.
        courseInfo.price = instance.mPrice2;
        // As in fromJSON, only cart entries carry a state, and only state 1 means for sale; other
        // listings keep the CourseInfo default.
        if (instance.mCartId != null) {
            courseInfo.mIsForSale = instance.mState == 1;
        }
        courseInfo.mCartCount = instance.mCartCount;
        courseInfo.producer = instance.mProducer;
        courseInfo.thumbId = instance.mSmallPictureId;
        courseInfo.status = instance.mStatus;
        if (!Float.isNaN(instance.mPrice)) {
            courseInfo.price = instance.mPrice;
        }
        courseInfo.lessonCount = instance.mLessonTotal;
        courseInfo.publishCount = instance.mLessonPublish;
        courseInfo.questionCount = instance.mQuestions;
        courseInfo.likeCount = instance.mFansCount;
        courseInfo.validDate = instance.mValidTime;
        courseInfo.wrongNumber = instance.mWrongNumber;
        // Any non-zero "is_new" means there are new wrong answers.
        courseInfo.isNewWrong = instance.mIsNewWrong == 0 ? false : true;
        courseInfo.mRightNumber = instance.mRights;
        courseInfo.mAverageRights = instance.mAverageRights;
        courseInfo.learnedCount = instance.mLearnedCount;
        courseInfo.mLearnCount = instance.mLearnCount;
        // A null value here would overwrite FROM_FREE, so the assignment happens only when
        // "s_from" is present.
        if (instance.mCourseFrom != null) {
            courseInfo.mCourseFrom = instance.mCourseFrom;
        }
        return courseInfo;
    }
}
