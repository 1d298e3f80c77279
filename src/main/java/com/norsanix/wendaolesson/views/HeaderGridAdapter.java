/*
 * Lays out a flat list of items as rows of a ListView, packing up to mColumns items side by side
 * and giving items the subclass marks with hasUniqueRow a row to themselves. getCount walks all
 * items once to build this grouping, caching each row's item count and header flag in sparse
 * arrays until notifyDataSetChanged marks them dirty. getView reads those arrays, so it depends on
 * getCount having run after the last change. Each row is a horizontal LinearLayout of equal-width
 * FrameLayout cells tagged with their item position; the subclass fills a cell through createView,
 * and cell clicks are forwarded with that position to the listeners.
 */
package com.norsanix.wendaolesson.views;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.norsanix.wendaolesson.R;

public abstract class HeaderGridAdapter extends BaseAdapter {
    private Context mContext;
// 定义列数
    private int mColumns = 1;
    private int mItemMargin = 0;
    private LinearLayout.LayoutParams mLayoutParams;

    private AdapterView.OnItemClickListener mItemClickListener;
    private AdapterView.OnItemLongClickListener mItemLongClickListener;

    // item column number per row
    private SparseIntArray mColumnsPerRow = new SparseIntArray();
    /**
     * Per row, true when the row holds a single unique item; rows missing from the array read as
     * false.
     */
    private SparseBooleanArray mHasUniqueRow = new SparseBooleanArray();
    // return row per adapter, better to cache
    private volatile boolean mIsDataSetChanged = true;
    private int mCachedItemCount = 0;
// item点击监听器,tag中保存item的位置
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mItemClickListener != null) {
                // The position is the tag set in setupViewForRow; parent and view are passed as
                // null, so listeners must not use them.
                int position = (Integer) view.getTag();
// 调用接口的点击回调
                mItemClickListener.onItemClick(null, null, position, getItemId(position));
            }
        }
    };

    private View.OnLongClickListener mLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            boolean handled = false;
            if (mItemLongClickListener != null) {
                int position = (Integer) view.getTag();
                mItemLongClickListener
                        .onItemLongClick(null, null, position, getItemId(position));
                handled = true;
            }
            // False when no listener is set, so the long press is not consumed.
            return handled;
        }
    };

    public HeaderGridAdapter(Context context) {
        mContext = context;
    }
// 更新列数
    void setColumns(int columns) {
        mColumns = columns;
        updateLayoutParams();
    }

    void setItemMargin(int margin) {
        mItemMargin = margin;
        updateLayoutParams();
    }
// 设置点击监听器
    void setItemClickListener(AdapterView.OnItemClickListener l) {
        mItemClickListener = l;
    }

    void setItemLongClickListener(AdapterView.OnItemLongClickListener l) {
        mItemLongClickListener = l;
    }
