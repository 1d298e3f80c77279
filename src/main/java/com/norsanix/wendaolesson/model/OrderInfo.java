/*
 * Order record stored as a table row and built from server JSON by fromJSON. Besides the raw
 * server fields, it derives isPurchased and isOver from the numeric status code.
 */
package com.norsanix.wendaolesson.model;

import com.norsanix.wendaolesson.database.annotation.TableColumn;
import com.norsanix.wendaolesson.database.annotation.TableName;
import com.norsanix.wendaolesson.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

@TableName
public class OrderInfo {
    /**
     * Status codes compared in fromJSON; isSale is never assigned there and keeps false.
     */
    public static final int STATUS_CANCELED = 0;
    public static final int STATUS_NOT_PAY  = 10;
    public static final int STATUS_PAYED    = 30;
    public static final int STATUS_FINISHED = 40;

    /**
     * -1 until set elsewhere; fromJSON does not touch it.
     */
    @TableColumn(primaryKey = true)
    public int     id         = -1;

    //COLUMN order_id                   账单ID
    @TableColumn
    public String orderId;

    //COLUMN order_no                    商户单号
    @TableColumn
    public String orderNumber;

    //COLUMN is_new                     是否是新账单
    @TableColumn
    public boolean isNew;

    //COLUMN pay_channel                支付方式
    @TableColumn
    public String payChannel;

    //COLUMN cour_list                  商品信息
    @TableColumn
    public String courseList;

    //COLUMN pay_time                   支付时间
    @TableColumn
    public String payTime;

    //COLUMN order_time                 下单时间
    @TableColumn
    public String orderTime;

    //COLUMN bought_time                 购买时间
    @TableColumn
    public String boughtTime;

    //COLUMN status                     账单状态
    @TableColumn
    public int     state;

    //COLUMN isfinish                   账单是否已结束
    @TableColumn
    public boolean isFinished;

    //COLUMN payment_number              账单的唯一标识码
    @TableColumn
    public String paymentNumber;

    @TableColumn
    public boolean isPurchased;

    @TableColumn
    public boolean isSale;

    @TableColumn
    public boolean isOver;

    public static OrderInfo fromJSON(JSONObject obj) {
        OrderInfo order = new OrderInfo();
        try {
            order.orderId = obj.getString("order_id");
            order.orderNumber = obj.getString("order_no");
            order.isNew = obj.getInt("is_new") == 0 ? false : true;
            order.payChannel = obj.getString("pay_channel");
            // The course array is kept as its JSON text so it fits one string column; a non-array
            // value throws JSONException.
            order.courseList = obj.getJSONArray("cour_list").toString();
            order.payTime = obj.getString("pay_time");
            order.orderTime = obj.getString("order_time");
            order.boughtTime = obj.getString("bought_time");
            order.state = obj.getInt("status");
            order.isFinished = obj.getInt("isfinish") == 0 ? false : true;
            // Derived from state alone: 30 gives isPurchased true and isOver false, 40 gives the
            // reverse, and 0 or 10 leave both false, whatever isfinish says.
            order.isPurchased = order.state == OrderInfo.STATUS_PAYED;
            order.isOver = order.state == OrderInfo.STATUS_FINISHED;
            order.paymentNumber = obj.getString("payment_number");
        } catch (JSONException e) {
            // Fields after the failing key keep their defaults. For example, a missing "status"
            // leaves state 0, which equals STATUS_CANCELED, both derived flags false and
            // paymentNumber null.
            Logger.e(Thread.currentThread().getStackTrace()[2].getClassName(), e.toString());
        }

        return order;
    }
}
