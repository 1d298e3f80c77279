/*
 * A small focusable popup holding one delete entry, whose clicks go to the listener passed in; it
 * measures its content once at construction and reports that size.
 */
package com.norsanix.wendaolesson.views;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.norsanix.wendaolesson.R;

public class CourseDeletePopupWindow extends PopupWindow {

    private final int mWidth;
    private final int mHeight;

    public CourseDeletePopupWindow(Context context, View.OnClickListener listener) {
        View view = LayoutInflater.from(context).inflate(R.layout.window_mycourse_delete, null);

        view.findViewById(R.id.tv_course_delete).setOnClickListener(listener);

        setContentView(view);
        setOutsideTouchable(false);
        setFocusable(true);
        this.setBackgroundDrawable(new BitmapDrawable());
        this.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        // A MeasureSpec of 0 is UNSPECIFIED, so the view measures at its natural size. getWidth
        // and getHeight return these pixels instead of the WRAP_CONTENT constants set above,
        // letting callers place the popup before showing it.
        view.measure(0, 0);
        mWidth = view.getMeasuredWidth();
        mHeight = view.getMeasuredHeight();
    }

    @Override
    public int getWidth() {
        return mWidth;
    }

    @Override
    public int getHeight() {
        return mHeight;
    }


}
