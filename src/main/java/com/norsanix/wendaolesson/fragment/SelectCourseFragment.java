/*
 * Shows a pageable course list filtered by a three-level stage, grade and subject picker and
 * ordered by a chosen sort. The picker tree is parsed from the ServerInfo.sCourseSchema JSON into
 * nested Item objects and shown in three SelectionAdapter columns inside a panel that slides in
 * and out. Picks are first held in the *Temp fields and only committed when a subject is picked.
 * Each committed change resets the PagerListView, queues a DbHelper read on a single-thread
 * executor and calls performRefresh. That refresh fills mList through onLoadMore, and updateData
 * binds mList to the adapter that matches mCourseType. In user-course mode the filter bar is
 * hidden, MyCourseListAdapter is used, and rows can be deleted through a long-click popup and
 * DeleteCourseDialog.
 */
package com.norsanix.wendaolesson.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.annotations.SerializedName;
import com.norsanix.wendaolesson.CourseApplication;
import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.activities.AbsBaseActivity;
import com.norsanix.wendaolesson.activities.CourseDetailActivity;
import com.norsanix.wendaolesson.activities.SearchActivity;
import com.norsanix.wendaolesson.database.DbHelper;
import com.norsanix.wendaolesson.model.CourseInfo;
import com.norsanix.wendaolesson.model.ErrorHandler;
import com.norsanix.wendaolesson.model.Global;
import com.norsanix.wendaolesson.model.Parser;
import com.norsanix.wendaolesson.model.ServerInfo;
import com.norsanix.wendaolesson.model.URLFactory;
import com.norsanix.wendaolesson.task.AsyncTask;
import com.norsanix.wendaolesson.utils.DisplayUtil;
import com.norsanix.wendaolesson.utils.Logger;
import com.norsanix.wendaolesson.utils.Utils;
import com.norsanix.wendaolesson.views.CourseDeletePopupWindow;
import com.norsanix.wendaolesson.views.CourseListAdapter;
import com.norsanix.wendaolesson.views.MyCourseListAdapter;
import com.norsanix.wendaolesson.views.OnSingleClickListener;
import com.norsanix.wendaolesson.views.PagerListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements MyCourseListAdapter.OnDeleteListener so the user-course adapter can report long
 * presses and delete taps back to onLongClickDelete and onClickDelete.
 */
public class SelectCourseFragment extends AbsBaseFragment implements MyCourseListAdapter.OnDeleteListener {

    private static final String TAG = "SelectCourseFragment";

    /**
     * 最新上
     */
    public static final String SORT_TYPE_UPDATE = "publish";

    /**
     * 最多学 默认
     */
    public static final String SORT_TYPE_STUDY = "study";

    /**
     * Sort key sent only in the my-course URL built in onLoadMore; the select-course URL and the
     * cache key use mSortMethod instead. setListSort replaces it from outside.
     */
    String mSortType = SORT_TYPE_STUDY;

    /**
     * Width of the sort popup in dp, converted to pixels with Utils.getDip in initPopupWindow.
     */
    private static final int SORT_LIST_WIDTH = 120;

    /**
     * dip
     */
    private static final int SELECT_LIST_PAD_WHIDTH = 480;

    /**
     * Fade duration in milliseconds, applied to both shared fade animations used for the two mask
     * views.
     */
    private static final int DURATION_ANIMATION = 300;

    /**
     * Host activity stored in onAttach; used as the context for animations, adapters, intents,
     * popups and network checks.
     */
    private Activity mActivity;

    /**
     * Mask behind the open picker panel; tapping it collapses the panel. It is faded in by expand
     * and faded out by collapse, and mListener sets it to GONE when the slide-up ends.
     */
    private View mViewMask = null;

    /**
     * Mask shown while the sort popup is open; the popup's dismiss listener fades it out again.
     */
    private View mViewMaskPopup = null;

    /**
     * Panel holding the three picker columns; expand and collapse animate it, and on tablets its
     * width is forced to SELECT_LIST_PAD_WHIDTH dp.
     */
    private View mContainerMain = null;

    private Animation mAnimationDown = null;

    private Animation mAnimationUp = null;

    /**
     * Set to true when the push-down animation starts and to false when the push-up starts, so a
     * tap during an animation already sees the new state; the title bar click uses it to toggle
     * the panel.
     */
    private boolean mIsInSelecting = false;

    /**课程列表*/
    private PagerListView mListView = null;

    /**
     * Created only when mCourseType is not TYPE_USER_COURSE; in user-course mode it stays null and
     * mMyAdapter is used instead.
     */
    private CourseListAdapter mAdapter;

    /**mylesson课程列表*/
    private MyCourseListAdapter mMyAdapter;

    /**
     * Shown by updateData when a finished load leaves mList null or empty; tapping it triggers
     * another refresh.
     */
    private LinearLayout mEmptyView = null;

    /**课程阶段列表*/
    private ListView mListStage = null;

    /**
     * Each column adapter puts a synthetic "all" entry at position 0, so a list position is one
     * more than the matching index in the adapter's mData.
     */
    private SelectionAdapter mAdapterStage = null;

    /**课程年级列表*/
    private ListView mListGrade = null;

    private SelectionAdapter mAdapterGrade = null;

    /**课程学科列表*/
    private ListView mListSubject = null;

    private SelectionAdapter mAdapterSubject = null;

    /**
     * Committed filters: their ids go into the request URLs and the cache key, and their names go
     * into the title texts. Id "0" with an "all" name is the default, meaning no filter on that
     * level.
     */
    private Item mStage = new Item("0", CourseApplication.getContext().getString(R.string.str_all_state));

