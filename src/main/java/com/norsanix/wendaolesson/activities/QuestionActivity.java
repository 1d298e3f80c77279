/*
 * Runs a timed question session for one lesson. It loads the lesson's question list from the
 * server and renders each question in NewQuestionView, using a locally unpacked HTML bundle and
 * the question kernel. It records the learner's answers into one answer package per question. In
 * answering mode, moving between questions, opening the picker, pausing or pressing back first
 * calls saveAnswer on the view and copies the objective result into the Question list. Submitting
 * uploads each package file in turn, posts all answers with the elapsed seconds and opens
 * CheckAnswerActivity; review and wrong-only modes use the same loading path to show stored
 * answers. A java.util.Timer ticks once per second through MyHandler into static counters, and
 * most user actions pause and restart it.
 */
package com.norsanix.wendaolesson.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import com.selvelio.wktkernel.AnswerPackage;
import com.selvelio.wktkernel.WktKernel;
import com.norsanix.wendaolesson.CourseApplication;
import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.fragment.ProgressFragment;
import com.norsanix.wendaolesson.model.ErrorHandler;
import com.norsanix.wendaolesson.model.Global;
import com.norsanix.wendaolesson.model.LessonInfo;
import com.norsanix.wendaolesson.model.Parser;
import com.norsanix.wendaolesson.model.Question;
import com.norsanix.wendaolesson.question.NewQuestionView;
import com.norsanix.wendaolesson.question.QuestionService;
import com.norsanix.wendaolesson.task.AsyncTask;
import com.norsanix.wendaolesson.utils.Logger;
import com.norsanix.wendaolesson.utils.Preferences;
import com.norsanix.wendaolesson.utils.Utils;
import com.norsanix.wendaolesson.utils.WKConst;
import com.norsanix.wendaolesson.utils.WkHelper;
import com.norsanix.wendaolesson.views.BlurPopWin;
import com.norsanix.wendaolesson.views.HeaderGridView;
import com.norsanix.wendaolesson.views.OnSingleClickListener;
import com.norsanix.wendaolesson.views.QuestionAdapter;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own gesture listener, as the touch listener for the question view and as the click
 * callback for the picker grid. The mode comes from intent extras: mIsAnswered selects review
 * mode, while reanswer and show_wrong_only force the answering layout even for a lesson that is
 * already answered.
 */
public class QuestionActivity extends AbsToolbarActivity implements View.OnTouchListener, GestureDetector.OnGestureListener, QuestionAdapter.OnQuestionClickListener {

    private final static int ANSWERED = 2;
    private final static int UNANSWERED = 1;
    private final static int CURRENT = 0;
    /**
     * Directions passed to saveCurrentAnswer(); SUBMIT submits once saved, any other value saves
     * without moving.
     */
    private final static int PREVIOUS = 1;
    private final static int NEXT = 2;
    private final static int SUBMIT = 3;

    /**
     * Read by loadAnswer in wrong-only mode to decide whether the view's select buttons are reset.
     * downloadAnswerPackage sets it true when the question had no package yet and false when one
     * was already held.
     */
    private boolean mNeedInitSelectBtn = true;

    private TextView mWrongText;
    private TextView mRightText;
    private View mPickerView;
    private LessonInfo mLesson;
    /**
     * Null until loadQuestionList succeeds with a non-empty list, and many handlers return early
     * or finish while it is null or empty. mCurrentPosition indexes into it.
     */
    private List<Question> mQuestionList;
    /**
     * Navigation guard. It starts true, so flings and arrow presses are ignored until the first
     * question finishes loading. loadAnswer clears it in its view callback, and the early-exit
     * branches of the navigation methods clear it themselves.
     */
    private boolean mIsLoading = true;
    /**
     * Set once any saved answer has a non-zero objective value. onBackPressed then asks for
     * confirmation instead of finishing at once.
     */
    private boolean mIsShowBackDialog = false;
    /**
     * True while the picker is open in submit mode, slid in from the right with the bottom bar
     * hidden. Flings are ignored then, and the previous action closes the picker instead of
     * moving.
     */
    private boolean mIsWhenSubmit = false;
    /**
     * True while the picker is open in either mode; collapse() clears it.
     */
    private boolean mIsInSelecting = false;
    private Animation mAnimationDown = null;
    private Animation mAnimationUp = null;
    private Animation mAnimationRightIn = null;
    private Animation mAnimationRightOut = null;
    private Animation mAnimationFadeIn = null;
    private Animation mAnimationFadeOut = null;
    private boolean mIsMyCourse = false;
    private boolean mIsAnswered = false;
    private boolean mShowWrongOnly = false;

    private QuestionAdapter mAdapter;
    private HeaderGridView mGridView;

    private NewQuestionView mQuestionView;
    private TextView mTextAnswerAll;
    private TextView mTextAnswered;
    private ImageButton mPreviousView;
    private CheckBox mPreview;
    private View mViewMask;

    private View mReloadView;
    private View mBottomBar;
    private View mBottomLine;

    /**
     * pauseTimer cancels and nulls this Timer, and startTimer builds a new one. A cancelled
     * java.util.Timer accepts no further tasks.
     */
    private Timer mTimer = new Timer();
    private int mCurrentPosition = 0;
    private final ProgressFragment mProgress = new ProgressFragment();
    /**
     * Static so that the static MyHandler tick can reach it. initViews rebinds it to each new
     * instance's layout.
     */
    @SuppressLint("StaticFieldLeak")
    private static TextView sTimerTextView;
    private TimerTask mTimerTask;
    /**
     * Set by submit(): 2 when every counted objective question has an answer, 1 when at least one
     * is still zero. The value picks which confirmation dialog is shown.
     */
    private int mWarning;
    private final static int TIME = 1000;
    /**
     * Elapsed answering seconds, shared by all instances. It grows by one per unpaused tick, is
     * sent by submitAnswer and is reset to zero in onDestroy.
     */
    private static int sTime = 0;
    /**
     * Set by pauseTimer and cleared by startTimer. A tick message already queued when the timer is
     * paused is dropped by MyHandler.
     */
    private static boolean sIsNeedPause = false;
    /**
     * Kernel question type of the question on screen. updateQuestionDetails sets it, and it
     * selects the preview and answer-visibility behaviour.
     */
    private int mQuestionType = 0;
    /**
     * True while a popup or an open preview holds the timer paused. onResume then leaves the timer
     * stopped instead of restarting it.
     */
    private boolean mIsPauseDialogShowing = false;
    /**
     * The HTML bundle is unzipped from the app assets into this workspace folder. The kernel's
     * question HTML control path is the temp folder inside it.
     */
    private static final String OUTPUT_DIRECTORY = WKConst.WORKSPACE + "/html";
    private static final String WKTKERNEL_PATH = OUTPUT_DIRECTORY + "/temp";

    /**
     * Created together with the activity on the main thread, so ticks sent from the Timer thread
     * are handled on the UI thread. It holds the activity weakly, so a pending tick does not keep
     * a finished activity alive.
     */
    private final MyHandler mHandler = new MyHandler(this);

    /**
     * dispatchTouchEvent feeds it every touch, so a horizontal fling anywhere on screen moves
     * between questions.
     */
    private GestureDetectorCompat mDetector;


    /**
     * Handles the picker mask, which closes the picker, and the preview checkbox. CheckBox toggles
     * its checked state before calling the click listener, so previewAnswer reads the new state.
     */
    private View.OnClickListener mClickListener = view -> {
        switch (view.getId()) {
            case R.id.view_other:
                collapse();
                break;
            case R.id.checkbox_preview:
                previewAnswer(view);
                break;
            default:

                break;
        }
    };

    /**
     * Routes the bottom-bar buttons and the pause button.
     */
    private OnSingleClickListener mSingleClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            switch (v.getId()) {
                case R.id.btn_submit:
                    // The shown question's answer is saved first, so the count and the upload
                    // include it; saveCurrentAnswer(SUBMIT) then submits.
                    if (mQuestionList == null) submit(v); else saveCurrentAnswer(SUBMIT);
                    break;
                case R.id.layout_menu:
                    showQuestionsPicker();
                    break;
                case R.id.image_button_next:
                    showNextQuestions();
                    break;
                case R.id.image_button_previous:
                    showPreviousQuestions();
                    break;
                case R.id.image_button_pause:
                    switchTimer(v);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Turns each timer message with what == 1 into one counted second. It shows the current sTime
     * and then increments it, so the first tick after a fresh start shows 00:00 and leaves sTime
     * at 1. Messages are ignored while sIsNeedPause is set or once the activity has been
     * collected.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<QuestionActivity> mActivityWeakReference;

        MyHandler(QuestionActivity activity) {
            mActivityWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            QuestionActivity activity = mActivityWeakReference.get();
            if (activity != null) {
                if (msg.what == 1) {
                    if (!sIsNeedPause) {
                        sTimerTextView.setText(secToTime(sTime++));
                    }
                }
                super.handleMessage(msg);
            }
        }
    }

