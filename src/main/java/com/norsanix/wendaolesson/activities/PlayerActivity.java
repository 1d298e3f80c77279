/*
 * Plays a course's lessons full screen in landscape. It reads the playlist, start index, course
 * detail and flags from the launching intent or, after recreation, from saved state, then builds
 * an MCPlayerBuilder inside the player_view frame and opens the lesson at that index. The builder
 * calls back through OnPlayerListener: buffering messages show or hide an in-layout progress
 * overlay, a back request goes through onBackPressed, and a question request opens either the
 * answer review or the quiz for that lesson. Lifecycle hooks pause the builder in onPause, restart
 * it in onResume only after such a pause, and destroy it on back or in onDestroy, nulling the
 * field so it is destroyed once. Volume keys are forwarded to the builder.
 */
package com.norsanix.wendaolesson.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.norsanix.wendaolesson.CourseApplication;
import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.model.CourseDetail;
import com.norsanix.wendaolesson.model.Global;
import com.norsanix.wendaolesson.model.LessonInfo;
import com.norsanix.wendaolesson.model.ServerInfo;
import com.norsanix.wendaolesson.player.MCPlayerBuilder;
import com.norsanix.wendaolesson.utils.Logger;
import com.norsanix.wendaolesson.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 播放器
 *
 */