    /**
     * Stage held back while the user browses the picker; a stage click sets it, and it is copied
     * into mStage only when a subject click commits.
     */
    private Item mStageTemp = new Item("0", CourseApplication.getContext().getString(R.string.str_all_state));

    private Item mGrade = new Item("0", CourseApplication.getContext().getString(R.string.str_all_grade));

    /**
     * Grade held back the same way; it is set by grade clicks, reset to the "all" row by stage
     * clicks, and committed by a subject click.
     */
    private Item mGradeTemp = new Item("0", CourseApplication.getContext().getString(R.string.str_all_grade));

    /**
     * No held-back copy exists for the subject, because a subject click commits the whole
     * selection at once.
     */
    private Item mSubject = new Item("0", CourseApplication.getContext().getString(R.string.str_all_subject));

    private TextView mTextStage = null;

    private TextView mTextGrade = null;

    private TextView mTextSubject = null;

    /**
     * Sort menu popup, built once by initPopupWindow from onViewCreated; closePopedMenu and the
     * sort button rely on it being non-null.
     */
    private PopupWindow mPopupWindow;

    private View mButtonSort = null;

    private Animation mAnimationFadeIn = null;

    private Animation mAnimationFadeOut = null;

    /**
     * Top-level stage items from the schema, each holding its grades and those holding their
     * subjects in mStageList. It is saved and restored with the instance state. It is null when
     * the schema is missing or fails to parse, and then the stage column shows only "all".
     */
    private List<Item> mItemList;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Casting requires the fragment to be attached to an Activity context.
        mActivity = (Activity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Animations are loaded here because onViewCreated attaches mListener to the push
        // animations, and the fade helpers reuse the two fade animations.
        mAnimationDown = AnimationUtils.loadAnimation(mActivity, R.anim.push_down);
        mAnimationUp = AnimationUtils.loadAnimation(mActivity, R.anim.push_up);

        mAnimationFadeIn = AnimationUtils.loadAnimation(mActivity, android.R.anim.fade_in);
        mAnimationFadeIn.setDuration(DURATION_ANIMATION);
        mAnimationFadeOut = AnimationUtils.loadAnimation(mActivity, android.R.anim.fade_out);
        mAnimationFadeOut.setDuration(DURATION_ANIMATION);

        // A freshly created view always starts with the picker panel treated as closed.
        mIsInSelecting = false;
        return LayoutInflater.from(mActivity).inflate(R.layout.fragment_select_course, container, false);
    }

    /**
     * Single worker thread, so database reads and the server-info reload run one at a time in the
     * order they are submitted; onDestroy shuts it down.
     */
    private ExecutorService mExecutorDb = Executors.newSingleThreadExecutor();

    /**
     * Rows for the current filter, shared by onLoadMore, updateData, removeCourseItem and the
     * delete dialogs. Page 1 replaces it and later pages append to it.
     */
    private List<CourseInfo> mList;


    @Override
    public void onSaveInstanceState(Bundle outState) {
        Logger.d(TAG, "onSaveInstanceState");
        // Only committed filters, the sort method and the schema tree are saved; the held-back
        // Temp values are rebuilt from the committed ones in onViewCreated. The ArrayList cast
        // holds because parseSelections builds an ArrayList and getParcelableArrayList returns
        // one.
        outState.putInt("sort_method", mSortMethod);
        outState.putParcelableArrayList("item_list", (ArrayList<Item>) mItemList);
        outState.putParcelable("stage", mStage);
        outState.putParcelable("grade", mGrade);
        outState.putParcelable("subject", mSubject);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Logger.d(TAG, "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        Logger.d(TAG, "onViewStateRestored");
        // Reads the same keys that onViewCreated already read earlier in the lifecycle; it only
        // reassigns the fields and leaves the Temp values, adapters and titles as onViewCreated
        // set them.
        if (savedInstanceState != null) {
            mItemList = savedInstanceState.getParcelableArrayList("item_list");
            mSortMethod = savedInstanceState.getInt("sort_method");
            mStage = savedInstanceState.getParcelable("stage");
            mGrade = savedInstanceState.getParcelable("grade");
            mSubject = savedInstanceState.getParcelable("subject");
        }
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onPause() {
        Logger.d(TAG, "onPause");
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Stops the executor from taking new tasks; tasks already queued still run to completion.
        mExecutorDb.shutdown();
        super.onDestroy();
    }

    /**
     * Looks up the header, list, empty and no-network views and wires their listeners. mCourseType
     * must already be set, because it decides whether the filter bar is hidden and which adapter
     * initListView creates.
     */
    private void initViews(View view) {
        LinearLayout layoutSelectTop = (LinearLayout) view.findViewById(R.id.layout_select_top);
        if (CourseInfo.TYPE_USER_COURSE == mCourseType) {
            layoutSelectTop.setVisibility(View.GONE);
        }
        mTextStage = (TextView) view.findViewById(R.id.tv_state);
        mTextGrade = (TextView) view.findViewById(R.id.tv_grade);
        mTextSubject = (TextView) view.findViewById(R.id.tv_subject);

        mContentView = view.findViewById(R.id.layout_content_view);
        mNoNetworkView = view.findViewById(R.id.layout_no_network);

        // The no-network panel starts out matching the connectivity at view creation; updateData
        // checks connectivity again after every load.
        if (!isNetworkAvailable(mActivity)) {
            mNoNetworkView.setVisibility(View.VISIBLE);
        } else {
            mNoNetworkView.setVisibility(View.GONE);
        }

        //-------事件监听
        //重试
        ImageButton btnReload = (ImageButton) view.findViewById(R.id.image_button_reload);
        btnReload.setOnClickListener(mClickListenerBtnReload);

        //选择全部课程
        View allCourse = view.findViewById(R.id.tv_all_course);
        allCourse.setOnClickListener(mClickListenerAllCourse);

        //选择排序方式
        mButtonSort = view.findViewById(R.id.image_button_sort);
        mButtonSort.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Showing the sort popup disables the list and the sort button until the popup's
                // dismiss listener enables them again. An open picker panel is collapsed so that
                // both are never shown at once.
                mPopupWindow.showAsDropDown(mButtonSort);
                fadeInView(mViewMaskPopup);
                mListView.setEnabled(false);
                mButtonSort.setEnabled(false);
                if (isExpanded()) {
                    collapse();
                }
            }
        });

