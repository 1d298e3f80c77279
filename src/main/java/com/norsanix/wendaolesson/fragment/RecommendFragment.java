/*
 * Shows the recommended-course screen: a pull-to-refresh list whose header holds a banner, a
 * search box, shortcut areas and tabs, with each tab showing one named set of courses. When the
 * view is created it either restores banners, course sets and the selected tab from saved state,
 * or reads cached banners and recommended courses from the local database, and then asks the list
 * to refresh. loadFromServer fetches banners and course sets on a shared thread pool, writes them
 * back to the database and passes the courses to setupCourseData. On phones setupCourseData fills
 * the tabs and shows the selected set; on tablets it lists every set under a section header.
 * mCourseSet, mCourseData and mTabNum are shared by tab switching, loading and state saving.
 */
package com.norsanix.wendaolesson.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.activities.AbsBaseActivity;
import com.norsanix.wendaolesson.activities.CourseDetailActivity;
import com.norsanix.wendaolesson.activities.GoodSchoolActivity;
import com.norsanix.wendaolesson.activities.HotCourseActivity;
import com.norsanix.wendaolesson.activities.LatestCourseActivity;
import com.norsanix.wendaolesson.activities.LikeCourseActivity;
import com.norsanix.wendaolesson.activities.LoginActivity;
import com.norsanix.wendaolesson.activities.MostCommentsCourseActivity;
import com.norsanix.wendaolesson.activities.PointsMallActivity;
import com.norsanix.wendaolesson.activities.SearchActivity;
import com.norsanix.wendaolesson.database.DbHelper;
import com.norsanix.wendaolesson.model.Advertise;
import com.norsanix.wendaolesson.model.CourseInfo;
import com.norsanix.wendaolesson.model.ErrorHandler;
import com.norsanix.wendaolesson.model.Global;
import com.norsanix.wendaolesson.model.Parser;
import com.norsanix.wendaolesson.model.ServerInfo;
import com.norsanix.wendaolesson.task.AsyncTask;
import com.norsanix.wendaolesson.utils.Logger;
import com.norsanix.wendaolesson.utils.Measure;
import com.norsanix.wendaolesson.utils.Utils;
import com.norsanix.wendaolesson.views.CourseListAdapter;
import com.norsanix.wendaolesson.views.OnSingleClickListener;
import com.norsanix.wendaolesson.views.PagerListView;
import com.norsanix.wendaolesson.views.PagerTabs;
import com.norsanix.wendaolesson.views.banner.BannerWrapper;
import com.norsanix.wendaolesson.vip.BuyVipActivity;
import com.norsanix.wendaolesson.vip.VipActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Holds the views, the two running server tasks and the loaded course sets; mActivity is set in
 * onAttach and used for every intent, inflation and database call.
 */
public class RecommendFragment extends AbsBaseFragment {

    /**
     * Tabs inside the list header; stays null until onViewCreated runs, which is why
     * onSaveInstanceState checks it.
     */
    private PagerTabs mPagerSegment;
    private PagerListView mListView;
    /**
     * Kept so that each new loadFromServer call can cancel the previous course request if it is
     * still running.
     */
    private AsyncTask mRecommendTask;
    /**
     * Kept so that each new loadFromServer call can cancel the previous banner request if it is
     * still running.
     */
    private AsyncTask mBannerTask;
    private BannerWrapper mAdView;
    private LinearLayout mEmptyView;
    private View mNoNetworkView;
    private Activity mActivity;
    private CourseListAdapter mAdapter;
    /**
     * Screen Y of the list's top edge, measured in the first pre-draw pass of initListView and
     * used to place the empty view.
     */
    private int mStartY;
    /**
     * List height from that same first pre-draw pass; the empty view is sized so that it ends at
     * this height.
     */
    private int mListHeight;
    /**
     * Cached tab height; 0 means it has not been measured yet, so setEmptyView measures and
     * positions the empty view again.
     */
    private int mTabHeight;

