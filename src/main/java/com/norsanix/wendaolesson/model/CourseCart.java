/*
 * Describes a shopping-cart entry that can be stored through the table annotations and built from
 * a server JSON object. fromJSON copies the cart id, name, course id, picture id and both prices.
 */
package com.norsanix.wendaolesson.model;

import com.norsanix.wendaolesson.database.annotation.TableColumn;
import com.norsanix.wendaolesson.database.annotation.TableName;
import com.norsanix.wendaolesson.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

@TableName
public final class CourseCart{

    @TableColumn(primaryKey = true)
    public int id;
    @TableColumn
    public String pictureId;
    @TableColumn
    public String name;
    @TableColumn
    public float price1;
    @TableColumn
    public float price2;
    @TableColumn
    public String courseId;
    @TableColumn
    public String cartId;

    /**
     * The JSON "id" key fills courseId, not the primary key id, which stays 0. Prices arrive as
     * doubles and are narrowed to float. The first missing key stops parsing and the partly filled
     * object is still returned.
     */
    public static CourseCart fromJSON(JSONObject json) {
        CourseCart course = new CourseCart();
        try {
            course.cartId = json.getString("cartId");
            course.name = json.getString("name");
            course.courseId = json.getString("id");
            course.pictureId = json.getString("pix_id");
            course.price1 = (float) json.getDouble("price1");
            course.price2 = (float) json.getDouble("price2");
        } catch (JSONException e) {
            Logger.e(Thread.currentThread().getStackTrace()[2].getClassName(),
                    e.toString());
        }
        return course;
    }
}
