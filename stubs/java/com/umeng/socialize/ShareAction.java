// Stand-in for the Umeng share SDK's ShareAction (share service), written from this app's
// callers. Nothing is shared: share() keeps what it was given for a test to read and reports
// "cancelled" to the callback, on the main thread.
package com.umeng.socialize;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

public class ShareAction {
    private SHARE_MEDIA mPlatform;
    private UMShareListener mCallback;
    private String mTitle;
    private String mText;
    private String mTargetUrl;
    private UMImage mMedia;
    private static String sLastShare;

    public ShareAction(Activity activity) {
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        mPlatform = platform;
        return this;
    }

    public ShareAction setCallback(UMShareListener callback) {
        mCallback = callback;
        return this;
    }

    public ShareAction withTitle(String title) {
        mTitle = title;
        return this;
    }

    public ShareAction withText(String text) {
        mText = text;
        return this;
    }

    public ShareAction withTargetUrl(String url) {
        mTargetUrl = url;
        return this;
    }

    public ShareAction withMedia(UMImage media) {
        mMedia = media;
        return this;
    }

    /** For tests only: "platform|title|text|target url" of the last share, or null. */
    public static String lastShareForTest() {
        return sLastShare;
    }

    public void share() {
        sLastShare = mPlatform + "|" + mTitle + "|" + mText + "|" + mTargetUrl;
        UMShareListener callback = mCallback;
        SHARE_MEDIA platform = mPlatform;
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(() -> callback.onCancel(platform));
        }
    }
}