    // 监听动画结果
    private Animation.AnimationListener mListener = new Animation.AnimationListener() {

        // An opening slide (up or right-in) makes the picker visible as soon as the slide starts,
        // so the picker is on screen for the whole animation.
        public void onAnimationStart(Animation animation) {
            if (animation == mAnimationUp || animation == mAnimationRightIn)
                mPickerView.setVisibility(View.VISIBLE);
        }

        public void onAnimationRepeat(Animation animation) {
        }

        // A closing slide (down or right-out) hides the picker and the mask only when the slide
        // ends, so the slide-out stays visible.
        public void onAnimationEnd(Animation animation) {
            if (animation == mAnimationDown || animation == mAnimationRightOut) {
                mPickerView.setVisibility(View.GONE);
                mViewMask.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Only onFling acts. The other gesture callbacks do nothing and report the event as not
     * consumed.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    /**
     * A move of more than 300 px from right to left at more than 200 px/s horizontal speed shows
     * the next question, and the same move from left to right shows the previous one. Example:
     * down at x=800 and up at x=400 with velocityX -1500 gives 400 > 300 and 1500 > 200, so the
     * next question shows. Flings are ignored in submit-picker mode and within 600 ms of the
     * previous fling.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if(!onDoubleChange()) {
            int distance = 300;
            int velocity = 200;
            if (e1.getX() - e2.getX() > distance && Math.abs(velocityX) > velocity && !mIsWhenSubmit) {
                showNextQuestions();
            }
            if (e2.getX() - e1.getX() > distance && Math.abs(velocityX) > velocity && !mIsWhenSubmit) {
                showPreviousQuestions();
            }
        }
        return false;
    }

    /**
     * Gives every touch to the detector before normal dispatch and returns the normal dispatch
     * result, so child views still receive their events.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        mDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Touch listener on the question view; the detector's result decides whether the view consumes
     * the event.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return mDetector.onTouchEvent(event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_question_new);
        setTitleBarView(R.layout.action_bar_timer_title);
        // The lesson extra is read directly here and by many later methods, so callers must pass
        // it.
        mLesson = getIntent().getParcelableExtra("lesson");

        mIsMyCourse = getIntent().getBooleanExtra("is_my_course", false);

        mIsAnswered = mLesson.isAnswered;

        // Both reanswer and show_wrong_only switch an answered lesson back to the answering
        // layout. show_wrong_only is also passed to the list request and changes how the preview
        // behaves.
        boolean isNeedAnswer = getIntent().getBooleanExtra("reanswer", false);

        if (isNeedAnswer) {
            mIsAnswered = false;
        }
        mShowWrongOnly = getIntent().getBooleanExtra("show_wrong_only", false);
        if (mShowWrongOnly) {
            mIsAnswered = false;
        }

        // Created before initViews attaches the touch listener, because dispatchTouchEvent and
        // onTouch use it with no check.
        mDetector = new GestureDetectorCompat(this, this);

        // initViews must run first. initQuestions hands mQuestionView to QuestionService, and its
        // later callbacks use the adapter, the picker and the progress views.
        initViews();
        initQuestions();

        // Through the activity title: onPostCreate() puts that title back into the title bar.
        if (mIsAnswered && getTitleBar() != null) {
            setTitle(R.string.str_look_over);
        }
    }

    private void initQuestions() {
        String currentVersion = Utils.getVersion(this);
        try {
            // The bundled HTML is unpacked again when the stored app version differs from the
            // running one or the output folder is missing. The running version is then stored, so
            // later launches skip the unzip.
            if (!Preferences.getAppVersion().equals(currentVersion) || !new File(OUTPUT_DIRECTORY).exists()) {
                Utils.unZip(this, "html.zip", OUTPUT_DIRECTORY, true);
                Preferences.saveAppVersion(currentVersion);
            }
        } catch (IOException e) {
            // On a failed unzip the stored version is overwritten, so it no longer records the
            // current version as unpacked.
            Preferences.saveAppVersion("");
            e.printStackTrace();
        }
        // The kernel must know its control path before QuestionService renders any question.
        WktKernel.InitQuestionHtmlControlPath(WKTKERNEL_PATH);
        // The question list is requested only from loadFinish, after the view's HTML has loaded.
        new QuestionService(mQuestionView, new QuestionService.IHtmlLoadCallBack() {
            @Override
            public void loadFinish() {
                // Unanswered homework first reports a watch with status "ing" and mRepeatWatch.
                // The list loads only when that task's result reports success; otherwise a toast
                // is shown and nothing loads.
                if (!mIsAnswered && mLesson.mIsHomework) {
                    new AsyncTask<Void, Void, ErrorHandler>() {

                        @Override
                        protected ErrorHandler doInBackground(Void var) {
                            ErrorHandler error = new ErrorHandler();
                            Parser.addWatch(Global.getInstance().getToken(),
                                    mLesson.courseId,
                                    mLesson.lessonId,
                                    "ing",
                                    mLesson.mRepeatWatch,
                                    ErrorHandler.getDefault());
                            return error;
                        }

                        @Override
                        protected void onPostExecute(ErrorHandler results) {
                            super.onPostExecute(results);
                            if (!results.success()) {
                                Utils.toast(getActivity(), CourseApplication.getContext().getString(R.string.str_failed_to_get_the_title) + results.getMessage());
                            } else {
                                loadQuestionList();
                            }
                        }
                    }.execute(Executors.newSingleThreadExecutor(), null);
                } else {
                    loadQuestionList();
                }
            }
        });
    }

    private void initViews() {
        //动画
        mAnimationDown = AnimationUtils.loadAnimation(this, R.anim.push_down_to_buttom);
        mAnimationUp = AnimationUtils.loadAnimation(this, R.anim.push_up_from_buttom);
        // Fades for the mask behind the picker, 300 ms each.
        mAnimationFadeIn = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        mAnimationFadeIn.setDuration(300);
        mAnimationFadeOut = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
        mAnimationFadeOut.setDuration(300);
        mIsInSelecting = false;
        // The up/down pair opens and closes the picker from the bottom, and the right-in/out pair
        // does the same in submit mode. All four share mListener for picker visibility.
        mAnimationDown.setAnimationListener(mListener);
        mAnimationUp.setAnimationListener(mListener);
        mAnimationRightIn = AnimationUtils.loadAnimation(this, R.anim.push_right_in);
        mAnimationRightOut = AnimationUtils.loadAnimation(this, R.anim.push_right_out);
        mAnimationRightIn.setAnimationListener(mListener);
        mAnimationRightOut.setAnimationListener(mListener);

        //加载失败布局
        mReloadView = findViewById(R.id.view_reload);
        // Retries the current question after a failed download. It does nothing before the list
        // exists.
        mReloadView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (mQuestionList == null) return;
                loadQuestion(mQuestionList.get(mCurrentPosition));
            }
        });

        //底部栏
        mBottomBar = findViewById(R.id.bottom_bar);
        mBottomLine = findViewById(R.id.bottom_line);

        //答题卡视图
        View layoutView = findViewById(R.id.content);
        mPickerView = findViewById(R.id.pick_view);

        // The right/wrong count header exists only in review mode. mRightText and mWrongText stay
        // null otherwise, and doResultOK fills them only when mIsAnswered is set.
        View titleView = mPickerView.findViewById(R.id.layout_title_view);
        if (!mIsAnswered) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setVisibility(View.VISIBLE);
            mRightText = titleView.findViewById(R.id.text_right_count);
            mWrongText = titleView.findViewById(R.id.text_wrong_count);
        }

        mViewMask = mPickerView.findViewById(R.id.view_other);
        mGridView = mPickerView.findViewById(R.id.list_question);
        mAdapter = new QuestionAdapter(getActivity(), this, mIsAnswered);
        mGridView.setAdapter(mAdapter);
        // Sets the picker grid's column count once: the grid width divided by 60 dp. Example: a
        // 1080 px grid on a 3.0-density screen gives 1080 / 180 = 6 columns. Returning false
        // cancels that frame's draw. The listener removes itself only when getActivity() is
        // non-null; otherwise it runs again on the next pass.
        mGridView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                final int gridWidth = mGridView.getWidth();
                if (getActivity() != null) {
                    final int gridColumnWidth = Utils.getDip(getResources(), 60);
                    mGridView.setColumnNum(gridWidth / gridColumnWidth);
                    mGridView.getViewTreeObserver().removeOnPreDrawListener(this);
                }
                return false;
            }
        });
        //计时器
        View timerView = findViewById(R.id.id_timer_layout);
        // Rebinds the static timer text to this instance's layout.
        sTimerTextView = timerView.findViewById(R.id.text_timer);

        mQuestionView = layoutView.findViewById(R.id.id_question_view);
        mQuestionView.setLongClickable(true);
        // Lets touches on the question view reach the detector through onTouch.
        mQuestionView.setOnTouchListener(this);

        ImageButton pauseView = (ImageButton) findViewById(R.id.image_button_pause);
        mPreview = (CheckBox) findViewById(R.id.checkbox_preview);
        mPreviousView = (ImageButton) findViewById(R.id.image_button_previous);
        // mCurrentPosition is still 0 here, so the previous button starts hidden; updateQuestion
        // keeps it in step afterwards.
        mPreviousView.setVisibility(mCurrentPosition > 0 ? View.VISIBLE : View.GONE);
        ImageButton nextView = (ImageButton) findViewById(R.id.image_button_next);
        View menuView = findViewById(R.id.layout_menu);
        mTextAnswered = (TextView) menuView.findViewById(R.id.text_answered);
        mTextAnswerAll = (TextView) menuView.findViewById(R.id.text_answer_all);
        View submitButton = findViewById(R.id.btn_submit);

        // Review mode hides the timer, pause and submit controls, and starts with the preview
        // checkbox checked.
        timerView.setVisibility(mIsAnswered ? View.GONE : View.VISIBLE);
        pauseView.setVisibility(mIsAnswered ? View.GONE : View.VISIBLE);
        mPreview.setChecked(mIsAnswered);
        submitButton.setVisibility(mIsAnswered ? View.GONE : View.VISIBLE);

        pauseView.setOnClickListener(mSingleClickListener);
        mPreview.setOnClickListener(mClickListener);
        mPreviousView.setOnClickListener(mSingleClickListener);
        nextView.setOnClickListener(mSingleClickListener);
        menuView.setOnClickListener(mSingleClickListener);
        submitButton.setOnClickListener(mSingleClickListener);

        mViewMask.setOnClickListener(mClickListener);
    }

    //提交报告包
    private void uploadAnswerOneByOne(final List<AnswerPackage> answerList) {
        // Uploads the zip files one at a time by recursion. The head entry is sent in the
        // background and, on success, removed from the list before the next call, so each file is
        // sent once. An empty list, or a head entry with no package or zip path, moves on to
        // submitAnswer; three packages give three uploads and then submitAnswer. A failed upload
        // shows a toast, closes the progress dialog and ends the chain, and the timer restarts
        // unless the submit picker is open.
        pauseTimer();
        if (answerList.size() < 1) {
            submitAnswer();
            return;
        }
        final AnswerPackage answerPackage = answerList.get(0);
        if (answerPackage == null || answerPackage.getZipFile() == null) {
            submitAnswer();
            return;
        }
        new AsyncTask<Void, Void, ErrorHandler>() {
            @Override
            protected ErrorHandler doInBackground(Void var) {
                ErrorHandler error = new ErrorHandler();
                File file = new File(answerPackage.getZipFile());
                Parser.submitAnswer(file, error);
                return error;
            }

            @Override
            protected void onPostExecute(ErrorHandler results) {
                super.onPostExecute(results);
                if (results.success()) {
                    answerList.remove(0);
                    Logger.d("submit", "" + answerList.size());
                    uploadAnswerOneByOne(answerList);
                } else {
                    Utils.toast(getActivity(), CourseApplication.getContext().getString(R.string.str_fail_to_submit));
                    Logger.d("submit", "上传失败");
                    mProgress.dismissAllowingStateLoss();
                    if (!mIsWhenSubmit) {
                        startTimer();
                    }
                }
            }
        }.execute(Executors.newSingleThreadExecutor(), null);
    }

    private void uploadAnswerPackage() {
        mProgress.setMessage(getString(R.string.str_committing));
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // The progress fragment is added only if it is not already attached, because the same
        // instance serves every loading and committing step.
        if (!mProgress.isAdded()) {
            ft.add(mProgress, "dialog");
            ft.commitAllowingStateLoss();
        }

        // Collects each question's non-null package in list order. The list is new and owned by
        // the upload chain, which removes entries from it.
        List<AnswerPackage> answerList = new ArrayList<>();
        for (int i = 0; i < mQuestionList.size(); i++) {
            if (mQuestionList.get(i).getAnswerPackage() != null) {
                answerList.add(mQuestionList.get(i).getAnswerPackage());
            }
        }
        uploadAnswerOneByOne(answerList);
    }

    private void submitAnswer() {
        // Builds one JSON entry per question: its id, its objective answer (0 when none was
        // saved), the package zip's file name and the package guid. Questions without a package
        // send empty strings for both. Example: a zip path /data/answers/q3.zip sends package
        // q3.zip. An entry whose building throws is logged and left out of the array.
        final JSONArray array = new JSONArray();
        for (int i = 0; i < mQuestionList.size(); i++) {
            try {
                JSONObject object = new JSONObject();
                object.put("question_id", mQuestionList.get(i).mQuestionId);
                object.put("answer", mQuestionList.get(i).mMyAnswer);
                String fileName = "";
                String guid = "";
                if (mQuestionList.get(i).getAnswerPackage() != null) {
                    String[] pathParts = mQuestionList.get(i).getAnswerPackage().getZipFile().split("/");
                    fileName = pathParts[pathParts.length - 1];
                    guid = mQuestionList.get(i).getAnswerPackage().getGuid();
                }
                object.put("package", fileName);
                object.put("uid", guid);
                array.put(object);
            } catch (Exception e) {
                Logger.e(Thread.currentThread().getStackTrace()[2].getClassName(), e.toString());
            }
        }

        new AsyncTask<Void, Void, ErrorHandler>() {
            @Override
            protected ErrorHandler doInBackground(Void var) {
                ErrorHandler error = new ErrorHandler();
                // Sends the elapsed sTime as counted; uploadAnswerOneByOne paused the timer before
                // this runs, so the value no longer changes.
                Parser.submitQuestion(mLesson.courseId,
                        mLesson.lessonId,
                        Global.getInstance().getToken(),
                        sTime,
                        array.toString(),
                        error);

                return error;
            }

            @Override
            protected void onPostExecute(ErrorHandler results) {
                super.onPostExecute(results);
                if (results.success()) {
                    // Recorded on the lesson, so finish() reports answered = true to the caller.
                    mLesson.isAnswered = true;

                    // For a course the user owns, a learn record for mLessonNum is added before
                    // the result screen opens. If that call fails, the user stays here with the
                    // timer restarted.
                    if (mIsMyCourse) {
                        new AsyncTask<Void, Void, ErrorHandler>() {
                            @Override
                            protected ErrorHandler doInBackground(Void var) {
                                ErrorHandler error = new ErrorHandler();
                                Parser.addLearn(Global.getInstance().getToken(),
                                        mLesson.courseId,
                                        String.valueOf(mLesson.mLessonNum),
                                        error);
                                return error;
                            }

                            @Override
                            protected void onPostExecute(ErrorHandler results) {
                                super.onPostExecute(results);
                                if (!results.success()) {
                                    startTimer();
                                    Utils.toast(getActivity(), CourseApplication.getContext().getString(R.string.str_fail_to_submit) + results.getMessage());
                                    Logger.d("submit", "记录失败");
                                } else {
                                    mProgress.dismissAllowingStateLoss();
                                    Intent intent = new Intent(getActivity(), CheckAnswerActivity.class);
                                    intent.putExtra("lesson", mLesson);
                                    startActivity(intent);
                                    finish();
                                }
                            }
                        }.execute(Executors.newSingleThreadExecutor(), null);
                    } else {
                        // On success the progress dialog closes just before CheckAnswerActivity
                        // replaces this screen.
                        mProgress.dismissAllowingStateLoss();
                        Intent intent = new Intent(getActivity(), CheckAnswerActivity.class);
                        intent.putExtra("lesson", mLesson);
                        startActivity(intent);
                        finish();
                    }
                } else {
                    // A failed submit returns the user to answering: the timer restarts, the
                    // dialog closes and the error is shown.
                    startTimer();
                    mProgress.dismissAllowingStateLoss();
                    Utils.toast(getActivity(), CourseApplication.getContext().getString(R.string.str_fail_to_submit) + results.getMessage());
                    Logger.d("submit", "接口提交失败");
                }
            }
        }.execute(Executors.newSingleThreadExecutor(), null);
    }

    private void doFirstPreview(View v) {
        // Preview checkbox in answering mode, by kernel type. Types 3, 6 and 9 show or hide the
        // reference answer with the checkbox and keep the timer paused while it is checked. Types
        // 4 and 5 only pause or resume the timer. Types 1, 2, 7 and 8 refuse with a popup, keep
        // the timer paused while it is open and uncheck the box when it is confirmed. Any other
        // type does nothing.
        switch (mQuestionType) {
            case 3:
            case 6:
            case 9:
                if (mIsInSelecting) {
                    collapse();
                }
                mQuestionView.setIsVisibleAnswer(mPreview.isChecked());
                if (!mPreview.isChecked()) {
                    pauseTimer();
                    // Restarting goes through pauseTimer first, so startTimer builds a fresh Timer
                    // and TimerTask.
                    startTimer();
                    mIsPauseDialogShowing = false;
                } else {
                    // The flag keeps onResume from restarting the timer while the answer is on
                    // show.
                    mIsPauseDialogShowing = true;
                    pauseTimer();
                }
                break;
            case 4:
            case 5:
                if (mIsInSelecting) {
                    collapse();
                }
                if (!mPreview.isChecked()) {
                    pauseTimer();
                    startTimer();
                    mIsPauseDialogShowing = false;
                } else {
                    mIsPauseDialogShowing = true;
                    pauseTimer();
                }
                break;
            case 1:
            case 2:
            case 7:
            case 8:
                pauseTimer();
                mIsPauseDialogShowing = true;
                new BlurPopWin.Builder(getActivity())
                        .setContent(R.string.str_need_to_submit_to_view_only_after_parsing)
                        .setRadius(16)
                        .setCardRadius(16)
                        .setOkText(getString(R.string.str_i_know))
                        .setShowAtLocationType(0)
                        .setOutSideClickable(false)
                        .onClickCallback(blurPopWin -> {
                            pauseTimer();
                            startTimer();
                            mIsPauseDialogShowing = false;
                            if (mIsInSelecting) {
                                collapse();
                            }
                            mPreview.setChecked(false);
                        })
                        .show(v);
                break;
            default:

                break;
        }
    }

    private void previewAnswer(View v) {
        // Does nothing before questions load. Answering mode without wrong-only goes to
        // doFirstPreview. Review and wrong-only modes change what the view shows directly, with no
        // timer changes.
        if (mQuestionList == null || mQuestionList.size() == 0) return;
        if (!mIsAnswered && !mShowWrongOnly) {
            doFirstPreview(v);
        } else {
            if (mShowWrongOnly) {
                // Wrong-only mode also toggles the explanation with the checkbox.
                mQuestionView.setIsVisibleExplain(mPreview.isChecked());
            }
            if (mIsInSelecting) {
                collapse();
            }
            // Types 1, 2, 7 and 8 toggle both the reference and the student's answer, and 3, 6 and
            // 9 toggle the reference only. Types 4 and 5 hide the reference and toggle the
            // student's answer.
            switch (mQuestionType) {
                case 1:
                case 2:
                case 7:
                case 8:
                    mQuestionView.setIsVisibleAnswer(mPreview.isChecked());
                    mQuestionView.setIsVisibleStudentAnswer(mPreview.isChecked());
                    break;
                case 3:
                case 6:
                case 9:
                    mQuestionView.setIsVisibleAnswer(mPreview.isChecked());
                    break;
                case 4:
                case 5:
                    mQuestionView.setIsVisibleAnswer(false);
                    mQuestionView.setIsVisibleStudentAnswer(mPreview.isChecked());
                    break;
                default:
                    break;
            }
        }
    }

    //客观项暂停事件
    private void switchObjectiveItemTimer(View v) {
        // Pause for an objective question. The current answer is saved first so that the
        // unanswered count below includes it, and the pause dialog is built inside the save
        // callback.
        mQuestionView.saveAnswer("", s -> {
            try {
                // saveAnswer returns JSON whose Data array is stored whole in the package and
                // saved to disk. The objective value comes from Data[0].Items[0].Objective, where
                // 0 counts as unanswered. A parse error skips everything after it, including the
                // dialog.
                JSONObject object = new JSONObject(s);
                JSONArray data = object.getJSONArray("Data");

                AnswerPackage answerPackage = mQuestionList.get(mCurrentPosition).getAnswerPackage();
                if (answerPackage != null) {
                    answerPackage.setJson(data.toString());
                    answerPackage.Save();
                }

                int answer = data.getJSONObject(0).getJSONArray("Items").getJSONObject(0).getInt("Objective");
                Logger.d("ANSWER", "" + answer);
                mQuestionList.get(mCurrentPosition).mMyAnswer = answer;

                mQuestionList.get(mCurrentPosition).mIsAnswered = answer != 0;

                if (answer != 0) {
                    mIsShowBackDialog = true;
                }

                mAdapter.notifyDataSetChanged();


                // Counts questions of types 1, 2, 4, 5, 7 and 8 whose saved answer is still 0;
                // other types are not counted. Example: 10 questions with 3 such zeros give a
                // message built from str_has, 10, str_left, 3 and str_not_answer.
                int size = 0;
                for (int i = 0; i < mQuestionList.size(); i++) {
                    Question question = mQuestionList.get(i);
                    if (((question.mType == 1) ||//单选题
                            (question.mType == 4) ||//投票单选
                            (question.mType == 2) ||//多选题
                            (question.mType == 5) ||//投票多选
                            (question.mType == 7) ||//判断题
                            (question.mType == 8)) &&//阅读理解题
                            (mQuestionList.get(i).mMyAnswer == 0)) {
                        size++;
                    }
                }

                String message;
                if (size > 0) {
                    message = getString(R.string.str_has) + mQuestionList.size() + getString(R.string.str_left) + size + getString(R.string.str_not_answer);
                } else {
                    message = getString(R.string.str_has) + mQuestionList.size() + getString(R.string.str_subject_response);
                }
                new BlurPopWin.Builder(getActivity())
                        .setContent(message)
                        .setRadius(16)
                        .setCardRadius(16)
                        .setTitle(getString(R.string.str_sit_back))
                        .setOkText(getString(R.string.str_continue_to_answer_the_questions))
                        .setShowAtLocationType(0)
                        .setOutSideClickable(false)
                        .onClickCallback(blurPopWin -> {
                            // Confirming resumes the timer unless the preview box is checked. With
                            // the box checked, it resumes only in wrong-only mode.
                            if (!mPreview.isChecked()) {
                                pauseTimer();
                                startTimer();
                            } else if (mShowWrongOnly) {
                                pauseTimer();
                                startTimer();
                            }
                            mIsPauseDialogShowing = false;
                            if (mIsInSelecting) {
                                collapse();
                            }
                        })
                        .show(v);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
    }

    //暂停事件
    private void switchTimer(View v) {
        // Pause button; it acts only in answering mode with a loaded list. The timer is paused and
        // flagged before any dialog. Types 1, 2, 4, 5, 7 and 8 save the current answer first, and
        // every other type shows the dialog at once.
        if (mQuestionList == null || mQuestionList.size() == 0) return;
        if (!mIsAnswered) {
            pauseTimer();
            mIsPauseDialogShowing = true;
            Question currentQuestion = mQuestionList.get(mCurrentPosition);
            if ((currentQuestion.mType == 1) ||
                    (currentQuestion.mType == 4) ||
                    (currentQuestion.mType == 2) ||
                    (currentQuestion.mType == 5) ||
                    (currentQuestion.mType == 7) ||
                    (currentQuestion.mType == 8)) {
                switchObjectiveItemTimer(v);

            } else {
                switchSubjectiveItemTimer(v);
            }
        }
    }

    private void switchSubjectiveItemTimer(View v) {
        // Same unanswered count and dialog as the objective path, without saving the current
        // answer first.
        int size = 0;
        for (int i = 0; i < mQuestionList.size(); i++) {
            Question question = mQuestionList.get(i);
            if (((question.mType == 1) ||//单选题
                    (question.mType == 4) ||//投票单选
                    (question.mType == 2) ||//多选题
                    (question.mType == 5) ||//投票多选
                    (question.mType == 7) ||//判断题
                    (question.mType == 8)) &&//阅读理解题
                    (mQuestionList.get(i).mMyAnswer == 0)) {
                size++;
            }
        }

        String message;
        if (size > 0) {
            message = getString(R.string.str_has) + mQuestionList.size() + getString(R.string.str_left) + size + getString(R.string.str_not_answer);
        } else {
            message = getString(R.string.str_has) + mQuestionList.size() + getString(R.string.str_subject_response);
        }
        new BlurPopWin.Builder(getActivity())
                .setContent(message)
                .setRadius(16)
                .setCardRadius(16)
                .setTitle(getString(R.string.str_sit_back))
                .setOkText(getString(R.string.str_continue_to_answer_the_questions))
                .setShowAtLocationType(0)
                .setOutSideClickable(false)
                .onClickCallback(blurPopWin -> {
                    if (!mPreview.isChecked()) {
                        pauseTimer();
                        startTimer();
                    } else if (mShowWrongOnly) {
                        pauseTimer();
                        startTimer();
                    }

                    mIsPauseDialogShowing = false;
                    if (mIsInSelecting) {
                        collapse();
                    }
                })
                .show(v);
    }

    /**
     * Opens the submit-mode picker once and saves the current answer, so its grid cell reflects
     * it.
     */
    private void showQuestionsPickerForSubmit() {
        if (!mIsWhenSubmit) {
            showWhenSubmit();
            saveQuestionState();
            mIsInSelecting = true;
        }
    }

    /**
     * Saves the current answer into its package and Question without moving, then refreshes the
     * grid. Review mode saves nothing.
     */
    private void saveQuestionState() {
        if (!mIsAnswered) {
            mQuestionView.saveAnswer("", s -> {
                try {
                    JSONObject object = new JSONObject(s);
                    JSONArray data = object.getJSONArray("Data");

                    AnswerPackage answerPackage = mQuestionList.get(mCurrentPosition).getAnswerPackage();
                    if (answerPackage != null) {
                        answerPackage.setJson(data.toString());
                        answerPackage.Save();
                    }

                    int answer = data.getJSONObject(0).getJSONArray("Items").getJSONObject(0).getInt("Objective");
                    Logger.d("ANSWER", "" + answer);
                    mQuestionList.get(mCurrentPosition).mMyAnswer = answer;

                    mQuestionList.get(mCurrentPosition).mIsAnswered = answer != 0;

                    if (answer != 0) {
                        mIsShowBackDialog = true;
                    }

                    mAdapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            });
        }
    }

    /**
     * Toggles the bottom picker. Opening it also saves the current answer so the grid marks it.
     */
    private void showQuestionsPicker() {
        if (mQuestionList == null || mQuestionList.size() == 0) return;
        if (mIsInSelecting) {
            collapse();
        } else {
            expand();
            saveQuestionState();
        }
    }

    /**
     * Next button and left fling. Each accepted move restarts the timer and clears the pause flag.
     * Review mode steps at once; answering mode saves first and steps inside the save callback. At
     * the last question, answering mode opens the submit picker and leaves mIsLoading set until
     * loadAnswer or onBackPressed clears it; review mode shows a toast.
     */
    private void showNextQuestions() {
        if (mQuestionList == null || mQuestionList.size() == 0) {
            mIsLoading = false;
            return;
        }

        if (mIsLoading) return;

        mIsLoading = true;
        pauseTimer();
        startTimer();
        mIsPauseDialogShowing = false;
        if (mCurrentPosition < mQuestionList.size() - 1) {
            if (mIsInSelecting) {
                collapse();
            }
            if (mIsAnswered) {
                ++mCurrentPosition;
                updateQuestion();
            } else {
                saveCurrentAnswer(NEXT);
            }
        } else {
            if (!mIsAnswered) {
                showQuestionsPickerForSubmit();
            } else {
                Utils.toast(getActivity(), CourseApplication.getContext().getString(R.string.str_last_question));
                mIsLoading = false;
            }
        }
    }

    /**
     * Previous button and right fling. The timer restarts before the loading check, and in
     * submit-picker mode the picker closes while the position stays. At position 0 a toast is
     * shown.
     */
    private void showPreviousQuestions() {
        if (mQuestionList == null || mQuestionList.size() == 0) {
            mIsLoading = false;
            return;
        }
        mIsPauseDialogShowing = false;
        pauseTimer();
        startTimer();
        if (mIsWhenSubmit) {
            collapse();
            return;
        }

        if (mIsLoading) return;

        mIsLoading = true;
        if (mCurrentPosition > 0) {
            if (mIsInSelecting) {
                collapse();
            }
            if (mIsAnswered) {
                --mCurrentPosition;
                updateQuestion();
            } else {
                saveCurrentAnswer(PREVIOUS);
            }
        } else {
            Utils.toast(getActivity(), CourseApplication.getContext().getString(R.string.str_the_first_question));
            mIsLoading = false;
        }
    }

    /**
     * Confirmation before upload. An empty list shows a toast and finishes instead. mWarning
     * becomes 1 if any question of types 1, 2, 4, 5, 7 or 8 has a zero answer, and the 1-based
     * numbers of those questions are joined with "、". Example: questions 2 and 5 unanswered build
     * "2、5、".
     */
    private void submit(View v) {
        mWarning = 2;
        if (mQuestionList == null || mQuestionList.size() == 0) {
            Utils.toast(getActivity(), CourseApplication.getContext().getString(R.string.str_could_not_find_the_topic_to_commit));
            startTimer();
            finish();
            return;
        }

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < mQuestionList.size(); i++) {
            Question question = mQuestionList.get(i);
            if (((question.mType == 1) ||//单选题
                    (question.mType == 4) ||//投票单选
                    (question.mType == 2) ||//多选题
                    (question.mType == 5) ||//投票多选
                    (question.mType == 7) ||//判断题
                    (question.mType == 8)) &&//阅读理解题
                    (mQuestionList.get(i).mMyAnswer == 0)) {
                mWarning = 1;
                sb.append(i + 1).append("、");
            }
        }
        pauseTimer();
        mIsPauseDialogShowing = true;
        switch (mWarning) {
            case 1: {
                String message;
                // The trailing mark is removed only when it matches the str_little_stop string.
                if (sb.toString().endsWith(getString(R.string.str_little_stop))) {
                    sb.deleteCharAt(sb.lastIndexOf(getString(R.string.str_little_stop)));
                }
                message = getString(R.string.str_still_has) + sb.toString() + getString(R.string.str_questions_still_commit);
                new BlurPopWin.Builder(getActivity())
                        .setContent(message)
                        .setRadius(16)
                        .setCardRadius(16)
                        .setOkText(getString(R.string.str_confirm))
                        .setCancelText(getString(R.string.str_cancel))
                        .setShowAtLocationType(0)
                        .setOutSideClickable(false)
                        .onClickCallback(blurPopWin -> {
                            // The flag stays set during upload, so onResume does not restart the
                            // timer while files are being sent.
                            uploadAnswerPackage();
                            mIsPauseDialogShowing = true;
                        })
                        .onDismissListener(blurPopWin -> {
                            // Restarts the timer unless the submit picker is open, and puts
                            // mWarning back to this branch's value.
                            if (!mIsWhenSubmit) {
                                pauseTimer();
                                startTimer();
                            }
                            mIsPauseDialogShowing = true;
                            mWarning = 1;
                        })
                        .show(v);
                break;
            }
            case 2: {
                String message = getString(R.string.str_is_commit_answer);
                new BlurPopWin.Builder(getActivity())
                        .setContent(message)
                        .setRadius(16)
                        .setCardRadius(16)
                        .setOkText(getString(R.string.str_confirm))
                        .setCancelText(getString(R.string.str_cancel))
                        .setShowAtLocationType(0)
                        .setOutSideClickable(false)
                        .onClickCallback(blurPopWin -> {
                            uploadAnswerPackage();
                            mIsPauseDialogShowing = true;
                        })
                        .onDismissListener(blurPopWin -> {
                            if (!mIsWhenSubmit) {
                                pauseTimer();
                                startTimer();
                            }
                            mIsPauseDialogShowing = true;
                            mWarning = 2;
                        })
                        .show(v);
                break;
            }
            default:
                break;
        }
    }

    private void saveCurrentAnswer(int state) {
        // Asks the view for the current answer. In the callback it stores the Data array in the
        // package and the Objective value in mMyAnswer and mIsAnswered. Only then does it move or
        // submit, so the index change and the submit count see the saved value. A JSON error skips
        // the move or submit.
        mQuestionView.saveAnswer("", s -> {
            try {
                JSONObject object = new JSONObject(s);
                JSONArray data = object.getJSONArray("Data");

                AnswerPackage answerPackage = mQuestionList.get(mCurrentPosition).getAnswerPackage();
                if (answerPackage != null) {
                    answerPackage.setJson(data.toString());
                    answerPackage.Save();
                }

                int answer = data.getJSONObject(0).getJSONArray("Items").getJSONObject(0).getInt("Objective");
                Logger.d("ANSWER", "Value = " + s + ", answer = " + answer);
                mQuestionList.get(mCurrentPosition).mMyAnswer = answer;
                mQuestionList.get(mCurrentPosition).mIsAnswered = answer != 0;

                if (answer != 0) {
                    mIsShowBackDialog = true;
                }

                mAdapter.notifyDataSetChanged();
                // PREVIOUS and NEXT come only from the navigation methods, which check the bounds
                // before calling, so the index stays inside the list.
                switch (state) {
                    case PREVIOUS:
                        --mCurrentPosition;
                        updateQuestion();
                        break;
                    case NEXT:
                        ++mCurrentPosition;
                        updateQuestion();
                        break;
                    case SUBMIT:
                        submit(findViewById(R.id.btn_submit));
                        break;
                    default:

                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Opens the picker from the bottom and fades in the mask behind it.
     */
    private void expand() //展开题目导航
    {
        mIsInSelecting = true;
        mPickerView.startAnimation(mAnimationUp);
        fadeInView(mViewMask);
    }

    /**
     * Closes whichever picker mode is open. Submit mode slides out to the right, restores the
     * bottom bar and restarts the timer; the normal mode slides down and fades out the mask.
     */
    private void collapse() {
        mIsInSelecting = false;
        if (mIsWhenSubmit) {
            closeWhenSubmit();
        } else {
            mPickerView.startAnimation(mAnimationDown);
            fadeOutView(mViewMask);
        }
    }

    /**
     * Submit-mode picker: pauses the timer, hides the mask and the bottom bar, and slides the
     * picker in from the right. closeWhenSubmit reverses each step.
     */
    private void showWhenSubmit() {
        pauseTimer();
        mIsWhenSubmit = true;
        mIsPauseDialogShowing = true;
        mViewMask.setVisibility(View.GONE);
        mPickerView.startAnimation(mAnimationRightIn);
        closeBottomBar();
    }

    private void closeWhenSubmit() {
        pauseTimer();
        startTimer();
        mIsWhenSubmit = false;
        mIsPauseDialogShowing = false;
        mPickerView.startAnimation(mAnimationRightOut);
        showBottomBar();
    }

    private void showBottomBar() {
        mBottomBar.setVisibility(View.VISIBLE);
        mBottomLine.setVisibility(View.VISIBLE);
    }

    private void closeBottomBar() {
        mBottomBar.setVisibility(View.GONE);
        mBottomLine.setVisibility(View.GONE);
    }

    /**
     * The fade animation object is shared, so its listener is replaced on each call to target this
     * view. The view becomes clickable once it is fully shown.
     */
    private void fadeInView(View view) {
        mAnimationFadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                view.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.VISIBLE);
                view.setClickable(true);
            }
        });
        view.startAnimation(mAnimationFadeIn);
    }

    /**
     * Keeps the view visible during the fade and removes it from layout at the end.
     */
    private void fadeOutView(View view) {
        mAnimationFadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.GONE);
            }
        });
        view.startAnimation(mAnimationFadeOut);
    }

