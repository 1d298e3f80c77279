/*
 * Backs a list of VIP price plans, inflating item_vip_set rows and reusing their views through
 * ViewHolder tags. Each row shows the plan's name and price plus an info line built from its valid
 * days and discount rate. One selected position and a color scheme (TYPE_VIP or TYPE_CUSTOMER)
 * decide the divider color and the highlight of the selected row. setData and setItemSelected
 * refresh the list.
 */
package com.norsanix.wendaolesson.views;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.model.VipPriceInfo;

import java.util.List;

/**
 * Des：VIP列表adapter
 */
public class VipListAdapter extends BaseAdapter {
    public static final int TYPE_VIP = 0;
    public static final int TYPE_CUSTOMER = 1;
    private List<VipPriceInfo.DataEntity> mData;
    private Context mContext;
    /**
     * -1 leaves every row without a highlight.
     */
    private int mSelectIndex = -1;
    private int selectColorType = TYPE_CUSTOMER;


    public VipListAdapter(List<VipPriceInfo.DataEntity> data, Context context) {
        mData = data;
        mContext = context;
    }

    public void setData(VipPriceInfo vipPriceInfo) {
        mData = vipPriceInfo.getData();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    /**
     * 设置选中项
     */
    public void setItemSelected(int position) {
        mSelectIndex = position;
        notifyDataSetChanged();
    }

    /**
     * Does not call notifyDataSetChanged; the new colors appear when rows are next bound.
     */
    public void setItemBackColorType(int type) {
        selectColorType = type;
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        VipPriceInfo.DataEntity dataEntity = mData.get(position);

        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_vip_set, parent, false);
            holder = new ViewHolder();
            holder.mTvSetName = (TextView) convertView.findViewById(R.id.tv_vip_set_name);
            holder.mTvSetInfo = (TextView) convertView.findViewById(R.id.tv_vip_set_info);
            holder.mTvSetPrice = (TextView) convertView.findViewById(R.id.tv_vip_set_price);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Looked up on every bind rather than kept in the holder.
        TextView tvSetRecommend = (TextView) convertView.findViewById(R.id.tv_vip_recommend);

        if (dataEntity != null) {
            String notice;
            // A rate of exactly "10.0" or "0.0" shows only the day count; otherwise, for example,
            // 30 days at rate 8.5 gives the days text, a comma, then 8.5 and the discount label.
            if ("10.0".equals(dataEntity.getRate()) || "0.0".equals(dataEntity.getRate())) {
                notice = dataEntity.getValidDate() + mContext.getString(R.string.str_days);
            } else {
                notice = dataEntity.getValidDate() + mContext.getString(R.string.str_days)
                        + "," + dataEntity.getRate() + mContext.getString(R.string.str_discount);
            }
            holder.mTvSetInfo.setText(notice);
            holder.mTvSetName.setText(dataEntity.getDescription());
            holder.mTvSetPrice.setText(dataEntity.getPrice());
        }


        // Only the first row shows the recommend badge.
        tvSetRecommend.setVisibility(position == 0 ? View.VISIBLE : View.GONE);

        convertView.findViewById(R.id.view_vip_divider).setBackgroundColor(selectColorType == TYPE_VIP ? ContextCompat.getColor(mContext, R.color.color_vip_item_back)
                : ContextCompat.getColor(mContext, R.color.color_divider_yellow));
        if (position == mSelectIndex) {
            convertView.setBackgroundColor(selectColorType == TYPE_VIP ? ContextCompat.getColor(mContext, R.color.color_vip_item_back)
                    : ContextCompat.getColor(mContext, R.color.color_vip_item_back_yellow));

        } else {
            // Recycled rows can still carry an earlier highlight, so unselected rows are
            // explicitly cleared to transparent.
            convertView.setBackgroundColor(0x00000000);
        }
        return convertView;
    }


    /**
     * Caches the three text views found at inflation so reused rows skip the findViewById calls.
     */
    class ViewHolder {
        TextView mTvSetName, mTvSetPrice, mTvSetInfo;
    }
}
