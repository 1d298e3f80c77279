/*
 * Shows the user's point total and a dialog listing their point history, both fetched in the
 * background each time the fragment resumes. onResume calls loadWKPoint, which runs two tasks on a
 * two-thread pool. One fetches a WkPoints record (a total plus log entries) and hands it to the
 * single PointsDialog; the other fetches a Balance and writes its point count into the fragment's
 * own label. PointsDialog keeps its own reference to the latest WkPoints, which both its adapter
 * and its total label read, so data may arrive before or after the dialog's views exist. The pool
 * is shut down in onDestroy.
 */
package com.norsanix.wendaolesson.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.annotations.SerializedName;
import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.activities.PointsMallActivity;
import com.norsanix.wendaolesson.model.Balance;
import com.norsanix.wendaolesson.model.ErrorHandler;
import com.norsanix.wendaolesson.model.Global;
import com.norsanix.wendaolesson.model.Parser;
import com.norsanix.wendaolesson.task.AsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MyPointsFragment extends AbsBaseFragment {
    /**
     * One history entry; Gson fills each field from the JSON key named in its annotation, and
     * mValue stays 0 when that key is absent.
     */
    public static class WkPointLog {
        @SerializedName("operation")
        public String mOperation;

        @SerializedName("detail")
        public String mDetail;

        @SerializedName("time")
        public String mTime;

        @SerializedName("value")
        public int mValue = 0;

        @Override
        public String toString() {
            // Joins time and detail with a slash, e.g. time "t1" and detail "d1" give "t1/d1"; a
            // null field prints as "null".
            return mTime + "/" + mDetail;
        }
    }

    /**
     * Body of the points query: the current total plus its log. mDetails starts as an empty list,
     * so size() works when the key is absent.
     */
    public static class WkPoints {
        @SerializedName("details")
        public List<WkPointLog> mDetails = new ArrayList<>();

        @SerializedName("points")
        public int mPoints = 0;
    }

    /**
     * Shows the total and the log list from whatever WkPoints was last passed to updatePoints; the
     * fragment keeps one instance and calls updatePoints, then notifyDataChanged, when new data
     * arrives.
     */
    public static class PointsDialog extends DialogFragment {
        private Adapter mAdapter = null;
        private WkPoints mPoints = null;
        private TextView mTextPoints = null;

        class Adapter extends BaseAdapter {
            @Override
            public int getCount() {
                // Reports zero rows until a WkPoints has been supplied, which also keeps getView
                // from reaching a null mPoints.
                return mPoints == null ? 0 : mPoints.mDetails.size();
            }

            @Override
            public Object getItem( int pos ) {
                return mPoints == null ? null : mPoints.mDetails.get(pos);
            }

            @Override
            public long getItemId( int pos ) {
                return 0;
            }

            @Override
            public View getView( int pos, View v, ViewGroup parent ) {
                ViewHolder holder = null;
                // A recycled row already carries its ViewHolder in its tag, so the four
                // findViewById lookups run only for newly inflated rows.
                if( v == null ) {
                    v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_points_list_item, parent, false);
                    holder = new ViewHolder();
                    holder.mTvTime = (TextView)v.findViewById(R.id.tv_time);
                    holder.mTvValue = (TextView)v.findViewById(R.id.text_change_value);
                    holder.mTvOperation = (TextView)v.findViewById(R.id.text_operation);
                    holder.mTvDetail = (TextView)v.findViewById(R.id.text_detail);
                    v.setTag(holder);
                }
                else {
                    holder = (ViewHolder)v.getTag();
                }

                // mPoints is non-null here because getCount returns 0 while it is null, and the
                // list asks only for positions below that count.
                WkPointLog log = mPoints.mDetails.get( pos );

                holder.mTvTime.setText(log.mTime);
                // The int is converted to text first; passing the int itself to setText would be
                // taken as a string resource id.
                holder.mTvValue.setText(String.valueOf(log.mValue));
                holder.mTvOperation.setText(log.mOperation);
                holder.mTvDetail.setText(log.mDetail);
                return v;
            }

            class ViewHolder {
                TextView mTvTime;
                TextView mTvValue;
                TextView mTvOperation;
                TextView mTvDetail;
            }
        }

        /**
         * Creating the adapter here lets updatePoints and notifyDataChanged run before
         * onCreateDialog has built any views.
         */
        public PointsDialog() {
            mAdapter = new Adapter();
        }

        public void updatePoints(WkPoints points) {
            mPoints = points;
        }

        public void notifyDataChanged() {
            mAdapter.notifyDataSetChanged();
            // mTextPoints stays null until onCreateDialog runs, so the total label is refreshed
            // only after the dialog has been built at least once.
            if (mPoints != null && mTextPoints != null) {
                mTextPoints.setText(String.valueOf(mPoints.mPoints));
            }
        }

        @Override
        @NonNull
        public Dialog onCreateDialog( Bundle bundle ) {
            Dialog dialog = new Dialog(getActivity(), R.style.DialogBase);
            View v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_points_detail, null);
            mTextPoints = (TextView)v.findViewById(R.id.tv_points_value);
            // Covers data that arrived before the dialog was first shown, when notifyDataChanged
            // had no label to set.
            if (mPoints != null) {
                mTextPoints.setText(String.valueOf(mPoints.mPoints));
            }
            ListView list = (ListView)v.findViewById(R.id.list_points_log);
            // The same adapter is reattached on each creation, so it keeps reading this dialog's
            // current mPoints.
            list.setAdapter(mAdapter);
            dialog.setContentView(v);
            return dialog;
        }

        @Override
        public void onCancel( DialogInterface dlg) {
            super.onCancel(dlg);
        }
    }

    @Nullable
    private TextView mTextPoints = null;
    private PointsDialog mDialogPoints = null;
    private WkPoints mPoints = null;
    private ExecutorService mExecutor = Executors.newFixedThreadPool(2);

    @Override
    public void onAttach( Context context ) {
        super.onAttach(context);
    }

    @Nullable
    @Override
    public View onCreateView( LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState ) {
        return inflater.inflate(R.layout.fragment_account, container, false);
    }

    @Override
    public void onViewCreated( View view, @Nullable Bundle savedInstanceState ) {
        super.onViewCreated(view, savedInstanceState);
        mTextPoints = (TextView)view.findViewById(R.id.tv_points_value);

        mDialogPoints = new PointsDialog();

        view.findViewById(R.id.btn_points_detail).setOnClickListener( v -> {
            mDialogPoints.show(getFragmentManager(), "dialog_points");
        });

        view.findViewById(R.id.btn_goto_points_mall).setOnClickListener( v -> {
            PointsMallActivity.start(getActivity(), 0);
        });
    }

    @Override
    public void onResume() {
        // Reloads both the point history and the balance on every resume.
        loadWKPoint();
        super.onResume();
    }

    @Override
    public void onDestroy() {
        mExecutor.shutdown();
        super.onDestroy();
    }

    private AsyncTask<Void, Void, WkPoints> mTaskPoint;
    private void loadWKPoint() {
        // Starts a new history fetch only when none exists or the previous one has FINISHED, so
        // repeated resumes do not queue duplicate requests while one is pending or running.
        if (mTaskPoint == null || mTaskPoint.getStatus() == AsyncTask.Status.FINISHED) {
            mTaskPoint = new AsyncTask<Void, Void, WkPoints>() {
                protected WkPoints doInBackground(Void param) {
                    ErrorHandler error = ErrorHandler.getDefault();
                    String token = Global.getInstance().getToken();
                    return Parser.parsePointsInfo(token, error);
                }

                protected void onPostExecute(WkPoints results) {
                    super.onPostExecute(results);
                    // A null result is stored and passed on as well, which makes the dialog's
                    // adapter report zero rows.
                    mPoints = results;
                    mDialogPoints.updatePoints(mPoints);
                    // Only an added dialog has views to refresh; otherwise onCreateDialog reads
                    // the stored data the next time it is shown.
                    if (mDialogPoints.isAdded()) {
                        mDialogPoints.notifyDataChanged();
                    }
                }
            };
            mTaskPoint.execute(mExecutor, null);
        }

        //begin get my points
        new AsyncTask<Void, Void, Balance>() {
            // Unlike the history task, this one is created on every call, with no check for an
            // earlier run.
            protected Balance doInBackground(Void param) {
                ErrorHandler error = ErrorHandler.getDefault();
                String token = Global.getInstance().getToken();
                return Parser.parseBalance(token, error);
            }

            protected void onPostExecute(Balance results) {
                super.onPostExecute(results);
                // Falls back to "0" when the fetch returns null; a Balance with 35 points yields
                // "35".
                String points = "0";
                if (results != null) {
                    points = "" + results.getPoints();
                }
                // getString needs the fragment attached to a host, so a result arriving after
                // detachment is dropped.
                if (!isAdded()) {
                    return;
                }
                mTextPoints.setText(String.format(getString(R.string.str_point_count), points));
            }
        }.execute(mExecutor, null);
    }

}
