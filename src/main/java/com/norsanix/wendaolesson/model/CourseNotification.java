/*
 * Course notice holding a creation time and content text, stored through the table annotations and
 * built from a JSON object by fromJSON.
 */
package com.norsanix.wendaolesson.model;

import com.norsanix.wendaolesson.database.annotation.TableColumn;
import com.norsanix.wendaolesson.database.annotation.TableName;
import com.norsanix.wendaolesson.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 课程通知，用于缓存
 */
@TableName
public class CourseNotification {
    /**
     * 在缓存中的唯一id值（主键）
     */
    @TableColumn(primaryKey = true)
    public int id = -1;

    /**
     * 课程id
     */
    @TableColumn
    public String courseId;

    /**
     * 通知创建时间
     */
    @TableColumn
    public String time;

    /**
     * 通知内容
     */
    @TableColumn
    public String content;


    /**
     * Only "time" and "content" are read; courseId is left for the caller to set, and id stays -1.
     * If a key is missing, the error is logged and a partly filled notice is returned.
     */
    public static CourseNotification fromJSON(JSONObject json) {
        CourseNotification notification = new CourseNotification();
        try {
            notification.time = json.getString("time");
            notification.content = json.getString("content");
        } catch (JSONException e) {
            Logger.e(Thread.currentThread().getStackTrace()[2].getClassName(), e.toString());
        }
        return notification;
    }
}
