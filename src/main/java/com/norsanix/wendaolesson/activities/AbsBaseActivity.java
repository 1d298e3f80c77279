package com.norsanix.wendaolesson.activities;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;

import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.utils.Utils;

/**
 * Base of every screen: network check, and the optional press-back-twice-to-exit.
 */
public abstract class AbsBaseActivity extends FragmentActivity {

    /**
     * A second back press within this many milliseconds exits the app.
     */
    private static final long DOUBLE_BACK_INTERVAL = 2000;

    private long mLastBackTime = 0;

    public Activity getActivity() {
        return this;
    }

    /**
     * True when there is an active, connected network.
     */
    public boolean isNetworkConnected() {
        ConnectivityManager manager =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Screens that return true exit the app on two back presses in a row instead of closing.
     */
    protected boolean isDoubleBackExit() {
        return false;
    }

    /**
     * With double-back exit on, the first press only shows a hint. A second press within
     * DOUBLE_BACK_INTERVAL exits through GuideActivity.finishApp.
     */
    @Override
    public void onBackPressed() {
        if (isDoubleBackExit()) {
            long now = SystemClock.uptimeMillis();
            if (mLastBackTime != 0 && now - mLastBackTime < DOUBLE_BACK_INTERVAL) {
                mLastBackTime = 0;
                GuideActivity.finishApp(this);
            } else {
                mLastBackTime = now;
                Utils.toast(this, getString(R.string.str_press_again_to_exit));
            }
            return;
        }
        super.onBackPressed();
    }
}
