/*
 * Stores one course id, lesson id and latestLearnTime row, with id marked as the table's primary
 * key, and lets that row be passed through a Parcel.
 */
package com.norsanix.wendaolesson.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.norsanix.wendaolesson.database.annotation.TableColumn;
import com.norsanix.wendaolesson.database.annotation.TableName;

/**
 * 已看课程信息<br>
 * 
 * @category 已看课程记录的数据实体
 * 
 */
@TableName
public final class WatchInfo implements Parcelable {
    @TableColumn(primaryKey = true)
    public int id;
    @TableColumn
    public String courseId;
    @TableColumn
    public String lessonId;
    /**
     * A long value. No unit for it is stated in this file.
     */
    @TableColumn
    public long latestLearnTime;

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes id, courseId, lessonId and latestLearnTime in the order createFromParcel reads them.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(courseId);
        dest.writeString(lessonId);
        dest.writeLong(latestLearnTime);
    }

    public static final Parcelable.Creator<WatchInfo> CREATOR = new Parcelable.Creator<WatchInfo>() {

        @Override
        public WatchInfo[] newArray(int size) {
            return new WatchInfo[size];
        }

        // Fills the public fields of a default instance in the order writeToParcel used. A change
        // of order in one place must be made in the other.
        @Override
        public WatchInfo createFromParcel(Parcel source) {
            WatchInfo watchInfo = new WatchInfo();
            watchInfo.id = source.readInt();
            watchInfo.courseId = source.readString();
            watchInfo.lessonId = source.readString();
            watchInfo.latestLearnTime = source.readLong();
            return watchInfo;
        }
    };
}
