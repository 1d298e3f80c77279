/*
 * Shows one course, picked by the "course_id" intent extra, as a 16:9 video header above a
 * three-page pager of detail, courseware list and ratings fragments. From here the user can play
 * lessons, buy the course, add it to their courses, collect it, answer lesson questions and share
 * it. loadDataFromServer fetches the detail, lesson list and schedule on a shared two-thread
 * executor, caches them through DbHelper, hands them to the fragments, refreshes the headers
 * through updateCourseDetail and builds the player playlist in initPlayerData. Lesson access
 * hinges on isForFree: without it only lessons with lessonOrdinal 0 are played, and the same test
 * drives the playlist, next/previous skipping and the question button. Player callbacks, finished
 * requests and the main-thread MyHandler all share mDetail, mLessonList, mCurrentLessonIndex and
 * the fragments in mFragments; reloads run when the login token changes on resume and when login,
 * order, VIP or rating screens return.
 */
package com.norsanix.wendaolesson.activities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.norsanix.wendaolesson.CourseApplication;
import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.database.DbHelper;
import com.norsanix.wendaolesson.fragment.AddCourseRateDialogFragment;
import com.norsanix.wendaolesson.fragment.CourseDetailFragment;
import com.norsanix.wendaolesson.fragment.CourseRatingFragment;
import com.norsanix.wendaolesson.fragment.CourseWareListFragment;
import com.norsanix.wendaolesson.fragment.LoadDialog;
import com.norsanix.wendaolesson.fragment.ProgressFragment;
import com.norsanix.wendaolesson.fragment.ResultDialogFragment;
import com.norsanix.wendaolesson.model.CourseDetail;
import com.norsanix.wendaolesson.model.CourseSchedule;
import com.norsanix.wendaolesson.model.ErrorHandler;
import com.norsanix.wendaolesson.model.Global;
import com.norsanix.wendaolesson.model.LessonInfo;
import com.norsanix.wendaolesson.model.Parser;
import com.norsanix.wendaolesson.model.ServerInfo;
import com.norsanix.wendaolesson.player.MCPlayerBuilder;
import com.norsanix.wendaolesson.task.AsyncTask;
import com.norsanix.wendaolesson.utils.Logger;
import com.norsanix.wendaolesson.utils.Utils;
import com.norsanix.wendaolesson.views.OnSingleClickListener;
import com.norsanix.wendaolesson.views.PagerTabs;
import com.norsanix.wendaolesson.vip.BuyVipActivity;
import com.norsanix.wendaolesson.vip.VipActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Course Detail Activity.
 */
