/*
 * Result screen shown after a lesson quiz: it loads the learner's scores for the lesson and draws
 * them as percentage rings plus an answer time. newInstance stores the LessonInfo in the
 * arguments, onCreate reads it back, onCreateView inflates the layout and binds the views, and
 * onViewCreated starts loading. initData shows a progress dialog and runs Parser.parseCheckAnswer
 * on a private single-thread executor; onPostExecute closes the dialog and showResult fills the
 * rings and time text. The buttons open the question screen for review or a fresh attempt, or open
 * the achievement screen, and onDestroy shuts down the executor.
 */
package com.norsanix.wendaolesson.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.annotations.SerializedName;
import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.activities.MyAchievementActivity;
import com.norsanix.wendaolesson.activities.QuestionActivity;
import com.norsanix.wendaolesson.model.ErrorHandler;
import com.norsanix.wendaolesson.model.LessonInfo;
import com.norsanix.wendaolesson.model.Parser;
import com.norsanix.wendaolesson.model.ServerInfo;
import com.norsanix.wendaolesson.task.AsyncTask;
import com.norsanix.wendaolesson.utils.Logger;
import com.norsanix.wendaolesson.utils.Utils;
import com.norsanix.wendaolesson.views.PercentageRing;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fragment显示结果统计页面
 *
 * {@link CheckAnswerFragment#newInstance(LessonInfo)}
 *
 */
public class CheckAnswerFragment extends AbsBaseFragment {

    /**
     * Bundle key shared by newInstance and onCreate; both must use the same key or mLesson stays
     * null.
     */
    private static final String CHECK_ANSWER_LESSON_INFO = "LessonInfo";

    /**
     * Owned by this fragment alone and shut down in onDestroy, so a load started after destruction
     * would be refused.
     */
    private ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    /**
     * Created in initView, so showProgress is only usable once onCreateView has run.
     */
    private ProgressFragment mDialog = null;
    private Activity mActivity;
    private View mLayout;
    private PercentageRing mRingCorrect;
    private PercentageRing mRingDefeat;
    private TextView mTvAnswerTime;
    private RelativeLayout mLayoutAnswerTime;
    private PercentageRing mRingTimeDefeat;
    private LessonInfo mLesson;

    // 以百分比做单位；
    private float mCorrect = 0.0f;
    private float mDefeat = 0.0f;
    /**
     * Default shown when the server returns no result.
     */
    private String mTime = "00:00:00";
    private float mTimeDefeat = 0.0f;
    /**
     * Empty rather than null so the ad log line never prints "null" when the server omits the
     * picture.
     */
    private String mUrl = "";

    /**
     * Server payload for one lesson result, filled by JSON field name through the SerializedName
     * keys; correctness and the two win values are fractions such as 0.8567, and duration is
     * passed on as seconds to Utils.secToTimeWithHour.
     */
    public class Result {
        @SerializedName("correctness")
        private float mCorrectness;
        @SerializedName("correctwin")
        private float mCorrectDefeat;
        @SerializedName("duration")
        private int mDuration;
        @SerializedName("durationwin")
        private float mDurationDefeat;
        @SerializedName("adpic")
        private String mAdPicture;

        String getAdPicture() {
            return mAdPicture;
        }

        public void setAdPicture(String adPicture) {
            this.mAdPicture = adPicture;
        }

        float getCorrectness() {
            return mCorrectness;
        }

        public void setCorrectness(float correctness) {
            this.mCorrectness = correctness;
        }

        float getCorrectDefeat() {
            return mCorrectDefeat;
        }

        public void setCorrectDefeat(float correctDefeat) {
            this.mCorrectDefeat = correctDefeat;
        }

        public int getDuration() {
            return mDuration;
        }

        public void setDuration(int duration) {
            this.mDuration = duration;
        }

        float getDurationDefeat() {
            return mDurationDefeat;
        }

        public void setDurationDefeat(float durationDefeat) {
            this.mDurationDefeat = durationDefeat;
        }
    }

    /**
     * Creates the fragment with the lesson in its arguments, which the framework restores on
     * re-creation.
     */
    public static CheckAnswerFragment newInstance(LessonInfo lesson) {
        Bundle args = new Bundle();
        args.putParcelable(CHECK_ANSWER_LESSON_INFO, lesson);
        CheckAnswerFragment fragment = new CheckAnswerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = (Activity) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Without arguments mLesson stays null, and initData would then fail when it reads
        // courseId.
        if (args != null)
            mLesson = args.getParcelable(CHECK_ANSWER_LESSON_INFO);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mLayout = inflater.inflate(R.layout.fragment_check_answer, container, false);
        initView();
        return mLayout;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Gives the ad image a 2:1 width-to-height ratio, e.g. 720 pixels wide gives 360 high.
        Utils.setViewAspectRatioByWidth(view.findViewById(R.id.img_post_my_achiement), 2.0f, 1.0f);
        initData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mExecutor.shutdown();
    }

    private void initView() {
        // 获取百分比
        mRingCorrect = (PercentageRing) mLayout.findViewById(R.id.percentagering_correct);
        mRingDefeat = (PercentageRing) mLayout.findViewById(R.id.percentagering_defeat);
        // 获取时间字符串
        mTvAnswerTime = (TextView) mLayout.findViewById(R.id.text_answer_time);
        mLayoutAnswerTime = (RelativeLayout) mLayout.findViewById(R.id.layout_answer_time);
        // 获取打败的几率
        mRingTimeDefeat = (PercentageRing) mLayout.findViewById(R.id.percentagering_time_defeat);
        // 分享成就
        ImageView adImage = (ImageView) mLayout.findViewById(R.id.img_post_my_achiement);
        adImage.setOnClickListener(mListener);
        // 重新答题
        Button reAnswerButton = (Button) mLayout.findViewById(R.id.btn_reanswer);
        // 答错题目
        Button wrongButton = (Button) mLayout.findViewById(R.id.btn_check_question);

        wrongButton.setOnClickListener(mListener);
        reAnswerButton.setOnClickListener(mListener);

        mDialog = new ProgressFragment();
        // 按百分比环的高度设置答题时间区域大小及字号
        mRingCorrect.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                LinearLayout.LayoutParams answerParam = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
                answerParam.height = mRingCorrect.getHeight();
                // Width is set equal to height so the time area is a square matching the ring.
                answerParam.width = answerParam.height;
                mLayoutAnswerTime.setLayoutParams(answerParam);
                mLayoutAnswerTime.invalidate();

                // Integer division with the size taken in sp: a ring 360 px high gives 30, one 100
                // px high gives 8.
                mTvAnswerTime.setTextSize(mRingCorrect.getHeight() / 12);
                mTvAnswerTime.invalidate();
                // 移除，防止重复调用
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // removeOnGlobalLayoutListener exists from JELLY_BEAN on, so removal is done
                    // only there.
                    mRingCorrect.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });
    }

    private void showProgress(String string) {
        // isAdded stops a second call from adding the same dialog fragment while it is still
        // showing.
        if (!mDialog.isAdded()) {
            mDialog.setMessage(string);
            mDialog.show(getFragmentManager(), "dialog");
        }
    }

    private void initData() {
        showProgress(getString(R.string.str_loading));
        new AsyncTask<Void, Void, Result>() {
            ErrorHandler mError;

            @Override
            protected Result doInBackground(Void params) {
                // The lesson's course and lesson ids select which result the server returns;
                // failures go into mError instead of being thrown.
                return Parser.parseCheckAnswer(
                        mError, mLesson.courseId, mLesson.lessonId);
            }

            @Override
            protected void onPostExecute(Result results) {
                super.onPostExecute(results);
                // The progress dialog closes whether or not a result arrived, and showResult copes
                // with null.
                mDialog.dismiss();
                showResult(results);
            }
        }.execute(mExecutor, null);
    }

    private void showResult(Result results) {
        // 四舍五入，保留小数点后一位
        if (null != results) {
            // Fraction to percent with one decimal: 0.8567 becomes round(856.7) = 857, then 857 /
            // 10.0 = 85.7.
            mCorrect = Math.round(results.getCorrectness() * 1000) / 10.0f;
            mDefeat = Math.round(results.getCorrectDefeat() * 1000) / 10.0f;
            mTime = Utils.secToTimeWithHour(results.getDuration());
            mTimeDefeat = Math.round(results.getDurationDefeat() * 1000) / 10.0f;
            mUrl = (results.getAdPicture() == null) ? "" : results.getAdPicture();
        }

        Logger.d("CheckAnswerFragment", "正确率：" + mCorrect + " ，打败：" + mDefeat + " ，时长：" + mTime + " ，打败：" + mTimeDefeat);

        // With a null result the rings keep their current state and the time text is not changed.
        if (null != results) {
            // The rings are given the raw server fraction through Utils.transformPercent, not the
            // rounded values above.
            mRingCorrect.setTargetPercent(Utils.transformPercent(results.getCorrectness()));
            mRingDefeat.setTargetPercent(Utils.transformPercent(results.getCorrectDefeat()));
            mTvAnswerTime.setText(mTime);
            mRingTimeDefeat.setTargetPercent(Utils.transformPercent(results.getDurationDefeat()));
            mRingCorrect.invalidate();
            mRingDefeat.invalidate();
            mRingTimeDefeat.invalidate();
        }

        // Logs the full ad address, the advertise base plus the picture path, or the base alone
        // when no picture came.
        Logger.i("zxxtag", "ad url:" + ServerInfo.sAdvertiseBase + mUrl);
    }

    /**
     * A field, so it exists before initView attaches it to the three clickable views.
     */
    View.OnClickListener mListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_check_question:
                    // 检查错题
                    Intent questionIntent = new Intent(mActivity, QuestionActivity.class);
                    // Review keeps this screen on the back stack, so returning from the questions
                    // shows these results again.
                    questionIntent.putExtra("lesson", mLesson);
                    startActivity(questionIntent);
                    break;
                case R.id.btn_reanswer:
                    // 重新答题
                    Intent reAnswerIntent = new Intent(mActivity, QuestionActivity.class);
                    reAnswerIntent.putExtra("lesson", mLesson);
                    // The "reanswer" flag asks QuestionActivity for a fresh attempt, and the host
                    // activity is finished so it is not left underneath.
                    reAnswerIntent.putExtra("reanswer", true);
                    startActivity(reAnswerIntent);
                    getActivity().finish();
                    break;
                case R.id.img_post_my_achiement:
                    // 晒出成就
                    Intent achievement = new Intent(mActivity, MyAchievementActivity.class);
                    startActivity(achievement);
                    break;
                default:
                    break;
            }
        }
    };
}
