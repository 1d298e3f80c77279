/*
 * Supplies the cards for a Gallery carousel from a list of Advertise items. Each card is inflated
 * from a layout and, if setCardSize gave a non-zero size, is sized to it. It is then filled with
 * the ad's title and an image that Glide loads from the advertise base string plus the picture
 * name. setData and setCardSize only store values, so callers set them before the Gallery asks for
 * views.
 */
package com.norsanix.wendaolesson.views.banner.tablet;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.model.Advertise;
import com.norsanix.wendaolesson.model.ServerInfo;

import java.util.List;

/**
 * CoverFlowAdapter
 */

public class CoverFlowAdapter extends BaseAdapter {

    private final Context mContext;
    /**
     * Stays null until setData is called; getCount then reports 0, so no card is requested.
     */
    private List<Advertise> mData = null;
    private LayoutInflater mInflater = null;
    private int mWidth = 0;
    private int mHeight = 0;

    public CoverFlowAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    public void setData(List<Advertise> data) {
        mData = data;
    }

    /**
     * The size only applies to cards inflated after this call, because recycled convertViews keep
     * the params they were created with.
     */
    public void setCardSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    @Override
    public int getCount() {
        return null == mData ? 0 : mData.size();
    }

    @Override
    public Advertise getItem(int position) {
        return null == mData ? null : mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Items carry no stable id: every position returns 0.
        return 0;
    }

    /**
     * Caches the two child lookups on each card so a recycled view skips findViewById.
     */
    private static class ViewHolder {
        ImageView background;
        TextView title;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        if (null == convertView) {
            convertView = mInflater.inflate(
                    R.layout.coverflow_item, parent, false);
            // A zero width or height keeps the layout's own params. Otherwise the card gets an
            // exact pixel size through Gallery.LayoutParams, the params type the Gallery parent
            // uses.
            if (0 != mWidth && 0 != mHeight) {
                Gallery.LayoutParams lp = new Gallery.LayoutParams(mWidth, mHeight);

                convertView.setLayoutParams(lp);
            }
            holder = new ViewHolder();
            holder.background = (ImageView) convertView.findViewById(R.id.image_banner);
            holder.title = (TextView) convertView.findViewById(R.id.tv_banner_title);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Advertise ad = mData.get(position);
        holder.title.setText(ad.title);
        // The URL is the base string concatenated with the picture name. The placeholder shows
        // until the load completes, and skipMemoryCache stops Glide from serving the image from
        // its in-memory cache.
        Glide.with(mContext).load(ServerInfo.sAdvertiseBase + ad.pictureName)
                .placeholder(R.drawable.course_default_banner)
                .crossFade()
                .skipMemoryCache(true)
                .into(holder.background);

        return convertView;
    }


}
