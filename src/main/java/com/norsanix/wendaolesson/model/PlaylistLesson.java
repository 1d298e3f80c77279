/*
 * Table row type whose annotated fields map to columns, pairing an int playlist id with a string
 * lesson id under an int primary key.
 */
package com.norsanix.wendaolesson.model;

import com.norsanix.wendaolesson.database.annotation.TableColumn;
import com.norsanix.wendaolesson.database.annotation.TableName;

@TableName
public class PlaylistLesson {

    public PlaylistLesson() {}

    @TableColumn(primaryKey = true)
    public int id;
    @TableColumn
    public int playlistId;
    @TableColumn
    public String lessonId;
}
