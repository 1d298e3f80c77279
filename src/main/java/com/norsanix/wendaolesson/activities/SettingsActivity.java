/*
 * Shows the current global user's profile in editable fields and submits changes to mobile,
 * gender, birthday, QQ and WeChat. On submit, a clone of the global user is filled from the fields
 * and sent in the background on a shared pool. The global user is replaced only when the request
 * succeeds. Email and password changes go through their own dialogs, and the email dialog reports
 * the new address back through onOKCallback. Gender is an int code from 0 to 3 that indexes the
 * radio-button array.
 */
package com.norsanix.wendaolesson.activities;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.SparseArrayCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.norsanix.wendaolesson.CourseApplication;
import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.fragment.ChangeEmailDialog;
import com.norsanix.wendaolesson.fragment.ChangePasswordDialog;
import com.norsanix.wendaolesson.fragment.ProgressFragment;
import com.norsanix.wendaolesson.model.ErrorHandler;
import com.norsanix.wendaolesson.model.Global;
import com.norsanix.wendaolesson.model.Parser;
import com.norsanix.wendaolesson.model.WkUser;
import com.norsanix.wendaolesson.task.AsyncTask;
import com.norsanix.wendaolesson.utils.Utils;
import com.norsanix.wendaolesson.views.OnSingleClickListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

/**
 * 用户资料设置页面。
 */
public class SettingsActivity extends AbsDialogActivity implements ChangeEmailDialog.DialogOKCallback {

	/**
	 * Formats a picked date as year-month-day, e.g. the picker's default start gives "1990-01-01".
	 */
	@SuppressLint("SimpleDateFormat")
	private static final SimpleDateFormat FORMAT = new SimpleDateFormat("yyyy-MM-dd");

	@SuppressWarnings("NullableProblems")
	private DatePickerDialog mDatePicker;
	private ChangeEmailDialog mDialogEditEmail;
	@SuppressWarnings("NullableProblems")
	private ProgressFragment mProgress;


	private ChangePasswordDialog mDialogEditPassword;

	private EditText mEditUserName;
	private EditText mEditEmail;
	private EditText mEditMobile;
	private TextView mTextBirthday;
	private EditText mEditQQ;
	private EditText mEditWechat;

	/**
	 * Indexed by gender code: 0 is a button outside the layout, and 1, 2, 3 are secret, female and
	 * male.
	 */
	private final SparseArrayCompat<RadioButton> mRadioGender = new SparseArrayCompat<>(3);

	@SuppressWarnings("NullableProblems")
	private FragmentManager mManager = null;

	/**
	 * Set by the radio group listener; any unknown checked id falls back to 0.
	 */
	private int mGender = 0;

	/**
	 * Accepts exactly 11 digits starting with 1, e.g. "13800000000".
	 */
	private final Pattern mPatternMobile = Pattern.compile("1\\d{10}");

	/**
	 * Shared by all submit tasks. Idle worker threads end after a timeout.
	 */
	private static final ExecutorService SUBMIT_EXECUTOR = Executors.newCachedThreadPool();

