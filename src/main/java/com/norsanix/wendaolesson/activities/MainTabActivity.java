/*
 * Hosts the app's four main tabs in a MainTabHost. Each tab pairs an indicator view (icon plus
 * label) with a fragment class and a string key, all matched by index across mTabKeys, mTabNames,
 * mFragments and mTabIcons. onCreate builds the tabs, hands the fragment manager to the host,
 * recolours the status bar on tab changes, and opens the third tab when the activity is launched
 * with the login extra. The static sForceIndex lets other code request a tab, which onResume
 * selects once and then clears. Back presses and logout notifications go to the fragments found
 * under their tab keys.
 */
package com.norsanix.wendaolesson.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.norsanix.wendaolesson.CourseApplication;
import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.fragment.MoreFragment;
import com.norsanix.wendaolesson.fragment.RecommendFragment;
import com.norsanix.wendaolesson.fragment.SelectCourseFragment;
import com.norsanix.wendaolesson.fragment.UserFragment;
import com.norsanix.wendaolesson.utils.Logger;
import com.norsanix.wendaolesson.utils.Utils;
import com.norsanix.wendaolesson.views.MainTabHost;

public class MainTabActivity extends AbsBaseActivity implements
        MoreFragment.OnLogoutListener {
    private MainTabHost mTabHost = null;

    private FragmentManager mManager;

    private String[] mTabNames = null;

    private String[] mTabKeys = null;

    /**
     * Indexed together with mTabIcons and the string arrays loaded in onCreate; the loop there
     * runs to mTabKeys.length, so that resource array must not be longer than this one.
     */
    private final Class<?>[] mFragments = { RecommendFragment.class,
            SelectCourseFragment.class, UserFragment.class, MoreFragment.class };

    private final int[] mTabIcons = { R.drawable.sel_tab_recommand,
            R.drawable.sel_tab_course, R.drawable.sel_tab_user,
            R.drawable.sel_tab_more };

    /**
     * Value of the "from" intent extra that makes onCreate select tab index 2, the user tab.
     */
    public static final int FROM_LOGIN = 0;
    // to force to enter which tab
    public static int sForceIndex = -1;

    @Override
    protected void onResume() {
        Logger.d("TAG", "MainTabActivity onResume");
        super.onResume();
        // -1 means nothing is pending, and the reset after use makes a request apply to one resume
        // only; for example, setting it to 1 before coming back selects the second tab once, and
        // later resumes keep whatever tab is shown.
        if (sForceIndex != -1) {
            mTabHost.setCurrentTab(sForceIndex, true);
            sForceIndex = -1;
        }

    }

    @Override
    protected void onPause() {
        Logger.d("TAG", "MainTabActivity onPause");
        super.onPause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.d("TAG", "MainTabActivity onCreate");
        super.onCreate(savedInstanceState);
        this.mManager = getSupportFragmentManager();
        this.setContentView(R.layout.activity_main);
        this.mTabNames = this.getResources().getStringArray(
                R.array.array_tab_name);
        this.mTabKeys = this.getResources().getStringArray(
                R.array.array_tab_keys);
        this.mTabHost = (MainTabHost) this.findViewById(R.id.tabs);
        // On tablets the host is narrowed to 540 dip just before its first draw. The listener
        // removes itself so this runs only once, and returning false cancels that pass so the
        // frame is drawn again at the new width.
        if (Utils.isTablet(this)) {
            this.mTabHost.getViewTreeObserver().addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            ViewGroup.LayoutParams lp = mTabHost.getLayoutParams();
                            lp.width = Utils.getDip(
                                    MainTabActivity.this.getResources(), 540.0F);
                            mTabHost.setLayoutParams(lp);
                            mTabHost.getViewTreeObserver()
                                    .removeOnPreDrawListener(this);
                            return false;
                        }
                    });
        }
        // Tab i takes indicator i, fragment class i and key i; every tab is added before setup
        // receives the fragment manager.
        for (int i = 0; i < this.mTabKeys.length; i++) {
            this.mTabHost.addTab(this.getIndicator(i), this.mFragments[i],
                    this.mTabKeys[i], null);
        }
        this.mTabHost.setup(this.mManager);
        // Only on Lollipop and later: index 2 gets a fixed teal, and every other tab gets the
        // accent green resource.
        this.mTabHost.setOnTabChangedListener(index -> {
            if (Utils.hasLollipop()) {
                if (index == 2) {
                    MainTabActivity.this.getWindow().setStatusBarColor(0xff1390ab);
                } else {
                    MainTabActivity.this.getWindow().setStatusBarColor(
                            ContextCompat.getColor(CourseApplication.getContext(),
                                    R.color.color_ui_accent_green));
                }
            }
        });
        // The default of -1 differs from FROM_LOGIN (0), so an intent without the extra never
        // selects the user tab.
        if (this.getIntent() != null
                && this.getIntent().hasExtra("from")
                && this.getIntent().getIntExtra("from", -1) == MainTabActivity.FROM_LOGIN) {
            this.mTabHost.setCurrentTab(2, true);
        }
    }

    private View getIndicator(int index) {
        View view = LayoutInflater.from(this).inflate(
                R.layout.main_tab_indicator, null);
        TextView label = (TextView) view.findViewById(R.id.tv_label);
        ImageView icon = (ImageView) view.findViewById(R.id.img_icon);
        icon.setImageResource(this.mTabIcons[index]);
        label.setText(this.mTabNames[index]);
        return view;
    }

    @Override
    public void onBackPressed() {
        String tag = this.mTabHost.getCurrentTabTag();
        // Only the second tab's fragment can consume Back. If closePopedMenu returns true the
        // press is swallowed; otherwise, or if that fragment is not found, the base class handles
        // it.
        if (tag.equals(this.mTabKeys[1])) {
            SelectCourseFragment fragment = (SelectCourseFragment) this.mManager
                    .findFragmentByTag(tag);
            if (fragment != null && fragment.closePopedMenu()) {
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Logger.d("TAG", "onSaveInstanceState");
        super.onSaveInstanceState(outState);

    }

    @Override
    protected boolean isDoubleBackExit() {
        return true;
    }

    @Override
    public void onLogout(boolean isLogout) {
        // Each fragment is updated only when the manager already holds one under its key; tabs
        // whose fragment does not exist are skipped. The user tab is set to logged out whatever
        // isLogout holds.
        if (this.mManager.findFragmentByTag(this.mTabKeys[2]) != null) {
            ((UserFragment) this.mManager.findFragmentByTag(this.mTabKeys[2]))
                    .updateLoginState(false);
        }
        if (this.mManager.findFragmentByTag(this.mTabKeys[3]) != null) {
            // The logout toast appears only when the fourth tab's fragment exists.
            Utils.toast(this, this.getString(R.string.str_logouted));
            ((MoreFragment) this.mManager.findFragmentByTag(this.mTabKeys[3]))
                    .updateLogoutVisibility();
        }
    }

}
