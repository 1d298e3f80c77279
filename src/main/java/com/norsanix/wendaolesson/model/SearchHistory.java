/*
 * Table row holding a search key and a long time, with an int primary key whose default is -1.
 */
package com.norsanix.wendaolesson.model;

import com.norsanix.wendaolesson.database.annotation.TableColumn;
import com.norsanix.wendaolesson.database.annotation.TableName;

@TableName
public class SearchHistory {

    @TableColumn(primaryKey = true)
    public int id = -1;

    @TableColumn
    public String key;

    @TableColumn
    public long time;

    public SearchHistory() {}

    public SearchHistory(String k, long t) {
        key = k;
        time = t;
    }

    @Override
    public String toString() {
        // Appending "" turns a null key into the text "null".
        return key + "";
    }
}