    /**
     * Static, so the five threads are shared by every instance of this fragment and are never shut
     * down here.
     */
    private static final ExecutorService sExecutor = Executors.newFixedThreadPool(5);
    /**
     * Index into mCourseSet of the set being shown; setupCourseData lowers it when fewer sets
     * exist.
     */
    private int mTabNum = TAB_SELECTED_HIGH_SCHOOL;
    /**
     * Course list of the selected set, which is the list handed to the adapter on phones.
     */
    private List<CourseInfo> mCourseData = null;
    /**
     * Sets in the order they were loaded; on phones tab i shows element i.
     */
    private List<CourseSet> mCourseSet;

    /**
     * These keys are only ever used through the constants, so each string just needs to differ
     * from the other two.
     */
    private static final String KEY_ADVERTISE_DATA = "selected_index";
    private static final String KEY_COURSE_LIST = "course_list";
    private static final String KEY_PAGE_SELECT_INDEX = "advertise_data";
    /**
     * Default tab index, i.e. the third set when at least three exist.
     */
    private static final int TAB_SELECTED_HIGH_SCHOOL = 2;

    /** 需要跳转指定界面的Item的ID集合 */
    @SuppressLint("UseSparseArrays")
    private static final HashMap<Integer, Class<? extends Activity>> ACTIVITY_MAP = new HashMap<>(5);
    static {
        // Maps a clicked header view id to the activity mInternalClick opens for it.
        ACTIVITY_MAP.put(R.id.layout_hot_course, HotCourseActivity.class);
        ACTIVITY_MAP.put(R.id.layout_good_school, GoodSchoolActivity.class);
        ACTIVITY_MAP.put(R.id.layout_be_member, VipActivity.class);
        ACTIVITY_MAP.put(R.id.layout_most_comments_course, MostCommentsCourseActivity.class);
        ACTIVITY_MAP.put(R.id.layout_latest_course, LatestCourseActivity.class);
        ACTIVITY_MAP.put(R.id.layout_points_mall, PointsMallActivity.class);
        ACTIVITY_MAP.put(R.id.layout_you_like, LikeCourseActivity.class);
    }

