/*
 * Dialog that asks for a new email address plus the current password, checks both on the device,
 * then sends the change to the server in an AsyncTask. The host activity must implement
 * DialogOKCallback; onAttach casts it and the callback receives the accepted address. On OK the
 * fields are checked in a fixed order, then Parser.updateEmailInfo runs with a copy of the global
 * user and reports through an ErrorHandler. Only on success is the shared Global user updated, the
 * callback fired and the dialog dismissed; on failure the server message is shown and the dialog
 * stays open for another try.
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
import com.norsanix.wendaolesson.model.WkUser;
import com.norsanix.wendaolesson.task.AsyncTask;
import com.norsanix.wendaolesson.utils.Utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

public class ChangeEmailDialog extends DialogFragment {

    private Activity mActivity;
    private Pattern mPatternEmail;
    /**
     * The host activity, seen through the callback interface; onPostExecute hands the saved
     * address to it.
     */
    private DialogOKCallback mCallback;

    public interface DialogOKCallback {
        void onOKCallback(String newMail);
    }

    public ChangeEmailDialog() {
        super();
        mPatternEmail = Pattern.compile(".+@.+\\..+");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        mActivity = (Activity)context;

        if (mActivity != null) {
            // This cast throws ClassCastException when the host activity does not implement
            // DialogOKCallback, so every host of this dialog has to.
            mCallback = (DialogOKCallback) mActivity;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = new Dialog(getActivity(), R.style.DialogBase);

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_change_email, null);

        dialog.setContentView(view);
        // Outside taps do not close the dialog; the Cancel button or a successful update does.
        dialog.setCanceledOnTouchOutside(false);

        final EditText editEmail = (EditText) view.findViewById(R.id.edittext_email);
        final EditText editPassword = (EditText) view.findViewById(R.id.edittext_password);

        view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismissAllowingStateLoss still dismisses after the host has saved its state,
                // where a plain dismiss would throw.
                ChangeEmailDialog.this.dismissAllowingStateLoss();
            }
        });

        view.findViewById(R.id.button_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = editEmail.getText().toString();
                // Checks run empty email, empty password, then format, so a malformed address with
                // an empty password reports the missing password first.
                if (TextUtils.isEmpty(email)) {
                    Utils.toast(ChangeEmailDialog.this.getActivity(), CourseApplication.getContext().getString(R.string.str_mail_not_null));
                    return;
                }
                final String pwd = editPassword.getText().toString();
                if (TextUtils.isEmpty(pwd)) {
                    Utils.toast(ChangeEmailDialog.this.getActivity(), CourseApplication.getContext().getString(R.string.str_password_not_null));
                    return;
                }
                if (!mPatternEmail.matcher(email).matches()) {
                    Utils.toast(ChangeEmailDialog.this.getActivity(), CourseApplication.getContext().getString(R.string.str_input_valid_mail));
                    return;
                }
                final String newMail = email;
                // Each OK click builds its own single-thread executor, so two quick clicks start
                // two separate requests.
                final ExecutorService executor = Executors.newSingleThreadExecutor();
                new AsyncTask<Void, Void, ErrorHandler>() {
                    @Override
                    protected ErrorHandler doInBackground(Void params) {
                        ErrorHandler error = new ErrorHandler();
                        // The new address reaches updateEmailInfo on a copy of the user; the shared
                        // user takes it once the server accepts it. The password goes as a
                        // separate argument.
                        WkUser user = Global.getInstance().getUser().clone();
                        user.mEmail = newMail;
                        Parser.updateEmailInfo(user, pwd, error);
                        return error;
                    }

                    @Override
                    protected void onPostExecute(ErrorHandler results) {
                        super.onPostExecute(results);
                        // The global user is changed only after the server accepts, so a failed
                        // request leaves the old address everywhere.
                        if (results.success()) {
                            Global.getInstance().getUser().mEmail = newMail;
                            mCallback.onOKCallback(newMail);
                            Utils.toast(mActivity, CourseApplication.getContext().getString(R.string.str_update_success));
                            // The result can arrive after the host saved its state, hence the
                            // state-loss-tolerant dismiss.
                            ChangeEmailDialog.this.dismissAllowingStateLoss();
                        } else {
                            Utils.toast(mActivity, results.getMessage());
                        }
                    }
                }.execute(executor, null);
                // shutdown refuses new work but still runs tasks already handed over, so this
                // per-click executor ends after its one job.
                executor.shutdown();
            }
        });

        return dialog;
    }
}
