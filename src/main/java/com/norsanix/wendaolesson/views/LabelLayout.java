package com.norsanix.wendaolesson.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.model.LabelInfo;

import java.util.List;

/**
 * Lays its children out left to right, wrapping to a new line when a child does not fit.
 * addChildByText fills it with TextView labels whose tag is their index in the list.
 */
public class LabelLayout extends ViewGroup {

    /**
     * addChildByText mode for a list of LabelInfo items, shown by name. Mode 1 takes texts.
     */
    private static final int MODE_LABEL_INFO = 0;

    private static final float LABEL_PADDING_H_DIP = 10.0f;
    private static final float LABEL_PADDING_V_DIP = 4.0f;

    private float mHorizontalSpacing = 0;
    private float mVerticalSpacing = 0;
    private boolean mLabelClickable = false;

    public LabelLayout(Context context) {
        super(context);
    }

    public LabelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LabelLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Whether labels added afterwards take clicks.
     */
    public void setLabelClickable(boolean clickable) {
        mLabelClickable = clickable;
    }

    /**
     * Gap in pixels between two labels on a line.
     */
    public void setHorizontalSpacing(float spacing) {
        mHorizontalSpacing = spacing;
        requestLayout();
    }

    /**
     * Gap in pixels between two lines.
     */
    public void setVerticalSpacing(float spacing) {
        mVerticalSpacing = spacing;
        requestLayout();
    }

    /**
     * Adds one unselected label per item, after any labels already present. In MODE_LABEL_INFO
     * the items are LabelInfo and show their names; in any other mode they show their toString. Each
     * label's tag is its Integer index in the list.
     */
    public void addChildByText(List list, int mode) {
        float density = getResources().getDisplayMetrics().density;
        int paddingH = Math.round(LABEL_PADDING_H_DIP * density);
        int paddingV = Math.round(LABEL_PADDING_V_DIP * density);
        for (int i = 0; i < list.size(); i++) {
            Object item = list.get(i);
            TextView label = new TextView(getContext());
            if (mode == MODE_LABEL_INFO) {
                label.setText(((LabelInfo) item).getName());
            } else {
                label.setText(String.valueOf(item));
            }
            label.setBackgroundResource(R.drawable.bg_label_notselected);
            label.setPadding(paddingH, paddingV, paddingH, paddingV);
            label.setClickable(mLabelClickable);
            label.setTag(i);
            addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int maxLineWidth = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
                : widthSize - getPaddingLeft() - getPaddingRight();
        int hSpace = Math.round(mHorizontalSpacing);
        int vSpace = Math.round(mVerticalSpacing);

        int lineWidth = 0;
        int lineHeight = 0;
        int usedWidth = 0;
        int totalHeight = 0;
        boolean firstLine = true;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            if (lineWidth > 0 && lineWidth + hSpace + childWidth > maxLineWidth) {
                // Wrap: close the current line.
                usedWidth = Math.max(usedWidth, lineWidth);
                totalHeight += (firstLine ? 0 : vSpace) + lineHeight;
                firstLine = false;
                lineWidth = 0;
                lineHeight = 0;
            }
            lineWidth += (lineWidth > 0 ? hSpace : 0) + childWidth;
            lineHeight = Math.max(lineHeight, childHeight);
        }
        if (lineWidth > 0) {
            usedWidth = Math.max(usedWidth, lineWidth);
            totalHeight += (firstLine ? 0 : vSpace) + lineHeight;
        }

        int width = usedWidth + getPaddingLeft() + getPaddingRight();
        int height = totalHeight + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int maxRight = r - l - getPaddingRight();
        int hSpace = Math.round(mHorizontalSpacing);
        int vSpace = Math.round(mVerticalSpacing);

        int x = getPaddingLeft();
        int y = getPaddingTop();
        int lineHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            if (x > getPaddingLeft() && x + childWidth > maxRight) {
                x = getPaddingLeft();
                y += lineHeight + vSpace;
                lineHeight = 0;
            }
            child.layout(x, y, x + childWidth, y + childHeight);
            x += childWidth + hSpace;
            lineHeight = Math.max(lineHeight, childHeight);
        }
    }
}
