/*
 * Lists the user's own courses in a SelectCourseFragment tagged "my_course" with type
 * TYPE_USER_COURSE, and offers a drop-down popup that sorts them by recent publish or recent
 * study. The sort button shows the popup. Each option records mSortType, turns itself green and
 * the other option white, and calls setListSort on the fragment. onResume looks the fragment up by
 * tag into mFragment, which both the sort options and onDelete use.
 */
package com.norsanix.wendaolesson.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.fragment.DeleteCourseDialog;
import com.norsanix.wendaolesson.fragment.SelectCourseFragment;
import com.norsanix.wendaolesson.model.CourseInfo;
import com.norsanix.wendaolesson.views.OnSingleClickListener;

public class MyCourseActivity extends AbsToolbarActivity implements DeleteCourseDialog.OnDeleteCourseCallback {

    private SelectCourseFragment mFragment;

    private PopupWindow mPopupWindow;

    private TextView mTvUpdate;

    private TextView mTvStudy;

    /**
     * Holds either "study" or "publish", the same strings passed to setListSort; it starts as
     * study, so the popup first highlights that option.
     */
    private String mSortType = "study";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_course_list);
        this.setTitleBarView(R.layout.action_bar_mycourse);
        this.initPopupWindow();
        FragmentTransaction ft = this.getSupportFragmentManager()
                .beginTransaction();
        SelectCourseFragment myFragment = new SelectCourseFragment();
        Bundle data = new Bundle();
        data.putInt("type", CourseInfo.TYPE_USER_COURSE);
        myFragment.setArguments(data);
        ft.replace(R.id.content, myFragment, "my_course").commit();

        ImageButton imgSort = (ImageButton) this
                .findViewById(R.id.image_button_more);
        imgSort.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void onSingleClick(View v) {
                if (MyCourseActivity.this.mPopupWindow != null) {
                    MyCourseActivity.this.mPopupWindow.showAsDropDown(v);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Looked up by the tag given in onCreate; it stays null until a fragment with that tag is
        // in the manager.
        this.mFragment = (SelectCourseFragment) this
                .getSupportFragmentManager().findFragmentByTag("my_course");
    }

    private void initPopupWindow() {
        @SuppressLint("InflateParams")
        View popupWindowView = this.getLayoutInflater().inflate(
                R.layout.popupwindow_sort, null, false);
        this.mPopupWindow = new PopupWindow(popupWindowView,
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // Any touch on the popup content while it is showing dismisses it; returning false leaves
        // the event unconsumed.
        popupWindowView.setOnTouchListener((v, event) -> {
            if (popupWindowView != null && popupWindowView.isShown()) {
                MyCourseActivity.this.mPopupWindow.dismiss();
            }
            return false;
        });
        // A fully transparent background, so only the inflated layout is visible.
        this.mPopupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));
        this.mTvUpdate = (TextView) popupWindowView
                .findViewById(R.id.tv_update_recent);
        this.mTvStudy = (TextView) popupWindowView
                .findViewById(R.id.tv_study_recent);
        this.mTvUpdate.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                MyCourseActivity.this.mSortType = "publish";
                MyCourseActivity.this.mTvUpdate.setTextColor(0xff289155);
                MyCourseActivity.this.mTvStudy.setTextColor(0xffffffff);
                MyCourseActivity.this.mFragment.setListSort("publish");
            }
        });

        this.mTvStudy.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void onSingleClick(View v) {
                MyCourseActivity.this.mSortType = "study";
                MyCourseActivity.this.mTvStudy.setTextColor(0xff289155);
                MyCourseActivity.this.mTvUpdate.setTextColor(0xffffffff);
                MyCourseActivity.this.mFragment.setListSort("study");
            }
        });
        // Sets the starting highlight from mSortType; the popup is built in onCreate, so here this
        // is the default "study".
        if (this.mSortType.equals("publish")) {
            this.mTvUpdate.setTextColor(0xff289155);
            this.mTvStudy.setTextColor(0xffffffff);
        } else {
            this.mTvStudy.setTextColor(0xff289155);
            this.mTvUpdate.setTextColor(0xffffffff);
        }
    }

    /**
     * Launches the screen from any Context with no extras.
     */
    public static void start(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, MyCourseActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void onDelete(int index) {
        // Forwards the deleted course index from DeleteCourseDialog to the fragment found in
        // onResume.
        this.mFragment.removeCourseItem(index);

    }
}
