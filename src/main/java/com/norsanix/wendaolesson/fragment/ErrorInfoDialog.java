/*
 * Shows a message in a modal dialog whose single confirm button closes it. newInstance puts the
 * text into the arguments under KEY_ARGUEMENT_ERROR_INFO, and onCreateDialog copies it into the
 * content view; tapping outside does not close the dialog.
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
import android.widget.TextView;

import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.views.OnSingleClickListener;

public class ErrorInfoDialog extends DialogFragment {

    /**
     * The key is public, so callers can build a matching arguments bundle themselves.
     */
    public static final String KEY_ARGUEMENT_ERROR_INFO = "errorinfo";
    Activity mActivity;
    TextView mTvContent;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = (Activity) context;
    }

    public static ErrorInfoDialog newInstance(String errorInfo) {
        ErrorInfoDialog dialog = new ErrorInfoDialog();
        Bundle data = new Bundle();
        data.putString(KEY_ARGUEMENT_ERROR_INFO, errorInfo);
        dialog.setArguments(data);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dia = new Dialog(mActivity, R.style.DialogBase);
        View view = LayoutInflater.from(mActivity).inflate(R.layout.layout_error_notice, null);
        view.findViewById(R.id.tv_confirm).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                dismiss();
            }
        });
        mTvContent = (TextView) view.findViewById(R.id.tv_error_info);
        // Without arguments, the text view keeps whatever text the layout gives it.
        if (getArguments() != null) {
            mTvContent.setText(getArguments().getString(KEY_ARGUEMENT_ERROR_INFO));
        }
        dia.setContentView(view);
        dia.setCanceledOnTouchOutside(false);
        return dia;
    }
}
