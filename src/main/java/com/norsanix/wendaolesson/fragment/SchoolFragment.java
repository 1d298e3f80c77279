/*
 * Shows one school's page. It loads the producer by id in the background, then builds the header,
 * a video player inside a WebView backed by an unzipped local HTML file, a tab pager whose pages
 * depend on the producer's registration type, a subject filter dropdown with masks, and a follow
 * toggle. Control runs from onViewCreated through a background parse into doUpdateProducerPage.
 * That method starts a second background load of subjects, whose result reaches MyHandler. The
 * WebView's onPageFinished calls initVideoUrl, which hands the producer's video data to a script
 * function in the page. Order matters: the fragment arrays and mTabs must be filled before the
 * pager adapter is attached.
 */
package com.norsanix.wendaolesson.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.annotations.SerializedName;
import com.norsanix.wendaolesson.CourseApplication;
import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.activities.LoginActivity;
import com.norsanix.wendaolesson.activities.SchoolActivity;
import com.norsanix.wendaolesson.activities.SearchActivity;
import com.norsanix.wendaolesson.model.CourseInfo;
import com.norsanix.wendaolesson.model.ErrorHandler;
import com.norsanix.wendaolesson.model.Global;
import com.norsanix.wendaolesson.model.Parser;
import com.norsanix.wendaolesson.model.Producer;
import com.norsanix.wendaolesson.model.ServerInfo;
import com.norsanix.wendaolesson.task.AsyncTask;
import com.norsanix.wendaolesson.utils.Logger;
import com.norsanix.wendaolesson.utils.Preferences;
import com.norsanix.wendaolesson.utils.Utils;
import com.norsanix.wendaolesson.utils.WKConst;
import com.norsanix.wendaolesson.views.OnSingleClickListener;
import com.norsanix.wendaolesson.views.PagerTabs;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host activity must implement FullScreenCallback, because onAttach casts it. When a
 * producer_id argument is given, the host must also be a SchoolActivity, whose dialog is dismissed
 * once the load finishes.
 */
@SuppressLint({"SetTextI18n", "SetJavaScriptEnabled"})
public class SchoolFragment extends AbsBaseFragment {
    /**
     * 更新ListView handler message what
     */
    private static final int MSG_UPDATE_SCHOOL_SUBJECT = 1;
    // Sent after a follow or unfollow request succeeds, so that MyHandler switches the collect
    // icon's drawable level to match mProducer.mIsFollow.
    private static final int MSG_UPDATE_COLLECT = 2;
    // A subdirectory of the app's files directory. video.zip is unpacked into it, and
    // getVideoHtmlFile resolves video.html inside it.
    private static final String OUTPUTDIRECTORY = "video";

    // Holds the four pages used for organization and abnormal producers. setFramentsByProducer
    // fills them at INDEX_ALL_COURSE, INDEX_SUBJECT, INDEX_TEACHER and INDEX_LATEST before the
    // Adapter reads them.
    private AbsListFragment[] mFragments = new AbsListFragment[4];
    // Holds the two pages used for personal producers, at INDEX_ALL and INDEX_INTRODUCTION.
    private Fragment[] mTeacherFragments = new Fragment[2];
    private static final int INDEX_ALL_COURSE = 0;
    private static final int INDEX_SUBJECT = 1;
    // Shares the value 1 with INDEX_SUBJECT but indexes mTeacherFragments. The tab listener's
    // INDEX_SUBJECT check therefore also matches the introduction tab, where the filter stays
    // hidden because the flag is not organization.
    private static final int INDEX_INTRODUCTION = 1;
    private static final int INDEX_TEACHER = 2;
    private static final int INDEX_LATEST = 3;
    // Index into mTeacherFragments for the personal producer's course list.
    private static final int INDEX_ALL = 0;
    /**
     * 学校信息
     */
    private Producer mProducer;
    // Created in onViewCreated, before any background task started there can post the subject list
    // or a follow change to it.
    private MyHandler mHandler;
    /**
     * 筛选按钮
     */
    private TextView mTextFilter;
    /**
     * 筛选的下拉列表
     */
    private ListView mDropdown;
    /**
     * 下拉列表与遮罩动画
     */
    private static final int BASE_DROPDOWN_HEIGHT = 300;
    // Duration in milliseconds, applied only to the two fade animations. push_down and push_up
    // keep the durations from their resources.
    private static final int DURATION_ANIMATION = 300;
    // All four animations are loaded in onCreateView and reused. Down and up share
    // mDropdownListener, while the fade animations get a new listener on every fadeInView or
    // fadeOutView call.
    private Animation mAnimationFadeIn = null;
    private Animation mAnimationFadeOut = null;
    private Animation mAnimationDown = null;
    private Animation mAnimationUp = null;
    /**
     * 遮罩
     */
    private View mMaskTop, mMaskBottom;
    /**
     * 选择器适配
     */
    private ArrayAdapter<SchoolSubject> mAdapter;

