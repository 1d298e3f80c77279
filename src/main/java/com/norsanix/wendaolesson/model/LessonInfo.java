/*
 * Lesson entity that plays three roles. It is a database row described by TableName/TableColumn,
 * an Android Parcelable passed between components, and a target filled from server JSON by
 * fromJSON. The Parcel constructor and writeToParcel must handle the same fields in the same order
 * and with the same types, or every value after the first mismatch is read from the wrong offset.
 * mPlayIndex is neither a table column nor parcelled, so it exists only on the in-memory object.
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
 * 课程实体类型
 */
@TableName
public final class LessonInfo implements Parcelable {
    // 普通形式的课程
    public static final int LESSON_TYPE_COMMON = 2;

    // 录制课程
    public static final int LESSON_TYPE_WK = 1;

    // 作业型式课程
    public static final int LESSON_TYPE_HOMEWORK = 3;

    //课程可以重复观看
    public static final int LESSON_REPEAT_YES = 1;

    //课程不可重复观看
    public static final int LESSON_REPEAT_NO = 0;

    //课程观看未结束
    public static final String LESSON_WATCH_STATE_ING = "ing";

    //课程观看已结束
    public static final String LESSON_WATCH_STATE_END = "end";

    //课程从未观看
    public static final String LESSON_WATCH_STATE_NO = "no";

    /**
     * fromJSON never sets id, so freshly parsed lessons carry 0 here.
     */
    @TableColumn(primaryKey = true)
    public int id;
    /**
     * fromJSON writes this only when the JSON has a "type" key; otherwise it stays 0, which equals
     * TYPE_COURSEWARE.
     */
    @TableColumn
    public int type;
    // 课程id
    @TableColumn
    public String lessonId;

    // 所属课程id
    @TableColumn
    public String courseId;
    // 所属课单id
    @TableColumn
    public int playlistId = -1;
    // 标题
    @TableColumn
    public String name;
    // 所属课程名称
    @TableColumn
    public String courseName;
    // 课程集数
    @TableColumn
    public int lessonOrdinal;
    // 生产商
    @TableColumn
    public String producer;
    // 源文件URL
    @TableColumn
    public String sourceUrl;
    // 课程文件URL
    @TableColumn
    public String fileUrl;
    // 文件唯一的索引码
    @TableColumn
    public String fileGuid;
    // 文件版本
    @TableColumn
    public int fileVersion;
    // 课程信息的版本
    @TableColumn
    public int infoVersion;
    // 封面图片guid
    @TableColumn
    public String pictureId;
    // 课程时长
    @TableColumn
    public int duration;
    // 问题数量
    @TableColumn
    public int questionCount;
    // 是否已发布
    @TableColumn
    public boolean isPublished;
    // 发布时间
    @TableColumn
    public String publishDate;
    // 课程中的问题是否已回答
    @TableColumn
    public boolean isAnswered;
    /// 最近学习的时间
    @TableColumn
    public long latestLearnTime;
    //课程集数
    @SerializedName("lessonNum")
    public int mLessonNum;
    //是否是作业课程
    @SerializedName("isHomework")
    public boolean mIsHomework;
    //课程观看情况
    @SerializedName("watchState")
    public String mWatchState = LESSON_WATCH_STATE_NO;

    //课程是否可以重复观看
    @SerializedName("repaet")
    public int mRepeatWatch = LESSON_REPEAT_NO;

    /**
     * 已播放到哪一页,仅本地使用
     */
    @SerializedName("playIndex")
    public int mPlayIndex;


    /**
     * These listing categories are the values stored in type, and TYPE_COURSEWARE is the fallback
     * both parsers end up with.
     */
    public static final int TYPE_COURSEWARE = 0;
    public static final int TYPE_UNREAD     = 1;
    public static final int TYPE_RECENT     = 2;
    public static final int TYPE_CACHED     = 3;
    public static final int TYPE_PLAYLIST   = 4;

