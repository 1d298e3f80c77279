/*
 * Confirms and performs the removal of a course from the user's own course list. newInstance
 * stores the course and its list position in the arguments, and onCreateDialog reads them back and
 * picks a layout based on where the course came from. When the user confirms, a background request
 * runs, and on success the position is reported to the host activity through
 * OnDeleteCourseCallback. onAttach casts the host to that interface, so the host activity must
 * implement it.
 */
package com.norsanix.wendaolesson.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;

import com.norsanix.wendaolesson.CourseApplication;
import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.model.CourseInfo;
import com.norsanix.wendaolesson.model.Global;
import com.norsanix.wendaolesson.model.Parser;
import com.norsanix.wendaolesson.task.AsyncTask;
import com.norsanix.wendaolesson.utils.Utils;
import com.norsanix.wendaolesson.views.OnSingleClickListener;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DeleteCourseDialog extends DialogFragment {

    private static final String KEY_ARGUEMENT_COURSE = "courseinfo";
    private static final String KEY_ARGUEMENT_DELETE_INDEX = "deleteIndex";
    /**
     * This is static, so every instance shares one worker thread, and delete requests run one
     * after another in the order they were submitted.
     */
    private static final ExecutorService DELETE_EXECUTOR = Executors.newSingleThreadExecutor();
    Activity mActivity;
    CourseInfo mCourseInfo;
    private OnDeleteCourseCallback mCallback;
    private int mDeleteIndex;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Both casts throw ClassCastException if the host is not an Activity or does not implement
        // OnDeleteCourseCallback.
        mActivity = (Activity) context;
        if (mActivity != null) {
            mCallback = (OnDeleteCourseCallback) mActivity;
        }
    }

    /**
     * The index is not checked here; it is passed back unchanged to onDelete on success, so it
     * must be the position the caller uses to remove the row.
     */
    public static DeleteCourseDialog newInstance(CourseInfo courseInfo, int index){
        DeleteCourseDialog dia = new DeleteCourseDialog();
        Bundle data = new Bundle();
        data.putParcelable(KEY_ARGUEMENT_COURSE, courseInfo);
        data.putInt(KEY_ARGUEMENT_DELETE_INDEX, index);
        dia.setArguments(data);
        return dia;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The arguments are read when the dialog is built rather than in onCreate; the switch
        // below needs mCourseInfo, so it depends on newInstance having supplied them.
        if (getArguments() != null) {
            mCourseInfo = getArguments().getParcelable(KEY_ARGUEMENT_COURSE);
            mDeleteIndex = getArguments().getInt(KEY_ARGUEMENT_DELETE_INDEX);
        }
        final Dialog dia = new Dialog(mActivity, R.style.DialogBase);
        // A String switch calls equals on mCourseFrom, so a null value throws
        // NullPointerException. "buy" gets an explanation layout with a single dismiss button,
        // while "vip", "fav" and any other value get the cancel/confirm layout.
        switch (mCourseInfo.mCourseFrom) {
            case "buy":
                View deleteViewBuy = LayoutInflater.from(mActivity).inflate(R.layout.dia_deletecourse_unable, null);
                deleteViewBuy.findViewById(R.id.btn_iknow).setOnClickListener(new OnSingleClickListener() {
                    @Override
                    public void onSingleClick(View v) {
                        dismiss();
                    }
                });
                dia.setContentView(deleteViewBuy);
                break;
            case "vip":
            case "fav":
            default:
                View deleteView = LayoutInflater.from(mActivity).inflate(R.layout.dia_delete_mycourse, null);
                deleteView.findViewById(R.id.btn_cancel).setOnClickListener(new OnSingleClickListener() {
                    @Override
                    public void onSingleClick(View v) {
                        dismiss();
                    }
                });
                deleteView.findViewById(R.id.btn_ok).setOnClickListener(new OnSingleClickListener() {
                    @Override
                    public void onSingleClick(View v) {
                        // The task starts before dismiss runs, so its result arrives after the
                        // dialog has closed and reaches the host through the mCallback and
                        // mActivity fields kept on the fragment.
                        doDelete();
                        dismiss();
                    }
                });
                dia.setContentView(deleteView);
                break;
        }
        dia.setCanceledOnTouchOutside(false);
        return dia;
    }

    private void doDelete() {
        //delete the course from my courses
        AsyncTask<Void, Void, Boolean> deleteTask = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void params) {
                // This runs on the executor thread and reads the current token and the course id
                // at that moment.
                return Parser.deleteMyCourse(Global.getInstance().getToken(), mCourseInfo.courseId);
            }

            @Override
            protected void onPostExecute(Boolean results) {
                super.onPostExecute(results);
                // On true the host is told to remove the entry at mDeleteIndex; on false a failure
                // toast is shown and the list is left alone.
                if(results){
                    mCallback.onDelete(mDeleteIndex);
                } else {
                    Utils.toast(mActivity, CourseApplication.getContext().getString(R.string.str_delete_fail));
                }
            }
        };
        // Each delete runs off the main thread on one shared single-thread executor.
        deleteTask.execute(DELETE_EXECUTOR, null);

    }

    /**
     * The host activity implements this; position is the index that was given to newInstance.
     */
    public interface OnDeleteCourseCallback{
        void onDelete(int position);
    }
}
