/*
 * Displays WK frames through an inner SurfaceView that fills this layout. The surface paints the
 * static MCWkPlayer.sFrameBuffer, scaled to the surface size, whenever updateFrame is called or
 * the surface changes size. cleanFrame paints the surface black after playback. Clicks on the
 * surface are forwarded to this layout's own click handling.
 */
package com.norsanix.wendaolesson.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class WKPlayerView extends FrameLayout {

    private PlayerViewImpl   mPlayerImpl;
    /**
     * Destination rectangle for scaled frames; it stays empty until surfaceChanged sets it to the
     * surface size.
     */
    private final Rect       mFrameRect = new Rect();

    public WKPlayerView(Context context) {
        super(context);
        init(context);
    }

    public WKPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context){
        mPlayerImpl = new PlayerViewImpl(context);
        mPlayerImpl.setClickable(true);
        // The clickable child receives the touch, so performClick passes it on to click listeners
        // set on WKPlayerView.
        mPlayerImpl.setOnClickListener(v -> performClick());
        LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        addView(mPlayerImpl, layoutParams);
    }

    //获取bitmap 重画
    public void updateFrame() {
        // Nothing is drawn until a WK init has created the shared buffer.
        if (MCWkPlayer.sFrameBuffer != null) {
            mPlayerImpl.drawFrame(MCWkPlayer.sFrameBuffer);
        }
    }

    //播放结束后清除图片
    public void cleanFrame(){
        mPlayerImpl.cleanFrame();
    }

    private class PlayerViewImpl extends SurfaceView implements SurfaceHolder.Callback{

        private SurfaceHolder mSurfaceHolder = null;

        PlayerViewImpl(Context context) {
            super(context);
            init();
        }

        private void init() {
            mSurfaceHolder = getHolder();
            mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_HARDWARE);
            mSurfaceHolder.addCallback(this);  //设置回调
            setBackgroundColor(Color.BLACK);
            setFocusable(true);
        }

        void drawFrame(Bitmap bmp) {
            // Removes the black background set in init, since a view background is drawn over the
            // surface's content.
            setBackgroundColor(Color.TRANSPARENT);
            if(bmp != null && WKPlayerView.this.mFrameRect != null){
                // lockCanvas returns null while the surface is unavailable, and the frame is then
                // skipped.
                Canvas canvas = mSurfaceHolder.lockCanvas();
                if (canvas != null){
                    // The whole buffer is scaled into the surface, e.g. a 1920×1080 buffer into a
                    // 1280×720 surface.
                    canvas.drawBitmap(bmp, null, WKPlayerView.this.mFrameRect, null);
                    mSurfaceHolder.unlockCanvasAndPost(canvas);
                }
            }
        }

        void cleanFrame(){
            Canvas canvas = mSurfaceHolder.lockCanvas(null);
            if (canvas != null){
                canvas.drawColor(Color.BLACK);
                mSurfaceHolder.unlockCanvasAndPost(canvas);
            }
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            mSurfaceHolder = holder;
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            // Redraws at once, so the last frame reappears at the new size.
            WKPlayerView.this.mFrameRect.set(0,0,width,height);
            WKPlayerView.this.updateFrame();
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
        }
    }
}
