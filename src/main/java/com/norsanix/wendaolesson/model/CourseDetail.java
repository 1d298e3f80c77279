/*
 * Describes one course's full details: it can be stored through the table annotations, passed as a
 * Parcelable and built from a server JSON object. fromJSON maps the server keys onto the fields
 * and falls back to a given id. isFree and isPublic derive access from the raw price text and the
 * purchase flag. writeToParcel and the protected Parcel constructor must keep the same field
 * order.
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
 * 课程详细信息
 */
@TableName
public final class CourseDetail implements Parcelable {
    /**
     * Primary key for storage. fromJSON does not set it, so it stays 0 for parsed objects.
     */
    @TableColumn(primaryKey = true)
    public int id;
    @TableColumn
    public String courseId;
    @TableColumn
    public String name;
    @TableColumn
    public Producer producer;
    @TableColumn
    public String thumbId;
    @TableColumn
    public String pictureId;
    @TableColumn
    public int priceOriginal;
    @TableColumn
    public int priceCurrent;
    @TableColumn
    public int lessonCount;
    @TableColumn
    public int publishCount;
    @TableColumn
    public int questionCount;
    @TableColumn
    public int likeCount;
    @TableColumn
    public int studentCount;
    @TableColumn
    public String endTime;
    @TableColumn
    public String validDate;
    @TableColumn
    public String teachers;
    @TableColumn
    public String introduction;
    @TableColumn
    public boolean isBelongToMe;
    @TableColumn
    public boolean isLike;
    @TableColumn
    public String belongSubject;
    @TableColumn
    public String suitableObject;
    @TableColumn
    public String introduce;
    @TableColumn
    public String teacherIntroduce;
    /**
     * Raw text of price1, read alongside the integer priceCurrent. isPublic compares it against
     * "0".
     */
    @SerializedName("priceFree")
    public String mPriceFree;
    @SerializedName("noticeStatus")
    public int mNoticeStatus;
    /**
     * Starts as an empty string. fromJSON never sets it, but it is carried through the parcel.
     */
    @SerializedName("promotionId")
    public String mPromotionId = "";

    public CourseDetail() {

    }

    /**
     * A course is free when its price text is "0" or the user has bought it. For example, price1
     * "0" makes it free whatever the purchase flag says.
     */
    public boolean isFree() {
        return isPublic() || isBelongToMe;
    }

    /**
     * Exact string comparison: "0" matches, but "0.0" or a null price does not.
     */
    public boolean isPublic() {
        return "0".equals(mPriceFree);
    }

    /**
     * Uses the given id only when the JSON has no "id" key. thumbId and introduction are never
     * read here and stay null. The first missing required key stops parsing, and the partly filled
     * object is still returned.
     */
    public static CourseDetail fromJSON(JSONObject json, String id) {
        CourseDetail course = new CourseDetail();
        try {
            if (json.has("id")){
                course.courseId = json.getString("id");
            }else {
                course.courseId = id;
            }
            course.name = json.getString("name");
            course.producer = Producer.fromJSON(json.getJSONObject("producer"));
            course.pictureId = json.getString("pix_id");
            Logger.i("zxxtag", "Course picture id:" + course.pictureId);
            // price1 is read twice, as a number for priceCurrent and as text for mPriceFree.
            course.priceCurrent = json.getInt("price1");
            course.mPriceFree = json.getString("price1");
            course.priceOriginal = json.getInt("price2");
            course.lessonCount = json.getInt("less_total");
            course.publishCount = json.getInt("less_publish");
            course.questionCount = json.getInt("questions");
            course.likeCount = json.getInt("fans_count");
            course.studentCount = json.getInt("students_count");
            course.endTime = json.getString("finish_time");
            course.validDate = json.getString("valid_time");
            course.teachers = json.getString("teacher");
            // The server sends 0/1 integers; any nonzero value becomes true.
            course.isBelongToMe = json.getInt("is_bought") != 0;
            course.isLike = json.getInt("is_fan") != 0;
            course.belongSubject = json.getString("belong_subject");
            course.suitableObject = json.getString("suitable_object");
            course.introduce = json.getString("introduce");
            course.teacherIntroduce = json.getString("tearcher_introduce");
            // "is_newnotice" is optional and defaults to 0 when absent, so its absence does not
            // abort parsing.
            if (json.has("is_newnotice")) {
                course.mNoticeStatus = json.getInt("is_newnotice");
            } else {
                course.mNoticeStatus = 0;
            }
        } catch (JSONException e) {
            Logger.e(Thread.currentThread().getStackTrace()[2].getClassName(),
                    e.toString());
        }
        return course;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.courseId);
        dest.writeString(this.name);
        dest.writeParcelable(this.producer, flags);
        dest.writeString(this.thumbId);
        dest.writeString(this.pictureId);
        dest.writeInt(this.priceOriginal);
        dest.writeInt(this.priceCurrent);
        dest.writeInt(this.lessonCount);
        dest.writeInt(this.publishCount);
        dest.writeInt(this.questionCount);
        dest.writeInt(this.likeCount);
        dest.writeInt(this.studentCount);
        dest.writeString(this.endTime);
        dest.writeString(this.validDate);
        dest.writeString(this.teachers);
        dest.writeString(this.introduction);
        dest.writeByte(this.isBelongToMe ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isLike ? (byte) 1 : (byte) 0);
        dest.writeString(this.belongSubject);
        dest.writeString(this.suitableObject);
        dest.writeString(this.introduce);
        dest.writeString(this.teacherIntroduce);
        dest.writeString(this.mPriceFree);
        dest.writeInt(this.mNoticeStatus);
        dest.writeString(this.mPromotionId);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; any change to one side must be
     * mirrored in the other.
     */
    protected CourseDetail(Parcel in) {
        this.id = in.readInt();
        this.courseId = in.readString();
        this.name = in.readString();
        this.producer = in.readParcelable(Producer.class.getClassLoader());
        this.thumbId = in.readString();
        this.pictureId = in.readString();
        this.priceOriginal = in.readInt();
        this.priceCurrent = in.readInt();
        this.lessonCount = in.readInt();
        this.publishCount = in.readInt();
        this.questionCount = in.readInt();
        this.likeCount = in.readInt();
        this.studentCount = in.readInt();
        this.endTime = in.readString();
        this.validDate = in.readString();
        this.teachers = in.readString();
        this.introduction = in.readString();
        this.isBelongToMe = in.readByte() != 0;
        this.isLike = in.readByte() != 0;
        this.belongSubject = in.readString();
        this.suitableObject = in.readString();
        this.introduce = in.readString();
        this.teacherIntroduce = in.readString();
        this.mPriceFree = in.readString();
        this.mNoticeStatus = in.readInt();
        this.mPromotionId = in.readString();
    }

    public static final Parcelable.Creator<CourseDetail> CREATOR = new Parcelable.Creator<CourseDetail>() {
        @Override
        public CourseDetail createFromParcel(Parcel source) {
            return new CourseDetail(source);
        }

        @Override
        public CourseDetail[] newArray(int size) {
            return new CourseDetail[size];
        }
    };
}
