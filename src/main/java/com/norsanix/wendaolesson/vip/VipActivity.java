/*
 * Shows the user's VIP screen with a title bar, wiring VipFragment and VipPresenter the same way
 * as the purchase screen. A RESULT_OK from a child activity does nothing here; any other result
 * code shows the purchase-error toast.
 */
package com.norsanix.wendaolesson.vip;

import android.content.Intent;
import android.os.Bundle;

import com.norsanix.wendaolesson.CourseApplication;
import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.activities.AbsToolbarActivity;
import com.norsanix.wendaolesson.utils.ActivityUtils;
import com.norsanix.wendaolesson.utils.Utils;

/**
 * VipActivity 我的VIP
 *
 */

public class VipActivity extends AbsToolbarActivity {

    private VipPresenter mVipPresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vip);
        setTitleBarView(R.layout.action_bar_title);
        // Set up the VIP View.
        VipFragment vipFragment = (VipFragment)
                getSupportFragmentManager().findFragmentById(R.id.vip_content);
        // Looking the fragment up first keeps one restored after re-creation instead of adding a
        // second.
        if (vipFragment == null) {
            // Create the fragment
            vipFragment = new VipFragment();
            ActivityUtils.addFragmentToActivity(
                    getSupportFragmentManager(), vipFragment, R.id.vip_content);
        }
        // Must be bound before the fragment's onResume, which calls start on the presenter.
        mVipPresenter = new VipPresenter(vipFragment);
        vipFragment.setPresenter(mVipPresenter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (resultCode) {

            case RESULT_OK:

                break;
            default:
                Utils.toast(this, CourseApplication.getContext().getString(R.string.str_vip_buy_error));
                break;
        }
    }

}
