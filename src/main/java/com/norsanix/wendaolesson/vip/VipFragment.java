/*
 * Shows the VIP plan list and the chosen plan's price, plus a header with name, end date and days
 * left when the user qualifies, and starts payment. It starts the presenter in onResume and
 * expects plans through showVipContent and member info through showMyVipInfo. The header is always
 * drawn from Global's user. A list tap updates the selected id, price and description, and the
 * order button passes the id to submitOrder. turnOrderPage opens the payment screen through the
 * host activity.
 */
package com.norsanix.wendaolesson.vip;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.internal.$Gson$Preconditions;
import com.norsanix.wendaolesson.CourseApplication;
import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.fragment.AbsBaseFragment;
import com.norsanix.wendaolesson.model.Global;
import com.norsanix.wendaolesson.model.PaymentInfo;
import com.norsanix.wendaolesson.model.VipMyInfo;
import com.norsanix.wendaolesson.model.VipPriceInfo;
import com.norsanix.wendaolesson.utils.Utils;
import com.norsanix.wendaolesson.views.OnSingleClickListener;
import com.norsanix.wendaolesson.views.VipListAdapter;
import com.norsanix.wendaolesson.wxapi.WXPayEntryActivity;

import java.util.ArrayList;

/**
 * VipFragment
 */

public class VipFragment extends AbsBaseFragment implements VipContract.View {
    private VipContract.Presenter mPresenter;
    private TextView mTvPayAmount;
    private TextView mTvUserName;
    private TextView mTvValidDate;
    private TextView mTvValidDays;
    private VipListAdapter mListAdapter;
    private ListView mListVip;
    private Context mContext;
    private Button mShowOrderButton;
    /**
     * Id of the chosen plan; while it is null or empty, the order button only shows a toast.
     */
    private String mVipId;
    private View mView;
    /**
     * Default order name, read from the application context when the fragment object is built. An
     * item tap replaces it with that plan's description.
     */
    private String mVipDescription = CourseApplication.getContext().getString(R.string.str_pay_vip);
    private VipPriceInfo mPriceInfo;
    /**
     * Index of the selected plan. showVipContent reuses it, so it must stay within the size of any
     * reloaded list.
     */
    private int mCurrentSelectPosition = 0;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created with an empty list before any view exists, so onViewCreated can attach it and
        // showVipContent can fill it later.
        mListAdapter = new VipListAdapter(new ArrayList<VipPriceInfo.DataEntity>(0), mContext);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_vip, container, false);

        mShowOrderButton = (Button) root.findViewById(R.id.btn_show_order);

        return root;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mView = view;
        mTvPayAmount = (TextView) view.findViewById(R.id.tv_vip_set_cost);
        mTvUserName = (TextView) view.findViewById(R.id.tv_vip_name);
        mTvValidDate = (TextView) view.findViewById(R.id.tv_vip_valid_date);
        mTvValidDays = (TextView) view.findViewById(R.id.tv_vip_remain_days);

        mListVip = (ListView) view.findViewById(R.id.list_vip_set);
        mListVip.setAdapter(mListAdapter);
        mListVip.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                // Before the plan list has arrived, a tap only moves the highlight; the id and
                // price stay unchanged.
                if (null != mPriceInfo){
                    VipPriceInfo.DataEntity data = mPriceInfo.getData().get(position);
                    mVipId = data.getId();
                    mTvPayAmount.setText(data.getPrice());
                    mVipDescription = data.getDescription();
                }
                mListAdapter.setItemSelected(position);
                mCurrentSelectPosition = position;
            }
        });

        mListAdapter.setItemBackColorType(1);
        setHeadView();

        // Highlights the first row to match mCurrentSelectPosition's starting value of 0.
        mListAdapter.setItemSelected(0);

        mShowOrderButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Blocks ordering until showVipContent or an item tap has set an id.
                if (mVipId == null || "".equals(mVipId)) {
                    Utils.toast(getActivity(), "请先选择套餐类型");
                } else {
                    mPresenter.submitOrder(mVipId);
                }
            }
        });
    }

    @SuppressLint("SetTextI18n")
    private void setHeadView() {
        // Conditions are evaluated left to right, so the getVipInfo chain is reached only after
        // isLogin returns true. The header shows only when the VIP data is non-null and isLost()
        // returns true; otherwise it is hidden and the list uses colour type 1.
        if (Global.getInstance().isLogin() && Global.getInstance().getUser().getVipInfo().getData() != null
                && Global.getInstance().getUser().getVipInfo().getData().isLost()) {
            mTvUserName.setText(Global.getInstance().getUser().mName);
            mTvValidDate.setText(Global.getInstance().getUser().getVipInfo().getData().getValidEndTime());
            mTvValidDays.setText(Integer.toString(Global.getInstance().getUser().getVipInfo().getData().getDistanceCurrentDay()));
            mListAdapter.setItemBackColorType(0);
            mShowOrderButton.setText(R.string.str_renew);
            mView.findViewById(R.id.layout_vip_head).setVisibility(View.VISIBLE);
            // The avatar is the bundled default square image, rounded through
            // Utils.getRoundedBitmap.
            Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.course_default_square);
            ImageView imgUser = (ImageView) mView.findViewById(R.id.img_vip_icon);
            imgUser.setImageBitmap(Utils.getRoundedBitmap(bitmap));
        } else {
            ((TextView) mView.findViewById(R.id.tv_vip_set_head)).setGravity(Gravity.CENTER);
            mView.findViewById(R.id.layout_vip_head).setVisibility(View.GONE);
            mListAdapter.setItemBackColorType(1);
        }

    }

    @Override
    public void setPresenter(VipContract.Presenter presenter) {
        // A null presenter fails here, at binding time, rather than later in onResume.
        mPresenter = $Gson$Preconditions.checkNotNull(presenter);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so coming back from the payment screen starts the presenter again.
        mPresenter.start();
    }

    @Override
    public void showVipContent(VipPriceInfo vipPriceInfo) {
        mPriceInfo = vipPriceInfo;
        mListAdapter.setData(vipPriceInfo);
        // Price and id come from the entry at mCurrentSelectPosition, so a reload keeps the last
        // tapped plan. For example, with position 2 the third plan's price is shown and its id
        // becomes the order id.
        mTvPayAmount.setText(vipPriceInfo.getData().get(mCurrentSelectPosition).getPrice());
        mVipId = vipPriceInfo.getData().get(mCurrentSelectPosition).getId();
    }

    @Override
    public void turnOrderPage(PaymentInfo paymentInfo) {
        Intent intent = new Intent(getActivity(), WXPayEntryActivity.class);
        intent.putExtra("payment_info", paymentInfo);
        intent.putExtra("name", mVipDescription);
        intent.putExtra("vip_type_name", WXPayEntryActivity.ORDER_TYPE_VIP);
        // Started on the activity rather than the fragment, so the result, with request code 0,
        // goes to the host activity's onActivityResult.
        getActivity().startActivityForResult(intent, 0);
    }

    @Override
    public boolean isActive() {
        // True only while the fragment is added to an activity.
        return isAdded();
    }

    @Override
    public void showMyVipInfo(VipMyInfo vipMyInfo) {
        // Stores the info on the global user first, because setHeadView reads from Global rather
        // than from this argument.
        Global.getInstance().getUser().setVipInfo(vipMyInfo);
        setHeadView();
    }
}
