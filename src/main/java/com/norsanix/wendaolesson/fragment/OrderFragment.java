/*
 * Shows one of three order lists (not paid, paid, cancelled), chosen by an integer type passed in
 * the fragment arguments. It loads pages through the PagerListView's listener and flattens them
 * into one adapter list that mixes several row kinds. For the not-paid type, each server payment
 * groups several orders, so the rows are: a payment header, then for each order a header, its
 * courses and a footer, then a payment footer. The paid and cancelled types have no payment rows.
 * Row buttons carry their list position as their view id, and the click handlers read it back to
 * find the row. The cancel and finish actions call the server on a single-thread executor behind a
 * shared progress dialog and then refresh the list; the pay action opens the payment screen or a
 * notice dialog.
 */
package com.norsanix.wendaolesson.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.annotations.SerializedName;
import com.norsanix.wendaolesson.CourseApplication;
import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.activities.CourseDetailActivity;
import com.norsanix.wendaolesson.activities.OrderDetailActivity;
import com.norsanix.wendaolesson.model.CourseInfo;
import com.norsanix.wendaolesson.model.ErrorHandler;
import com.norsanix.wendaolesson.model.Global;
import com.norsanix.wendaolesson.model.OrderInfo;
import com.norsanix.wendaolesson.model.Parser;
import com.norsanix.wendaolesson.model.PaymentInfo;
import com.norsanix.wendaolesson.model.ServerInfo;
import com.norsanix.wendaolesson.model.URLFactory;
import com.norsanix.wendaolesson.task.AsyncTask;
import com.norsanix.wendaolesson.utils.Logger;
import com.norsanix.wendaolesson.utils.Utils;
import com.norsanix.wendaolesson.views.HeaderGridAdapter;
import com.norsanix.wendaolesson.views.OnSingleClickListener;
import com.norsanix.wendaolesson.views.PagerListView;
import com.norsanix.wendaolesson.views.PinnedHeaderListView;
import com.norsanix.wendaolesson.wxapi.WXPayEntryActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment whose layout must supply a PagerListView as its list and a view with id layout_empty.
 * The inner adapter, its holders and the pager listener all read mType and the view fields of this
 * instance directly.
 */