	@Override
	@SuppressLint("ValidFragment")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_settings);

		mManager = getSupportFragmentManager();

		if (!Utils.isTablet(this)) {
			setTitleBarView(R.layout.action_bar_title);
		}

		// The picker opens on 1990-01-01 because its month argument is zero-based.
		mDatePicker = new DatePickerDialog(this, (view, year, monthOfYear, dayOfMonth) -> {
			final Date date = new Date();
			// Setting the day to 1 before changing year and month stops rollover, e.g. a current
			// day of 31 with February picked would otherwise spill into March.
			date.setDate(1);
			date.setYear(year - 1900);
			date.setMonth(monthOfYear);
			date.setDate(dayOfMonth);
			mTextBirthday.setText(FORMAT.format(date));
		}, 1990, 0, 1);

		mDialogEditEmail = new ChangeEmailDialog();
		mDialogEditPassword = new ChangePasswordDialog();
		mProgress = new ProgressFragment();
		mProgress.setMessage(getString(R.string.str_updating_information));

		findViews();
		updateInformation();
	}

	private void findViews() {
		mEditUserName = (EditText) findViewById(R.id.text_user_name);
		mEditEmail = (EditText) findViewById(R.id.text_email);
		mEditMobile = (EditText) findViewById(R.id.text_mobile);
		mTextBirthday = (TextView) findViewById(R.id.text_birthday);
		mEditQQ = (EditText) findViewById(R.id.tv_qq);
		mEditWechat = (EditText) findViewById(R.id.tv_wechat);

		final RadioGroup groupGender = (RadioGroup) findViewById(R.id.radio_group_gender);
		mRadioGender.put(0, new RadioButton(this));
		mRadioGender.put(1, (RadioButton) findViewById(R.id.radio_secret));
		mRadioGender.put(2, (RadioButton) findViewById(R.id.radio_female));
		mRadioGender.put(3, (RadioButton) findViewById(R.id.radio_male));

		mTextBirthday.setOnClickListener(new OnSingleClickListener() {

			@Override
			public void onSingleClick(final View v) {
				mDatePicker.show();
			}
		});

		mTextBirthday.setOnFocusChangeListener((v, hasFocus) -> {
			if (hasFocus) {
				mDatePicker.show();
			}
		});

		groupGender.setOnCheckedChangeListener((group, checkedId) -> {
			switch (checkedId) {
				case R.id.radio_secret:
					mGender = 1;
					break;
				case R.id.radio_male:
					mGender = 3;
					break;
				case R.id.radio_female:
					mGender = 2;
					break;
				default:
					mGender = 0;
					break;
			}
		});

		findViewById(R.id.button_settings_submit).setOnClickListener(mSubmitListener);

		// 弹出对话框修改电子邮件。
		findViewById(R.id.button_change_email).setOnClickListener(
			view -> mDialogEditEmail.show(mManager, "dialog_email")
		);

		// 弹出对话框修改密码。
		findViewById(R.id.button_change_pwd).setOnClickListener(
			view -> mDialogEditPassword.show(mManager, "dialog_password")
		);
	}

	/**
	 * 当前更新提交信息按钮监听事件。
	 */
	private final View.OnClickListener mSubmitListener = new OnSingleClickListener() {

		@Override
		public void onSingleClick(final View v) {

			// 复制当前用户对象，提交成功后再替换。
			final WkUser user = Global.getInstance().getUser().clone();

			// Check phone number validation.
			user.mMobile = mEditMobile.getText().toString().replaceAll(" ", "");

			// An empty mobile is allowed; only non-empty values must match. Spaces are removed
			// first, so "138 0000 0000" passes.
			if (!TextUtils.isEmpty(user.mMobile) && !mPatternMobile.matcher(user.mMobile).matches()) {
				Utils.toast(getActivity(), CourseApplication.getContext()
					.getString(R.string.str_please_enter_a_valid_phone_number));
				return;
			}

			user.mGender = mGender;
			// An empty birthday is replaced by the example string from resources.
			user.mBirthday = (mTextBirthday.getText().toString().equals("")?getString(R.string.str_birthday_exemple):mTextBirthday.getText().toString());
			user.mQQ = mEditQQ.getText().toString();
			user.mWechat = mEditWechat.getText().toString();
	
			// Guards against showing the same fragment twice when submit fires while it is still
			// up.
			if (!mProgress.isAdded()) {
				mProgress.show(mManager, "progress_dialog");
			}

			new AsyncTask<Void, Void, ErrorHandler>() {

				@SuppressWarnings("SuspiciousMethodCalls")
				@Override
				protected ErrorHandler doInBackground(final Void p) {
					final ErrorHandler err = new ErrorHandler();
					Parser.updateUserInfo(user, err);
					return err;
				}

				@Override
				protected void onPostExecute(final ErrorHandler results) {
					super.onPostExecute(results);

					// dismissAllowingStateLoss avoids an exception if the activity saved its state
					// while the request ran.
					mProgress.dismissAllowingStateLoss();

					// On failure the global user is left unchanged and the server message is
					// appended to the toast.
					if (results.success()) {
						// The copy does not carry the VIP details; the replacement keeps them.
						user.setVipInfo(Global.getInstance().getUser().getVipInfo());
						Global.getInstance().setUser(user);
						// 提交更改用户信息成功。
						Utils.toast(SettingsActivity.this,
							CourseApplication.getContext()
							.getString(R.string.str_update_user_information));
					} else {
						// 提交更改用户信息失败。
						Utils.toast(SettingsActivity.this,
							CourseApplication.getContext()
							.getString(R.string.str_update_user_information_failure) + " " +
							results.getMessage());
					}
				}
			}.execute(SUBMIT_EXECUTOR, null);
		}
	};

	/**
	 * 更新所有用户资料。
	 */
	private void updateInformation() {
		final WkUser user = Global.getInstance().getUser();

		if (user != null) {
			mEditUserName.setText(user.mName);
			mEditEmail.setText(user.mEmail);
			mEditMobile.setText(user.mMobile);
			mTextBirthday.setText(user.mBirthday);
			mEditQQ.setText(user.mQQ);
			mEditWechat.setText(user.mWechat);

			// Code 0 checks the detached button, so none of the visible buttons is checked by this
			// call.
			mRadioGender.get(user.mGender).setChecked(true);
		}
	}

	/**
	 * 在修改邮箱成功后设置回调，参数为邮箱地址。
	 */
	@Override
	public void onOKCallback(final String email) {
		// Only the displayed text changes; the submit listener never reads this field.
		mEditEmail.setText(email);
	}
}
