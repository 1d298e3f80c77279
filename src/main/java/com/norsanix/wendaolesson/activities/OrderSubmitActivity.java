/*
 * Shows the order summary for one course, lets the user pick a voucher and submits the order, then
 * hands payment to WXPayEntryActivity. onCreate reads a CourseDetail from the intent or the saved
 * state, wires the submit button and calls initData, which loads the order summary in the
 * background and fills the views. The voucher popup is built lazily from that loaded order, and
 * its adapter writes the chosen voucher into mVouchersInfo, which the submit task later reads.
 * Both background tasks run on one single-thread executor, so they never run at the same time. The
 * payment screen's result code is passed back to this screen's caller.
 */
package com.norsanix.wendaolesson.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.norsanix.wendaolesson.CourseApplication;
import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.fragment.ProgressFragment;
import com.norsanix.wendaolesson.model.CourseDetail;
import com.norsanix.wendaolesson.model.ErrorHandler;
import com.norsanix.wendaolesson.model.Parser;
import com.norsanix.wendaolesson.model.PaymentInfo;
import com.norsanix.wendaolesson.model.ServerInfo;
import com.norsanix.wendaolesson.model.VouchersOrder;
import com.norsanix.wendaolesson.task.AsyncTask;
import com.norsanix.wendaolesson.utils.Utils;
import com.norsanix.wendaolesson.views.OnSingleClickListener;
import com.norsanix.wendaolesson.wxapi.WXPayEntryActivity;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class OrderSubmitActivity extends AbsDialogActivity {

    /**
     * Stays null when neither the intent nor the saved state holds a "course_detail" parcel;
     * onCreate then skips all loading and submitting.
     */
    private CourseDetail mCourse = null;
    private ImageView mOrderPicImageView;
    private TextView mTextOrderName, mTextCourseCount,
            mTextQuestionCount, mTextFinishDate,
            mTextTeachers, mTextPrice, mTextVouchersCount;
    private TextView mTextStoreName;
    private PopupWindow mPopupWindow;
    //  拼接的优惠券信息，默认去传""
    private String mVouchersInfo = "";
    /**
     * Null until initData's onPostExecute runs; showVoucherSelector and initPopupWindow both
     * depend on it.
     */
    private VouchersOrder mOrder;
    private ProgressFragment mProgress;
    /**
     * A single worker runs the load and submit tasks one after another in the order they were
     * queued; onDestroy shuts it down so it takes no new work.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    /**
     * Attached to the voucher row in findViews.
     */
    private final View.OnClickListener mListener = this::showVoucherSelector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_submit);
        // Only non-tablet layouts get the custom title bar.
        if (!Utils.isTablet(this))
            setTitleBarView(R.layout.action_bar_title);
        findViews();
        mProgress = new ProgressFragment();
        mProgress.setMessage(getString(R.string.str_submitting_order));
        mCourse = resolveCourse(getIntent().getExtras());
        // A saved-state bundle takes precedence over the intent; onSaveInstanceState always writes
        // the course under the same key.
        if (savedInstanceState != null)  mCourse = resolveCourse(savedInstanceState);
        if (mCourse != null) {
            findViewById(R.id.button_order_submit).setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    // Shown before the task starts and dismissed in onPostExecute with state loss
                    // allowed, since the result may arrive after the activity has saved its state.
                    mProgress.show(getSupportFragmentManager(), "dialog");
                    //  提交订单
                    new AsyncTask<Void, Void, Result>() {
                        @Override
                        protected Result doInBackground(Void param) {
                            Result result = new Result();
                            // Parser fills this ErrorHandler with the outcome; the voucher flag is
                            // derived from mVouchersInfo, e.g. "7|42|500" gives 1, while "" gives
                            // 0.
                            result.mError = new ErrorHandler();
                            //  在线购买
                            result.mPaymentInfo = Parser.submitOrder(result.mError,
                                    mCourse.courseId, "", "".equals(mVouchersInfo)? 0 : 1,
                                    mVouchersInfo, mCourse.mPromotionId);
                            return result;
                        }

                        @Override
                        protected void onPostExecute(Result results) {
                            super.onPostExecute(results);
                            mProgress.dismissAllowingStateLoss();
                            // Payment starts only when the call reported success and also returned
                            // payment info; otherwise the error message is appended to the failure
                            // toast.
                            if (results.mError.success() && results.mPaymentInfo != null) {
                                //  去做支付
                                Intent intent = new Intent(OrderSubmitActivity.this, WXPayEntryActivity.class);
                                intent.putExtra("payment_info", results.mPaymentInfo);
                                intent.putExtra("name", mCourse.name);
                                // Request code 1 is not checked in onActivityResult; any result
                                // from the payment screen ends this one.
                                startActivityForResult(intent, 1);
                            //  下单失败
                            } else Utils.toast(OrderSubmitActivity.this,
                                    CourseApplication.getContext().getString(R.string.str_submit_orders_failure) + results.mError.getMessage());
                        }
                    }.execute(mExecutor, null);
                }
            });
            // Runs only with a valid course; without one the screen stays open and only shows a
            // toast.
            initData();
        } else Utils.toast(this, CourseApplication.getContext().getString(R.string.str_error_accessing_course_information));
    }

    /**
     *      初始化数据
     */
    private void initData() {
        // The ErrorHandler is a field of this task instance, so each load gets its own error
        // state.
        new AsyncTask<Void, Void, VouchersOrder>() {
            final ErrorHandler mError = new ErrorHandler();
            @Override
            protected VouchersOrder doInBackground(Void param) {
                return Parser.parseVouchersOder(mError, mCourse.courseId, mCourse.mPromotionId);
            }

            @SuppressLint("SetTextI18n")
            @Override
            protected void onPostExecute(VouchersOrder results) {
                super.onPostExecute(results);
                mOrder = results;
                if (mOrder != null) {
                    // Code 805 shows the server message, and because 805 is not 0, the branch
                    // below then closes the screen; any other non-zero code closes it silently. A
                    // null result leaves the views unfilled.
                    if (mOrder.getReqCode() == 805) {
                        Utils.toast(getActivity(), mOrder.getReqMsg());
                    }
                    //  正常请求
                    if (mOrder.getReqCode() == 0 && mOrder.getGoods() != null) {
                        mTextOrderName.setText(mOrder.getGoods().getGoodsName());
                        mTextStoreName.setText(mOrder.getGoods().getTeacherName());
                        mTextCourseCount.setText(mOrder.getGoods().getCourseCount() + getString(R.string.str_course));
                        //  含有辅导答疑
                        mTextQuestionCount.setText(mOrder.getGoods().getCourseQuestionCount() > 0 ?
                                getString(R.string.str_yep) : getString(R.string.str_nope));
                        //  格式化时间
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                        // The finished time is a string of seconds, multiplied by 1000 for
                        // milliseconds (86400 becomes 86400000); a non-numeric string makes
                        // Long.parseLong throw NumberFormatException.
                        mTextFinishDate.setText(dateFormat.format(new Timestamp(Long.parseLong(mOrder.getGoods().getFinishedTime()) * 1000)));
                        // The teacher name fills both this view and the store-name view; the price
                        // that follows is stored in hundredths and divided by 100F, so 1990 shows
                        // as 19.9, and a null voucher list counts as 0.
                        mTextTeachers.setText(mOrder.getGoods().getTeacherName());
                        //  课程价格
                        mTextPrice.setText(String.format(getString(R.string.str_price_2), mOrder.getGoods().getGoodsPrice() / 100F));
                        //  优惠券
                        mTextVouchersCount.setText(String.format(getString(R.string.str_can_be_used_page), mOrder.getVoucherList() != null ? mOrder.getVoucherList().size() : 0));
                        //  加载课程封面照片 getApplicationContext
                        Glide.with(getApplicationContext())
                                .load(ServerInfo.sCoursePictureBase + mCourse.pictureId)
                                .placeholder(R.drawable.course_default)
                                .crossFade().skipMemoryCache(true) // no Cache
                                .into(mOrderPicImageView);

                    //  错误请求
                    } else finish();

                }
            }
        }.execute(mExecutor, null);
    }

    /**
     * Opens the popup only after the order has loaded and reports at least one voucher; before the
     * load finishes mOrder is null and the toast is shown.
     */
    final void showVoucherSelector(View v) {
        //  有优惠券
        if (mOrder != null && mOrder.getHasVoucher() > 0) {
            // show
            getPopupWindow();
            // getPopupWindow must run first, since it dims the window and creates mPopupWindow
            // when none exists.
            mPopupWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);
        } else {
            Utils.toast(getActivity(), CourseApplication.getContext().getString(R.string.str_there_is_no_available_vouchers));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards whatever result code the payment screen returned, then closes regardless of
        // that code.
        setResult(resultCode);
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets onCreate rebuild the screen after recreation without the original intent.
        outState.putParcelable("course_detail", mCourse);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mExecutor.shutdown();
    }

    private CourseDetail resolveCourse(Bundle bundle) {
        // Returns null for a null bundle or a missing key.
        return bundle != null ? (CourseDetail) bundle.getParcelable("course_detail") : null;
    }

    private void findViews() {
        mOrderPicImageView = (ImageView) findViewById(R.id.id_order_pic);
        Utils.setViewAspectRatioByHeight(mOrderPicImageView, 3f, 4f);
        mTextOrderName = (TextView) findViewById(R.id.text_order_name);
        mTextCourseCount = (TextView) findViewById(R.id.text_course_count);
        mTextQuestionCount = (TextView) findViewById(R.id.text_question_count);
        mTextFinishDate = (TextView) findViewById(R.id.text_finish_date);
        mTextTeachers = (TextView) findViewById(R.id.text_teachers);
        mTextPrice = (TextView) findViewById(R.id.tv_price);
        mTextVouchersCount = (TextView) findViewById(R.id.text_vouchers_count);
        View viewVouchers = findViewById(R.id.item_vouchers);
        mTextStoreName = (TextView) findViewById(R.id.text_store_name);
        // Tapping the voucher row calls showVoucherSelector through mListener.
        viewVouchers.setOnClickListener(mListener);
    }

    /**
     * 初始化优惠券列表弹窗
     */
    @SuppressLint("InflateParams")
    private void initPopupWindow() {
        // Inflated with no parent, so the popup size is set explicitly in the constructor below.
        View popupWindowView = getLayoutInflater().inflate(R.layout.popup_window_vouchers_order, null, false);
        // Full-screen and focusable, so the popup takes input until dismissed.
        mPopupWindow = new PopupWindow(popupWindowView,
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, true);
        mPopupWindow.setAnimationStyle(R.style.AnimationFade);
        //	自定义view添加触摸事件
        popupWindowView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A touch that reaches the root view closes the popup; returning false leaves the
                // event unconsumed.
                if (popupWindowView != null && popupWindowView.isShown()) {
                    mPopupWindow.dismiss();
                }

                return false;
            }

        });
        //	添加pop窗口关闭事件
        mPopupWindow.setOnDismissListener(() -> {
            // Undoes the 0.6 dimming applied in getPopupWindow whenever the popup closes.
            WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
            lp.alpha = 1f;
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            getActivity().getWindow().setAttributes(lp);
        });
        //	实例化一个透明的ColorDrawable
        ColorDrawable dw = new ColorDrawable(0);
        //	设置弹出窗体的背景
        mPopupWindow.setBackgroundDrawable(dw);
        //  优惠券列表
        ListView listView = (ListView) popupWindowView.findViewById(R.id.list_vouchers);
        //  Footer
        final View footView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.footer_vouchers_order, null, false);
        // The "no voucher" footer clears the selection and drops the popup, so the next open
        // builds a new one with a fresh adapter and no checked row.
        footView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // hide window
                mVouchersInfo = "";
                mTextVouchersCount.setText(R.string.str_not_use_the_vouchers);
                mPopupWindow.dismiss();
                mPopupWindow = null;
            }
        });
        //  添加完不用的优惠券后，add Footer
        listView.addFooterView(footView);
        // The adapter's selection state lives as long as this popup instance.
        final VouchersAdapter adapter = new VouchersAdapter(getActivity(), mOrder.getVoucherList());
        listView.setAdapter(adapter);
        //  关闭
        Button button = (Button) popupWindowView.findViewById(R.id.btn_close);
        button.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Only hides the popup; it is kept, so reopening shows the same list with the same
                // checked row.
                mPopupWindow.dismiss();
            }
        });
    }

    /**
     * 获取弹窗View
     */
    private void getPopupWindow() {
        // Dims the activity window to 0.6 alpha while the popup is shown; the dismiss listener
        // sets it back to 1.
        WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
        lp.alpha = 0.6f;
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getActivity().getWindow().setAttributes(lp);
        // An existing popup is dismissed and reused instead of being rebuilt.
        if (null != mPopupWindow) {
            mPopupWindow.dismiss();
        } else initPopupWindow();
    }

    /**
     * 优惠券列表适配器
     */
    class VouchersAdapter extends BaseAdapter {
        /**
         * Used only to inflate row layouts.
         */
        final Context mContext;
        List<VouchersOrder.VoucherListEntity> mData = new ArrayList<>();
        /**
         * Maps each row position, as a string, to whether that row is checked; at most one entry
         * is true after a click.
         */
        final HashMap<String, Boolean> mStates = new HashMap<>();

        VouchersAdapter(Context context, List<VouchersOrder.VoucherListEntity> data) {
            this.mContext = context;
            this.mData = data;
        }

        @Override
        public int getCount() {
            // Count comes straight from the list passed in, with no null fallback.
            return mData.size();
        }

        @Override
        public Object getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as its id.
            return position;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Captured by the click lambda below, so each row writes its own voucher.
            final VouchersOrder.VoucherListEntity voucher = mData.get(position);
            ViewHolder holder;
            //判断是否已经存在缓存
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_vouchers_order, null);
                holder.mVoucher = (TextView) convertView.findViewById(R.id.tv_vouchers);
                //  是否过期
                holder.mTag = (TextView) convertView.findViewById(R.id.tv_tag_expire);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.mVoucher.setText(voucher.getDescription());
            //  优惠券过期处理
            holder.mTag.setVisibility(voucher.getIsExpired() == 1?
                    View.VISIBLE : View.GONE);
            //  选择
            holder.mRadioButton = (RadioButton) convertView.findViewById(R.id.radio_button_check);
            // The radio button takes no clicks itself, so taps reach the row and the check state
            // comes only from mStates.
            holder.mRadioButton.setClickable(false);
            //  listView item click
            convertView.setOnClickListener(v -> {
                // Clears every known entry before marking this position, which keeps a single
                // selection; notifyDataSetChanged then redraws all rows from mStates.
                for (String key : mStates.keySet()) {
                    mStates.put(key, false);
                }
                mStates.put(String.valueOf(position), true);
                notifyDataSetChanged();
                //  优惠券id|所绑定课程id|优惠券面额

                String vouchersTId = voucher.getVoucherTId();
                String goodsId = voucher.getGoodsId();
                String price = voucher.getVoucherPrice();
                // With tid 7, goods 42 and price 500 this gives "7|42|500"; the row description
                // replaces the voucher count text.
                mVouchersInfo = String.format("%s|%s|%s", vouchersTId, goodsId, price);
                mTextVouchersCount.setText(voucher.getDescription());
            });

            // A position with no entry is recorded as false, so only the clicked row's true entry
            // checks its radio button.
            boolean res = true;
            if (mStates.get(String.valueOf(position)) == null
                    || !mStates.get(String.valueOf(position))) {
                res = false;
                mStates.put(String.valueOf(position), false);
            }

            holder.mRadioButton.setChecked(res);
            return convertView;
        }

    }
    /**
     * Stored as each row view's tag so recycled views skip the view lookups; mRadioButton is
     * looked up again on every bind.
     */
    class ViewHolder {
        /**
         * 优惠券
         */
        TextView mVoucher;

        /**
         * 是否过期
         */
        TextView mTag;

        /**
         * 单选按钮
         */
        RadioButton mRadioButton;
    }

    /**
     * Carries the error state and payment info from the submit task's background step to
     * onPostExecute.
     */
    class Result {
        ErrorHandler mError;

        PaymentInfo mPaymentInfo;
    }
}