    /**
     * Answering mode restarts the timer on return unless a popup or a preview holds it paused.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!mIsAnswered && !mIsPauseDialogShowing) {
            pauseTimer();
            startTimer();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (!mIsAnswered) {
            pauseTimer();
        }
    }

    /**
     * onPause and onStop both pause. pauseTimer checks for null, so the repeated call is harmless.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (!mIsAnswered) {
            pauseTimer();
        }
    }

    /**
     * sTime is static, so it is reset here to keep the next session from starting at this one's
     * count.
     */
    @Override
    protected void onDestroy() {
        if (!mIsAnswered) {
            pauseTimer();
        }
        sTime = 0;
        super.onDestroy();
    }

    /**
     * Formats seconds as mm:ss below an hour and hh:mm:ss from an hour up, with each part
     * formatted by Utils.unitFormat. Example: 125 gives minute 2 and second 5. 3725 gives minute
     * 62, so hour 1, minute 2 and second 3725 - 3600 - 120 = 5. Zero or a negative value gives
     * 00:00.
     */
    private static String secToTime(int time) {
        String timeStr;
        int unit = 60;
        if (time <= 0)
            timeStr = "00:00";
        else {
            int minute = time / unit;
            if (minute < unit) {
                int second = time % unit;
                timeStr = Utils.unitFormat(minute) + ":" + Utils.unitFormat(second);
            } else {
                int hour = minute / unit;
                int hour99 = 99;
                // The cap applies from 100 hours (360000 s) up; 99 hours still formats normally.
                if (hour > hour99)
                    timeStr = "99:59:59";
                else {
                    minute = minute % unit;
                    int second = time - hour * unit * unit - minute * unit;
                    timeStr = Utils.unitFormat(hour) + ":" + Utils.unitFormat(minute) + ":" + Utils.unitFormat(second);
                }
            }
        }
        return timeStr;
    }