@SuppressLint("StaticFieldLeak")
public class CourseDetailActivity extends AbsToolbarActivity implements
        MCPlayerBuilder.OnPlayerListener,
        AddCourseRateDialogFragment.OnSubmitCommentListener,
        ResultDialogFragment.DialogResultCallback,
        LoadDialog.DialogOKCallback {
    /**
     * Request code for the login, order and VIP purchase screens; onActivityResult reloads the
     * course for it, so a new purchase or login shows up on return.
     */
    public static final int REQ_ORDER = 1;
    /**
     * Request code for buying from the result dialog; on return onActivityResult sets mIsFromRate
     * before reloading, which makes updateCourseDetail open the ratings page instead of the
     * courseware page.
     */
    public static final int REQ_RATE = 4;

    /**
     * Arguments to changePlayerStatus: onResume passes STATUS_PLAY and onPause passes
     * STATUS_PAUSE.
     */
    public static final int STATUS_PLAY = 0;
    public static final int STATUS_PAUSE = 1;
    /**
     * Request code for the question and answer screens; their result carries the "answered" flag
     * for the current lesson.
     */
    private static final int REQ_QUESTION = 3;
    /**
     * Request code for the phone call; onActivityResult only forwards it to the share API and
     * refreshes nothing.
     */
    private static final int REQ_OTHER = 0;

    /**
     * Selectors for checkClientInstall; any other value makes it return false.
     */
    private static final int QQ = 0;
    private static final int WEIXIN = 1;
    /**
     * Pager pages by index: 0 is CourseDetailFragment, 1 is CourseWareListFragment and 2 is
     * CourseRatingFragment. The casts throughout the activity depend on this order.
     */
    private final Fragment[] mFragments = new Fragment[3];
    /**
     * Shared by every instance: the course loader, the server-info task and all Operator requests
     * run here, so at most two of them run at once and the rest wait in the queue.
     */
    private static final ExecutorService sExecutor = Executors.newFixedThreadPool(2);
    /**
     * Static, so every instance shares one loading dialog; showDialog recreates it if it is null,
     * and the static MyHandler can dismiss it without an activity reference.
     */
    private static ProgressFragment sProgressLoading = new ProgressFragment();
    /**
     * Set in onCreate and cleared in onDestroy only while it still points at the instance being
     * destroyed, so an older instance never clears a newer one.
     */
    private static CourseDetailActivity sInstance;
    private ImageView mPlayerBg = null;
    private final ProgressFragment mProgressCollect = new ProgressFragment();
    private final ProgressFragment mProgressAddCourse = new ProgressFragment();
    private final ProgressFragment mProgressAddCart = new ProgressFragment();
    private final ResultDialogFragment mResultDialogFragment = new ResultDialogFragment();
    /**
     * Created together with the activity, so it handles messages on the main thread; it holds the
     * activity only weakly.
     */
    private final MyHandler mHandler = new MyHandler(this);
    /**
     * Share results show the platform's display name from transformPlatformToString followed by a
     * success or failure text; cancelling shows nothing.
     */
    private final UMShareListener mUMShareListener = new UMShareListener() {
        @Override
        public void onResult(SHARE_MEDIA platform) {
            Logger.d("plat", "platform" + platform);
            Toast.makeText(CourseDetailActivity.this, transformPlatformToString(platform) +
                    getResources().getString(R.string.str_share_success), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            Toast.makeText(CourseDetailActivity.this, transformPlatformToString(platform) +
                    getResources().getString(R.string.str_share_fail), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
        }
    };
    private ViewPager mPager;
    private String mCourseId;
    private AsyncTask<Void, Void, ErrorHandler> mLoaderTask;
    private View mRedPoint;
    private RelativeLayout mPlayerContainer;
    private FrameLayout mPlayerView;
    private MCPlayerBuilder mPlayerBuilder;
    private View mHeaderPurchased;
    private View mHeaderUnPurchased;
    private View mLayoutTaste;
    private PopupWindow mSharePopupWindow;
    private View mSharePopupWindowView;
    private PopupWindow mPopupWindow;
    private boolean mIsFullScreen = false;
    /**
     * Set only after initPlayerData has given the player a non-empty playlist; pause, resume,
     * trial play and destroy are all gated on it.
     */
    private boolean mIsPlayerValid = false;
    /**
     * Set only when onPause actually paused a playing video, so onResume restarts just the
     * playback it interrupted.
     */
    private boolean mIsPlayBreak = false;
    private CourseDetail mDetail = null;
    private List<LessonInfo> mLessonList = null;
    /**
     * Index into mLessonList, not into the player playlist; each lesson's mPlayIndex maps it to
     * its playlist slot. changePlayerStatus can set it to -1 so the next playLessonByIndex always
     * counts as a change.
     */
    private int mCurrentLessonIndex = 0;
    /**
     * Header height from the 16:9 pre-draw measurement, restored when leaving full screen. It
     * stays -1 until that listener runs, and -1 is also the value of LayoutParams.MATCH_PARENT.
     */
    private int mPlayerHeight = -1;
    private TextView mTextCollection;
    private ImageButton mButtonCollection;
    private View mButtonAdd;
    private ImageButton mButtonQuestion;
    private View mLine;
    /**
     * Kept so a tap while a request is still running is ignored instead of starting a second one.
     */
    private Operator mOperatorCollect = null;
    private Operator mOperatorAdd = null;
    private View mProgressLoadingView;
    private TextView mMsgTextView;
    private FragmentManager mManager = null;
    private LinearLayout mProgressViewContainer;
    private CourseSchedule mSchedule = null;
    /**
     * Toggles the course between collected and not collected. Checks run in order: network, then
     * login (whose return through REQ_ORDER reloads the course), then a loaded detail with no
     * collect request running.
     */
    private final View.OnClickListener mSelectListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            if (!isNetworkConnected()) {
                Utils.toast(getActivity(), CourseApplication
                        .getContext().getString(R.string.str_collection_of_failure));
            } else if (!Global.getInstance().isLogin()) {
                startActivityForResult(new Intent(getActivity(),
                        LoginActivity.class), REQ_ORDER);
            } else if (mDetail != null && (mOperatorCollect == null || !mOperatorCollect.isRunning())) {
                // The progress text matches the action about to run: cancelling when the course is
                // currently liked, collecting otherwise.
                mProgressCollect.setMessage(mDetail.isLike ? getString(R.string
                        .str_canceling_the_collection) :
                        getString(R.string.str_collecting));
                if (mDetail.isLike) {
                    mOperatorCollect = new Operator(getString(R.string
                            .str_cancel_the_collection_success), getString(R.string
                            .str_cancel_the_collection_failure), mProgressCollect) {
                        @Override
                        protected void onExecute(ErrorHandler error) {
                            Parser.uncollectCourse(mCourseId, Global.getInstance().getToken(),
                                    error);
                        }

                        @Override
                        protected void onFinished(boolean succeed) {
                            if (succeed) {
                                if (mDetail != null) {
                                    mDetail.isLike = false;
                                    // Drawable level 0 is the not-collected icon and level 1 the
                                    // collected one, the same levels updateCourseDetail sets from
                                    // mDetail.isLike.
                                    mButtonCollection.getDrawable().setLevel(0);
                                    mTextCollection.setText(R.string.str_collection);
                                }
                            }
                        }
                    };
                    // Requests run on the shared executor.
                    mOperatorCollect.execute(sExecutor, null);
                } else {
                    mOperatorCollect = new Operator(getString(R.string.str_collection_success),
                            getString(R.string.str_collection_failure), mProgressCollect) {
                        @Override
                        protected void onExecute(ErrorHandler error) {
                            Parser.collectCourse(mCourseId, Global.getInstance().getToken(), error);
                        }

                        @Override
                        protected void onFinished(boolean succeed) {
                            if (succeed) {
                                if (mDetail != null) {
                                    mDetail.isLike = true;
                                    mButtonCollection.getDrawable().setLevel(1);
                                    mTextCollection.setText(R.string.str_collected);
                                }
                            }
                        }
                    };
                    mOperatorCollect.execute(sExecutor, null);
                }
            }
        }
    };
    /**
     * Handles every button in the share sheet. Each share layout maps to one SHARE_MEDIA platform
     * with the same title, text, course picture and course link, and the cancel button closes the
     * sheet.
     */
    private final View.OnClickListener mShareClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View view) {
            // Nothing can be shared without a loaded detail; a tap on the cancel button also lands
            // here, and then only the toast appears.
            if (mDetail == null) {
                Utils.toast(getActivity(), CourseApplication.getContext().getString(R.string
                        .str_abnormal_data_to_share));
            } else {
                UMImage shareImage = new UMImage(CourseDetailActivity.this, ServerInfo
                        .sCoursePictureBase + mDetail.pictureId);
                Logger.i("zxxtag", "shareImg url:" + ServerInfo.sCoursePictureBase +
                        "    pictureID:" + mDetail.pictureId);

                String text = getResources().getString(R.string.str_share_content);
                // The course id goes into the "id" query parameter, e.g. courseId 42 gives the
                // share base followed by "?id=42".
                String shareUrl = ServerInfo.sShareCourseUrl + "?id=" + mDetail.courseId;
                String title = mDetail.name;

                switch (view.getId()) {
                    case R.id.layout_share_qq://QQ
                        new ShareAction(CourseDetailActivity.this)
                                .setPlatform(SHARE_MEDIA.QQ)
                                .setCallback(mUMShareListener)
                                .withTitle(title)
                                .withText(text)
                                .withMedia(shareImage)
                                .withTargetUrl(shareUrl)
                                .share();
                        break;
                    case R.id.layout_share_qzone://QQ空间
                        new ShareAction(CourseDetailActivity.this)
                                .setPlatform(SHARE_MEDIA.QZONE)
                                .setCallback(mUMShareListener).withTitle(title)
                                .withText(text)
                                .withTargetUrl(shareUrl)
                                .withMedia(shareImage)
                                .share();
                        break;
                    case R.id.layout_share_wx://微信
                        new ShareAction(CourseDetailActivity.this)
                                .setPlatform(SHARE_MEDIA.WEIXIN)
                                .setCallback(mUMShareListener)
                                .withTitle(title).withText(text)
                                .withMedia(shareImage)
                                .withTargetUrl(shareUrl)
                                .share();
                        break;
                    // For this platform the title carries both the course name and the share text
                    // on two lines, and the text field gets a separate fixed message.
                    case R.id.layout_share_friendscircle://微信朋友圈
                        new ShareAction(CourseDetailActivity.this)
                                .setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE)
                                .setCallback(mUMShareListener)
                                .withTargetUrl(shareUrl)
                                .withMedia(shareImage)
                                .withTitle(title + "\n" + text)
                                .withText(getString(R.string.str_look_my_shared_course))
                                .share();
                        break;
                    case R.id.layout_share_weibo://新浪微博
                        new ShareAction(CourseDetailActivity.this)
                                .setPlatform(SHARE_MEDIA.SINA)
                                .setCallback(mUMShareListener).withTitle(title)
                                .withText(text)
                                .withMedia(shareImage)
                                .withTargetUrl(shareUrl)
                                .share();
                        break;
                    case R.id.btn_share_cancle://取消
                        mSharePopupWindow.dismiss();
                        break;
                }
            }
        }
    };
    /**
     * Token in use at the last load. It starts empty, and onResume reloads whenever the current
     * token differs, so a login or logout made elsewhere refreshes this screen.
     */
    private String mCurToken = "";
    /**
     * True when the logged-in user's name equals the first lesson's producer, ignoring case;
     * buyThisCourse refuses the purchase in that case.
     */
    private boolean mIsMyPublicLesson = false;
    /**
     * Copy of isForFree taken in updateCourseDetail; it drives header visibility, the
     * add-to-course menu item and the is_my_course extra passed to the question screen.
     */
    private boolean mIsPurchased = false;
    /**
     * Set on return from REQ_RATE so the next successful load opens the ratings page once;
     * updateCourseDetail clears it.
     */
    private boolean mIsFromRate = false;
    /**
     * Set in onDestroy; showDialog checks it so a late load cannot show the loading dialog on a
     * destroyed screen.
     */
    private boolean mIsDestroyed = false;

    /**
     * Returns the most recently created instance that has not been destroyed, or null.
     */
    public static CourseDetailActivity getInstance() {
        return sInstance;
    }

    /**
     * After a rating is submitted, the ratings list is reset to its first page and reloaded so the
     * new comment appears.
     */
    @Override
    public void onSubmitComment(float point) {
        Utils.toast(this, getString(R.string.str_rating_success));
        CourseRatingFragment fragmen = (CourseRatingFragment) mFragments[2];
        fragmen.mPage = 1;
        fragmen.loadMoreComment();
    }

    /**
     * Confirming the load dialog retries the full course load.
     */
    @Override
    public void onOKCallback() {
        loadDataFromServer();
    }

    /**
     * Handles the buttons of the result dialog; the code passed to showResultDialog decides the
     * action.
     */
    @Override
    public void onResultCallback(int from, String content) {
        switch (from) {
            case ResultDialogFragment.FROM_WANT_CONSULT:
                // content holds the phone number to call
                if (Utils.isPhoneDevice(this)) {
                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + content));
                    // Without the call permission, only the permission request is made and the
                    // dialog stays open, so the user has to tap again after granting it.
                    if (ActivityCompat.checkSelfPermission(this, "android.permission.CALL_PHONE")
                            != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this,
                                new String[]{"android.permission.CALL_PHONE"}, 1);
                        break;
                    }
                    // The call's result comes back with REQ_OTHER, for which onActivityResult
                    // loads nothing.
                    startActivityForResult(intent, REQ_OTHER);
                    dismissResultDialog();
                    break;
                }
                Utils.toast(getActivity(), CourseApplication.getContext().getString(R.string
                        .str_your_device_is_not_a_phone));
                break;
            case ResultDialogFragment.FROM_ADD_COURSE:
                // true makes addToMyCourse open the rating dialog once the course has been added.
                addToMyCourse(true);
                break;
            case ResultDialogFragment.FROM_BUY_COURSE:
                // REQ_RATE makes the reload after the order screen land on the ratings page.
                buyThisCourse(REQ_RATE);
                break;
            default:
                break;
        }
    }

    /**
     * Wires the header and title bar buttons; it must run after setContentView and setTitleBarView
     * so the views exist.
     */
    private void initViews() {
        LinearLayout view = (LinearLayout) findViewById(R.id.btn_play_trial);
        view.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (!isNetworkConnected()) {
                    Utils.toast(getActivity(), CourseApplication.getContext().getString(R
                            .string.str_unable_to_watch_free_experience_curriculum));
                } else {
                    // The trial lesson comes from the courseware list fragment; with none, or with
                    // one not yet published, only a toast is shown.
                    LessonInfo trialLesson = ((CourseWareListFragment) mFragments[1]).getTrialLesson();
                    if (trialLesson != null) {
                        if (trialLesson.isPublished) {
                            // Playback needs a player that received a playlist in initPlayerData;
                            // otherwise the user is told no free lesson was found. The courseware
                            // page is shown either way.
                            if (mPlayerBuilder != null && mIsPlayerValid) {
                                playLessonByIndex(0);
                            } else {
                                Utils.toast(CourseDetailActivity.this, CourseApplication
                                        .getContext().getString(R.string.str_not_find_free_course));
                            }
                            mPager.setCurrentItem(1);
                        } else {
                            Utils.toast(CourseDetailActivity.this, CourseApplication
                                    .getContext().getString(R.string
                                            .str_free_course_curriculum_released_yet));
                        }
                    } else {
                        Utils.toast(CourseDetailActivity.this, CourseApplication.getContext()
                                .getString(R.string.str_to_find_a_free_course_experience));
                    }
                }
            }
        });
        View v = findViewById(R.id.btn_purchase);
        v.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                buyThisCourse(REQ_ORDER);
            }
        });

        v = findViewById(R.id.btn_be_vip);
        v.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // A logged-in user whose VIP data reports isLost goes to the VIP screen; any other
                // logged-in user goes to the purchase screen, whose REQ_ORDER result reloads the
                // course.
                if (Global.getInstance().isLogin()) {
                    if (Global.getInstance().getUser().getVipInfo().getData() != null
                            && Global.getInstance().getUser().getVipInfo().getData().isLost()) {
                        startActivity(new Intent(CourseDetailActivity.this, VipActivity.class));
                    } else {
                        final Intent intent = new Intent(CourseDetailActivity.this,
                                BuyVipActivity.class);
                        intent.putExtra("from", BuyVipActivity.FROM_COURSE);
                        startActivityForResult(intent, REQ_ORDER);
                    }
                } else {
                    // Started without a request code, so onActivityResult starts no reload here;
                    // the token check in onResume picks up the login instead.
                    startActivity(new Intent(CourseDetailActivity.this, LoginActivity.class));
                }
            }
        });

        // The red dot follows the detail's notice status of 1 (see updateCourseDetail); opening
        // the notices hides it on this screen only.
        mRedPoint = findViewById(R.id.img_notification);
        View button = findViewById(R.id.imbutton_notice);
        button.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                mRedPoint.setVisibility(View.GONE);
                CourseNotificationActivity.start(CourseDetailActivity.this, mCourseId);
            }
        });

        button = findViewById(R.id.image_button_more);
        button.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (mPopupWindow != null) {
                    mPopupWindow.showAsDropDown(v);
                }
            }
        });

        // Visibility and icon are set per lesson in updateQuestion; a tap opens the questions for
        // the courseware list's current lesson.
        mButtonQuestion = (ImageButton) findViewById(R.id.image_button_question);
        mButtonQuestion.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                startQuestion(((CourseWareListFragment) mFragments[1]).getCurrentLesson());
            }
        });
    }

    /**
     * Builds the screen in a fixed order: views and popup menu first, then the pager and its
     * fragments, then the player. The course itself is loaded in onResume through the token check,
     * not here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.i("zxxtag", "CourseDetailActivity onCreate()");
        // Makes this instance reachable through getInstance; the flag below keeps the screen on
        // while the activity is shown.
        sInstance = this;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_new_course_detail);
        setTitleBarView(R.layout.action_bar_course_detail);

        mPlayerView = (FrameLayout) findViewById(R.id.player_view_course_detail);
        // Hardware volume keys adjust the media stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        mManager = getSupportFragmentManager();

        // Must run before updateCourseDetail, because it creates mButtonAdd, mLine,
        // mButtonCollection and mTextCollection, which that method changes.
        getPopupWindow();

        mProgressLoadingView = findViewById(R.id.progress_view);
        mProgressLoadingView.setVisibility(View.GONE);
        mMsgTextView = (TextView) findViewById(R.id.msg_textView);
        mProgressViewContainer = (LinearLayout) findViewById(R.id.view_progress_container);

        mPlayerContainer = (RelativeLayout) findViewById(R.id.header);
        // The header gets its 16:9 height just before its first draw; see setupHeaderAspectRatio.
        setupHeaderAspectRatio(mPlayerContainer);
        mHeaderPurchased = findViewById(R.id.header_purchased);
        mHeaderUnPurchased = findViewById(R.id.header_unpurchased);
        mPlayerBg = (ImageView) findViewById(R.id.course_bg);

        mLayoutTaste = findViewById(R.id.layout_taste);

        sProgressLoading.setMessage(getString(R.string.str_loading_course_information));
        mProgressAddCart.setMessage(getString(R.string.str_adding_to_shopping_cart));
        mProgressAddCourse.setMessage(getString(R.string.str_adding_to_my_courses));

        initViews();

        // A tab tap moves the pager; the lambda reads mPager only when invoked, so assigning it a
        // few lines below is enough.
        PagerTabs segment = (PagerTabs) findViewById(R.id.pagertabs_content);
        segment.setOnSegmentChangedListener((view, selectedIndex) ->
                mPager.setCurrentItem(selectedIndex));
        // With a null detail only mDetail and mIsPurchased are reset; every view update sits
        // inside the non-null branch, so the unassigned mPager is not touched.
        updateCourseDetail(null);

        mPager = (ViewPager) findViewById(R.id.viewpager_detail);
        // A limit equal to the page count keeps all three fragments alive. The casts of mFragments
        // elsewhere rely on those fragments existing.
        mPager.setOffscreenPageLimit(mFragments.length);
        // getItem reads mFragments, which are filled a few lines below, before the pager is laid
        // out.
        mPager.setAdapter(new Adapter(mManager));

        segment.setViewPager(mPager);

        final LoadDialog dlg = new LoadDialog();
        dlg.setCancelable(false);
        // Every server call and the share link use this id.
        mCourseId = this.getIntent().getStringExtra("course_id");

        // The fragments must exist before the pager's first layout calls getItem. mDetail is still
        // null for the rating fragment; it receives the detail after a load through
        // setCourseDetail.
        mFragments[0] = CourseDetailFragment.newInstance();
        mFragments[1] = CourseWareListFragment.newInstance();
        mFragments[2] = CourseRatingFragment.newInstance(mDetail);

        // A missing course id closes the screen with a toast.
        if (mCourseId == null) {
            Utils.toast(this, CourseApplication.getContext().getString(R.string
                    .str_there_is_no_course));
            finish();
        }

        initPlayer();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.i("zxxtag", "CourseDetailActivity onResume()");
        // mCurToken is updated right after the load starts, so one load is started per token
        // change.
        if (!mCurToken.equals(Global.getInstance().getToken())) {
            loadDataFromServer();
            mCurToken = Global.getInstance().getToken();
        }
        // Restarts video only if onPause interrupted it; see changePlayerStatus.
        changePlayerStatus(STATUS_PLAY);

    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.i("zxxtag", "CourseDetailActivity onPause");
        changePlayerStatus(STATUS_PAUSE);
    }

    /**
     * Pauses or resumes the player around lifecycle and dialog events; any other status value does
     * nothing.
     */
    public void changePlayerStatus(int status) {
        if (STATUS_PAUSE == status) {
            // mIsPlayBreak is set only when something was actually playing, so a video the user
            // had paused stays paused after resume.
            if (mIsPlayerValid && mPlayerBuilder != null && mPlayerBuilder.isPlaying()) {
                mPlayerBuilder.pause();
                mIsPlayBreak = true;
            }
        } else if (status == STATUS_PLAY) {
            if (mIsPlayerValid && mIsPlayBreak && mPlayerBuilder != null) {
                // The lesson is found by the courseware list's position. Homework is not played,
                // and neither is anything when mLessonList is null; then mCurrentLessonIndex
                // becomes -1, so a later playLessonByIndex treats any index as new.
                if (mLessonList != null && !mLessonList.get(((CourseWareListFragment)
                        mFragments[1]).getPosition()).mIsHomework) {
                    mPlayerBuilder.play();
                } else {
                    mCurrentLessonIndex = -1;
                }
                mIsPlayBreak = false;
            }
        }
    }

    /**
     * Opens order submission; from is the request code handed back to onActivityResult, either
     * REQ_ORDER or REQ_RATE.
     */
    private void buyThisCourse(int from) {
        if (Global.getInstance().isLogin()) {
            if (mIsMyPublicLesson) {
                Utils.toast(getActivity(), CourseApplication.getContext().getString(R.string
                        .str_can_not_buy_your_own_course));
            } else {
                // The detail comes from the detail fragment, which only has one after a successful
                // load; before that the user gets an error toast.
                CourseDetail detail = ((CourseDetailFragment) mFragments[0]).getCourseDetail();
                if (detail != null) {
                    Intent intent = new Intent(this, OrderSubmitActivity.class);
                    intent.putExtra("course_detail", detail);
                    startActivityForResult(intent, from);
                    Logger.i("CourseDetailActivity", "Open OrderSubmitActivity.class");
                } else {
                    Utils.toast(this, CourseApplication.getContext().getString(R.string
                            .str_error_accessing_course_information));
                }
            }
        } else {
            startActivityForResult(new Intent(getActivity(),
                    LoginActivity.class), REQ_ORDER);
        }
    }

    /**
     * Sets a view's height to 9/16 of its width, once, just before its first draw.
     */
    private void setupHeaderAspectRatio(final View view) {
        view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                final int width = view.getWidth();
                // Example: width 1080 gives 1080 * 9 / 16 = 607.5, rounded to 608.
                int height = Math.round((width * 9) / 16.0f);
                final LayoutParams lp = view.getLayoutParams();
                lp.height = height;
                view.setLayoutParams(lp);
                if (view.getId() == R.id.header) {
                    mPlayerHeight = height;
                }

                view.getViewTreeObserver().removeOnPreDrawListener(this);
                // Removing the listener makes this run once; returning false cancels this frame,
                // so the view is drawn only after relayout with the new height.
                return false;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Forwards the result to the share API so its platform callbacks reach mUMShareListener.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
        Logger.d("result", "onActivityResult");

        LessonInfo ls = null;
        switch (requestCode) {
            case REQ_ORDER: {
                loadDataFromServer();
                break;
            }
            case REQ_QUESTION: {
                Logger.d("zxx", "OnActivityResult get Question back");
                if (data != null) {
                    boolean status = data.getBooleanExtra("answered", false);
                    Logger.d("zxx", "OnActivityResult answered status:" + status);
                    // The answered flag is written onto the courseware list's current lesson and
                    // the list is refreshed; ls is kept for the header update below.
                    ls = ((CourseWareListFragment) mFragments[1]).getCurrentLesson();
                    ls.isAnswered = status;
                    ((CourseWareListFragment) mFragments[1]).notifyAdapter(status);
                }
                break;
            }
            // mIsFromRate is set before the reload so updateCourseDetail lands on the ratings
            // page.
            case REQ_RATE: {
                mIsFromRate = true;
                loadDataFromServer();
                break;
            }
            default:
                break;
        }
        // ls is non-null only in the question case, so only that case refreshes the question
        // button and header; true keeps the trial layout from being shown again.
        updateHeaderLesson(ls, true);
    }

    /**
     * Loads detail, lessons and schedule in the background and applies them on the main thread.
     * Without network only a toast is shown, and a load that is already running makes the call do
     * nothing.
     */
    private void loadDataFromServer() {
        if (!isNetworkConnected()) {
            Utils.toast(getActivity(), CourseApplication.getContext().getString(R.string
                    .str_try_again_after_check_network));
        } else {
            if (mLoaderTask == null || !mLoaderTask.isRunning()) {
                showDialog();
                final CourseWareListFragment clf = (CourseWareListFragment) mFragments[1];
                final CourseDetailFragment cdf = (CourseDetailFragment) mFragments[0];
                final CourseRatingFragment crf = (CourseRatingFragment) mFragments[2];
                if (mLoaderTask != null && mLoaderTask.isRunning()) {
                    mLoaderTask.cancel(true);
                }
                mLoaderTask = new AsyncTask<Void, Void, ErrorHandler>() {
                    // Lessons and schedule start from the current values, so a step that never
                    // runs leaves them unchanged; the detail starts at null and replaces mDetail
                    // in onPostExecute whatever the outcome.
                    private CourseSchedule mCourseSchedule = mSchedule;
                    private CourseDetail mCourseDetail = null;
                    private List<LessonInfo> mLessons = mLessonList;

                    @Override
                    protected ErrorHandler doInBackground(Void args) {
                        final ErrorHandler error = new ErrorHandler();
                        // The detail is written to the database whenever one is returned, before
                        // the error is checked.
                        mCourseDetail = Parser.parseCourseDetail(mCourseId, Global.getInstance()
                                .getToken(), error);
                        if (mCourseDetail != null) {
                            final DbHelper db = DbHelper
                                    .sharedInstance(CourseDetailActivity.this.getActivity());
                            db.insertCourseDetail(mCourseDetail);
                        }
                        // Lessons are fetched and stored only if the detail step succeeded, and
                        // the schedule only if the lesson step succeeded too; the first failure's
                        // error is what gets returned.
                        if (error.success()) {
                            mLessons = Parser.parseLessonList(mCourseId, Global.getInstance()
                                    .getToken(), error);
                            Logger.i("zxxtag", "CourseDetail Lesson list:\n" + (mLessons !=
                                    null ? mLessons.toString() : null));
                            final DbHelper db = DbHelper.sharedInstance(getApplicationContext());
                            db.insertLessonInfo(mLessons, mCourseId);

                            if (error.success()) {
                                mCourseSchedule = Parser.parseCourseSchedule(mCourseId, Global
                                        .getInstance().getToken(), error);
                            }
                        }
                        return error;
                    }

                    @Override
                    protected void onPostExecute(ErrorHandler error) {
                        super.onPostExecute(error);
                        // The fields are replaced even on failure, so a failed load can leave
                        // mDetail null; the fragments and headers below are refreshed only on
                        // success.
                        mDetail = mCourseDetail;
                        mLessonList = mLessons;
                        mSchedule = mCourseSchedule;
                        if (sProgressLoading.isAdded()) {
                            sProgressLoading.dismissAllowingStateLoss();
                        }
                        final Message msg = mHandler.obtainMessage(MyHandler.MSG_PROGRESS_DIMISS);
                        msg.sendToTarget();
                        if (error.success()) {
                            clf.setupData(mLessonList, mSchedule);
                            cdf.setCourseDetail(mDetail);
                            crf.setCourseDetail(mDetail);
                            updateCourseDetail(mDetail);
                            // When the list's current lesson is missing or locked, selection falls
                            // back to the first lesson and the unpurchased header is shown.
                            if (isCheckedLesson(((CourseWareListFragment) mFragments[1])
                                    .getCurrentLesson())) {
                                ((CourseWareListFragment) mFragments[1]).setCurrentLesson(0);
                                mHeaderPurchased.setVisibility(View.INVISIBLE);
                                mHeaderUnPurchased.setVisibility(View.VISIBLE);
                            }
                            // The player is set up and the header refreshed only when there is at
                            // least one lesson; both read mDetail, which was assigned above.
                            if (mLessonList != null && mLessonList.size() > 0) {
                                initPlayerData();
                                updateHeaderLesson(mLessonList.get(((CourseWareListFragment)
                                        mFragments[1]).getPosition()), false);
                                // Ownership compares the first lesson's producer with the user's
                                // name and is recomputed on every successful load.
                                mIsMyPublicLesson = Global.getInstance().isLogin() && mLessonList
                                        .get(0).producer.equalsIgnoreCase(Global.getInstance()
                                                .getUser().mName);
                            }

                        }
                    }
                };
                mLoaderTask.execute(sExecutor, null);
            }
        }
    }

    /**
     * Updates the question button, title and header panels for a lesson; a null ls does nothing.
     * mDetail must be non-null here, because its name becomes the title.
     */
    private void updateHeaderLesson(LessonInfo ls, boolean isBack) {
        if (ls != null) {
            Logger.i("zxxtag", "updateHeaderLesson:" + ls.name + " isHomework:" + ls
                    .mIsHomework + "  isBack:" + isBack);
            updateQuestion(ls);
            getTitleBar().setTitle(mDetail.name);
            // Homework has no video, so the trial layout and the player header are hidden.
            if (ls.mIsHomework) {
                //作业
                mLayoutTaste.setVisibility(View.INVISIBLE);
                mHeaderPurchased.setVisibility(View.INVISIBLE);
            } else {
                boolean isPlay = false;
                // Without a purchase, the player header stays visible only while a video is
                // playing.
                if (mIsPurchased) {
                    //针对购买的
                    mHeaderPurchased.setVisibility(View.VISIBLE);
                } else {
                    //针对没购买的
                    if (mPlayerBuilder != null && mPlayerBuilder.isPlaying()) {
                        isPlay = true;
                    }
                    if (isPlay) {
                        mHeaderPurchased.setVisibility(View.VISIBLE);
                    } else {
                        mHeaderPurchased.setVisibility(View.INVISIBLE);
                    }
                }
                // isBack is true when returning from another screen; then the trial layout keeps
                // whatever visibility it already had.
                if (!isBack) {
                    mLayoutTaste.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Free access applies when the special-version flag is set, the loaded detail is free, or the
     * logged-in user's VIP data reports isLost; with no detail loaded only the other two can
     * count.
     */
    public boolean isForFree() {
        boolean isVip = Global.getInstance().isLogin() && Global.getInstance().getUser()
                .getVipInfo().getData() != null && Global.getInstance().getUser().getVipInfo()
                .getData().isLost();
        return ServerInfo.sIsSpecialVersion || (mDetail != null && mDetail.isFree())
                || isVip;
    }

    /**
     * Shows the question button only for lessons that have questions and are not locked (ordinal
     * other than 0 without free access); the icon tells whether they were already answered.
     */
    private void updateQuestion(LessonInfo info) {
        if (info != null && info.questionCount != 0) {
            if (info.lessonOrdinal != 0 && !isForFree()) {
                mButtonQuestion.setVisibility(View.GONE);
            } else {
                mButtonQuestion.setVisibility(View.VISIBLE);
                if (info.isAnswered) {
                    mButtonQuestion.setImageResource(R.drawable.ic_question_view);
                } else {
                    mButtonQuestion.setImageResource(R.drawable.ic_question_exercise);
                }
            }
        } else {
            mButtonQuestion.setVisibility(View.GONE);
        }
    }

    /**
     * Stores the detail and recomputes mIsPurchased, then refreshes the picture, headers, pager
     * page and collect button; with null only the first two happen.
     */
    private void updateCourseDetail(CourseDetail detail) {
        mDetail = detail;
        mIsPurchased = isForFree();
        if (mDetail != null) {
            mRedPoint.setVisibility(mDetail.mNoticeStatus == 1 ? View.VISIBLE : View.GONE);
            String pictureUrl = ServerInfo.sCoursePictureBase + mDetail.pictureId;
            // With no picture base yet, the server info is fetched first so the URL can be built;
            // the picture message is posted only if that fetch succeeds.
            if ("".equals(ServerInfo.sCoursePictureBase)) {
                AsyncTask<Void, Void, ErrorHandler> initTask = new AsyncTask<Void, Void,
                        ErrorHandler>() {

                    protected ErrorHandler doInBackground(Void args) {
                        final ErrorHandler error = new ErrorHandler();
                        Parser.parseServerInfo(error);
                        return error;
                    }

                    protected void onPostExecute(ErrorHandler results) {
                        super.onPostExecute(results);
                        final String pictureUrl = ServerInfo.sCoursePictureBase + mDetail.pictureId;
                        if (results.success()) {
                            final Message msg = mHandler.obtainMessage(MyHandler.MSG_UPDATE_PIC,
                                    pictureUrl);
                            msg.sendToTarget();
                        }
                    }
                };
                // The task was created just above, so it is PENDING here and runs once per call.
                if (initTask.getStatus() == AsyncTask.Status.PENDING) {
                    initTask.execute(sExecutor, null);
                }
            } else {
                final Message msg = mHandler.obtainMessage(MyHandler.MSG_UPDATE_PIC, pictureUrl);

                msg.sendToTarget();
            }
            // Purchased courses open on the courseware page, or once on the ratings page after a
            // REQ_RATE return.
            if (mIsPurchased) {
                mHeaderPurchased.setVisibility(View.VISIBLE);
                mHeaderUnPurchased.setVisibility(View.GONE);
                mButtonAdd.setVisibility(View.VISIBLE);
                mLine.setVisibility(View.VISIBLE);
                if (mIsFromRate) {
                    mPager.setCurrentItem(2);
                    mIsFromRate = false;
                } else {
                    mPager.setCurrentItem(1);
                }
            } else {
                // Unpurchased courses open on the detail page and the header follows the player
                // state; with no player neither header is changed.
                mPager.setCurrentItem(0);
                if (mPlayerBuilder != null && mPlayerBuilder.isPlaying()) {
                    mHeaderPurchased.setVisibility(View.VISIBLE);
                    mHeaderUnPurchased.setVisibility(View.INVISIBLE);
                }
                if (mPlayerBuilder != null && !mPlayerBuilder.isPlaying()) {
                    mHeaderPurchased.setVisibility(View.INVISIBLE);
                    mHeaderUnPurchased.setVisibility(View.VISIBLE);
                }
                mButtonAdd.setVisibility(View.GONE);
                mLine.setVisibility(View.GONE);
            }

            if (mDetail != null) {
                if (mDetail.isLike) {
                    mButtonCollection.getDrawable().setLevel(1);
                    mTextCollection.setText(getString(R.string.str_collected));
                } else {
                    mButtonCollection.getDrawable().setLevel(0);
                    mTextCollection.setText(getString(R.string.str_collection));
                }
            }
        }
    }

    /**
     * True when the lesson is missing or locked; locked means no free access and a lessonOrdinal
     * other than 0, so ordinal 0 lessons are open to everyone.
     */
    private boolean isCheckedLesson(LessonInfo info) {
        return info == null ? true : !isForFree() && info.lessonOrdinal != 0;
    }

    /**
     * Creates the player with the mini controller once. setDialogLocation runs here before layout,
     * when the heights can still be 0, and again in showDialog(String).
     */
    private void initPlayer() {
        if (mPlayerBuilder == null) {
            mPlayerBuilder = new MCPlayerBuilder();
            mPlayerBuilder.setPlayerListener(this);
            mPlayerBuilder.initView(this, mPlayerView, MCPlayerBuilder.CONTROLLER_VIEW_STYLE_MINI);
        }
        setDialogLocation();
    }

    /**
     * Builds the playlist from playable lessons and opens it at the selected lesson; mLessonList
     * must be non-null and mDetail set.
     */
    private void initPlayerData() {
        // An index past the end of a shorter list skips setup; -1 passes and starts at playlist
        // slot 0.
        if (mCurrentLessonIndex < mLessonList.size()) {
            List<LessonInfo> playList = new ArrayList<LessonInfo>();
            int currentPlayIndex = 0;
            for (int i = 0; i < mLessonList.size(); i++) {
                LessonInfo lesson = mLessonList.get(i);
                // Playable means not homework, published, and either free access or ordinal 0, the
                // same test onNext and onPrevious use. Without free access, [A ordinal 0, B
                // homework, C ordinal 1] gives playlist [A] with A.mPlayIndex 0, and slot 0 even
                // when C is selected; with free access it is [A, C] and C.mPlayIndex is 1.
                if (!lesson.mIsHomework && lesson.isPublished && (isForFree() || lesson.lessonOrdinal == 0)) {
                    playList.add(lesson);
                    lesson.mPlayIndex = playList.size() - 1;
                    if (i == mCurrentLessonIndex) {
                        currentPlayIndex = playList.size() - 1;
                    }
                }
            }
            Logger.i("zxxtag", " setUpPlayer() playlist size:" + playList.size() +
                    "  currentPlayIndex:" + currentPlayIndex);
            if (playList.size() > 0 && playList.get(currentPlayIndex) != null) {
                if (mPlayerBuilder == null) {
                    mPlayerBuilder = new MCPlayerBuilder();
                    mPlayerBuilder.setPlayerListener(this);
                }
                mPlayerBuilder.initLesson(ServerInfo.sCoursePictureBase + mDetail.pictureId,
                        playList, true, true, currentPlayIndex);
                // The player counts as usable only when it received something to play.
                mIsPlayerValid = true;
            }
        }
    }

    /**
     * index is a position in mLessonList; mPlayIndex turns it into the playlist slot assigned in
     * initPlayerData. Tapping the lesson that is already playing does nothing.
     */
    public void playLessonByIndex(int index) {
        if (mCurrentLessonIndex != index || !mPlayerBuilder.isPlaying()) {
            mHeaderUnPurchased.setVisibility(View.INVISIBLE);
            mHeaderPurchased.setVisibility(View.VISIBLE);
            mCurrentLessonIndex = index;
            ((CourseWareListFragment) mFragments[1]).setCurrentLesson(index);
            // Lessons left out of the playlist keep whatever mPlayIndex they had before, so index
            // has to point at a playable lesson.
            mPlayerBuilder.open(mLessonList.get(index).mPlayIndex);
            // MyHandler processes this after the call returns, when the courseware list already
            // has index as its current lesson.
            Message msg = mHandler.obtainMessage(MyHandler.MSG_UPDATE_HEADER, mLessonList.get
                    (index));
            msg.sendToTarget();
            // A lesson with zero duration is marked "end" straight away.
            if (mLessonList.get(index).duration == 0) {
                Message roundMsg = new Message();
                roundMsg.what = MyHandler.MSG_UPDATE_ROUND;
                Bundle data = new Bundle();
                data.putInt("index", index);
                data.putString("watchState", "end");
                roundMsg.obj = data;
                mHandler.sendMessage(roundMsg);
            }
        }
    }

    /**
     * Adds the course to the user's list, after a login check and a check that it is not already
     * added; with isRate the rating dialog opens and video pauses after success.
     */
    private void addToMyCourse(final boolean isRate) {
        if (!Global.getInstance().isLogin()) {
            startActivityForResult(new Intent(getActivity(),
                    LoginActivity.class), REQ_ORDER);
        } else if (mDetail != null && mDetail.isBelongToMe) {
            Utils.toast(this, CourseApplication.getContext().getString(R.string
                    .str_courses_have_been_added_to_the_list));
        } else if (mDetail != null && (mOperatorAdd == null || !mOperatorAdd.isRunning())) {
            mOperatorAdd = new Operator(getString(R.string.str_add_to_my_course_successfully),
                    getString(R.string.str_add_failure), mProgressAddCourse) {
                @Override
                protected void onExecute(ErrorHandler error) {
                    Parser.addPublicCourse(mCourseId, Global.getInstance().getToken(), error);

                }

                @Override
                protected void onFinished(boolean succeed) {
                    // The rating fragment gets the updated detail so it sees that the course now
                    // belongs to the user.
                    if (succeed && mDetail != null) {
                        mDetail.isBelongToMe = true;
                        ((CourseRatingFragment) mFragments[2]).setCourseDetail(mDetail);
                        if (isRate) {
                            final AddCourseRateDialogFragment diaAddComment =
                                    AddCourseRateDialogFragment.newInstance(mDetail);
                            diaAddComment.show(mManager, "addComment");
                            changePlayerStatus(STATUS_PAUSE);
                        }
                    }
                }
            };
            mOperatorAdd.execute(sExecutor, null);
        }
    }

    /**
     * Opens the answers screen for answered lessons and the question screen otherwise; info must
     * be non-null, and the result returns as REQ_QUESTION.
     */
    public void startQuestion(LessonInfo info) {
        if (!isNetworkConnected()) {
            Utils.toast(getActivity(), CourseApplication.getContext().getString(R.string
                    .str_again_after_checking_your_network));
        } else {
            if (!Global.getInstance().isLogin()) {
                startActivityForResult(new Intent(getActivity(), LoginActivity.class),
                        REQ_ORDER);
            } else {
                Intent intent = null;
                if (info.isAnswered) {
                    intent = new Intent(this, CheckAnswerActivity.class);
                } else {
                    intent = new Intent(this, QuestionActivity.class);
                    intent.putExtra("is_my_course", mIsPurchased);
                }
                intent.putExtra("lesson", info);
                startActivityForResult(intent, REQ_QUESTION);
            }
        }
    }

    /**
     * Switches between full-screen landscape and the 16:9 portrait header, and switches the
     * player's controller style with it.
     */
    private void setPlayerViewSize(boolean isFullScreen) {
        mIsFullScreen = isFullScreen;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams
                .MATCH_PARENT, 0);
        if (isFullScreen) {
            params.height = LayoutParams.MATCH_PARENT;
            params.width = LayoutParams.MATCH_PARENT;
            mPlayerContainer.setLayoutParams(params);
            getActionBar().hide();
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

            mPlayerBuilder.transformPlayer(MCPlayerBuilder.CONTROLLER_VIEW_STYLE_MAX);
        } else {
            // Restores the height measured by setupHeaderAspectRatio.
            params.height = mPlayerHeight;
            params.width = LayoutParams.MATCH_PARENT;
            mPlayerContainer.setLayoutParams(params);
            getActionBar().show();
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            mPlayerBuilder.transformPlayer(MCPlayerBuilder.CONTROLLER_VIEW_STYLE_MINI);
            // Back in portrait without free access, a stopped video brings back the purchase
            // header.
            if (!isForFree()) {
                if (!mPlayerBuilder.isPlaying()) {
                    mHeaderPurchased.setVisibility(View.INVISIBLE);
                    mHeaderUnPurchased.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Called once from onCreate, when no popup exists yet, so it builds the menu; with a menu
     * already built it only dismisses it.
     */
    private void getPopupWindow() {
        if (null != mPopupWindow) {
            mPopupWindow.dismiss();
            return;
        } else {
            initPopupWindow();
        }
    }

    /**
     * Builds the overflow menu with add-to-course, share and collect items; the add item and its
     * divider show only when mIsPurchased, and updateCourseDetail toggles them later.
     */
    private void initPopupWindow() {
        View v = getLayoutInflater().inflate(R.layout.action_bar_pop_right, null, false);
        mPopupWindow = new PopupWindow(v, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup
                .LayoutParams.WRAP_CONTENT, true);
        // A touch on the menu's own view while it is shown dismisses it; returning false lets the
        // touched button still receive its click.
        v.setOnTouchListener((v1, event) -> {
            if (null != v && v.isShown()) {
                mPopupWindow.dismiss();
            }
            return false;
        });
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(0));

        mLine = v.findViewById(R.id.view_popup_line);
        mButtonAdd = v.findViewById(R.id.image_button_add);
        mButtonAdd.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void onSingleClick(View v) {
                addToMyCourse(false);
            }
        });
        View buttonShare = v.findViewById(R.id.image_button_share);
        buttonShare.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                openShareWindow();
                // mSharePopupWindow stays null when initShareViews found no supported client, and
                // then nothing is shown.
                if (mSharePopupWindow != null) {
                    mSharePopupWindow.showAtLocation(CourseDetailActivity.this
                            .<View>findViewById(R.id.main), Gravity.BOTTOM, 0, 0);
                    // The screen is dimmed to half opacity while the share sheet is open; its
                    // dismiss listener restores it.
                    Utils.backgroundAlpha(getActivity(), 0.5f);
                }
            }
        });

        mTextCollection = (TextView) v.findViewById(R.id.text_collection);
        mButtonCollection = (ImageButton) v.findViewById(R.id.button_collection);
        View buttonCollect = v.findViewById(R.id.image_button_collect);
        buttonCollect.setOnClickListener(mSelectListener);
        if (mIsPurchased) {
            mButtonAdd.setVisibility(View.VISIBLE);
            mLine.setVisibility(View.VISIBLE);
        } else {
            mButtonAdd.setVisibility(View.GONE);
            mLine.setVisibility(View.GONE);
        }
    }

    /**
     * The first call builds the share sheet; later calls dismiss it so the caller can show it
     * again.
     */
    private void openShareWindow() {
        if (mSharePopupWindow != null) {
            mSharePopupWindow.dismiss();
        } else {
            initShareViews();
        }
    }

    /**
     * Builds the share sheet once: the QQ items are hidden without the QQ client and the WEIXIN
     * items without that client, the Weibo item always stays, and nothing is built when neither
     * client is installed.
     */
    @SuppressLint("InflateParams")
    private void initShareViews() {
        Logger.i("tag", "initShareViews()");

        boolean isQQInstalled = checkClientInstall(QQ);
        boolean isWeixinInstalled = checkClientInstall(WEIXIN);
        Logger.i("zxxtag", "isQQInstalled:" + isQQInstalled + "  isWeixinInstalled:" +
                isWeixinInstalled);
        if (!isQQInstalled && !isWeixinInstalled) {
            Utils.toast(getActivity(), CourseApplication.getContext().getString(R.string
                    .str_you_do_not_have_qq));
        } else {
            mSharePopupWindowView = getLayoutInflater().inflate(R.layout.layout_share, null, false);
            mSharePopupWindow = new PopupWindow(mSharePopupWindowView, LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT, true);
            mSharePopupWindowView.setOnTouchListener((view, motionEvent) -> {
                //判断是否点击了shareview
                if (null != mSharePopupWindowView && mSharePopupWindowView.isShown()) {
                    //点击了空白
                    mSharePopupWindow.dismiss();
                }
                return false;
            });

            // 设置动画
            mSharePopupWindow.setAnimationStyle(R.style.AnimationFade);
            // Restores full opacity however the sheet is closed.
            mSharePopupWindow.setOnDismissListener(() -> {
                Utils.backgroundAlpha(getActivity(), 1f);
            });
            Button buttonCancelShare = (Button) mSharePopupWindowView.findViewById(R.id
                    .btn_share_cancle);

            LinearLayout layoutShareQQ = (LinearLayout) mSharePopupWindowView.findViewById(R.id
                    .layout_share_qq);
            LinearLayout layoutShareQzone = (LinearLayout) mSharePopupWindowView.findViewById(R
                    .id
                    .layout_share_qzone);
            LinearLayout layoutShareWX = (LinearLayout) mSharePopupWindowView.findViewById(R.id
                    .layout_share_wx);
            LinearLayout layoutShareFriends = (LinearLayout) mSharePopupWindowView.findViewById(R
                    .id.layout_share_friendscircle);
            LinearLayout layoutShareWeibo = (LinearLayout) mSharePopupWindowView.findViewById(R.id
                    .layout_share_weibo);
            if (!isQQInstalled) {
                layoutShareQQ.setVisibility(View.GONE);
                layoutShareQzone.setVisibility(View.GONE);
            }
            if (!isWeixinInstalled) {
                layoutShareWX.setVisibility(View.GONE);
                layoutShareFriends.setVisibility(View.GONE);
            }

            // All buttons share one listener, which picks the action by view id.
            buttonCancelShare.setOnClickListener(mShareClickListener);
            layoutShareQQ.setOnClickListener(mShareClickListener);
            layoutShareQzone.setOnClickListener(mShareClickListener);
            layoutShareWX.setOnClickListener(mShareClickListener);
            layoutShareFriends.setOnClickListener(mShareClickListener);
            layoutShareWeibo.setOnClickListener(mShareClickListener);
            mSharePopupWindowView.requestFocus();

            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setIndeterminateDrawable(ContextCompat.getDrawable(this, R.drawable
                    .progress_cycle));
            progressDialog.setMessage(getString(R.string.str_just_a_moment));
        }
    }

    /**
     * Display name for share toasts; platforms without a label fall back to the enum's name.
     */
    private String transformPlatformToString(SHARE_MEDIA media) {
        if (SHARE_MEDIA.QQ == media) {
            return getResources().getString(R.string.str_qq);
        } else if (SHARE_MEDIA.QZONE == media) {
            return getResources().getString(R.string.str_qzone);
        } else if (SHARE_MEDIA.WEIXIN == media) {
            return getResources().getString(R.string.str_weixin);
        } else if (SHARE_MEDIA.WEIXIN_CIRCLE == media) {
            return getResources().getString(R.string.str_friends_circle);
        } else if (SHARE_MEDIA.SINA == media) {
            return getResources().getString(R.string.str_sina_weibo);
        } else {
            return media.toString();
        }
    }

    /**
     * Hides the buffering overlay inside the player header, if it is visible.
     */
    private void dismissDialog() {
        if (mProgressLoadingView.getVisibility() == View.VISIBLE) {
            mProgressLoadingView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Centers the buffering overlay vertically in the header: a 608-high header and a 100-high
     * overlay give topMargin 304 - 50 = 254. Before layout both heights are 0, and so is the
     * margin.
     */
    private void setDialogLocation() {
        int top = mPlayerContainer.getHeight() / 2;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams
                .WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.topMargin = top - mProgressViewContainer.getHeight() / 2;
        mProgressViewContainer.setLayoutParams(params);
    }

    //更正loading的坐标
    private void showDialog(String string) {
        //更正坐标
        setDialogLocation();

        mMsgTextView.setText(string);
        if (mProgressLoadingView.getVisibility() != View.VISIBLE) {
            mProgressLoadingView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the shared loading dialog unless this screen is destroyed or the dialog is already
     * added, resumed or being removed, so the same fragment is never added twice.
     */
    private synchronized void showDialog() {
        if (!mIsDestroyed) {
            if (sProgressLoading == null) {
                sProgressLoading = new ProgressFragment();
            }
            sProgressLoading.setMessage(getString(R.string.str_loading_course_information));
            if (!sProgressLoading.isAdded() && !sProgressLoading.isResumed() && !sProgressLoading
                    .isRemoving()) {
                sProgressLoading.show(mManager, "progress_loading");
            }
        }
    }

    /**
     * Reports whether a share client is installed: for WEIXIN through its SDK, which must also
     * report API support, and for QQ by package lookup. A missing package or any other type gives
     * false.
     */
    private boolean checkClientInstall(int type) {
        if (WEIXIN == type) {
            IWXAPI msgApi = WXAPIFactory.createWXAPI(this, null);
            if (msgApi.isWXAppInstalled() && msgApi.isWXAppSupportAPI()) {
                return true;
            }
            return false;
        } else if (QQ == type) {
            try {
                PackageInfo ret = getPackageManager().getPackageInfo("com.tencent.mobileqq", 0);
                if (ret != null) {
                    return true;
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                return false;
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * show dialog to user when unlock or doing pay
     *
     * @param from    result handle code
     * @param content if from == -1 ,this param is user tells
     */
    public void showResultDialog(int from, String content) {
        // The content is set before the check, so a dialog already on screen also gets the new
        // content.
        mResultDialogFragment.setContent(from, content);
        if (!mResultDialogFragment.isAdded()) {
            mResultDialogFragment.show(getSupportFragmentManager(), "course_dialog");
        }
    }

    private void dismissResultDialog() {
        if (mResultDialogFragment.isAdded()) {
            mResultDialogFragment.dismissAllowingStateLoss();
        }
    }

    /**
     * Player buffering callback: an empty message hides the overlay, any other text is shown in
     * it.
     */
    @Override
    public void onBuffering(String msg) {
        Logger.i("zxx", "CourseDetailActivity onBuffering msg:" + msg);
        if ("".equals(msg)) {
            dismissDialog();
        } else {
            showDialog(msg);
        }
    }

    /**
     * When playback ends by itself, the courseware list's current position is marked "end" through
     * MSG_UPDATE_ROUND.
     */
    @Override
    public void onAutoStop() {
        final Message msg = new Message();
        msg.what = MyHandler.MSG_UPDATE_ROUND;
        Bundle data = new Bundle();
        data.putBoolean("autoStop", true);
        data.putInt("index", ((CourseWareListFragment) mFragments[1]).getPosition());
        data.putString("watchState", "end");
        msg.obj = data;
        mHandler.sendMessage(msg);
        // Outside full screen and without free access, the purchase header comes back.
        if (!isForFree() && !mIsFullScreen) {
            mHeaderPurchased.setVisibility(View.INVISIBLE);
            mHeaderUnPurchased.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The player's back control acts like the system back key.
     */
    @Override
    public void onBack() {
        this.onBackPressed();
    }

    /**
     * when back key is pressed ,exit full-screen first. then destroy the
     * player.
     *
     * @return true if the player was in full screen
     */
    public boolean clearPlayer() {
        // The first back leaves full screen; a later one destroys a valid player and lets the
        // activity finish.
        boolean handled = false;
        if (mIsFullScreen) {
            setPlayerViewSize(false);
            handled = true;
        } else {
            if (mPlayerBuilder != null && mIsPlayerValid) {
                mPlayerBuilder.destroy();
                mPlayerBuilder = null;
            }
        }
        return handled;
    }

    /**
     * Back finishes the activity only when clearPlayer did not consume it.
     */
    @Override
    public void onBackPressed() {
        if (!clearPlayer()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.i("zxxtag", "CourseDetailActivity onStop");
    }

    /**
     * Marks the screen destroyed, drops the static reference, cancels a running load and destroys
     * the player.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.i("zxxtag", "CourseDetailActivity onDestroy");

        mIsDestroyed = true;
        if (sInstance == this) {
            sInstance = null;
        }
        if (mLoaderTask != null && mLoaderTask.isRunning()) {
            mLoaderTask.cancel(true);
        }
        if (mPlayerBuilder != null && mIsPlayerValid) {
            mPlayerBuilder.destroy();
            mPlayerBuilder = null;
        }
    }

    /**
     * Opens the questions for the lesson at mCurrentLessonIndex.
     */
    @Override
    public void onQuestion(int pos) {
        startQuestion(mLessonList.get(mCurrentLessonIndex));
    }

    @Override
    public void onChangeFullScreen() {
        setPlayerViewSize(true);
    }

    /**
     * Steps forward to the next playable lesson, stopping at the last lesson whether it is
     * playable or not. Example: [A, homework, B] from 0 moves to 1, finds homework, moves to 2 and
     * stops at B.
     */
    @Override
    public void onNext() {
        mCurrentLessonIndex++;
        LessonInfo info = mLessonList.get(mCurrentLessonIndex);
        while (mCurrentLessonIndex < mLessonList.size() - 1 && (info.mIsHomework || !info
                .isPublished || (!isForFree() && info.lessonOrdinal != 0))) {
            mCurrentLessonIndex++;
            info = mLessonList.get(mCurrentLessonIndex);
        }
        ((CourseWareListFragment) mFragments[1]).setCurrentLesson(mCurrentLessonIndex);
    }

    /**
     * Same as onNext in the other direction, stopping at index 0.
     */
    @Override
    public void onPrevious() {
        mCurrentLessonIndex--;
        LessonInfo info = mLessonList.get(mCurrentLessonIndex);
        while (mCurrentLessonIndex > 0 && (info.mIsHomework || !info.isPublished ||
                (!isForFree() && info.lessonOrdinal != 0))) {
            mCurrentLessonIndex--;
            info = mLessonList.get(mCurrentLessonIndex);
        }
        ((CourseWareListFragment) mFragments[1]).setCurrentLesson(mCurrentLessonIndex);
    }

    /**
     * In full screen the volume keys go straight to the player on key down; every other key, and
     * every key outside full screen, gets the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        if (!mIsFullScreen) {
            handled = super.onKeyDown(keyCode, event);
        } else {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                    && event.getAction() == KeyEvent.ACTION_DOWN) {
                mPlayerBuilder.volumeDown();
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP
                    && event.getAction() == KeyEvent.ACTION_DOWN) {
                mPlayerBuilder.volumeUp();
            } else {
                handled = super.onKeyDown(keyCode, event);
            }
        }
        return handled;
    }

    /**
     * A static class holding the activity weakly, so queued messages do not keep a closed activity
     * alive; messages that arrive after it is collected are dropped.
     */
    private static class MyHandler extends Handler {

        /**
         * Message codes: obj is a picture URL for MSG_UPDATE_PIC, a watch-state string for
         * MSG_UPDATE_ITEM and a Bundle with "index" and "watchState" for MSG_UPDATE_ROUND.
         */
        public static final int MSG_UPDATE_PIC = 0;
        public static final int MSG_UPDATE_HEADER = 1;
        public static final int MSG_PROGRESS_DIMISS = 2;
        public static final int MSG_UPDATE_ITEM = 3;
        public static final int MSG_UPDATE_ROUND = 4;
        private final WeakReference<CourseDetailActivity> mActivityWeakReference;

        MyHandler(CourseDetailActivity activity) {
            mActivityWeakReference = new WeakReference<CourseDetailActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            CourseDetailActivity activity = mActivityWeakReference.get();
            if (activity != null) {
                switch (msg.what) {
                    case MSG_UPDATE_PIC: {
                        if (activity.mPlayerBg != null) {
                            try {
                                // Loads the course picture into the header with a placeholder and
                                // a fade, bypassing the memory cache; Glide.with throws
                                // IllegalArgumentException for an activity that is already
                                // destroyed, and the catch absorbs it.
                                Glide.with(activity)
                                        .load(msg.obj)
                                        .placeholder(R.drawable.sample_course_bg)
                                        .crossFade()
                                        .skipMemoryCache(true)
                                        .into(activity.mPlayerBg);
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    }
                    // Reads the current lesson from the courseware list rather than msg.obj; an
                    // unwatched lesson ("no") becomes "end" when it has no duration and "ing"
                    // otherwise, and the list is told through MSG_UPDATE_ITEM.
                    case MSG_UPDATE_HEADER: {
                        if (((CourseWareListFragment) activity.mFragments[1]).getCurrentLesson()
                                .mWatchState.equals("no")) {
                            if (((CourseWareListFragment) activity.mFragments[1]).getCurrentLesson().duration ==
                                    0) {
                                ((CourseWareListFragment) activity.mFragments[1]).getCurrentLesson()
                                        .mWatchState = "end";
                            } else {

                                ((CourseWareListFragment) activity.mFragments[1]).getCurrentLesson()
                                        .mWatchState = "ing";
                            }

                            Message mm = this.obtainMessage(MSG_UPDATE_ITEM, ((CourseWareListFragment)
                                    activity.mFragments[1]).getCurrentLesson().mWatchState);
                            mm.sendToTarget();
                        }


                        break;
                    }
                    // Dismisses the static loading dialog if it is still attached.
                    case MSG_PROGRESS_DIMISS: {
                        if (sProgressLoading.isAdded()) {
                            sProgressLoading.dismissAllowingStateLoss();
                        }
                        break;
                    }
                    case MSG_UPDATE_ITEM: {
                        ((CourseWareListFragment) activity.mFragments[1]).updateAdapter((String) msg.obj);
                        break;
                    }
                    // Updates the watch-progress marker of lesson index in the courseware list.
                    case MSG_UPDATE_ROUND: {
                        Bundle data = (Bundle) msg.obj;
                        int index = data.getInt("index");
                        String state = data.getString("watchState");
                        ((CourseWareListFragment) activity.mFragments[1]).changeRound(index, state);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Template for one-shot server requests: onExecute runs on the executor and reports through
     * ErrorHandler. Back on the main thread the progress dialog is dismissed, onFinished gets the
     * outcome, and a toast shows the success text, or the failure text followed by the error
     * message.
     */
    private abstract class Operator extends AsyncTask<Void, Void, ErrorHandler> {

        private final String mStringSuccess;
        private final String mStringFailed;
        private final ProgressFragment mProgress;

        Operator(String success, String failed, ProgressFragment progress) {
            mStringSuccess = success;
            mStringFailed = failed;
            mProgress = progress;
        }

        @Override
        protected ErrorHandler doInBackground(Void args) {
            final ErrorHandler error = new ErrorHandler();
            onExecute(error);
            return error;
        }

        protected abstract void onExecute(ErrorHandler error);

        @Override
        protected void onPostExecute(ErrorHandler results) {
            super.onPostExecute(results);
            if (mProgress.isAdded()) {
                mProgress.dismissAllowingStateLoss();
            }
            onFinished(results.success());
            if (results.success()) {
                Utils.toast(CourseDetailActivity.this, mStringSuccess);
            } else {
                Utils.toast(CourseDetailActivity.this, mStringFailed + results.getMessage());
            }
        }

        protected abstract void onFinished(boolean succeed);
    }

    /**
     * Serves the three fixed fragments from mFragments; the titles come from a string array, which
     * must hold at least three entries.
     */
    private class Adapter extends FragmentStatePagerAdapter {

        String[] mTitle = null;

        Adapter(FragmentManager fm) {
            super(fm);
            mTitle = getResources().getStringArray(R.array.array_course_detail_category);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTitle[position];
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments[position];
        }

        @Override
        public int getCount() {
            return mFragments.length;
        }
    }

}
