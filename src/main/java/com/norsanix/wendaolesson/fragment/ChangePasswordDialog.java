/*
 * Dialog for changing the account password: it takes the old password, a new one and a repeat,
 * rejects bad input with a toast, and sends valid input to the server. Checks run in a fixed order
 * and the first failing one stops the click. The request runs as an AsyncTask on one executor
 * shared by every instance, calling Parser.updatePassword with the global token and collecting any
 * failure in an ErrorHandler. On success a toast is shown and the dialog closes; otherwise the
 * server's message is shown and the dialog stays open.
 */
package com.norsanix.wendaolesson.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.norsanix.wendaolesson.CourseApplication;
import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.model.ErrorHandler;
import com.norsanix.wendaolesson.model.Global;
import com.norsanix.wendaolesson.model.Parser;
import com.norsanix.wendaolesson.task.AsyncTask;
import com.norsanix.wendaolesson.utils.Utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ChangePasswordDialog extends DialogFragment {

    /**
     * Applies to all three fields, the old password included; "12345" (5 characters) is rejected
     * and "123456" passes.
     */
    public static final int PASSWORD_MIN_LENGTH = 6;

    /**
     * Static, so every instance of this dialog submits to the same single thread and requests run
     * one after another in submission order; the dialog never shuts it down.
     */
    private static final ExecutorService PASSWORD_EXECUTOR = Executors.newSingleThreadExecutor();

    private Activity mActivity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Validation and result toasts use this reference from attach time, so a result that comes
        // after the dialog is gone still has a context.
        mActivity = (Activity)context;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = new Dialog(getActivity(), R.style.DialogBase);

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_change_passwd, null);

        dialog.setContentView(view);
        // Outside taps do not close the dialog; only Cancel or a successful change does.
        dialog.setCanceledOnTouchOutside(false);

        final EditText editPwdOld = (EditText) view.findViewById(R.id.edit_password_old);
        final EditText editPwdNew = (EditText) view.findViewById(R.id.edit_password_new);
        final EditText editPwdRepeat = (EditText) view.findViewById(R.id.edittext_password_repeat);

        view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChangePasswordDialog.this.dismissAllowingStateLoss();
            }
        });

        view.findViewById(R.id.button_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String pwdOld = editPwdOld.getText().toString();
                final String pwdNew = editPwdNew.getText().toString();
                // Not final because, unlike the other two, it is only read by the checks below and
                // never reaches the background task.
                String pwdRepeat = editPwdRepeat.getText().toString();

                // Emptiness is checked before length so a blank field gets the "complete the info"
                // message rather than the length message.
                if (TextUtils.isEmpty(pwdOld) || TextUtils.isEmpty(pwdNew) || TextUtils.isEmpty(pwdRepeat)) {
                    Utils.toast(mActivity, CourseApplication.getContext().getString(R.string.str_input_complete_info));
                    return;
                }

                if (pwdOld.length() < PASSWORD_MIN_LENGTH
                        || pwdNew.length() < PASSWORD_MIN_LENGTH
                        || pwdRepeat.length() < PASSWORD_MIN_LENGTH) {
                    Utils.toast(mActivity, CourseApplication.getContext().getString(R.string.str_password_need_6));
                    return;
                }

                // Compared before the repeat check, so old "abcdef" with new "abcdef" reports
                // "same as old" even when the repeat differs.
                if (pwdNew.equals(pwdOld)) {
                    Utils.toast(mActivity, CourseApplication.getContext().getString(R.string.str_new_same_with_old));
                    return;
                }

                // Only now does the repeat matter: new "abcdefg" with repeat "abcdefh" is rejected
                // here.
                if (!pwdNew.equals(pwdRepeat)) {
                    Utils.toast(mActivity, CourseApplication.getContext().getString(R.string.str_repeat_password_wrong));
                    return;
                }

                new AsyncTask<Void, Void, ErrorHandler>() {
                    @Override
                    protected ErrorHandler doInBackground(Void params) {
                        ErrorHandler error = new ErrorHandler();
                        // The server call is authorised by the global token and gets the old
                        // password for verification; any failure is written into error rather than
                        // thrown.
                        Parser.updatePassword(Global.getInstance().getToken(), pwdOld, pwdNew, error);
                        return error;
                    }

                    @Override
                    protected void onPostExecute(ErrorHandler results) {
                        super.onPostExecute(results);
                        if (results.success()) {
                            Utils.toast(mActivity, CourseApplication.getContext().getString(R.string.str_modify_success));
                            // The result can arrive after the host saved its state, so the dismiss
                            // tolerates state loss.
                            ChangePasswordDialog.this.dismissAllowingStateLoss();
                        } else {
                            Utils.toast(mActivity, results.getMessage());
                        }
                    }
                }.execute(PASSWORD_EXECUTOR, null);

            }
        });

        return dialog;
    }

}