    @Override
    public void onBackPressed() {
        // Back closes an open picker first. It keeps the timer paused if preview is checked and
        // releases the navigation guard. It finishes at once in review mode or with no questions,
        // and otherwise saves the current answer before deciding.
        if (mIsInSelecting) {
            collapse();
            if (mPreview.isChecked())
                pauseTimer();
            mIsLoading = false;
        } else if (mIsAnswered) {
            finish();
        } else {
            if (mQuestionList == null || mQuestionList.size() == 0) {
                finish();
                return;
            }

            mQuestionView.saveAnswer("", s -> {
                try {
                    JSONObject object = new JSONObject(s);
                    JSONArray data = object.getJSONArray("Data");
                    AnswerPackage answerPackage = mQuestionList.get(mCurrentPosition).getAnswerPackage();
                    if (answerPackage != null) {
                        answerPackage.setJson(data.toString());
                        answerPackage.Save();
                    }

                    int answer = data.getJSONObject(0).getJSONArray("Items").getJSONObject(0).getInt("Objective");
                    Logger.d("ANSWER", "" + answer);
                    mQuestionList.get(mCurrentPosition).mMyAnswer = answer;
                    mQuestionList.get(mCurrentPosition).mIsAnswered = answer != 0;

                    if (answer != 0) {
                        mIsShowBackDialog = true;
                    }

                    // Exit is confirmed only once some answer in this session was non-zero;
                    // otherwise the activity finishes directly. Cancelling resumes the timer.
                    if (!mIsShowBackDialog) {
                        finish();
                    } else {
                        pauseTimer();
                        mIsPauseDialogShowing = true;
                        new BlurPopWin.Builder(getActivity())
                                .setContent(getString(R.string.str_answer_questions_not_saved_successfully))
                                .setRadius(16)
                                .setCardRadius(16)
                                .setTitle(getString(R.string.str_sure_you_want_to_exit))
                                .setOkText(getString(R.string.str_confirm))
                                .setCancelText(getString(R.string.str_cancel))
                                .setShowAtLocationType(0)
                                .setOutSideClickable(false)
                                .onClickCallback(blurPopWin -> {
                                    mIsPauseDialogShowing = false;
                                    finish();
                                })
                                .onDismissListener(blurPopWin -> {
                                    pauseTimer();
                                    startTimer();
                                    mIsPauseDialogShowing = false;
                                })
                                .show(getCurrentFocus());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            });
        }
    }

    /**
     * Static, so the 600 ms window spans activity instances.
     */
    private static long sLastTime;

    /**
     * Reports whether less than 600 ms passed since the previous call, and stores the current time
     * in either case. Example: flings at 1000 ms and 1400 ms make the second return true. One more
     * at 1900 ms also returns true, because the stored time moved to 1400.
     */
    private boolean onDoubleChange() {
        boolean flag = false;
        if (System.currentTimeMillis() - sLastTime < 600) flag = true;
        sLastTime = System.currentTimeMillis();
        return flag;
    }

    /**
     * Builds whatever pauseTimer discarded. java.util.Timer accepts no tasks after cancel, and a
     * TimerTask can be scheduled only once, so callers pair pauseTimer() with startTimer(). The
     * first tick comes after one second and then one every second.
     */
    private void startTimer() {
        sIsNeedPause = false;
        if (mTimer == null) {
            mTimer = new Timer();
        }
        if (mTimerTask == null) {
            mTimerTask = new TimerTask() {
                @Override
                public void run() {
                    Message message = new Message();
                    message.what = 1;
                    mHandler.sendMessage(message);
                }
            };
        }
        if (mTimer != null) {
            int delay = 1000;
            int period = 1000;
            mTimer.schedule(mTimerTask, delay, period);
        }
    }

    /**
     * Sets the pause flag first so that ticks already queued are ignored, then cancels and drops
     * the timer and the task.
     */
    private void pauseTimer() {
        sIsNeedPause = true;
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }
    }

    /**
     * Refreshes the previous button and the current/total header, for example "3" and "/10" at
     * index 2 of 10, then loads the question at mCurrentPosition.
     */
    @SuppressLint("SetTextI18n")
    private void updateQuestion() {
        mPreviousView.setVisibility(mCurrentPosition > 0 ? View.VISIBLE : View.GONE);
        mTextAnswered.setText("" + (mCurrentPosition + 1));
        mTextAnswerAll.setText("/" + mQuestionList.size());
        loadQuestion(mQuestionList.get(mCurrentPosition));
    }

    /**
     * First display after the list loads: shows the question at the current index, builds the
     * grouped picker and, in answering mode, starts the timer. In review mode it counts types 1,
     * 2, 7 and 8: no answer record, isCorrect 0 or isAnswer 0 counts as wrong, anything else as
     * right. Other types are not counted.
     */
    private void doResultOK(Result results) {
        mQuestionList = results.mQuestions;

        updateQuestion();

        setupQuestionSetData(mQuestionList);

        if (!mIsAnswered) {
            pauseTimer();
            startTimer();
        } else {
            int rightCount = 0;
            int wrongCount = 0;

            for (Question question : mQuestionList) {
                if ((question.mType == 1) ||//单选题
                    (question.mType == 2) ||//多选题
                    (question.mType == 7) ||//判断题
                    (question.mType == 8)) {//阅读理解题
                    if (question.mAnswerEntity == null) {
                        wrongCount++;
                    } else if (question.mAnswerEntity.getIsCorrect() == 0 || question.mAnswerEntity.getIsAnswer() == 0) {
                        wrongCount++;
                    } else {
                        rightCount++;
                    }
                }
            }
            mRightText.setText(String.valueOf(rightCount));
            mWrongText.setText(String.valueOf(wrongCount));
        }
    }

    /**
     * Carries the list request's error and questions from the background step to onPostExecute.
     */
    private class Result {
        ErrorHandler mError;
        List<Question> mQuestions;
    }

    private void loadQuestionList() {
        // Skipped when the activity is gone or closing, since the HTML load callback can arrive
        // late.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        mProgress.setMessage(getString(R.string.str_loading_question));
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (!mProgress.isAdded()) {
            ft.add(mProgress, "dialog");
            ft.commitAllowingStateLoss();
        }
        // Shows the loading dialog and requests the list in the background with mShowWrongOnly
        // passed along, then hands a non-empty result to doResultOK. A failed or empty result
        // leaves mQuestionList unset, so later handlers return early.
        new AsyncTask<Void, Void, Result>() {
            @Override
            protected Result doInBackground(Void var) {
                // The timer is also paused from the background step, so no seconds count while the
                // list loads.
                if (!mIsAnswered) {
                    pauseTimer();
                }
                Result result = new Result();
                result.mError = new ErrorHandler();
                result.mQuestions = Parser.parseQuestionList(Global.getInstance().getToken(),
                        mLesson,
                        result.mError,
                        mShowWrongOnly);
                return result;
            }

            @Override
            protected void onPostExecute(Result results) {
                super.onPostExecute(results);
                if (mProgress.isAdded()) {
                    mProgress.dismissAllowingStateLoss();
                }
                // On failure the timer stays paused, the error is shown and no question is
                // displayed.
                if (!results.mError.success()) {
                    if (!mIsAnswered) {
                        pauseTimer();
                    }
                    Utils.toast(getActivity(), CourseApplication.getContext().getString(R.string.str_failed_to_get_title_list) + results.mError.getMessage());
                } else {
                    if (results.mQuestions == null || results.mQuestions.size() <= 0) {
                        if (!mIsAnswered) {
                            pauseTimer();
                        }
                    } else {
                        doResultOK(results);
                    }
                }

                // In answering mode the guide screen opens when the question-launch preference is
                // set, and the timer is paused behind it; onResume on return restarts it.
                if (!mIsAnswered) {
                    boolean isStartQuestionLaunch = Preferences.getQuestionLaunch();
                    if (isStartQuestionLaunch) {
                        Intent intent = new Intent(getActivity(), QuestionGuideActivity.class);
                        startActivity(intent);
                        pauseTimer();
                    }
                }
            }
        }.execute(Executors.newSingleThreadExecutor(), null);
    }

    private void loadQuestion(final Question question) {
        // Finds the question's kernel data locally or downloads it, then prepares its answer
        // package. Answering mode creates or reuses one, and review and wrong-only modes fetch the
        // stored one. A failed download shows the reload view, which retries through this method.
        mReloadView.setVisibility(View.GONE);
        com.selvelio.wktkernel.Question wkQuestion = WkHelper.getInstance().findQuestion(question);
        if (wkQuestion == null) {
            WkHelper.getInstance().downloadQuestion(question, new WkHelper.OnWkDownloadListener() {
                @Override
                public void onStart() {
                    mProgress.setMessage(getString(R.string.str_loading_question));
                    FragmentManager fm = getSupportFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    if (!mProgress.isAdded()) {
                        ft.add(mProgress, "dialog");
                        ft.commitAllowingStateLoss();
                    }
                }

                @Override
                public void onComplete(boolean success, String errorDescription) {
                    // The dialog closes whatever the outcome.
                    mProgress.dismissAllowingStateLoss();
                    if (success) {
                        mReloadView.setVisibility(View.GONE);
                        com.selvelio.wktkernel.Question downloadedQuestion = WkHelper.getInstance().findQuestion(question);
                        if (!mIsAnswered && !mShowWrongOnly) {
                            createAnswerPackage(question, downloadedQuestion);
                        } else {
                            downloadAnswerPackage(question, downloadedQuestion);
                        }
                    } else {
                        mReloadView.setVisibility(View.VISIBLE);
                        Utils.toast(getActivity(), CourseApplication.getContext().getString(R.string.str_please_click_on_the_page_to_retry));
                        if (!mIsAnswered) {
                            pauseTimer();
                        }
                    }
                }
            });
        } else {
            if (!mIsAnswered && !mShowWrongOnly) {
                createAnswerPackage(question, wkQuestion);
            } else {
                downloadAnswerPackage(question, wkQuestion);
            }
        }
    }

    private void createAnswerPackage(Question question, com.selvelio.wktkernel.Question wkQuestion) {
        // Reuses a package the Question already holds, so answers survive moving away and back.
        // Otherwise a new one comes from WkHelper.createAnswer.
        if (question.getAnswerPackage() == null) {
            question.setAnswerPackage(WkHelper.getInstance().createAnswer());
        }
        updateQuestionDetails(wkQuestion, question);
    }

    private void downloadAnswerPackage(final Question question, final com.selvelio.wktkernel.Question wkQuestion) {
        // Review-side package lookup. Without a held package and without a guid on the answer
        // record, an empty package is created. With a guid, the package is downloaded and then
        // found by that guid. A package already held is found again by guid, and the select-button
        // reset is skipped.
        AnswerPackage answerPackage = question.getAnswerPackage();
        if (answerPackage == null) {
            mNeedInitSelectBtn = true;
            if (question.mAnswerEntity == null ||
                    question.mAnswerEntity.getPackageGuid() == null ||
                    question.mAnswerEntity.getPackageGuid().equals("")) {
                createAnswerPackage(question, wkQuestion);
            } else {
                WkHelper.getInstance().downloadAnswer(question, new WkHelper.OnWkDownloadListener() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onComplete(boolean success, String errorDescription) {
                        if (success) {
                            question.setAnswerPackage(WkHelper.getInstance().findAnswer(question.mAnswerEntity.getPackageGuid()));
                            updateQuestionDetails(wkQuestion, question);
                        } else {
                            Utils.toast(getActivity(), CourseApplication.getContext().getString(R.string.str_download_the_title_failure));
                            if (!mIsAnswered) {
                                pauseTimer();
                            }
                        }
                    }
                });
            }
        } else {
            mNeedInitSelectBtn = false;
            question.setAnswerPackage(WkHelper.getInstance().findAnswer(question.mAnswerEntity.getPackageGuid()));
            updateQuestionDetails(wkQuestion, question);
        }
    }

