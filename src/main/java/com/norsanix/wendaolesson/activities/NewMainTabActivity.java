/*
 * Runs the app's main screen: a ViewPager of four fragments kept in step with a bottom tab bar in
 * both directions. Picking a tab moves the pager and, on Lollipop and later, recolors the status
 * bar, while swiping a page selects the matching tab. The created fragments are cached in
 * mFragments so back presses and logout callbacks can reach the live instances. A static
 * sForceIndex lets other code ask for a page on the next resume, and a "from" extra equal to
 * FROM_LOGIN opens the user page at start.
 */
package com.norsanix.wendaolesson.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.roughike.bottombar.BottomBar;
import com.roughike.bottombar.OnTabSelectListener;
import com.norsanix.wendaolesson.CourseApplication;
import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.fragment.MoreFragment;
import com.norsanix.wendaolesson.fragment.RecommendFragment;
import com.norsanix.wendaolesson.fragment.SelectCourseFragment;
import com.norsanix.wendaolesson.fragment.UserFragment;
import com.norsanix.wendaolesson.utils.Logger;
import com.norsanix.wendaolesson.utils.Utils;

public class NewMainTabActivity extends AbsBaseActivity implements MoreFragment.OnLogoutListener {

    /**
     * The length of 4 matches positions 0 to 3 and also sets the page count and the offscreen
     * limit.
     */
    private final Fragment[] mFragments = new Fragment[4];
    private BottomBar mBottomBar;
    private ViewPager mPager;

    private static final int POSITION_ERROR = -1;
    private static final int POSITION_RECOMMEND = 0;
    private static final int POSITION_SELECT = 1;
    private static final int POSITION_USER = 2;
    private static final int POSITION_MORE = 3;

    /**
     * Static, so other code can set it before this activity resumes; onResume uses it once and
     * resets it to POSITION_ERROR.
     */
    public static int sForceIndex = POSITION_ERROR;
    public static final int FROM_LOGIN = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.d("TAG", "MainTabActivity onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_main);
        // The pager is built first because the tab listener moves it.
        initViewPager();
        createBottomBar();

        // This must run after createBottomBar, because changing the page calls onPageSelected,
        // which uses mBottomBar.
        if (getIntent() != null && getIntent().hasExtra("from")) {
            // A missing or non-matching value gives -1, which never equals FROM_LOGIN (0), so the
            // pager keeps its first page.
            int from = getIntent().getIntExtra("from", POSITION_ERROR);
            if (from == FROM_LOGIN) {
                mPager.setCurrentItem(POSITION_USER);
            }
        }

    }

    private void createBottomBar() {
        mBottomBar = (BottomBar) findViewById(R.id.bottomBar);
        mBottomBar.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelected(int tabId) {
                // in api lv 21, change the status bar color
                if (Utils.hasLollipop()) {
                    // Only the user tab gets the blue status bar; every other tab resets it to
                    // green.
                    if (tabId == R.id.tab_user) {
                        getWindow().setStatusBarColor(
                                ContextCompat.getColor(CourseApplication.getContext(),
                                        R.color.color_ui_accent_user_title_blue));
                    } else {
                        getWindow().setStatusBarColor(
                                ContextCompat.getColor(CourseApplication.getContext(), R.color.color_ui_accent_green));
                    }
                }

                // Maps tab ids to pager positions; an unknown id falls back to the recommend page.
                switch (tabId) {
                case R.id.tab_recommend:
                    mPager.setCurrentItem(POSITION_RECOMMEND);
                    break;
                case R.id.tab_course:
                    mPager.setCurrentItem(POSITION_SELECT);
                    break;
                case R.id.tab_user:
                    mPager.setCurrentItem(POSITION_USER);
                    break;
                case R.id.tab_more:
                    mPager.setCurrentItem(POSITION_MORE);
                    break;
                default:
                    mPager.setCurrentItem(POSITION_RECOMMEND);
                    break;
                }
            }
        });
    }

    private void initViewPager() {
        mPager = (ViewPager) findViewById(R.id.main_view_pager);
        // A limit of 4 is at least pages minus one, so all pages stay attached and no fragment
        // view is torn down on swipe.
        mPager.setOffscreenPageLimit(mFragments.length);
        mPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                Fragment fragment = null;
                // Reuses the cached instance so each position keeps a single fragment.
                if (mFragments[position] != null) {
                    return mFragments[position];
                }

                switch (position) {
                case POSITION_RECOMMEND:
                    mFragments[POSITION_RECOMMEND] = fragment = new RecommendFragment();
                    break;
                case POSITION_SELECT:
                    mFragments[POSITION_SELECT] = fragment = new SelectCourseFragment();
                    break;
                case POSITION_USER:
                    mFragments[POSITION_USER] = fragment = new UserFragment();
                    break;
                case POSITION_MORE:
                    mFragments[POSITION_MORE] = fragment = new MoreFragment();
                    break;
                default:
                    mFragments[POSITION_RECOMMEND] = fragment = new RecommendFragment();
                }
                return fragment;
            }

            @Override
            public int getCount() {
                return mFragments.length;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Pages restored by the fragment manager skip getItem, so cache them here too.
                Fragment fragment = (Fragment) super.instantiateItem(container, position);
                // This overwrites whatever getItem stored with the instance the manager actually
                // attached, so the cache holds the fragments on screen after a restore.
                mFragments[position] = fragment;
                return fragment;
            }

        });

        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the bottom bar in step when the user swipes instead of tapping.
                mBottomBar.selectTabAtPosition(position, true);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    protected boolean isDoubleBackExit() {
        return true;
    }


    @Override protected void onResume() {
        Logger.d("TAG", "MainTabActivity onResume");

        super.onResume();
        // For example, if other code sets sForceIndex to 2, this resume shows the user page and
        // resets the value to -1 so later resumes do not jump again.
        if (sForceIndex != POSITION_ERROR) {
            mPager.setCurrentItem(sForceIndex);
            sForceIndex = POSITION_ERROR;
        }
    }


    @Override
    public void onBackPressed() {
        int currentPosition = mPager.getCurrentItem();
        // On the course page, back first goes to the fragment; if closePopedMenu returns true, the
        // press is used up and the activity stays.
        if (currentPosition == POSITION_SELECT) {
            SelectCourseFragment fragment = (SelectCourseFragment) mFragments[POSITION_SELECT];
            // Null if the course page has not been created yet.
            if (fragment != null) {
                if (fragment.closePopedMenu()) {
                    return;
                }
            }
        }
        super.onBackPressed();
    }

    @Override
    public void onLogout(boolean success) {
        // The user page is only updated if it has been created, and it is then set to logged out
        // whatever value success holds.
        if (mFragments[POSITION_USER] != null) {
            ((UserFragment) mFragments[POSITION_USER]).updateLoginState(false);
        }
    }

}
