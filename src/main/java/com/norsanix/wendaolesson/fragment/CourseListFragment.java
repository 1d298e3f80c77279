/*
 * Shows one paged list of courses, choosing its server request, its click target and its refresh
 * behaviour by a course type number plus two optional strings. The type and strings come from the
 * arguments, which setTypeSpecifiedData may fill before the fragment is attached; a saved state
 * overrides them in onViewCreated. onViewCreated builds the adapter and attaches the click,
 * long-click, scroll and paging listeners to the PagerListView. The paging listener asks
 * onLoadCourseListFromServer for each page, gathers the pages in its own list and hands that list
 * to the adapter in onLoadComplete. A static two-thread pool, shared by every instance, runs the
 * database seed and the uncollect request.
 */
package com.norsanix.wendaolesson.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.norsanix.wendaolesson.CourseApplication;
import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.activities.CourseDetailActivity;
import com.norsanix.wendaolesson.activities.WrongLessonActivity;
import com.norsanix.wendaolesson.model.CourseInfo;
import com.norsanix.wendaolesson.model.ErrorHandler;
import com.norsanix.wendaolesson.model.Global;
import com.norsanix.wendaolesson.model.Parser;
import com.norsanix.wendaolesson.model.URLFactory;
import com.norsanix.wendaolesson.task.AsyncTask;
import com.norsanix.wendaolesson.utils.Logger;
import com.norsanix.wendaolesson.utils.Utils;
import com.norsanix.wendaolesson.views.CourseListAdapter;
import com.norsanix.wendaolesson.views.OnSingleClickListener;
import com.norsanix.wendaolesson.views.PagerListView;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@SuppressLint("ValidFragment")
public class CourseListFragment extends AbsListFragment {

    /**
     * Keys under which the two type-specific strings are kept, both in the arguments and in the
     * saved state; their values end up in mData1 and mData2.
     */
    public static final String KEY_SPECIFIED_PARAM = "data1";
    public static final String KEY_SUBJECT = "data2";

    private Activity mActivity;
    /**
     * Static, so all instances share these two threads; both AsyncTask uses in this class run on
     * it.
     */
    private static final ExecutorService sExecutor = Executors.newFixedThreadPool(2);

    private CourseListAdapter mAdapter = null;
    /**
     * Compared against CourseInfo TYPE_ constants to pick the URL, the click target and the
     * onResume behaviour; it stays 0 until onViewCreated reads the arguments or the saved state.
     */
    private int mCourseType = 0;
    private PagerListView mListView = null;
    /**
     * Declared as Object but only ever assigned strings or null; onLoadCourseListFromServer turns
     * them into text with String.valueOf when it builds URLs.
     */
    private Object mData1 = "";
    private Object mData2 = "";
    LinearLayout mEmptyView;

    /**
     * Stores only the course type; the two strings are supplied separately through
     * setTypeSpecifiedData.
     */
    public static CourseListFragment newInstance(int courseType) {
        Bundle args = new Bundle();
        args.putInt("course_type", courseType);
        CourseListFragment f = new CourseListFragment();
        f.setArguments(args);
        return f;
    }

