/*
 * Collects a feedback text of at most MAX_NUMBER characters and submits it to the server off the
 * main thread. A text watcher keeps a remaining-characters label current while a length filter
 * caps input. The submit button rejects empty text, shows a progress dialog, and runs
 * Parser.submitFeedback on this activity's single-thread executor. onPostExecute shows the result
 * toast and closes the dialog, and onDestroy shuts the executor down.
 */
package com.norsanix.wendaolesson.activities;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.norsanix.wendaolesson.CourseApplication;
import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.fragment.ProgressFragment;
import com.norsanix.wendaolesson.model.ErrorHandler;
import com.norsanix.wendaolesson.model.Global;
import com.norsanix.wendaolesson.model.Parser;
import com.norsanix.wendaolesson.model.WkUser;
import com.norsanix.wendaolesson.task.AsyncTask;
import com.norsanix.wendaolesson.utils.Utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FeedbackActivity extends AbsDialogActivity {

    /**
     * Shared by the length filter and the remaining-count label so both agree: 37 characters typed
     * shows 63 left.
     */
    private static final int MAX_NUMBER = 100;
    private EditText mEditContent;
    private TextView mTextLeft;
    private final ProgressFragment mProgress = new ProgressFragment();
    /**
     * A single thread runs submissions one at a time, in the order the button was clicked.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        // The title bar layout is only applied on non-tablet screens.
        if (!Utils.isTablet(this)) {
            setTitleBarView(R.layout.action_bar_title);
        }

        // The message is set once here and reused for every submission.
        mProgress.setMessage(getString(R.string.str_committing));

        mEditContent = (EditText) findViewById(R.id.edit_feedback_content);
        mTextLeft = (TextView) findViewById(R.id.text_chars_left);

        // 输入框监听
        mEditContent.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // The whole text is counted after each edit rather than using the change delta, so
            // pastes and deletions are handled alike.
            public void afterTextChanged(Editable s) {
                // 设置剩余的输入字符数
                int current = mEditContent.getText().toString().length();
                mTextLeft.setText(String.format(getString(R.string.str_also_you_can_enter), MAX_NUMBER - current));
            }
        });

        // 限制输入的最大字符
        mEditContent.setFilters( new InputFilter[] { new InputFilter.LengthFilter(MAX_NUMBER) });

        // 提交按钮
        findViewById(R.id.button_feedback_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 未填写反馈内容
                if (TextUtils.isEmpty(mEditContent.getText())) {
                    Utils.toast(getActivity(), CourseApplication.getContext().getString(R.string.str_feedback_can_not_be_null));
                } else {
                    mProgress.show(getSupportFragmentManager(), "progress");

                    new AsyncTask<Void, Void, ErrorHandler>() {

                        @Override
                        protected ErrorHandler doInBackground(Void params) {
                            ErrorHandler errorHandler = new ErrorHandler();
                            WkUser user = Global.getInstance().getUser();
                            // When no user is signed in, "0" is sent as the user id. Failure is
                            // reported through errorHandler, not a return value.
                            Parser.submitFeedback(user == null ? "0" : user.mUserId, mEditContent.getText().toString(), errorHandler);
                            return errorHandler;
                        }
                        @Override
                        protected void onPostExecute(ErrorHandler results) {
                            super.onPostExecute(results);
                            // The activity finishes only on success; on failure it stays open with
                            // the text intact, so the user can retry. The failure toast appends
                            // the handler's message to the fixed failure text.
                            if (results.success()) {
                                Utils.toast(getActivity(), CourseApplication.getContext().getString(R.string.str_your_feedback_has_been_successfully_received));
                                // 提交成功关闭当前Activity
                                FeedbackActivity.this.finish();
                            } else {
                                Utils.toast(getActivity(), CourseApplication.getContext().getString(R.string.str_feedback_failure) + results.getMessage());
                            }
                            // dismissAllowingStateLoss avoids the IllegalStateException that
                            // dismiss throws if the activity state was already saved while the
                            // request ran.
                            mProgress.dismissAllowingStateLoss();
                        }
                    }.execute(mExecutor, null);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // shutdown lets an already queued submission run to completion but accepts no new tasks.
        mExecutor.shutdown();
        super.onDestroy();
    }
}
