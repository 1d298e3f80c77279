/*
 * Shows the details of one order. It takes an order id from its arguments or saved state, shows a
 * loading dialog and fetches and parses the order on a background executor. It then fills the
 * toolbar, merchant, course list, timestamp and operation-history sections from the result.
 * onViewCreated starts the work, and onPostExecute hands the parsed OrderDetail to updateDetail,
 * which builds course cards with createItemView and createDivider and operation rows with
 * updateOperationList. On tablets the course list is laid out in three-column rows, and elsewhere
 * as a vertical list with dividers.
 */
package com.norsanix.wendaolesson.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.annotations.SerializedName;
import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.activities.CourseDetailActivity;
import com.norsanix.wendaolesson.model.CourseInfo;
import com.norsanix.wendaolesson.model.CourseInfoInstance;
import com.norsanix.wendaolesson.model.ErrorHandler;
import com.norsanix.wendaolesson.model.Global;
import com.norsanix.wendaolesson.model.OrderInfo;
import com.norsanix.wendaolesson.model.Parser;
import com.norsanix.wendaolesson.model.Producer;
import com.norsanix.wendaolesson.model.ServerInfo;
import com.norsanix.wendaolesson.task.AsyncTask;
import com.norsanix.wendaolesson.utils.Logger;
import com.norsanix.wendaolesson.utils.Utils;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;

public class OrderDetailFragment extends AbsBaseFragment {

    /**
     * Bundle key used both for the construction argument and for the saved instance state, so both
     * paths read the same slot.
     */
    public static final String KEY_ORDER_ID = "order_id";

    /**
     * Margin applied on all four sides of each tablet grid cell; it is passed to LayoutParams as
     * raw pixels.
     */
    private static final int BASE_ITEM_MARGIN = 10;
    /**
     * Text size of each operation-history row, applied in dip units.
     */
    private static final int SIZE_OPERATION_TEXT = 14;

    /**
     * toolbar
     */
    private TextView mTextOrderNum;
    private TextView mTextOrderTime;

    /**
     * 商家信息
     */
    private TextView mTextProducerName;
    private TextView mTextPhone;
    private TextView mTextLocation;
    private TextView mTextQQ;
    private TextView mTextWechat;

    /**
     * 课程列表
     */
    private LinearLayout mLayoutCourses;

    /**
     * 订单详情
     */
    private TextView mTextOrderTimeDetail;
    private TextView mTextPayTime;
    private TextView mTextFinishTime;
    private TextView mTextPaymentNum;

    /**
     * 订单流程操作信息
     */
    private LinearLayout mLayoutOperations;

    /**
     * Order to display; set in onViewCreated and read by the background fetch.
     */
    private String mOrderId;

