/*
 * A PullListView that shows a HeaderGridAdapter as a grid, so ListView features such as headers
 * still work. Column count and item margin come from the columnNum and itemMargin XML attributes.
 * They and the item click listeners are kept in fields and pushed into the adapter when it is set,
 * or at once if it already is. The list's own selector is replaced by a transparent one, while
 * getSelector returns the drawable last passed in.
 */
package com.norsanix.wendaolesson.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.utils.Utils;

/*
 * Purpose of this class:
 * Allow use ListView's addHeader functionality
 */
public class HeaderGridView extends PullListView {
    private int mColumnNum;
    private int mItemMargin;
    private Drawable mSelectorDrawable = null;
    private AdapterView.OnItemClickListener mItemClickListener = null;
    private AdapterView.OnItemLongClickListener mItemLongClickListener = null;

    private HeaderGridAdapter mAdapter = null;

    /**
     * With this constructor mColumnNum stays 0 until setColumnNum is called, and the adapter
     * reports no rows for 0 columns.
     */
    public HeaderGridView(Context context) {
        super(context);
    }

    public HeaderGridView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.HeaderGridView);
        setColumnNum(a.getInt(R.styleable.HeaderGridView_columnNum, 1));
        // Falls back to 5 dip, converted by Utils.getDip, when the attribute is absent.
        setItemMargin(a.getDimensionPixelSize(R.styleable.HeaderGridView_itemMargin,
                Utils.getDip(getResources(), 5)));
        a.recycle();
    }
// 设置列数
    public void setColumnNum(int num) {
        mColumnNum = num;
        // Zero or negative counts are raised to 1.
        if (mColumnNum <= 0) mColumnNum = 1;
        if (mAdapter != null) {
            mAdapter.setColumns(mColumnNum);
            mAdapter.notifyDataSetChanged(); // columns changed, rows must be recomputed
        }
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Any other adapter, null included, throws; columns, margin and listeners are set on the
        // adapter before super.setAdapter, so the layout params and click listeners are ready when
        // the list first asks for rows.
        if (adapter instanceof HeaderGridAdapter) {
            mAdapter = (HeaderGridAdapter) adapter;
            mAdapter.setColumns(mColumnNum);
            mAdapter.setItemMargin(mItemMargin);
            // List listener to GridView's Adapter Inner when onItemClick happen
            mAdapter.setItemClickListener(mItemClickListener);
            mAdapter.setItemLongClickListener(mItemLongClickListener);
            super.setAdapter(mAdapter);
        } else {
            throw new RuntimeException(
                    "HeaderGridView: Can only support BaseHeaderGridViewAdapter...");
        }
    }
// 列表自身使用透明的选中背景
    @Override
    public void setSelector(Drawable sel) {
        // Only the transparent selector reaches the list, so whole rows never highlight; each cell
        // shows its own selectable_transparent background instead.
        super.setSelector(new ColorDrawable(Color.TRANSPARENT));
        mSelectorDrawable = sel;
    }

    @Override
    public void setSelector(int resID) {
        super.setSelector(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    public Drawable getSelector() {
        return mSelectorDrawable;
    }

    @Override
    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mItemClickListener = listener;
        if (mAdapter != null) {
            mAdapter.setItemClickListener(mItemClickListener);
        }
    }

    @Override
    public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener) {
        mItemLongClickListener = listener;
        if (mAdapter != null) {
            mAdapter.setItemLongClickListener(mItemLongClickListener);
        }
    }
// 设置列的边距
    private void setItemMargin(int margin) {
        // Takes effect only at the next setAdapter, since it does not touch an adapter that is
        // already set.
        mItemMargin = margin;
    }
}
