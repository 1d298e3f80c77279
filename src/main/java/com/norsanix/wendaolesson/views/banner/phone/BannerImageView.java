package com.norsanix.wendaolesson.views.banner.phone;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.norsanix.wendaolesson.model.Advertise;

/**
 * An ImageView that shows one banner and keeps the Advertise it shows.
 */
public class BannerImageView extends ImageView {

    private Advertise mBanner;

    public BannerImageView(Context context) {
        super(context);
    }

    public BannerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdvertise(Advertise banner) {
        mBanner = banner;
    }

    /**
     * Null until setAdvertise is called.
     */
    public Advertise getBanner() {
        return mBanner;
    }
}
