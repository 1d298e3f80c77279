/*
 * Shows the user's cart of courses as a checkable list, totals the price of the checked items and
 * starts payment for them. When the view is created the list is filled from the local database,
 * and each resume asks the PagerListView to refresh. Its listener fetches cart pages from the
 * server, mirrors them into the database and posts a message to mHandler; onLoadComplete then
 * gives the accumulated list to the adapter. Check states live in the adapter as a Boolean list
 * parallel to its data, and the select buttons, the price label and mIsAllChecked follow those
 * states. Collect and delete each run a Loader task behind the shared progress dialog; a new one
 * starts only when no task of the same kind is running, and a successful delete refreshes the
 * list.
 */
package com.norsanix.wendaolesson.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.norsanix.wendaolesson.CourseApplication;
import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.activities.CourseDetailActivity;
import com.norsanix.wendaolesson.database.DbHelper;
import com.norsanix.wendaolesson.model.CourseInfo;
import com.norsanix.wendaolesson.model.ErrorHandler;
import com.norsanix.wendaolesson.model.Global;
import com.norsanix.wendaolesson.model.Parser;
import com.norsanix.wendaolesson.model.PaymentInfo;
import com.norsanix.wendaolesson.model.ServerInfo;
import com.norsanix.wendaolesson.model.URLFactory;
import com.norsanix.wendaolesson.task.AsyncTask;
import com.norsanix.wendaolesson.utils.Utils;
import com.norsanix.wendaolesson.views.HeaderGridAdapter;
import com.norsanix.wendaolesson.views.OnSingleClickListener;
import com.norsanix.wendaolesson.views.PagerListView;
import com.norsanix.wendaolesson.wxapi.WXPayEntryActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

public class CartListFragment extends AbsListFragment 
{
    /**
     * Last collect task; doCollect starts another only when this is null or no longer running, so
     * repeated taps do not stack requests.
     */
    private Loader mLoaderCollect;

    /**
     * Last remove-from-cart task, guarded the same way by doDelete.
     */
    private Loader mLoaderCart;

    /**
     * One progress dialog shared by order creation, collect and delete; onLoadComplete dismisses
     * it if it is still added, which is what closes it after a successful delete.
     */
    private ProgressFragment mDialog;

    /**
     * Set in onAttach and used as the context for inflation, database access, toasts and intents.
     */
    private Activity mActivity;

    private TextView mTextPrice;

    private Button mAllCheck;

    private Button mUnCheck;

    private Adapter mAdapter;

    private View mLayout;

    private PagerListView mListView;

    /**
     * Size of the page last fetched in onLoadMore, which is also that method's return value.
     */
    private int mCartCount = 0;

    /**
     * Set only by the select-all button and cleared by unselect-all or by any unchecking in
     * setItemChecked; the row click handler reads it to pick which select button to show.
     */
    private boolean mIsAllChecked = false;

