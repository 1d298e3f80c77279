/*
 * Parses a course-detail JSON payload with Gson into private fields named after its keys, then
 * fromGson copies them into the app's CourseDetail and a nested Producer. The "teacher" key has no
 * field here, so fromGson parses the same string a second time with org.json to read it. Integer
 * flags become booleans by testing against zero. The caller's course id is used only when the
 * payload's own id is null or empty.
 */
package com.norsanix.wendaolesson.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 课程详情实例
 */
public class CourseDetailInstance {

    /**
     * May be absent or empty; fromGson then uses the id passed in by the caller.
     */
    @SerializedName("id")
    private String mId;

    @SerializedName("name")
    private String mName;

    @SerializedName("pix_id")
    private String mPictureId;

    /**
     * Copied to priceCurrent as an int, and also to mPriceFree as its decimal text, so 0 becomes
     * "0".
     */
    @SerializedName("price1")
    private int mPrice1;

    /**
     * Copied to priceOriginal.
     */
    @SerializedName("price2")
    private int mPrice2;

    // 课时总数
    @SerializedName("less_total")
    private int mLessonTotal;

    // 已更新课时
    @SerializedName("less_publish")
    private int mLessonPublish;

    // 课程问题数
    @SerializedName("questions")
    private int mQuestions;

    // 学习者数量
    @SerializedName("students_count")
    private int mStudentsCount;

    // 喜欢该课程的用户数量
    @SerializedName("fans_count")
    private int mFansCount;

    // 课程结束时间
    @SerializedName("finish_time")
    private String mFinishTime;

    // 课程合法时间
    @SerializedName("valid_time")
    private String mValidTime;

    // 授课老师
    @SerializedName("producer")
    private ProducerEntity mProducer;

    // 课程状态 1正常 0:下架 10:封禁
    @SerializedName("status")
    private String mStatus;

    // 1:新通知 0:无新通知
    @SerializedName("is_newnotice")
    private int mIsNewNotice;

    // is_bought 0:未购买 1:已购买
    @SerializedName("is_bought")
    private int mIsBought;

    // 0:未喜欢 >0:已喜欢
    @SerializedName("is_fan")
    private int mIsFan;

    // 所属学科
    @SerializedName("belong_subject")
    private String mBelongSubject;

    // 适合对象
    @SerializedName("suitable_object")
    private String mSuitableObject;

    // 课程介绍
    @SerializedName("introduce")
    private String mIntroduce;

    // 讲师介绍
    @SerializedName("tearcher_introduce")
    private String mTeacherIntroduce;

    /**
     * Gson fills this from the nested "producer" object. fromGson copies its fields one by one
     * into a Producer, renaming them, and turns fan_flag into a boolean follow state.
     */
    public static class ProducerEntity {
        //讲师id
        @SerializedName("id")
        private String mProducerId;
        //讲师用户名
        @SerializedName("name")
        private String mName;
        //讲师注册状态
        @SerializedName("reg_flag")
        private int mRegFlag;
        //讲师头像ID
        @SerializedName("pix_id")
        private String mPictureId;
        //讲师视频ID
        @SerializedName("video")
        private String mVideo;
        //讲师粉丝数目
        @SerializedName("fan_count")
        private int mFanCount;
        //标记时间
        @SerializedName("mark_time")
        private String mMarkTime;
        //讲师地址
        @SerializedName("address")
        private String mAddress;
        //导师所发课程数目
        @SerializedName("sale_gcount")
        private int mSaleGcount;
        //粉丝关注状态，0：未关注，>0已关注
        @SerializedName("fan_flag")
        private int mFanFlag;
        //讲师banner图版
        @SerializedName("banner_id")
        private String mBannerId;
        //课程播放时间开始
        @SerializedName("play_start")
        private String mPlayStart;
        //讲师课程播放时间结束
        @SerializedName("play_end")
        private String mPlayEnd;
        //讲师weixin
        @SerializedName("weixin")
        private String mWeixin;
        //导师 QQ
        @SerializedName("qq")
        private String mQQ;
        /**
         * Copied to the Producer's mPhoneNumber.
         */
        @SerializedName("tel")
        private String mTel;
    }

    public static CourseDetail fromGson(String json, String mCourseId) {
        CourseDetail courseDetail = new CourseDetail();
        CourseDetailInstance instance = new Gson().fromJson(json, CourseDetailInstance.class);
        // Example: {"id":""} with mCourseId "42" gives courseId "42"; {"id":"7"} gives "7"
        // whatever mCourseId is.
        if( instance.mId == null || "".equals(instance.mId) ) {
            courseDetail.courseId = mCourseId;
        }
        else {
            courseDetail.courseId = instance.mId;
        }
        courseDetail.name = instance.mName;
        courseDetail.pictureId = instance.mPictureId;
        courseDetail.priceCurrent = instance.mPrice1;
        courseDetail.mPriceFree = String.valueOf(instance.mPrice1);
        courseDetail.priceOriginal = instance.mPrice2;
        courseDetail.lessonCount = instance.mLessonTotal;
        courseDetail.publishCount = instance.mLessonPublish;
        courseDetail.questionCount = instance.mQuestions;
        courseDetail.likeCount = instance.mFansCount;
        courseDetail.studentCount = instance.mStudentsCount;
        courseDetail.endTime = instance.mFinishTime;
        courseDetail.validDate = instance.mValidTime;

        // If "teacher" is missing or not readable as a string, JSONException is printed and
        // teachers keeps whatever CourseDetail sets by default; the other fields are still filled.
        try {
            JSONObject jsonObject = new JSONObject(json);
            courseDetail.teachers = jsonObject.getString("teacher");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Any non-zero value counts as bought, not only 1; only 0 gives false.
        courseDetail.isBelongToMe = instance.mIsBought == 0 ? false : true;
        // Values above 0 mean liked; the test is != 0, so only 0 gives false.
        courseDetail.isLike = instance.mIsFan == 0 ? false : true;
        courseDetail.belongSubject = instance.mBelongSubject;
        courseDetail.suitableObject = instance.mSuitableObject;
        courseDetail.introduce = instance.mIntroduce;
        courseDetail.teacherIntroduce = instance.mTeacherIntroduce;
        // Kept as the raw int (1 new, 0 none) and not turned into a boolean.
        courseDetail.mNoticeStatus = instance.mIsNewNotice;

        ProducerEntity producerEntity = instance.mProducer;

        // A new Producer is built on each call and filled from the nested entity.
        courseDetail.producer = new Producer();
        courseDetail.producer.mProducerId = producerEntity.mProducerId;
        courseDetail.producer.mName = producerEntity.mName;
        courseDetail.producer.mRegisterFlag = producerEntity.mRegFlag;
        courseDetail.producer.mAvatarId = producerEntity.mPictureId;
        courseDetail.producer.mBannerId = producerEntity.mBannerId;
        courseDetail.producer.mLikeCount = producerEntity.mFanCount;
        // Follows the same zero test: 0 is not followed, any other value is followed.
        courseDetail.producer.mIsFollow = producerEntity.mFanFlag == 0 ? false : true;
        courseDetail.producer.mAddress = producerEntity.mAddress;
        courseDetail.producer.mPhoneNumber = producerEntity.mTel;
        courseDetail.producer.mQQNumber = producerEntity.mQQ;
        courseDetail.producer.mWeichatNumber = producerEntity.mWeixin;
        courseDetail.producer.mLikeDate = producerEntity.mMarkTime;
        courseDetail.producer.mCourseCount = producerEntity.mSaleGcount;
        courseDetail.producer.mVideo = producerEntity.mVideo;

        return courseDetail;
    }
}
