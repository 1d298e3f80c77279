/*
 * Lists the schools the user has collected, page by page, and lets the user open one or remove it
 * from the collection. onActivityCreated attaches a SchoolAdapter to the PagerListView and
 * registers a listener. Its onLoadMore fetches the given page and accumulates it, and its
 * onLoadComplete copies the accumulated list into the adapter and switches between the list and an
 * empty-state layout. A tap opens SchoolActivity for the school, and a long press shows an
 * UncollectDialogFragment. onDialogDelete, given a row position, sends the removal on a two-thread
 * pool and refreshes the list on success.
 */
package com.norsanix.wendaolesson.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.norsanix.wendaolesson.CourseApplication;
import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.activities.SchoolActivity;
import com.norsanix.wendaolesson.model.ErrorHandler;
import com.norsanix.wendaolesson.model.Global;
import com.norsanix.wendaolesson.model.Parser;
import com.norsanix.wendaolesson.model.Producer;
import com.norsanix.wendaolesson.model.ServerInfo;
import com.norsanix.wendaolesson.task.AsyncTask;
import com.norsanix.wendaolesson.utils.Utils;
import com.norsanix.wendaolesson.views.HeaderGridAdapter;
import com.norsanix.wendaolesson.views.OnSingleClickListener;
import com.norsanix.wendaolesson.views.PagerListView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@SuppressLint("ValidFragment")
public class MySchoolCollectionFragment extends AbsListFragment {
    private PagerListView mListView;
    private SchoolAdapter mAdapter;
    private UncollectDialogFragment mDeleteDialog;
    private Activity mActivity;
    private LinearLayout mLayoutEmpty;

    /**
     * Shows Producer rows; setData replaces the list reference, so displayed content changes
     * through setData followed by a notify.
     */
    class SchoolAdapter extends HeaderGridAdapter {
        private Context mContext;
        private List<Producer> mData = new ArrayList<Producer>();

        SchoolAdapter(Context context) {
            super(context);
            mContext = context;
        }

        public void setData( List<Producer> list ) {
            mData = list;
        }

        @Override
        public int getItemCount()
        {
            // A null list reads as empty, so getItemCount returns 0 instead of failing.
            return mData == null ? 0 : mData.size();
        }

        @Override
        public Producer getItem( int pos )
        {
            return mData == null ? null : mData.get(pos);
        }

        @Override
        public long getItemId( int pos )
        {
            return 0;
        }

        @Override
        public View createView( int pos, View v ) {
            Holder h = null;
            if( v == null ) {
                // Inflated without a parent, so the root's layout_ attributes are not resolved
                // against one.
                v = LayoutInflater.from(mActivity).inflate(R.layout.school_list_item, null);
                h = new Holder();
                h.mTvName = (TextView)v.findViewById(R.id.tv_name);
                h.mTvAddress = (TextView)v.findViewById(R.id.tv_location);
                h.mTvContact = (TextView)v.findViewById(R.id.text_contact);
                h.mTvDate = (TextView)v.findViewById(R.id.tv_collection_date);
                h.mTvCount = (TextView)v.findViewById(R.id.tv_collection_count);
                h.mImgIcon = (ImageView)v.findViewById(R.id.img_icon);
                h.mImgIcon.setScaleType(ImageView.ScaleType.FIT_XY);
                v.setTag(h);
            }
            else {
                h = (Holder)v.getTag();
            }

            Producer producer = mData.get( pos );

            // The logo URL is the school logo base joined with the producer's avatar id. Glide
            // shows course_default until the image loads and skips the memory cache, so each bind
            // loads the image again.
            String url = ServerInfo.sSchoolLogoBase + producer.mAvatarId;
            Glide.with(mContext)
                    .load(url)
                    .placeholder(R.drawable.course_default)
                    .crossFade()
                    .skipMemoryCache(true)
                    .into(h.mImgIcon);
            h.mTvName.setText(producer.mName);
            h.mTvAddress.setText(String.format(getString(R.string.str_location_colon), producer.mAddress));
            h.mTvContact.setText(String.format(getString(R.string.str_tel_param), producer.mPhoneNumber));

            h.mTvDate.setText(producer.mLikeDate);
            // The like count is an int formatted as a plain decimal string.
            h.mTvCount.setText(String.format("%d", producer.mLikeCount));

            return v;
        }

        class Holder {
            TextView mTvName;
            TextView mTvAddress;
            TextView mTvContact;
            TextView mTvDate;
            TextView mTvCount;
            ImageView mImgIcon;
        }
    }

    /**
     * Runs removal tasks; once onDestroy shuts it down, it accepts no new tasks.
     */
    private ExecutorService mExecutor = Executors.newFixedThreadPool(2);

    @Override
    public void onDestroy() {
        super.onDestroy();
        mExecutor.shutdown();
    }


    @Override
    public void onAttach( Context context ) {
        super.onAttach(context);
        // Assumes the host context is an Activity, or the cast fails; the adapter, the toasts and
        // the tablet check all use this cached reference.
        mActivity = (Activity)context;
    }