    public LessonInfo() {
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them, with booleans taken back from
     * single bytes. Adding a field requires matching edits in both methods.
     */
    protected LessonInfo(Parcel in) {
        this.id = in.readInt();
        this.type = in.readInt();
        this.lessonId = in.readString();
        this.courseId = in.readString();
        this.playlistId = in.readInt();
        this.name = in.readString();
        this.courseName = in.readString();
        this.lessonOrdinal = in.readInt();
        this.producer = in.readString();
        this.sourceUrl = in.readString();
        this.fileUrl = in.readString();
        this.fileGuid = in.readString();
        this.fileVersion = in.readInt();
        this.infoVersion = in.readInt();
        this.pictureId = in.readString();
        this.duration = in.readInt();
        this.questionCount = in.readInt();
        // Any non-zero byte becomes true, mirroring the 1/0 written in writeToParcel.
        this.isPublished = in.readByte() != 0;
        this.publishDate = in.readString();
        this.isAnswered = in.readByte() != 0;
        this.latestLearnTime = in.readLong();
        this.mLessonNum = in.readInt();
        this.mIsHomework = in.readByte() != 0;
        this.mWatchState = in.readString();
        this.mRepeatWatch = in.readInt();
    }

    /**
     * Required by the Parcelable contract so the framework can rebuild single instances and arrays
     * from a Parcel.
     */
    public static final Creator<LessonInfo> CREATOR = new Creator<LessonInfo>() {
        @Override
        public LessonInfo createFromParcel(Parcel source) {
            return new LessonInfo(source);
        }

        @Override
        public LessonInfo[] newArray(int size) {
            return new LessonInfo[size];
        }
    };

    /**
     * 将JSON序列化为课程信息
     *
     * @param jsonObj JSON的数据源
     * @return 返回序列化之后的课程实体
     */
    public static LessonInfo fromJSON(JSONObject jsonObj) {
        // Reads keys in a fixed order, and any missing or mistyped key throws JSONException. That
        // exception is caught, so fields assigned before the failure keep their values, later ones
        // keep their defaults, and a non-null object is always returned. For example, if
        // "producer" is absent, lessonId through lessonOrdinal are set, while mWatchState stays
        // "no" and type stays 0.
        LessonInfo info = new LessonInfo();
        try {
            info.lessonId = jsonObj.getString("id");
            info.name = jsonObj.getString("name");
            info.pictureId = jsonObj.getString("pix_id");
            info.courseId = jsonObj.getString("cour_id");
            info.courseName = jsonObj.getString("cour_name");
            info.lessonOrdinal = jsonObj.getInt("number");
            info.producer = jsonObj.getString("producer");
            info.questionCount = jsonObj.getInt("questions");
            // 0 maps to false and any other integer maps to true; the same rule applies to
            // is_answered and is_jobticket below.
            info.isPublished = jsonObj.getInt("published") == 0 ? false : true;
            info.publishDate = jsonObj.getString("publish_time");
            info.sourceUrl = jsonObj.getString("url");
            info.fileUrl = jsonObj.getString("file_url");
            info.fileGuid = jsonObj.getString("file_guid");
            info.fileVersion = jsonObj.getInt("file_version");
            info.infoVersion = jsonObj.getInt("info_version");
            info.duration = jsonObj.getInt("length");
            info.isAnswered = jsonObj.getInt("is_answered") != 0;
            info.mWatchState = jsonObj.getString("watch_state");
            info.mIsHomework = jsonObj.getInt("is_jobticket") == 0 ? false : true;
            // Checked with has() so that a missing "type" cannot throw and cut the parse short.
            if (jsonObj.has("type")) {
                info.type = jsonObj.getInt("type");
            }
        } catch (JSONException e) {
            // 记录日志
            Logger.e(Thread.currentThread().getStackTrace()[2].getClassName(), e.toString());
        }
        return info;
    }

    @Override
    public int describeContents() {
        // 0 means the parcelled content contains no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order and widths here define the Parcel layout that the Parcel constructor reads
        // back.
        dest.writeInt(this.id);
        dest.writeInt(this.type);
        dest.writeString(this.lessonId);
        dest.writeString(this.courseId);
        dest.writeInt(this.playlistId);
        dest.writeString(this.name);
        dest.writeString(this.courseName);
        dest.writeInt(this.lessonOrdinal);
        dest.writeString(this.producer);
        dest.writeString(this.sourceUrl);
        dest.writeString(this.fileUrl);
        dest.writeString(this.fileGuid);
        dest.writeInt(this.fileVersion);
        dest.writeInt(this.infoVersion);
        dest.writeString(this.pictureId);
        dest.writeInt(this.duration);
        dest.writeInt(this.questionCount);
        dest.writeByte(this.isPublished ? (byte) 1 : (byte) 0);
        dest.writeString(this.publishDate);
        dest.writeByte(this.isAnswered ? (byte) 1 : (byte) 0);
        dest.writeLong(this.latestLearnTime);
        dest.writeInt(this.mLessonNum);
        dest.writeByte(this.mIsHomework ? (byte) 1 : (byte) 0);
        dest.writeString(this.mWatchState);
        dest.writeInt(this.mRepeatWatch);
    }
}
