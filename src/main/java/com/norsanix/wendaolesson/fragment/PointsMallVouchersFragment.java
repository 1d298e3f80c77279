/*
 * Shows a paged list of points-mall vouchers and lets the user claim them. The list's paging
 * listener fetches each page with Parser.parsePointsMallHome, appending to or replacing the shared
 * mData list, then hands that list to the adapter and forwards any advert picture to the host.
 * Tapping a row that is unclaimed and still in stock does one of three things: starts login, opens
 * the host's code-entry dialog, or runs an exchange request on a single-thread executor. Tapping
 * any other row opens the producer's school page. The host must be a PointsMallActivity that also
 * implements OnPictureGetListener. Result and GoodsInfo are the Gson-mapped exchange response.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.annotations.SerializedName;
import com.norsanix.wendaolesson.CourseApplication;
import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.activities.LoginActivity;
import com.norsanix.wendaolesson.activities.PointsMallActivity;
import com.norsanix.wendaolesson.activities.SchoolActivity;
import com.norsanix.wendaolesson.model.ErrorHandler;
import com.norsanix.wendaolesson.model.Global;
import com.norsanix.wendaolesson.model.Parser;
import com.norsanix.wendaolesson.model.ServerInfo;
import com.norsanix.wendaolesson.model.VouchersReceive;
import com.norsanix.wendaolesson.task.AsyncTask;
import com.norsanix.wendaolesson.utils.Utils;
import com.norsanix.wendaolesson.views.HeaderGridAdapter;
import com.norsanix.wendaolesson.views.OnSingleClickListener;
import com.norsanix.wendaolesson.views.PagerListView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PointsMallVouchersFragment extends AbsListFragment {

    /**
     * Request code for the login screen. onActivityResult does not check it: any RESULT_OK reloads
     * the list.
     */
    private static final int LOGIN = 1;
    private Activity mActivity;
    private OnPictureGetListener mListener;
    private PagerListView mListView = null;
    private PointsMallActivity.PointsMallHome mHome;
    private List<VouchersReceive> mData;
    private Adapter mAdapter;
    /**
     * Position of the most recently tapped row, exposed through getViewPosition. It stays -1 until
     * the first tap.
     */
    private int mViewPosition = -1;
    /**
     * One worker thread, so exchange requests run strictly one after another. It is shut down in
     * onDestroy.
     */
    private ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    public interface OnPictureGetListener {
        void onPictureGet(String picture);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The context must be an Activity; this cast throws otherwise.
        mActivity = (Activity) context;
        // The host must also implement OnPictureGetListener; a failed cast is rethrown with a
        // descriptive message.
        try {
            mListener = (OnPictureGetListener) mActivity;
        } catch (ClassCastException e) {
            throw new ClassCastException(mActivity.toString()
                    + " must implement OnArticleSelectedListener");
        }
    }

    public static PointsMallVouchersFragment newInstance() {
        Bundle args = new Bundle();
        PointsMallVouchersFragment fragment = new PointsMallVouchersFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts empty so the adapter has a list before the first page arrives; the first page
        // load replaces it.
        mData = new ArrayList<>();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the executor from accepting new exchange work; a request already running is not
        // interrupted.
        mExecutor.shutdown();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_points_mall, container, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result, such as a completed login, triggers a full reload from the
        // first page.
        if (resultCode == Activity.RESULT_OK) {
            initData();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mListView = (PagerListView) getListView();
        // Ten rows per page; this is the count passed to onLoadMore.
        mListView.setPageCount(10);
        mListView.setDividerHeight(0);
        mAdapter = new Adapter(mActivity);
        // The adapter must be set before the first refresh so onLoadComplete has something to
        // update.
        setListAdapter(mAdapter);
        mListView.setPagerListEventListener(mEventListener);
        initData();
    }

    public void initData() {
        // Delegates to the list's refresh. onLoadMore treats page 1 as a replacement of mData, not
        // an append.
        mListView.performRefresh();
    }

    public List<VouchersReceive> getData() {
        return mData;
    }

    public int getViewPosition() {
        return this.mViewPosition;
    }

    /**
     * The fragment and the adapter now share the same list object, so later page loads append to
     * this list.
     */
    public void changeData(List<VouchersReceive>data) {
        this.mData = data;
        mAdapter.setData(data);
        mAdapter.notifyDataSetChanged();
    }

    PagerListView.OnPagerListEventListener mEventListener = new PagerListView.OnPagerListEventListener() {
        @Override
        public int onLoadMore(int page, int count, ErrorHandler hanlder) {
            // Kept in a field so onLoadComplete can read the advert picture from the latest page.
            mHome = Parser.parsePointsMallHome(hanlder, page, count);
            if (mHome != null) {
                // Page 1, or a null list, replaces mData; later pages append. Example: page 1
                // returns 10 rows, so mData has 10; page 2 returns 4, so mData grows to 14 and 4
                // is returned.
                if (mData != null && page != 1) {
                    if (mHome.mVouchersList != null) {
                        mData.addAll(mHome.mVouchersList);
                    }
                } else {
                    // If the response has no voucher list, mData becomes null and onLoadComplete
                    // leaves the adapter's rows unchanged.
                    mData = mHome.mVouchersList;
                }
                // Returns the number of rows in this page, or 0 when the response or its list is
                // missing.
                return mHome.mVouchersList == null ? 0 : mHome.mVouchersList.size();
            }
            return 0;
        }

        @Override
        public void onLoadComplete() {
            // The adapter holds the same list reference, so appended rows show up once it is
            // notified.
            if (mData != null) {
                mAdapter.setData(mData);
                mAdapter.notifyDataSetChanged();
            }
            // Forwards the advert picture only when it is non-null and non-empty.
            if (mHome != null && mHome.mAdvertisePicture != null && !mHome.mAdvertisePicture.equals("")) {
                mListener.onPictureGet(mHome.mAdvertisePicture);
            }
        }
    };

    /**
     * Binds voucher rows through a cached Holder. Row clicks are routed to onViewClick, which
     * decides between claiming the voucher and opening the school page.
     */
    class Adapter extends HeaderGridAdapter {

        private List<VouchersReceive> mData;
        private Context mContext;

        Adapter(Context context) {
            super(context);
            mContext = context;
        }

        public void setData(List<VouchersReceive> data) {
            mData = data;
        }

        @Override
        protected int getItemCount() {
            return mData == null ? 0 : mData.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns null when no data is set. Otherwise position must be within the list size.
            return mData == null ? null : mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("SetTextI18n")
        @Override
        protected View createView(int position, View convertView) {
            final VouchersReceive vouchersReceive = mData.get(position);
            final Holder holder;
            // Reuses a recycled row and its cached Holder; new rows inflate the item layout and
            // store the Holder as the tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(mActivity).inflate(R.layout.vouchers_receive_item, null);
                holder = new Holder();
                holder.initViews(convertView);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            holder.setContentByVoucherReceive(vouchersReceive);
            // The listener is replaced on every bind so a recycled row reports its current
            // position, holder and voucher.
            convertView.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    onViewClick(position, holder, vouchersReceive);
                }
            });
            return convertView;
        }

        /**
         * Only a voucher with isExchange 0 and overage above 0 can be claimed. Every other case,
         * whether already exchanged, another exchange state, or out of stock, opens the producer's
         * school page.
         */
        private void onViewClick(final int position, final Holder holder, final VouchersReceive vouchersReceive) {
            mViewPosition = position;
            boolean isOverage = vouchersReceive.getOverage() > 0;
            if (vouchersReceive.getIsExchange() == 0 && isOverage) {
                // Logged-out users go to login. On RESULT_OK the list reloads and the user must
                // tap again.
                if (!Global.getInstance().isLogin()) {
                    Intent loginIntent = new Intent(mActivity, LoginActivity.class);
                    startActivityForResult(loginIntent, LOGIN);
                } else {
                    // When isCode is 1, the host's edit dialog is opened for this voucher and
                    // producer id. Otherwise the exchange request is sent straight away.
                    if (vouchersReceive.getIsCode() == 1) {
                        PointsMallActivity activity = (PointsMallActivity) mActivity;
                        activity.showEditDialog(vouchersReceive.getVouchersId(), vouchersReceive.getProducer().getId());
                    } else {
                        ((PointsMallActivity) mActivity).showProgressDialog(getString(R.string.str_voucher_getting));
                        AsyncTask<Void, Void, Result> exchangeTask = new AsyncTask<Void, Void, Result>() {
                            ErrorHandler mError;

                            @Override
                            protected Result doInBackground(Void params) {
                                return Parser.parseExchangeVouchers(mError, vouchersReceive.getVouchersId(), "0");
                            }

                            @Override
                            protected void onPostExecute(Result results) {
                                super.onPostExecute(results);
                                // If the fragment has been detached, it returns before any
                                // activity or view is touched.
                                if (!isAdded()) {
                                    return;
                                }
                                // Starts at -1 so a null result falls to the default branch, where
                                // the generic failure string is used. Cases 0 and 502 are reached
                                // only with a non-null result.
                                int resultCode = -1;
                                if (results != null) {
                                    resultCode = results.getCode();
                                }
                                switch (resultCode) {
                                    case 0:
                                        ((PointsMallActivity) mActivity).showResultDialog(true,
                                                results.getGoodsInfo().getCostPoints(),
                                                results.getGoodsInfo().getCurrentPoints(), MyVouchersDialogFragment.DIALOG_FROM_VOUCHER,
                                                results.getGoodsInfo().getStoreId(),
                                                getString(R.string.str_continue_exchange),
                                                getString(R.string.str_use_now));
                                        // Restyles the row in place as exchanged. Setting
                                        // isExchange to 1 makes later rebinds use the orange state
                                        // and makes later taps open the school page.
                                        holder.mItemLeft.setBackgroundResource(R.drawable.voucher_orange_left);
                                        holder.mItemRight.setBackgroundResource(R.drawable.voucher_orange_right);
                                        holder.mTcGetVouchers.setText(getString(R.string.str_go_use));
                                        vouchersReceive.setIsExchange(1);
                                        break;
                                    // A 502 code shows the server's message in a failure dialog
                                    // instead of a toast.
                                    case 502:
                                        ((PointsMallActivity) mActivity).showResultDialog(false, results.getMessage(), MyVouchersDialogFragment.DIALOG_FROM_VOUCHER,
                                                getString(R.string.str_cancel), getString(R.string.str_confirm));
                                        break;
                                    default:
                                        Utils.toast(mActivity, results != null ? results.getMessage() :
                                                CourseApplication.getContext().getString(R.string.str_get_fail));
                                        break;
                                }
                                ((PointsMallActivity) mActivity).dismissProgressDialog();
                            }
                        };
                        // Queued on the fragment's single-thread executor, so only one exchange
                        // runs at a time.
                        exchangeTask.execute(mExecutor, null);
                    }
                }
            } else {
                SchoolActivity.start(mActivity, vouchersReceive.getProducer().getId());
            }
        }

        /**
         * Caches the row's child views so a recycled row needs no further lookups.
         */
        class Holder {
            ImageView mImgLogo;
            View mItemLeft;
            View mItemRight;
            TextView mTvTitle;
            TextView mTvTimeOut;
            TextView mTvRequirePoints;
            TextView mTvOverage;
            TextView mTvTime;
            TextView mTvVoucherPrice;
            TextView mTvVoucherLimit;
            TextView mTcGetVouchers;
            TextView mTvNeedCode;

            private void initViews(View convertView) {
                mImgLogo = (ImageView) convertView.findViewById(R.id.img_logo);
                mItemLeft = convertView.findViewById(R.id.img_vouchers_left);
                mItemRight = convertView.findViewById(R.id.layout_vouchers_right);
                mTvTitle = (TextView) convertView.findViewById(R.id.tv_title);
                mTvTimeOut = (TextView) convertView.findViewById(R.id.tv_time_out);
                mTvRequirePoints = (TextView) convertView.findViewById(R.id.tv_require_point);
                mTvOverage = (TextView) convertView.findViewById(R.id.tv_overage);
                mTvTime = (TextView) convertView.findViewById(R.id.tv_time);
                mTvVoucherPrice = (TextView) convertView.findViewById(R.id.tv_voucher_price);
                mTvVoucherLimit = (TextView) convertView.findViewById(R.id.tv_voucher_limit);
                mTcGetVouchers = (TextView) convertView.findViewById(R.id.tv_get_now);
                mTvNeedCode = (TextView) convertView.findViewById(R.id.tv_need_code);
            }

            private void setContentByVoucherReceive(VouchersReceive vouchersReceive) {
                // Shows the code-required badge unless isCode is 0, and shows the expired label
                // unless isExpire is 0.
                if (vouchersReceive.getIsCode() == 0) {
                    mTvNeedCode.setVisibility(View.GONE);
                } else {
                    mTvNeedCode.setVisibility(View.VISIBLE);
                }
                if (vouchersReceive.getIsExpire() == 0) {
                    mTvTimeOut.setVisibility(View.GONE);
                } else {
                    mTvTimeOut.setVisibility(View.VISIBLE);
                }
                // isExchange 0 gives the red style with "get now", 1 gives orange with "go use",
                // and any other value gives gray with "all exchanged".
                switch (vouchersReceive.getIsExchange()) {
                    case 0:
                        mItemLeft.setBackgroundResource(R.drawable.voucher_red_left);
                        mItemRight.setBackgroundResource(R.drawable.voucher_red_right);
                        mTcGetVouchers.setText(getString(R.string.str_get_now));
                        break;
                    case 1:
                        mItemLeft.setBackgroundResource(R.drawable.voucher_orange_left);
                        mItemRight.setBackgroundResource(R.drawable.voucher_orange_right);
                        mTcGetVouchers.setText(R.string.str_go_use);
                        break;
                    default:
                        mItemLeft.setBackgroundResource(R.drawable.voucher_gray_left);
                        mItemRight.setBackgroundResource(R.drawable.voucher_gray_right);
                        mTcGetVouchers.setText((getString(R.string.str_all_exchanged)));
                        break;
                }
                // An overage of 0 or less overrides the exchange style. Example: isExchange 1 with
                // overage 0 ends up gray with "all exchanged".
                boolean isOver = vouchersReceive.getOverage() <= 0;
                if (isOver) {
                    mItemLeft.setBackgroundResource(R.drawable.voucher_gray_left);
                    mItemRight.setBackgroundResource(R.drawable.voucher_gray_right);
                    mTcGetVouchers.setText((getString(R.string.str_all_exchanged)));
                }
                mTvTitle.setText(vouchersReceive.getVouchersTitle());
                mTvRequirePoints.setText(String.format(getString(R.string.str_point_cost), vouchersReceive.getRequirePoints()));
                mTvOverage.setText(String.format(getString(R.string.str_voucher_overage_count), vouchersReceive.getOverage()));
                mTvTime.setText(String.format(getString(R.string.str_voucher_valid_time), vouchersReceive.getStartTime(), vouchersReceive.getEndTime()));
                mTvVoucherPrice.setText(String.valueOf(vouchersReceive.getTPrice()));
                mTvVoucherLimit.setText(String.format(getString(R.string.str_voucher_limit), vouchersReceive.getTLimit()));
                // The logo URL is the school logo base plus the producer's pix id. The memory
                // cache is skipped, so every bind loads from the disk cache or the network.
                Glide.with(mContext)
                        .load(ServerInfo.sSchoolLogoBase + vouchersReceive.getProducer().getPixId())
                        .placeholder(R.drawable.course_default_square)
                        .crossFade()
                        .skipMemoryCache(true)
                        .into(mImgLogo);
            }
        }

    }

    /**
     * Gson mapping of the exchange response. Code 0 means success and carries GoodsInfo; 502 is
     * shown as a failure dialog; any other code is shown as a toast.
     */
    public static class Result {
        @SerializedName("code")
        private int mCode;
        @SerializedName("message")
        private String mMessage;
        /**
         * The JSON key is literally "mGoodsInfo", unlike the snake_case keys in GoodsInfo.
         */
        @SerializedName("mGoodsInfo")
        private GoodsInfo mGoodsInfo;

        public int getCode() {
            return mCode;
        }

        public void setCode(int code) {
            this.mCode = code;
        }

        public String getMessage() {
            return mMessage;
        }

        public void setMessage(String message) {
            this.mMessage = message;
        }

        GoodsInfo getGoodsInfo() {
            return mGoodsInfo;
        }

        public void setGoodsInfo(GoodsInfo goodsInfo) {
            this.mGoodsInfo = goodsInfo;
        }

    }

    /**
     * Points spent, points left and store id from a successful exchange, all passed to
     * showResultDialog.
     */
    public class GoodsInfo {
        @SerializedName("cost_points")
        private int mCostPoints;
        @SerializedName("now_points")
        private int mCurrentPoints;
        @SerializedName("store_id")
        private String mStoreId;

        int getCostPoints() {
            return mCostPoints;
        }

        public void setCostPoints(int costPoints) {
            this.mCostPoints = costPoints;
        }

        int getCurrentPoints() {
            return mCurrentPoints;
        }

        public void setCurrentPoints(int currentPoints) {
            this.mCurrentPoints = currentPoints;
        }


        String getStoreId() {
            return mStoreId;
        }

        public void setStoreId(String storeId) {
            this.mStoreId = storeId;
        }
    }
}
