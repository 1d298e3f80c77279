/*
 * Points gift tied to a course, stored through the table annotations and built from a JSON object
 * by fromJSON. Two status codes are kept: giftStatus from "is_normal" and timeStatus from
 * "is_expire". An expired timeStatus overrides giftStatus.
 */
package com.norsanix.wendaolesson.model;

import com.norsanix.wendaolesson.database.annotation.TableColumn;
import com.norsanix.wendaolesson.database.annotation.TableName;
import com.norsanix.wendaolesson.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 课程积分，用于缓存
 */
@TableName
public final class CoursePoints {
    /**
     * Values of giftStatus, in the order listed in its comment: redeemable, redeemed, no
     * entitlement, not started, expired.
     */
    public static final int POINTS_STATUS_NORMAL = 0;
    public static final int POINTS_STATUS_EXCHANGED = 1;
    public static final int POINTS_STATUS_WITHOUT = 2;
    public static final int POINTS_STATUS_NO_START = 3;
    public static final int POINTS_STATUS_EXPIRED = 4;

    /**
     * 课程id
     */
    @TableColumn
    public String courseId;

    /**
     * 在缓存中的唯一id值（主键）
     */
    @TableColumn(primaryKey = true)
    public int id;

    /**
     * points id 字符串形式
     */
    @TableColumn
    public String pointId;


    /**
     * 课程名称
     */
    @TableColumn
    public String name;

    /**
     * 课程图片，大图
     */
    @TableColumn
    public String pictureId;

    /**
     * 课程原始价格（折扣价）
     */
    @TableColumn
    public float price;

    /**
     * 开始时间
     */
    @TableColumn
    public long startTime;

    /**
     * 结束时间
     */
    @TableColumn
    public long endTime;

    /**
     * 礼品状态，取值：可兑换、已兑换、无该权利、未开始、已过期
     */
    @TableColumn
    public int giftStatus;

    /**
     * Filled from the optional "is_expire" key and stays 0 (TIME_STATUS_FOREVER) when it is
     * absent. Takes the TIME_STATUS_* values below.
     */
    @TableColumn
    public int timeStatus;

    /**
     * The numbers do not follow the order of the names: EXPIRING is 1 and NORMAL is 2.
     */
    public static final int TIME_STATUS_FOREVER = 0;
    public static final int TIME_STATUS_NORMAL = 2;
    public static final int TIME_STATUS_EXPIRING = 1;
    public static final int TIME_STATUS_EXPIRED = 3;

    /**
     * 所需积分
     */
    @TableColumn
    public int points;


    /**
     * Every key except "is_expire" is required. A missing one throws JSONException, which is
     * logged, and fields read before it stay set on the returned object.
     */
    public static CoursePoints fromJSON(JSONObject json) {
        CoursePoints pointGiven = new CoursePoints();
        try {
            pointGiven.pointId = json.getString("id");
            pointGiven.name = json.getString("name");
            pointGiven.courseId = json.getString("cour_id");
            pointGiven.pictureId = json.getString("pix_id");
            pointGiven.price = (float) json.getDouble("price");
            pointGiven.startTime = json.getLong("starttime");
            pointGiven.endTime = json.getLong("endtime");
            pointGiven.giftStatus = json.getInt("is_normal");
            pointGiven.points = json.getInt("points");
            if (json.has("is_expire")) {
                pointGiven.timeStatus = json.getInt("is_expire");
                // Example: "is_normal" 0 with "is_expire" 3 gives giftStatus 4
                // (POINTS_STATUS_EXPIRED), whatever the gift state was.
                if (pointGiven.timeStatus == TIME_STATUS_EXPIRED) {
                    pointGiven.giftStatus = POINTS_STATUS_EXPIRED;
                }
            }
        } catch (JSONException e) {
            Logger.e(Thread.currentThread().getStackTrace()[2].getClassName(), e.toString());
        }

        return pointGiven;
    }
}
