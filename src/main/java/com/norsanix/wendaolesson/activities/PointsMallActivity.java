/*
 * Runs the points mall: a header image, a PagerTabs strip and a two-page ViewPager with the
 * vouchers page at index 0 and the gifts page at index 1. The vouchers page supplies the header
 * picture through onPictureGet. Exchanging a voucher moves through three dialog fragments kept as
 * fields and shown under tags: the edit dialog "get", the progress dialog "progress" and the
 * result dialog "result". onCallback steps through the edit dialog's states and marks an exchanged
 * voucher in the vouchers page, and onResultCallback handles the result dialog's buttons by
 * opening a course or school page. The first tab comes from the launching intent.
 */
package com.norsanix.wendaolesson.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.fragment.MyVouchersDialogFragment;
import com.norsanix.wendaolesson.fragment.MyVouchersEditDialogFragment;
import com.norsanix.wendaolesson.fragment.PointsMallGiftFragment;
import com.norsanix.wendaolesson.fragment.PointsMallVouchersFragment;
import com.norsanix.wendaolesson.fragment.ProgressFragment;
import com.norsanix.wendaolesson.model.ServerInfo;
import com.norsanix.wendaolesson.model.VouchersReceive;
import com.norsanix.wendaolesson.utils.Utils;
import com.norsanix.wendaolesson.views.PagerTabs;

import java.util.List;

/**
 * 积分商城
 *
 */
