/*
 * Asks the user to confirm removing a number of courses from a playlist and tells the host
 * activity when they confirm, through DialogOKCallback. The count comes in through setData. Before
 * the fragment is added, setData stores the count as an argument that onCreate reads; after that
 * it sets the field directly. onCreateDialog formats the count into the notice text.
 */
package com.norsanix.wendaolesson.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.views.OnSingleClickListener;

public class DeleteDialog extends DialogFragment {

    private Activity mActivity;
    private DialogOKCallback mCallback;

    private int mCount;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = (Activity) context;
        if(mActivity!=null){
            mCallback = (DialogOKCallback) mActivity;
        }
    }
    /**
     * onCreate reads the "count" argument without checking for null, so setData has to be called
     * before the fragment is shown.
     */
    public void setData(int count){
        if (isAdded()){
            mCount = count;
        }else {
            Bundle bundle = new Bundle();
            bundle.putInt("count",count);
            setArguments(bundle);
        }
    }
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
         mCount = getArguments().getInt("count");
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = new Dialog(mActivity, R.style.DialogBase);
        View view = LayoutInflater.from(mActivity).inflate(R.layout.dialog_playlist_delete,null);
        dialog.setContentView(view);
        final TextView tvDeleteNotice = (TextView) view.findViewById(R.id.tv_playlist_delete_course);
        // The count fills the placeholder in the string resource, so a count of 3 appears wherever
        // the resource puts its number.
        tvDeleteNotice.setText(String.format(getString(R.string.str_delete_courses_from_playlist),mCount));
        view.findViewById(R.id.btn_cancel).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                dialog.dismiss();
            }
        });
        view.findViewById(R.id.button_ok).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // The host is notified first and the dialog is closed afterwards; the cancel
                // button closes the dialog without any callback.
                mCallback.onOKCallback();
                dialog.dismiss();
            }
        });
        return dialog;

    }
    public interface DialogOKCallback{
        public void onOKCallback();

    }
}
