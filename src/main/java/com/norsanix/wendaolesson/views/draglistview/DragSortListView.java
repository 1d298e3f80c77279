package com.norsanix.wendaolesson.views.draglistview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.ListView;

import com.norsanix.wendaolesson.R;

/**
 * A ListView whose rows can be dragged to a new place. A drag starts when a row is touched on its
 * visible drag handle (the view with id img_drag_handle); rows without a visible handle do not
 * drag. While dragging, a copy of the row follows the finger, the row itself is hidden, and the
 * list scrolls when the finger nears its top or bottom. On release the DropListener gets the
 * row's old position and the position it was dropped on; the listener reorders the data.
 */
public class DragSortListView extends ListView {

    private static final int FLOAT_ALPHA = 0xb0;
    private static final int SCROLL_STEP_DIP = 8;
    private static final int SCROLL_DURATION = 30;

    private DropListener mDropListener;

    private int mDragFrom = INVALID_POSITION;
    private int mDragTo = INVALID_POSITION;
    private Bitmap mFloatBitmap;
    private int mFloatLeft;
    private int mFloatTop;
    private int mTouchOffsetY;
    private final Paint mFloatPaint = new Paint();

    public DragSortListView(Context context) {
        super(context);
        mFloatPaint.setAlpha(FLOAT_ALPHA);
    }

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mFloatPaint.setAlpha(FLOAT_ALPHA);
    }

    public DragSortListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mFloatPaint.setAlpha(FLOAT_ALPHA);
    }

    public void setDropListener(DropListener l) {
        mDropListener = l;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN && mDropListener != null) {
            int x = (int) ev.getX();
            int y = (int) ev.getY();
            int position = pointToPosition(x, y);
            if (position != INVALID_POSITION) {
                View row = getChildAt(position - getFirstVisiblePosition());
                if (row != null && isOnDragHandle(row, x, y)) {
                    startDrag(row, position, y);
                    return true;
                }
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mDragFrom == INVALID_POSITION) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                updateDrag((int) ev.getY());
                break;
            case MotionEvent.ACTION_UP:
                updateDrag((int) ev.getY());
                int from = mDragFrom;
                int to = mDragTo;
                stopDrag();
                if (from != to && mDropListener != null) {
                    mDropListener.drop(from, to);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                stopDrag();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Whether (x, y), in list coordinates, falls on the row's visible drag handle.
     */
    private boolean isOnDragHandle(View row, int x, int y) {
        View handle = row.findViewById(R.id.img_drag_handle);
        if (handle == null || handle.getVisibility() != View.VISIBLE) {
            return false;
        }
        int left = handle.getLeft();
        int top = handle.getTop();
        ViewParent parent = handle.getParent();
        while (parent instanceof View && parent != this) {
            View v = (View) parent;
            left += v.getLeft() - v.getScrollX();
            top += v.getTop() - v.getScrollY();
            parent = v.getParent();
        }
        return x >= left && x < left + handle.getWidth() && y >= top && y < top + handle.getHeight();
    }

    private void startDrag(View row, int position, int y) {
        mFloatBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
        row.draw(new Canvas(mFloatBitmap));
        mDragFrom = position;
        mDragTo = position;
        mTouchOffsetY = y - row.getTop();
        mFloatLeft = row.getLeft();
        mFloatTop = row.getTop();
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        updateRowVisibility();
        invalidate();
    }

    private void updateDrag(int y) {
        mFloatTop = y - mTouchOffsetY;

        // The drop target is the row under the middle of the dragged copy. Above the first row or
        // below the last, it is the first or last position.
        int middle = mFloatTop + mFloatBitmap.getHeight() / 2;
        int position = pointToPosition(getWidth() / 2, middle);
        if (position == INVALID_POSITION && getChildCount() > 0) {
            if (middle < getChildAt(0).getTop()) {
                position = getFirstVisiblePosition();
            } else if (middle >= getChildAt(getChildCount() - 1).getBottom()) {
                position = getLastVisiblePosition();
            }
        }
        if (position != INVALID_POSITION) {
            mDragTo = position;
        }

        // Scroll while the finger is in the top or bottom quarter.
        int step = Math.round(SCROLL_STEP_DIP * getResources().getDisplayMetrics().density);
        if (y < getHeight() / 4) {
            smoothScrollBy(-step, SCROLL_DURATION);
        } else if (y > getHeight() * 3 / 4) {
            smoothScrollBy(step, SCROLL_DURATION);
        }

        updateRowVisibility();
        invalidate();
    }

    private void stopDrag() {
        mDragFrom = INVALID_POSITION;
        mDragTo = INVALID_POSITION;
        if (mFloatBitmap != null) {
            mFloatBitmap.recycle();
            mFloatBitmap = null;
        }
        updateRowVisibility();
        invalidate();
    }

    /**
     * Hides the row being dragged and shows every other row. Rows are recycled while the list
     * scrolls, so this runs on every move.
     */
    private void updateRowVisibility() {
        int first = getFirstVisiblePosition();
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(first + i == mDragFrom ? View.INVISIBLE : View.VISIBLE);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mFloatBitmap != null) {
            canvas.drawBitmap(mFloatBitmap, mFloatLeft, mFloatTop, mFloatPaint);
        }
    }

    public interface DropListener {
        /**
         * The row at position from was dropped at position to.
         */
        void drop(int from, int to);
    }
}
