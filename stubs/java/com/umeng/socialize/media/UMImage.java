// Stand-in for the Umeng share SDK's UMImage (share service): an image to share, given by URL.
// Nothing is downloaded.
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {
    private final String mUrl;

    public UMImage(Context context, String url) {
        mUrl = url;
    }
}