    /**
     * Host activity captured in onAttach; it is the Context for every view built here at runtime
     * and for launching course details.
     */
    private Activity mActivity;
    /**
     * Loading dialog shown before the fetch and dismissed when the result arrives.
     */
    private ProgressFragment mProgress = new ProgressFragment();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = (Activity) context;
    }

    /**
     * Factory that stores the order id in the arguments bundle, where onViewCreated looks for it.
     */
    public static OrderDetailFragment newInstance(String orderId) {
        OrderDetailFragment odf = new OrderDetailFragment();
        Bundle args = new Bundle();
        args.putString(KEY_ORDER_ID, orderId);
        odf.setArguments(args);
        return odf;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Persists the current id so a recreated fragment reloads the same order.
        outState.putString(KEY_ORDER_ID, mOrderId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_order_detail, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The argument gives the initial id; a saved state, when present, overrides it.
        mOrderId = getArguments().getString(KEY_ORDER_ID);
        if (savedInstanceState != null) {
            mOrderId = savedInstanceState.getString(KEY_ORDER_ID);
        }
        // Views must be bound before the task can post results into them.
        findViews();
        mProgress.setMessage(getString(R.string.str_loading));
        mProgress.show(getFragmentManager(), "dialog");
        // A one-thread executor is created for each load; calling shutdown right after execute
        // refuses further submissions but lets already-submitted work finish.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        AsyncTask<Void, Void, OrderDetail> task = new AsyncTask<Void, Void, OrderDetail>() {

            @Override
            protected OrderDetail doInBackground(Void params) {
                // Runs off the main thread with the global session token and the default error
                // handler; its return value, possibly null, goes straight to onPostExecute.
                return Parser.parseOrderOrderDetail(Global.getInstance().getToken(), mOrderId,
                        ErrorHandler.getDefault());
            }

            @Override
            protected void onPostExecute(OrderDetail results) {
                super.onPostExecute(results);
                // The dialog is dismissed only if it is still attached, and state loss is allowed
                // because the result may arrive after the host has saved its state.
                if (mProgress.isAdded()) {
                    mProgress.dismissAllowingStateLoss();
                    Logger.d("TAG", mProgress.toString());
                }
                // Skips the UI update when the fragment has been detached in the meantime, since
                // getString and the views depend on it.
                if (isAdded()) {
                    updateDetail(results);
                }
            }
        };
        task.execute(executor, null);
        executor.shutdown();
    }

    /**
     * Looks up every target view once from the inflated layout; if the root view is missing it
     * does nothing and the fields stay null.
     */
    private void findViews() {
        if (getView() != null) {
            mTextOrderNum = (TextView) getView().findViewById(R.id.tv_order_number);
            mTextOrderTime = (TextView) getView().findViewById(R.id.tv_order_time);
            mTextProducerName = (TextView) getView().findViewById(R.id.tv_school_name);
            mTextPhone = (TextView) getView().findViewById(R.id.tv_phone);
            mTextLocation = (TextView) getView().findViewById(R.id.tv_location);
            mTextQQ = (TextView) getView().findViewById(R.id.tv_qq);
            mTextWechat = (TextView) getView().findViewById(R.id.tv_wechat);
            mLayoutCourses = (LinearLayout) getView().findViewById(R.id.layout_course_list);
            mTextOrderTimeDetail = (TextView) getView().findViewById(R.id.tv_order_time_detail);
            mTextPayTime = (TextView) getView().findViewById(R.id.tv_pay_time);
            mTextFinishTime = (TextView) getView().findViewById(R.id.tv_finish_time);
            mTextPaymentNum = (TextView) getView().findViewById(R.id.tv_payment_num);
            mLayoutOperations = (LinearLayout) getView().findViewById(R.id.layout_operation_list);
        }
    }

    /**
     * Fills each section on its own: a null detail changes nothing, and a null order info or
     * producer leaves that section untouched. The course list arrives as a JSON array string whose
     * entries are themselves strings, each decoded by CourseInfoInstance.
     */
    private void updateDetail(OrderDetail detail) {
        if (detail != null) {
            if (detail.mOrderInfo != null) {
                mTextOrderNum.setText(String.format(getString(R.string.str_order_number_param),
                        detail.mOrderInfo.orderNumber));
                mTextOrderTime.setText(String.format(getString(R.string.str_order_time_param),
                        detail.mOrderInfo.orderTime));
            }
            if (detail.mProducer != null) {
                mTextProducerName.setText(detail.mProducer.mName);
                mTextPhone.setText(detail.mProducer.mPhoneNumber);
                mTextLocation.setText(detail.mProducer.mAddress);
                mTextQQ.setText(detail.mProducer.mQQNumber);
                mTextWechat.setText(detail.mProducer.mWeichatNumber);
            }
            if (detail.mOrderInfo != null) {
                if (detail.mOrderInfo.courseList != null) {
                    try {
                        JSONArray array = new JSONArray(detail.mOrderInfo.courseList);
                        int count = array.length();
                        // Clears earlier cards so a repeated update does not duplicate courses.
                        mLayoutCourses.removeAllViews();
                        LinearLayout gridRow = null;
                        int index = 0;
                        for (int i = 0; i < count; ++i) {
                            CourseInfo course = CourseInfoInstance.fromGson(array.getString(i));
                            // Entries that fail to decode are skipped and take no grid cell.
                            if (course != null) {
                                // On tablets, courses fill three equal-weight FrameLayout cells
                                // per row, and index is the next free cell. With 5 courses, row
                                // one gets cells 0 to 2 and index reaching 3 resets it; row two
                                // gets courses 4 and 5, the last item closes it, and its third
                                // cell stays an empty frame.
                                if (Utils.isTablet(mActivity)) {
                                    if (gridRow == null) {
                                        gridRow = new LinearLayout(mActivity);
                                        LinearLayout.LayoutParams lpRow = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                        gridRow.setLayoutParams(lpRow);
                                        gridRow.setOrientation(LinearLayout.HORIZONTAL);
                                        // add sub layouts
                                        for (int j = 0; j < 3; ++j) {
                                            FrameLayout child = new FrameLayout(mActivity);
                                            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
                                            lp.weight = 1.0f;
                                            lp.leftMargin = BASE_ITEM_MARGIN;
                                            lp.rightMargin = BASE_ITEM_MARGIN;
                                            lp.topMargin = BASE_ITEM_MARGIN;
                                            lp.bottomMargin = BASE_ITEM_MARGIN;
                                            gridRow.addView(child, lp);
                                        }
                                        mLayoutCourses.addView(gridRow);
                                    }
                                    View view = createItemView(course);
                                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                                    ((FrameLayout) gridRow.getChildAt(index++)).addView(view, lp);
                                    if (index > 2 || i == count - 1) {
                                        // open a new row
                                        index = 0;
                                        gridRow = null;
                                    }
                                } else {
                                    // Outside tablets, each card is followed by a thin divider
                                    // line.
                                    View view = createItemView(course);
                                    mLayoutCourses.addView(view);
                                    View divider = createDivider();
                                    mLayoutCourses.addView(divider);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The three timestamps go through checkAndSetTime so invalid values show a
                // placeholder; the finish field shows boughtTime.
                checkAndSetTime(mTextOrderTimeDetail, detail.mOrderInfo.orderTime);
                checkAndSetTime(mTextPayTime, detail.mOrderInfo.payTime);
                checkAndSetTime(mTextFinishTime, detail.mOrderInfo.boughtTime);
                mTextPaymentNum.setText(detail.mOrderInfo.paymentNumber);
            }

            updateOperationList(detail);
        }
    }

    /**
     * Appends one styled text row per operation, formatted from its name, time and operation. It
     * does nothing for a null or empty list, or when no activity is attached.
     */
    private void updateOperationList(OrderDetail detail) {
        if (detail.mOperationList != null && detail.mOperationList.size() > 0) {
            for (OrderOperation op : detail.mOperationList) {
                if (mActivity != null) {
                    TextView text = new TextView(mActivity);
                    text.setTextColor(ContextCompat.getColor(mActivity, R.color.color_text_secondary));
                    text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, SIZE_OPERATION_TEXT);
                    text.setText(String.format(getString(R.string.str_operation_info), op.mName, op.mTime, op.mOperation));
                    mLayoutOperations.addView(text);
                }
            }
        }
    }

    /**
     * Shows the time string only when Utils.parseTime yields a positive value; otherwise it shows
     * "--".
     */
    private void checkAndSetTime(TextView view, String time) {
        if (Utils.parseTime(time) > 0) {
            view.setText(time);
        } else {
            view.setText("--");
        }
    }

    private View createDivider() {
        // Full-width line half a dip tall, converted to pixels through Utils.getDip.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.getDip(getResources(), 0.5f));
        View divider = new View(mActivity);
        divider.setBackgroundResource(R.color.color_text_tertiary);
        divider.setLayoutParams(lp);
        return divider;
    }

    @SuppressLint({"SetTextI18n", "DefaultLocale"})
    private View createItemView(final CourseInfo course) {
        View view = LayoutInflater.from(mActivity).inflate(R.layout.course_list_item, null);
        ImageView icon = (ImageView) view.findViewById(R.id.img_icon);
        TextView name = (TextView) view.findViewById(R.id.tv_name);
        TextView producer = (TextView) view.findViewById(R.id.tv_producer);
        TextView likeCount = (TextView) view.findViewById(R.id.tv_like_count);
        TextView price = (TextView) view.findViewById(R.id.tv_price);
        TextView publishInfo = (TextView) view.findViewById(R.id.text_publish_info);
        name.setText(course.name);
        producer.setText(course.producer);
        likeCount.setText(String.format(getString(R.string.str_collect_student_count), course.likeCount));
        // A positive price is divided by 100 and shown with two decimals, so 1990 becomes "19.90";
        // zero or a negative price shows the free label.
        price.setText(course.price > 0 ? String.format("%.2f", course.price / 100f) : getString(R.string.str_free));
        publishInfo.setText(String.format(getString(R.string.str_course_publish_info),
                course.lessonCount, course.publishCount, course.questionCount));
        Glide.with(mActivity.getApplicationContext()).load(ServerInfo.sCoursePictureBase + course.pictureId)
                .placeholder(R.drawable.course_default)
                .crossFade()
                .into(icon);
        // The id is the number of children the course list holds at this moment.
        view.setId(mLayoutCourses.getChildCount());
        view.setOnClickListener(v -> {
            // open the course detail page
            Intent intent = new Intent(mActivity, CourseDetailActivity.class);
            // The detail activity receives the course id under the "course_id" extra.
            intent.putExtra("course_id", course.courseId);
            mActivity.startActivity(intent);
        });
        view.setBackgroundResource(R.drawable.selectable_white);
        return view;
    }

    /**
     * Parsed result of an order detail request; each field maps a JSON key through Gson's
     * SerializedName and is null when the key is absent.
     */
    public static class OrderDetail {
        @SerializedName("producer")
        public Producer mProducer;
        @SerializedName("orderInfo")
        public OrderInfo mOrderInfo;
        @SerializedName("operationList")
        public List<OrderOperation> mOperationList;
    }

    /**
     * One entry of the order's operation history, rendered as a text row by updateOperationList.
     */
    public static class OrderOperation {
        @SerializedName("name")
        public String mName;
        @SerializedName("time")
        public String mTime;
        @SerializedName("operation")
        public String mOperation;
    }
}
