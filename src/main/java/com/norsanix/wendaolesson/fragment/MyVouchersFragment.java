/*
 * Shows a paged list of the user's vouchers for one state (1 unused, 2 used, 3 expired), picked
 * through fragment arguments, and reports the loaded count to the host activity. newInstance packs
 * the tab number and state, onCreate reads them back, and onViewCreated builds the list, a
 * state-specific footer and the adapter, then registers the pager listener and starts a refresh.
 * The listener's onLoadMore fetches pages through Parser into a list it shares with
 * onLoadComplete. onLoadComplete then either hands that list to the adapter and notifies the host,
 * or shows the empty view. The host must implement OnDataChangedListener, which is checked in
 * onAttach.
 */
package com.norsanix.wendaolesson.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.activities.PointsMallActivity;
import com.norsanix.wendaolesson.activities.SchoolActivity;
import com.norsanix.wendaolesson.model.ErrorHandler;
import com.norsanix.wendaolesson.model.Parser;
import com.norsanix.wendaolesson.model.Vouchers;
import com.norsanix.wendaolesson.views.HeaderGridAdapter;
import com.norsanix.wendaolesson.views.OnSingleClickListener;
import com.norsanix.wendaolesson.views.PagerListView;

import java.util.ArrayList;
import java.util.List;

public class MyVouchersFragment extends AbsListFragment {

    /**
     * Passed to setPageCount in onViewCreated, so it is the page size the list view hands to
     * onLoadMore as nPageCount.
     */
    private static final int LIST_PAGE_ITEM_COUNT_LIMIT = 10;

    /**
     * Argument keys written by newInstance and read back in onCreate; both methods must use the
     * same keys.
     */
    public static final String FRAGMENT_STATE = "fragment_state";
    public static final String TAB_NUMBER = "tab_number";

    private PagerListView mListView = null;

