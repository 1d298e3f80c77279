/*
 * Shows three order lists, for unpaid, paid and cancelled orders, as pages of a ViewPager
 * controlled by a PagerTabs bar. onActivityCreated first builds the three OrderFragment instances.
 * It then backs a state pager adapter with that array and links the tabs and the pager in both
 * directions.
 */
package com.norsanix.wendaolesson.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.views.PagerTabs;

public class OrderManageFragment extends AbsBaseFragment {

    /**
     * Page fragments in display order; the adapter hands out these exact instances by position.
     */
    private OrderFragment[] mFragments = new OrderFragment[3];
    private ViewPager mPager;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_order_manage, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mFragments[0] = OrderFragment.newInstance(OrderFragment.TYPE_NOT_PAYED);
        mFragments[1] = OrderFragment.newInstance(OrderFragment.TYPE_PAYED);
        mFragments[2] = OrderFragment.newInstance(OrderFragment.TYPE_CANCELLED);
        View fragmentView = getView();
        if (fragmentView != null) {
            PagerTabs segment = (PagerTabs) fragmentView.findViewById(R.id.pagertabs_content);
            mPager = (ViewPager) fragmentView.findViewById(R.id.viewpager_order);
            // An offscreen limit equal to the page count keeps every page alive while switching
            // tabs.
            mPager.setOffscreenPageLimit(mFragments.length);

            // Uses the child fragment manager because the pages are nested inside this fragment.
            mPager.setAdapter(new Adapter(getChildFragmentManager()));
            segment.setViewPager(mPager);
            // Tapping a tab moves the pager to the page with the same index.
            segment.setOnSegmentChangedListener((segmentedControlView, index) -> mPager.setCurrentItem(index));
        }
    }

    /**
     * Serves the array entries as pages; titles come from a string array resource, which needs at
     * least as many entries as there are fragments.
     */
    private class Adapter extends FragmentStatePagerAdapter {

        String[] mTitle = null;

        Adapter(FragmentManager fm) {
            super(fm);
            mTitle = getResources().getStringArray(R.array.array_order_list_type);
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
        public int getCount() {
            return mFragments.length;
        }
    }
}
