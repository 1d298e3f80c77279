package com.norsanix.wendaolesson.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView that draws a header view pinned over its top. The adapter, a PinnedHeaderAdapter,
 * tells for the first visible position whether the header is hidden, shown, or being pushed up
 * by the next section, and fills the header for that position. The adapter's scroll listener
 * calls controlPinnedHeader with the first visible item.
 */
public class PinnedHeaderListView extends ListView {

    /**
     * Values of PinnedHeaderAdapter.getPinnedHeaderState.
     */
    private static final int PINNED_HEADER_GONE = 0;
    private static final int PINNED_HEADER_VISIBLE = 1;
    private static final int PINNED_HEADER_PUSHED_UP = 2;

    private static final int MAX_ALPHA = 255;

    private PinnedHeaderAdapter mAdapter;
    private View mHeaderView;
    private boolean mHeaderViewVisible;
    private int mHeaderViewWidth;
    private int mHeaderViewHeight;

    public PinnedHeaderListView(Context context) {
        super(context);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The view drawn pinned over the list's top. It is not part of the list's rows.
     */
    public void setPinnedHeaderView(View view) {
        mHeaderView = view;
        requestLayout();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        mAdapter = (adapter instanceof PinnedHeaderAdapter) ? (PinnedHeaderAdapter) adapter : null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mHeaderView != null) {
            measureChild(mHeaderView, widthMeasureSpec, heightMeasureSpec);
            mHeaderViewWidth = mHeaderView.getMeasuredWidth();
            mHeaderViewHeight = mHeaderView.getMeasuredHeight();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (mHeaderView != null) {
            mHeaderView.layout(0, 0, mHeaderViewWidth, mHeaderViewHeight);
            controlPinnedHeader(getFirstVisiblePosition());
        }
    }

    /**
     * Places the pinned header for the given first visible position, as the adapter's state for
     * it says: hidden, shown at the top, or pushed up by the row below and faded with it.
     */
    public void controlPinnedHeader(int position) {
        if (mHeaderView == null || mAdapter == null) {
            return;
        }
        switch (mAdapter.getPinnedHeaderState(position)) {
            case PINNED_HEADER_GONE:
                mHeaderViewVisible = false;
                break;

            case PINNED_HEADER_VISIBLE:
                mAdapter.configurePinnedHeader(mHeaderView, position, MAX_ALPHA);
                if (mHeaderView.getTop() != 0) {
                    mHeaderView.layout(0, 0, mHeaderViewWidth, mHeaderViewHeight);
                }
                mHeaderViewVisible = true;
                break;

            case PINNED_HEADER_PUSHED_UP:
                View firstView = getChildAt(0);
                if (firstView == null) {
                    break;
                }
                // The header moves up with the bottom of the first row and fades as it goes.
                int bottom = firstView.getBottom();
                int y;
                int alpha;
                if (bottom < mHeaderViewHeight) {
                    y = bottom - mHeaderViewHeight;
                    alpha = MAX_ALPHA * (mHeaderViewHeight + y) / mHeaderViewHeight;
                } else {
                    y = 0;
                    alpha = MAX_ALPHA;
                }
                mAdapter.configurePinnedHeader(mHeaderView, position, alpha);
                if (mHeaderView.getTop() != y) {
                    mHeaderView.layout(0, y, mHeaderViewWidth, mHeaderViewHeight + y);
                }
                mHeaderViewVisible = true;
                break;

            default:
                break;
        }
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mHeaderViewVisible) {
            drawChild(canvas, mHeaderView, getDrawingTime());
        }
    }

    public interface PinnedHeaderAdapter {

        /**
         * 0: no pinned header, 1: header shown at the top, 2: header being pushed up.
         */
        int getPinnedHeaderState(int position);

        /**
         * Fills the header for the given position. alpha runs from 0 to 255 as it is pushed away.
         */
        void configurePinnedHeader(View headerView, int position, int alpha);
    }
}