public class PlayerActivity extends AbsBaseActivity
        implements MCPlayerBuilder.OnPlayerListener {

    /**
     * Overlay driven by onBuffering; init hides it with GONE before playback starts.
     */
    private View mProgressView;
    private TextView mProgressMsg;

    private MCPlayerBuilder mPlayerBuilder;
    private CourseDetail mDetail;

    private boolean mIsMyCourse = false;

    // playlist
    private List<LessonInfo> mLessonInfo = new ArrayList<>();

    // 索引
    private int mLessonIndex = 0;
    /**
     * Stays -1 when the launching intent carries no play_list_id extra.
     */
    private int mPlayListId = -1;

    /**
     * The initializer 1 only survives without an intent, since a present intent replaces it with
     * the extra or that extra's default 0.
     */
    private int mSourceFrom = 1;

    /**
     * Set once onPause has paused the builder, so onResume restarts playback after a real pause
     * but not on the first resume after onCreate.
     */
    private boolean mIsPaused = false;

    /**
     * 启动在线播放
     */
    public static void start(final Context context, final Intent intent) {
        // setClass overrides any component already in the intent; the caller supplies the extras
        // that onCreate reads (course_detail, lesson_list, play_list_id, lesson_list_index,
        // lesson_list_from, is_my_course).
        intent.setClass(context, PlayerActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 保持屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_new_player);

        // The intent is read first and sets the playlist and index for a fresh start.
        Intent intent = getIntent();
        if (intent != null) {
            mDetail = intent.getParcelableExtra("course_detail");
            mLessonInfo = intent.getParcelableArrayListExtra("lesson_list");
            mPlayListId = intent.getIntExtra("play_list_id", -1);
            mLessonIndex = intent.getIntExtra("lesson_list_index", 0);
            mSourceFrom = intent.getIntExtra("lesson_list_from", 0);
            mIsMyCourse = intent.getBooleanExtra("is_my_course", false);
        }

        Logger.d("###", "Fullscreen [index=" + mLessonIndex + "]" + "[playlist=" + mLessonInfo + "]");

        // Saved state is read after the intent, so on recreation the saved values replace the
        // original extras, for example a later lesson index.
        if (savedInstanceState != null) {
            mLessonInfo = savedInstanceState.getParcelableArrayList("lesson_list");
            mPlayListId = savedInstanceState.getInt("play_list_id", -1);
            mLessonIndex = savedInstanceState.getInt("lesson_list_index", 0);
            mDetail = savedInstanceState.getParcelable("course_detail");
            mSourceFrom = savedInstanceState.getInt("lesson_list_from", 0);
            mIsMyCourse = savedInstanceState.getBoolean("is_my_course");
        }
        // init indexes mLessonInfo directly, so by this point the list must be non-null and
        // mLessonIndex must be a valid position in it.
        init();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The cast holds because mLessonInfo only comes from the ArrayList initializer or from the
        // intent and bundle getters, which return ArrayList.
        outState.putParcelableArrayList("lesson_list", (ArrayList<LessonInfo>)mLessonInfo);
        outState.putInt("lesson_list_index", mLessonIndex);
        outState.putInt("play_list_id", mPlayListId);
        outState.putParcelable("course_detail", mDetail);
        outState.putInt("lesson_list_from", mSourceFrom);
        outState.putBoolean("is_my_course", mIsMyCourse);
    }

    private void init() {
        FrameLayout fl = (FrameLayout) findViewById(R.id.player_view);
        mProgressView = findViewById(R.id.progress_view);
        mProgressView.setVisibility(View.GONE);
        mProgressMsg = (TextView) findViewById(R.id.msg_textView);

        // One builder per activity instance, with this activity as its listener for every playback
        // event below.
        if (mPlayerBuilder == null) {
            mPlayerBuilder = new MCPlayerBuilder();
            mPlayerBuilder.setPlayerListener(this);
        }

        mPlayerBuilder.initView(this,fl, MCPlayerBuilder.CONTROLLER_VIEW_STYLE_MAX);
        // The cover image URL is ServerInfo.sLessonPictureBase plus the current lesson's
        // pictureId; with index 2 the third lesson's picture is used, and the same index goes to
        // initLesson and to open.
        mPlayerBuilder.initLesson(ServerInfo.sLessonPictureBase + mLessonInfo.get(mLessonIndex).pictureId,
                mLessonInfo, true, true, mLessonIndex);
        mPlayerBuilder.open(mLessonIndex);
    }

    private void showDialog(String message) {
        // The text is updated on every call, while visibility only changes when the overlay is not
        // already shown.
        mProgressMsg.setText(message);
        if (mProgressView.getVisibility() != View.VISIBLE) {
            mProgressView.setVisibility(View.VISIBLE);
        }
    }

    private void dismissDialog() {
        if (mProgressView.getVisibility() == View.VISIBLE) {
            // Hides with INVISIBLE, unlike the GONE used in init, so the overlay keeps its layout
            // space after first use.
            mProgressView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onPause() {
        // The null check covers a builder already destroyed by onBackPressed.
        if (mPlayerBuilder != null) {
            mPlayerBuilder.pause();
            mIsPaused = true;
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Landscape is requested again on every resume.
        if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        if (mPlayerBuilder != null && mIsPaused) {
            mPlayerBuilder.play();
        }
        super.onResume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only ACTION_DOWN of the two volume keys is consumed and turned into a builder volume
        // step; other actions and keys fall through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                mPlayerBuilder.volumeDown();
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                mPlayerBuilder.volumeUp();
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }
    @Override
    public void onBuffering(String msg) {
        // A null message is ignored, an empty string hides the overlay, and any other text, such
        // as a percentage, shows it with that text.
        if (msg != null) {
            if (!"".equals(msg)) {
                showDialog(msg);
            } else {
                dismissDialog();
            }
        }
    }

    @Override
    public void onAutoStop() {
    }

    @Override
    public void onBack() {
        // Goes through onBackPressed so the builder is destroyed before the activity finishes.
        onBackPressed();
    }

    @Override
    public void onChangeFullScreen() {
    }

    @Override
    public void onNext() {
    }

    @Override
    public void onPrevious() {
    }

    @Override
    public void onBackPressed() {
        if (mPlayerBuilder != null) {
            // The builder is destroyed before super finishes the activity, and the field is nulled
            // so onDestroy skips a second destroy.
            mPlayerBuilder.destroy();
        }
        mPlayerBuilder = null;
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        if (mPlayerBuilder != null) {
            mPlayerBuilder.destroy();
            mPlayerBuilder = null;
        }
        super.onDestroy();
    }

    @Override
    public void onQuestion(int pos) {
        // pos indexes mLessonInfo. The network check runs before the login check, so an offline
        // user only sees the toast.
        LessonInfo lessonInfo = mLessonInfo.get(pos);
        if (!isNetworkConnected()) {
            Utils.toast(getActivity(),
                    CourseApplication.getContext().getString(R.string.str_again_after_checking_your_network));
            return;
        }
        if (!Global.getInstance().isLogin()) {
            // A logged-out user is sent to LoginActivity with request code 1 instead of opening
            // the question.
            startActivityForResult(new Intent(getActivity(), LoginActivity.class), 1);
            return;
        }
        Intent intent;
        // 已经做过的考试 直接查看考试结果
        if (lessonInfo.isAnswered) {
            // Answered lessons open the result review; unanswered ones open the quiz marked as the
            // user's own course. Both get the lesson and request code 0.
            intent = new Intent(this, CheckAnswerActivity.class);
        } else {
            intent = new Intent(this, QuestionActivity.class);
            intent.putExtra("is_my_course", true);
        }
        intent.putExtra("lesson", lessonInfo);
        startActivityForResult(intent, 0);
    }
}