    /**
     * Once added, it empties the shown list, stores the new strings both in the fields and in the
     * arguments, then resets paging and refreshes so the list reloads with the new values. Before
     * attachment it only writes them into the arguments, creating a Bundle if there is none, for
     * onViewCreated to read later.
     */
    public void setTypeSpecifiedData(String param, String subject) {
        if (isAdded()) {
            mAdapter.setData(null);
            mAdapter.notifyDataSetChanged();
            mData1 = param;
            mData2 = subject;
            Bundle args = getArguments();
            if (args != null) {
                args.putString(KEY_SPECIFIED_PARAM, param);
                args.putString(KEY_SUBJECT, subject);
            }
            // The reset comes before the refresh; onLoadMore replaces its accumulated list
            // whenever page 1 is requested instead of appending to it.
            mListView.reset();
            mListView.performRefresh();
        } else {
            Bundle args = getArguments();
            if (args == null) {
                args = new Bundle();
            }
            args.putString(KEY_SPECIFIED_PARAM, param);
            args.putString(KEY_SUBJECT, subject);
            setArguments(args);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must be an Activity, or this cast throws; mActivity is then used for
        // inflation, intents, toasts and runOnUiThread.
        this.mActivity = (Activity) context;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("course_type", mCourseType);
        // A null field is stored as null, and onViewCreated reads it back as null.
        outState.putString(KEY_SPECIFIED_PARAM, (String) mData1);
        outState.putString(KEY_SUBJECT, (String) mData2);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return LayoutInflater.from(mActivity).inflate(R.layout.fragment_course_list, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mAdapter.resumeLoaderTask();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Arguments are read first and the saved state second, so after recreation the saved
        // values win.
        Bundle arguments = getArguments();
        if (arguments != null) {
            mData1 = arguments.getString(KEY_SPECIFIED_PARAM);
            mData2 = arguments.getString(KEY_SUBJECT);
            mCourseType = arguments.getInt("course_type");
        }
        if (savedInstanceState != null) {
            mCourseType = savedInstanceState.getInt("course_type");
            mData1 = savedInstanceState.getString(KEY_SPECIFIED_PARAM);
            mData2 = savedInstanceState.getString(KEY_SUBJECT);
        }
        mListView = (PagerListView) getListView();
        mEmptyView = (LinearLayout) view.findViewById(R.id.layout_empty_view);
        mEmptyView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                mListView.performRefresh();
            }
        });