    // Assigned in setDataWithProducer. setFilterAndTab uses it, so the header must be filled
    // first.
    private PagerTabs mTabs;

    /**
     * 是否正在拉动或者收起
     */
    private boolean mIsInSelecting = false;
    /**
     * 添加和取消收藏
     */
    private ImageView mImgCollect;
    // Kept so that onCollect ignores a tap while the matching follow or unfollow request is still
    // running.
    private AsyncTask mSelectAsyncTask = null;
    private AsyncTask mUnSelectAsyncTask = null;
    // Set in onDestroy. showDialog checks it and shows nothing once the fragment is destroyed.
    private boolean mIsDestroyed = false;

    // Stays hidden until a producer has loaded and doUpdateProducerPage makes it visible.
    private View mLayoutProducer;

    // Tells the host when the WebView's video enters or leaves fullscreen, as reported by
    // MyWebChromeClient.
    public static interface FullScreenCallback {
        public void onFull(boolean isFull);
    }

    private FullScreenCallback mFullCallback;


    // mSchoolVideo plays the video. mViewVideoFull receives the fullscreen view. mVideoView is
    // non-null only while fullscreen is active.
    private WebView mSchoolVideo;
    private FrameLayout mViewVideoFull;
    private View mVideoView;
    private ImageView mImageSchoolBanner;


    // Stored in onShowCustomView and called in onHideCustomView to tell the WebView that
    // fullscreen has ended.
    private WebChromeClient.CustomViewCallback mViewVideoCallback;

    // Set in onAttach and used as the Context for toasts, animations, adapters and Intents.
    private Activity mActivity;

    // Both casts throw ClassCastException if the host does not implement FullScreenCallback.
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = (Activity) context;
        mFullCallback = (FullScreenCallback) mActivity;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    // Loads the dropdown and mask animations before inflating. mDropdownListener is a field
    // initializer, so it already exists when it is attached here.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        /*
         * 初始化动画效果
		 */
        mAnimationDown = AnimationUtils.loadAnimation(mActivity, R.anim.push_down);
        mAnimationUp = AnimationUtils.loadAnimation(mActivity, R.anim.push_up);
        mAnimationFadeIn = AnimationUtils.loadAnimation(mActivity, android.R.anim.fade_in);
        mAnimationFadeIn.setDuration(DURATION_ANIMATION);
        mAnimationFadeOut = AnimationUtils.loadAnimation(mActivity, android.R.anim.fade_out);
        mAnimationFadeOut.setDuration(DURATION_ANIMATION);
        mAnimationDown.setAnimationListener(mDropdownListener);
        mAnimationUp.setAnimationListener(mDropdownListener);