// 获得行的数量
    @Override
    public int getCount() {
        int cnt;
        // Zero columns means no rows; HeaderGridView never passes fewer than 1.
        if (mColumns == 0) {
            cnt = 0;
        } else if (!mIsDataSetChanged) {
            cnt = mCachedItemCount;
        } else {
            mColumnsPerRow.clear();
            mHasUniqueRow.clear();

            cnt = 0;
            int itemCount = getItemCount();
            int colPerRow = 0;

            // Example with 2 columns and items H A B C H D, where H is unique: the rows are H, A
            // B, C, H, D, so the count is 5. C closes its row early because the next item is
            // unique, and D closes its row because it is last.
            for (int i=0; i<itemCount; ++i) {
                if (hasUniqueRow(i)) {
                    // if current row not full, will be a row
                    if (colPerRow != 0) {
                        mColumnsPerRow.put(cnt, colPerRow);
                        mHasUniqueRow.put(cnt, false);
                        colPerRow = 0;
                        cnt++;
                    }
                    mColumnsPerRow.put(cnt, 1);
                    mHasUniqueRow.put(cnt, true);
                    cnt++;
                } else {
                    colPerRow++;
                    // The last item closes a partial row so that row is still counted.
                    if (colPerRow >= mColumns || i == itemCount-1) {
                        mColumnsPerRow.put(cnt, colPerRow);
                        mHasUniqueRow.put(cnt, false);
                        colPerRow = 0;
                        cnt++;
                    }
                }
            }
            mCachedItemCount = cnt; // cache for future use
            mIsDataSetChanged = false;
        }

        return cnt;
    }

    protected boolean hasUniqueRow(int position) {
        return false;
    }

    /**
     * Width 0 with weight 1 makes every cell take an equal share of the row; these params must
     * exist before getItemContainer adds cells, which setColumns and setItemMargin ensure.
     */
    private void updateLayoutParams() {
// 设置布局变量
        if (mLayoutParams == null)
            mLayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
// 设置视图的参数
        mLayoutParams.weight = 1;
        // Half the margin on each side leaves a full mItemMargin between neighbours; e.g. 10 gives
        // 5 per side, while an odd 5 gives 2.
        mLayoutParams.leftMargin = mItemMargin/2;
        mLayoutParams.rightMargin = mItemMargin/2;
        mLayoutParams.topMargin = mItemMargin/2;
        mLayoutParams.bottomMargin = mItemMargin/2;
    }

    protected abstract int getItemCount();

    /**
     * Finds the data position of a row's first item by summing the item counts of all earlier
     * rows. In the getCount example, row 3 starts at 1 + 2 + 1 = 4. Each call loops over all
     * earlier rows.
     */
    private int getItemCountBefore(int row) {
        int cnt;
        if (row == 0) {
            cnt = 0;
        } else {
            cnt = 0;
            for (int i=0; i<row; i++) {
                cnt += getColumnsForRow(i);
            }
        }

        return cnt;
    }

    private int getColumnsForRow(int row) {
        // Rows missing from the array read as 0.
        return mColumnsPerRow.get(row);
    }

    private boolean hasUniqueRowInternal(int row) {
        return mHasUniqueRow.get(row);
    }

    int getRowItemViewTypeCount() {
        return 1;
    }

    @Override
    public int getViewTypeCount() {
        return getRowItemViewTypeCount();
    }

    @Override
    public int getItemViewType(int row) {
        // Returns 0 for header rows and 1 for grid rows, so a subclass that shows both must report
        // two view types.
        return (hasUniqueRowInternal(row) ? 0 : 1);
    }

    // row is Position from ListView.
    @Override
    public final View getView(int row, View convertView, ViewGroup parent) {
        // A recycled row keeps its cells and their child views, which setupViewForRow rebinds in
        // place.
        boolean alreadyCreated = (convertView != null);
        LinearLayout rowView;
        if (!alreadyCreated) {
            rowView = new LinearLayout(mContext);
            rowView.setOrientation(LinearLayout.HORIZONTAL);
        } else {
            rowView = (LinearLayout) convertView;
        }

        int itemCountBefore = getItemCountBefore(row);
        int colPerRow = getColumnsForRow(row);
        boolean bForcePerformOperation = true;
// 如果行要求独占
        if (hasUniqueRowInternal(row)) {
            // A unique row uses only cell 0, at the item's data position.
            int col = 0;
            int position = itemCountBefore+col;
            setupViewForRow(rowView, position, col, bForcePerformOperation);
        } else {
// no Headers for this
            for (int col=0; col<mColumns; col++) {
                // our absolute position in the data set. 2D to 1D
                int dataPosition = itemCountBefore + col;

                // Cells past the row's item count are hidden but keep their weight, so a partial
                // last row keeps the same cell width; e.g. 3 columns with 1 item hides cells 1 and
                // 2.
                if (col < colPerRow) {
                    bForcePerformOperation = true;
                } else {
                    bForcePerformOperation = false;
                }
// 设置行列被点击监听器和设置数据到视图上
                setupViewForRow(rowView, dataPosition, col, bForcePerformOperation);
            }
        }

        return rowView;
    }
// 给行布局添加数据,且设置监听器
    private void setupViewForRow(LinearLayout rowView, int position, int col, boolean visible) {
// setup container
        FrameLayout container = getItemContainer(rowView, col);
        // Set on hidden cells too; it is the position the click listeners read.
        container.setTag(position);

        if (visible) {
            container.setVisibility(View.VISIBLE);
// 创建view,返回view的子节点
            View view = container.getChildAt(0);
            if (view == null) {
                view = createView(position, null);
// 添加view到控件当中
                container.addView(view);
            } else {
                // The return value is ignored here, so createView must bind into the view it is
                // given.
                createView(position, view);
            }
        } else {
// make invisible but don't remove child page
            container.setVisibility(View.INVISIBLE);
        }
    }

    private FrameLayout getItemContainer(LinearLayout rowView, int col) {
        // Cells are created on first use and then kept for recycling; each one gets the shared
        // click listeners and layout params.
        FrameLayout itemContainer = (FrameLayout) rowView.getChildAt(col);
        if (itemContainer == null) {
            itemContainer = new FrameLayout(mContext);
// 设置背景
            itemContainer.setBackgroundResource(R.drawable.selectable_transparent);
// 设置行列被点击监听器
            itemContainer.setOnClickListener(mClickListener);
// 设置行列被长期点击监听器
            itemContainer.setOnLongClickListener(mLongClickListener);

            itemContainer.setFocusable(true);

// added as sibling
            rowView.addView(itemContainer, mLayoutParams);
        }

        return itemContainer;
    }
// 创建或复用单个item的view
    protected abstract View createView(int position, View view);
// 需要跟新视图
    @Override
    public void notifyDataSetChanged() {
        // Set before super so that getCount, which the list calls after the notification, rebuilds
        // the row grouping.
        mIsDataSetChanged = true;
        super.notifyDataSetChanged();
    }
}