        //课程列表
        mListView = (PagerListView) view.findViewById(R.id.pagerlist_course);
        mEmptyView = (LinearLayout) view.findViewById(R.id.layout_empty_view);
        mEmptyView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                mListView.performRefresh();
            }
        });
        // On tablets the grid column count comes from the measured list width divided by 220 dp,
        // using integer division. For example, a width of 1080 px at density 1.5 gives 1080 / 330
        // = 3 columns. Returning false skips that frame, and the listener removes itself once the
        // activity is present, so this runs only once.
        if (Utils.isTablet(mActivity)) {
            mListView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    int width = mListView.getWidth();
                    if (mActivity != null) {
                        int pix = Utils.getDip(mActivity.getResources(), 220);
                        mListView.setColumnNum(width / pix);
                        mListView.getViewTreeObserver().removeOnPreDrawListener(this);
                    }
                    return false;
                }
            });
        }

        initListView();

        View selectLayout = view.findViewById(R.id.layout_select_title);
        // On tablets the filter title bar is widened to SELECT_LIST_PAD_WHIDTH dp once, before its
        // first draw.
        if (Utils.isTablet(mActivity)) {
            selectLayout.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    ViewGroup.LayoutParams lp = selectLayout.getLayoutParams();
                    if (mActivity != null) {
                        lp.width = Utils.getDip(getResources(), SELECT_LIST_PAD_WHIDTH);
                        selectLayout.setLayoutParams(lp);
                        selectLayout.getViewTreeObserver().removeOnPreDrawListener(this);
                    }
                    return false;
                }
            });
        }
    }

    private void initListView() {
        // PagerListView asks for pages through onLoadMore with a page number and page size. The
        // method returns how many rows that page produced, or 0 when the parser gives null.
        mListView.setPagerListEventListener(new PagerListView.OnPagerListEventListener() {
            @Override
            public int onLoadMore(int page, int count, ErrorHandler error) {
                List<CourseInfo> list;
                // User courses send the mSortType string and the token; other types send the
                // integer mSortMethod. Both requests carry the committed stage, grade and subject
                // ids.
                if (mCourseType == CourseInfo.TYPE_USER_COURSE) {
                    list = Parser.parseCourseInfo(URLFactory.createMyCourseUrl(
                            page, count, Global.getInstance().getToken(),mSortType,
                            mStage.mId,mGrade.mId,mSubject.mId), mCourseType, error);
                } else {
                    String url = URLFactory.createCourseInfoUrl(
                            mStage.mId, mGrade.mId, mSubject.mId, mSortMethod, page, count);
                    list = Parser.parseSelectCourseInfo(
                            url, mCourseType, mStage.mId, mGrade.mId, mSubject.mId, error);
                }
                // Page 1, or a missing list, replaces mList; later pages append, and a null page
                // leaves mList unchanged. For example, page 1 with 20 rows gives 20, page 2 with
                // 20 gives 40, and a null page 3 keeps 40 and returns 0. A null page 1 sets mList
                // to null.
                if (mList != null && page != 1) {
                    if (list != null) {
                        mList.addAll(list);
                    }
                } else {
                    mList = list;
                }
                return list == null ? 0 : list.size();
            }

            @Override
            public void onLoadComplete() {
                // After a load, the accumulated rows are rebound with the empty-view check turned
                // on.
                updateData(true);
            }
        });
        // The adapter type is fixed here for the life of the view; updateData and the delete
        // callbacks pick between the two adapters by the same mCourseType test.
        if (mCourseType == CourseInfo.TYPE_USER_COURSE) {
            mMyAdapter = new MyCourseListAdapter(mActivity);
            mMyAdapter.setDeleteListener(this);
            mListView.setAdapter(mMyAdapter);
        } else {
            mAdapter = new CourseListAdapter(mActivity, mCourseType);
            mListView.setAdapter(mAdapter);
        }

        if (CourseInfo.TYPE_USER_COURSE != mCourseType) {
            mListView.setOnItemClickListener((parent, view, position, id) -> {
                if (mCourseType != CourseInfo.TYPE_USER_COURSE){
                    CourseInfo course = mAdapter.getItem(position);
                    if (course != null) {
                        // Opens the detail screen for the tapped course, passing only its course
                        // id.
                        Intent intent = new Intent(mActivity, CourseDetailActivity.class);
                        intent.putExtra("course_id", course.courseId);
                        mActivity.startActivity(intent);
                    }
                }else {
                    if (mMyAdapter.isUnderDelete(position )) {
                        mMyAdapter.setDeleteFinished( true );
                    } else {
                        if ( mMyAdapter.isExistDelete() ) {
                            mMyAdapter.setDeleteFinished( true );
                        }
                        CourseInfo course = mMyAdapter.getItem(position);
                        if (course != null) {
                            Intent intent = new Intent(mActivity, CourseDetailActivity.class);
                            intent.putExtra("course_id", course.courseId);
                            mActivity.startActivity(intent);
                        }
                    }
                }
            });
        }

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }

    private void initCourseLevelViews(View view) {
        mListStage = (ListView) view.findViewById(R.id.listview_stage);
        // Columns must be built in order: the grade column's first data comes from the stage row
        // that matches mStage, and the subject column's from the matching grade row. mItemList and
        // the committed filters must therefore be set before this runs.
        mListStage.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mAdapterStage = new SelectionAdapter(mActivity, mItemList, getString(R.string.str_all_state));
        mListStage.setAdapter(mAdapterStage);
        // getStageSelectedIndex returns the shifted list position; for example, an mStage equal to
        // the second stage in mData gives position 2, and an "all" stage gives 0.
        mListStage.setItemChecked(getStageSelectedIndex(), true);

        mListStage.setOnItemClickListener((parent, itemView, position, id) -> {
                Item item = mAdapterStage.getItem(position);
                if (item != null) {
                    List<Item> gradeItems = item.mStageList;
                    mAdapterGrade.setData(gradeItems);
                    mAdapterGrade.notifyDataSetChanged();
                    mListGrade.clearChoices();
                    // Setting the subject data to null leaves one row, the "all" entry, until a
                    // grade is picked.
                    mAdapterSubject.setData(null);
                    mAdapterSubject.notifyDataSetChanged();
                    mListSubject.clearChoices();
                    // Picking a stage only stages the choice in mStageTemp and rebuilds the grade
                    // column. The subject column is emptied to just "all". Nothing is committed
                    // until a subject is picked; the staged grade goes back to "all", since the
                    // grade column now has no choice.
                    mStageTemp = item;
                    mGradeTemp = mAdapterGrade.getItem(0);
                }
        });

        mListGrade = (ListView) view.findViewById(R.id.listview_grade);
        mListGrade.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // When the stage is "all", position 0 returns the synthetic entry, whose mStageList is
        // empty, so the grade column shows only "all".
        Item selectionStage = mAdapterStage.getItem(getStageSelectedIndex());
        mAdapterGrade = new SelectionAdapter(mActivity, selectionStage == null ?
                null : selectionStage.mStageList, getString(R.string.str_all_grade));
        mListGrade.setAdapter(mAdapterGrade);
        mListGrade.setItemChecked(getGradeSelectedIndex(), true);
        // A grade click holds the grade back and refills the subject column from that grade's
        // children; the held-back stage stays as it was.
        mListGrade.setOnItemClickListener((parent, itemView, position, id) -> {
                Item item = mAdapterGrade.getItem(position);
                if (item != null) {
                    List<Item> subjectItems = item.mStageList;
                    mAdapterSubject.setData(subjectItems);
                    mAdapterSubject.notifyDataSetChanged();
                    mListSubject.clearChoices();
                    mGradeTemp = item;
                }
        });

        mListSubject = (ListView) view.findViewById(R.id.listview_subject);
        mListSubject.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        Item selectionGrade = mAdapterGrade.getItem(getGradeSelectedIndex());
        mAdapterSubject = new SelectionAdapter(mActivity, selectionGrade != null
                ? selectionGrade.mStageList : null, getString(R.string.str_all_subject));
        mListSubject.setAdapter(mAdapterSubject);
        mListSubject.setItemChecked(getSubjectSelectedIndex(), true);

        mListSubject.setOnItemClickListener((parent, itemView, position, id) -> {
                Item item = mAdapterSubject.getItem(position);
                if (item != null) {
                    // Commits only when something differs, with Item.equals comparing ids only.
                    // Picking the same stage, grade and subject ids as the committed ones leaves
                    // the list untouched and just collapses the panel.
                    if (!mStage.equals(mStageTemp) ||
                            !mGrade.equals(mGradeTemp) ||
                            !mSubject.equals(item)) {
                        mStage = mStageTemp;
                        mGrade = mGradeTemp;
                        mSubject = item;
                        // The list is reset before the cache read and the network refresh are
                        // started, and the titles are updated after them.
                        mListView.reset();
                        updateFromDatabase();
                        mListView.performRefresh();
                        updateTitleText();
                    }
                }
                // The panel collapses after every subject click, whether or not the filter
                // changed.
                collapse();
        });
    }

    private OnSingleClickListener mClickListenerBtnReload = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            // The host must be an AbsBaseActivity. A reload happens only when it reports a
            // connection: server info is fetched again through Parser on the executor, then
            // updateData(false) hides the empty view and checks the no-network panel again.
            if (((AbsBaseActivity) mActivity).isNetworkConnected()) {
                AsyncTask<Void, Void, ErrorHandler> initTask = new AsyncTask<Void, Void, ErrorHandler>() {

                    protected ErrorHandler doInBackground(Void params) {
                        ErrorHandler errorHandler = new ErrorHandler();
                        Parser.parseServerInfo(errorHandler);
                        return errorHandler;
                    }

                    protected void onPostExecute(ErrorHandler results) {
                        super.onPostExecute(results);
                        updateData(false);
                    }
                };
                if (initTask.getStatus() == AsyncTask.Status.PENDING) {
                    initTask.execute(mExecutorDb, null);
                }
            }
        }
    };

    private OnSingleClickListener mClickListenerAllCourse = new OnSingleClickListener() {

        @Override
        public void onSingleClick(View v) {
            // Resets both the committed and the held-back filters to the "all" items with id "0".
            // The grade and subject columns keep their current data, and only row 0 is checked.
            mStage = new Item("0", getString(R.string.str_all_state));
            mGrade = new Item("0", getString(R.string.str_all_grade));
            mSubject = new Item("0", getString(R.string.str_all_subject));
            mStageTemp = mStage;
            mGradeTemp = mGrade;

            mListGrade.clearChoices();
            mListStage.clearChoices();
            mListSubject.clearChoices();
            // Unlike a subject commit, this refresh runs without mListView.reset() and without a
            // cache read.
            mListView.performRefresh();
            mListStage.setItemChecked(0, true);
            mListGrade.setItemChecked(0, true);
            mListSubject.setItemChecked(0, true);

            updateTitleText();
        }
    };

    /**
     * One listener serves both push animations, which it tells apart by object identity. The panel
     * becomes visible as the slide-down starts, and it is hidden together with the mask when the
     * slide-up ends.
     */
    private Animation.AnimationListener mListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            if (animation == mAnimationDown) {
                mContainerMain.setVisibility(View.VISIBLE);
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
                mContainerMain.setVisibility(View.GONE);
                mViewMask.setVisibility(View.GONE);
            }
        }
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Logger.d(TAG, "onViewCreated");
        super.onViewCreated(view, savedInstanceState);
        // Missing arguments or any other "type" value keep the default TYPE_SELECT_COURSE.
        if (getArguments() != null && getArguments().getInt("type") == CourseInfo.TYPE_USER_COURSE) {
            mCourseType = CourseInfo.TYPE_USER_COURSE;
        }
        // Setup runs in this order: course type, then views, then filter state, popup, masks,
        // animation listeners and picker columns, then the initial load. The picker columns need
        // mItemList, so they come after it is set.
        initViews(view);
        if (savedInstanceState != null) {
            //is from status
            mItemList = savedInstanceState.getParcelableArrayList("item_list");
            mSortMethod = savedInstanceState.getInt("sort_method");
            mStage = savedInstanceState.getParcelable("stage");
            mGrade = savedInstanceState.getParcelable("grade");
            mSubject = savedInstanceState.getParcelable("subject");
            // After a restore, the held-back values start equal to the committed ones, so the
            // picker opens in a consistent state.
            mStageTemp = mStage;
            mGradeTemp = mGrade;
        } else {
            // On a fresh start the tree is parsed from the schema, and the committed filters keep
            // their "all" field defaults.
            mItemList = parseSelections(ServerInfo.sCourseSchema);
        }

        // On the first call this builds the popup; if mPopupWindow already exists, the call only
        // dismisses it.
        getPopupWindow();

        mViewMask = view.findViewById(R.id.view_mask_bottom);
        mViewMask.setOnClickListener(v -> collapse());

        mContainerMain = view.findViewById(R.id.layout_select_course_animator);

        mViewMaskPopup = view.findViewById(R.id.layout_mask_popup);
        // On tablets the picker panel is set to SELECT_LIST_PAD_WHIDTH dp wide before it is drawn.
        if (Utils.isTablet(mActivity)) {
            mViewMaskPopup.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    ViewGroup.LayoutParams lp = mContainerMain.getLayoutParams();
                    if (mActivity != null) {
                        lp.width = Utils.getDip(getResources(), SELECT_LIST_PAD_WHIDTH);
                        mContainerMain.setLayoutParams(lp);
                        mContainerMain.getViewTreeObserver().removeOnPreDrawListener(this);
                    }
                    return false;
                }
            });
        }

        mAnimationDown.setAnimationListener(mListener);
        mAnimationUp.setAnimationListener(mListener);

        view.findViewById(R.id.layout_select_title_containner).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // The title bar toggles the picker. In user-course mode, opening it first ends any
                // row left in delete state.
                if (mIsInSelecting) {
                    collapse();
                } else {
                    if (mCourseType==CourseInfo.TYPE_USER_COURSE && mMyAdapter!=null) {
                        if (mMyAdapter.isExistDelete()) {
                            mMyAdapter.setDeleteFinished( true );
                        }
                    }
                    expand();
                }
            }
        });

        initCourseLevelViews(view);

        view.findViewById(R.id.image_button_search).setOnClickListener(v -> {
            Intent intent = new Intent(mActivity, SearchActivity.class);
            startActivity(intent);
        });

        //  初始化
        updateTitleText();

        // Initial load: the list is reset, the cached rows are queued on the executor, then the
        // network refresh begins.
        mListView.reset();

        updateFromDatabase();
        mListView.performRefresh();
    }

    /**
     * 供外部调用修改课程列表显示数据
     * @param sortType 排序类型
     */
    public void setListSort( String sortType ) {
        // Changes only the key used by the my-course URL, and refreshes without resetting the list
        // or reading the cache.
        mSortType = sortType;
        mListView.performRefresh();
    }

    /**
     * 移除列表中的一项
     * @param index 索引
     */
    public void removeCourseItem( int index ) {
        // Removes the row at index from mList and rebinds with the empty-view check on, so
        // deleting the last row shows the empty view. The index must be within mList.
        Utils.toast( mActivity, CourseApplication.getContext().getString(R.string.str_delete_success) );
        mList.remove( index );
        updateData(true);
    }

    /**
     * 获取popupWindow，如果未被实例化，则需要实例化
     */
    private void getPopupWindow() {
        // Keeps a single popup instance across calls: it is built on the first call and afterwards
        // only closed.
        if (mPopupWindow != null) {
            mPopupWindow.dismiss();
        } else {
            initPopupWindow();
        }
    }

    /**
     * 创建popupWindow
     */
    private void initPopupWindow() {
        // The sort options come from R.array.array_sort_type. mSortMethod is one-based, so row 0
        // corresponds to method 1.
        mPopupWindow = new PopupWindow(mActivity);
        mPopupWindow.setBackgroundDrawable(ContextCompat.getDrawable(mActivity, R.drawable.popup_menu_background));

        final ListView listView = new ListView(mActivity);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(new ArrayAdapter<String>(mActivity, R.layout.select_list_item_simple, Arrays.asList(getResources().getStringArray(R.array.array_sort_type))));
        listView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Checks the row for the current method once, before the first draw; for example,
                // mSortMethod 3 checks row 2.
                listView.setItemChecked(mSortMethod - 1, true);
                listView.getViewTreeObserver().removeOnPreDrawListener(this);
                return false;
            }
        });
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // Picking row 2 sets mSortMethod to 3. That also changes the cache key from
            // buildStageId before the cache read, the reset and the refresh run.
            mSortMethod = position + 1;
            updateFromDatabase();
            mListView.reset();
            mListView.performRefresh();
            // closePopedMenu dismisses the popup, and that dismissal fires the listener that
            // re-enables the list and the sort button.
            closePopedMenu();
        });
        mPopupWindow.setContentView(listView);
        mPopupWindow.setWidth(Utils.getDip(getResources(), SORT_LIST_WIDTH));
        mPopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Touches outside the popup dismiss it, and they run the same dismiss listener.
        mPopupWindow.setOutsideTouchable(true);

        mPopupWindow.setOnDismissListener(() -> {
            fadeOutView(mViewMaskPopup);
            mListView.setEnabled(true);
            mButtonSort.setEnabled(true);
        });
    }

    private void updateTitleText() {
        // The titles always show the committed names, never the held-back ones.
        mTextGrade.setText(mGrade.mName);
        mTextSubject.setText(mSubject.mName);
        mTextStage.setText(mStage.mName);
    }

    // list positions are shifted by one: position 0 is the "all" entry
    private int getStageSelectedIndex() {
        // Returns 0, the "all" row, when mData is null or no item has the same id. A match at
        // mData index 2 returns position 3.
        if (mAdapterStage.mData != null) {
            for (int i = 0; i < mAdapterStage.mData.size(); i++) {
                Item item = mAdapterStage.mData.get(i);
                if (item.equals(mStage)) {
                    return i + 1;
                }
            }
            return 0;
        } else {
            return 0;
        }
    }

    /**
     * Same shifted lookup as the stage index, against the grade column's current data and mGrade.
     */
    private int getGradeSelectedIndex() {
        if (mAdapterGrade.mData != null) {
            for (int i = 0; i < mAdapterGrade.mData.size(); i++) {
                Item item = mAdapterGrade.mData.get(i);
                if (item.equals(mGrade)) {
                    return i + 1;
                }
            }
            return 0;
        } else {
            return 0;
        }
    }

    /**
     * Same shifted lookup, against the subject column's current data and mSubject.
     */
    private int getSubjectSelectedIndex() {
        if (mAdapterSubject.mData != null) {
            for (int i = 0; i < mAdapterSubject.mData.size(); i++) {
                Item item = mAdapterSubject.mData.get(i);
                if (item.equals(mSubject)) {
                    return i + 1;
                }
            }
            return 0;
        } else {
            return 0;
        }
    }

    private void updateFromDatabase() {
        // Reads the cached rows for the current key on the executor thread. onPostExecute then
        // calls updateData(false), which rebinds the existing mList, hides the empty view and
        // checks connectivity again while the network refresh runs.
        new AsyncTask<Void, Void, List<CourseInfo>>() {

            protected List<CourseInfo> doInBackground(Void params) {
                DbHelper db = DbHelper.sharedInstance(mActivity);
                return db.getCourseInfoListByStage(buildStageId());
            }

            protected void onPostExecute(List<CourseInfo> results) {
                super.onPostExecute(results);
                updateData(false);
            }
        }.execute(mExecutorDb, null);
    }

    private String buildStageId() {
        // The cache key joins the committed ids and the sort method with "|". For example, stage
        // "1", grade "3", subject "12" and sort 2 give "1|3|12|2", and all defaults give
        // "0|0|0|1".
        return mStage.mId + "|" + mGrade.mId + "|" + mSubject.mId + "|" + mSortMethod;
    }

    @Override
    public boolean onLongClickDelete( int position ) {
        Logger.i("zxxtag", "itemLongClckListener position:" + position +
                "   mListView.getFirstVisiblePosition():" + mListView.getFirstVisiblePosition());
        if ( mMyAdapter.isExistDelete() ) {
            mMyAdapter.setDeleteFinished( true );
            if ( mMyAdapter.isUnderDelete( position ) ) {
                return true;
            }
        }
        OnSingleClickListener listener = new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                DeleteCourseDialog dia = DeleteCourseDialog.newInstance( mList.get( position ),position );
                dia.show( getFragmentManager(),"delete_mycourse" );
                if ( mDeleteWindow != null ) {
                    mDeleteWindow.dismiss();
                }
            }
        };
        int[] location = new int[2];
        mDeleteWindow = new CourseDeletePopupWindow( mActivity,listener );

        // getChildAt counts only attached children, so the adapter position is offset by the first
        // visible position. The lookup must land on an attached row, or curView is null.
        View curView = mListView.getChildAt( position - mListView.getFirstVisiblePosition()+1);
        curView.getLocationOnScreen(location);
        mDeleteWindow.setOutsideTouchable( false );
        mDeleteWindow.setOnDismissListener(() -> {
            curView.setBackgroundColor(Color.parseColor("#ffffff"));
            mDeleteWindow = null;
        });
        // x centers the popup across the device width, and y centers it on the row's top edge. For
        // example, a device width of 1080 and a popup width of 400 give x = 340; a row top of 600
        // and a popup height of 200 give y = 500.
        mDeleteWindow.showAtLocation(curView,  Gravity.NO_GRAVITY,
                DisplayUtil.getDeviceWidth( mActivity )/2 - mDeleteWindow.getWidth()/2,
                location[1] - mDeleteWindow.getHeight()/2);
        // The row stays highlighted until the popup is dismissed, and the dismiss listener sets it
        // back to white.
        curView.setBackgroundColor(Color.parseColor("#d9d9d9"));
        return true;
    }

    /**
     * The open delete popup, or null when none is shown; its own dismiss listener clears this
     * field.
     */
    CourseDeletePopupWindow mDeleteWindow = null;

    @Override
    public void onClickDelete( int position ) {
        // Ends the adapter's delete state, asks for confirmation with the course at that mList
        // index, then closes any open delete popup.
        mMyAdapter.setDeleteFinished( true );
        DeleteCourseDialog dia = DeleteCourseDialog.newInstance( mList.get( position ),position );
        dia.show( getFragmentManager(),"delete_mycourse" );
        if ( mDeleteWindow != null ) {
            mDeleteWindow.dismiss();
        }
    }


    private void fadeInView(final View view) {
        // The fade animation object is shared, so each call replaces its listener. A second
        // fade-in started before the first ends leaves the earlier view with no end callback.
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
                // The view becomes visible and clickable only when the fade ends; it stays
                // INVISIBLE while the animation runs.
                view.setVisibility(View.VISIBLE);
                view.setClickable(true);
            }
        });
        view.startAnimation(mAnimationFadeIn);
    }

    private void fadeOutView(final View view) {
        // This mirrors fadeInView: the view is VISIBLE while the fade-out runs and INVISIBLE at
        // the end, with the same shared-listener replacement.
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
                view.setVisibility(View.INVISIBLE);
            }
        });
        view.startAnimation(mAnimationFadeOut);
    }

    private void expand() {
        // The panel slide and the mask fade start together; mListener keeps mIsInSelecting and the
        // panel's visibility in step with the slide.
        mContainerMain.startAnimation(mAnimationDown);
        fadeInView(mViewMask);
    }

    private void collapse() {
        mContainerMain.startAnimation(mAnimationUp);
        fadeOutView(mViewMask);
    }

    /**
     * One-based index into the sort options, with 1 as the first option. It feeds the
     * select-course URL and the cache key, and it is saved with the instance state.
     */
    private int mSortMethod = 1;

    /**
     * onViewCreated switches this to TYPE_USER_COURSE only from the "type" argument; nothing else
     * changes it.
     */
    private int mCourseType = CourseInfo.TYPE_SELECT_COURSE;

    private View mContentView;

    private View mNoNetworkView;

    public boolean closePopedMenu() {
        // Returns true if it closed the panel, the popup or both, and false when neither was open.
        // mPopupWindow must already be built.
        boolean result = false;
        if (isExpanded()) {
            collapse();
            result = true;
        }
        if (mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
            result = true;
        }
        return result;
    }

    public void updateData(boolean needEmptyView) {

        // Rebinds only when mList is non-null, so a null result keeps the adapter's previous rows
        // on screen.
        if (mList != null) {
            if (mCourseType!=CourseInfo.TYPE_USER_COURSE) {
                mAdapter.setData(mList);
                mAdapter.notifyDataSetChanged();
            }else {
                mMyAdapter.setData(mList);
                mMyAdapter.notifyDataSetChanged();
            }
        }
        if (mEmptyView != null) {
            // With the empty-view check on, the empty view is visible when mList is null or empty
            // and gone otherwise. With it off, the empty view is always gone.
            if (needEmptyView) {
                if (mListView != null && mList != null) {
                    if (mList.size() == 0) {
                        mEmptyView.setVisibility(View.VISIBLE);
                    } else {
                        mEmptyView.setVisibility(View.GONE);
                    }
                } else {
                    mEmptyView.setVisibility(View.VISIBLE);
                }
            } else {
                mEmptyView.setVisibility(View.GONE);
            }
        }
        // The no-network panel replaces the whole content view, and this is checked again on every
        // call.
        if (!isNetworkAvailable(mActivity)) {
            mNoNetworkView.setVisibility(View.VISIBLE);
            mContentView.setVisibility(View.GONE);
        } else {
            mNoNetworkView.setVisibility(View.GONE);
            mContentView.setVisibility(View.VISIBLE);
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        // Returns true at the first network whose state is CONNECTED. It returns false for a null
        // context, a missing ConnectivityManager, a null network array or no connected network.
        boolean connected = false;
        if (context != null) {
            ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivity == null) {
                Logger.i("NetWorkState", "Unavailabel");
            } else {
                NetworkInfo[] info = connectivity.getAllNetworkInfo();
                if (info != null) {
                    for (NetworkInfo anInfo : info) {
                        if (anInfo.getState() == NetworkInfo.State.CONNECTED) {
                            Logger.i("NetWorkState", "Availabel");
                            return true;
                        }
                    }
                }
            }
        }
        return connected;
    }

    public boolean isExpanded() {
        return mIsInSelecting;
    }

    /**
     * Builds the three-level tree: each stage item holds its grades in mStageList, and each grade
     * holds its subjects. Any JSONException or other exception while parsing, such as a missing
     * array key, discards the whole tree and returns null rather than a partial list. A null raw
     * string also returns null.
     */
    private List<Item> parseSelections(String raw) {
        if (raw != null) {
            try {
                JSONObject jsonAll = new JSONObject(raw);
                JSONArray arrayStages = jsonAll.getJSONArray("xueduan");
                int count = arrayStages.length();
                List<Item> list = new ArrayList<>(count);
                for (int i = 0; i < count; i++) {
                    JSONObject jsonStage = arrayStages.getJSONObject(i);
                    Item stage = parseItem(jsonStage);
                    if (stage != null) {
                        list.add(stage);
                        JSONArray arrayGrade = jsonStage.getJSONArray("xueji");
                        int gradeCount = arrayGrade.length();
                        for (int j = 0; j < gradeCount; j++) {
                            JSONObject jsonGrade = arrayGrade.getJSONObject(j);
                            Item grade = parseItem(jsonGrade);
                            if (grade != null) {
                                stage.mStageList.add(grade);
                                JSONArray arraySubject = jsonGrade.getJSONArray("course");
                                int subjectCount = arraySubject.length();
                                for (int k = 0; k < subjectCount; k++) {
                                    JSONObject jsonSubject = arraySubject.getJSONObject(k);
                                    Item subject = parseItem(jsonSubject);
                                    if (subject != null) {
                                        grade.mStageList.add(subject);
                                    }
                                }
                            }
                        }
                    }
                }
                return list;
            } catch (Exception e) {
                Logger.d("###", e.toString());
            }
        }
        return null;
    }

    @Override
    public void onResume() {
        Logger.d(TAG, "onResume");
        super.onResume();
    }

    private Item parseItem(JSONObject item) throws JSONException {
        // Both "id" and "name" are required; a missing one throws JSONException, which ends
        // parseSelections.
        return item != null ? new Item(item.getString("id"), item.getString("name")) : null;
    }


    /**
     * Node of the filter tree: mStageList holds the children, which are grades for a stage and
     * subjects for a grade, and leaves have an empty list. It is Parcelable so the whole tree and
     * the committed filters survive instance-state saves.
     */
    private static class Item implements Parcelable{
        @SerializedName("id")
        String mId;

        @SerializedName("name")
        String mName;

        @SerializedName("stageList")
        List<Item> mStageList;

        Item(String id, String name) {
            mId = id;
            mName = name;
            mStageList = new ArrayList<>();
        }

        @Override
        public String toString() {
            return mName;
        }

        @Override
        public boolean equals(Object o) {
            // Equality compares only mId. A synthetic "all" entry with id "0" therefore equals any
            // other item with id "0", whatever its name.
            return o instanceof Item && ((Item) o).mId.equals(mId);
        }

        @Override
        public int hashCode() {
            return super.hashCode();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // writeList writes the children recursively as Parcelables, so a stage saves its
            // grades and their subjects too.
            dest.writeString(mName);
            dest.writeString(mId);
            dest.writeList(mStageList);
        }

        Item(Parcel in) {
            // Reads in exactly the order writeToParcel wrote: name, then id, then the children,
            // loaded with Item's class loader.
            this.mName = in.readString();
            this.mId = in.readString();
            this.mStageList = new ArrayList<Item>();
            in.readList(this.mStageList, Item.class.getClassLoader());
        }

        public static final Creator<Item> CREATOR = new Creator<Item>() {
            @Override
            public Item createFromParcel(Parcel source) {
                return new Item(source);
            }

            @Override
            public Item[] newArray(int size) {
                return new Item[size];
            }
        };
    }

    /**
     * One picker column: position 0 is a synthetic "all" Item with id "0" named allName, and
     * position n maps to mData[n - 1]. setData only swaps the list, so callers follow it with
     * notifyDataSetChanged.
     */
    class SelectionAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        private List<Item> mData;

        private Item mItemAllState = null;

        SelectionAdapter(Context context, List<Item> objects, String allName) {
            mInflater = LayoutInflater.from(context);
            mData = objects;
            mItemAllState = new Item("0", allName);
        }

        public void setData(List<Item> items) {
            mData = items;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.select_list_item_simple, parent, false);
            }
            // The row layout's root must be a TextView for the item name to be shown; any other
            // root is returned as inflated.
            if (convertView instanceof TextView) {
                Item item = getItem(position);
                ((TextView) convertView).setText(item.mName);
            }
            return convertView;
        }

        @Override
        public int getCount() {
            // The "all" row adds one: three grades give four rows, and null data gives one.
            return mData == null ? 1 : mData.size() + 1;
        }

        @Override
        public Item getItem(int position) {
            // getItem(0) is always the "all" entry, and getItem(2) is mData[1]. A non-zero
            // position with null data has no item to return.
            return position == 0 ? mItemAllState : mData.get(position - 1);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; the click handlers look rows up by position, not by id.
            return 0;
        }
    }


}