    /**
     * Returns true as soon as any network reports CONNECTED; a null context, a missing
     * connectivity service or a null network array all give false.
     */
    public static boolean isNetworkAvailable(Context context) {
        boolean result = false;

        if (context != null) {
            ConnectivityManager m = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (m == null) {
                Logger.i("NetWorkState", "Unavailabel");
            } else {
                NetworkInfo[] info = m.getAllNetworkInfo();
                if (info != null) {
                    for (NetworkInfo anInfo : info) {
                        if (anInfo.getState() == NetworkInfo.State.CONNECTED) {
                            Logger.i("NetWorkState", "Availabel");
                            result = true;
                            break;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Requires the host context to be an Activity, because the cast throws otherwise.
     */
    @Override
    public void onAttach(Context activity) {
        Logger.d("###", "onAttach");
        super.onAttach(activity);
        mActivity = (Activity) activity;
    }

    /**
     * Inflates with mActivity rather than the passed inflater and leaves attaching to the fragment
     * manager; Measure logs how long inflation took.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.d("###", "onCreateView");
        Measure s = Measure.start();
        View view = LayoutInflater.from(mActivity).inflate(R.layout.fragment_recommend, container, false);
        s.endAndLog("onCreateView");
        return view;
    }

    @Override
    public void onPause() {
        Logger.d("###", "onPause");
        super.onPause();
    }

    /**
     * Saves the course sets, banner data and selected tab so that onViewCreated can rebuild the
     * screen without waiting for the database.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        Logger.d("###", "onSaveInstanceState");
        super.onSaveInstanceState(outState);

        // 设置ClassLoader，以反序列化Parcelable对象
        outState.setClassLoader(CourseSet.class.getClassLoader());
        
        // A null adapter means initListView never ran, so null is stored and setupCourseData later
        // ignores it on restore.
        outState.putParcelableArrayList(KEY_COURSE_LIST, mAdapter == null ? null : (ArrayList<? extends Parcelable>) mCourseSet);
        outState.putParcelableArrayList(KEY_ADVERTISE_DATA, (ArrayList<? extends Parcelable>) mAdView.getAdvertiseData());
        if (mPagerSegment != null) {
            outState.putInt(KEY_PAGE_SELECT_INDEX, mPagerSegment.getSelectedIndex());
        }
    }

    /**
     * 绑定界面点击事件
     * @param headerView 抬头容器
     */
    private void bindHeaderClickEvent(View headerView) {
        // 绑定要编程控制显示情况的区域
        View commentView = headerView.findViewById(R.id.layout_most_comments_course);
        View likeView = headerView.findViewById(R.id.layout_you_like);
        View vipView = headerView.findViewById(R.id.layout_be_member);
        View mallView = headerView.findViewById(R.id.layout_points_mall);
        
        // 显示或隐藏VIP和特权专区
        if (ServerInfo.sIsSpecialVersion) {
            // Only one pair of areas is shown: comments and you-like when sIsSpecialVersion is
            // set, otherwise VIP and points mall.
            commentView.setVisibility(View.VISIBLE);
            likeView.setVisibility(View.VISIBLE);
            vipView.setVisibility(View.GONE);
            mallView.setVisibility(View.GONE);
            
            commentView.setOnClickListener(mInternalClick);
            likeView.setOnClickListener(mInternalClick);
        } else {
            commentView.setVisibility(View.GONE);
            likeView.setVisibility(View.GONE);
            vipView.setVisibility(View.VISIBLE);
            mallView.setVisibility(View.VISIBLE);
            
            // VIP点击事件需要验证登录和购买状态来跳转，不使用通用处理
            vipView.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    // Not logged in opens login; logged in with VIP data whose isLost() is true
                    // opens VipActivity; any other case opens BuyVipActivity.
                    if(!Global.getInstance().isLogin())
                    {
                        startActivity(new Intent(mActivity,LoginActivity.class));
                    }
                    else
                    {
                        // Only getData() is null-checked, so getUser() and getVipInfo() must be
                        // non-null whenever isLogin() is true.
                        if (Global.getInstance().getUser().getVipInfo().getData() != null
                            && Global.getInstance().getUser().getVipInfo().getData().isLost()) {
                            startActivity(new Intent(mActivity,VipActivity.class));
                        }
                        else
                        {
                            startActivity(new Intent(mActivity,BuyVipActivity.class));
                        }
                    }
                }
            });
            mallView.setOnClickListener(mInternalClick);
        }
        
        // 绑定通用的界面跳转事件
        headerView.findViewById(R.id.layout_hot_course).setOnClickListener(mInternalClick);
        headerView.findViewById(R.id.layout_good_school).setOnClickListener(mInternalClick);
        // 绑定最新课程跳转事件
        headerView.findViewById(R.id.layout_latest_course).setOnClickListener(mInternalClick);
    }

    /**
     * Opens the activity that ACTIVITY_MAP lists for the clicked view's id; ids missing from the
     * map do nothing.
     */
    private View.OnClickListener mInternalClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (ACTIVITY_MAP.containsKey(id)) {
                startActivity(new Intent(mActivity, ACTIVITY_MAP.get(id)));
            }
        }
    };

    /**
     * The header must be inflated before mPagerSegment and mAdView can be looked up in it, and
     * both must exist before setupCourseData or loadFromServer run.
     */
    @SuppressLint("InflateParams")
    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        Logger.d("###", "onViewCreated");
        super.onViewCreated(view, savedInstanceState);

        // Every lookup below depends on the root view, so nothing is set up when getView() returns
        // null.
        if (null != this.getView()) {
            mListView = (PagerListView) this.getView().findViewById(R.id.pagerlist_course);
            mEmptyView = (LinearLayout) view.findViewById(R.id.layout_empty_view);
            // Pull-to-refresh reloads both the banners and the course sets from the server.
            mListView.setOnRefreshListener(RecommendFragment.this::loadFromServer);

            mListView.setFooterNeeded(false);


            mNoNetworkView = getView().findViewById(R.id.layout_no_network);

            // Sets the first network state; loadFromServer repeats this check and also hides the
            // list when there is no connection.
            if (!isNetworkAvailable(mActivity)) {
                mNoNetworkView.setVisibility(View.VISIBLE);
            } else {
                mNoNetworkView.setVisibility(View.GONE);
            }

            ImageButton imageButtonReload = (ImageButton) this.getView().findViewById(R.id.image_button_reload);
            imageButtonReload.setOnClickListener(mBtnReloadClickLister);

            // 初始化抬头
            View headerView = LayoutInflater.from(mActivity).inflate(R.layout.fragment_recommend_header, null);
            
            
            // Click handlers and the search box are bound before the header is added to the list
            // and before the adapter is created.
            bindHeaderClickEvent(headerView);
            initSearch(headerView);
            mListView.addHeaderView(headerView);
            initListView();

            // Must be assigned before the restore path below, which calls setupCourseData
            // synchronously and uses these tabs.
            mPagerSegment = (PagerTabs) headerView.findViewById(R.id.pagertabs_course);

            // 若是Pad，则隐藏页签
            if (Utils.isTablet(mActivity)) {
                mPagerSegment.setVisibility(View.GONE);
                mListView.setDividerHeight(0);
            } else {
                // Tablets show every set at once, so only phones listen for tab changes.
                mPagerSegment
                        .setOnSegmentChangedListener((tabs, selectedIndex) -> {
                            // Indices past the loaded sets are ignored; a valid one updates
                            // mTabNum so that saving state and the next refresh keep this tab.
                            if (mCourseSet != null && mCourseSet.size() > selectedIndex) {
                                mTabNum = selectedIndex;
                                mCourseData = mCourseSet.get(mTabNum).getCourseList();
                                if (mCourseData.size() == 0) {
                                    setEmptyView(true);
                                } else {
                                    setEmptyView(false);
                                }
                                mAdapter.setData(mCourseData);
                                mAdapter.notifyDataSetChanged();
                            }
                        });
            }

            mAdView = (BannerWrapper) headerView.findViewById(R.id.banner_wrapper);
            Utils.setViewAspectRatioByWidth(mAdView, 11.1f, 5);

            // 若有保存过的实例，则恢复保存的实例；否则通过本地数据库填充界面数据
            if (savedInstanceState != null) {
                // Restored data is applied synchronously, whereas the other branch fills the
                // screen later from background database reads; both branches end by calling
                // performRefresh.
                Logger.d("###", "State restored from saved instance. No need to fetch new data from server.");

                // 设置ClassLoader，以反序列化Parcelable对象
                savedInstanceState.setClassLoader(CourseSet.class.getClassLoader());
                mAdView.setupAdvertiseData(savedInstanceState
                        .<Advertise>getParcelableArrayList(KEY_ADVERTISE_DATA));
                mCourseSet = savedInstanceState.getParcelableArrayList(KEY_COURSE_LIST);
                // Bundle.getInt gives 0 when the key is absent, which happens when the tabs were
                // null at save time.
                int tabIndex = savedInstanceState.getInt(KEY_PAGE_SELECT_INDEX);
                // The saved tab is applied to mTabNum and to the segment.
                mTabNum = tabIndex;
                // setupCourseData may lower mTabNum when fewer sets were restored than the saved
                // index needs.
                setupCourseData(mCourseSet);
                mPagerSegment.setSelectedIndex(tabIndex);
                mListView.performRefresh();
            } else {
                initLoadData();
                mListView.performRefresh();
            }
        }
    }

