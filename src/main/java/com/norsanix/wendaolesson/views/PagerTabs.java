/*
 * Shows a row of equal-width radio-button tabs above a thin divider and paints a coloured strip
 * along the bottom edge under the current tab. Tabs come from an XML string array, from
 * setSegments, or from a ViewPager adapter's page titles. Each button's id equals its index, so
 * checked ids are tab indices. Checking a button notifies the OnSegmentChangedListener. Without a
 * ViewPager the strip jumps to the checked tab; with one, onPageScrolled moves the strip and page
 * selection checks the matching button. The strip position is a 0–1 fraction of the width, shared
 * by the listeners, setSegments and draw.
 */
package com.norsanix.wendaolesson.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.norsanix.wendaolesson.CourseApplication;
import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.utils.Logger;
import com.norsanix.wendaolesson.utils.Utils;

public class PagerTabs extends LinearLayout {

    /**
     * Receives the id of the newly checked button, which equals its tab index because setSegments
     * assigns ids 0 to n-1.
     */
    public static interface OnSegmentChangedListener {
        void onSegmentChanged(PagerTabs pagerTabs, int checkedId);
    }

    /**
     * Titles last given to setSegments; without a ViewPager, the checked id is divided by their
     * count to place the strip.
     */
    private String[] mTitles;
    private RadioGroup mRadioGroup = null;
    private OnSegmentChangedListener mListener = null;
    private ViewPager mViewPager = null;
    /**
     * Left edge of the strip as a fraction of the view width: tab i of n sits at i / n.
     */
    private float mStripPosition = 0;
    /**
     * Replaced by 4 dip in initialize before any draw.
     */
    private int mStripHeight = 10;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Tab to check first, from the checkedTab XML attribute (0 when absent); setViewPager reuses
     * it when it rebuilds the tabs.
     */
    private int mTabNum = 0;

    private final ViewPager.OnPageChangeListener mPagerListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            // Checking the button fires the group's listener, which notifies mListener; the strip
            // is left to onPageScrolled because a pager is attached.
            setSelectedIndex(position);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (PagerTabs.this.mRadioGroup.getChildCount() > 0) {
                // Page 1 with offset 0.5 among 4 tabs gives 1.5 / 4 = 0.375, so on a 400-pixel
                // view the strip's left edge sits at 150.
                float pos = (position + positionOffset) / PagerTabs.this.mRadioGroup.getChildCount();
                updateStripPosition(pos);
            } else {
                // With no tabs there is nothing to divide by, so the strip parks at the left edge.
                updateStripPosition(0);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    /**
     * With no XML attributes, no tabs exist until setSegments or setViewPager is called.
     */
    public PagerTabs(Context context) {
        super(context);

        initialize(context);
    }

    public PagerTabs(Context context, AttributeSet attrs) {
        super(context, attrs);

        initialize(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public PagerTabs(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initialize(context, attrs);
    }

    private void initialize(Context context, AttributeSet attrs) {
        // The radio group comes first: setSegments below fills it.
        initialize(context);
        // tabTexts names a string array resource; when it is absent the id is 0 and no tabs are
        // built here.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.PagerTabs);

        mTabNum = array.getInt(R.styleable.PagerTabs_checkedTab, 0);
        int textArray = array.getResourceId(R.styleable.PagerTabs_tabTexts, 0);
        if (textArray > 0) {
            Resources resources = context.getResources();
            String[] res = resources.getStringArray(textArray);
            setSegments(res, mTabNum);
        }
        array.recycle();
    }

    private void initialize(Context context) {
        // A ViewGroup is normally flagged not to draw, and then the framework skips draw(Canvas);
        // clearing the flag lets the override below paint the strip.
        setWillNotDraw(false);
        mStripHeight = Utils.getDip(getResources(), 4);
        mPaint.setColor(ContextCompat.getColor(CourseApplication.getContext(), R.color.color_ui_accent_green));

        super.setOrientation(VERTICAL);

        mRadioGroup = new RadioGroup(context);
        mRadioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            if (mListener != null)
                mListener.onSegmentChanged(PagerTabs.this, checkedId);

            // without a ViewPager the strip follows the checked button
            if (mViewPager == null) {
                // Ids equal indices, so checking tab 2 of 4 moves the strip to 0.5 of the width.
                mStripPosition = (float) checkedId / mTitles.length;
                updateStripPosition(mStripPosition);
            }
        });
        mRadioGroup.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The row is added before the 2-dip divider so the divider sits under it; the 4-dip strip,
        // drawn at the view's bottom, covers the divider under the current tab.
        super.addView(mRadioGroup, layout);

        View mDivider = new View(context);
        mDivider.setBackgroundResource(R.color.segment_divider);
        layout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.getDip(getResources(), 2));
        super.addView(mDivider, layout);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // Only logs; the checked tab is not written into the returned state.
        Logger.d("###", "onSaveInstanceState called.");
        return super.onSaveInstanceState();
    }

