/*
 * Shows a prompt to reload after a load error; the confirm button calls back into the host
 * activity, and declining or cancelling the dialog finishes that activity.
 */
package com.norsanix.wendaolesson.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import com.norsanix.wendaolesson.R;

/**
 * 加载失败对话框
 */
public class LoadDialog extends DialogFragment {


    /**
     * The host activity must implement this, because onAttach casts the host to it directly.
     */
    public interface DialogOKCallback {
        void onOKCallback();
    }

    private Activity mActivity;
    private DialogOKCallback mCallback;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mActivity = (Activity) context;
        if (mActivity != null) {
            // A host that does not implement DialogOKCallback makes this cast throw
            // ClassCastException.
            mCallback = (DialogOKCallback) mActivity;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
        ab.setTitle(R.string.str_hint).setMessage(R.string.str_load_error_reload);
        // Confirm hands off to the host's reload, while the cancel button finishes the host.
        ab.setPositiveButton(getString(R.string.str_confirm), (dialog, which) -> mCallback.onOKCallback()).setNegativeButton(getString(R.string.str_cancel), (dialog, which) -> getActivity().finish());
        ab.setOnCancelListener(dialog -> getActivity().finish());
        return ab.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Cancelling the dialog, such as with back or an outside touch, also finishes the host
        // activity.
        getActivity().finish();
    }

}
