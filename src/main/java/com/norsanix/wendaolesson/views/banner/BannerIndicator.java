/*
 * Shows a horizontal row of dot views, one per banner, with exactly one dot checked to mark the
 * current position whenever there is at least one dot. setup rebuilds the dots and goes back to
 * the first one. setIndex clamps the position and updates each dot's checked flag, and next and
 * previous step the position with wraparound. Each dot adds state_checked to its drawable state,
 * so its background drawable can change its look.
 */
package com.norsanix.wendaolesson.views.banner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.LinearLayout;

import com.norsanix.wendaolesson.R;

public class BannerIndicator extends LinearLayout{
    private Context mContext;
    private int mCount;
    private int mIndex;
    private int mMargin;
    private int mSize;

    public BannerIndicator(Context context) {
        super(context);
        init(context);
    }

    public BannerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context con) {
        setOrientation(HORIZONTAL);
        mContext = con;
        // The margin is halved because every dot gets it on both sides, so neighbouring dots end
        // up a full dimension apart: for example, 8 px becomes 4 px per side and 8 px between two
        // dots.
        mMargin = getResources().getDimensionPixelSize(R.dimen.ad_indicator_margin);
        mMargin /= 2;
        mSize = getResources().getDimensionPixelSize(R.dimen.ad_indicator_size);
    }

    /**
     * Call this before setIndex, next or previous. With a count of 0 no dots are built and all
     * three calls do nothing.
     */
    public void setup(int count) {
        mCount = count;
        initIndicator();
        setIndex(0);
    }

    private void initIndicator() {
        removeAllViews();
        for(int i=0; i<mCount; i++) {
            CheckableDot dot = new CheckableDot(mContext);
            // Marks the first dot at build time. The setIndex(0) call in setup then applies the
            // same rule to every dot.
            dot.setChecked(i==0);
            dot.setId(0xFF0000+i);
            dot.setBackgroundResource(R.drawable.checkable_ad_indicator);
            LinearLayout.LayoutParams lp = new LayoutParams(mSize, mSize);
            lp.setMargins(mMargin, mMargin, mMargin, mMargin);
            addView(dot, lp);
        }
    }

    /**
     * Out-of-range values are clamped, not wrapped: with 5 dots, 7 becomes 4 and -2 becomes 0. The
     * position is read as the child index, so the children must be exactly the dots that
     * initIndicator added.
     */
    public void setIndex(int index) {
        if (mCount == 0) {
            return;
        }

        mIndex = index;
        if (mIndex < 0) {
            mIndex = 0;
        } else if (mIndex > mCount - 1) {
            mIndex = mCount - 1;
        }
        for (int i=0; i<mCount; i++) {
            Checkable dot = (Checkable) getChildAt(i);
            dot.setChecked(i == mIndex);
        }
    }

    public int getIndex() {
        return mIndex;
    }
    
    /**
     * Wraps to the start: with 3 dots at index 2, the pre-increment gives 3, and 3 % 3 gives 0.
     */
    public void next() {
        if (mCount > 0) {
            setIndex(++mIndex%mCount);
        }
    }
    
    /**
     * Wraps to the end: with 4 dots at index 0, stepping back gives -1, which is reset to 3.
     */
    public void previous() {
        if (mCount > 0) {
            --mIndex;
            if (mIndex < 0) {
                mIndex = mCount-1;
            }
            setIndex(mIndex);
        }
    }
    
    
    /**
     * A plain view that stores its own checked flag and adds state_checked to its drawable state
     * while checked.
     */
    private static class CheckableDot extends View implements Checkable {

        CheckableDot(Context context) {
            super(context);

        }

        private boolean mChecked = false;

        @Override
        public final boolean isChecked() {
            return mChecked;
        }

        @Override
        public final void setChecked(boolean b) {
            // The drawable state is rebuilt only when the flag really changes, so setting the same
            // value again costs nothing.
            if (b != mChecked) {
                mChecked = b;
                refreshDrawableState();
            }
        }

        @Override
        public final void toggle() {
            setChecked(!mChecked);
        }

        private static final int[] CHECKED_STATE_SET = {
                android.R.attr.state_checked
        };

        @Override
        public int[] onCreateDrawableState(int extraSpace) {
            // Asks the superclass for one extra slot, so that merging state_checked into the
            // returned array has room.
            final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
            if (isChecked()) {
                mergeDrawableStates(drawableState, CHECKED_STATE_SET);
            }
            return drawableState;
        }
    }
}