    private void updateQuestionDetails(com.selvelio.wktkernel.Question wkQuestion, Question question) {
        // Sets the preview checkbox for the kernel type, rewrites the rendered JSON's Name to the
        // question's mName and loads the result into the view. loadAnswer runs once the view
        // reports the load done.
        Logger.d("Question", "guid is " + wkQuestion.getGuid());
        Logger.d("Question", "name is " + wkQuestion.getName());
        Logger.d("Question", "create time is " + wkQuestion.getCreateTime());
        Logger.d("Question", "zip file is " + wkQuestion.getZipFile());
        Logger.d("Question", "questionType is " + wkQuestion.GetQuestionType());
        Logger.d("Question", "Render Json is" + wkQuestion.getRenderJson(wkQuestion.kRenderTypePad));
        mQuestionType = wkQuestion.GetQuestionType();

        // Review mode shows the preview checked. In answering mode, types 1, 2, 7 and 8 get the
        // disabled look unless in wrong-only mode, the other types the normal look, and every type
        // starts unchecked.
        if (mIsAnswered) {
            mPreview.setBackgroundResource(R.drawable.checkbox_preview_bg);
            mPreview.setChecked(true);
        } else {
            switch (mQuestionType) {
                case 1:
                case 2:
                case 7:
                case 8:
                    if (mShowWrongOnly) {
                        mPreview.setBackgroundResource(R.drawable.checkbox_preview_bg);
                    } else {
                        mPreview.setBackgroundResource(R.drawable.ic_answer_disable);
                    }
                    mPreview.setChecked(false);
                    break;
                case 3:
                case 4:
                case 5:
                case 6:
                case 9:
                    mPreview.setBackgroundResource(R.drawable.checkbox_preview_bg);
                    mPreview.setChecked(false);
                    break;
                default:
                    mPreview.setChecked(false);
                    break;
            }
        }

        // The title is swapped by plain text replacement of the exact "Name":"title" pair; for
        // example "Name":"Q1" becomes "Name" with mName. Every identical pair in the string is
        // replaced. On a parse error the original JSON is loaded.
        String json = wkQuestion.getRenderJson(wkQuestion.kRenderTypePhone);
        try {
            JSONObject outerObject = new JSONObject(json);
            String title = outerObject.getString("Name");
            json = json.replace("\"Name\":\"" + title + "\"", "\"Name\":\"" + question.mName + "\"");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mQuestionView.loadQuestions(json, o -> loadAnswer(question));
    }

    private void loadAnswer(Question question) {
        // Closes the progress dialog, then gives the package JSON to the view, or an empty string
        // when there is no package. Review mode shows it read-only with per-type visibility, and
        // answering mode loads it for editing. Both callbacks clear mIsLoading, which ends the
        // navigation guard.
        if (mProgress.isAdded()) {
            mProgress.dismissAllowingStateLoss();
        }
        AnswerPackage currentAnswerPackage = question.getAnswerPackage();
        String answerJson = "";
        if (currentAnswerPackage != null) {
            answerJson = currentAnswerPackage.getJson();
        }
        if (mIsAnswered) {
            mQuestionView.setIsVisibleSelect(false);
            mQuestionView.loadAnswer(answerJson, o -> {
                switch (mQuestionType) {
                    case 1:
                    case 2:
                    case 7:
                    case 8:
                        mQuestionView.setIsVisibleStudentAnswer(true);
                        mQuestionView.setIsVisibleAnswer(true);
                        break;
                    case 3:
                    case 6:
                    case 9:
                        mQuestionView.setIsVisibleStudentAnswer(false);
                        mQuestionView.setIsVisibleAnswer(true);
                        break;
                    case 4:
                    case 5:
                        mQuestionView.setIsVisibleStudentAnswer(true);
                        mQuestionView.setIsVisibleAnswer(false);
                        break;
                    default:
                        break;
                }
                mIsLoading = false;
            });
        } else {
            mQuestionView.loadAnswering(answerJson, o -> {
                // Type 9 hides the select control. Wrong-only mode follows the checkbox for both
                // answers and resets the select buttons when mNeedInitSelectBtn is set.
                if (mQuestionType == 9) {
                    mQuestionView.setIsVisibleSelect(false);
                } else {
                    mQuestionView.setIsVisibleSelect(true);
                }
                if (mShowWrongOnly) {
                    mQuestionView.setIsVisibleAnswer(mPreview.isChecked());
                    mQuestionView.setIsVisibleStudentAnswer(mPreview.isChecked());
                    if (mNeedInitSelectBtn) {
                        mQuestionView.initSelectBtn();
                    }
                } else {
                    mQuestionView.setIsVisibleAnswer(false);
                }
                mIsLoading = false;
            });
        }
    }

    private void setupQuestionSetData(List<Question> questions) {
        // Builds the picker's flat list: a header string followed by its questions. Groups come in
        // a fixed order: str_choice_question (1, 2, 8), str_subjective_question (3),
        // str_vote_question (4, 5), str_survey_question (6), str_judgment_question (7) and
        // str_complex_question (9). Empty groups get no header, and other types are left out.
        // Example: types [7, 1, 3] become choice header, type 1; subjective header, type 3;
        // judgment header, type 7.
        List<Question> choiceQuestions = new ArrayList<>();
        List<Question> subjectQuestions = new ArrayList<>();
        List<Question> surveyQuestions = new ArrayList<>();
        List<Question> judgmentQuestions = new ArrayList<>();
        List<Question> complexQuestions = new ArrayList<>();
        List<Question> voteQuestions = new ArrayList<>();
        List<Object> pickerQuestions = new ArrayList<>();

        for (Question question : questions) {
            switch (question.mType) {
                case 1: //单选
                case 2: //多选
                case 8: //阅读理解
                    choiceQuestions.add(question);
                    break;
                case 3: //问答
                    subjectQuestions.add(question);
                    break;
                case 4: //投票单选
                case 5: //投票多选
                    voteQuestions.add(question);
                    break;
                case 6: //调查
                    surveyQuestions.add(question);
                    break;
                case 7: //判断
                    judgmentQuestions.add(question);
                    break;
                case 9: //复杂题
                    complexQuestions.add(question);
                    break;
                default:

                    break;
            }
        }
        if (choiceQuestions.size() > 0) {
            pickerQuestions.add(getString(R.string.str_choice_question));
            pickerQuestions.addAll(choiceQuestions);
        }
        if (subjectQuestions.size() > 0) {
            pickerQuestions.add(getString(R.string.str_subjective_question));
            pickerQuestions.addAll(subjectQuestions);
        }
        if (voteQuestions.size() > 0) {
            pickerQuestions.add(getString(R.string.str_vote_question));
            pickerQuestions.addAll(voteQuestions);
        }
        if (surveyQuestions.size() > 0) {
            pickerQuestions.add(getString(R.string.str_survey_question));
            pickerQuestions.addAll(surveyQuestions);
        }
        if (judgmentQuestions.size() > 0) {
            pickerQuestions.add(getString(R.string.str_judgment_question));
            pickerQuestions.addAll(judgmentQuestions);
        }
        if (complexQuestions.size() > 0) {
            pickerQuestions.add(getString(R.string.str_complex_question));
            pickerQuestions.addAll(complexQuestions);
        }
        mAdapter.setData(pickerQuestions);
        mAdapter.notifyDataSetChanged();
    }

    //选择题目
    @Override
    public void onQuestionClick(int position) {
        // Picker cell click. Both modes use the adapter position minus one as the index into
        // mQuestionList, load that question and close the picker.
        if (!mIsAnswered) {
            mCurrentPosition = position - 1;
            updateQuestion();
            collapse();
        } else {
            mCurrentPosition = position - 1;
            updateQuestion();
            collapse();
        }
    }

    /**
     * Returns RESULT_OK with answered taken from the lesson, so a caller can refresh after a
     * successful submit.
     */
    @Override
    public void finish() {
        Logger.d("zxx", "NewQuestionFinish finish");
        Intent intent = new Intent();
        intent.putExtra("answered", (mLesson != null && mLesson.isAnswered));
        setResult(RESULT_OK, intent);
        super.finish();
    }
}
