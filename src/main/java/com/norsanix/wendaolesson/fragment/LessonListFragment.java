/*
 * Shows one list of lessons whose source depends on mLessonType: type 1 is paged from the server
 * through Parser and mirrored into the local database, while the other types are read whole from
 * DbHelper on a background executor. The type and playlist id come from the chained setters and
 * are carried across recreation in the saved-state bundle. onViewCreated builds the list, adapter
 * and header, and each onResume then either installs the pager listener and refreshes, or reloads
 * from the database. Tapping a row opens PlayerActivity with the whole current list, and the
 * adapter's event listener handles downloads and adding lessons to a playlist.
 */
package com.norsanix.wendaolesson.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import com.norsanix.wendaolesson.CourseApplication;
import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.activities.PlayerActivity;
import com.norsanix.wendaolesson.database.DbHelper;
import com.norsanix.wendaolesson.model.ErrorHandler;
import com.norsanix.wendaolesson.model.Global;
import com.norsanix.wendaolesson.model.LessonInfo;
import com.norsanix.wendaolesson.model.Parser;
import com.norsanix.wendaolesson.model.Playlist;
import com.norsanix.wendaolesson.task.AsyncTask;
import com.norsanix.wendaolesson.utils.Logger;
import com.norsanix.wendaolesson.utils.Utils;
import com.norsanix.wendaolesson.utils.WKConst;
import com.norsanix.wendaolesson.utils.WkHelper;
import com.norsanix.wendaolesson.views.LessonListAdapter;
import com.norsanix.wendaolesson.views.OnSingleClickListener;
import com.norsanix.wendaolesson.views.PagerListView;
import com.norsanix.wendaolesson.views.VerticalMarqueeView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 课程列表界面
 */
public class LessonListFragment extends AbsListFragment {
    /**
     * Receives the number of lessons in the downloads list (type 3) each time that list is
     * reloaded from the database.
     */
    public interface OnCacheCountChangeListener {
        void onChanged(int count);
    }


    /**
     * This field is static, so it holds the manager from whichever instance most recently ran
     * onViewCreated. The playlist dialog is shown with this instance's own manager.
     */
    private static FragmentManager sManager;

    /**
     * Shared by every instance, so local loads from all lists run one at a time in the order they
     * were submitted.
     */
    private static final ExecutorService sLocalExecutor = Executors.newSingleThreadExecutor();

    private Activity mActivity;
    private LessonListAdapter mAdapter = null;
    private int mLessonType = 1;    //课程类型参数，默认是免费课程
    private PagerListView mListView = null;
    private PlaylistDialogFragment mPlaylistDialog;
    /**
     * Only read for type 4, where it selects which playlist's lessons are loaded; stays -1 until
     * setPlaylistId is called or state is restored.
     */
    private int mPlaylistId = -1;
    private OnCacheCountChangeListener mChangeListener;
    private LinearLayout mLayoutEmpty;
    private Bundle mSave = null;

    public void setOnCacheCountChangeListener(OnCacheCountChangeListener listener) {
        mChangeListener = listener;
    }

    /**
     * Must be called before the view is created, because onViewCreated reads mLessonType to
     * configure the adapter, the loader and the header; a saved bundle overrides it.
     */
    public LessonListFragment setType(int type) {
        mLessonType = type;        //设置课程类型
        return this;
    }

