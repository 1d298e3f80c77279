/*
 * Course summary used by many listings (recommended, cart, collection, search and others, told
 * apart by type), stored through the @TableName/@TableColumn annotations and passed between
 * Android components as a Parcelable. fromJSON reads two payload shapes: cart entries, marked by a
 * "cart_id" key, and regular listings. It then adds optional wrong-question, learner-count and
 * source keys. The Parcel constructor and writeToParcel must read and write fields in exactly the
 * same order.
 */
package com.norsanix.wendaolesson.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.norsanix.wendaolesson.database.annotation.TableColumn;
import com.norsanix.wendaolesson.database.annotation.TableName;
import com.norsanix.wendaolesson.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 课程具体信息
 */
@TableName
public class CourseInfo implements Parcelable{
    /**
     * 普通课程
     */
    public static final int TYPE_UNKNOWN = 0;

    /**
     * 推荐课程
     */
    public static final int TYPE_RECOMMEND = 1;

    /**
     * 精选课程
     */
    public static final int TYPE_SELECT_COURSE = 2;

    /**
     * 热门课程
     */
    public static final int TYPE_HOT_COURSE = 3;

    /**
     * 可能喜欢课程
     */
    public static final int TYPE_YOU_LIKE_COURSE = 4;

    /**
     * 评论最多课程
     */
    public static final int TYPE_MOST_COMMENTS_COURSE = 5;

    /**
     * 最新课程
     */
    public static final int TYPE_LATEST_COURSE = 6;

    /**
     * 用户课程
     */
    public static final int TYPE_USER_COURSE = 7;

    /**
     * 购物车课程
     */
    public static final int TYPE_CART_COURSE = 8;

    /**
     * 收藏课程
     */
    public static final int TYPE_COLLECTION_COURSE = 9;

    /**
     * 搜索课程
     */
    public static final int TYPE_SEARCH = 10;

    /**
     * 学科课程
     */
    public static final int TYPE_SCHOOL_SUBJECT = 11;

    /**
     * 热播视频
     */
    public static final int TYPE_SCHOOL_HOT = 12;

    /**
     * 最新视频
     */
    public static final int TYPE_SCHOOL_LATEST = 13;

    /**
     * 错题课程
     */
    public static final int TYPE_WRONG_TOPIC = 14;

    /**
     * 好学校课程
     */
    public static final int TYPE_GOOD_SCHOOL = 15;

    /**
     * 课程状态：下架
     */
    public static final int STATUS_SOLD_OUT = 0;

    /**
     * 课程状态：正常
     */
    public static final int STATUS_NORMAL = 1;

    /**
     * 课程状态：封禁
     */
    public static final int STATUS_BANNED = 10;

    /**
     * Possible values of mCourseFrom, matched against the "s_from" key; FROM_FREE is the default
     * when the key is absent.
     */
    public static final String FROM_FREE = "fav";
    public static final String FROM_BUY = "buy";
    public static final String FROM_VIP = "vip";

    /**
     * 最新推荐
     */
    public static final int SORT_LATEST_FIRST = 0;

    /**
     * 热门推荐
     */
    public static final int SORT_HOT_FIRST = 1;

    /**
     * 免费推荐
     */
    public static final int SORT_FREE_FIRST = 2;

    /**
     * 课程在缓存中的唯一id值（主键）
     */
    @TableColumn(primaryKey = true)
    public int id = -1;

    /**
     * 课程分类：推荐，精选，热门，可能喜欢，评论最多，最新，用户，收藏
     * 取值
     */
    @TableColumn
    public int type = TYPE_UNKNOWN;

    /**
     * 章节id
     */
    @TableColumn
    public String stageId = "";

    /**
     * 课程id
     */
    @TableColumn
    public String courseId = "";

    /**
     * 课程名称
     */
    @TableColumn
    public String name = "";

    /**
     * 授课老师
     */
    @TableColumn
    public String producer = "";

    /**
     * 课程小图id
     */
    @TableColumn
    public String thumbId = "";

    /**
     * 课程大图id
     */
    @TableColumn
    public String pictureId = "";

    /**
     * 课程状态
     */
    @TableColumn
    public int status;

    /**
     * 价格
     */
    @TableColumn
    public float price;

    /**
     * 课时总数
     */
    @TableColumn
    public int lessonCount;

    /**
     * 已更新课时
     */
    @TableColumn
    public int publishCount;

    /**
     * 学习人数
     */
    @TableColumn
    public int learnedCount;

    /**
     * 课程问题数
     */
    @TableColumn
    public int questionCount;

    /**
     * 喜欢该课程的用户数量
     */
    @TableColumn
    public int likeCount;

    @SerializedName("learnCount")
    public int mLearnCount;

    /**
     * 课程来源
     */
    @SerializedName("courseFrom")
    public String mCourseFrom = FROM_FREE;

    /**
     * 课程合法期
     */
    @TableColumn
    public String validDate = "";

    /**
     * 该课程一共错了多少题
     */
    @TableColumn
    public int wrongNumber = -1;

    /**
     * 是否有新错题
     */
    @TableColumn
    public boolean isNewWrong = false;

    /**
     * Set from "rights", and only when both "wrongs" and "is_new" are present.
     */
    @SerializedName("rightNumber")
    public int mRightNumber;

    /**
     * Read from "avg_rights" as text and parsed with Float.parseFloat, so "0.75" gives 0.75f.
     */
    @SerializedName("avgRights")
    public float mAverageRights;

    /**
     * 购物车ID
     */
    @TableColumn
    public String cartId;

