/*
 * Builds and drives a lesson video player inside a FrameLayout supplied by the caller. It stacks
 * the lesson player view, a cover image, a controller overlay and a BVideoView for optional header
 * and trailer ad clips, and routes taps to play, pause, seek, volume, loop and previous/next
 * lesson. initView must run first and initLesson second, which sets the lesson list and which ad
 * clips exist; open(position) then plays a header clip or the lesson, and mAdHandler moves from a
 * finished clip to openLesson or to end-of-lesson handling. As IMCPlayerListener it mirrors player
 * state, position and buffering into the widgets and into the OnPlayerListener and
 * OnRecordListener callbacks. Closing a lesson reports to the record listener and uploads watch
 * progress on background threads, and a successful addWatch upload leads to a broadcast through
 * InnerHandler.
 */
package com.norsanix.wendaolesson.player;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.baidu.cyberplayer.core.BVideoView;
import com.bumptech.glide.Glide;
import com.norsanix.wendaolesson.CourseApplication;
import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.database.DbHelper;
import com.norsanix.wendaolesson.model.BaiduInfo;
import com.norsanix.wendaolesson.model.ErrorHandler;
import com.norsanix.wendaolesson.model.Global;
import com.norsanix.wendaolesson.model.LessonInfo;
import com.norsanix.wendaolesson.model.Parser;
import com.norsanix.wendaolesson.model.ServerInfo;
import com.norsanix.wendaolesson.record.PlayerRecordManager;
import com.norsanix.wendaolesson.task.AsyncTask;
import com.norsanix.wendaolesson.utils.Logger;
import com.norsanix.wendaolesson.utils.Preferences;
import com.norsanix.wendaolesson.utils.Utils;
import com.norsanix.wendaolesson.utils.WKConst;
import com.norsanix.wendaolesson.utils.WkHelper;
import com.norsanix.wendaolesson.views.OnSingleClickListener;
import com.norsanix.wendaolesson.views.VerticalSeekBar;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MCPlayerBuilder implements IMCPlayerListener {
    private static final String TAG = "MCPlayerBuilder";

    /**
     * Indexed by mPlayMode (0 or 1) to label the loop toast. The strings are read once, from the
     * application context, when the class loads.
     */
    private static final String[] LOOP_NAME = {CourseApplication.getContext().getString(R.string.str_no_loop),
            CourseApplication.getContext().getString(R.string.str_single_loop)};

    /**
     * mPlayMode cycles 0 → 1 → 0 through the loop button. In MODE_SINGLE_LOOP, a lesson that ends
     * (after its trailer clip, if any) is opened again.
     */
    private static final int MODE_SINGLE = 0;
    private static final int MODE_SINGLE_LOOP = 1;
    /**
     * 控制条样式：最大化
     */
    public static final int CONTROLLER_VIEW_STYLE_MAX = 1;
    /**
     * 控制条样式：小化
     */
    public static final int CONTROLLER_VIEW_STYLE_MINI = 2;

    //广告视频类型
    /**
     * 片头广告
     */
    private static final int AD_HEADER = 1;
    /**
     * 片尾广告
     */
    private static final int AD_TRAILER = 2;
    /**
     * 广告状态：都不带
     */
    private static final int WITHOUT_HEADER_WITHOUT_TRAILER = 2;
    /**
     * 广告状态：只带片尾
     */
    private static final int WITHOUT_HEADER_WITH_TRAILER = 4;
    /**
     * 广告状态：只带片头
     */
    private static final int WITH_HEADER_WITHOUT_TRAILER = 1;
    /**
     * 广告状态：都带
     */
    private static final int WITH_HEADER_WITH_TRAILER = 3;

    @SuppressLint("SimpleDateFormat")
    private static final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("mm:ss");
    /**
     * Created with no Looper argument, so it is bound to the looper of the thread that first loads
     * the class. It is used only to post and cancel mRunnableAutoHidden.
     */
    private static final Handler HANDLER = new Handler();
    /**
     * A cached pool shared by every instance, used as the executor for the AsyncTask jobs: the
     * server-info fetch and the watch-record upload.
     */
    private static final ExecutorService TASK_EXECUTOR = Executors.newCachedThreadPool();

    private Context mContext;
    /**
     * Kept separate from the lesson player so ad clips can play without touching the lesson's
     * state. It is added to mParent last, so it draws above every other child.
     */
    private BVideoView mAdView;
    /**
     * Owns the lesson player. getPlayer() gives state, duration and listener registration, and
     * getPlayerControl() gives play, pause and seek.
     */
    private IMCPlayerController mController;
    private FrameLayout mParent;
    private ImageView mImageView;
    //广告状态
    private int mAdVideoState = 0;
    //是否存在片头广告
    private boolean mHasHeaderAdVideo = false;
    //是否存在片尾广告
    private boolean mHasTrailerAdVideo = false;
    //广告视频是否正在播放
    private boolean mIsAdPlaying = false;
    //判断播放完广告后，是否要播放视频
    private boolean mIsNeedOpen = false;
    //课程视频是否正在播放
    private boolean mIsLessonPlaying = false;
    //播放模式 0单曲播放 1单曲循环
    private int mPlayMode = MODE_SINGLE;
    // CONTROLLER_VIEW_STYLE_MINI or CONTROLLER_VIEW_STYLE_MAX
    private int mDimType = 0;
    //当前课程位置
    private int mCurrentPosition = 0;
    /**
     * One MATCH_PARENT params object, shared by the player view, click overlay, cover image and
     * controller, so each fills mParent.
     */
    private FrameLayout.LayoutParams mLayoutParams;
    private List<LessonInfo> mLessonList;
    //当前课程信息
    private LessonInfo mCurrentLesson;
    //已打开的课程信息, 关闭时按它上传观看记录
    private LessonInfo mOpenedLesson;
    /**
     * Both fades keep their end alpha (fill after). Their listeners flip mIsControllerHidden when
     * the animation starts, not when it ends, so a tap during a fade already sees the new state.
     */
    private Animation mFadeIn = null;
    private Animation mFadeOut = null;
    /**
     * Inflated from a different layout for each mDimType, and replaced each time transformPlayer
     * runs.
     */
    private View mControllerView;
    //点击播放按钮
    private View mPlayBtn;
    private TextView mTextTitle;
    private TextView mTextDuration;
    private TextView mTextCurrent;
    private ImageButton mPlayButton;
    private ImageButton mPlayButtonSmall;
    private ImageButton mPreviousButton;
    private ImageButton mNextButton;
    private ImageButton mButtonLoop;
    //问答按钮
    private Button mButtonQuestion;
    private View mVolumeController;
    //音量条
    private VerticalSeekBar mVolumeBar;
    //进度条
    private SeekBar mSeekBar;
    /**
     * Gates most controller buttons: while it is true, taps on next, previous, loop, volume,
     * question and the small play button do nothing.
     */
    private volatile boolean mIsControllerHidden = false;
    /**
     * Posted on HANDLER by scheduleHideController for 8 seconds, and cancelled whenever the timer
     * is restarted or the controller is hidden by hand.
     */
    private final Runnable mRunnableAutoHidden = () -> hideController();

    //播放器事件回调
    private OnPlayerListener mPlayerListener;

    //记录学习记录
    private OnRecordListener mRecordListener;

    /**
     * Its callbacks are invoked with no null check in many paths (buffering, auto stop, back,
     * next, previous), so set it before playback starts or any button is tapped.
     */
    public void setPlayerListener(OnPlayerListener listener) {
        mPlayerListener = listener;
    }

    /**
     * Most calls check this listener for null. Starting a seek-bar drag, however, calls onPause on
     * it directly, so set it before the seek bar can be touched.
     */
    public void setRecordListener(OnRecordListener mListener) {
        mRecordListener = mListener;
    }

    /**
     * Created in initView. It receives an empty message after each successful addWatch upload and
     * turns it into a broadcast.
     */
    private InnerHandler mInnerHandler;
    /**
     * openLesson sets this to 1 and an upload thread resets it to 0. Both addWatch upload paths
     * run only while it equals 1, so each opening sends at most one such upload from each path.
     */
    private int mAddWatchTime = 0;

    /**
     * 初始化视频播放界面
     */
    public void initView(Context context, FrameLayout parent, int dimType) {
        mContext = context;
        mParent = parent;
        mDimType = dimType;

        // Registers this builder with the shared PlayerRecordManager before any view or lesson is
        // set up.
        PlayerRecordManager.getInstance().init(this);

        // mController and mLayoutParams must exist before the build* calls below, which read both
        // of them.
        mController = new MCPlayerController();
        mInnerHandler = new InnerHandler(mContext);
        mLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        // Loads the fade-in animation and sets it to keep its end alpha.
        mFadeIn = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_in);
        mFadeIn.setFillAfter(true);
        mFadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mIsControllerHidden = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }
        });

        mFadeOut = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_out);
        mFadeOut.setFillAfter(true);
        mFadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mIsControllerHidden = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }
        });

        //设置ak，sk
        BVideoView.setAKSK(BaiduInfo.AK, BaiduInfo.SK);

        // addView order sets the z-order: player view at the bottom, then the cover image, then
        // the controller (and the big play button in MAX), then the ad view on top. mLessonList is
        // still null here when initView runs before initLesson, so in MAX style the previous and
        // next buttons start hidden and the question button is hidden (updateTitleBar(null)).
        buildPlayerView();
        buildPlayerBackground();
        buildPlayerControllerView();

        //视频广告view
        buildAdView();
    }

    /**
     * 点播接初始化视频信息
     */
    public void initLesson(String picUrl, List<LessonInfo> lessonList, boolean hasHeaderVideo, boolean hasTrailerVideo, int position) {

        mLessonList = lessonList;
        // An ad counts only if the caller asks for it and a non-empty clip name is stored. For
        // example, hasHeaderVideo true with an empty start name gives false.
        mHasHeaderAdVideo = hasHeaderVideo && isExistHeaderVideo();
        mHasTrailerAdVideo = hasTrailerVideo && isExistTrailerVideo();

        mCurrentPosition = position;
        // position must be a valid index into lessonList, otherwise List.get throws.
        mCurrentLesson = mLessonList.get(mCurrentPosition);

        // Must run after both flags are set, because open() and mAdHandler choose their branch
        // from mAdVideoState alone.
        setAdVideoState();

        if (mController == null) {
            mController = new MCPlayerController();
        }
        mController.setLesson(mCurrentLesson);
        // Registers this builder as the player's listener, so state callbacks reach it before the
        // first open.
        mController.getPlayer().setListener(this);

        // Loads the cover image into mImageView with a placeholder, skipping Glide's memory cache.
        // openLesson and playAd hide the image when playback starts.
        Glide.with(CourseApplication.getContext()).load(picUrl).
                placeholder(R.drawable.sample_course_bg).
                crossFade()
                .skipMemoryCache(true)
                .into(mImageView);

    }


    //设置广告状态
    private void setAdVideoState() {
        // The four conditions cover every combination of the two flags exactly once, so exactly
        // one assignment runs. For example, header false and trailer true gives
        // WITHOUT_HEADER_WITH_TRAILER (4).
        if (mHasHeaderAdVideo && !mHasTrailerAdVideo)
            mAdVideoState = WITH_HEADER_WITHOUT_TRAILER;

        if (!mHasHeaderAdVideo && !mHasTrailerAdVideo)
            mAdVideoState = WITHOUT_HEADER_WITHOUT_TRAILER;

        if (mHasHeaderAdVideo && mHasTrailerAdVideo)
            mAdVideoState = WITH_HEADER_WITH_TRAILER;

        if (!mHasHeaderAdVideo && mHasTrailerAdVideo)
            mAdVideoState = WITHOUT_HEADER_WITH_TRAILER;
    }

    /**
     * True while either an ad clip or a lesson is flagged as playing.
     */
    public boolean isPlaying() {
        return mIsAdPlaying || mIsLessonPlaying;
    }

    //是否存在片头广告视频
    private boolean isExistHeaderVideo() {
        // True when a start clip name is stored. The name is appended to
        // WKConst.PATH_VIDEO_COURSE_TITLE in playAd.
        return !Preferences.getStartName().equals("");
    }

    //是否存在片尾广告视频
    private boolean isExistTrailerVideo() {
        return !Preferences.getEndName().equals("");
    }

    private void buildAdView() {
        // The BVideoView is created once and reused: transformPlayer removes it from mParent and
        // calls this again to re-add it above the new controller.
        if (mAdView == null) {
            mAdView = new BVideoView(mContext);
        }

        mParent.addView(mAdView);

        Logger.i("zxxtag", "mparent id:" + mParent.getId() + "  madview parent id:" + mAdView.getParent());
    }

    private void buildPlayerBackground() {
        // The cover shown before playback, stretched with FIT_XY to fill the frame.
        mImageView = new ImageView(mContext);
        mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        mImageView.setLayoutParams(mLayoutParams);
        mParent.addView(mImageView);
    }

    private void buildPlayerView() {
        // The transparent clickView is added as the player view's top child, so it receives taps
        // on the video area.
        FrameLayout playerView = mController.getPlayerView(mContext);
        playerView.setLayoutParams(mLayoutParams);
        //覆盖在播放器上的点击区域，用于显示/隐藏控制条
        View clickView = new View(mContext);
        clickView.setLayoutParams(mLayoutParams);
        playerView.addView(clickView);
        mParent.addView(playerView);

        clickView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Only the MAX style toggles the controller on a tap. In MINI, taps on the video
                // area do nothing.
                switch (mDimType) {
                    case CONTROLLER_VIEW_STYLE_MAX:
                        if (isControllerHidden()) {
                            showController(false);
                            scheduleHideController();
                        } else {
                            hideController();
                        }
                        break;
                }
            }
        });
    }

    @SuppressLint("InflateParams")
    private void buildDefaultControllerView() {
        switch (mDimType) {
            case CONTROLLER_VIEW_STYLE_MAX: {
                // Inflated with no root. Its layout params are assigned in
                // buildPlayerControllerView before it is added.
                mControllerView = LayoutInflater.from(mContext).inflate(R.layout.player_controller, null);

                mTextTitle = (TextView) mControllerView.findViewById(R.id.tv_title);
                mButtonQuestion = (Button) mControllerView.findViewById(R.id.btn_question);
                mButtonQuestion.setOnClickListener(mClickListener);
                mControllerView.findViewById(R.id.back).setOnClickListener(mClickListener);
                //上一课程   下一课程   控制
                mPreviousButton = (ImageButton) mControllerView.findViewById(R.id.image_button_previous);
                mPreviousButton.setOnClickListener(mClickListener);
                mNextButton = (ImageButton) mControllerView.findViewById(R.id.image_button_next);
                mNextButton.setOnClickListener(mClickListener);
                // A null list or one with fewer than 2 lessons hides both buttons. With 5 lessons:
                // position 0 hides previous, position 4 hides next, positions 1 to 3 show both.
                // The other button keeps the visibility from the layout.
                if (mLessonList == null || mLessonList.size() < 2) {
                    mNextButton.setVisibility(View.GONE);
                    mPreviousButton.setVisibility(View.GONE);
                } else {
                    if (mCurrentPosition == 0) { //第一个
                        mPreviousButton.setVisibility(View.GONE);
                    } else if (mCurrentPosition == mLessonList.size() - 1) { //最后一个
                        mNextButton.setVisibility(View.GONE);
                    } else {
                        mNextButton.setVisibility(View.VISIBLE);
                        mPreviousButton.setVisibility(View.VISIBLE);
                    }
                }
                mButtonLoop = (ImageButton) mControllerView.findViewById(R.id.image_button_loop);
                // The loop icon's drawable level equals mPlayMode, so level 0 or 1 picks the
                // matching image.
                mButtonLoop.getDrawable().setLevel(mPlayMode);
                mButtonLoop.setOnClickListener(mClickListener);
                mVolumeController = mControllerView.findViewById(R.id.layout_volume_controller);
                mControllerView.findViewById(R.id.image_button_volume).setOnClickListener(mClickListener);
                mVolumeBar = (VerticalSeekBar) mControllerView.findViewById(R.id.seekbar_volume);
                // The volume bar spans 0 to the music stream's maximum and starts at the current
                // volume. Each change is written back with flags 0 and restarts the auto-hide
                // timer.
                final AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
                mVolumeBar.setMax(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
                mVolumeBar.setProgress(am.getStreamVolume(AudioManager.STREAM_MUSIC));
                mVolumeBar.setOnSeekChangedListener(progress -> {
                    am.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                    scheduleHideController();
                });
                mTextDuration = (TextView) mControllerView.findViewById(R.id.tv_time_total);
                mTextCurrent = (TextView) mControllerView.findViewById(R.id.tv_time_current);

                updateTitleBar(mCurrentLesson);
            }
            break;
            case CONTROLLER_VIEW_STYLE_MINI:
                // The MINI layout only gets its fullscreen button wired here. The title,
                // navigation, loop and volume fields are not assigned in this branch and keep
                // whatever an earlier MAX build set.
                mControllerView = LayoutInflater.from(mContext).inflate(R.layout.player_controller_mini, null);
                mControllerView.findViewById(R.id.image_button_fullscreen).setOnClickListener(mClickListener);
                break;
        }
    }

    @SuppressLint("InflateParams")
    private void buildPlayerControllerView() {
        // Both controller layouts must contain image_button_play_small and seekbar_progress,
        // because the lookups below run for either style.
        buildDefaultControllerView();

        mPlayButtonSmall = (ImageButton) mControllerView.findViewById(R.id.image_button_play_small);
        mPlayButtonSmall.setOnClickListener(mClickListener);

        mSeekBar = (SeekBar) mControllerView.findViewById(R.id.seekbar_progress);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Reports a pause at the last known media time when a drag begins. seek(), called
                // when the drag stops, then records the new time.
                mRecordListener.onPause(mMediaTime);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mController != null) {
                    // The bar's progress goes straight to seek(), so the bar must use the same
                    // units as the player's positions. onMCPlayerPositionChanged sets progress and
                    // max from those positions.
                    int pos = seekBar.getProgress();
                    seek(pos);
                }
            }
        });

        // Added after the player view and the cover image, so the controller draws over them.
        mControllerView.setLayoutParams(mLayoutParams);
        mParent.addView(mControllerView);

        // In MAX, the big play button is a separate overlay added above the controller. In MINI,
        // the button with the same id sits inside the controller layout.
        if (mDimType == CONTROLLER_VIEW_STYLE_MAX) {
            mPlayBtn = LayoutInflater.from(mContext).inflate(R.layout.player_controller_play_button, null);
            mPlayButton = (ImageButton) mPlayBtn.findViewById(R.id.image_button_play);
            mParent.addView(mPlayBtn);
        } else if (mDimType == CONTROLLER_VIEW_STYLE_MINI) {
            mPlayButton = (ImageButton) mControllerView.findViewById(R.id.image_button_play);
        }

        mPlayButton.setOnClickListener(mClickListener);
    }

    //更新课程数据库中的最近学习时间
    private void updateLessonTime(LessonInfo lesson) {
        // Stamps the lesson in memory, then saves it through DbHelper. openLesson calls this on a
        // new thread.
        lesson.latestLearnTime = System.currentTimeMillis();
        DbHelper.sharedInstance(mContext).updateLessonTime(lesson);
    }

    /**
     * 点播接口传入课程信息
     */
    public void open(int currentPosition) {
        // initLesson must have set mLessonList. An out-of-range index throws from List.get, and a
        // null entry throws the NullPointerException below.
        mCurrentPosition = currentPosition;
        mCurrentLesson = mLessonList.get(mCurrentPosition);

        if (mCurrentLesson == null)
            throw new NullPointerException("you must init first");

        open();
    }

    /**
     * Moves the watch state forward: "end" stays "end" but marks a repeat viewing, and "no"
     * becomes "ing". A lesson with duration 0 is marked "end" at once and uploaded right away if
     * the user is logged in. For example, "no" with duration 0 ends as "end", uploaded.
     */
    private void recordLessonWatchState() {
        Logger.i("zxxtag", "PlayerService open() mlesson time:" + mCurrentLesson.duration);
        if (mCurrentLesson.mWatchState.equals("end")) {
            mCurrentLesson.mRepeatWatch = LessonInfo.LESSON_REPEAT_YES;
        }
        if (mCurrentLesson.mWatchState.equals("no")) {
            mCurrentLesson.mWatchState = "ing";
        }

        if (mCurrentLesson.duration == 0) {
            mCurrentLesson.mWatchState = "end";
            if (Global.getInstance().isLogin() && mAddWatchTime == 1) {
                // The network call runs off the main thread. On success it signals mInnerHandler
                // to broadcast. Resetting the counter to 0 makes recordLessonWatched skip its
                // addWatch upload while the counter stays 0.
                new Thread(() -> {
                    Logger.i("zxxtag", "ADDWATCH result!!");
                    boolean ret = Parser.addWatch(Global.getInstance().getToken(), mCurrentLesson.courseId,
                            mCurrentLesson.lessonId, mCurrentLesson.mWatchState, mCurrentLesson.mRepeatWatch,
                            ErrorHandler.getDefault());
                    Logger.i("zxxtag", "ADDWATCH result:" + ret);
                    if (ret) mInnerHandler.sendEmptyMessage(0);
                    mAddWatchTime = 0;
                }).start();
            }
        }
    }

    private boolean mIsClosed = true;

    /**
     * Hides the cover image and the ad view, binds the current lesson to the player, and opens it,
     * first fetching server info if the base address is unknown.
     */
    private void openLesson() {
        //清理課程第一幀的圖片
        mController.cleanFrame();
        mImageView.setVisibility(View.GONE);

        if (mAdView != null) {
            mAdView.setVisibility(View.GONE);
        }

        mController.setLesson(mCurrentLesson);
        // Remembered separately because next() and previous() change mCurrentLesson before open()
        // calls close(). The upload in recordLessonWatched must describe the lesson that was
        // actually playing.
        mOpenedLesson = mCurrentLesson;
        mController.getPlayer().setListener(this);

        mPlayButton.setVisibility(View.GONE);

        if (mDimType == CONTROLLER_VIEW_STYLE_MAX) updateTitleBar(mCurrentLesson);
        // Always leaves the counter at 1, which re-arms the addWatch upload for this opening.
        mAddWatchTime = 0;
        mAddWatchTime++;
        new Thread(() -> {
            updateLessonTime(mCurrentLesson);
        }).start();
        recordLessonWatchState();
        // With an empty lesson video base, server info is fetched on TASK_EXECUTOR and the lesson
        // opens in onPostExecute. If the fetch fails, the lesson is not opened and mIsClosed stays
        // true.
        if (ServerInfo.sLessonVideoBase.equals("")) {
            new AsyncTask<Void, Void, ErrorHandler>() {
                @Override
                protected ErrorHandler doInBackground(Void p) {
                    ErrorHandler errorHandler = new ErrorHandler();
                    Parser.parseServerInfo(errorHandler);
                    return errorHandler;
                }

                @Override
                protected void onPostExecute(ErrorHandler results) {
                    super.onPostExecute(results);
                    if (results.success()) {
                        mController.open();
                        // Set only after mController.open() has run, so open() and destroy() know
                        // a later close() is needed.
                        mIsClosed = false;
                    }
                }
            }.execute(TASK_EXECUTOR, null);
        } else {
            mController.open();
            mIsClosed = false;
        }

        // Set as soon as opening starts, before the player reports any state. close(), onAutoStop
        // and an open failure clear it.
        mIsLessonPlaying = true;
    }


    /**
     * Any lesson still open is closed first. That sends its record callbacks and uploads before
     * the next lesson starts.
     */
    private void open() {
        if (mCurrentLesson == null) {
            throw new NullPointerException("You must setLesson first");
        }

        if (!mIsClosed){
            close();
        }

        //进度条归零
        mSeekBar.setProgress(0);


        // For example, in state WITH_HEADER_WITH_TRAILER with no ad playing, the header clip plays
        // and the lesson waits for mAdHandler. If an ad is already playing, closeAd(true) stops
        // it, and the handler's param-0 branch reopens. With no header, a playing trailer is
        // stopped the same way, and otherwise the lesson opens directly.
        switch (mAdVideoState) {
            case WITH_HEADER_WITH_TRAILER:
            case WITH_HEADER_WITHOUT_TRAILER:
                if (!mIsAdPlaying) {
                    playAd(AD_HEADER);
                } else {
                    closeAd(true);
                }

                break;
            case WITHOUT_HEADER_WITHOUT_TRAILER:
                openLesson();
                break;
            case WITHOUT_HEADER_WITH_TRAILER:
                if (!mIsAdPlaying) {
                    openLesson();
                } else {
                    closeAd(true);
                }
                break;
        }
    }

    /**
     * mIsNeedOpen is set before stopPlayback so that mAdHandler, on the param-0 completion, knows
     * whether to start over.
     */
    private void closeAd(boolean needReopen) {
        if (mAdView != null) {
            mIsNeedOpen = needReopen;
            mAdView.stopPlayback();
        }
    }

    /**
     * The clip path is WKConst.PATH_VIDEO_COURSE_TITLE followed by the stored start or end name.
     * The completion listener forwards to mAdHandler with what set to the style and obj set to the
     * param, so the follow-up runs on the handler's thread.
     */
    private void playAd(int style) {
        mImageView.setVisibility(View.GONE);
        //清理課程第一幀的圖片
        mController.cleanFrame();

        if (mAdView != null) {
            String url = "";
            switch (style) {
                case AD_HEADER:
                    url = WKConst.PATH_VIDEO_COURSE_TITLE + Preferences.getStartName();
                    break;
                case AD_TRAILER:
                    url = WKConst.PATH_VIDEO_COURSE_TITLE + Preferences.getEndName();
                    break;
            }
            if (mAdView.getVisibility() != View.VISIBLE) {
                mAdView.setVisibility(View.VISIBLE);
            }
            mAdView.setVideoPath(url);
            mAdView.setOnCompletionWithParamListener(param -> {
                Logger.d("BVideoView", "with param " + param);

                Message msg = mAdHandler.obtainMessage(style, param);
                msg.sendToTarget();
            });
            mAdView.start();
            // Stays true until mAdHandler receives this clip's completion message.
            mIsAdPlaying = true;
        }
    }

    @SuppressLint("HandlerLeak")
    private final Handler mAdHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            mIsAdPlaying = false;

            // obj is the boxed Integer that the completion listener passed to obtainMessage.
            int param = (Integer) msg.obj;
            //param 为listener回调的值
            if (param == 0) {
                //主动关闭广告后重新打开
                if (mIsNeedOpen) {
                    // For example, state WITH_HEADER_WITHOUT_TRAILER stopped with mIsNeedOpen true
                    // plays the header clip again from the start, rather than opening the lesson.
                    switch (mAdVideoState) {
                        case WITH_HEADER_WITH_TRAILER:
                        case WITH_HEADER_WITHOUT_TRAILER:
                            //重新播放片头广告
                            playAd(AD_HEADER);
                            break;
                        case WITHOUT_HEADER_WITHOUT_TRAILER:
                        case WITHOUT_HEADER_WITH_TRAILER:
                            //没有片头广告，直接播放课程
                            openLesson();
                            break;
                    }
                }
            } else {
                // msg.what is the style given to playAd, so it tells which clip finished.
                switch (msg.what) {
                    case AD_HEADER:
                        //片头广告播放完毕，播放课程
                        mAdView.setVisibility(View.GONE);

                        openLesson();

                        break;
                    case AD_TRAILER:
                        //片尾广告播放完毕
                        mPlayerListener.onAutoStop();
                        if (mPlayMode == MODE_SINGLE_LOOP) {
                            open();
                        }

                        break;
                }
            }
        }
    };

    /**
     * mIsNeedOpen is cleared first so the ad stop below does not trigger a reopen in mAdHandler.
     * The builder is detached from the player before any open lesson is closed, and the player's
     * view is cleared last.
     */
    public void destroy() {
        mIsNeedOpen = false;
        mController.getPlayer().removeListener();
        if (mAdView != null) {
            mAdView.stopPlayback();
        }

        if (!mIsClosed) {
            close();
        }
        mController.getPlayer().clearView();
    }

    /**
     * 上传观看记录
     */
    private void recordLessonWatched() {
        // The lesson is captured in a final local so both background uploads use the lesson that
        // was opened. Nothing is uploaded unless the user is logged in. The JSON record is sent
        // only when it is non-empty, and it is cleared only after addWatchRecord succeeds.
        final LessonInfo lesson = mOpenedLesson;
        if (Global.getInstance().isLogin()) {
            if (mAddWatchTime == 1) {
                new Thread(() -> {
                    Logger.i("zxxtag", "ADDWATCH result!!");
                    boolean ret = Parser.addWatch(Global.getInstance().getToken(), lesson.courseId,
                            lesson.lessonId, lesson.mWatchState, lesson.mRepeatWatch,
                            ErrorHandler.getDefault());
                    Logger.i("zxxtag", "ADDWATCH result:" + ret);
                    if (ret) mInnerHandler.sendEmptyMessage(0);
                    mAddWatchTime = 0;
                }).start();
            }

            WkHelper.getInstance().setRecordManager(Global.getInstance().getUser());
            final String json = WkHelper.getInstance().getPlayRecordJson();
            Logger.i(TAG, "Record json::::" + json);
            if (json != null && !"".equals(json)) {
                new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void p) {
                        return Parser.addWatchRecord(Global.getInstance().getToken(), lesson.lessonId, lesson.courseId,
                                json, ErrorHandler.getDefault());
                    }

                    @Override
                    protected void onPostExecute(Boolean results) {
                        super.onPostExecute(results);
                        if (results) {
                            Logger.d(TAG, "记录成功");
                            WkHelper.getInstance().clearPlayRecordJson();
                        } else {
                            Logger.d(TAG, "记录失败");
                        }
                    }
                }.execute(TASK_EXECUTOR, null);
            }
        }
    }

    /**
     * mIsClosed takes the value that mController.close() returns. The record listener gets a pause
     * at the last media time, then onClose, and only then are the uploads started.
     */
    private void close() {
        if (mController != null) {
            mIsClosed = mController.close();
            if (mRecordListener != null) {
                mRecordListener.onPause(mMediaTime);
            }
            if (mRecordListener != null) {
                mRecordListener.onClose();
            }

            recordLessonWatched();

            //播放器关闭就认为课程视频播放器已经停止播放
            mIsLessonPlaying = false;

        }
    }

    /**
     * When an ad is configured and one is playing, the ad view resumes. In every other case the
     * lesson player plays.
     */
    public void play() {
        if (mHasHeaderAdVideo || mHasTrailerAdVideo) {
            if (mIsAdPlaying) {
                mAdView.resume();
            } else {
                mController.getPlayerControl().play();
            }
        } else {
            mController.getPlayerControl().play();
        }
    }

    /**
     * Pausing the lesson also brings back the controller, without the volume panel. Pausing an ad
     * leaves the controller as it is.
     */
    public void pause() {
        if (mHasHeaderAdVideo || mHasTrailerAdVideo) {
            if (mIsAdPlaying) {
                mAdView.pause();
            } else {
                mController.getPlayerControl().pause();
                showController(false);
            }
        } else {
            mController.getPlayerControl().pause();
            showController(false);
        }
    }


    /**
     * The last known lesson position, updated by seek() and by position callbacks. It is the time
     * passed to the record listener.
     */
    private int mMediaTime = 0;

    private void seek(int pos) {
        mController.getPlayerControl().seek(pos);
        //记录seek时间
        mMediaTime = pos;
    }

    /**
     * Homework entries are skipped by recursion. With [A, H, C] at 0, the position moves to H, the
     * recursive call opens C, and C stays current. With [A, H] at 0, the recursive call finds H is
     * last and returns; H is still current, so the position steps back to A without reopening it.
     */
    private void next() {
        if (mLessonList == null || mLessonList.size() == 0) {
            Utils.toast(mContext, mContext.getString(R.string.str_no_more_lesson));
        } else {
            // Any move forward through a non-empty list leaves a lesson before the current one, so
            // previous is shown again.
            mPreviousButton.setVisibility(View.VISIBLE);
            if (mCurrentPosition < mLessonList.size() - 1) {
                mCurrentPosition++;
                mCurrentLesson = mLessonList.get(mCurrentPosition);

                //  如果是作业，跳过本节
                if (mCurrentLesson.mIsHomework) {
                    next();
                    if (mCurrentLesson.mIsHomework) {
                        mCurrentPosition--;
                        mCurrentLesson = mLessonList.get(mCurrentPosition);
                    }
                    return;
                }

                mPlayerListener.onNext();
                open();
            }
            // Checked after any move, so reaching the last entry hides next even when no new
            // lesson was opened.
            if (mCurrentPosition == mLessonList.size() - 1) {
                mNextButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Mirrors next(): steps back, skips homework entries by recursion, and restores the original
     * position when only homework lies before it.
     */
    private void previous() {
        if (mLessonList == null || mLessonList.size() == 0) {
            Utils.toast(mContext, mContext.getString(R.string.str_no_more_lesson));
        } else {
            mNextButton.setVisibility(View.VISIBLE);
            if (mCurrentPosition > 0) {
                mCurrentPosition--;
                mCurrentLesson = mLessonList.get(mCurrentPosition);

                //  如果是作业，跳过本节
                if (mCurrentLesson.mIsHomework) {
                    previous();
                    if (mCurrentLesson.mIsHomework) {
                        mCurrentPosition++;
                        mCurrentLesson = mLessonList.get(mCurrentPosition);
                    }
                    return;
                }

                mPlayerListener.onPrevious();
                open();
            }

            if (mCurrentPosition == 0) {
                mPreviousButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 音量变小
     */
    public void volumeDown() {
        // The step is a tenth of the bar's max, using integer division. For example, max 15 gives
        // a step of 1, and a max below 10 gives a step of 0, so the press changes nothing.
        int volume = mVolumeBar.getProgress();
        int step = mVolumeBar.getMax() / 10;
        mVolumeBar.setProgress(volume - step);
        // Brings up the controller with the volume panel and restarts the hide timer.
        showController(true);
        scheduleHideController();
    }

    /**
     * 音量变大
     */
    public void volumeUp() {
        int volume = mVolumeBar.getProgress();
        int step = mVolumeBar.getMax() / 10;
        mVolumeBar.setProgress(volume + step);
        showController(true);
        scheduleHideController();
    }

    /**
     * Fades the controller in only when it is hidden, so a visible controller is not animated
     * again. forceVolume also reveals the volume panel.
     */
    private void showController(boolean forceVolume) {
        if (mIsControllerHidden) {
            mControllerView.startAnimation(mFadeIn);
            mControllerView.setVisibility(View.VISIBLE);
        }
        if (forceVolume) {
            mVolumeController.setVisibility(View.VISIBLE);
        }
        mIsControllerHidden = false;
    }

    private void updateTitleBar(LessonInfo lessonInfo) {
        // The question button is hidden for a null lesson or one with no questions. Otherwise its
        // label depends on whether the question is already answered.
        if (lessonInfo == null || lessonInfo.questionCount == 0) {
            mButtonQuestion.setVisibility(View.GONE);
        } else {
            mButtonQuestion.setVisibility(View.VISIBLE);
            if (lessonInfo.isAnswered) {
                mButtonQuestion.setText(mContext.getString(R.string.str_check));
            } else {
                mButtonQuestion.setText(mContext.getString(R.string.str_answer_question));
            }
        }

        if (lessonInfo != null) {
            mTextTitle.setText(lessonInfo.name);
        }
    }

    /**
     * Only the MAX style hides itself, and only while the player is in PLAYING. Any pending hide
     * is cancelled first, so each call restarts a full 8-second countdown.
     */
    private void scheduleHideController() {
        if (mDimType == CONTROLLER_VIEW_STYLE_MAX) {
            unScheduleHideController();
            //正在播放时才自动隐藏
            if (mController.getPlayer().getState() == IMCPlayer.PLAYER_STATE_PLAYING) {
                HANDLER.postDelayed(mRunnableAutoHidden, 8L * 1000L);
            }
        }
    }

    private void unScheduleHideController() {
        HANDLER.removeCallbacks(mRunnableAutoHidden);
    }

    private boolean isControllerHidden() {
        return mIsControllerHidden;
    }

    private String getFormattedTime(int timeMs) {
        // Integer division drops milliseconds, and minutes are not wrapped into hours. For
        // example, 125400 ms gives "02:05" and 3725000 ms gives "62:05".
        int totalSec = timeMs / 1000;
        return String.format(Locale.US, "%02d:%02d", totalSec / 60, totalSec % 60);
    }

    /**
     * Cancels any pending auto-hide, closes the volume panel, fades the controller out and marks
     * it hidden.
     */
    final void hideController() {
        unScheduleHideController();
        mVolumeController.setVisibility(View.GONE);
        mControllerView.startAnimation(mFadeOut);
        mControllerView.setVisibility(View.GONE);
        mIsControllerHidden = true;
    }

    /**
     * Taps on controller buttons are ignored while the controller is hidden. The big play button
     * and the fullscreen button work regardless.
     */
    private final View.OnClickListener mClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            switch (v.getId()) {

                case R.id.back:
                    if (!mIsControllerHidden) {
                        mPlayerListener.onBack();
                    }
                    break;
                case R.id.image_button_play:
                    // Playing means pause, paused means resume, and any other state (closed, or
                    // failed to open) starts a fresh open() that goes through the ad logic again.
                    int playerState = mController.getPlayer().getState();
                    if (playerState == IMCPlayer.PLAYER_STATE_PLAYING) {
                        pause();
                    } else if (mController.getPlayer().isPaused()){
                        play();
                    } else {
                        open();
                        mPlayButton.setVisibility(View.GONE);
                    }

                    scheduleHideController();
                    break;

                case R.id.image_button_next:
                    if (!mIsControllerHidden) {
                        next();
                    }
                    break;
                case R.id.image_button_previous:
                    if (!mIsControllerHidden) {
                        previous();
                    }
                    break;
                case R.id.image_button_play_small:
                    if (!mIsControllerHidden) {
                        if (mController.getPlayer().getState() == IMCPlayer.PLAYER_STATE_PLAYING) {
                            pause();
                        } else if (mController.getPlayer().isPaused()){
                            play();
                        } else {
                            open();
                            mPlayButton.setVisibility(View.GONE);
                        }

                        scheduleHideController();
                    }
                    break;
                case R.id.image_button_loop:
                    if (!mIsControllerHidden) {
                        // Steps 0 → 1, and wraps back to 0 after MODE_SINGLE_LOOP. The icon level
                        // and the toast follow the new mode.
                        if (++mPlayMode > MODE_SINGLE_LOOP) {
                            mPlayMode = MODE_SINGLE;
                        }
                        mButtonLoop.getDrawable().setLevel(mPlayMode);
                        Utils.toast(mContext, LOOP_NAME[mPlayMode]);
                    }
                    break;
                case R.id.image_button_volume:
                    if (!mIsControllerHidden) {
                        // The panel toggles between VISIBLE and INVISIBLE. hideController sets it
                        // to GONE instead.
                        if (mVolumeController.getVisibility() != View.VISIBLE) {
                            mVolumeController.setVisibility(View.VISIBLE);
                        } else {
                            mVolumeController.setVisibility(View.INVISIBLE);
                        }
                    }
                    break;
                case R.id.btn_question:
                    if (!mIsControllerHidden) {
                        //先暂停再进入问答
                        pause();
                        mPlayerListener.onQuestion(mCurrentPosition);
                    }
                    break;
                case R.id.image_button_fullscreen:
                    mPlayerListener.onChangeFullScreen();
                    break;
            }
        }
    };

    /**
     * 切换控制条样式
     */
    public void transformPlayer(int dimType) {

        // Removes the ad view and the controller views and rebuilds them for the new style. The
        // player view and cover image stay. The ad view is re-added after the controller, so it
        // stays on top.
        unScheduleHideController();

        mParent.removeView(mAdView);

        if (mPlayBtn != null) {
            mParent.removeView(mPlayBtn);
        }
        mParent.removeView(mControllerView);

        mDimType = dimType;

        buildPlayerControllerView();
        //视频广告view
        buildAdView();

        // MINI style has no loop button, so switching to it returns to single play.
        if (mDimType == CONTROLLER_VIEW_STYLE_MINI) {
            mPlayMode = MODE_SINGLE;
        }
        // Syncs the newly inflated play buttons with the player's current state.
        updatePlayButtonState(mController.getPlayer().getState());

        if (!isControllerHidden()) {
            scheduleHideController();
        }
    }

    @Override
    public void onMCPlayerFileStateChanged(int state, String description) {
        Logger.d("PlayerBuilder", "PlayerFileStateChangeds state = " + state);

        // The bar's max and the total-time label are refreshed on every file-state change, before
        // the state-specific handling below.
        mSeekBar.setMax(mController.getPlayer().getDuration());
        if (mDimType == CONTROLLER_VIEW_STYLE_MAX) {
            mTextDuration.setText(getFormattedTime(mController.getPlayer().getDuration()));
        }
        switch (state) {
            case IMCPlayer.PLAYER_FILE_STATE_CLOSED:
                mPlayerListener.onBuffering("");
                break;
            case IMCPlayer.PLAYER_FILE_STATE_OPENING:
                mPlayerListener.onBuffering(mContext.getString(R.string.str_is_opening));

                // The record listener gets onOpen both while opening and once opened, with the
                // current lesson each time.
                if (mRecordListener != null) {
                    mRecordListener.onOpen(mCurrentLesson);
                }
                break;
            case IMCPlayer.PLAYER_FILE_STATE_OPENED:

                if (mController != null) {

                    if (mRecordListener != null) {
                        mRecordListener.onOpen(mCurrentLesson);
                    }
                    // Both branches end with the hide timer running. A hidden controller is shown
                    // first, so a newly opened lesson always brings the controls up briefly.
                    if (!isControllerHidden()) {
                        scheduleHideController();
                    } else if (isControllerHidden()) {
                        showController(false);
                        scheduleHideController();
                    }

                    int duration = mController.getPlayer().getDuration();
                    duration /= 1000;

                    mSeekBar.setMax(duration);
                }
                break;
            case IMCPlayer.PLAYER_FILE_STATE_OPEN_FAILED:

                // After a failed open, the description is shown as a toast and the play button
                // reappears. A tap on it then takes the open() branch again.
                mIsLessonPlaying = false;
                mPlayerListener.onBuffering("");
                Utils.toast(mContext, description);
                mPlayButton.setVisibility(View.VISIBLE);
                break;

        }
    }

    //播放次数
    private int mPlayTimes = 0;


    @Override
    public void onAutoStop() {

        Logger.d(TAG, "OnPlayerAutoStop PlayTimes " + mPlayTimes +
                " mPlayer.getMediaTime():");

        // The lesson is marked "end" only when the media time equals a positive buffer time. For
        // example, 300000 and 300000 marks it; a buffer time of 0 leaves the state unchanged.
        if ((mController.getPlayer().getMediaTime() == mController.getPlayer().getBufferTime()) &&
                (mController.getPlayer().getBufferTime() > 0)) {
            mCurrentLesson.mWatchState = "end";
        }
        // The play count is only logged.
        mPlayTimes++;

        mIsLessonPlaying = false;

        //课程播放完之后播放片尾视频
        if (mHasTrailerAdVideo) {
            // With a trailer clip, onAutoStop and the loop restart are left to mAdHandler's
            // AD_TRAILER branch, which runs after the clip finishes.
            playAd(AD_TRAILER);
        } else {
            mPlayerListener.onAutoStop();
            if (mPlayMode == MODE_SINGLE_LOOP) {
                open();
            }
        }
    }

    @Override
    public void onMCPlayerStateChanged(int state) {

        Logger.d("PlayerBuilder", "PlayerStateChanged state = " + state);
        switch (state) {
            case IMCPlayer.PLAYER_STATE_PAUSED:
                // A pause clears the buffering text and reports a pause at the last media time.
                mPlayerListener.onBuffering("");

                if (mRecordListener != null) {
                    mRecordListener.onPause(mMediaTime);
                }
                break;
            case IMCPlayer.PLAYER_STATE_BUFFERING:

                if (mRecordListener != null) {
                    mRecordListener.onPause(mMediaTime);
                }
                break;
            case IMCPlayer.PLAYER_STATE_PLAYING:
                // Playing clears the buffering text, brings the controller up if it was hidden,
                // restarts the hide timer, and keeps the screen on.
                mPlayerListener.onBuffering("");

                if (!isControllerHidden()) {
                    scheduleHideController();
                } else {
                    Utils.clearScreenOn((Activity) mContext);
                    if (isControllerHidden()) {
                        showController(false);
                        scheduleHideController();
                    }
                }
                Utils.keepScreenOn((Activity) mContext);

                if (mRecordListener != null) {
                    // Reports the resume at the last media time.
                    mRecordListener.onResume(mMediaTime);
                }

                break;
        }
        // Re-enabled first, so that updatePlayButtonState can disable it again when the new state
        // is BUFFERING.
        mPlayButtonSmall.setEnabled(true);
        updatePlayButtonState(state);
    }

    /**
     * Callbacks to the host screen for navigation, buffering text, end of playback and fullscreen
     * requests.
     */
    public interface OnPlayerListener {
        void onBack();

        void onQuestion(int position);

        void onChangeFullScreen();

        void onBuffering(String description);

        void onAutoStop();

        void onNext();

        void onPrevious();

    }

    /**
     * Receives lesson open, pause, resume and close events. time is the same value as mMediaTime.
     */
    public interface OnRecordListener {
        void onOpen(LessonInfo lesson);

        void onPause(int time);

        void onResume(int time);

        void onClose();
    }

    @Override
    public void onMCPlayerPositionChanged(int position, int duration) {
        //记录   mMediaTime
        mMediaTime = position;
        // The seek bar's progress and max come straight from the player's position and duration,
        // so a drag-and-seek uses the same units.
        mSeekBar.setProgress(position);

        if (mDimType == CONTROLLER_VIEW_STYLE_MAX) {
            mTextCurrent.setText(getFormattedTime(position));
        }
        mSeekBar.setMax(duration);
        if (mDimType == CONTROLLER_VIEW_STYLE_MAX) {
            mTextDuration.setText(getFormattedTime(duration));
        }
    }

    @Override
    public void onMCPlayerBufferingChanged(int bufferTime, int duration) {
        Logger.d("onMCPlayerBufferingChanged","position is "+bufferTime+" ,duration is "+duration);
        // The buffered amount is shown as the seek bar's secondary progress.
        mSeekBar.setSecondaryProgress(bufferTime);
    }

    @Override
    public void onBufferingPercent() {
        int bufferingPercent = mController.getPlayer().bufferingPercent();
        Logger.d(TAG, "percent = " + bufferingPercent);

        String bufferStr;

        // 100 clears the text. Otherwise the text is built from the two string resources around
        // the number; for example, 42 gives str_is_buffering_ + "42" + str_percent_.
        if (bufferingPercent == 100) {
            bufferStr = "";
        } else {
            bufferStr = mContext.getString(R.string.str_is_buffering_) + bufferingPercent;
            bufferStr = bufferStr + mContext.getString(R.string.str_percent_);
        }

        if (!mHasHeaderAdVideo && !mHasTrailerAdVideo) {
            mPlayerListener.onBuffering(bufferStr);

        } else {

            // While an ad is configured and playing, the lesson's buffering text is blanked so it
            // does not appear over the clip.
            if (mIsAdPlaying) {
                mPlayerListener.onBuffering("");
            } else {
                mPlayerListener.onBuffering(bufferStr);
            }
        }
    }

    private void updatePlayButtonState(int playerState) {
        // Only PAUSED, BUFFERING and PLAYING change the buttons, and every other state leaves them
        // as they are. BUFFERING shows the play icon but disables the small button until the next
        // state change.
        if (playerState == IMCPlayer.PLAYER_STATE_PAUSED) {
            mPlayButtonSmall.setImageResource(R.drawable.ic_play);
            mPlayButton.setVisibility(View.VISIBLE);
        } else if (playerState == IMCPlayer.PLAYER_STATE_BUFFERING) {
            mPlayButtonSmall.setImageResource(R.drawable.ic_play);
            mPlayButtonSmall.setEnabled(false);
            mPlayButton.setVisibility(View.GONE);
        } else if (playerState == IMCPlayer.PLAYER_STATE_PLAYING) {
            mPlayButtonSmall.setImageResource(R.drawable.ic_pause);
            mPlayButton.setVisibility(View.GONE);
        }
    }

    /**
     * Holds the context weakly, so a pending message does not keep it reachable. Any message sends
     * the lesson-watched broadcast if the context is still alive.
     */
    private static class InnerHandler extends Handler {

        final WeakReference<Context> mContextRef;

        InnerHandler(Context context) {
            mContextRef = new WeakReference<>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (mContextRef.get() != null) {
                Intent intent = new Intent("com.norsanix.wendaolesson.ACTION_LESSON_ADDED_WATCH");
                mContextRef.get().sendBroadcast(intent);
            }
        }
    }
}