    @Override
    public View onCreateView( LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState ) {
        return inflater.inflate(R.layout.fragment_school_list, container, false);
    }

    @Override
    public void onViewCreated( View view, @Nullable Bundle savedInstanceState ) {
        super.onViewCreated(view, savedInstanceState);
        mLayoutEmpty = (LinearLayout) view.findViewById(R.id.layout_empty);
        // Tapping the empty-state layout retries the load through performRefresh.
        mLayoutEmpty.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                mListView.performRefresh();
            }
        });
    }

    public void onDialogDelete( final int position ) {
        // The Producer is read before the task starts, so the request targets the school at this
        // position at the time of the call.
        final Producer producer = mAdapter.getItem(position);
        new AsyncTask<Void, Void, ErrorHandler>() {
            protected ErrorHandler doInBackground( Void param )
            {
                // A fresh ErrorHandler collects the outcome of uncollectSchool and is returned so
                // onPostExecute can check it.
                ErrorHandler error = new ErrorHandler();
                Parser.uncollectSchool(producer.mProducerId, Global.getInstance().getToken(), error);
                return error;
            }

            protected void onPostExecute( ErrorHandler results )
            {
                super.onPostExecute(results);
                // On success the list is refreshed and a confirmation toast shown; otherwise the
                // handler's message is shown.
                if(results.success()){
                    mListView.performRefresh();
                    Utils.toast(mListView.getContext(),
                            CourseApplication.getContext().getString(R.string.str_cancel_collect_success));
                }else {
                    Utils.toast(mActivity, results.getMessage());
                }
            }
        }.execute(mExecutor, null);
    }

    @Override
    public void onActivityCreated( Bundle savedInstanceState ) {
        super.onActivityCreated(savedInstanceState);
        mAdapter = new SchoolAdapter(mActivity);
        setListAdapter(mAdapter);
        mListView = (PagerListView)getListView();

        // On tablets the column count is derived from the list's measured width, which is known
        // only once layout has run, hence the pre-draw hook.
        if (Utils.isTablet(mActivity)) {
            mListView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    int width = mListView.getWidth();
                    int pix = Utils.getDip(getResources(), 440);
                    // Integer division drops the remainder: if pix is 880 and the width is 2000,
                    // columnNum is 2.
                    int columnNum = width / pix;
                    mListView.setColumnNum(columnNum);
                    // Removed on the first pass so the count is computed once; returning false
                    // cancels this draw pass, so drawing happens again with the new column count.
                    mListView.getViewTreeObserver().removeOnPreDrawListener(this);
                    return false;
                }
            });
        }

        // One dialog instance serves every long press; the position is passed each time it is
        // shown.
        mDeleteDialog = new UncollectDialogFragment(UncollectDialogFragment.FROM_MY_SCHOOL);
        mListView.setOnItemClickListener( ( parent, view, pos, id ) -> {
            Producer producer = mAdapter.getItem(pos);
            // Ignores a tap when the adapter has no item to return.
            if (producer == null) {
                return;
            }
            Intent intent = new Intent(mActivity, SchoolActivity.class);
            intent.putExtra("producer_id", producer.mProducerId);
            startActivity(intent);
        });

        mListView.setOnItemLongClickListener( ( parent, view, pos, id ) -> {
            // Returning true consumes the long press, so a normal click does not follow it.
            mDeleteDialog.showWithPoisition(getFragmentManager(), pos, "delete_dialog");
            return true;
        });

        mListView.setPagerListEventListener( new PagerListView.OnPagerListEventListener() {

            // Holds every page loaded since the last page-1 load; as a listener field, it persists
            // between calls.
            List<Producer> mResult;

            public int onLoadMore( int page, int pagePerRow, ErrorHandler error ) {
                String token = Global.getInstance().getToken();
                List<Producer> result = Parser.parseSchoolList(token, page, pagePerRow, error);
                int count = 0;
                if (result == null) {
                    return count;
                }
                // Page 1 restarts the list and later pages append: page 1 with 20 rows gives 20,
                // then page 2 with 5 rows gives 25. A null page returns 0 and leaves mResult
                // unchanged.
                if (mResult == null || page == 1) {
                    mResult = result;
                } else {
                    mResult.addAll(result);
                }
                // Returns this page's size, not the running total.
                count = result.size();
                return count;
            }

            public void onLoadComplete() {
                if (mResult != null) {
                    // The adapter holds a copy of mResult, so later appends in onLoadMore do
                    // not change its contents before the next notify.
                    mAdapter.setData(new ArrayList<Producer>(mResult));
                    mAdapter.notifyDataSetChanged();
                }

                // The empty layout replaces the list when nothing has loaded or the result is
                // empty.
                if (mResult == null || mResult.size() == 0 ) {
                    mLayoutEmpty.setVisibility(View.VISIBLE);
                    mListView.setVisibility(View.GONE);
                } else {
                    mLayoutEmpty.setVisibility(View.GONE);
                    mListView.setVisibility(View.VISIBLE);
                }
            }
        } );

        // Starts the first load once the listener is in place.
        mListView.performRefresh();
    }
}