    /**
     * Linear search for the button with the given id, returning -1 when none matches; every child
     * of the group is cast to RadioButton.
     */
    protected final int indexOfChild(int id) {
        int count = mRadioGroup.getChildCount();
        for (int i = 0; i < count; i++) {
            RadioButton child = (RadioButton) mRadioGroup.getChildAt(i);
            if (child.getId() == id)
                return i;
        }
        return -1;
    }

    public void setSegments(String[] segments, int tabNum) {
        // Null or empty input is ignored and the existing tabs stay.
        if (segments != null && segments.length > 0) {
            mTitles = segments;

            mRadioGroup.removeAllViews();

            LayoutInflater inflater = LayoutInflater.from(getContext());
            for (int i = 0; i < segments.length; i++) {
                String seg = segments[i];

                RadioButton child = (RadioButton) inflater.inflate(R.layout.tab_button, null);
                // A tabNum outside 0 to length-1 leaves every button unchecked.
                if (i == tabNum) {
                    child.setChecked(true);
                } else {
                    child.setChecked(false);
                }
                // Ids are the indices, so checkedId values in callbacks can be used as tab
                // positions.
                child.setId(i);
                child.setText(seg);

                // Zero width with weight 1 splits the row evenly, which matches the width / count
                // strip width in draw.
                RadioGroup.LayoutParams lp = new RadioGroup.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.weight = 1.0f;
                mRadioGroup.addView(child, lp);
            }
            // update strip
            mStripPosition = (float) tabNum / segments.length;
        }
    }

    /**
     * Renames one existing tab in place; a null title is ignored.
     */
    public void setSegment(String seg, int index) {
        if (seg != null) {
            RadioButton child = (RadioButton) mRadioGroup.getChildAt(index);
            child.setText(seg);
        }
    }

    /**
     * An index with no button is ignored; checking a button goes through the group's change
     * listener.
     */
    public void setSelectedIndex(int index) {
        RadioButton child = (RadioButton) mRadioGroup.getChildAt(index);
        if (child != null) {
            child.setChecked(true);
        }
    }

    /**
     * Returns 0 both when the first tab is checked and when none is, including when there are no
     * tabs.
     */
    public int getSelectedIndex() {
        int count = mRadioGroup.getChildCount();
        for (int i = 0; i < count; i++) {
            RadioButton child = (RadioButton) mRadioGroup.getChildAt(i);
            if (child.isChecked()) {
                return i;
            }
        }
        return 0;
    }

    /**
     * The pager needs its adapter already set for tabs to be built from page titles; otherwise the
     * existing tabs are kept and only the scroll listener is attached.
     */
    public void setViewPager(ViewPager vp) {
        this.mViewPager = vp;
        PagerAdapter adapter = mViewPager.getAdapter();
        if (adapter != null) {
            String[] segments = new String[adapter.getCount()];
            for (int i = 0; i < segments.length; i++) {
                // Each page title must be non-null, since toString is called on it.
                segments[i] = adapter.getPageTitle(i).toString();
            }
            this.setSegments(segments, mTabNum);
        }
        // This setter holds a single listener, so any listener set earlier the same way is
        // replaced.
        mViewPager.setOnPageChangeListener(mPagerListener);
    }

    @Override
    public void draw(Canvas c) {
        // Children are drawn first, so the strip paints over them.
        super.draw(c);
        final int width = getWidth();
        final int height = getHeight();
        int stripWidth = 0;

        int stripsCount = mRadioGroup.getChildCount();
        if (stripsCount > 0) {
            // Rounded share of the width per tab: 400 pixels over 3 tabs gives 133.
            stripWidth = Math.round((float) width / stripsCount);
        }
        int left = Math.round(width * mStripPosition);
        int right = left + stripWidth;

        final int bottom = height;
        // The strip covers the bottom mStripHeight pixels of the view.
        final int top = bottom - mStripHeight;
        c.drawRect(left, top, right, bottom, mPaint);
    }

    private void updateStripPosition(float pos) {
        mStripPosition = pos;
        invalidate();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    /**
     * Only one listener is held; passing null stops notifications, since the group's callback
     * checks for null.
     */
    public void setOnSegmentChangedListener(OnSegmentChangedListener l) {
        this.mListener = l;
    }

}
