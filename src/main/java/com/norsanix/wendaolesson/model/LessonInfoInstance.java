/*
 * Gson-side mirror of the server's lesson JSON, in which nearly every value is declared as a
 * String so that quoted numbers and empty strings decode without error. fromGson decodes into this
 * shape and then converts field by field into a new LessonInfo: empty strings become 0 or false,
 * and a missing type falls back to TYPE_COURSEWARE. The intermediate object is used only inside
 * fromGson.
 */
package com.norsanix.wendaolesson.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class LessonInfoInstance {

    @SerializedName("id")
    private String mLessonId;

    @SerializedName("name")
    private String mName;

    @SerializedName("pix_id")
    private String mPictureId;

    @SerializedName("cour_id")
    private String mCourseId;

    @SerializedName("cour_name")
    private String mCourseName;

    /**
     * Held as text; conversion to int happens in fromGson, where "" becomes 0.
     */
    @SerializedName("number")
    private String mLessonOrdinal;

    @SerializedName("producer")
    private String mProducer;

    @SerializedName("questions")
    private String mQuestionCount;

    @SerializedName("published")
    private String mPublishState;

    @SerializedName("publish_time")
    private String mPublishDate;

    @SerializedName("url")
    private String mSourceUrl;

    @SerializedName("file_url")
    private String mFileUrl;

    @SerializedName("file_guid")
    private String mFileGuid;

    @SerializedName("file_version")
    private String mFileVersion;

    @SerializedName("info_version")
    private String mInfoVersion;

    @SerializedName("length")
    private String mDuration;

    /**
     * The only int field, so Gson accepts 1 or "1" here but fails the whole decode with
     * JsonSyntaxException on a non-numeric string such as "".
     */
    @SerializedName("is_answered")
    private int mAnsweredState;

    @SerializedName("watch_state")
    private String mWatchState;

    @SerializedName("is_jobticket")
    private String mHomeWorkState;

    @SerializedName("type")
    private String mType;

    public String getLessonId() {
        return mLessonId;
    }

    public String getName() {
        return mName;
    }

    public String getPictureId() {
        return mPictureId;
    }

    public String getCourseId() {
        return mCourseId;
    }

    public String getCourseName() {
        return mCourseName;
    }

    public String getLessonOrdinal() {
        return mLessonOrdinal;
    }

    public String getProducer() {
        return mProducer;
    }

    public String getQuestionCount() {
        return mQuestionCount;
    }

    public String getPublishState() {
        return mPublishState;
    }

    public String getPublishDate() {
        return mPublishDate;
    }

    public String getSourceUrl() {
        return mSourceUrl;
    }

    public String getFileUrl() {
        return mFileUrl;
    }

    public String getFileGuid() {
        return mFileGuid;
    }

    public String getType() {
        return mType;
    }

    public String getHomeWorkState() {
        return mHomeWorkState;
    }

    public String getFileVersion() {
        return mFileVersion;
    }

    public String getInfoVersion() {
        return mInfoVersion;
    }

    public String getDuration() {
        return mDuration;
    }

    public int getAnsweredState() {
        return mAnsweredState;
    }

    public String getWatchState() {
        return mWatchState;
    }

    /**
     * Every numeric key except type must be present and numeric. A null or non-numeric text
     * reaches Integer.valueOf and throws NumberFormatException, for example "number":"5" gives 5,
     * "" gives 0, and "abc" throws. A null or empty json string makes Gson return null, and the
     * first getter call then throws NullPointerException. id, playlistId, latestLearnTime and
     * mRepeatWatch keep LessonInfo's defaults.
     */
    public static LessonInfo fromGson(String json) {
        LessonInfo                lessonInfo         = new LessonInfo();
        Gson                      gson               = new Gson();
        LessonInfoInstance object                   = gson.fromJson(json, LessonInfoInstance.class);
        lessonInfo.lessonId = object.getLessonId();
        lessonInfo.name = object.getName();
        lessonInfo.pictureId = object.getPictureId();
        lessonInfo.courseId = object.getCourseId();
        lessonInfo.courseName = object.getCourseName();
        lessonInfo.lessonOrdinal = "".equalsIgnoreCase(object.getLessonOrdinal()) ? 0 : Integer.valueOf(object.getLessonOrdinal());
        lessonInfo.producer = object.getProducer();
        lessonInfo.questionCount = "".equalsIgnoreCase(object.getQuestionCount()) ? 0 : Integer.valueOf(object.getQuestionCount());
        // Only "0" and "" map to false; any other value, including a missing key (null), maps to
        // true.
        lessonInfo.isPublished = "0".equalsIgnoreCase(object.getPublishState()) || "".equalsIgnoreCase(object.getPublishState())  ? false : true;
        lessonInfo.publishDate = object.getPublishDate();
        lessonInfo.sourceUrl = object.getSourceUrl();
        lessonInfo.fileUrl = object.getFileUrl();
        lessonInfo.fileGuid = object.getFileGuid();
        lessonInfo.fileVersion = "".equalsIgnoreCase(object.getFileVersion()) ? 0 : Integer.valueOf(object.getFileVersion());
        lessonInfo.infoVersion = "".equalsIgnoreCase(object.getInfoVersion()) ? 0 : Integer.valueOf(object.getInfoVersion());
        lessonInfo.duration = "".equalsIgnoreCase(object.getDuration()) ? 0 : Integer.valueOf(object.getDuration());
        lessonInfo.isAnswered = object.getAnsweredState() == 0 ? false : true;
        // Copied as is, so a missing key replaces LessonInfo's default "no" with null.
        lessonInfo.mWatchState = object.getWatchState();
        lessonInfo.mIsHomework = "0".equalsIgnoreCase(object.getHomeWorkState()) || "".equalsIgnoreCase(object.getHomeWorkState()) ? false : true;
        // "type" is optional in the server data
        lessonInfo.type = object.getType() == null || "".equalsIgnoreCase(object.getType()) ? LessonInfo.TYPE_COURSEWARE : Integer.valueOf(object.getType());
        return lessonInfo;
    }
}
