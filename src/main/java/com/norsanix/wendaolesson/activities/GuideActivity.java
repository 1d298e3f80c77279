/*
 * Entry screen that shows the first-launch guide or forwards to the splash screen, and also serves
 * as the target for closing the app. onCreate colors the status bar on Lollipop and later, starts
 * the push SDK, then checks the first-launch preference. finishApp sends an intent with EXTRA_EXIT
 * set back to this activity and clears the global user. When that intent reaches onNewIntent, the
 * activity finishes.
 */
package com.norsanix.wendaolesson.activities;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;

import com.igexin.sdk.PushManager;
import com.norsanix.wendaolesson.CourseApplication;
import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.fragment.GuideFragment;
import com.norsanix.wendaolesson.model.Global;
import com.norsanix.wendaolesson.utils.Logger;
import com.norsanix.wendaolesson.utils.Preferences;
import com.norsanix.wendaolesson.utils.Utils;

public class GuideActivity extends AbsBaseActivity {
    /**
     * The extra key is written by finishApp and read by onNewIntent, so both must use this
     * constant.
     */
    public static final String EXTRA_EXIT = "exist";

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            // The flag defaults to false, so intents without the extra leave the activity open.
            boolean isExit = intent.getBooleanExtra(EXTRA_EXIT, false);
            if (isExit) {
                finish();
            }
        }
    }

    public static void finishApp(Context context) {
        Intent intent = new Intent(context, GuideActivity.class);
        intent.putExtra(EXTRA_EXIT, true);
        context.startActivity(intent);
        // startActivity returns before the intent is handled, so the user is cleared before
        // onNewIntent runs.
        Global.getInstance().setUser(null);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_base);
        Logger.i("zxxtag", "app instance:" + CourseApplication.sAppInstance.toString());

        // setStatusBarColor exists only from API 21, hence the version check; TargetApi only
        // silences the lint warning.
        if (Utils.hasLollipop()) {
            getWindow().setStatusBarColor(ContextCompat.getColor(CourseApplication.getContext(), android.R.color.black));
        }

        // The application context is passed so the push SDK holds no reference to this activity.
        PushManager.getInstance().initialize(this.getApplicationContext());

        boolean isFirstLaunch = Preferences.getFirstLaunch();
        // This activity is not finished on either path, so it stays below the splash screen and
        // can still receive the EXTRA_EXIT intent.
        if (isFirstLaunch) {
            // 引导页
            Fragment fragment = new GuideFragment();
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.content, fragment);
            ft.commit();
        } else {
            startActivity(new Intent(this, SplashActivity.class));
        }
    }
}
