/*
 * Per-course schedule record holding a schedule id, a course number and a course id, deserialized
 * with Gson and passed between components as a Parcelable. fromEmpty builds a placeholder for a
 * course that has no schedule yet. The Parcel constructor must read fields in the same order
 * writeToParcel writes them.
 */
package com.norsanix.wendaolesson.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * 课程计划，用于记录自增课时
 */
public final class CourseSchedule implements Parcelable {
    private static final int COURSE_NUMBER_ALL = -1;

    @SerializedName("schedule_id")
    public String mScheduleId;

    @SerializedName("course_number")
    public int mCourseNumber = 0;

    @SerializedName("cour_id")
    public String mCourseId;


    public CourseSchedule() {

    }

    /**
     * Gson keeps the initializer value for keys the JSON lacks, so a missing "course_number" stays
     * 0.
     */
    public static CourseSchedule fromGson(String json) {
        return new Gson().fromJson(json, CourseSchedule.class);
    }

    /**
     * Placeholder: an empty schedule id and a course number of 0, with only the course id set.
     */
    public static CourseSchedule fromEmpty(String courseId) {
        CourseSchedule schedule = new CourseSchedule();
        schedule.mCourseNumber = 0;
        schedule.mCourseId = courseId;
        schedule.mScheduleId = "";
        return schedule;
    }

    /**
     * Reads in the order writeToParcel writes: schedule id, then number, then course id.
     */
    public CourseSchedule(Parcel in) {
        mScheduleId = in.readString();
        mCourseNumber = in.readInt();
        mCourseId = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mScheduleId);
        dest.writeInt(mCourseNumber);
        dest.writeString(mCourseId);
    }

    public static final Creator<CourseSchedule> CREATOR = new Creator<CourseSchedule>() {
        @Override
        public CourseSchedule createFromParcel(Parcel in) {
            return new CourseSchedule(in);
        }

        @Override
        public CourseSchedule[] newArray(int size) {
            return new CourseSchedule[size];
        }
    };
}