        return inflater.inflate(R.layout.fragment_school, container, false);
    }

    // Expects arguments to be set. A null producer_id goes straight to doUpdateProducerPage(null),
    // which, with mProducer still null, shows the failure toast and finishes the activity.
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mHandler = new MyHandler();
        mLayoutProducer = view.findViewById(R.id.layout_producer);
        mSchoolVideo = (WebView) view.findViewById(R.id.webview_video);
        mViewVideoFull = (FrameLayout) view.findViewById(R.id.layout_video_full);
        mImageSchoolBanner = (ImageView) view.findViewById(R.id.img_banner_school);
        initVideoWebView(mSchoolVideo);

        Utils.setViewAspectRatioByWidth(mSchoolVideo, 5f, 2f);


        final String producerId = getArguments().getString("producer_id");
        if (producerId == null) {
            doUpdateProducerPage(null);
        } else {
            // Parses the producer on a background thread. mError collects any failure, and
            // doUpdateProducerPage appends its message to the toast. A null result takes the
            // failure branch there.
            new AsyncTask<Void, Void, Producer>() {
                ErrorHandler mError = new ErrorHandler();

                @Override
                protected Producer doInBackground(Void params) {

                    return Parser.parseSchoolById(producerId, Global.getInstance().getToken(), mError);
                }

                @Override
                protected void onPostExecute(Producer results) {
                    super.onPostExecute(results);
                    mProducer = results;
                    // Runs the whole page setup with the loaded producer. The host's loading
                    // dialog is dismissed only after that.
                    doUpdateProducerPage(mError);
                    ((SchoolActivity) mActivity).dismissDialog();
                }

            }.execute(Executors.newSingleThreadExecutor(), null);
        }

    }

    // If the same dialog instance is still added, resumed or being removed, it is dismissed first,
    // so show is not called on a dialog that is already attached.
    private synchronized void showDialog(ProgressFragment dialog, String message,
                                         String tag) {
        if (!mIsDestroyed) {
            if (dialog.isAdded() || dialog.isResumed() || dialog.isRemoving()) {
                dialog.dismissAllowingStateLoss();
            }
            dialog.setMessage(message);
            dialog.show(getFragmentManager(), tag);
        }
    }

    // Resolves to filesDir/video/video.html. Its parent directory is the unzip target in
    // initVideoWebView.
    private File getVideoHtmlFile() {
        return new File(new File(mActivity.getFilesDir(), OUTPUTDIRECTORY), "video.html");
    }

    /**
     * 初始化视频WebView
     */
    private void initVideoWebView(WebView view) {


        //判断当app版本更新过以后是否需要重新解压

        String currentVersion = Utils.getVersion(mActivity);

        try {
            if (!Preferences.getAppVersion().equals(currentVersion) ||
                    !(getVideoHtmlFile().exists())) {
                // The version is saved only after unZip returns without throwing.
                Utils.unZip(mActivity, "video.zip", getVideoHtmlFile().getParent(), true);
                Preferences.saveAppVersion(currentVersion);
            }
        } catch (IOException e) {
            Preferences.saveAppVersion("");
            e.printStackTrace();
        }

        WebSettings wSet = view.getSettings();
        // JavaScript is required for the initVideo and pause calls. File access is required to
        // load the file URL of video.html.
        wSet.setJavaScriptEnabled(true);  //设置WebView支持JavaScript
        wSet.setBuiltInZoomControls(true);
        wSet.setUseWideViewPort(true);
        wSet.setAllowFileAccess(true);
        wSet.setSupportZoom(true);
        wSet.setLoadWithOverviewMode(true);
        view.setHapticFeedbackEnabled(false);
        wSet.setSaveFormData(false);
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();
        view.buildLayer();
        wSet.setSupportMultipleWindows(true);
        view.setSaveEnabled(false);


        // The page is loaded only when the producer has a video, so mProducer is set by the time
        // onPageFinished calls initVideoUrl.
        view.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                initVideoUrl();


            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {

                // Load errors are only logged. The banner image is not brought back here.
                Logger.i("zxxtag", "webview onReceivedError code: " + error.toString());
            }


        });
        // Handles fullscreen video. See MyWebChromeClient.
        view.setWebChromeClient(new MyWebChromeClient() {

        });



    }

    // Builds a JSON object with the keys Video, Poster and TITLE and calls initVideo with it
    // inside the page. For example, an mVideo of "a.mp4" becomes sSchoolVideoBase + "a.mp4". A
    // JSONException is logged, and the call still goes ahead with the keys added so far.
    // Afterwards the WebView replaces the banner.
    private void initVideoUrl() {
        JSONObject json = new JSONObject();

        try {
            json.put("Video", ServerInfo.sSchoolVideoBase + mProducer.mVideo);
            json.put("Poster", ServerInfo.sSchoolBannerBase + mProducer.mBannerId);
            json.put("TITLE", mProducer.mName);

        } catch (JSONException e) {
            e.printStackTrace();
        }


        String html = "initVideo(" + json.toString() + ")";
        Logger.d("HTML", "html = " + html);


        // evaluateJavascript exists only from API 19. Older devices run the same script through a
        // javascript: URL.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mSchoolVideo.evaluateJavascript(html, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    Logger.i("zxxtag", "onReceiveValue  s:" + s);
                }
            });

        } else {
            mSchoolVideo.loadUrl("javascript:" + html);
        }
        mSchoolVideo.setVisibility(View.VISIBLE);
        mImageSchoolBanner.setVisibility(View.GONE);
    }

    // Public, so callers outside the fragment can stop playback. It calls the page's pause()
    // function, with the same API-level split as initVideoUrl.
    public void stopPlayVideo() {
        String html = "pause()";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mSchoolVideo.evaluateJavascript(html, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    Logger.i("zxxtag", "onReceiveValue  s:" + s);
                }
            });

        } else {
            mSchoolVideo.loadUrl("javascript:" + html);
        }
    }


    // Picks the page array and titles by registration flag: the four-page set for organization or
    // abnormal producers, and the two-page set for personal ones. Each title array needs at least
    // as many entries as its fragment array.
    private class Adapter extends FragmentStatePagerAdapter {
        Fragment[] mFragments;
        String[] mTitle = null;

        Adapter(FragmentManager fm) {
            super(fm);
            if (mProducer.mRegisterFlag == Producer.REGISTER_ORGANIZATION || mProducer.mRegisterFlag == Producer.REGISTER_ABNORMAL) {
                mTitle = getResources().getStringArray(
                        R.array.array_school_category);
                mFragments = SchoolFragment.this.mFragments;
            } else if (mProducer.mRegisterFlag == Producer.REGISTER_PERSONAL) {
                mFragments = mTeacherFragments;
                mTitle = getResources().getStringArray(
                        R.array.array_teacher_category);
            }

        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTitle[position];
        }

        /**
         * Returns the fragment already built by setFramentsByProducer rather than creating one.
         */
        @Override
        public Fragment getItem(int position) {
            return mFragments[position];
        }

        @Override
        public int getCount() {
            return mFragments.length;
        }


    }

    // With no producer, shows a failure toast (plus the error message when a handler is given),
    // finishes the activity and shows the banner. Otherwise it picks video or banner, builds the
    // pages, wires search, follow, header and tabs, then loads the subject list in the background.
    private void doUpdateProducerPage(ErrorHandler errorHandler) {
        if (mProducer == null) {
            if (errorHandler == null) {
                Utils.toast(mActivity, CourseApplication.getContext().getString(R.string.str_load_school_info_fail));
            } else {
                Utils.toast(mActivity, CourseApplication.getContext().
                        getString(R.string.str_load_school_info_fail) + errorHandler.getMessage());
            }

            if (mActivity != null) {
                mActivity.finish();
            }
            mSchoolVideo.setVisibility(View.GONE);
            mImageSchoolBanner.setVisibility(View.VISIBLE);
            Utils.setViewAspectRatioByWidth(mImageSchoolBanner, 5f, 2f);
        } else {
            // A null or empty video name shows the banner. Otherwise the local HTML loads, and its
            // onPageFinished leads to initVideoUrl.
            if (mProducer.mVideo == null || mProducer.mVideo.equals("")) {
                mSchoolVideo.setVisibility(View.GONE);
                mImageSchoolBanner.setVisibility(View.VISIBLE);
                Utils.setViewAspectRatioByWidth(mImageSchoolBanner, 5f, 2f);

            } else {
                mSchoolVideo.loadUrl(Uri.fromFile(getVideoHtmlFile()).toString());
            }


            // Must run before setFilterAndTab, whose Adapter reads the fragment arrays filled
            // here.
            setFramentsByProducer();
            View view = getView();
            if (view == null) {
                Utils.toast(mActivity, "....");
            } else {

                mLayoutProducer.setVisibility(View.VISIBLE);

                // The search box belongs to the activity layout, so it is looked up through
                // mActivity. The producer id is passed so the search can use it.
                mActivity.findViewById(R.id.edit_search).setOnClickListener(v -> {
                    Intent intent = new Intent(mActivity, SearchActivity.class);
                    intent.putExtra("producer_id", mProducer.mProducerId);
                    startActivity(intent);
                });
                // setDataWithProducer assigns mTabs, so it must stay ahead of setFilterAndTab.
                setCollect(view);
                setDataWithProducer(view);
                setFilterAndTab(view);
                //读取列表数据
                new AsyncTask<Void, Void, List<SchoolSubject>>() {
                    @Override
                    protected List<SchoolSubject> doInBackground(Void params) {

                        return Parser.parseSchoolSubject(mProducer.mProducerId, ErrorHandler.getDefault());
                    }

                    @Override
                    protected void onPostExecute(List<SchoolSubject> results) {
                        super.onPostExecute(results);
                        android.os.Message msg = mHandler.obtainMessage(
                                MSG_UPDATE_SCHOOL_SUBJECT);
                        msg.obj = results;
                        msg.sendToTarget();
                    }
                }.execute(Executors.newSingleThreadExecutor(), null);
            }
        }
    }

    // Wires the filter button to toggle the dropdown, installs the mask behaviour, attaches the
    // pager to mTabs, and shows the filter bar only where it applies.
    private void setFilterAndTab(View view) {

        final View filterLayout = view.findViewById(R.id.layout_subject_filter_container);
        final View filter = view.findViewById(R.id.layout_subject_filter);
        // A fade-in starts on the bottom mask first. On collapse, collapse's fadeOutView then
        // replaces it with a fade-out on the same view.
        filter.setOnClickListener(v -> {
            fadeInView(mMaskBottom);
            if (mIsInSelecting) {
                collapse();
            } else {
                expand();
            }
        });
        setFilterMask(view);
        final ViewPager pager = (ViewPager) view.findViewById(R.id.viewpager_school);
        pager.setAdapter(new Adapter(getChildFragmentManager()));
        mTabs.setViewPager(pager);
        //点击事件
        mTabs.setOnSegmentChangedListener((tabs, selectedIndex) -> {
            pager.setCurrentItem(selectedIndex);
            if (selectedIndex == INDEX_SUBJECT) {

                if (mProducer.mRegisterFlag == Producer.REGISTER_ORGANIZATION) {
                    filterLayout.setVisibility(View.VISIBLE);
                } else {
                    filterLayout.setVisibility(View.GONE);
                }
            } else {
                filterLayout.setVisibility(View.GONE);
            }
        });
    }


    // Organization and abnormal producers get all courses (subject filter "0"), a subject page
    // (filter null until a subject is chosen), a teacher list and latest courses. Personal
    // producers get all courses plus an introduction page.
    private void setFramentsByProducer() {
        if (mProducer.mRegisterFlag == Producer.REGISTER_ORGANIZATION || mProducer.mRegisterFlag == Producer.REGISTER_ABNORMAL) {

            mFragments[INDEX_ALL_COURSE] = CourseListFragment
                    .newInstance(CourseInfo.TYPE_SCHOOL_SUBJECT);
            ((CourseListFragment) mFragments[INDEX_ALL_COURSE])
                    .setTypeSpecifiedData(String.valueOf(mProducer.mProducerId), "0");
            mFragments[INDEX_SUBJECT] = CourseListFragment
                    .newInstance(CourseInfo.TYPE_SCHOOL_SUBJECT);
            ((CourseListFragment) mFragments[INDEX_SUBJECT])
                    .setTypeSpecifiedData(String.valueOf(mProducer.mProducerId), null);

            mFragments[INDEX_TEACHER] = new SchoolListFragment();

            ((SchoolListFragment) mFragments[INDEX_TEACHER]).setTypeData(SchoolListFragment.TYPE_TEACHER_LIST, String.valueOf(mProducer.mProducerId));

            mFragments[INDEX_LATEST] = CourseListFragment
                    .newInstance(CourseInfo.TYPE_SCHOOL_LATEST);
            ((CourseListFragment) mFragments[INDEX_LATEST])
                    .setTypeSpecifiedData(String.valueOf(mProducer.mProducerId), null);

        } else if (mProducer.mRegisterFlag == Producer.REGISTER_PERSONAL) {
            mTeacherFragments[INDEX_ALL] = CourseListFragment
                    .newInstance(CourseInfo.TYPE_SCHOOL_SUBJECT);
            ((CourseListFragment) mTeacherFragments[INDEX_ALL])
                    .setTypeSpecifiedData(String.valueOf(mProducer.mProducerId), "0");

            mTeacherFragments[INDEX_INTRODUCTION] = new TeacherIntroductionFragment();

            ((TeacherIntroductionFragment) mTeacherFragments[INDEX_INTRODUCTION]).setProducer(mProducer.mProducerId);
        }
    }

    // Fills the name, like count, address, logo and banner. The banner view is looked up again
    // here, and both images load through Glide with the memory cache skipped.
    private void setDataWithProducer(View view) {

        TextView textSchoolName = (TextView) view.findViewById(R.id.tv_school_name);
        TextView textLikeCount = (TextView) view.findViewById(R.id.tv_like_count);
        TextView textLocation = (TextView) view.findViewById(R.id.tv_location);
        ImageView imageSchoolLogo = (ImageView) view.findViewById(R.id.img_producer);
        mImageSchoolBanner = (ImageView) view.findViewById(R.id.img_banner_school);
        mTabs = (PagerTabs) view.findViewById(R.id.pagertabs_segment);

        textSchoolName.setText(mProducer.mName);
        textLikeCount.setText(String.format(getString(R.string.str_collect_times), mProducer.mLikeCount));
        textLocation.setText(String.format(getString(R.string.str_location_colon), mProducer.mAddress));

        Glide.with(mActivity.getApplicationContext())
                .load(ServerInfo.sSchoolLogoBase + mProducer.mAvatarId)
                .placeholder(R.drawable.course_default_square).crossFade().
                skipMemoryCache(true).into(imageSchoolLogo);

        Glide.with(mActivity.getApplicationContext())
                .load(ServerInfo.sSchoolBannerBase + mProducer.mBannerId)
                .placeholder(R.drawable.banner_default).crossFade().
                skipMemoryCache(true).into(mImageSchoolBanner);


    }

    // Sets up the dropdown, the top and bottom masks, and how subject selection re-targets the
    // subject page.
    private void setFilterMask(View view) {
        mTextFilter = (TextView) view.findViewById(R.id.tv_subject_filter);
        mDropdown = (ListView) view.findViewById(R.id.list_dropdown);
        // On the first pre-draw, caps the dropdown at BASE_DROPDOWN_HEIGHT converted by
        // Utils.getDip. For example, a list taller than the cap is set to the capped height. The
        // listener then removes itself, and returning false skips that frame so the next one uses
        // the new height.
        mDropdown.getViewTreeObserver()
                .addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {

                        if (mDropdown.getHeight() > Utils.getDip(getResources(),
                                BASE_DROPDOWN_HEIGHT)) {
                            android.view.ViewGroup.LayoutParams lp = mDropdown.getLayoutParams();
                            lp.height = Utils.getDip(getResources(),
                                    BASE_DROPDOWN_HEIGHT);
                            mDropdown.setLayoutParams(lp);
                        }
                        mDropdown.getViewTreeObserver().removeOnPreDrawListener(this);
                        return false;
                    }
                });
        mDropdown.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Shows the chosen subject and, for organization producers, points the subject page at
        // that subject's id, then collapses.
        mDropdown.setOnItemClickListener((parent, itemView, position, id) -> {
            mTextFilter.setText(mAdapter.getItem(position).toString());
            if (mProducer.mRegisterFlag == Producer.REGISTER_ORGANIZATION) {
                ((CourseListFragment) mFragments[SchoolFragment.INDEX_SUBJECT])
                        .setTypeSpecifiedData(mProducer.mProducerId,
                                mAdapter.getItem(position).mId);

            }
            collapse();
        });
        mMaskTop = view.findViewById(R.id.view_mask_top);
        // Stretches the top mask to its parent's full height once, on the first pre-draw, using
        // the same skip-one-frame pattern.
        mMaskTop.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        ViewGroup parents = (ViewGroup) mMaskTop.getParent();
                        android.view.ViewGroup.LayoutParams lp = mMaskTop.getLayoutParams();
                        lp.height = parents.getHeight();
                        mMaskTop.setLayoutParams(lp);
                        mMaskTop.getViewTreeObserver().removeOnPreDrawListener(this);
                        return false;
                    }
                });
        // A tap on either mask collapses the dropdown and fades the bottom mask out.
        mMaskTop.setOnClickListener(v -> {
            collapse();
            fadeOutView(mMaskBottom);
        });

        mMaskBottom = view.findViewById(R.id.view_mask_bottom);
        mMaskBottom.setOnClickListener(v -> {
            collapse();
            fadeOutView(mMaskBottom);
        });
    }


    // Drawable level 1 shows the followed state and level 0 shows not followed.
    // OnSingleClickListener sends taps to onCollect.
    private void setCollect(View view) {
        mImgCollect = (ImageView) view.findViewById(R.id.img_collect);

        mImgCollect.setVisibility(View.VISIBLE);
        if (mProducer.mIsFollow) {
            mImgCollect.getDrawable().setLevel(1);
        } else {
            mImgCollect.getDrawable().setLevel(0);
        }
        mImgCollect.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void onSingleClick(View v) {
                onCollect();
            }
        });
    }

    // Sends users who are not logged in to LoginActivity. Otherwise it sends unfollow or follow
    // depending on mIsFollow. On success the flag flips and MSG_UPDATE_COLLECT refreshes the icon.
    // On failure a toast shows the error message.
    private void onCollect() {
        if (Global.getInstance().isLogin()) {
            if (mProducer.mIsFollow) {
                // A new unfollow request starts only if none exists yet or the previous one has
                // finished.
                if (mUnSelectAsyncTask == null || !mUnSelectAsyncTask.isRunning()) {
                    mUnSelectAsyncTask = new AsyncTask<Void, Void, ErrorHandler>() {
                        @Override
                        protected ErrorHandler doInBackground(Void params) {
                            ErrorHandler errorHandler = new ErrorHandler();
                            Parser.uncollectSchool(mProducer.mProducerId, Global.getInstance().getToken(), errorHandler);
                            return errorHandler;
                        }

                        @Override
                        protected void onPostExecute(ErrorHandler results) {
                            super.onPostExecute(results);
                            if (results.success()) {
                                Utils.toast(mActivity, CourseApplication.getContext().
                                        getString(R.string.str_cancel_collect_success));
                                mProducer.mIsFollow = false;
                                Message msg = mHandler.obtainMessage(MSG_UPDATE_COLLECT);
                                msg.sendToTarget();

                            } else {
                                Utils.toast(mActivity, CourseApplication.getContext().
                                        getString(R.string.str_cancel_collect_fail) + results.getMessage());
                            }
                        }


                    };
                    mUnSelectAsyncTask.execute(Executors.newSingleThreadExecutor(), null);

                }
            } else {
                // The same guard applies to follow requests, using their own task field.
                if (mSelectAsyncTask == null || !mSelectAsyncTask.isRunning()) {
                    mSelectAsyncTask = new AsyncTask<Void, Void, ErrorHandler>() {

                        @Override
                        protected ErrorHandler doInBackground(Void params) {
                            ErrorHandler errorHandler = new ErrorHandler();
                            Parser.collectSchool(mProducer.mProducerId,
                                    Global.getInstance().getToken(), errorHandler);
                            return errorHandler;
                        }

                        @Override
                        protected void onPostExecute(ErrorHandler results) {
                            super.onPostExecute(results);
                            if (results.success()) {
                                Utils.toast(mActivity, CourseApplication.getContext().
                                        getString(R.string.str_collect_success));
                                mProducer.mIsFollow = true;
                                Message msg = mHandler.obtainMessage(MSG_UPDATE_COLLECT);
                                msg.sendToTarget();
                            } else {
                                Utils.toast(mActivity, CourseApplication.getContext().
                                        getString(R.string.str_collect_fail) + results.getMessage());
                            }
                        }

                    };
                    mSelectAsyncTask.execute(Executors.newSingleThreadExecutor(), null);
                }
            }
        } else {
            startActivity(new Intent(mActivity, LoginActivity.class));
        }

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        mIsDestroyed = true;
    }

    // Slides the dropdown down. mDropdownListener makes it visible and sets mIsInSelecting.
    private void expand() {
        mDropdown.startAnimation(mAnimationDown);
        fadeInView(mMaskBottom);
    }

    // Slides the dropdown up. mDropdownListener clears mIsInSelecting at the start and hides the
    // list at the end.
    private void collapse() {
        mDropdown.startAnimation(mAnimationUp);
        fadeOutView(mMaskBottom);

    }

    // The listener is replaced on each call because the fade animation object is shared. Both
    // masks stay hidden while fading in, then become visible and clickable at the end.
    private void fadeInView(View view) {

        mAnimationFadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mMaskBottom.setVisibility(View.INVISIBLE);
                mMaskTop.setVisibility(View.GONE);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mMaskBottom.setVisibility(View.VISIBLE);
                mMaskBottom.setClickable(true);
                mMaskTop.setVisibility(View.VISIBLE);
                mMaskTop.setClickable(true);
            }
        });
        view.startAnimation(mAnimationFadeIn);
    }

    // Shows both masks while fading out, then hides the bottom one as INVISIBLE and the top one as
    // GONE.
    private void fadeOutView(View view) {
        mAnimationFadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mMaskBottom.setVisibility(View.VISIBLE);
                mMaskTop.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mMaskBottom.setVisibility(View.INVISIBLE);
                mMaskTop.setVisibility(View.GONE);
            }
        });
        view.startAnimation(mAnimationFadeOut);

    }

    // Tells the down and up animations apart by identity. mIsInSelecting changes when an animation
    // starts, so a tap during the slide already sees the new state.
    private Animation.AnimationListener mDropdownListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            if (animation == mAnimationDown) {
                mMaskBottom.setVisibility(View.VISIBLE);
                mDropdown.setVisibility(View.VISIBLE);
                mIsInSelecting = true;
            } else if (animation == mAnimationUp) {
                mIsInSelecting = false;
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (animation == mAnimationUp) {
                mMaskBottom.setVisibility(View.GONE);
                mDropdown.setVisibility(View.INVISIBLE);
            }
        }
    };

    // Runs each update on the main thread's Looper, because the Handler is created in
    // onViewCreated.
    @SuppressLint("HandlerLeak")
    class MyHandler extends Handler {

        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_UPDATE_SCHOOL_SUBJECT:
                    @SuppressWarnings("unchecked")
                    List<SchoolSubject> results = (List<SchoolSubject>) msg.obj;
                    // With subjects, fills the dropdown and selects the first one. For
                    // organization producers it also sets the subject page's filter. For personal
                    // producers it re-sets the producer on the introduction page.
                    if (results != null && results.size() > 0) {
                        if (mActivity != null) {
                            mAdapter = new ArrayAdapter<SchoolSubject>(
                                    mActivity, R.layout.select_list_item_simple,
                                    results);
                            Logger.d("TAG", mAdapter.toString());
                            Logger.d("TAG", results.toString());
                            mDropdown.setAdapter(mAdapter);
                            mTextFilter.setText(results.get(0).toString());
                            mDropdown.setItemChecked(0, true);
                            if (mProducer.mRegisterFlag == Producer.REGISTER_ORGANIZATION) {
                                ((CourseListFragment) mFragments[INDEX_SUBJECT])
                                        .setTypeSpecifiedData(mProducer.mProducerId,
                                                results.get(0).mId);
                            } else if (mProducer.mRegisterFlag == Producer.REGISTER_PERSONAL) {
                                ((TeacherIntroductionFragment) mTeacherFragments[INDEX_INTRODUCTION])
                                        .setProducer(mProducer.mProducerId);
                            }
                        }
                    } else {
                        // With no subjects, a single default SchoolSubject (id "-1" and the
                        // empty-subject text) fills the list.
                        mAdapter = new ArrayAdapter<SchoolSubject>(mActivity,
                                R.layout.select_list_item_simple,
                                new SchoolSubject[]{new SchoolSubject()});
                        mDropdown.setAdapter(mAdapter);
                    }
                    break;
                // Mirrors mProducer.mIsFollow onto the collect icon's drawable level, as in
                // setCollect.
                case MSG_UPDATE_COLLECT:
                    if (mProducer.mIsFollow) {
                        mImgCollect.getDrawable().setLevel(1);
                    } else {
                        mImgCollect.getDrawable().setLevel(0);
                    }
                    break;
                default:
                    break;
            }
        }

    }

    // Returns true only when back was used to close an open dropdown, so the caller can skip its
    // own handling.
    public boolean onBackPressed() {
        boolean result = false;

        if (mIsInSelecting) {
            collapse();
            result = true;
        }
        return result;
    }

    // Closes an open dropdown so it is not left expanded when the fragment returns.
    @Override
    public void onPause() {
        super.onPause();
        if(mIsInSelecting) {
            collapse();
        }
    }

    // Gson maps the JSON fields id and subject onto this class. The field defaults apply when
    // those fields are absent and also to the placeholder entry. toString is the text the
    // ArrayAdapter and filter label show.
    public static final class SchoolSubject {
        @SerializedName("id")
        public String mId = "-1";
        @SerializedName("subject")
        public String mSubject = CourseApplication.sAppInstance.getString(R.string.str_subject_empty);

        @Override
        public String toString() {
            return mSubject != null ? mSubject : "";
        }
    }

    // On enter, switches to landscape and hides the WebView. If a fullscreen view is already
    // shown, the new one is dismissed at once. Otherwise it is added to mViewVideoFull and the
    // host is notified.
    class MyWebChromeClient extends WebChromeClient {
        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            super.onShowCustomView(view, callback);
            mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            mSchoolVideo.setVisibility(View.INVISIBLE);
            if (mVideoView != null) {
                callback.onCustomViewHidden();
                return;
            }
            mVideoView = view;

            mViewVideoFull.addView(mVideoView);
            mViewVideoCallback = callback;
            mFullCallback.onFull(true);
            mViewVideoFull.setVisibility(View.VISIBLE);

        }

        /**
         * Undoes fullscreen only if a view is active: restores portrait, removes the view,
         * notifies the host, calls the stored callback and shows the WebView again.
         */
        @Override
        public void onHideCustomView() {

            super.onHideCustomView();
            if (mVideoView != null) {
                mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                mViewVideoFull.setVisibility(View.GONE);
                mViewVideoFull.removeView(mVideoView);
                mVideoView = null;
                mFullCallback.onFull(false);
                mViewVideoFull.setVisibility(View.GONE);
                mViewVideoCallback.onCustomViewHidden();
                mSchoolVideo.setVisibility(View.VISIBLE);
            }


        }
    }

}
