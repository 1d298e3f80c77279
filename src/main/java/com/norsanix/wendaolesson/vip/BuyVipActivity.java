/*
 * Hosts the VIP purchase screen. It reuses or adds a VipFragment in vip_content, binds a new
 * VipPresenter to it, and closes on the close button. The "from" extra records whether the
 * purchase began from a course or from home, and onActivityResult branches on it. On RESULT_OK
 * from a course, it reloads the user's VIP info, stores it on the global user and finishes. From
 * home, it opens VipActivity and finishes. Any other result shows a purchase-error toast.
 */
package com.norsanix.wendaolesson.vip;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.norsanix.wendaolesson.CourseApplication;
import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.activities.AbsToolbarActivity;
import com.norsanix.wendaolesson.model.ErrorHandler;
import com.norsanix.wendaolesson.model.Global;
import com.norsanix.wendaolesson.model.Parser;
import com.norsanix.wendaolesson.model.VipMyInfo;
import com.norsanix.wendaolesson.task.AsyncTask;
import com.norsanix.wendaolesson.utils.ActivityUtils;
import com.norsanix.wendaolesson.utils.Utils;
import com.norsanix.wendaolesson.views.OnSingleClickListener;

import java.util.concurrent.Executors;

public class BuyVipActivity extends AbsToolbarActivity {


    /**
     * Values for the "from" extra; a missing extra falls back to FROM_HOME.
     */
    public static final int FROM_COURSE = 0;
    public static final int FROM_HOME = 1;
    private VipPresenter mVipPresenter;
    private int mFrom = FROM_HOME;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy_vip);
        if (null != getIntent()) {
            mFrom = getIntent().getIntExtra("from", FROM_HOME);
        }
        // After re-creation the fragment manager may already hold the fragment, so it is looked up
        // before a new one is added.
        VipFragment vipFragment = (VipFragment)
                getSupportFragmentManager().findFragmentById(R.id.vip_content);
        if (vipFragment == null) {
            // Create the fragment
            vipFragment = new VipFragment();
            ActivityUtils.addFragmentToActivity(
                    getSupportFragmentManager(), vipFragment, R.id.vip_content);
        }
        // Presenter and fragment are linked both ways here. VipFragment calls mPresenter.start()
        // in onResume, so this binding has to be in place before the fragment resumes.
        mVipPresenter = new VipPresenter(vipFragment);
        vipFragment.setPresenter(mVipPresenter);

        ImageButton btnClose = (ImageButton) findViewById(R.id.image_button_close_recharge);
        btnClose.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // VipFragment starts the payment screen through this activity's startActivityForResult, so
        // its result arrives here; only resultCode is checked.
        switch (resultCode) {
            case RESULT_OK:
                if (mFrom == FROM_COURSE) {
                    // The fresh VIP info is fetched on a new single-thread executor. onPostExecute
                    // stores it on the global user and only then finishes, so the returning course
                    // screen can read the updated status.
                    new AsyncTask<Void, Void, VipMyInfo>() {
                        @Override
                        protected VipMyInfo doInBackground(Void params) {

                            return Parser.parseVipMyInfo(ErrorHandler.getDefault());
                        }

                        @Override
                        protected void onPostExecute(VipMyInfo results) {
                            super.onPostExecute(results);
                            Global.getInstance().getUser().setVipInfo(results);
                            finish();
                        }
                    }.execute(Executors.newSingleThreadExecutor(),null);
                } else {
                    startActivity(new Intent(this,VipActivity.class));
                    finish();
                }
                break;
            default:
                Utils.toast(this, CourseApplication.getContext().getString(R.string.str_vip_buy_error));
                break;
        }
    }
}
