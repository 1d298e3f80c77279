/*
 * Draws its image clipped to a rounded rectangle by compositing in an offscreen bitmap.
 * onSizeChanged allocates a bitmap and canvas matching the view's size. onDraw paints a filled
 * rounded rect there, draws the source bitmap over it with SRC_IN so only pixels inside the shape
 * survive, and copies the result to the screen. When there is no buffer, or the drawable yields no
 * bitmap, normal ImageView drawing is used.
 */
package com.norsanix.wendaolesson.views.banner.tablet;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.norsanix.wendaolesson.utils.Utils;

/**
 *
 * @Info 自定义圆角 ImageView
 */
public class RoundedImageView extends AppCompatImageView {

    private Bitmap    mInternalBitmap = null;
    private Canvas    mInternalCanvas = null;
    private Paint     mPaint          = new Paint();
    private Xfermode  mXfermode       = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);

    /**
     * Corner radius in pixels; initialize replaces the 40 with the value Utils.getDip returns for
     * 15.
     */
    private int       mRound          = 40;

    private RectF  mRoundRect = new RectF();
    private Rect   mBoundRect = new Rect();

    public RoundedImageView(Context context) {
        super(context);

        initialize();
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initialize();
    }

    public RoundedImageView (Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initialize();
    }

    private void initialize () {
        mRound = Utils.getDip(getResources(), 15);

        mPaint.setAntiAlias(true);
        // Only the alpha of this fill matters: under SRC_IN the image's pixels replace the colour
        // inside the rounded shape.
        mPaint.setColor(0xffff0000);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);

        // Recycles the old buffer before allocating a new one, so a resize does not hold two
        // full-size bitmaps at once.
        if (mInternalBitmap != null) {
            mInternalBitmap.recycle();
            mInternalBitmap = null;
            mInternalCanvas = null;
        }

        mRoundRect.set(0, 0, w, h);
        mBoundRect.set(0, 0, w, h);
        // A zero width or height leaves the buffer null, which sends onDraw to super.onDraw.
        if (w > 0 && h > 0) {
            // ARGB_8888 keeps the alpha channel that SRC_IN needs to cut the corners; at 4 bytes
            // per pixel, a 400x300 view takes 480,000 bytes.
            mInternalBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            mInternalCanvas = new Canvas(mInternalBitmap);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {

        Drawable src = getDrawable();
        Bitmap bitmap = null;
        if (src instanceof  BitmapDrawable) {
            bitmap = ((BitmapDrawable) src).getBitmap();
        }
        else if(src instanceof TransitionDrawable)
        {
            // For a TransitionDrawable, the layer at index 1 is taken and cast to BitmapDrawable.
            BitmapDrawable bd = (BitmapDrawable)((TransitionDrawable) src).getDrawable(1);
            bitmap = bd.getBitmap();
        }

        if (mInternalBitmap != null && bitmap != null) {
            // The rounded rect is drawn with the paint's current xfermode and becomes the
            // destination that masks the bitmap draw below.
            mInternalCanvas.drawRoundRect(mRoundRect, mRound, mRound, mPaint);
            mPaint.setXfermode(mXfermode);
            // A null source rect scales the whole bitmap into mBoundRect, stretching it to the
            // view's size whatever the scaleType.
            mInternalCanvas.drawBitmap(bitmap, null, mBoundRect, mPaint);
            canvas.drawBitmap(mInternalBitmap, 0, 0, null);
        }
        else {
            super.onDraw(canvas);
        }
    }


}
