package com.norsanix.wendaolesson.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.norsanix.wendaolesson.R;

/**
 * A row of five stars showing a rating. While clickable (the default, unless the layout sets
 * android:clickable="false") a touch sets the rating from the touched star and reports it to the
 * OnRatingChangeListener; when not clickable it only shows the rating. With halfStar(true) the
 * rating moves in steps of 0.5, otherwise in whole stars.
 */
public class RatingBar extends View {

    private static final int STAR_COUNT = 5;
    private static final float DEFAULT_STAR_SIZE_DIP = 20.0f;
    private static final float STAR_SPACE_DIP = 3.0f;

    private Drawable mStarNormal;
    private Drawable mStarSelected;
    private int mStarSize;
    private int mSpace;
    private float mStar = 0;
    private boolean mHalfStar = false;
    private OnRatingChangeListener mListener;

    public RatingBar(Context context) {
        this(context, null);
    }

    public RatingBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RatingBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.clickable });
        setClickable(a.getBoolean(0, true));
        a.recycle();

        float density = getResources().getDisplayMetrics().density;
        mSpace = Math.round(STAR_SPACE_DIP * density);
        mStarNormal = ContextCompat.getDrawable(context, R.drawable.ic_star_normal);
        mStarSelected = ContextCompat.getDrawable(context, R.drawable.ic_star_selected);
        mStarSize = mStarNormal.getIntrinsicWidth();
        if (mStarSize <= 0) {
            mStarSize = Math.round(DEFAULT_STAR_SIZE_DIP * density);
        }
    }

    /**
     * Whether the rating moves in half stars.
     */
    public void halfStar(boolean half) {
        mHalfStar = half;
        invalidate();
    }

    /**
     * Shows the rating, rounded to the nearest half star when halfStar is on and to the nearest
     * whole star otherwise. The listener is not called.
     */
    public void setStar(float star) {
        mStar = star;
        invalidate();
    }

    public void setOnRatingChangeListener(OnRatingChangeListener listener) {
        mListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getPaddingLeft() + getPaddingRight() + mStarSize * STAR_COUNT
                + mSpace * (STAR_COUNT - 1);
        int height = getPaddingTop() + getPaddingBottom() + mStarSize;
        setMeasuredDimension(resolveSize(width, widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    /**
     * Size of one drawn star: the inner height, made smaller when five stars would not fit the
     * inner width.
     */
    private int getDrawSize() {
        int innerWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int innerHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        int size = innerHeight;
        int fitWidth = (innerWidth - mSpace * (STAR_COUNT - 1)) / STAR_COUNT;
        if (fitWidth < size) {
            size = fitWidth;
        }
        return size < 0 ? 0 : size;
    }

    private float getShownStar() {
        if (mHalfStar) {
            return Math.round(mStar * 2) / 2.0f;
        }
        return Math.round(mStar);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int size = getDrawSize();
        float shown = getShownStar();
        int top = getPaddingTop();
        for (int i = 0; i < STAR_COUNT; i++) {
            int left = getPaddingLeft() + (size + mSpace) * i;
            mStarNormal.setBounds(left, top, left + size, top + size);
            mStarNormal.draw(canvas);
            float fill = shown - i;
            if (fill <= 0) {
                continue;
            }
            mStarSelected.setBounds(left, top, left + size, top + size);
            if (fill >= 1) {
                mStarSelected.draw(canvas);
            } else {
                // A half star: only the left part of the selected star is drawn.
                canvas.save();
                canvas.clipRect(left, top, left + size * fill, top + size);
                mStarSelected.draw(canvas);
                canvas.restore();
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isClickable()) {
            return super.onTouchEvent(event);
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                int size = getDrawSize();
                if (size > 0) {
                    float star = starAt(event.getX(), size);
                    if (star != mStar) {
                        mStar = star;
                        invalidate();
                        if (mListener != null) {
                            mListener.onRatingChange(star);
                        }
                    }
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * The rating for a touch at x: the touched star counts in full, or by halves with halfStar on.
     * A touch left of the first star gives 0, right of the last gives 5.
     */
    private float starAt(float x, int size) {
        float position = x - getPaddingLeft();
        int index = (int) (position / (size + mSpace));
        float inStar = (position - index * (size + mSpace)) / size;
        if (inStar > 1) {
            inStar = 1;
        }
        float star = index + inStar;
        if (mHalfStar) {
            star = (float) Math.ceil(star * 2) / 2.0f;
        } else {
            star = (float) Math.ceil(star);
        }
        if (star < 0) {
            star = 0;
        } else if (star > STAR_COUNT) {
            star = STAR_COUNT;
        }
        return star;
    }

    public interface OnRatingChangeListener {
        void onRatingChange(float ratingCount);
    }
}