public class PointsMallActivity extends AbsToolbarActivity
        implements PointsMallVouchersFragment.OnPictureGetListener,
        MyVouchersEditDialogFragment.VouchersEditDialogCallback,
        MyVouchersDialogFragment.DialogResultCallback{

    /**
     * Shared with the adapter: getItem serves these entries and instantiateItem overwrites them
     * with the fragments actually attached, so the casts in onCallback reach the live vouchers
     * page.
     */
    private final Fragment[] mFragments = new Fragment[2];
    private FragmentManager mManager = null;

    private ViewPager mPager;
    private int mTabSelect = 0;

    /**
     * One instance of each dialog is reused; the dismiss helpers first look up the tagged fragment
     * in the manager, which after recreation may not be these fields.
     */
    private final MyVouchersDialogFragment mResultDialog = new MyVouchersDialogFragment();
    private final ProgressFragment mProgress = new ProgressFragment();
    private final MyVouchersEditDialogFragment mVouchersEditDialogFragment = new MyVouchersEditDialogFragment();

    private ImageView mTitleImage;

    /**
     * 启动积分商城
     */
    public static void start(final Context context, int selectNumber) {
        Intent intent = new Intent();
        // selectNumber is the tab to show first, where 0 is vouchers and 1 is gifts.
        intent.putExtra("points_mall_tab_select_number", selectNumber);
        intent.setClass(context, PointsMallActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_points_mall_new);
        setTitleBarView(R.layout.action_bar_title);

        // The header's proportions are set from its width with the ratio 11.1 to 5.0.
        Utils.setViewAspectRatioByWidth(findViewById(R.id.header_mall), 11.1f, 5.0f);

        Intent intent = getIntent();
        if (intent != null) {
            mTabSelect = intent.getIntExtra("points_mall_tab_select_number", 0);
        }
        mManager = getSupportFragmentManager();
        initViews();
    }

    private void initViews() {
        mTitleImage = (ImageView) findViewById(R.id.header_mall).findViewById(R.id.image_background);
        PagerTabs segment = (PagerTabs) findViewById(R.id.tabs_mall);
        // The lambda reads mPager when a tab changes, which happens after the next line assigns
        // it, including the setSelectedIndex call below.
        segment.setOnSegmentChangedListener((tabs, selectedIndex) -> mPager.setCurrentItem(selectedIndex));
        mPager = (ViewPager) findViewById(R.id.pager_mall);
        // A limit of 2 keeps both pages alive, so neither fragment in mFragments is torn down
        // while switching tabs.
        mPager.setOffscreenPageLimit(mFragments.length);
        mPager.setAdapter(new Adapter(mManager));
        segment.setViewPager(mPager);
        segment.setSelectedIndex(mTabSelect);
        // getItem returns whatever the array holds when the pager asks for a page, so these
        // entries must be in place before pages are created.
        mFragments[0] = PointsMallVouchersFragment.newInstance();
        mFragments[1] = PointsMallGiftFragment.newInstance();
    }

    @Override
    public void onPictureGet(String picUrl) {
        // The header loads ServerInfo.sAdvertiseBase plus picUrl, shows course_default until it
        // arrives, and skips the memory cache.
        Glide.with(getApplicationContext())
                .load(ServerInfo.sAdvertiseBase + picUrl)
                .placeholder(R.drawable.course_default)
                .crossFade()
                .skipMemoryCache(true)
                .into(mTitleImage);
    }

    @Override
    public void onCallback(int dialogState, int costPoints, int currentPoints, String toId) {
        // The edit dialog reports its stage here. Cancel closes it, OK shows progress while the
        // request runs, failure closes both and toasts the text passed in toId, and the success
        // and not-enough cases close both and show the result dialog.
        switch (dialogState) {
            case MyVouchersEditDialogFragment.DIALOG_CANCEL:
                dismissEditDialog();
                break;
            case MyVouchersEditDialogFragment.DIALOG_OK:
                showProgressDialog(getString(R.string.str_getting_vouchers));
                break;
            case MyVouchersEditDialogFragment.DIALOG_RESULT_FAIL:
                dismissProgressDialog();
                dismissEditDialog();
                Utils.toast(getActivity(), toId);
                break;
            case MyVouchersEditDialogFragment.DIALOG_RESULT_SUCCESS:
                dismissProgressDialog();
                dismissEditDialog();
                showResultDialog(true, costPoints, currentPoints,
                        MyVouchersDialogFragment.DIALOG_FROM_VOUCHER,
                        toId, getString(R.string.str_continue_to_change), getString(R.string.str_immediate_use));

                // The voucher at the vouchers page's current view position is marked exchanged;
                // with pos 3 the fourth item gets isExchange 1 and the list is pushed back through
                // changeData.
                int pos = ((PointsMallVouchersFragment) mFragments[0]).getViewPosition();
                List<VouchersReceive> data = ((PointsMallVouchersFragment) mFragments[0]).getData();
                VouchersReceive vouchersReceive = data.get(pos);
                vouchersReceive.setIsExchange(1);
                data.set(pos, vouchersReceive);
                ((PointsMallVouchersFragment) mFragments[0]).changeData(data);
                break;
            case MyVouchersEditDialogFragment.DIALOG_RESULT_NOT_ENOUGH:
                dismissProgressDialog();
                dismissEditDialog();
                // Not enough points shows a failed result with cancel and confirm buttons, leaving
                // the voucher unchanged.
                showResultDialog(false, costPoints, currentPoints,
                        MyVouchersDialogFragment.DIALOG_FROM_VOUCHER,
                        toId, getString(R.string.str_cancel), getString(R.string.str_confirm));
                break;
            default:
                break;
        }
    }

    @Override
    public void onResultCallback(int dialogState, int from, String toId) {
        switch (dialogState) {
            case MyVouchersDialogFragment.DIALOG_CANCEL:
                dismissResultDialog();
                break;
            case MyVouchersDialogFragment.DIALOG_OK:
                // 立即使用
                if (from == MyVouchersDialogFragment.DIALOG_FROM_GIFT) {
                    Intent intent = new Intent();
                    intent.putExtra("course_id", toId);
                    intent.setClass(this, CourseDetailActivity.class);
                    startActivity(intent);
                } else {
                    SchoolActivity.start(this, toId);
                }
                dismissResultDialog();
                break;
            case MyVouchersDialogFragment.DIALOG_UNSUCCESS:
                // 继续兑换
                dismissResultDialog();
                break;
            default:
                dismissResultDialog();
                break;
        }
    }

    /**
     * Plain holder with public fields for the mall's advertise picture, voucher count and voucher
     * list.
     */
    public static class PointsMallHome {
        public String mAdvertisePicture;
        public int mVouchersCount;
        public List<VouchersReceive> mVouchersList;
    }

    // 积分商城显示结果对话框
    public void showResultDialog(boolean isSuccess, String message, int from, String cancel, String ok) {
        mResultDialog.setResult(isSuccess, message, from, cancel, ok);
        // setResult always updates the dialog's content, but show is only called when the fragment
        // is not already added, so a visible dialog is refreshed instead of shown twice.
        if (!mResultDialog.isAdded()) {
            mResultDialog.show(getSupportFragmentManager(), "result");
        }
    }

    public void showResultDialog(boolean isSuccess, int cost, int current, int from, String toId, String cancel, String ok) {
        mResultDialog.setResult(isSuccess, cost, current, from, toId, cancel, ok);
        if (!mResultDialog.isAdded()) {
            mResultDialog.show(getSupportFragmentManager(), "result");
        }
    }

    // 隐藏结果对话框
    private void dismissResultDialog() {
        MyVouchersDialogFragment dialog = (MyVouchersDialogFragment) getSupportFragmentManager().findFragmentByTag("result");
        (dialog != null ? dialog : mResultDialog).dismiss();
    }

    // 显示优惠券兑换请求等待进度
    public void showProgressDialog(String msg) {
        mProgress.setMessage(msg);
        // Shown under the "progress" tag so dismissProgressDialog can find it after recreation.
        mProgress.show(getSupportFragmentManager(), "progress");
    }

    // 隐藏兑换请求等待进度
    public void dismissProgressDialog() {
        ProgressFragment progress = (ProgressFragment) getSupportFragmentManager().findFragmentByTag("progress");
        (progress != null ? progress : mProgress).dismiss();
    }

    // 显示优惠券请求对话框
    public void showEditDialog(String vouchersId, String toId) {
        mVouchersEditDialogFragment.setData(vouchersId, toId);
        // Shown under the "get" tag, which dismissEditDialog looks up.
        mVouchersEditDialogFragment.show(getSupportFragmentManager(), "get");
    }

    private void dismissEditDialog() {
        MyVouchersEditDialogFragment dialog = (MyVouchersEditDialogFragment) getSupportFragmentManager().findFragmentByTag("get");
        (dialog != null ? dialog : mVouchersEditDialogFragment).dismiss();
    }

    // 积分商城fragment分类
    private class Adapter extends FragmentStatePagerAdapter {
        String[] mTitle = null;
        Adapter(FragmentManager fm) {
            super(fm);
            // Titles come from a string array indexed by page position, so it needs at least two
            // entries.
            mTitle = getResources().getStringArray(R.array.array_points_mall_category);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTitle[position];
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments[position];
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            // Recording the attached fragment keeps mFragments pointing at the instances the pager
            // restored rather than the ones created in initViews.
            mFragments[position] = fragment;
            return fragment;
        }

        @Override
        public int getCount() {
            // The page count is fixed at the array length, 2.
            return mFragments.length;
        }
    }
}