    /**
     * 初始化搜索框
     * @param headerView 抬头
     */
    private void initSearch(View headerView) {
        // On phones the search box is found in the fragment's root view; on tablets it is found in
        // the header. Either one opens SearchActivity.
        if (!Utils.isTablet(mActivity)) {
            if (null != getView()) {
                getView().findViewById(R.id.edit_search)
                        .setOnClickListener(v1 -> {
                            Intent intent = new Intent(mActivity, SearchActivity.class);
                            startActivity(intent);
                        });
            }
        } else {
            headerView.findViewById(R.id.edit_search).setOnClickListener(v1 -> {
                Intent intent = new Intent(mActivity, SearchActivity.class);
                startActivity(intent);
            });
        }
    }

    /**
     * 初始化课程ListView
     */
    private void initListView() {
        // Created here, before any data exists, so setupCourseData and the tab listener can always
        // call setData on it.
        mAdapter = new CourseListAdapter(mActivity, CourseInfo.TYPE_RECOMMEND);
        mListView.setAdapter(mAdapter);

        // 检测第一遍渲染结束，即第一遍绘制，通过该方法可以获得当前ListView每列的宽度
        mListView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

            @Override
            public boolean onPreDraw() {
                // Records the width, height and screen top of the list once it has been laid out;
                // setEmptyView relies on these values.
                int width = mListView.getWidth();
                mListHeight = mListView.getHeight();
                int[] location = new int[2];
                mListView.getLocationOnScreen(location);
                mStartY = location[1];
                // 若为Pad，则动态设置ListView的列数
                if (Utils.isTablet(mActivity) && mActivity != null) {
                    // The column count is found by integer division, e.g. a width of 1000 and a
                    // pix of 330 give 3 columns.
                    int pix = Utils.getDip(getResources(), 220);
                    mListView.setColumnNum(width / pix);
                }

                // Removes the listener so the measurement runs once; returning false skips the
                // current frame so that the next one uses the new column count.
                mListView.getViewTreeObserver().removeOnPreDrawListener(this);

                return false;
            }
        });
        // Opens the course detail page with the item's courseId as "course_id"; clicks on an empty
        // adapter or on a null item do nothing.
        mListView.setOnItemClickListener((parent, view, position, id) -> {
            if (!mAdapter.isEmpty()) {
                Intent intent = new Intent(mActivity, CourseDetailActivity.class);
                CourseInfo course = mAdapter.getItem(position);
                if (course != null) {
                    intent.putExtra("course_id", course.courseId);
                    mActivity.startActivity(intent);
                }
            }
        });
    }

    /**
     * 从本地数据库初始化数据
     */
    private void initLoadData() {
        // Cached banners are read on a new single-thread executor and handed straight to the
        // banner view.
        new com.norsanix.wendaolesson.task.AsyncTask<Void, Void, List<Advertise>>() {
            @Override
            protected List<Advertise> doInBackground(Void params) {
                DbHelper db = DbHelper.sharedInstance(mActivity);
                return db.getAdvertiseList();
            }

            @Override
            protected void onPostExecute(List<Advertise> results) {
                super.onPostExecute(results);
                mAdView.setupAdvertiseData(results);
            }
        }.execute(Executors.newSingleThreadExecutor(), null);

        // Cached recommended courses are grouped back into sets by stageId on a second,
        // independent executor.
        new com.norsanix.wendaolesson.task.AsyncTask<Void, Void, List<CourseSet>>() {
            @Override
            protected List<CourseSet> doInBackground(Void params) {
                DbHelper db = DbHelper.sharedInstance(mActivity);
                List<CourseInfo> results = db.getCourseInfoListByType(CourseInfo.TYPE_RECOMMEND);
                // 拆分Course set集合，每个Course set含有一个名称，并将相同名称的Courses添加到一起
                // FIXME 该做法无法保证Course set被正确排序
                List<CourseSet> list = null;
                // With no cached rows the result stays null, and setupCourseData ignores a null
                // result.
                if (results != null && results.size() > 0) {
                    // 查找所有的名称，即组名
                    List<String> names = new ArrayList<>();
                    for (CourseInfo course : results) {
                        // Sets are named after their stageId and ordered by first appearance; for
                        // example, rows with stages A, B, A give sets A holding the first and
                        // third rows and B holding the second.
                        if (!names.contains(course.stageId)) {
                            names.add(course.stageId);
                        }
                    }
                    
                    list = new ArrayList<>();
                    for (String name : names) {
                        List<CourseInfo> courses = new ArrayList<>();
                        CourseSet cs = new CourseSet(name, courses);
                        for (CourseInfo course : results) {
                            // Calls equals on stageId, so every cached course needs a non-null
                            // stageId.
                            if (course.stageId.equals(name)) {
                                courses.add(course);
                            }
                        }
                        list.add(cs);
                    }
                }
                
                return list;
            }

            @Override
            protected void onPostExecute(List<CourseSet> results) {
                super.onPostExecute(results);
                // Runs on the UI thread; if the server result arrives first, this cached data then
                // replaces it on screen.
                setupCourseData(results);
            }
        }.execute(Executors.newSingleThreadExecutor(), null);
    }

    @Override
    public void onResume() {
        Logger.d("###", "onResume");
        super.onResume();
    }

    /**
     * Hides the empty view, or shows it stretched from just below the tabs to the bottom of the
     * list, measuring the tab height the first time it is needed.
     */
    private void setEmptyView(boolean isEmpty) {
        Logger.i("zxxtag", "setEmptyView() isEmpty:" + isEmpty);
        if (isEmpty) {

            // Once a nonzero tab height is cached, later calls only toggle visibility and keep the
            // layout params set earlier.
            if (mTabHeight == 0) {
                mTabHeight = mPagerSegment.getHeight();
                // A zero height here means the tabs are not laid out yet, so placement waits for
                // their next pre-draw pass.
                if (mTabHeight == 0) {
                    mPagerSegment.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

                        @Override
                        public boolean onPreDraw() {
                            // mStartY and mListHeight come from the list's pre-draw pass in
                            // initListView; both remain 0 if that pass has not run.
                            mTabHeight = mPagerSegment.getHeight();

                            int[] location = new int[2];
                            mPagerSegment.getLocationOnScreen(location);
                            int startY = location[1] + mTabHeight;
                            // The empty view's top margin plus its height always equals
                            // mListHeight, so it fills the list from just below the tabs down to
                            // the list's bottom. Example: mStartY 200, list height 1000, tab top
                            // on screen 500, tab height 80 gives startY 580, height 1000 - 380
                            // = 620 and topMargin 380, and 380 + 620 = 1000.
                            int height = mListHeight - (startY - mStartY);
                            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                                    FrameLayout.LayoutParams.MATCH_PARENT, height);
                            params.topMargin = startY - mStartY;
                            mEmptyView.setLayoutParams(params);
                            mEmptyView.setVisibility(View.VISIBLE);
                            mPagerSegment.getViewTreeObserver().removeOnPreDrawListener(this);
                            return false;
                        }
                    });
                } else {
                    // Uses the same layout as the deferred branch, computed right away because the
                    // tabs already have a height.
                    int[] location = new int[2];
                    mPagerSegment.getLocationOnScreen(location);
                    int startY = location[1] + mTabHeight;
                    int height = mListHeight - (startY - mStartY);
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT, height);
                    params.topMargin = startY - mStartY;
                    mEmptyView.setLayoutParams(params);
                    mEmptyView.setVisibility(View.VISIBLE);
                }
            } else {
                // Reuses the size and margin from the first placement.
                mEmptyView.setVisibility(View.VISIBLE);
            }
        } else {
            // Hiding needs no measurement.
            mEmptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Logger.d("###", "onActivityCreated");
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * 从服务器加载数据，被触发的地方有：
     * <ul>
     * <li>进入Fragment的时触发</li>
     * <li>上下拉刷新</li>
     * </ul>
     */
    final void loadFromServer() {
        // Reapplies the current tab before new data arrives, so that a refresh keeps the user's
        // tab.
        mPagerSegment.setSelectedIndex(mTabNum);
        // Cancels only a banner task that is still running, then starts a new one.
        cancelTask(mBannerTask);
        mBannerTask = new AsyncTask<Void, Void, List<Advertise>>() {
            @Override
            protected List<Advertise> doInBackground(Void params) {
                DbHelper db = DbHelper.sharedInstance(mActivity);
                // Runs on a pool thread: fetches the banners from the server, stores whatever list
                // comes back in the database, and shows it when the task finishes.
                List<Advertise> list = Parser.parseAdvertise(ErrorHandler.getDefault());
                db.insertAdvertise(list);//将广告信息添加到数据库中
                return list;
            }

            @Override
            protected void onPostExecute(List<Advertise> results) {
                super.onPostExecute(results);
                mAdView.setupAdvertiseData(results);
            }
        };
        // Both server tasks share sExecutor, a pool of 5 threads, so the banner and course
        // requests can run at the same time.
        mBannerTask.execute(sExecutor, null);
        
        // Cancels only a course task that is still running, then starts a new one.
        cancelTask(mRecommendTask);
        mRecommendTask = new AsyncTask<Void, Void, List<CourseSet>>() {
            @Override
            protected List<CourseSet> doInBackground(Void params) {
                // Runs on a pool thread; the cached recommended courses are replaced only when the
                // server returns at least one set, so a failed or empty fetch keeps the old cache.
                List<CourseSet> results = Parser.parseRecommendCourseSet(ErrorHandler.getDefault());
                
                // 将数据保存到数据库
                if (results != null && results.size() > 0) {
                    DbHelper db = DbHelper.sharedInstance(mActivity);
                    // Removes the old recommended rows first so that the sets just fetched are the
                    // only ones cached.
                    db.deleteAllCourseInfoByType(CourseInfo.TYPE_RECOMMEND);
                    // All sets go in one transaction, so the cache read in initLoadData never
                    // sees only some of them (fewer sets than the selected tab needs).
                    List<CourseInfo> courses = new ArrayList<>();
                    for (CourseSet set : results) {
                        courses.addAll(set.mCourseList);
                    }
                    db.insertCourseInfo(courses);
                }
                
                // 将数据添加到成员变量，方便其他地方使用
                mCourseSet = results;
                if (mCourseSet != null && mTabNum < mCourseSet.size()) {
                    // This reads the set only when at least mTabNum + 1 sets exist. With the
                    // default tab 2, that means three sets.
                    mCourseData = mCourseSet.get(mTabNum).getCourseList();
                }
                // mCourseSet was assigned on this background thread, even when the result is null.
                return results;
            }

            @Override
            protected void onPostExecute(List<CourseSet> results) {
                // setupCourseData ignores a null or empty result, so the list keeps its old data,
                // but the refresh indicator still stops.
                super.onPostExecute(results);
                // 初始化数据
                setupCourseData(results);
                // 告知PullToRefreshView刷新完成
                mListView.notifyRefreshComplete();
            }
        };
        mRecommendTask.execute(sExecutor, null);

        // Checked as soon as the tasks start, not after they finish, so the visibility reflects
        // the network at request time.
        if (!isNetworkAvailable(mActivity)) {
            mNoNetworkView.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
        } else {
            mNoNetworkView.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 取消任务
     * @param task 要取消的任务
     */
    private void cancelTask(AsyncTask task) {
        // Cancels only tasks that exist and are still running, passing true to cancel.
        if (task != null && task.isRunning()) {
            task.cancel(true);
        }
    }

    /** 保存课程列表数据，并更新到界面 */
    private void setupCourseData(List<CourseSet> data) {
        // Null or empty data keeps whatever is already shown.
        if (data == null || data.size() == 0) {
            return;
        }
        // Stored before the UI update so that the tab listener and onSaveInstanceState see the
        // same sets.
        mCourseSet = data;

        // Tablets flatten the sets, e.g. set A with two courses and set B with one give [header A,
        // a1, a2, header B, b1], five rows in total.
        if (Utils.isTablet(mActivity)) {
            List<Object> target = new ArrayList<>();
            // 若为Pad应用，添加SectionHeader，列表展现形式不再区分组
            for (CourseSet set : mCourseSet) {
                target.add(new CourseListAdapter.SectionHeader(set.getName()));
                target.addAll(set.getCourseList());
            }
            // The first element is always a section header here, because data has at least one
            // set.
            Logger.d("###", "data size = " + target.size() + " " + target.get(0).toString());
            
            if (target.size() == 0) {
                setEmptyView(true);
            } else {
                setEmptyView(false);
            }
            mAdapter.setData(target);
            mAdapter.notifyDataSetChanged();
        } else {
            // Tab titles are the set names; a null set leaves its title null.
            String[] titles = new String[mCourseSet.size()];
            for (int i = 0, len = titles.length; i < len; i++) {
                CourseSet set = mCourseSet.get(i);
                if (set != null)
                    titles[i] = set.getName();
            }
            // Clamps the tab to the last set, e.g. mTabNum 2 with two sets becomes 1, so the get
            // below stays in range.
            if (mTabNum >= mCourseSet.size()) {
                mTabNum = mCourseSet.size() - 1;
            }
            // The tabs are rebuilt with mTabNum selected before that set's courses are shown.
            mPagerSegment.setSegments(titles, mTabNum);

            // 取出对应当前Segment的数据，并显示到界面上
            mCourseData = mCourseSet.get(mTabNum).getCourseList();
            // An empty set shows the empty view below the tabs instead of an empty list.
            if (mCourseData.size() == 0) {
                setEmptyView(true);
            } else {
                setEmptyView(false);
            }
            mAdapter.setData(mCourseData);
            mAdapter.notifyDataSetChanged();
        }
    }

    /** 重新加载按钮的点击事件 */
    private OnSingleClickListener mBtnReloadClickLister = new OnSingleClickListener() {

        @Override
        public void onSingleClick(View v) {

            // Requires the host to be an AbsBaseActivity; nothing happens while it reports no
            // connection.
            if (((AbsBaseActivity) mActivity).isNetworkConnected()) {
                // 首先重新获取服务器信息，再重新加载数据
                AsyncTask<Void, Void, ErrorHandler> initTask = new AsyncTask<Void, Void, ErrorHandler>() {
                    @Override
                    protected ErrorHandler doInBackground(Void params) {
                        ErrorHandler errorHandler = new ErrorHandler();
                        // Server info is fetched first, and loadFromServer then runs whatever this
                        // parse reports in errorHandler.
                        Parser.parseServerInfo(errorHandler);
                        return errorHandler;
                    }

                    @Override
                    protected void onPostExecute(ErrorHandler results) {
                        super.onPostExecute(results);
                        // Runs on the UI thread after the server-info fetch, which loadFromServer
                        // needs because it updates views.
                        loadFromServer();
                    }
                };
                // The task was created just above and runs on its own new single-thread executor.
                if (initTask.getStatus() == AsyncTask.Status.PENDING) {
                    initTask.execute(Executors.newSingleThreadExecutor(), null);
                }
            }
        }
    };

    /**
     * A named group of courses that can be placed in a Bundle, so that saved state can carry the
     * sets across recreation.
     */
    public static class CourseSet implements Parcelable {

        /**
         * The group name; the database path sets it to the courses' stageId.
         */
        private String mSetName;
        private List<CourseInfo> mCourseList;

        /**
         * Keeps the given list itself, so courses added to that list later, as the database
         * grouping does, belong to the set.
         */
        public CourseSet(String name, List<CourseInfo> courseList) {
            mSetName = name;
            mCourseList = courseList;
        }

        public String getName() {
            return mSetName;
        }

        /**
         * Returns the backing list, which setupCourseData hands directly to the adapter.
         */
        List<CourseInfo> getCourseList() {
            return mCourseList;
        }

        @Override
        public int describeContents() {
            // Returns 0 because the set holds no file descriptors.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The name is written before the list, and createFromParcel must read them back in
            // that same order.
            dest.writeString(mSetName);
            dest.writeList(mCourseList);
        }

        public static final Parcelable.Creator<CourseSet> CREATOR = new Parcelable.Creator<CourseSet>() {
            @Override
            public CourseSet createFromParcel(Parcel source) {
                // Reads the fields in the order writeToParcel wrote them; CourseInfo's class
                // loader is used to rebuild the list elements.
                String name = source.readString();
                List<CourseInfo> list = source.readArrayList(CourseInfo.class.getClassLoader());
                return new CourseSet(name, list);
            }

            @Override
            public CourseSet[] newArray(int size) {
                // Required by the Parcelable contract for building typed arrays.
                return new CourseSet[size];
            }
        };
    }
}