@SuppressLint("ValidFragment")
public class OrderFragment extends AbsListFragment {
    /**
     * Type values passed to newInstance. TYPE_NOT_PAYED also switches the adapter to
     * payment-grouped rows and changes how course status is shown.
     */
    public static final int TYPE_NOT_PAYED = 0;
    public static final int TYPE_PAYED = 1;
    public static final int TYPE_CANCELLED = 2;
    private static final String KEY_ORDER_TYPE = "type";
    /**
     * Value mType keeps until onCreate reads the arguments or the saved state.
     */
    public static final int TYPE_UNKNOWN = -1;
    private int mType = TYPE_UNKNOWN;
    /**
     * Host activity captured in onAttach; it serves as the context for intents, inflation and
     * toasts throughout the adapter.
     */
    private Activity mActivity;
    private Adapter mAdapter;
    private PagerListView mListView;
    private LinearLayout mLayoutEmpty;
    /**
     * One progress dialog reused by the cancel and finish actions; each action sets its message
     * before calling show.
     */
    private ProgressFragment mProgress = new ProgressFragment();
    /**
     * Created in onCreate as non-cancelable and shown by the adapter when a payment is flagged
     * invalid.
     */
    private Dialog mDialog = null;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = (Activity) context;
    }

    /**
     * Stores the type in the arguments bundle, so the type survives the fragment being recreated
     * with its no-argument constructor.
     */
    public static OrderFragment newInstance(int type) {
        OrderFragment fragment = new OrderFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_ORDER_TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the current type under the same key used for the arguments, so onCreate can
        // restore it.
        outState.putInt(KEY_ORDER_TYPE, mType);
    }

    public OrderFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mType = getArguments().getInt(KEY_ORDER_TYPE);
        }

        // Saved state is read after the arguments, so a restored value overrides the original
        // argument.
        if (savedInstanceState != null) {
            mType = savedInstanceState.getInt(KEY_ORDER_TYPE);
        }

        // The dialog is built once here. setCancelable(false) keeps back presses and outside taps
        // from closing it, so only its two buttons dismiss it.
        mDialog = new Dialog();
        mDialog.setCancelable(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the list every time the fragment resumes. The list is therefore current after
        // returning from the course detail, order detail or payment screens.
        mListView.performRefresh();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_order_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mAdapter = new Adapter(mActivity);
        // The cast requires the layout's list view to be a PagerListView.
        mListView = (PagerListView) getListView();
        mLayoutEmpty = (LinearLayout) view.findViewById(R.id.layout_empty);
        // Tapping the empty placeholder retries the load.
        mLayoutEmpty.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                mListView.performRefresh();
            }
        });
        setListAdapter(mAdapter);
        // Only course rows react to taps, and only when the course is marked for sale; header and
        // footer rows are ignored.
        getListView().setOnItemClickListener((parent, itemView, position, id) -> {
            Object obj = mAdapter.getItem(position);
            if (obj instanceof OrderCourse) {
                OrderCourse course = (OrderCourse) obj;
                if(course.mIsForSale){
                    Intent intent = new Intent(mActivity, CourseDetailActivity.class);
                    intent.putExtra("course_id", course.courseId);
                    startActivityForResult(intent, 0);
                }
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mListView.setPagerListEventListener(new PagerListView.OnPagerListEventListener() {
            // These lists hold all pages loaded so far. mOrderList serves the paid and cancelled
            // types; mPaymentList serves the not-paid type and starts empty rather than null.
            List<OrderInfo> mOrderList = null;
            List<PaymentOrder> mPaymentList = new ArrayList<>();

            @Override
            public int onLoadMore(int page, int count, ErrorHandler error) {
                int result = 0;
                if (mType == TYPE_NOT_PAYED) {
                    String url = URLFactory.createOrderNotPayedListUrl(
                            Global.getInstance().getToken(),
                            page, count);
                    List<PaymentOrder> l = Parser.parsePaymentOrderList(url, error);
                    if (l != null) {
                        // Page 1 replaces the accumulated list and later pages append to it. When
                        // parsing returns null, mPaymentList is left unchanged.
                        if (mPaymentList != null && page != 1) {
                            mPaymentList.addAll(l);
                        } else {
                            mPaymentList = l;
                        }
                        result = l.size();
                    }
                } else {
                    String url = "";
                    if (mType == TYPE_PAYED) {
                        url = URLFactory.createOrderPayedListUrl(
                                Global.getInstance().getToken(),
                                page, count);
                    } else if (mType == TYPE_CANCELLED) {
                        url = URLFactory.createOrderCancelledListUrl(
                                Global.getInstance().getToken(),
                                page, count);
                    }
                    List<OrderInfo> listOrder = Parser.parseOrderList(url, error);
                    // For paid and cancelled orders, a null first page sets mOrderList to null,
                    // while a null later page keeps the pages already loaded.
                    if (mOrderList != null && page != 1) {
                        if (listOrder != null) {
                            mOrderList.addAll(listOrder);
                        }
                    } else {
                        mOrderList = listOrder;
                    }
                    if (listOrder != null) {
                        result = listOrder.size();
                    }
                }
                return result;
            }

            @Override
            public void onLoadComplete() {
                // Pushes the accumulated list into the adapter and shows either the list or the
                // empty placeholder. mPaymentList is only ever replaced by non-null pages, so it
                // is non-null when size() is called.
                if (mType == TYPE_NOT_PAYED) {
                    mAdapter.setupData(mPaymentList);
                    if (mPaymentList.size() == 0) {
                        mListView.setVisibility(View.GONE);
                        mLayoutEmpty.setVisibility(View.VISIBLE);
                    } else {
                        mListView.setVisibility(View.VISIBLE);
                        mLayoutEmpty.setVisibility(View.GONE);
                    }
                } else {
                    mAdapter.setData(mOrderList, true);
                    // A null or empty order list both lead to the empty placeholder.
                    if (mOrderList != null && mOrderList.size() > 0) {
                        mListView.setVisibility(View.VISIBLE);
                        mLayoutEmpty.setVisibility(View.GONE);
                    } else {
                        mListView.setVisibility(View.GONE);
                        mLayoutEmpty.setVisibility(View.VISIBLE);
                    }
                }
                mAdapter.notifyDataSetChanged();
                // The list view is told the refresh has finished only after the adapter holds the
                // new rows.
                mListView.notifyRefreshComplete();
                setListAdapter(mAdapter);
            }
        });
        mListView.performRefresh();
    }

    /**
     * Notice dialog shown when the user tries to pay a payment marked invalid. Both buttons only
     * dismiss it.
     */
    public static class Dialog extends DialogFragment {
        @Override
        public @NonNull
        android.app.Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder ab;
            // API 22 and later use the device-default light alert theme; older versions fall back
            // to the Holo light dialog theme.
            if (Build.VERSION.SDK_INT >= 22) {
                ab = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(),
                        android.R.style.Theme_DeviceDefault_Light_Dialog_Alert));

            } else {
                ab = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(),
                        android.R.style.Theme_Holo_Light_Dialog));
            }
            ab.setTitle(R.string.str_hint)
                    .setMessage(R.string.str_order_include_course_off);
            ab.setPositiveButton(R.string.str_known, (dialog, which) -> {
                // dismissAllowingStateLoss lets the dialog close even after the activity has saved
                // its state.
                dismissAllowingStateLoss();
            }).setNegativeButton(R.string.str_cancel, (dialog, which) -> dismissAllowingStateLoss());
            ab.setOnCancelListener(dialog -> {

            });
            return ab.create();
        }
    }

    class Adapter extends HeaderGridAdapter implements AbsListView.OnScrollListener,
            PinnedHeaderListView.PinnedHeaderAdapter {
        /**
         * View-type ids returned by getItemViewType. NUM_OF_TYPE is what getViewTypeCount reports,
         * so it must stay one more than the largest id, which is 4 here.
         */
        final static int TYPE_HEADER_ORDER = 0;
        final static int TYPE_COURSE_INFO = 1;
        final static int TYPE_FOOTER_ORDER = 2;
        final static int TYPE_FOOTER_PAYMENT = 3;
        final static int TYPE_HEADER_PAYMENT = 4;
        final static int NUM_OF_TYPE = 5;
        private Context mContext;
        /**
         * Flat row list mixing OrderInfo, OrderCourse, OrderFooter, PaymentOrder and PaymentFooter
         * objects; null means there are no rows.
         */
        private List<Object> mData;

        Adapter(Context context) {
            super(context);
            mContext = context;
        }

        /**
         * Flattens payments into rows. For example, one payment holding two orders with one course
         * each gives 1 header + 2 × (order header + course + order footer) + 1 footer = 8 rows. A
         * null input clears all rows.
         */
        void setupData(List<PaymentOrder> data) {
            if (data != null) {
                if (mData == null) {
                    // The capacity of twice the payment count is only an initial size hint; the
                    // list grows as rows are added.
                    mData = new ArrayList<>(data.size() * 2);
                } else {
                    mData.clear();
                }
                for (PaymentOrder pay : data) {
                    mData.add(pay);
                    // Passing false makes setData append this payment's order rows after the
                    // payment header, instead of clearing the list. A null order list adds
                    // nothing, leaving the header directly followed by its footer.
                    setData(pay.mOrderList, false);
                    PaymentFooter footer = new PaymentFooter();
                    footer.mPaymentNumber = pay.mPaymentNumber;
                    footer.mPrice = pay.mTotalPrice;
                    mData.add(footer);
                }
            } else {
                setData(null, true);
            }
        }

        /**
         * Appends, for each order, its header row, one row per course parsed from the order's JSON
         * course string, and a footer row. When asInit is true, the existing rows are cleared
         * first.
         */
        public void setData(List<OrderInfo> data, boolean asInit) {
            if (data != null) {
                if (asInit) {
                    if (mData == null) {
                        mData = new ArrayList<>(data.size() * 2);
                    } else {
                        mData.clear();
                    }
                }
                for (OrderInfo order : data) {
                    mData.add(order);
                    OrderFooter footer = new OrderFooter();
                    try {
                        // courseList is expected to be a JSON array string. If it fails to parse,
                        // the catch below logs the error and skips the remaining courses, but the
                        // order's footer is still added.
                        JSONArray array = new JSONArray(order.courseList);
                        int count = array.length();
                        for (int i = 0; i < count; ++i) {
                            OrderCourse course = OrderCourse.newInstanceFromJSON(array.getJSONObject(i));
                            if (course != null) {
                                // Not-paid courses keep the status read from their own JSON. For
                                // other types, the course takes the order's state and id, so the
                                // status column shows the order state.
                                if (mType == TYPE_NOT_PAYED) {
                                    mData.add(course);
                                } else {
                                    course.status = order.state;
                                    course.mOrderId = order.orderId;
                                    mData.add(course);
                                }
                            }
                        }
                    } catch (Exception e) {
                        // The log tag is the class name taken from stack frame index 2 of the
                        // current thread.
                        Logger.e(Thread.currentThread().getStackTrace()[2].getClassName(), e.toString());
                    }
                    // The footer copies the order id, state, payment number and flags, so its
                    // buttons can act without looking back at the header row.
                    footer.mOrderId = order.orderId;
                    footer.mStatus = order.state;
                    footer.mPaymentNumber = order.paymentNumber;
                    footer.mIsFinished = order.isOver;
                    footer.mIsPurchased = order.isPurchased;
                    mData.add(footer);
                }
            } else {
                // A null list clears all rows only when asInit is true; with asInit false the rows
                // already built are kept.
                if (asInit) {
                    mData = null;
                }
            }
        }

        private void showDialog() {
            // Shows the shared notice dialog through the fragment's manager under the tag
            // "dialog".
            mDialog.show(getFragmentManager(), "dialog");
        }

        @Override
        public int getItemCount() {
            // Row count is 0 while mData is null, so the list shows nothing before the first load.
            return mData == null ? 0 : mData.size();
        }

        @Override
        public Object getItem(int position) {
            return mData == null ? null : mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return NUM_OF_TYPE;
        }

        @Override
        protected boolean hasUniqueRow(int position) {
            return true;
        }

        /**
         * Maps a row object to its view type. OrderFooter is tested first, and any object that is
         * not one of the five row classes throws IllegalStateException.
         */
        @Override
        public int getItemViewType(int position) {
            int viewType;
            Object obj = getItem(position);
            if (obj instanceof OrderFooter) {
                viewType = TYPE_FOOTER_ORDER;
            } else if (obj instanceof OrderInfo) {
                viewType = TYPE_HEADER_ORDER;
            } else if (obj instanceof OrderCourse) {
                viewType = TYPE_COURSE_INFO;
            } else if (obj instanceof PaymentOrder) {
                viewType = TYPE_HEADER_PAYMENT;
            } else if (obj instanceof PaymentFooter) {
                viewType = TYPE_FOOTER_PAYMENT;
            } else {
                throw new IllegalStateException("Unexpected case .... " + obj);
            }
            return viewType;
        }

        /**
         * pos is the clicked button's id, which createView set to the row position. The footer is
         * read immediately and captured as final, so the background call uses the order id shown
         * at click time.
         */
        private void onClickForOrderFooterBtnFinish(int pos){
            final OrderFooter info = (OrderFooter) mData.get(pos);
            mProgress.setMessage(getString(R.string.str_confirming_end_course));
            mProgress.show(getFragmentManager(), "progress");
            // Each click runs the server call on a newly created single-thread executor. The
            // result is handled in onPostExecute.
            new AsyncTask<Void, Void, ErrorHandler>() {
                @Override
                protected ErrorHandler doInBackground(Void params) {
                    ErrorHandler error = new ErrorHandler();
                    Parser.finishCourse(Global.getInstance().getToken(), info.mOrderId, error);
                    return error;
                }

                @Override
                protected void onPostExecute(ErrorHandler results) {
                    super.onPostExecute(results);
                    mProgress.dismissAllowingStateLoss();
                    // Shows a success toast or the server's message, and refreshes the list in
                    // either case so the row reflects the new state.
                    if (results.success()) {
                        Utils.toast(mActivity, CourseApplication.getContext().getString(R.string
                                .str_confirm_end_course_success));
                    } else {
                        Utils.toast(mActivity, results.getMessage());
                    }
                    mListView.performRefresh();
                }
            }.execute(Executors.newSingleThreadExecutor(), null);
        }

        /**
         * Opens the order detail screen for the footer's order id.
         */
        private void onClickForOrderFooterBtnView(int pos){
            OrderFooter footer = (OrderFooter) getItem(pos);
            final Intent intent = new Intent(mActivity, OrderDetailActivity.class);
            intent.putExtra("order_id", footer.mOrderId);
            startActivity(intent);
        }

        /**
         * Same flow as the finish action, but calls cancelOrder with a fixed reason string.
         */
        private void onClickForOrderFooterBtnCancel(int pos){
            final OrderFooter info = (OrderFooter) mData.get(pos);
            mProgress.setMessage(getString(R.string.str_canceling));
            mProgress.show(getFragmentManager(), "progress");
            new AsyncTask<Void, Void, ErrorHandler>() {
                @Override
                protected ErrorHandler doInBackground(Void params) {
                    ErrorHandler error = new ErrorHandler();
                    Parser.cancelOrder(Global.getInstance().getToken(),
                            info.mOrderId, "NO_RESON", error);
                    return error;
                }

                @Override
                protected void onPostExecute(ErrorHandler results) {
                    super.onPostExecute(results);
                    mProgress.dismissAllowingStateLoss();
                    if (results.success()) {
                        Utils.toast(mActivity, CourseApplication.getContext().getString
                                (R.string.str_cancel_success));
                    } else {
                        Utils.toast(mActivity, results.getMessage());
                    }
                    mListView.performRefresh();
                }
            }.execute(Executors.newSingleThreadExecutor(), null);
        }

        /**
         * An invalid payment only shows the notice dialog. Otherwise the total is multiplied by
         * 100 before being sent to the payment screen, so a displayed total of 12.50 is sent as
         * 1250.0.
         */
        private void onClickForPaymentHeaderBtnPay(int pos){
            final PaymentOrder po = (PaymentOrder) mData.get(pos);
            final PaymentInfo pay = new PaymentInfo();
            if (!(po.mIsValid)) {
                showDialog();
            } else {
                pay.mTotalPrice = po.mTotalPrice * 100;
                pay.mPaymentNumber = po.mPaymentNumber;
                Intent intent = new Intent(mActivity, WXPayEntryActivity.class);
                intent.putExtra("payment_info", pay);
                intent.putExtra("name", CourseApplication.getContext()
                        .getString(R.string.str_pay_order));
                startActivity(intent);
            }
        }

        /**
         * Binds a row by its view type. Recycled views of the same type reuse the holder stored in
         * their tag, and a new view is inflated only when convertView is null.
         */
        @Override
        public View createView(final int position, View convertView) {
            int type = getItemViewType(position);
            if (type == TYPE_HEADER_PAYMENT) {
                PaymentHeaderHolder holder;
                if (convertView == null) {
                    convertView = LayoutInflater.from(mActivity)
                            .inflate(R.layout.order_list_item_header_payment, null, false);
                    holder = new PaymentHeaderHolder();
                    holder.initViews(convertView);
                    convertView.setTag(holder);
                    // The click listener is attached once per inflated view. It reads the position
                    // from the button's id at click time.
                    holder.mBtnPay.setOnClickListener(new OnSingleClickListener() {
                        @Override
                        public void onSingleClick(View view) {
                            onClickForPaymentHeaderBtnPay(view.getId());
                        }
                    });
                } else {
                    holder = (PaymentHeaderHolder) convertView.getTag();
                }
                PaymentOrder po = (PaymentOrder) mData.get(position);
                holder.setContentByPaymentOrder(po);
                // The id is refreshed on every bind, so a recycled view's existing listener acts
                // on its current row.
                holder.mBtnPay.setId(position);
            } else if (type == TYPE_FOOTER_PAYMENT) {
                // The payment footer binds no data and is inflated again on every call, whatever
                // convertView holds.
                convertView = LayoutInflater.from(mActivity)
                        .inflate(R.layout.order_list_item_footer_payment, null);
            } else if (type == TYPE_COURSE_INFO) {
                CourseHolder h;
                if (convertView == null) {
                    convertView = LayoutInflater.from(mActivity)
                            .inflate(R.layout.order_list_course_item, null);
                    h = new CourseHolder();
                    h.initViews(convertView);
                    convertView.setTag(h);
                } else {
                    h = (CourseHolder) convertView.getTag();
                }
                // Stores the position in the course buttons' ids, as the footer holder does for
                // its buttons.
                h.initHolderId(position);
                OrderCourse info = (OrderCourse) mData.get(position);
                h.setContentByOrderCourse(info);
            } else if (type == TYPE_FOOTER_ORDER) {
                OrderFooterHolder h;
                if (convertView == null) {
                    convertView = LayoutInflater.from(mActivity)
                            .inflate(R.layout.order_list_item_footer, null);
                    h = new OrderFooterHolder();
                    h.initView(convertView);
                    h.initBtnClickListener();
                    convertView.setTag(h);
                } else {
                    h = (OrderFooterHolder) convertView.getTag();
                }
                // Position ids are set before binding, so the listeners attached at inflation
                // point at this row.
                h.initHolderId(position);
                OrderFooter info = (OrderFooter) mData.get(position);
                h.setContentByOrderInfo(info);
            } else if (type == TYPE_HEADER_ORDER) {
                OrderHeaderHolder h;
                if (convertView == null) {
                    // The order header holder is filled inline rather than through an init method;
                    // both text views are looked up once per inflated view.
                    h = new OrderHeaderHolder();
                    convertView = LayoutInflater.from(mActivity)
                            .inflate(R.layout.order_list_item_header, null);
                    h.mTvOrderId = (TextView) convertView.findViewById(R.id.tv_order_id);
                    h.mTvOrderTime = (TextView) convertView.findViewById(R.id.tv_order_time);
                    convertView.setTag(h);
                } else {
                    h = (OrderHeaderHolder) convertView.getTag();
                }
                OrderInfo info = (OrderInfo) mData.get(position);
                h.setContentByOrderInfo(info);
            }
            return convertView;
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            // Forwards the first visible position to the pinned-header list so it can update its
            // header.
            if (view instanceof PinnedHeaderListView) {
                ((PinnedHeaderListView) view).controlPinnedHeader(firstVisibleItem);
            }
        }

        /**
         * Returns 0 when there are no rows or the position is negative. Otherwise it returns 2 if
         * isMove is true and 1 if not; because isMove always returns false, every valid position
         * gives 1.
         */
        @Override
        public int getPinnedHeaderState(int position) {
            if (getCount() == 0 || position < 0) {
                return 0;
            }

            if (isMove(position)) {
                return 2;
            } else {
                return 1;
            }
        }

        @Override
        public void configurePinnedHeader(View headerView, int position, int alpha) {
        }

        private boolean needTitle(int position) {
            return true;
        }

        private boolean isMove(int position) {
            return false;
        }

        class OrderHeaderHolder {
            TextView mTvOrderId;
            TextView mTvOrderTime;

            private void setContentByOrderInfo(OrderInfo info) {
                mTvOrderId.setText(info.orderNumber);
                // The order time is shown only when Utils.parseTime returns a nonzero value for
                // it; otherwise the field is cleared, so a recycled view keeps no old text.
                if (Utils.parseTime(info.orderTime) != 0) {
                    mTvOrderTime.setText(info.orderTime);
                } else {
                    mTvOrderTime.setText("");
                }
            }
        }

        class CourseHolder {
            ImageView mImgIcon;
            TextView mTvName;
            TextView mTvProducer;
            TextView mTvPrice;
            TextView mTvStatus;
            View mButtonLayout;
            Button mBtnComments;
            Button mBtnRefund;
            Button mBtnComplain;

            private void initViews(View convertView) {
                mImgIcon = (ImageView) convertView.findViewById(R.id.img_icon);
                mTvName = (TextView) convertView.findViewById(R.id.tv_name);
                mTvProducer = (TextView) convertView.findViewById(R.id.tv_producer);
                mTvPrice = (TextView) convertView.findViewById(R.id.tv_price);
                mTvStatus = (TextView) convertView.findViewById(R.id.tv_status);
                mButtonLayout = convertView.findViewById(R.id.layout_buttons);
                mBtnComments = (Button) convertView.findViewById(R.id.btn_comments);
                mBtnRefund = (Button) convertView.findViewById(R.id.btn_refund);
                mBtnComplain = (Button) convertView.findViewById(R.id.btn_complain);
            }

            /**
             * Each course button carries the row position as its id.
             */
            private void initHolderId(int position) {
                mBtnComments.setId(position);
                mBtnRefund.setId(position);
                mBtnComplain.setId(position);
            }

            private void setContentByOrderCourse(OrderCourse info) {
                // The whole button layout is hidden on every bind. The refund and complain
                // visibility below is set on buttons inside that hidden layout.
                mButtonLayout.setVisibility(View.GONE);
                mBtnRefund.setVisibility(info.mIsRefund ? View.VISIBLE : View.GONE);
                mBtnComplain.setVisibility(info.mIsComplain ? View.VISIBLE : View.GONE);
                mTvName.setText(info.name);
                mTvProducer.setText(info.producer);
                // Price is read in hundredths: 1999 shows as ￥19.99, and zero or a negative price
                // shows the free string instead.
                mTvPrice.setText(info.price > 0 ? String.format("￥%.2f", info.price / 100f) : getString(R.string.str_free));
                // The image URL is the course picture base plus the picture id. skipMemoryCache
                // makes Glide bypass its memory cache for this load, and the default drawable
                // shows until the image arrives.
                Glide.with(mContext).load(ServerInfo.sCoursePictureBase + info.pictureId).placeholder(R.drawable.course_default).crossFade()
                        .skipMemoryCache(true).into(mImgIcon);
                if (mType == TYPE_NOT_PAYED) {
                    // For not-paid rows, status 1 shows the waiting-for-payment text in the accent
                    // colour; any other value shows the off-sale text in red.
                    switch (info.status) {
                        case 1:
                            mTvStatus.setText(R.string.str_wait_pay);
                            mTvStatus.setTextColor(ContextCompat.getColor(mActivity,
                                    R.color.color_ui_accent_enhanced));
                            break;
                        default:
                            mTvStatus.setText(R.string.str_sell_off);
                            mTvStatus.setTextColor(Color.RED);
                            break;
                    }
                } else {
                    // For other types the status holds the copied order state; values outside the
                    // four known constants show the unknown text.
                    switch (info.status) {
                        case OrderInfo.STATUS_NOT_PAY:
                            mTvStatus.setText(R.string.str_no_pay);
                            break;
                        case OrderInfo.STATUS_PAYED:
                            mTvStatus.setText(R.string.str_payed);
                            break;
                        case OrderInfo.STATUS_CANCELED:
                            mTvStatus.setText(R.string.str_canceled);
                            break;
                        case OrderInfo.STATUS_FINISHED:
                            mTvStatus.setText(R.string.str_finished_course);
                            break;
                        default:
                            mTvStatus.setText(R.string.str_unknown);
                            break;
                    }
                }
            }
        }

        class PaymentHeaderHolder {
            Button mBtnPay;
            TextView mTvPrice;
            TextView mTvPaySn;

            private void initViews(View convertView) {
                mBtnPay = (Button) convertView.findViewById(R.id.btn_pay);
                mTvPrice = (TextView) convertView.findViewById(R.id.text_payment_price);
                mTvPaySn = (TextView) convertView.findViewById(R.id.tv_payment_num);
            }

            private void setContentByPaymentOrder(PaymentOrder info) {
                mTvPaySn.setText(info.mPaymentNumber);
                // The payment total is shown as stored, with two decimals and no division; this
                // differs from course prices, which are divided by 100.
                mTvPrice.setText(String.format("%.2f", info.mTotalPrice));
            }
        }

        class OrderFooterHolder {
            Button mBtnView;
            Button mBtnFinish;
            Button mBtnCancel;

            private void initView(View convertView) {
                mBtnCancel = (Button) convertView.findViewById(R.id.btn_cancel);
                mBtnView = (Button) convertView.findViewById(R.id.btn_view);
                mBtnFinish = (Button) convertView.findViewById(R.id.btn_finish_course);
            }

            private void initHolderId(int position) {
                mBtnView.setId(position);
                mBtnFinish.setId(position);
                mBtnCancel.setId(position);
            }

            private void setContentByOrderInfo(OrderFooter info) {
                // The finish button shows only for purchased orders, and the cancel button only
                // while the order state is STATUS_NOT_PAY.
                mBtnFinish.setVisibility(info.mIsPurchased ? View.VISIBLE : View.GONE);
                if (info.mStatus != OrderInfo.STATUS_NOT_PAY) {
                    mBtnCancel.setVisibility(View.GONE);
                } else {
                    mBtnCancel.setVisibility(View.VISIBLE);
                }
            }

            /**
             * Listeners are attached once at inflation and resolve their row from the button id
             * when clicked.
             */
            private void initBtnClickListener() {
                mBtnCancel.setOnClickListener(v -> onClickForOrderFooterBtnCancel(v.getId()));
                mBtnView.setOnClickListener(v -> onClickForOrderFooterBtnView(v.getId()));
                mBtnFinish.setOnClickListener(v -> onClickForOrderFooterBtnFinish(v.getId()));
            }
        }
    }

    /**
     * Closing row of a payment group, built in setupData from the payment's number and total
     * price; no layout field displays these values.
     */
    private class PaymentFooter {
        @SerializedName("paymentNumber")
        String mPaymentNumber;
        @SerializedName("price")
        float mPrice;
    }

    /**
     * Closing row of an order, holding the fields the footer buttons and visibility rules need.
     * The SerializedName annotations give Gson key names, but this code fills the fields by hand.
     */
    private class OrderFooter {
        @SerializedName("orderId")
        String mOrderId;
        @SerializedName("isFinished")
        boolean mIsFinished;
        @SerializedName("isPurchased")
        boolean mIsPurchased;      // is payed
        @SerializedName("status")
        int mStatus;
        @SerializedName("paymentNumber")
        String mPaymentNumber;
    }

    /**
     * Course row inside an order. It adds order id, refund and complain flags to CourseInfo and
     * extends its Parcelable form with them.
     */
    public static class OrderCourse extends CourseInfo {
        @SerializedName("orderId")
        String mOrderId;
        @SerializedName("isRefund")
        boolean mIsRefund;
        @SerializedName("isComplain")
        boolean mIsComplain;

        /**
         * Reads the fields in order, and a missing or mistyped key throws JSONException, which is
         * printed and swallowed. The course is still returned, with only the fields read before
         * the failing key filled in. The integer flags become true for any nonzero value.
         */
        static OrderCourse newInstanceFromJSON(JSONObject json) {
            OrderCourse course = new OrderCourse();
            try {
                course.courseId = json.getString("id");
                course.name = json.getString("name");
                course.producer = json.getString("producer");
                course.thumbId = json.getString("small_pix_id");
                course.pictureId = json.getString("pix_id");
                course.status = json.getInt("status");
                course.price = (float) json.getDouble("price");
                course.lessonCount = json.getInt("less_total");
                course.publishCount = json.getInt("less_publish");
                course.questionCount = json.getInt("questions");
                course.likeCount = json.getInt("fans_count");
                course.validDate = json.getString("valid_time");
                course.mIsRefund = json.getInt("isrefund") == 0 ? false : true;
                course.mIsComplain = json.getInt("iscomplain") == 0 ? false : true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return course;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order (superclass fields, order id, refund byte, complain byte) must match
            // the reads in OrderCourse(Parcel) exactly.
            super.writeToParcel(dest, flags);
            dest.writeString(this.mOrderId);
            dest.writeByte(this.mIsRefund ? (byte) 1 : (byte) 0);
            dest.writeByte(this.mIsComplain ? (byte) 1 : (byte) 0);
        }

        OrderCourse() {
        }

        /**
         * Reads the fields back in the order writeToParcel wrote them; each nonzero byte becomes
         * true.
         */
        OrderCourse(Parcel in) {
            super(in);
            this.mOrderId = in.readString();
            this.mIsRefund = in.readByte() != 0;
            this.mIsComplain = in.readByte() != 0;
        }

        /**
         * Required by Parcelable so that OrderCourse instances can be rebuilt from a Parcel, for
         * example when passed in an Intent extra.
         */
        public static final Parcelable.Creator<OrderCourse> CREATOR = new Parcelable.Creator<OrderCourse>() {
            @Override
            public OrderCourse createFromParcel(Parcel source) {
                return new OrderCourse(source);
            }

            @Override
            public OrderCourse[] newArray(int size) {
                return new OrderCourse[size];
            }
        };
    }

    /**
     * One payment grouping several unpaid orders. mTotalPrice is displayed directly and multiplied
     * by 100 when paying. mIsValid starts as true, so an instance that never sets it counts as
     * payable.
     */
    public static class PaymentOrder {
        @SerializedName("totalPrice")
        public float mTotalPrice;
        @SerializedName("paymentNumber")
        public String mPaymentNumber;
        @SerializedName("orderList")
        public List<OrderInfo> mOrderList;
        @SerializedName("isValid")
        public boolean mIsValid = true;
    }
}
