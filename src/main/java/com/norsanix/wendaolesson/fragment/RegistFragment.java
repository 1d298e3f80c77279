/*
 * Collects a username, email, password and repeated password, checks them on the main thread, then
 * registers the account in the background and reports the outcome. onViewCreated finds the fields
 * and sets up the show-password toggles, the agreement link and the register button. The button
 * leads to onClickBtnRegister, which shows a message for the first failed check. When every check
 * passes, it shows the progress dialog and calls doRegist. doRegist calls Parser.register on the
 * shared executor and wraps the user and error in a ResultWrapper. onPostExecute dismisses the
 * progress dialog, stores the user globally, then either finishes the activity with RESULT_OK and
 * saves the credentials, or sets RESULT_CANCELED and shows the returned error message.
 */
package com.norsanix.wendaolesson.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.annotations.SerializedName;
import com.norsanix.wendaolesson.CourseApplication;
import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.activities.RegistrationAgreementActivity;
import com.norsanix.wendaolesson.model.ErrorHandler;
import com.norsanix.wendaolesson.model.Global;
import com.norsanix.wendaolesson.model.Parser;
import com.norsanix.wendaolesson.model.WkUser;
import com.norsanix.wendaolesson.task.AsyncTask;
import com.norsanix.wendaolesson.utils.Preferences;
import com.norsanix.wendaolesson.utils.Utils;
import com.norsanix.wendaolesson.views.OnSingleClickListener;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RegistFragment extends AbsBaseFragment
{
    /**
     * Static and single-threaded, so registration requests from every instance of this fragment
     * run one at a time, in the order they were submitted.
     */
    private static final ExecutorService sRegistExecutor = Executors.newSingleThreadExecutor();
    private Activity mActivity;
    private ProgressFragment mDialog = null;
    private EditText mEditUser = null;
    private EditText mEditEmail = null;
    private EditText mEditPwd = null;
    private EditText mEditPwdRepeat = null;
    private CheckBox mCheckBox = null;

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // The background task needs this activity for the device helpers, and onPostExecute uses
        // it to set a result and finish; a host that is not an Activity makes this cast throw
        // ClassCastException.
        mActivity = (Activity) context;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_regist, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        mEditUser = (EditText) view.findViewById(R.id.edittext_username);
        mEditEmail = (EditText) view.findViewById(R.id.edittext_email);
        mEditPwd = (EditText) view.findViewById(R.id.edittext_password);
        CheckBox boxShowPwd = (CheckBox) view.findViewById(R.id.checkbox_showpassword);
        // HideReturnsTransformationMethod shows the password as plain text, and
        // PasswordTransformationMethod masks it again when the box is unticked.
        boxShowPwd.setOnCheckedChangeListener((CompoundButton compoundButton, boolean isChecked) -> {
            if (isChecked) {
                mEditPwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
                mEditPwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        });

        mEditPwdRepeat = (EditText) view.findViewById(R.id.edittext_password_repeat);
        CheckBox boxShowPwdMore = (CheckBox) view.findViewById(R.id.checkbox_showpassword_more);
        // A second, independent toggle, so the repeat field can be revealed without revealing the
        // first field.
        boxShowPwdMore.setOnCheckedChangeListener((CompoundButton compoundButton, boolean isChecked) -> {
            if (isChecked) {
                mEditPwdRepeat.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
                mEditPwdRepeat.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        });
        // Created once per view and reused: onClickBtnRegister shows it just before the request,
        // and onPostExecute dismisses it whatever the result.
        mDialog = new ProgressFragment();
        mDialog.setMessage(getString(R.string.str_registering_now));
        mCheckBox = (CheckBox) view.findViewById(R.id.checkbox_register_agreement);
        TextView textRegister = (TextView) view.findViewById(R.id.tv_register_agreement);
        textRegister.setOnClickListener(v -> {
            Intent intent = new Intent(mActivity, RegistrationAgreementActivity.class);
            startActivity(intent);
        });
        view.findViewById(R.id.btn_regist).setOnClickListener(new OnSingleClickListener()
        {
            @Override
            public void onSingleClick(View v)
            {
                onClickBtnRegister();
            }
        });
    }

    /**
     * Checks run in a fixed order and only the first failure is reported. All emptiness checks
     * come first, then username length of at least 3, password length of at least
     * ChangePasswordDialog.PASSWORD_MIN_LENGTH, email format, matching passwords and finally the
     * agreement box. For example, username "ab" with an empty email shows the empty-mail message,
     * not the length message.
     */
    private void onClickBtnRegister()
    {
        String username = mEditUser.getText().toString();
        String email = mEditEmail.getText().toString();
        String password = mEditPwd.getText().toString();
        String passwordRepeat = mEditPwdRepeat.getText().toString();
        if (TextUtils.isEmpty(username)) {
            ErrorInfoDialog errorDialog = ErrorInfoDialog.newInstance(getString(R.string.str_username_3_40));
            errorDialog.show(getFragmentManager(), "error_info");
        } else if (TextUtils.isEmpty(email)) {
            ErrorInfoDialog errorDialog = ErrorInfoDialog.newInstance(getString(R.string.str_mail_empty));
            errorDialog.show(getFragmentManager(), "error_info");
        } else if (TextUtils.isEmpty(password)) {
            ErrorInfoDialog errorDialog = ErrorInfoDialog.newInstance(getString(R.string.str_password_empty));
            errorDialog.show(getFragmentManager(), "error_info");
        } else if (TextUtils.isEmpty(passwordRepeat)) {
            ErrorInfoDialog errorDialog = ErrorInfoDialog.newInstance(getString(R.string.str_repeat_password_empty));
            errorDialog.show(getFragmentManager(), "error_info");
        } else if (username.length() < 3) {
            ErrorInfoDialog errorDialog = ErrorInfoDialog.newInstance(getString(R.string.str_username_3_40));
            errorDialog.show(getFragmentManager(), "error_info");
        } else if (password.length() < ChangePasswordDialog.PASSWORD_MIN_LENGTH) {
            ErrorInfoDialog errorDialog = ErrorInfoDialog.newInstance(getString(R.string.str_password_need_6));
            errorDialog.show(getFragmentManager(), "error_info");
        } else if (!emailFormat(email)) {
            ErrorInfoDialog errorDialog = ErrorInfoDialog.newInstance(getString(R.string.str_mail_need_valid_register));
            errorDialog.show(getFragmentManager(), "error_info");
        } else if (!password.equals(passwordRepeat)) {
            ErrorInfoDialog errorDialog = ErrorInfoDialog.newInstance(getString(R.string.str_repeat_password_unsame));
            errorDialog.show(getFragmentManager(), "error_info");
        } else if (!mCheckBox.isChecked()) {
            // An unticked agreement gives a toast instead of an error dialog, and no request is
            // sent.
            Utils.toast(mActivity, CourseApplication.getContext().getString(R.string.str_yes_register_agreement));
        } else {
            // The dialog is shown before the task starts, so it covers the whole request.
            mDialog.show(getFragmentManager(), "dialog");
            // registration runs on a background thread
            doRegist();
        }
    }

    /**
     * Reads the fields again instead of taking the checked values as parameters. They are final so
     * the anonymous task can capture them.
     */
    private void doRegist()
    {
        final String username = mEditUser.getText().toString();
        final String email = mEditEmail.getText().toString();
        final String password = mEditPwd.getText().toString();

        AsyncTask<Void, Void, ResultWrapper> task = new AsyncTask<Void, Void, ResultWrapper>()
        {
            @Override
            protected ResultWrapper doInBackground(Void params)
            {
                // Passed into Parser.register and stored next to the returned user, so
                // onPostExecute can read its code and message.
                ErrorHandler error = new ErrorHandler();
                WkUser usr = Parser.register(username, email, password, Utils.getDeviceType(mActivity),
                    Utils.getDeviceMac(mActivity), Preferences.getClientID(), error);
                ResultWrapper result = new ResultWrapper();
                result.mUser = usr;
                result.mError = error;
                return result;
            }

            @Override
            protected void onPostExecute(ResultWrapper results)
            {
                super.onPostExecute(results);
                // dismissAllowingStateLoss avoids an exception if the activity saved its state
                // while the request was running.
                mDialog.dismissAllowingStateLoss();
                // Runs before the success check, so the global user is replaced on every outcome,
                // including with a null user.
                Global.getInstance().setUser(results.mUser);
                // Success needs both a non-null user and error code 0; anything else takes the
                // failure branch.
                if (results.mUser != null && results.mError.getCode() == 0) {
                    mActivity.setResult(Activity.RESULT_OK);
                    mActivity.finish();
                    Utils.toast(mActivity, CourseApplication.getContext().getString(R.string.str_register_success));
                    // These still run after finish(), because finish only schedules the activity
                    // to close.
                    Preferences.saveUserAccount(username);
                    Preferences.saveUserPassword(password);
                } else {
                    mActivity.setResult(Activity.RESULT_CANCELED);
                    ErrorInfoDialog errorDialog = ErrorInfoDialog.newInstance(results.mError.getMessage());
                    errorDialog.show(getFragmentManager(), "error_info");
                }
            }
        };
        // Runs the task on sRegistExecutor with no parameters.
        task.execute(sRegistExecutor, null);
    }

    /**
     * Carries both outputs of Parser.register from the background thread to onPostExecute in one
     * object.
     */
    private class ResultWrapper
    {
        @SerializedName("error")
        ErrorHandler mError;
        @SerializedName("user")
        WkUser mUser;
    }

    public static boolean emailFormat(String email)
    {
        String regex = "\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*";
        return email.matches(regex);
    }
}
