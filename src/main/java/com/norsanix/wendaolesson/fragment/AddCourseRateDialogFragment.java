/*
 * Shows a modal dialog where the user rates a course with stars, a short text comment and labels,
 * then submits it. Labels are fetched on a background executor while the dialog is built and
 * become clickable views; their selection is tracked both in each LabelInfo flag and in
 * mLabelCount. Submit validates the text and label count, posts the comment through Parser on the
 * same executor, and reports success to the host through OnSubmitCommentListener. Any dismissal
 * asks the host CourseDetailActivity to resume playback, so the host must be that activity and
 * also implement the listener.
 */
package com.norsanix.wendaolesson.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.norsanix.wendaolesson.CourseApplication;
import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.activities.CourseDetailActivity;
import com.norsanix.wendaolesson.model.CourseDetail;
import com.norsanix.wendaolesson.model.Global;
import com.norsanix.wendaolesson.model.LabelInfo;
import com.norsanix.wendaolesson.model.Parser;
import com.norsanix.wendaolesson.task.AsyncTask;
import com.norsanix.wendaolesson.utils.Utils;
import com.norsanix.wendaolesson.views.LabelLayout;
import com.norsanix.wendaolesson.views.OnSingleClickListener;
import com.norsanix.wendaolesson.views.RatingBar;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AddCourseRateDialogFragment extends DialogFragment {

    public static final int LABEL_SPACE = 20;
    public static final int TEXT_MAX_LENGTH = 100;
    public static final int TEXT_MIN_LENGTH = 4;
    public static final int LABEL_MAX_COUNT = 3;
    /**
     * Static, so the label load and comment submission of every instance of this dialog share
     * these two worker threads.
     */
    private static ExecutorService sExecutor = Executors.newFixedThreadPool(2);
    /**
     * Starts at 5 to match the RatingBar's initial setStar(5), so a user who never touches the
     * stars submits a rating of 5.
     */
    private float mRatingCount = 5;
    /**
     * Number of currently selected labels; raised and lowered by the label click handler in step
     * with LabelInfo.isSelected and checked by isRateFinished.
     */
    private int mLabelCount = 0;
    /**
     * Always 0 and passed unchanged to Parser.addCourseComment.
     */
    private final int mAnony = 0;
    private Activity mActivity;
    private CourseDetail mDetail;
    private TextView mTextRemain;
    private EditText mInputCommentContent;
    private LabelLayout mLabel;
    private List<LabelInfo> mLabelList;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The context is cast to Activity; later code casts the same object to
        // CourseDetailActivity and OnSubmitCommentListener.
        mActivity = (Activity) context;
    }

    /**
     * Use this factory instead of the constructor: onCreate reads the course from the arguments
     * under the same "course_detail" key, and getArguments() would be null otherwise.
     */
    public static AddCourseRateDialogFragment newInstance(CourseDetail detail) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("course_detail", detail);
        AddCourseRateDialogFragment fragment = new AddCourseRateDialogFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDetail = getArguments().getParcelable("course_detail");
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialogRate = new Dialog(mActivity, R.style.DialogBase);
        dialogRate.setContentView(R.layout.dia_courserate);

        // The request starts before mLabel is looked up further down; its onPostExecute
        // dereferences mLabel, so it relies on the result arriving after this method has returned.
        loadLabels();

        mTextRemain = (TextView) dialogRate.findViewById(R.id.id_comment_text_remain);
        mInputCommentContent = (EditText) dialogRate.findViewById(R.id.id_comment_content_input);
        mInputCommentContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @SuppressLint("SetTextI18n")
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int beforeLength, int afterLength) {
                // Shows how many characters are left out of 100, e.g. 30 typed characters display
                // "70".
                mTextRemain.setText("" + (TEXT_MAX_LENGTH - charSequence.length()));
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        RatingBar ratingBar = (RatingBar) dialogRate.findViewById(R.id.id_comment_rate_personal);
        ratingBar.setStar(5);
        ratingBar.setOnRatingChangeListener(ratingCount -> {
            mRatingCount = ratingCount;
        });

        mLabel = (LabelLayout) dialogRate.findViewById(R.id.id_comment_all_label);
        mLabel.setHorizontalSpacing(LABEL_SPACE);
        mLabel.setVerticalSpacing(LABEL_SPACE);
        mLabel.setLabelClickable(true);

        Button btnSubmit = (Button) dialogRate.findViewById(R.id.id_comment_submit_comment);
        btnSubmit.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                if (isRateFinished()) {
                    addComment();
                    // Dismissal happens right after the request is queued, without waiting for its
                    // result; onDismiss then resumes playback.
                    AddCourseRateDialogFragment.this.dismiss();
                }
            }
        });

        Button btnCancel = (Button) dialogRate.findViewById(R.id.id_comment_cancel);
        btnCancel.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                AddCourseRateDialogFragment.this.dismiss();
            }
        });

        // Only the two buttons close the dialog by touch, so dismissal goes through them or the
        // back key.
        dialogRate.setCanceledOnTouchOutside(false);
        return dialogRate;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        ((CourseDetailActivity) mActivity).changePlayerStatus(CourseDetailActivity.STATUS_PLAY);
    }

    /**
     * 判断评分内容 是否合法
     */
    private boolean isRateFinished() {
        boolean result = false;
        // Content is too short when it is blank after trimming or shorter than 4 characters
        // untrimmed. For example, "ab" with two labels selected gives the "more than 4 words"
        // toast, while "good" with no labels gives the "select tag" toast.
        if (mInputCommentContent.getText().toString().trim().length() < 1 ||
                mInputCommentContent.getText().length() < TEXT_MIN_LENGTH) {
            if (mLabelCount == 0) {
                Utils.toast(mActivity, CourseApplication.getContext().getString(R.string.str_commit_after_tag));
            } else {
                Utils.toast(mActivity, CourseApplication.getContext().getString(R.string.str_more_than_4_words));
            }
        } else {
            if (mLabelCount == 0) {
                Utils.toast(mActivity, CourseApplication.getContext().getString(R.string.str_select_tag));
            } else {
                result = true;
            }
        }
        return result;
    }

    private void addComment() {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected synchronized Boolean doInBackground(Void params) {
                // Joins the ids of the selected labels with commas, e.g. selected ids 3 and 7 give
                // "3,7"; with no loaded labels or no selection the string stays empty.
                String labelIds = "";
                if (mLabelList != null) {
                    for (int i = 0; i < mLabelList.size(); i++) {
                        if (mLabelList.get(i).isSelected()) {
                            if ("".equals(labelIds)) {
                                labelIds = labelIds + mLabelList.get(i).getId();
                            } else {
                                labelIds = labelIds + "," + mLabelList.get(i).getId();
                            }
                        }
                    }
                }
                // Sends the token, course id, rating, trimmed text, the constant 0 and the joined
                // label ids; the Boolean result selects the branch in onPostExecute.
                return Parser.addCourseComment(Global.getInstance().getToken(), mDetail.courseId,
                        mRatingCount, mInputCommentContent.getText().toString().trim(), mAnony, labelIds);
            }

            @Override
            protected void onPostExecute(Boolean results) {
                super.onPostExecute(results);
                if (results) {
                    // A successful submission forwards the submitted rating to the host, which
                    // must implement OnSubmitCommentListener or this cast throws.
                    OnSubmitCommentListener listener = (OnSubmitCommentListener) mActivity;
                    listener.onSubmitComment(mRatingCount);
                } else {
                    Utils.toast(mActivity, CourseApplication.getContext().getString(R.string.str_rating_commit_fail));
                }
            }
        }.execute(sExecutor, null);
    }

    private void loadLabels() {
        new AsyncTask<Void, Void, List<LabelInfo>>() {
            @Override
            protected List<LabelInfo> doInBackground(Void params) {
                // A null result leaves mLabelList null and adds no label views, so no label can be
                // selected and isRateFinished never passes.
                return Parser.getLabels();
            }

            @Override
            protected void onPostExecute(List<LabelInfo> results) {
                super.onPostExecute(results);
                if (results != null) {
                    mLabelList = results;
                    // Builds one child view per LabelInfo; the loop below reads each child's tag
                    // as its index into mLabelList.
                    mLabel.addChildByText(results, 0);

                    for (int i = 0; i < mLabel.getChildCount(); i++) {
                        TextView childView = (TextView) mLabel.getChildAt(i);
                        childView.setOnClickListener(new OnSingleClickListener() {
                            @Override
                            public void onSingleClick(View view) {
                                // The tag links the tapped view to its LabelInfo, so the flag, the
                                // background and mLabelCount change together.
                                int tag = (int) view.getTag();
                                if (!mLabelList.get(tag).isSelected()) {
                                    // LABEL_MAX_COUNT acts as an upper limit here, so at most 3
                                    // labels can be selected and a fourth tap only shows a toast.
                                    if (mLabelCount < LABEL_MAX_COUNT) {
                                        mLabelList.get(tag).setSelected(true);
                                        view.setBackgroundResource(R.drawable.bg_label_selected);
                                        mLabelCount++;
                                    } else {
                                        Utils.toast(mActivity, CourseApplication.getContext().getString(R.string.str_label_less_3));
                                    }
                                } else {
                                    // Deselecting is always allowed and frees a slot for another
                                    // label.
                                    mLabelList.get(tag).setSelected(false);
                                    view.setBackgroundResource(R.drawable.bg_label_notselected);
                                    mLabelCount--;
                                }
                            }
                        });
                    }
                }
            }
        }.execute(sExecutor, null);
    }

    /**
     * Must be implemented by the hosting activity; it is told the rating only after the server
     * call reports success.
     */
    public interface OnSubmitCommentListener {
        void onSubmitComment(float rate);
    }

}
