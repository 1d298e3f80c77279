/*
 * Shows the notifications for one course id. Rows cached in the local database are shown first.
 * Then page 1 of up to 100 rows is fetched from the server, saved to the database and made to
 * replace the list. The course id comes from the arguments, overridden by a saved state, and
 * without one neither load runs. A "no notice" background is hidden as soon as either load yields
 * rows. The inner adapter shows the time and content of each notification.
 */
package com.norsanix.wendaolesson.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.database.DbHelper;
import com.norsanix.wendaolesson.model.CourseNotification;
import com.norsanix.wendaolesson.model.ErrorHandler;
import com.norsanix.wendaolesson.model.Parser;
import com.norsanix.wendaolesson.task.AsyncTask;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CourseNotificationFragment extends AbsListFragment {



    /**
     * The page size sent with the single request for page 1; no later page is requested.
     */
    private static final int PAGE_NOTIFICATION_COUNT = 100;

    public static CourseNotificationFragment newInstance(String courseId) {
        Bundle args = new Bundle();
        args.putString("course_id", courseId);
        CourseNotificationFragment cnf = new CourseNotificationFragment();
        cnf.setArguments(args);
        return cnf;
    }

    private Activity mActivity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = (Activity) context;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onActivityCreated, where it overrides the argument value.
        outState.putString("course_id", mCourseId);
    }

    private Adapter mAdapter;
    private String mCourseId;


    private View mViewBackground;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_course_notification_list, container, false);
        // Found here so that both load tasks in onActivityCreated can show or hide it.
        mViewBackground= v.findViewById(R.id.layout_background_no_notice);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getArguments() != null) {
            mCourseId = getArguments().getString("course_id");
        }
        if (savedInstanceState != null) {
            mCourseId = savedInstanceState.getString("course_id");
        }
        mAdapter = new Adapter();
        setListAdapter(mAdapter);

        // The cached rows from the database are shown while the network task runs, both on the
        // shared static pool. Neither task runs without a course id.
        if (mCourseId != null) {
            new AsyncTask<Void, Void, List<CourseNotification>>() {
                @Override
                protected List<CourseNotification> doInBackground(Void voids) {
                    DbHelper db = DbHelper.sharedInstance(mActivity);
                    return db.getCourseNotification(mCourseId);
                }

                @Override
                protected void onPostExecute(List<CourseNotification> results) {
                    super.onPostExecute(results);
                    // An empty cache leaves the list and the "no notice" background untouched;
                    // cached rows hide that background.
                    if (results != null && results.size() > 0) {
                        mViewBackground.setVisibility(View.GONE);
                        mAdapter.setData(results);
                        mAdapter.notifyDataSetChanged();
                    }
                }
            }.execute(sExecutor, null);
        }

        if (mCourseId != null) {
            new AsyncTask<Void, Void, List<CourseNotification>>() {
                @Override
                protected List<CourseNotification> doInBackground(Void voids) {
                    // Errors go to the default ErrorHandler, and the result is saved to the
                    // database under this course id before it is returned, whether or not it has
                    // rows.
                    List<CourseNotification> list = Parser.parseCourseNotificationList(mCourseId, 1, PAGE_NOTIFICATION_COUNT, ErrorHandler.getDefault());
                    DbHelper db = DbHelper.sharedInstance(mActivity);
                    db.insertCourseNotification(list, mCourseId);
                    return list;
                }

                @Override
                protected void onPostExecute(List<CourseNotification> results) {
                    super.onPostExecute(results);
                    if (results != null && results.size() > 0) {
                        mViewBackground.setVisibility(View.GONE);
                        mAdapter.setData(results);
                        mAdapter.notifyDataSetChanged();
                    }else {
                        // With no server rows, the background depends on whether the cache task
                        // has already filled the adapter. With two threads in the pool, either
                        // task may finish first; if the cache has shown 4 rows, the background
                        // stays hidden.
                        mViewBackground.setVisibility(mAdapter.getCount() > 0 ? View.GONE : View.VISIBLE);
                    }
                }
            }.execute(sExecutor, null);
        }
    }

    /**
     * Static and shared by all instances; it is declared below its first use but is initialised
     * when the class loads.
     */
    private static ExecutorService sExecutor = Executors.newFixedThreadPool(2);

    /**
     * Wraps a list that may be null; getCount treats null as empty, and getItemId is always 0.
     */
    class Adapter extends BaseAdapter {

        private List<CourseNotification> mData;

        public void setData(List<CourseNotification> data) {
            mData = data;
        }

        @Override
        public int getCount() {
            return mData == null ? 0 : mData.size();
        }

        @Override
        public Object getItem(int i) {
            // Returns null only when no data has been set; otherwise an index outside the list
            // throws.
            return mData == null ? null : mData.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder vh;
            // A new row is inflated only when no recycled view is given, and its text views are
            // stored in the tag so they are not looked up again.
            if (view == null) {
                view = LayoutInflater.from(mActivity).inflate(R.layout.course_notification_list_item, viewGroup, false);
                vh = new ViewHolder();
                vh.mTextViewTime = (TextView) view.findViewById(R.id.text_notification_time);
                vh.mTextViewContent = (TextView) view.findViewById(R.id.text_notification_content);
                view.setTag(vh);
            } else {
                vh = (ViewHolder) view.getTag();
            }
            // Reads mData directly; the list only asks for positions below getCount, which is 0
            // while mData is null.
            vh.mTextViewTime.setText(mData.get(i).time);
            vh.mTextViewContent.setText(mData.get(i).content);
            return view;
        }

        class ViewHolder {
            TextView mTextViewTime;
            TextView mTextViewContent;
        }
    }
}