    /**
     * 购物车课程数
     */
    @SerializedName("cartCount")
    public int mCartCount;

    /**
     * Defaults to true; only cart entries overwrite it from their "state" key.
     */
    @SerializedName("isForSale")
    public boolean mIsForSale = true;

    /**
     * Used by fromJSON and CourseInfoInstance.fromGson, which fill the public fields after
     * construction.
     */
    public CourseInfo(){

    }

    /**
     * The keys in each branch are required, and a missing one throws JSONException. The exception
     * is logged and the partly filled course is still returned. Example: a regular listing without
     * "price" keeps producer, thumbId and status, but price and every later field keep their
     * defaults.
     */
    public static CourseInfo fromJSON(JSONObject json) {
        Logger.i("zxx", "json:" + json.toString());
        CourseInfo course = new CourseInfo();
        try {
            course.courseId = json.getString("id");
            course.name = json.getString("name");
            course.pictureId = json.getString("pix_id");
            // Cart shape: price comes from "price2", and producer, thumbId, status, lesson counts
            // and validDate keep their defaults.
            if (json.has("cart_id")) {
                course.cartId = json.getString("cart_id");
                // Prices are read as decimals here and stored in a float field.
                course.price = (float) json.getDouble("price2");
                // Only state 1 means for sale; every other value gives false.
                course.mIsForSale = json.getInt("state") == 1;
                course.mCartCount = json.getInt("count");
            } else {
                course.producer = json.getString("producer");
                course.thumbId = json.getString("small_pix_id");
                course.status = json.getInt("status");
                course.price = (float) json.getDouble("price");
                course.lessonCount = json.getInt("less_total");
                course.publishCount = json.getInt("less_publish");
                course.questionCount = json.getInt("questions");
                course.likeCount = json.getInt("fans_count");
                course.validDate = json.getString("valid_time");
            }
            // Both keys must be present before any wrong-question data is read. "rights" and
            // "avg_rights" are then required too; otherwise wrongNumber stays -1.
            if (json.has("wrongs") && json.has("is_new")) {
                course.wrongNumber = json.getInt("wrongs");
                course.isNewWrong = json.getInt("is_new") == 0 ? false : true;
                course.mRightNumber = json.getInt("rights");
                course.mAverageRights = Float.parseFloat(json.getString("avg_rights"));
            }
            // These optional keys can be absent; learnedCount and mLearnCount then stay 0, and
            // mCourseFrom stays FROM_FREE.
            if (json.has("num")) {
                course.learnedCount = json.getInt("num"); // 最近学习人数
            }
            if (json.has("learn_count")) {
                course.mLearnCount = json.getInt("learn_count");
            }
            if (json.has("s_from")) {
                course.mCourseFrom = json.getString("s_from");
            }
        } catch (JSONException e) {
            Logger.e(Thread.currentThread().getStackTrace()[2].getClassName(), e.toString());
        }

        return course;
    }

    /**
     * Reads values in the order writeToParcel writes them. Booleans come back as bytes, where
     * non-zero means true.
     */
    protected CourseInfo(Parcel in) {
        id = in.readInt();
        type = in.readInt();
        stageId = in.readString();
        courseId = in.readString();
        name = in.readString();
        producer = in.readString();
        thumbId = in.readString();
        pictureId = in.readString();
        status = in.readInt();
        price = in.readFloat();
        lessonCount = in.readInt();
        publishCount = in.readInt();
        learnedCount = in.readInt();
        questionCount = in.readInt();
        likeCount = in.readInt();
        mLearnCount = in.readInt();
        mCourseFrom = in.readString();
        validDate = in.readString();
        wrongNumber = in.readInt();
        mRightNumber = in.readInt();
        mAverageRights = in.readFloat();
        // Read after mAverageRights because that is the write order, not the order in which the
        // fields are declared.
        isNewWrong = in.readByte() != 0;
        cartId = in.readString();
        mCartCount = in.readInt();
        mIsForSale = in.readByte() != 0;
    }

    /**
     * 0 means the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Any field added or reordered here must get the same change in the Parcel constructor, or
     * every later value is read into the wrong field.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(type);
        dest.writeString(stageId);
        dest.writeString(courseId);
        dest.writeString(name);
        dest.writeString(producer);
        dest.writeString(thumbId);
        dest.writeString(pictureId);
        dest.writeInt(status);
        dest.writeFloat(price);
        dest.writeInt(lessonCount);
        dest.writeInt(publishCount);
        dest.writeInt(learnedCount);
        dest.writeInt(questionCount);
        dest.writeInt(likeCount);
        dest.writeInt(mLearnCount);
        dest.writeString(mCourseFrom);
        dest.writeString(validDate);
        dest.writeInt(wrongNumber);
        dest.writeInt(mRightNumber);
        dest.writeFloat(mAverageRights);
        // Booleans are written as a byte, 1 or 0.
        dest.writeByte((byte) (isNewWrong ? 1 : 0));
        dest.writeString(cartId);
        dest.writeInt(mCartCount);
        dest.writeByte((byte) (mIsForSale ? 1 : 0));
    }

    /**
     * Parcelable needs this to rebuild single objects and arrays from a Parcel.
     */
    public static final Creator<CourseInfo> CREATOR = new Creator<CourseInfo>() {
        @Override
        public CourseInfo createFromParcel(Parcel in) {
            return new CourseInfo(in);
        }

        @Override
        public CourseInfo[] newArray(int size) {
            return new CourseInfo[size];
        }
    };
}
