/*
 * Vertical slider drawn from three optional drawables: a centered track, a progress fill rising
 * from the bottom, and a thumb placed at the fill's top edge. Progress runs from 0 to mMaxValue
 * and maps onto the height between the paddings. A drag must start on the thumb; TouchHelper keeps
 * the touch-down position and progress, and each move sets progress relative to them through
 * setProgress. setProgress clamps the value, redraws, and notifies the listener only when the
 * value really changes.
 */
package com.norsanix.wendaolesson.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.norsanix.wendaolesson.R;

/**
 * Des：自定义垂直滑动SeekBar
 */
public class VerticalSeekBar extends View {
    // xml设置进度条样式============
    private int mProgressSize = 5;
    private int mMaxValue = 100;
    private Drawable mThumb, mDrawableProgress, mDrawableBackground;

    // view持有============
    private int mProgress = 0;
    private OnSeekChangedListener mListener;

    private TouchHelper mTouch = new TouchHelper();

    public VerticalSeekBar(Context context) {
        super(context);
        initialize();
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        parseAttribute(context, attrs);
        initialize();
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        parseAttribute(context, attrs);
        initialize();
    }

    private void initialize() {
        setClickable(true);
    }

    private void parseAttribute(Context context, AttributeSet attrs) {
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.VerticalSeekBar);
        mThumb = array.getDrawable(R.styleable.VerticalSeekBar_seekThumb);
        mMaxValue = array.getInt(R.styleable.VerticalSeekBar_seekMaxValue, 100);
        mProgressSize = array.getDimensionPixelSize(R.styleable.VerticalSeekBar_seekProgressSize, 5);
        mDrawableProgress = array.getDrawable(R.styleable.VerticalSeekBar_seekProgressDrawable);
        mDrawableBackground = array.getDrawable(R.styleable.VerticalSeekBar_seekBackgroundDrawable);
        array.recycle();//释放
    }

    /**
     * The width is forced to the thumb's intrinsic width so the thumb, drawn from x 0 to thumbW,
     * fills the view; the height spec passes through unchanged.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        /**
         * 第一个参数是要测量的宽度
         * 第二个参数是要测量的高度
         */
        super.onMeasure(
                mThumb != null ?
                        MeasureSpec.makeMeasureSpec(mThumb.getIntrinsicWidth(), MeasureSpec.EXACTLY)
                        : widthMeasureSpec,
                heightMeasureSpec
        );
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        int paddingTop = getPaddingTop();
        int paddingBottom = getPaddingBottom();
        int sizeH = h - paddingTop - paddingBottom;

        // 绘制背景进度条
        if (mDrawableBackground != null) {
            // The track is centered horizontally, e.g. width 40 with mProgressSize 6 gives left 17
            // and right 23.
            mDrawableBackground.setBounds((w - mProgressSize) / 2, paddingTop,
                    (w - mProgressSize) / 2 + mProgressSize, h - paddingBottom);
            mDrawableBackground.draw(canvas);
        }

        // 计算进度值在画布高度中的像素位置（进度值 点在进度条的高度）
        int size = Math.round((float) (mProgress * sizeH) / mMaxValue);
        int top = h - paddingBottom - size;//因为从上往下是越来越小
        if (mDrawableProgress != null) {//绘制当前进度条
            mDrawableProgress.setBounds((w - mProgressSize) / 2, top,
                    (w - mProgressSize) / 2 + mProgressSize, h - paddingBottom);
            mDrawableProgress.draw(canvas);
        }

        // 绘制可拖动按钮---挂在指示器上
        if (mThumb != null) {
            int thumbW = mThumb.getIntrinsicWidth();
            int thumbH = mThumb.getIntrinsicHeight();
            // The thumb is centered vertically on the fill's top edge, so at 0 or max it overhangs
            // the padded area by half its height.
            mThumb.setBounds(0, top - thumbH / 2, thumbW, thumbH / 2 + top);
            mThumb.draw(canvas);
        }
    }

    /**
     * change max
     *
     * @param max max
     */
    public void setMax(int max) {
        // Resets progress to 0 directly, bypassing setProgress, so the listener is not called.
        mMaxValue = max;
        mProgress = 0;
        invalidate();
    }

    public int getMax() {
        return mMaxValue;
    }

    /**
     * change current progress with callback
     *
     * @param progress progress
     */
    public void setProgress(int progress) {
        // Clamps into [0, mMaxValue] before comparing, so out-of-range input never reaches
        // mProgress.
        progress = progress < 0 ? 0 : (progress > mMaxValue ? mMaxValue : progress);
        boolean changed = progress != mProgress;
        mProgress = progress;
        if (changed) {
            invalidate();
            if (mListener != null) {
                mListener.onProgress(mProgress);
            }
        }
    }

    public int getProgress() {
        return mProgress;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        /**
         * MotionEvent.ACTION_DOWN; 手指第一次落到屏幕上的事件
         * MotionEvent.ACTION_MOVE;  手指在屏幕上移动
         * MotionEvent.ACTION_CANCEL; 系统接管事件触发
         * MotionEvent.ACTION_UP;   手指离开屏幕时会触发
         */

        if (isEnabled()) { // 是否可用滑动
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // A drag starts only when the finger lands inside the thumb bounds set in the
                    // last onDraw.
                    if (mThumb != null && mThumb.getBounds().contains((int) event.getX(), (int) event.getY())) {
                        mTouch.mTouched = true;
                        mTouch.mTouchY = event.getY();
                        mTouch.mOldProgress = mProgress; // 保存当前的progress，用于对比移动距离
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (mTouch.mTouched) {    // 移动距离 => 计算对应的progress
                        float distance = mTouch.getDistance(event.getY());
                        // Y grows downward, so the result is subtracted: with padded height 200
                        // and max 100, moving up 50px gives distance -50, progress -25, and a new
                        // value of old + 25.
                        int progress = Math.round(mMaxValue * distance / (getHeight() - getPaddingBottom() - getPaddingTop()));
                        setProgress(Math.round(mTouch.mOldProgress - progress));
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    mTouch.mTouched = false;
                    break;
            }
            // Returning true while enabled keeps the MOVE and UP events coming to this view.
            return true;
        }
        return false;
    }

    /**
     * touch helper
     */
    private static class TouchHelper {
        /**
         * Drag state kept from ACTION_DOWN until ACTION_UP or ACTION_CANCEL clears mTouched.
         */
        boolean mTouched = false;
        float mTouchY = 0;
        int mOldProgress;

        float getDistance(float y) {
            return y - mTouchY;
        }
    }

    public void setOnSeekChangedListener(OnSeekChangedListener listener) {
        mListener = listener;
    }

    /**
     * seekbar触摸拖动回调
     */
    public interface OnSeekChangedListener {
        /**
         * Called from setProgress, including during drags, only when the clamped value differs
         * from the previous one.
         */
        void onProgress(int progress);
    }
}
