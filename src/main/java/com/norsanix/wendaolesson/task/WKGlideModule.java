/*
 * Configures Glide to decode bitmaps as RGB_565, to keep a memory cache sized to an eighth of the
 * maximum heap, and to keep a 100 MB disk cache in the directory returned by
 * Utils.getImageCache().
 */
package com.norsanix.wendaolesson.task;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.cache.DiskLruCacheFactory;
import com.bumptech.glide.load.engine.cache.LruResourceCache;
import com.bumptech.glide.module.GlideModule;
import com.norsanix.wendaolesson.utils.Utils;
import com.norsanix.wendaolesson.utils.WKConst;

import java.io.File;

public class WKGlideModule implements GlideModule {
    /**
     * In bytes; with a 256 MB maximum heap this gives 32 MB.
     */
    private static final int MEMORY_MAX_SPACE = (int) (Runtime.getRuntime().maxMemory() / 8);
    /**
     * 100 × 1024 × 1024 bytes.
     */
    int mCacheSize100MegaBytes = 104857600;

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        // RGB_565 uses 2 bytes per pixel instead of 4 and has no alpha channel.
        builder.setDecodeFormat(DecodeFormat.PREFER_RGB_565);
        builder.setMemoryCache(new LruResourceCache(MEMORY_MAX_SPACE));
        builder.setDiskCache(new DiskLruCacheFactory( Utils.getImageCache().getAbsolutePath(), mCacheSize100MegaBytes));
    }

    /**
     * Builds WORKSPACE/glideCache, creating it if absent, and returns its absolute path.
     */
    private String getDiskFileString() {
        File workspaceDir = new File(WKConst.WORKSPACE);
        File cacheDir = new File(workspaceDir, "glideCache");
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        return cacheDir.getAbsolutePath();
    }

    /**
     * No custom components are registered.
     */
    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
