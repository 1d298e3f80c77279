/*
 * Holds one lesson row from a list of lessons with wrong answers, with its question count and
 * wrong-answer count. fromJSON fills it from a server object whose keys differ from the
 * @SerializedName names, such as "wrongs", "cour_id" and "pix_id". writeToParcel and the Parcel
 * constructor pass it between Android components, and both use their own field order, which must
 * stay identical between them.
 */
package com.norsanix.wendaolesson.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.norsanix.wendaolesson.database.annotation.TableName;
import com.norsanix.wendaolesson.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The shown code uses plain public fields with a no-arg constructor and a Parcel constructor.
 */
@TableName
public final class WrongLessonInfo implements Parcelable {

    @SerializedName("questionCount")
    public int mQuestionCount;
    /**
     * Filled from the server key "wrongs", not from the annotated name.
     */
    @SerializedName("wrongQustionCount")
    public int mWrongQustionCount;
    @SerializedName("answerTime")
    public String mAnswerTime;
    @SerializedName("lessonId")
    public String mLessonId;
    @SerializedName("name")
    public String mName;
    @SerializedName("courseId")
    public String mCourseId;
    @SerializedName("producer")
    public String mProducer;
    @SerializedName("lessonOrdinal")
    public int mLessonOrdinal;
    @SerializedName("pictureId")
    public String mPictureId;
    @SerializedName("publishTime")
    public String mPublishTime;
    @SerializedName("courseType")
    public int mCourseType;

    /**
     * Reads keys in a fixed sequence, and a JSONException stops at the first bad key. Unlike
     * WkUser.fromJSON, the partly filled object is still returned. For example, if "producer" is
     * missing, wrongs, answer_time, id and name are set, while producer, course id, picture id and
     * publish time stay null and the number, question count and course type stay 0.
     */
    public static WrongLessonInfo fromJSON(JSONObject jsonObject) {
        WrongLessonInfo lesson = new WrongLessonInfo();
        try {
            lesson.mWrongQustionCount = jsonObject.getInt("wrongs");
            lesson.mAnswerTime = jsonObject.getString("answer_time");
            lesson.mLessonId = jsonObject.getString("id");
            lesson.mName = jsonObject.getString("name");
            lesson.mProducer = jsonObject.getString("producer");
            lesson.mCourseId = jsonObject.getString("cour_id");
            lesson.mLessonOrdinal = jsonObject.getInt("number");
            lesson.mPictureId = jsonObject.getString("pix_id");
            lesson.mQuestionCount = jsonObject.getInt("questions");
            lesson.mPublishTime = jsonObject.getString("publish_time");
            lesson.mCourseType = jsonObject.getInt("course_type");

        } catch (JSONException e) {
            // Logs using a class name taken from the current thread's stack trace as the tag, then
            // falls through and returns the lesson.
            Logger.e(Thread.currentThread().getStackTrace()[2].getClassName(),  e.toString());
        }
        return lesson;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Order: int, five Strings, int, String, int, String, int. The Parcel constructor must read in
     * exactly this order, which matches neither the field declarations nor fromJSON.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.mWrongQustionCount);
        dest.writeString(this.mAnswerTime);
        dest.writeString(this.mLessonId);
        dest.writeString(this.mName);
        dest.writeString(this.mCourseId);
        dest.writeString(this.mPictureId);
        dest.writeInt(this.mLessonOrdinal);
        dest.writeString(this.mProducer);
        dest.writeInt(this.mQuestionCount);
        dest.writeString(this.mPublishTime);
        dest.writeInt(this.mCourseType);
    }

    /**
     * Used by fromJSON; every field starts at 0 or null.
     */
    public WrongLessonInfo() {
    }

    /**
     * Mirrors writeToParcel step for step. Changing either method alone would misassign fields or
     * throw on a type mismatch.
     */
    protected WrongLessonInfo(Parcel in) {
        this.mWrongQustionCount = in.readInt();
        this.mAnswerTime = in.readString();
        this.mLessonId = in.readString();
        this.mName = in.readString();
        this.mCourseId = in.readString();
        this.mPictureId = in.readString();
        this.mLessonOrdinal = in.readInt();
        this.mProducer = in.readString();
        this.mQuestionCount = in.readInt();
        this.mPublishTime = in.readString();
        this.mCourseType = in.readInt();
    }

    public static final Creator<WrongLessonInfo> CREATOR = new Creator<WrongLessonInfo>() {
        @Override
        public WrongLessonInfo createFromParcel(Parcel source) {
            return new WrongLessonInfo(source);
        }

        @Override
        public WrongLessonInfo[] newArray(int size) {
            return new WrongLessonInfo[size];
        }
    };
}