        // On tablets the column count is set once from the list's width before the first draw. For
        // example, a width of 1320 px with 220 dip at density 2 (440 px) gives 3 columns; integer
        // division drops the remainder. Returning false cancels that draw pass, and the listener
        // stays registered if mActivity is null.
        if (Utils.isTablet(mActivity)) {
            mListView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    int screenWidth = mListView.getWidth();
                    if (mActivity != null) {
                        int colWidth = Utils.getDip(mActivity.getResources(), 220);
                        mListView.setColumnNum(screenWidth / colWidth);
                        // 移除该监听器
                        mListView.getViewTreeObserver().removeOnPreDrawListener(this);
                    }
                    return false;
                }
            });
        }

        mAdapter = new CourseListAdapter(mActivity, mCourseType);
        mListView.setAdapter(mAdapter);
        // The adapter's loader is paused while the list scrolls and resumed only when scrolling
        // goes idle.
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
                    mAdapter.resumeLoaderTask();
                else
                    mAdapter.pauseLoaderTask();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        initListClick();
        initListPageLoad();

        // Only the collection type gets long-click. A single dialog is built here and reused for
        // every item, with the long-pressed position passed to it.
        if (mCourseType == CourseInfo.TYPE_COLLECTION_COURSE) {
            final UncollectDialogFragment deleteDialog = new UncollectDialogFragment(UncollectDialogFragment.FROM_MY_COURSE);
            mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView av, View view, int i, long l) {
                    deleteDialog.showWithPoisition(getFragmentManager(), i, "delete_dialog");
                    return true;
                }
            });
        }
        // This seeds the adapter from onLoadCourseListFromDb, which returns null here, so the
        // adapter gets null until a subclass overrides it. It runs on the shared
        // executor.
        new AsyncTask<Void, Void, List<CourseInfo>>() {
            @Override
            protected List<CourseInfo> doInBackground(Void voids) {
                return onLoadCourseListFromDb();
            }

            @Override
            protected void onPostExecute(List<CourseInfo> results) {
                super.onPostExecute(results);
                mAdapter.setData(results);
                mAdapter.notifyDataSetChanged();
            }
        }.execute(sExecutor, null);
    }

    /**
     * Items open different screens by course type. The wrong-topic type opens WrongLessonActivity.
     * The collection type needs a status of 1. The school subject and latest types finish any
     * running detail screen as well as clearing its player, and every other type only clears the
     * player. Each intent carries the course id.
     */
    private void initListClick() {
        final AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                CourseInfo course = mAdapter.getItem(i);
                if (course != null) {
                    if (mCourseType == CourseInfo.TYPE_WRONG_TOPIC) {
                        Intent intent = new Intent(mActivity, WrongLessonActivity.class);
                        intent.putExtra("course_id", course.courseId);
                        mActivity.startActivity(intent);
                    } else if (mCourseType == CourseInfo.TYPE_COLLECTION_COURSE) {
                        // A status other than 1 shows the offline toast and starts nothing.
                        if (mAdapter.getItem(i).status != 1){
                            //  课程已下线
                            Utils.toast(mActivity, CourseApplication.getContext().getString(R.string.str_course_off));
                        } else {
                            if(CourseDetailActivity.getInstance() != null){
                                CourseDetailActivity.getInstance().clearPlayer();
                            }
                            Intent intent = new Intent(mActivity, CourseDetailActivity.class);
                            intent.putExtra("course_id", course.courseId);
                            mActivity.startActivity(intent);
                        }
                    } else if (mCourseType == CourseInfo.TYPE_USER_COURSE){
                        if(CourseDetailActivity.getInstance() != null){
                            CourseDetailActivity.getInstance().clearPlayer();
                        }
                        Intent intent = new Intent(mActivity, CourseDetailActivity.class);
                        intent.putExtra("course_id", course.courseId);
                        mActivity.startActivity(intent);
                    } else if (mCourseType == CourseInfo.TYPE_SCHOOL_SUBJECT
                            || mCourseType == CourseInfo.TYPE_SCHOOL_LATEST) {

                        // Unlike the other branches, this one also finishes the existing detail
                        // screen before a new one is started.
                        if (CourseDetailActivity.getInstance() != null) {
                            CourseDetailActivity.getInstance().clearPlayer();
                            CourseDetailActivity.getInstance().finish();
                        }
                        Intent intent = new Intent(mActivity, CourseDetailActivity.class);
                        intent.putExtra("course_id", course.courseId);
                        mActivity.startActivity(intent);

                    } else {
                        if(CourseDetailActivity.getInstance() != null){
                            CourseDetailActivity.getInstance().clearPlayer();
                        }
                        Intent intent = new Intent(mActivity, CourseDetailActivity.class);
                        intent.putExtra("course_id", course.courseId);
                        mActivity.startActivity(intent);
                    }
                }
            }
        };
        mListView.setOnItemClickListener(listener);
    }

    private void initListPageLoad() {
        mListView.setPagerListEventListener(new PagerListView.OnPagerListEventListener() {
            // Holds the pages gathered so far, kept across calls. Page 1 makes it the very list
            // returned for that page, and later pages are added onto that same object.
            List<CourseInfo> mList;

            @Override
            public int onLoadMore(int pager, int pagerCount, ErrorHandler error) {
                List<CourseInfo> list = onLoadCourseListFromServer(pager, pagerCount, error);
                if (mList == null || pager == 1) {
                    mList = list;
                } else {
                    if (list != null) {
                        mList.addAll(list);
                    }
                }
                // The error toast is posted through runOnUiThread instead of being shown directly
                // from this callback.
                if (!error.success()) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Utils.toast(mActivity, error.getMessage());
                        }
                    });
                }
                return list == null ? 0 : list.size();
            }

            @Override
            public void onLoadComplete() {
                // An empty result leaves the adapter's previous data in place but hides the list;
                // a null list also shows the empty view, whose click starts another refresh.
                if (mList != null && mList.size() > 0) {
                    mAdapter.setData(mList);
                    mAdapter.notifyDataSetChanged();
                } else if (mList != null && mList.size() == 0) {
                    Logger.i("zxxtag", "onLoadComplete 1111 ");

                }
                if (mList != null && mList.size() > 0) {
                    mListView.setVisibility(View.VISIBLE);
                    mEmptyView.setVisibility(View.GONE);
                } else {
                    mListView.setVisibility(View.GONE);
                    mEmptyView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Reads the item at pos before the task starts, so the position must still be valid. On
     * success the list is refreshed from the server; on failure the server's message is shown.
     */
    public void onDialogDelete(int pos) {
        final CourseInfo course = mAdapter.getItem(pos);
        new AsyncTask<Void, Void, ErrorHandler>() {
            @Override
            protected ErrorHandler doInBackground(Void voids) {
                ErrorHandler e = new ErrorHandler();
                Parser.uncollectCourse(course.courseId, Global.getInstance().getToken(), e);
                return e;
            }

            @Override
            protected void onPostExecute(ErrorHandler results) {
                super.onPostExecute(results);
                if (results.success()) {
                    mListView.performRefresh();
                    Utils.toast(mListView.getContext(), CourseApplication.getContext()
                            .getString(R.string.str_cancel_collect_success));
                } else {
                    Utils.toast(mActivity, results.getMessage());
                }
            }
        }.execute(sExecutor, null);
    }

    @Override
    public CourseListAdapter getListAdapter() {
        return mAdapter;
    }

    protected List<CourseInfo> onLoadCourseListFromServer(int pager, int pagerCount, ErrorHandler rcode) {
        // Collection and wrong-topic types use the type URL with the user's token. Search sends
        // both strings. School subject sends both strings and gives their concatenation as the
        // extra key; for example "12" and "math" give "12math". School hot and school latest use
        // only mData1, and latest also passes it as the key. Every other type uses the type URL
        // without a token.
        return mCourseType != CourseInfo.TYPE_COLLECTION_COURSE && mCourseType != CourseInfo.TYPE_WRONG_TOPIC ?
                (mCourseType == CourseInfo.TYPE_SEARCH ?
                        Parser.parseCourseInfo(URLFactory.createSearchUrl(String.valueOf(mData1), String.valueOf(mData2), pager, pagerCount), mCourseType, rcode)
                        :
                        (mCourseType == CourseInfo.TYPE_SCHOOL_SUBJECT ?
                                (mData2 == null || "".equals(mData2) ? null: Parser.parseSchoolCourseInfo(URLFactory.createSchoolCourseUrl(String.valueOf(mData1), String.valueOf(mData2), pager, pagerCount), mCourseType, "" + mData1 + mData2, rcode))
                                :
                                (mCourseType == CourseInfo.TYPE_SCHOOL_HOT ?
                                        Parser.parseCourseInfo(URLFactory.createSchoolHotUrl(String.valueOf(mData1), pager, pagerCount), mCourseType, rcode)
                                        :
                                        (mCourseType == CourseInfo.TYPE_SCHOOL_LATEST ?
                                                Parser.parseSchoolCourseInfo(URLFactory.createSchoolLatestUrl(String.valueOf(mData1), pager, pagerCount), mCourseType, String.valueOf(mData1), rcode)
                                                :
                                                Parser.parseCourseInfo(URLFactory.createCourseInfoUrl(mCourseType, pager, pagerCount), mCourseType, rcode)
                                        )
                                )
                        )
                )
                : Parser.parseCourseInfo(URLFactory.createCourseInfoUrl(mCourseType, pager, pagerCount, Global.getInstance().getToken()), mCourseType, rcode);
    }

    protected List<CourseInfo> onLoadCourseListFromDb() {
        return null;
    }

    @Override
    public void onResume() {
        // Every type except search refreshes on each resume; search loads only when
        // setTypeSpecifiedData supplies its terms. The wrong-topic type drops its old rows before
        // the refresh, so the adapter stays empty until the refresh completes.
        if (mCourseType != CourseInfo.TYPE_SEARCH) {
            if (mCourseType == CourseInfo.TYPE_WRONG_TOPIC) {
                mAdapter.setData(null);
            }
            mListView.performRefresh();
        }
        super.onResume();
    }
}
