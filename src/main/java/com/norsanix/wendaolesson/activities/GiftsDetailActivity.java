/*
 * Shows details of one points-mall gift for a course in a GiftsDetailFragment and hosts the
 * dialogs its flow uses. onCreate reads the course id, gift id and gift state from intent extras
 * and passes them to the fragment. Public methods let other code show and dismiss a progress
 * dialog and a result dialog. The result dialog reports button presses back through
 * onResultCallback, where the OK case opens CourseDetailActivity for the stored course id.
 */
package com.norsanix.wendaolesson.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.fragment.GiftsDetailFragment;
import com.norsanix.wendaolesson.fragment.MyVouchersDialogFragment;
import com.norsanix.wendaolesson.fragment.ProgressFragment;

public class GiftsDetailActivity extends AbsToolbarActivity implements MyVouchersDialogFragment.DialogResultCallback {
    /**
     * One dialog instance is reused; setResult refreshes its content before every show.
     */
    private final MyVouchersDialogFragment mResultDialog = new MyVouchersDialogFragment();
    private String mCourseId;
    private String mPointId;
    private int mGiftState;

    private final ProgressFragment mProgress = new ProgressFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_account);

        setTitleBarView(R.layout.action_bar_title);

        Intent intent = getIntent();
        if (intent != null) {
            mCourseId = intent.getStringExtra("course_id");
            mPointId = intent.getStringExtra("points_mall_gift_id");
            // A missing state extra defaults to 0, and missing ids leave the fields null.
            mGiftState = intent.getIntExtra("points_mall_gift_state", 0);
        }
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.content, GiftsDetailFragment.newInstance(mCourseId, mPointId, mGiftState)).commit();
    }

    // 显示结果对话框（已显示时不重复弹出）
    public void showResultDialog(boolean isSuccess, int cost, int current, int from, String toId, String cancel,String ok) {
        mResultDialog.setResult(isSuccess, cost, current, from, toId, cancel,ok);
        // Showing a DialogFragment that is already added fails, so a repeated call only updates
        // the visible dialog's content.
        if (!mResultDialog.isAdded()) {
            mResultDialog.show(getSupportFragmentManager(), "result");
        }
    }

    public void showProgressDialog(String msg) {
        mProgress.setMessage(msg);
        mProgress.show(getSupportFragmentManager(), "progress");
    }
    public void dismissProgressDialog() {
        mProgress.dismiss();
    }

    private void dismissResultDialog() {
        mResultDialog.dismiss();
    }

    @Override
    public void onResultCallback(int dialogState, int from, String toId) {
        switch (dialogState) {
            case MyVouchersDialogFragment.DIALOG_CANCEL:
                dismissResultDialog();
                break;
            case MyVouchersDialogFragment.DIALOG_OK:
                // 去学习
                Intent intent = new Intent();
                // The course id captured in onCreate is used here, not the toId passed to this
                // callback.
                intent.putExtra("course_id", mCourseId);
                intent.setClass(this, CourseDetailActivity.class);
                startActivity(intent);
                dismissResultDialog();
                break;
            case MyVouchersDialogFragment.DIALOG_UNSUCCESS:
                dismissResultDialog();
                break;
            default:
                dismissResultDialog();
                break;
        }
    }
}
