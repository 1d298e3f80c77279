package com.norsanix.wendaolesson.utils;

import android.content.Context;

/**
 * Screen size and unit conversions. Conversions round to the nearest whole value.
 */
public final class DisplayUtil {

    private DisplayUtil() {
    }

    /**
     * Screen width in pixels.
     */
    public static int getDeviceWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Pixels to sp, using the font scale; for example, 42 px at scale 3 gives 14.
     */
    public static int px2sp(Context context, float pxValue) {
        final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (pxValue / fontScale + 0.5f);
    }

    /**
     * Pixels to dp; for example, 1080 px at density 3 gives 360.
     */
    public static int px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }
}
