/*
 * Shows the user's vouchers on three pages of a ViewPager linked to a PagerTabs segment control.
 * setViewPager ties the tabs to the pager, and tapping a tab moves the pager. Each page is a
 * MyVouchersFragment created in init and held in mFragments, which the adapter returns by
 * position. The fragments report counts through onDataChanged, which formats a title for each tab
 * and writes it into the matching segment.
 */
package com.norsanix.wendaolesson.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.fragment.MyVouchersFragment;
import com.norsanix.wendaolesson.utils.Logger;
import com.norsanix.wendaolesson.views.PagerTabs;

public class MyVouchersActivity extends AbsToolbarActivity implements MyVouchersFragment.OnDataChangedListener {

    private ViewPager mPager;

    private PagerTabs mSegment;

    /**
     * Page titles come from a string array resource indexed by position, so it needs at least as
     * many entries as mFragments.
     */
    private class Adapter extends FragmentStatePagerAdapter {

        String[] mTitle = null;

        Adapter(FragmentManager fm) {
            super(fm);
            this.mTitle = MyVouchersActivity.this.getResources()
                    .getStringArray(R.array.array_my_vouchers_category);
        }

        @Override
        public CharSequence getPageTitle(int index) {
            return this.mTitle[index];
        }

        @Override
        public Fragment getItem(int pos) {
            return MyVouchersActivity.this.mFragments[pos];
        }

        @Override
        public int getCount() {
            return MyVouchersActivity.this.mFragments.length;
        }
    }

    /**
     * Filled in init before the adapter is attached; the adapter returns these instances rather
     * than creating new ones.
     */
    private final Fragment[] mFragments = new Fragment[3];

    private FragmentManager mManager = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_my_vouchers);
        this.setTitleBarView(R.layout.action_bar_title);
        this.mManager = this.getSupportFragmentManager();
        this.initViews();
        this.init();
    }

    private void init() {

        // The first argument equals the array slot each fragment fills.
        this.mFragments[0] = MyVouchersFragment.newInstance(0, 1);
        this.mFragments[1] = MyVouchersFragment.newInstance(1, 3);
        this.mFragments[2] = MyVouchersFragment.newInstance(2, 2);
        // A limit equal to the page count keeps all three pages retained around the current one,
        // so they are not torn down and rebuilt when the user swipes.
        this.mPager.setOffscreenPageLimit(this.mFragments.length);
        MyVouchersActivity.Adapter adapter = new MyVouchersActivity.Adapter(this.mManager);
        this.mPager.setAdapter(adapter);
        this.mSegment.setViewPager(this.mPager);
    }

    private void initViews() {
        this.mSegment = (PagerTabs) this.findViewById(R.id.tabs_vouchers);
        this.mPager = (ViewPager) this.findViewById(R.id.pager_vouchers);
        this.mSegment
                .setOnSegmentChangedListener((tabs, selectedIndex) -> MyVouchersActivity.this.mPager.setCurrentItem(selectedIndex));
    }

    @Override
    public void onDataChanged(int tabNumber, int tabContent) {
        String tab = null;
        Logger.d("TAB", "tab number is " + tabNumber + " and tab content is " + tabContent);

        // Tab numbers 0, 1 and 2 get the unused, expired and used formats; for example, tabNumber
        // 1 with tabContent 4 formats str_expired with 4 and sets it on segment 1.
        switch (tabNumber) {
            case 0:
                tab = String.format(this.getString(R.string.str_unused), tabContent);
                break;
            case 1:
                tab = String.format(this.getString(R.string.str_expired), tabContent);
                break;
            case 2:
                tab = String.format(this.getString(R.string.str_used), tabContent);
                break;
            // Any other tabNumber leaves tab null, and that null is still passed to setSegment.
            default:

        }

        this.mSegment.setSegment(tab, tabNumber);
    }
}