    public LessonListFragment setPlaylistId(int id) {
        mPlaylistId = id;
        return this;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the host to be an Activity; it is then used as the Context for
        // inflation, toasts and database access.
        mActivity = (Activity) context;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.d("TAG", "onCreateView");
        return LayoutInflater.from(mActivity).inflate(R.layout.fragment_course_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        sManager = this.getFragmentManager();
        super.onViewCreated(view, savedInstanceState);

        mSave = savedInstanceState;
        // Runs before the adapter is built, so a recreated fragment uses the restored type and
        // playlist instead of the defaults.
        restoreSavedInstanceState(savedInstanceState);

        mPlaylistDialog = PlaylistDialogFragment.newInstance();


        mListView = (PagerListView) getListView();
        mLayoutEmpty = (LinearLayout) view.findViewById(R.id.layout_empty_view);
        // Tapping the empty placeholder asks the list to refresh.
        mLayoutEmpty.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View aView) {
                mListView.performRefresh();
            }
        });
        if (Utils.isTablet(mActivity)) {
            // 平板上按列表宽度计算列数
            mListView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // The column count is the list width divided by the pixel value Utils.getDip
                    // gives for 440, using integer division: a width of 2000 against 880 gives 2
                    // columns, and a width below one unit gives 0. The listener removes itself
                    // only once mActivity is set, and returning false cancels this draw pass so
                    // the next one uses the new column count.
                    int w = mListView.getWidth();
                    if (mActivity != null) {
                        int pix = Utils.getDip(mActivity.getResources(), 440);
                        mListView.setColumnNum(w / pix);
                        mListView.getViewTreeObserver().removeOnPreDrawListener(this);
                    }
                    return false;
                }
            });
        }

        mAdapter = new LessonListAdapter(mActivity, mLessonType) {
            @Override
            protected void onItemClicked(int position) {
                // A row tap opens the player at that row.
                openPlayerActivity(position);
            }
        };

        mListView.setAdapter(mAdapter);
        // Date indicators are shown only for type 2, the daily lesson list.
        mAdapter.setDateIndicatorEnabled(mLessonType == 2);

        setAdapterEventListener();
        // Only type 1 pages from the server; the other types are loaded whole from the database in
        // onResume, so refresh and load-more are turned off.
        if (mLessonType != 1) {
            //disable loader
            mListView.setLoaderEnabled(false);
            mListView.setRefreshEnable(false);
        }

        View viewHeadNotice = view.findViewById(R.id.layout_head_notice);
        if (mLessonType == 3) { //我的下载列表页面增加消息通知
            VerticalMarqueeView noticeText = (VerticalMarqueeView) viewHeadNotice.findViewById(R.id.id_noticetext);
            noticeText.startWithText(getResources().getString(R.string.str_cache_notice));

            viewHeadNotice.setVisibility(View.VISIBLE);
        } else {
            viewHeadNotice.setVisibility(View.GONE);
        }


    }

    private void setAdapterEventListener() {
        mAdapter.setOnEventListener(new LessonListAdapter.IOnEventListener() {
            @Override
            public void onDownload(final LessonInfo lesson, int position) {
                if (lesson != null) {
                    // A lesson already on the device is played directly instead of being
                    // downloaded again.
                    if (WkHelper.getInstance().exists(lesson)) {   //已经下载过
                        openPlayerActivity(position);
                    } else {    //没有下载
                        WkHelper.getInstance().downloadLesson(lesson, new WkHelper.OnWkDownloadListener() {
                            @Override
                            public void onStart() {
                                Utils.toast(mActivity, CourseApplication.getContext().getString(R.string.str_start_download_colon) + lesson.name);
                            }
                            @Override
                            public void onComplete(boolean success, String message) {
                                if (success) {
                                    Utils.toast(mActivity, CourseApplication.getContext().getString(R.string.str_download) + lesson.name + CourseApplication.getContext().getString(R.string.str_success));
                                    // Redraws the rows so the finished download shows in its row.
                                    mAdapter.notifyDataSetChanged();
                                } else {
                                    Utils.toast(mActivity, CourseApplication.getContext().getString(R.string.str_download) + lesson.name + CourseApplication.getContext().getString(R.string.str_fail_comma) + message);
                                }
                            }
                        });
                    }
                }
            }

            @Override
            public void onShare(LessonInfo lesson, int position) {
            }

            @Override
            public void onAddPlaylist(final LessonInfo lesson, int position) {
                if (lesson != null) {
                    // The dialog is shown before its listener is set. The same dialog instance is
                    // reused for every lesson, so each call replaces the listener with one bound
                    // to the current lesson.
                    mPlaylistDialog.show(LessonListFragment.this.getFragmentManager(), "dialog");
                    mPlaylistDialog.setOnActionListener(new PlaylistDialogFragment.OnActionListener() {
                        @Override
                        public void onSubmit(Playlist playlist) {
                            // The playlist id is written to the in-memory lesson as well as the
                            // database, so the adapter's copy matches. A null choice only shows a
                            // hint and does not dismiss the dialog here.
                            if (playlist != null) {
                                lesson.playlistId = playlist.id;
                                DbHelper.sharedInstance(mActivity).updatePlaylistLesson(lesson, playlist);
                                Utils.toast(mActivity, String.format(CourseApplication.getContext().getString(R.string.str_add_success), lesson.name, playlist.name));
                            } else {
                                Utils.toast(mActivity, CourseApplication.getContext().getString(R.string.str_select_one_playlist));
                            }
                        }

                        @Override
                        public void onCancel(Playlist playlist) {
                            mPlaylistDialog.dismissAllowingStateLoss();
                        }
                    });

                }
            }
        });

    }

    /**
     * Passes the adapter's whole list with the tapped index so the player can move between
     * lessons; the playlist id is taken from the first lesson and applied to the whole list.
     * Nothing happens when the adapter is missing or empty.
     */
    public void openPlayerActivity(int position) {
        if (mAdapter != null && mAdapter.getCount() > 0) {
            int playlistId = mAdapter.getData().get(0).playlistId;
            Intent intent = new Intent();
            intent.putParcelableArrayListExtra("lesson_list", (ArrayList) mAdapter.getData());
            intent.putExtra("play_list_id", playlistId);
            intent.putExtra("lesson_list_index", position);
            intent.putExtra("lesson_list_from", WKConst.LESSON_FROM_LIST);
            PlayerActivity.start(mActivity, intent);
        }
    }

    @Override
    public void onResume() {
        // Runs on every resume, so a server list restarts from page 1 and a local list picks up
        // whatever the database now holds.
        if (mLessonType == 1) {
            // The listener must be installed before performRefresh so that the refresh has a
            // loader to call.
            bindDataFromServer();

            mListView.performRefresh();
        } else {
            loadDataFromLocal();
        }

        Logger.d("TAG", "onResume");
        super.onResume();
    }

    private void loadDataFromLocal() {
        // Each call runs the database query on a shared single-thread executor.
        new AsyncTask<Void, Void, List<LessonInfo>>() {
            @Override
            protected List<LessonInfo> doInBackground(Void params) {
                List<LessonInfo> data = null;
                // Type 4 loads by playlist, type 2 by time, and every other type by the type value
                // itself.
                if (mLessonType == 4) {
                    data = DbHelper.sharedInstance(mActivity).getLessonInfoListByPlaylist(mPlaylistId);
                } else if (mLessonType == 2) {   //每日一课
                    data = DbHelper.sharedInstance(mActivity).getLessonInfoListByTime();
                } else {    //免费课程 和 我的下载
                    data = DbHelper.sharedInstance(mActivity).getLessonInfoListByType(mLessonType);
                }

                return data;
            }

            @Override
            protected void onPostExecute(List<LessonInfo> results) {
                super.onPostExecute(results);

                mAdapter.setData(results);
                // A null result is reported as a count of 0.
                if (mLessonType == 3 && mChangeListener != null) {    //缓存页面，通知下载个数
                    mChangeListener.onChanged(results == null ? 0 : results.size());
                }
                // Null and empty results both show the placeholder in place of the list.
                if (results == null || results.size() == 0) {
                    mLayoutEmpty.setVisibility(View.VISIBLE);
                    mListView.setVisibility(View.GONE);
                } else {
                    mLayoutEmpty.setVisibility(View.GONE);
                    mListView.setVisibility(View.VISIBLE);
                    mAdapter.notifyDataSetChanged();
                }
            }
        }.execute(sLocalExecutor, null);

    }

    private void bindDataFromServer() {
        // A new listener with its own empty mList is installed on each resume, so any pages loaded
        // earlier are discarded.
        mListView.setPagerListEventListener(new PagerListView.OnPagerListEventListener() {
            List<LessonInfo> mList;

            @Override
            public int onLoadMore(int page, int count, ErrorHandler error) {
                List<LessonInfo> nlist = Parser.parseLessonList(mLessonType, Global.getInstance().getToken(), page, count, error);
                // Later pages are appended to the accumulated list and added to the cache without
                // clearing it. For example, page 2 returning 10 lessons grows mList by 10 and
                // returns 10.
                if (mList != null && page != 1) {
                    if (nlist != null) {
                        mList.addAll(nlist);

                        if (nlist.size() > 0) {
                            DbHelper db = DbHelper.sharedInstance(mActivity);
                            db.insertLessonInfo(nlist);
                        }
                    }
                } else {
                    // Page 1, or the first call, replaces the list. The cached rows for this type
                    // are deleted and rewritten only when the page has lessons, so a null or empty
                    // first page keeps the old cache.
                    mList = nlist;
                    if (nlist != null && nlist.size() > 0) {

                        DbHelper db = DbHelper.sharedInstance(mActivity);
                        db.deleteLessonInfoByType(mLessonType);
                        db.insertLessonInfo(nlist);

                    }
                }
                // Returns the size of this page, or 0 when parsing returned null.
                return nlist == null ? 0 : nlist.size();
            }

            @Override
            public void onLoadComplete() {
                // Does nothing while mList is null, for example after a first page that parsed to
                // null.
                if (mList != null && mList.size() >= 0) {
                    mAdapter.setData(mList);
                    if (mList.size() == 0) {
                        mLayoutEmpty.setVisibility(View.VISIBLE);
                        mListView.setVisibility(View.GONE);
                    } else {
                        mLayoutEmpty.setVisibility(View.GONE);
                        mListView.setVisibility(View.VISIBLE);
                    }

                    mAdapter.notifyDataSetChanged();
                }
            }
        });
    }


    private void restoreSavedInstanceState(Bundle savedInstanceState) {
        Logger.d("TAG", "restoreSavedInstanceState");
        if (savedInstanceState != null) {
            // The keys match onSaveInstanceState; these values override anything set through
            // setType or setPlaylistId.
            mLessonType = savedInstanceState.getInt("type");
            mPlaylistId = savedInstanceState.getInt("playlist");
        }
    }



    @Override
    public void onPause() {
        Logger.d("TAG", "onPause");
        super.onPause();
    }

    @Override
    public void onStop() {
        Logger.d("TAG", "onStop");
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Logger.d("TAG", "onSaveInstanceState");
        super.onSaveInstanceState(outState);

        outState.putInt("type", mLessonType);
        outState.putInt("playlist", mPlaylistId);
    }
}