    @Override
    public void onAttach(Context context) 
    {
        super.onAttach(context);

        // The cast requires the host context to be an Activity; any other context throws
        // ClassCastException here.
        mActivity = (Activity) context;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return LayoutInflater.from(mActivity).inflate(
                R.layout.fragment_cart_list,
                container,
                false);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onResume() 
    {
        super.onResume();

        // Reloads the cart from the server on every resume, so changes made on other screens show
        // up when this one returns to the front.
        mListView.performRefresh();
    }

    @Override
    public void onViewCreated(final View view,
                              final Bundle savedInstanceState) 
    {
        super.onViewCreated(view, savedInstanceState);

        // The cast requires the list view in fragment_cart_list to be a PagerListView.
        mListView = (PagerListView) getListView();
        
        getListView().setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        
        mAdapter = new Adapter(mActivity);
        
        setListAdapter(mAdapter);

        // Empty-cart view, shown by mHandler when the running total of fetched items is 0.
        mLayout = view.findViewById(R.id.null_cart);
        mTextPrice = view.findViewById(R.id.tv_total_price);

        mAllCheck = view.findViewById(R.id.btn_select_all);
        mUnCheck = view.findViewById(R.id.btn_unselect_all);

        // Unselect-all calls setItemChecked on every position; off-sale positions are skipped
        // there but are never checked anyway, so the price label ends at 0. notifyDataSetChanged
        // then redraws the checkboxes from mCheckState.
        mUnCheck.setOnClickListener((v) -> {
            final int count = mAdapter.mCheckState.size();

            for(int i = 0 ; i < count ; i++)
            {
                mAdapter.setItemChecked(i, false);
            }

            mUnCheck.setVisibility(View.GONE);
            mAllCheck.setVisibility(View.VISIBLE);
            mAdapter.notifyDataSetChanged();
            mIsAllChecked = false;
        });

        // Select-all checks only items for sale, recomputing the total on each call; for example,
        // prices of 1000, 2000 and an off-sale 500 leave the label at (1000 + 2000) / 100 = 30.
        mAllCheck.setOnClickListener((v) -> {
            final int count = mAdapter.mCheckState.size();

            for(int i = 0 ; i < count ; i++)
            {
                mAdapter.setItemChecked(i, true);
            }

            mAllCheck.setVisibility(View.GONE);
            mUnCheck.setVisibility(View.VISIBLE);
            mAdapter.notifyDataSetChanged();
            mIsAllChecked = true;
        });

        mDialog = new ProgressFragment();

        // show the origin data from local database after the activity is active
       new AsyncTask<Void, Void, List<CourseInfo>>() {

           @Override
           protected List<CourseInfo> doInBackground(Void params) {
               return DbHelper.sharedInstance(mActivity).getCourseInfoListByType(CourseInfo.TYPE_CART_COURSE);
           }

           @Override
           protected void onPostExecute(List<CourseInfo> results) {
               super.onPostExecute(results);
               mAdapter.setData(results);
               mAdapter.notifyDataSetChanged();
           }
       }.execute(Executors.newSingleThreadExecutor(), null);
        
        // Initialize the listeners for List View and Pull Listener
        initListListener();

        // The order button sends whatever rows are checked at tap time to submitPayment.
        view.findViewById(R.id.btn_order).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v){
                CartListFragment.this.submitPayment();
            }
        });
    }   
    
    private void initListListener()
    {
        // mResults belongs to this listener and gathers the pages from one refresh; page 1, or the
        // first call ever, starts it over.
        mListView.setPagerListEventListener(new PagerListView.OnPagerListEventListener() {

            List<CourseInfo> mResults = null;

            @Override
            public int onLoadMore(
                    int page,
                    int count,
                    ErrorHandler error)
            {
                // The code treats a null result as a failed fetch and a non-null list, even an
                // empty one, as success.
                List<CourseInfo> ret =  Parser.parseCourseInfo(URLFactory.createCourseInfoUrl(
                        CourseInfo.TYPE_CART_COURSE,
                        page,
                        count, Global.getInstance().getToken()),
                        CourseInfo.TYPE_CART_COURSE,
                        error);

                DbHelper db = DbHelper.sharedInstance(mActivity);

                // Trace: page 1 returns 5 items, so mResults holds those 5, the cart rows in the
                // database are deleted and the 5 are inserted; page 2 returns 3, giving 8 in
                // mResults and 3 more rows. If page 1 returns null, mResults becomes null and the
                // database is left unchanged.
                if(mResults == null || page == 1) {
                    mResults = ret;
                    if(ret != null) {
                        db.deleteAllCourseInfoByType(CourseInfo.TYPE_CART_COURSE);
                    }
                } else if(ret != null) {
                    mResults.addAll(ret);
                }

                if(ret != null && ret.size() > 0) {
                    db.insertCourseInfo(ret);
                }

                // This holds the size of the page just fetched, not the running total, and is 0
                // when the fetch failed. The handler shows the empty-cart layout from the running
                // total sent with the message.
                if(ret == null)
                    mCartCount = 0;
                else
                    mCartCount = ret.size();

                // Hands the page and the running total to mHandler, which touches the views on the
                // thread of the looper it was created with rather than inside this callback.
                Message msg = mHandler.obtainMessage();
                msg.what = 0;
                msg.obj = ret;
                msg.arg1 = (mResults == null) ? 0 : mResults.size();
                msg.sendToTarget();

                // Returns this page's size, or 0 when the fetch failed.
                return mCartCount;
            }

            @Override
            public void onLoadComplete() {
                // Passes a copy because mResults may be the list returned for page 1, which later
                // pages grow with addAll.
                if(mResults != null) {
                    mAdapter.setData(new ArrayList<>(mResults));
                    mAdapter.notifyDataSetChanged();
                }

                if(mDialog.isAdded()) {
                    mDialog.dismissAllowingStateLoss();
                }
            }
        });
    }

    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * constructs this fragment.
     */
    Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);

            switch (msg.what)
            {
                case 0:
                    // When a page was fetched, this shows the empty-cart layout from the running
                    // total, swaps in a new, empty adapter and resets the select buttons to
                    // "select all", so the old check states are gone. A failed fetch changes
                    // nothing.
                    if (msg.obj != null) {
                        if (msg.arg1 == 0) {
                            mLayout.setVisibility(View.VISIBLE);
                        } else {
                            mLayout.setVisibility(View.GONE);
                        }
                        mAdapter = new Adapter(mActivity);
                        setListAdapter(mAdapter);
                        mAllCheck.setVisibility(View.VISIBLE);
                        mUnCheck.setVisibility(View.GONE);
                    }
            }
        }
    };

    /**
     * 结算
     */
    private void submitPayment()
    {
        // getCheckedList returns null only when the adapter has no data, and an empty list when
        // nothing is checked; both cases lead to the "choose a course" toast.
        final List<CourseInfo> list = mAdapter.getCheckedList();
        final StringBuilder sb = new StringBuilder();

        if (list != null && list.size() > 0)
        {
            mDialog.setMessage(getString(R.string.str_order_creating));
            mDialog.show(getFragmentManager(), "dialog");

            int count = list.size();

            for (int i = 0; i < count; i++) {
                sb.append(list.get(i).cartId);

                if (i < count - 1) {
                    sb.append(",");
                }
            }

            new AsyncTask<Void, Void, Result>() {

                @Override
                protected Result doInBackground(Void params) {
                    return null;
                }

                @Override
                protected void onPostExecute(Result results) {
                    super.onPostExecute(results);

                    // Allows state loss because this callback may arrive after the fragment's
                    // state has been saved.
                    mDialog.dismissAllowingStateLoss();

                    // On success, opens WXPayEntryActivity with the payment info and a display
                    // name; otherwise it toasts the failure text followed by the error message.
                    if (results.mError.success() && results.mPaymentInfo != null) {

                        Intent intent = new Intent(mActivity, WXPayEntryActivity.class);
                        intent.putExtra("payment_info", results.mPaymentInfo);
                        // With several courses the name is the first course's name, then str_wait,
                        // the count and str_count_course; for 3 courses the count part is "3".
                        if (list.size() > 1) {
                            intent.putExtra("name", list.get(0).name +
                                    getString(R.string.str_wait) +
                                    String.valueOf(list.size()) +
                                    getString(R.string.str_count_course));
                        } else {
                            intent.putExtra("name", list.get(0).name);
                        }

                        CartListFragment.this.startActivity(intent);
                    } else {
                        Utils.toast(mActivity,  CourseApplication.getContext().getString(
                                R.string.str_order_submit_fail) +
                                results.mError.getMessage());
                    }
                }
            }.execute(Executors.newSingleThreadExecutor(), null);

        } else {
            Utils.toast(mActivity,  CourseApplication.getContext().getString(
                    R.string.str_choose_course_buy));
        }
    }

    /**
     * The position comes from the tapped button's id, which createView sets to the row position on
     * each bind.
     */
    private void doCollect(int position)
    {
        if(mLoaderCollect == null || !mLoaderCollect.isRunning())
        {
            mLoaderCollect = new Loader(true);
            CourseInfo course = mAdapter.getItem(position);
            mLoaderCollect.execute(Executors.newSingleThreadExecutor(), course.courseId);
            mDialog.setMessage(getString(R.string.str_collecting));
            mDialog.show(getFragmentManager(), "dialog");
        }
    }

    /**
     * Deletes by course id; the dialog stays open until the list refresh completes when the delete
     * succeeds.
     */
    private void doDelete(int position)
    {
        if(mLoaderCart == null || !mLoaderCart.isRunning())
        {
            mLoaderCart = new Loader(false);
            CourseInfo course = mAdapter.getItem(position);
            mLoaderCart.execute(Executors.newSingleThreadExecutor(), course.courseId);
            mDialog.setMessage(getString(R.string.str_deleting));
            mDialog.show(getFragmentManager(), "dialog");
        }
    }

    /**
     * Pairs the request's error state with the payment info returned for a new order.
     */
    class Result {

        ErrorHandler mError;

        PaymentInfo mPaymentInfo;
    }

    /**
     * One task class for both server calls on a course id; the constructor flag picks collect
     * (true) or remove from cart (false).
     */
    private class Loader extends AsyncTask<String, Void, ErrorHandler>
    {
        private boolean mIsCollect = true;

        Loader(boolean collect)
        {
            mIsCollect = collect;
        }

        @Override
        protected ErrorHandler doInBackground(String courseId)
        {
            ErrorHandler error = new ErrorHandler();
            if(mIsCollect)
            {
                Parser.collectCourse(courseId, Global.getInstance().getToken(), error);
            }
            else
            {
                Parser.removeCourseCart(courseId, Global.getInstance().getToken(), error);
            }

            return error;
        }

        @Override
        protected void onPostExecute(ErrorHandler results)
        {
            super.onPostExecute(results);

            // A nonzero code counts as failure: it toasts the localized prefix plus the server
            // message and closes the dialog.
            if(results.getCode() != 0)
            {
                Utils.toast(mActivity, (mIsCollect ?
                        CourseApplication.getContext().getString(R.string.str_collect_fail_comma)
                        : CourseApplication.getContext().getString(
                                R.string.str_delete_fail_comma)) +
                        results.getMessage());

                mDialog.dismiss();
            }
            else
            {
                Utils.toast(mActivity, mIsCollect ?
                        (CourseApplication.getContext().getString(
                                R.string.str_collect_success)) :
                        (CourseApplication.getContext().getString(
                                R.string.str_delete_success)));

                // After a successful delete the list is reset and refreshed from page 1, and
                // onLoadComplete closes the dialog; after a successful collect the dialog is
                // closed here.
                if(!mIsCollect)
                {
                    CartListFragment.this.mListView.reset();
                    CartListFragment.this.mListView.performRefresh();
                }
                else
                {
                    mDialog.dismiss();
                }
            }
        }
    }

    /**
     * mData and mCheckState are parallel, matching index for index; setData rebuilds the states
     * whenever the data changes.
     */
    class Adapter extends HeaderGridAdapter
    {
        private List<CourseInfo> mData;

        /**
         * Holder of the row bound most recently; createView reassigns it on every call.
         */
        Holder mHolder = null;

        private List<Boolean> mCheckState = new ArrayList<>();

        private Context mContext;

        Adapter(Context context)
        {
            super(context);

            mContext = context;
        }

        /**
         * Setting specified item's selected state
         */
        private void setItemChecked(int pos, boolean checked)
        {
            // Any unchecking clears mIsAllChecked, while checking never sets it, since only the
            // select-all button does.
            if(!checked) mIsAllChecked = false;

            // Off-sale positions are ignored, so their state stays false and their prices never
            // join the total.
            if(!isUnSaleLesson(pos))
            {
                mCheckState.set(pos, checked);

                List<CourseInfo> list = getCheckedList();
                float sum = 0;

                if(list != null && list.size() > 0)
                {
                    for (CourseInfo item : list)
                    {
                        sum += item.price;
                    }
                }

                // Prices are stored in hundredths of the displayed unit: checked items priced 1999
                // and 500 give a sum of 2499, shown as 24.99.
                mTextPrice.setText(String.format(
                        CartListFragment.this.getString(R.string.str_cart_price_default),
                        sum / 100));
            }
        }

        private boolean isUnSaleLesson(int position)
        {
            // Reads through the fragment's current mAdapter rather than this instance.
            return !(CartListFragment.this.mAdapter.getItem(position).mIsForSale);
        }

        /**
         * A null list is allowed and gives zero rows; every state resets to unchecked and the
         * price label to 0.
         */
        public void setData(List<CourseInfo> courses)
        {
            mData = courses;
            mCheckState.clear();

            final int count = (mData == null) ? 0 : mData.size();

            for (int i = 0 ; i < count ; i++)
            {
                mCheckState.add(false);
            }

            mTextPrice.setText(String.format(
                    CartListFragment.this.getString(R.string.str_cart_price_default),
                    0.0f));
        }

        /**
         * Returns the checked items in list order, and null when there is no data.
         */
        List<CourseInfo> getCheckedList() {
            List<CourseInfo> list = null;

            if (mData != null) {
                list = new ArrayList<>();
            } else {
                return null;
            }

            for (int i = 0; i < mCheckState.size(); i++) {
                boolean checked = mCheckState.get(i);
                if (checked) {
                    list.add(mData.get(i));
                }
            }

            return list;
        }

        @Override
        public int getItemCount() {
            return mData == null ? 0 : mData.size();
        }

        @Override
        public CourseInfo getItem(int position) {
            return mData == null ? null : mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0.
            return 0;
        }

        /**
         * Listeners are attached only when a row is first inflated. They read the position from
         * the view's id, which is rewritten on every bind, so a recycled row always acts on the
         * position it currently shows.
         */
        @Override
        public View createView(int position, View convertView) {
            if (convertView == null)
            {
                convertView = LayoutInflater.from(CartListFragment.this.mActivity).inflate(
                        R.layout.course_list_item_cart,
                        null);

                mHolder = new Holder();

                mHolder.mIcon = convertView.findViewById(R.id.img_icon);
                mHolder.mName = convertView.findViewById(R.id.tv_name);
                mHolder.mPrice = convertView.findViewById(R.id.tv_price);
                mHolder.mSubtotal = convertView.findViewById(R.id.text_subtotal);
                mHolder.mCheckbox = convertView.findViewById(R.id.checkbox);
                mHolder.mBtnCollect = convertView.findViewById(R.id.button_collect);
                mHolder.mBtnDelete = convertView.findViewById(R.id.button_remove_card);
                mHolder.mItemRow = convertView.findViewById(R.id.layout_cart_row);
                mHolder.mViewUnSale = convertView.findViewById(R.id.text_unsale);

                // The row click finds the checkbox inside the row, flips it and records the new
                // state for the row's position.
                mHolder.mItemRow.setOnClickListener((view) -> {
                    final CheckBox checkbox = view.findViewById(R.id.checkbox);
                    checkbox.setChecked(!checkbox.isChecked());
                    setItemChecked(view.getId(), checkbox.isChecked());

                    // When every state is checked, unselect-all is shown; with 2 of 2 checked the
                    // two sizes are equal. If any item is off sale, the checked count stays below
                    // the size, so this branch is never reached.
                    mUnCheck.setVisibility(mIsAllChecked ? View.VISIBLE : View.GONE);
                    mAllCheck.setVisibility(mIsAllChecked ? View.GONE : View.VISIBLE);

                    if (mAdapter.getCheckedList().size() == mAdapter.mCheckState.size()) {
                        mUnCheck.setVisibility(View.VISIBLE);
                        mAllCheck.setVisibility(View.GONE);
                    }
                });

                mHolder.mBtnCollect.setOnClickListener((view) -> {
                    int itemPosition = view.getId();
                    doCollect(itemPosition);
                });

                mHolder.mBtnDelete.setOnClickListener((view) -> {
                    int itemPosition = view.getId();
                    doDelete(itemPosition);
                });

                mHolder.mIcon.setOnClickListener((view) -> {
                    int itemPosition = view.getId();
                    CourseInfo course = mData.get(itemPosition);
                    Intent intent = new Intent(CartListFragment.this.mActivity,
                            CourseDetailActivity.class);
                    intent.putExtra("course_id", course.courseId);
                    CartListFragment.this.mActivity.startActivity(intent);
                });

                convertView.setTag(mHolder);
            } else {
                mHolder = (Holder)convertView.getTag();
            }

            // Writes the current position into each clickable view's id, which the listeners set
            // up above read back.
            mHolder.mItemRow.setId(position);
            mHolder.mBtnCollect.setId(position);
            mHolder.mBtnDelete.setId(position);
            mHolder.mIcon.setId(position);
            // The checkbox is set from mCheckState because a recycled row may still show another
            // position's state.
            mHolder.mCheckbox.setChecked(mCheckState.get(position));
            mHolder.mViewUnSale.setId(position);

            CourseInfo course = mData.get(position);

            // Loads the course picture from the server base plus its picture id, showing a
            // placeholder until it arrives and skipping Glide's memory cache.
            Glide.with(mContext)
                    .load(ServerInfo.sCoursePictureBase + course.pictureId)
                    .placeholder(R.drawable.course_default)
                    .crossFade()
                    .skipMemoryCache(true)
                    .into(mHolder.mIcon);

            mHolder.mName.setText(course.name);
            mHolder.mPrice.setText(String.format(
                    CartListFragment.this.getString(R.string.str_item_price),
                    course.price/100.0f));
            mHolder.mSubtotal.setText(String.format(
                    CartListFragment.this.getString(R.string.str_item_subtotal),
                    course.price/100.0f));

            // Off-sale rows cannot be checked or opened: the row and icon stop taking clicks, the
            // checkbox becomes invisible but still takes up space, and the collect button is
            // hidden while delete stays available.
            if(isUnSaleLesson(position))
            {
                mHolder.mItemRow.setClickable(false);
                mHolder.mIcon.setClickable(false);
                mHolder.mViewUnSale.setVisibility(View.VISIBLE);
                mHolder.mBtnCollect.setVisibility(View.GONE);
                mHolder.mCheckbox.setVisibility(View.INVISIBLE);
            }
            else
            {
                mHolder.mItemRow.setClickable(true);
                mHolder.mIcon.setClickable(true);
                mHolder.mViewUnSale.setVisibility(View.GONE);
                mHolder.mBtnCollect.setVisibility(View.VISIBLE);
                mHolder.mCheckbox.setVisibility(View.VISIBLE);
            }

            return convertView;
        }

        /**
         * Holds the row's child views, stored as the row's tag so recycled rows need no further
         * lookups.
         */
        class Holder
        {
            ImageView mIcon;

            TextView mPrice;

            TextView mSubtotal;

            TextView mName;

            CheckBox mCheckbox;

            Button mBtnCollect;

            Button mBtnDelete;

            View mItemRow;

            View mViewUnSale;
        }
    }
}
