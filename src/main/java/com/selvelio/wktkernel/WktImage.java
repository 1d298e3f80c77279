/*
 * Moves images between Android bitmaps and a native image object held by an int handle. SetBitmap
 * caps the size at 1280x720, converts to ARGB_8888 and copies the pixels into the native object.
 * getBitmap asks the native side for pixels only when no bitmap is cached. Dispose or finalize
 * releases the handle, while Detach() hands it away.
 */
package com.selvelio.wktkernel;

import android.graphics.Bitmap;

public class WktImage{

    public int getRef() {
        return ref;
    }
    /**
     * Gives the handle to the caller and clears it, so neither Dispose nor finalize frees it
     * afterwards.
     */
    public int Detach() {
        int _ref = ref;
        ref = 0;
        return _ref;
    }
    public WktImage() {
    }
    public WktImage(int ref) {
        this.ref = ref;
    }

    public WktImage(Bitmap bitmap) {
        SetBitmap(bitmap);
    }

    public static Bitmap OpenFromFile(String fileName) {
        Bitmap bitmap = null;
        // A zero handle means the file gave no image, and the result is null; otherwise the
        // temporary WktImage owns the handle and frees it when finalized.
        int ref = OpenFile(fileName);
        if(ref != 0) {
            WktImage image = new WktImage(ref);
            bitmap = image.getBitmap();
        }
        return bitmap;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        if(ref != 0) {
            Detach(ref);
        }
    }

    public void Dispose() {
        // Zeroing the handle after release keeps finalize from releasing it a second time.
        if(ref != 0) {
            Detach(ref);
            ref = 0;
        }
    }

    public Bitmap getBitmap(){
        if(bitmap == null) {
            // The method returns whatever bitmap holds after the native call, so the result can
            // still be null; once set, the cached bitmap is reused.
            GetBitmapFromRef(ref);
        }
        return bitmap;
    }
    public void SetBitmap(Bitmap bitmap) {

        // 限制图象不能太大，会大量消耗内存
        final int max_width = 1280;
        final int max_height = 720;

        // bitmap must be non-null.
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        Bitmap scaled = bitmap;

        if(w > max_width || h > max_height) {
            float wh = (float) w / h;
            final float max_wh = (float)max_width / max_height;

            // Picks the side that overflows most: 4000x1000 has ratio 4.0, above 1280/720, so it
            // becomes 1280x320; 1000x2000 has ratio 0.5, so it becomes 360x720.
            if(wh > max_wh) {
                w = max_width;
                h = (int) (w / wh);
            } else {
                h = max_height;
                w = (int) (wh * h);
            }

            scaled = Bitmap.createScaledBitmap(bitmap, w, h, true);
        }

        Bitmap.Config pixel_format = bitmap.getConfig();

        Bitmap argb = scaled;

        // A bitmap in another format is copied into a new mutable ARGB_8888 bitmap; ARGB_8888
        // input is used as is.
        if(pixel_format != Bitmap.Config.ARGB_8888) {
            argb = scaled.copy(Bitmap.Config.ARGB_8888, true);
        }

        SetImageRef(argb);

    }

    private native void GetBitmapFromRef(int ref);
    private native void SetImageRef(int ref, int pixelFormat, int width, int height, int pitch, int[] data);
    private native int Attach();
    private native void Detach(int ref);
    private static native int OpenFile(String fileName);


    private void SetImageFromRef(int ref) {
        // Takes over a handle, releasing any previously held one first.
        if(this.ref != 0) {
            Detach(this.ref);
        }
        this.ref = ref;
    }
    private void SetImageNoRef(int pixel_format, int width, int height, int pitch, int[] data) {
        try{
            // Only data, width and height shape the bitmap, always as ARGB_8888; if creation
            // throws, bitmap keeps its earlier value.
            this.bitmap = Bitmap.createBitmap(data, width, height, Bitmap.Config.ARGB_8888);
        } catch(Exception e) {
            // 创建位图可能由于数据出错而失败，就当做读取图片失败吧
        }

    }
    private void SetImageRef(Bitmap bitmap){
        if(ref == 0) {
            ref = Attach();
        }

        // todo: 应该判断pixelFormat，不能像现在这样固定分配

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int pitch = bitmap.getRowBytes();
        int pixel_format = 22;

        // The array stays bounded when the image comes through SetBitmap, which caps it at
        // 1280x720, that is at most 921600 ints.
        int[] data = new int[width * height];
        bitmap.getPixels(data, 0, width, 0, 0, width, height);
        SetImageRef(ref, pixel_format, width, height, pitch, data);

    }

    private int ref;
    private android.graphics.Bitmap bitmap = null;


}