    // 1: 未使用, 2: 已使用, 3: 已过期
    private int mVouchersState = 1;
    private Adapter mAdapter;
    private Activity mActivity;
    /**
     * Host activity, cast in onAttach; it receives the tab number and voucher count after each
     * successful load.
     */
    private OnDataChangedListener mListener;
    /**
     * Empty-state layout and the button inside it, shown only when a load ends with no vouchers.
     */
    private View mViewEmpty, mBtnEmpty;
    /**
     * Lets the host tell apart several instances of this fragment, one per tab.
     */
    private int mTabNumber;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // onAttach runs before onViewCreated, so mActivity is ready there for inflating footers
        // and starting activities.
        mActivity = (Activity) context;
        try {
            // A host that does not implement the interface fails here at attach time rather than
            // later in onLoadComplete.
            mListener = (OnDataChangedListener) mActivity;
        } catch (ClassCastException e) {
            throw new ClassCastException(mActivity.toString()
                    + " must implement OnArticleSelectedListener");
        }
    }

    /**
     * 代金券 tab页面回调接口，用于通知宿主当前tab的代金券数量
     */
    public interface OnDataChangedListener {
        /**
         * capacity is the size of the accumulated list, i.e. all vouchers loaded so far across
         * pages, not just the last page.
         */
        void onDataChanged(int tabNumber, int capacity);
    }

    /**
     * For example newInstance(2, 3) gives the third tab, listing expired vouchers.
     */
    public static MyVouchersFragment newInstance(int tabNumber, int state) {
        Bundle args = new Bundle();
        args.putInt(FRAGMENT_STATE, state);
        args.putInt(TAB_NUMBER, tabNumber);
        MyVouchersFragment fragment = new MyVouchersFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the field defaults stay, so the fragment behaves as state 1 with tab
        // number 0.
        Bundle args = getArguments();
        if (args != null) {
            mVouchersState = args.getInt(FRAGMENT_STATE);
            mTabNumber = args.getInt(TAB_NUMBER);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_my_vouchers, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The list from AbsListFragment is cast to PagerListView, so the inflated layout must
        // supply that view type.
        mListView = (PagerListView) getListView();
        mListView.setPageCount(LIST_PAGE_ITEM_COUNT_LIMIT);

        mViewEmpty = view.findViewById(R.id.layout_voucher_empty);
        mBtnEmpty = mViewEmpty.findViewById(R.id.layout_more_empty);
        mBtnEmpty.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                PointsMallActivity.start(mActivity,0);
            }
        });

        // Only the unused and expired tabs get a footer, and only the unused footer is clickable;
        // each branch also resets the list to visible and hides the empty view.
        switch (mVouchersState) {
            case 1:
                View footViewNew =
                        ((LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.footer_list_my_vouchers, null, false);
                footViewNew.setOnClickListener(new OnSingleClickListener() {
                    @Override
                    public void onSingleClick(View v) {
                        PointsMallActivity.start(mActivity, 0);
                    }
                });
                mListView.addFooterView(footViewNew);
                mListView.setVisibility(View.VISIBLE);
                mViewEmpty.setVisibility(View.GONE);
                mBtnEmpty.setVisibility(View.GONE);
                break;
            case 2:
                mListView.setVisibility(View.VISIBLE);
                mViewEmpty.setVisibility(View.GONE);
                mBtnEmpty.setVisibility(View.GONE);
                break;
            case 3:
                footViewNew =
                        ((LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.footer_list_my_vouchers_timeout, null, false);
                mListView.addFooterView(footViewNew);
                mListView.setVisibility(View.VISIBLE);
                mViewEmpty.setVisibility(View.GONE);
                mBtnEmpty.setVisibility(View.GONE);
                break;
            default:
                break;
        }

        // The adapter exists before the listener is registered and the refresh starts, so
        // onLoadComplete can always call setData on it.
        mAdapter = new Adapter(mActivity);
        setListAdapter(mAdapter);
        initData();
        // Starts loading through mEventListener, which initData registered just above.
        mListView.performRefresh();
    }

    private void initData() {
        mListView.setPagerListEventListener(mEventListener);
    }

    private PagerListView.OnPagerListEventListener mEventListener =
            new PagerListView.OnPagerListEventListener() {

                // Shared by onLoadMore, which fills it, and onLoadComplete, which displays it.
                List<Vouchers> mVouchersList = new ArrayList<>();

                @Override
                public int onLoadMore(int nextPage, int nPageCount, ErrorHandler handler) {
                    // The voucher state filters the request, and nextPage with nPageCount select
                    // the slice to fetch.
                    VouchersHome home = Parser.parseMyVouchersUrl(handler, mVouchersState, nextPage, nPageCount);
                    if (home != null) {
                        // Page 1 always replaces the list, so a refresh starts over instead of
                        // appending duplicates. A null result on a later page keeps the vouchers
                        // already loaded.
                        if (nextPage == 1) {
                            // Takes the parsed list itself, not a copy, and it may be null, in
                            // which case later pages are not appended until page 1 is loaded
                            // again.
                            mVouchersList = home.mVouchersList;
                        } else if (home.mVouchersList != null && mVouchersList != null) {
                            mVouchersList.addAll(home.mVouchersList);
                        }
                        // Returns this page's size, not the total; with a page size of 10, page 1
                        // of 10 then page 2 of 4 leaves 14 items and returns 4.
                        return home.mVouchersList != null ? home.mVouchersList.size() : 0;
                    }
                    // A null parse result counts as an empty page and leaves the accumulated list
                    // unchanged.
                    return 0;
                }

                @Override
                public void onLoadComplete() {
                    // A null or empty list shows the empty view for states 1 to 3; any other state
                    // leaves the views as they are.
                    if (mVouchersList != null && mVouchersList.size() > 0) {
                        mListView.setVisibility(View.VISIBLE);
                        mViewEmpty.setVisibility(View.GONE);
                        mBtnEmpty.setVisibility(View.GONE);
                        mAdapter.setData(mVouchersList);
                        mAdapter.notifyDataSetChanged();
                        // The host learns the count only when vouchers exist; an empty load sends
                        // no update.
                        mListener.onDataChanged(mTabNumber, mVouchersList.size());
                    } else {
                        switch (mVouchersState) {
                            case 1:
                                mListView.setVisibility(View.GONE);
                                mViewEmpty.setVisibility(View.VISIBLE);
                                mBtnEmpty.setVisibility(View.VISIBLE);
                                break;
                            case 2:
                                mListView.setVisibility(View.GONE);
                                mViewEmpty.setVisibility(View.VISIBLE);
                                mBtnEmpty.setVisibility(View.VISIBLE);
                                break;
                            case 3:
                                mListView.setVisibility(View.GONE);
                                mViewEmpty.setVisibility(View.VISIBLE);
                                mBtnEmpty.setVisibility(View.VISIBLE);
                                break;
                            default:
                                break;
                        }

                    }
                }
            };

    /**
     * Parse result for one page; mCount is not read in this file, only the list is used.
     */
    public static class VouchersHome {
        public int mCount;
        public List<Vouchers> mVouchersList;
    }

    class Adapter extends HeaderGridAdapter {

        /**
         * Starts as an empty list so getItem and createView have data to work on before the first
         * setData.
         */
        private List<Vouchers> mData = new ArrayList<>();

        Adapter(Context context) {
            super(context);
        }

        /**
         * The list passed in is stored as is, so later additions by onLoadMore show up after
         * notifyDataSetChanged.
         */
        public void setData(List<Vouchers> data) {
            if (data == null) {
                Vouchers v = new Vouchers();
                v.setStoreName(getString(R.string.str_course_producer_default));
                v.setLimitPrice("100");
                v.setPrice("20");
                v.setStarTime("2016.5.30");
                v.setEndTime("2016.6.3");
                List<Vouchers> lv = new ArrayList<>();
                lv.add(v);
                mData = lv;
            } else {
                mData = data;
            }
        }

        @Override
        protected int getItemCount() {
            // A null list is shown as zero rows.
            return mData != null ? mData.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are plain positions, so they are not stable across reloads.
            return position;
        }

        @Override
        protected View createView(int position, View convertView) {
            final Vouchers voucher = mData.get(position);
            Holder holder;
            // Rows are recycled: a new view gets its Holder stored as the tag, and a reused view
            // gets it back from the tag.
            if (convertView == null) {
                convertView =
                        LayoutInflater.from(mActivity).inflate(R.layout.item_my_vouchers_list, null);
                holder = new Holder();
                holder.mItem = convertView.findViewById(R.id.layout_vouchers_background);
                holder.mExpired = convertView.findViewById(R.id.img_expired);
                holder.mTvTime = (TextView) convertView.findViewById(R.id.tv_time);
                holder.mTvVoucherPrice = (TextView) convertView.findViewById(R.id.tv_voucher_price);
                holder.mTvVoucherLimit = (TextView) convertView.findViewById(R.id.tv_voucher_limit);
                holder.mTvStoreName = (TextView) convertView.findViewById(R.id.tv_store_name);
                holder.mTvIsUsed = (TextView) convertView.findViewById(R.id.tv_is_used);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            // Styling follows the fragment's state, not the voucher's own data. Only state 1 makes
            // rows clickable, opening SchoolActivity with the voucher producer's id.
            switch (mVouchersState) {
                case 1:
                    holder.mTvIsUsed.setText(getString(R.string.str_is_used_no));
                    convertView.setClickable(true);
                    convertView.setOnClickListener(v -> SchoolActivity.start(mActivity, voucher.getProducer().getId()));
                    break;
                case 2:
                    // Used and expired rows get a gray background and gray limit and store text;
                    // only expired rows also show the expired badge.
                    holder.mItem.setBackgroundResource(R.drawable.voucher_gray);
                    holder.mTvVoucherLimit.setTextColor(ContextCompat.getColor(mActivity, R.color.color_text_50_gray));
                    holder.mTvStoreName.setTextColor(ContextCompat.getColor(mActivity, R.color.color_text_50_gray));
                    holder.mTvIsUsed.setText(R.string.str_is_used_yes);
                    convertView.setClickable(false);
                    break;
                case 3:
                    holder.mItem.setBackgroundResource(R.drawable.voucher_gray);
                    holder.mExpired.setVisibility(View.VISIBLE);
                    holder.mTvVoucherLimit.setTextColor(ContextCompat.getColor(mActivity, R.color.color_text_50_gray));
                    holder.mTvStoreName.setTextColor(ContextCompat.getColor(mActivity, R.color.color_text_50_gray));
                    holder.mTvIsUsed.setText(getString(R.string.str_is_expired_yes));
                    convertView.setClickable(false);
                    break;
                default:
                    holder.mTvIsUsed.setText(getString(R.string.str_is_used_no));
                    convertView.setClickable(false);
                    break;
            }
            holder.mTvVoucherPrice.setText(voucher.getPrice());
            // The limit price, store name and the start and end times are each inserted into a
            // format string resource.
            holder.mTvVoucherLimit.setText(String.format(getString(R.string.str_price_limit), voucher.getLimitPrice()));
            holder.mTvStoreName.setText(String.format(getString(R.string.str_store_limit), voucher.getStoreName()));
            holder.mTvTime.setText(String.format(getString(R.string.str_use_time_limit), voucher.getStarTime(), voucher.getEndTime()));
            return convertView;
        }

        /**
         * Caches the row's child views so findViewById runs only when a row is first inflated.
         */
        class Holder {
            View mItem;
            View mExpired;
            TextView mTvTime;
            TextView mTvVoucherPrice;
            TextView mTvVoucherLimit;
            TextView mTvStoreName;
            TextView mTvIsUsed;

        }
    }
}
