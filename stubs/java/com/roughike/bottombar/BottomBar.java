// Stand-in for roughike's BottomBar library (not served by any registry): a small working
// replacement with the members NewMainTabActivity calls.
package com.roughike.bottombar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A horizontal LinearLayout whose children (written inside it in the layout, each with an
 * android:id) are the tabs, in order. Tab 0 starts selected. Selecting a different tab (a click
 * or selectTabAtPosition) calls the listener with that tab's id; setOnTabSelectListener also
 * calls it at once for the current tab.
 */
public class BottomBar extends LinearLayout {
    private final List<View> mTabs = new ArrayList<>();
    private int mCurrent = -1;
    private OnTabSelectListener mListener;

    public BottomBar(Context context) {
        this(context, null);
    }

    public BottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setOnTabSelectListener(OnTabSelectListener listener) {
        mListener = listener;
        if (listener != null && mCurrent >= 0) {
            listener.onTabSelected(mTabs.get(mCurrent).getId());
        }
    }

    public void selectTabAtPosition(int position, boolean animate) {
        select(position);
    }

    /** Every child added, by inflation or from the XML file, becomes the next tab. */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        mTabs.add(index < 0 || index > mTabs.size() ? mTabs.size() : index, child);
        child.setOnClickListener(v -> select(mTabs.indexOf(v)));
        if (mCurrent < 0) {
            mCurrent = 0;
        }
        for (int i = 0; i < mTabs.size(); i++) {
            mTabs.get(i).setSelected(i == mCurrent);
        }
    }

    private void select(int position) {
        if (position < 0 || position >= mTabs.size() || position == mCurrent) {
            return;
        }
        mCurrent = position;
        for (int i = 0; i < mTabs.size(); i++) {
            mTabs.get(i).setSelected(i == position);
        }
        if (mListener != null) {
            mListener.onTabSelected(mTabs.get(position).getId());
        }
    }
}
