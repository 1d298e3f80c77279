/*
 * Shows two collection pages, collected courses and the school collection, in a ViewPager switched
 * by tabs. onViewCreated builds both child fragments into mFragments and serves them through a
 * state pager adapter on the child fragment manager. onDialogDelete passes a deletion at a given
 * position to the child that owns that list, chosen by the uncollect dialog's source code.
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
import com.norsanix.wendaolesson.model.CourseInfo;
import com.norsanix.wendaolesson.utils.Logger;
import com.norsanix.wendaolesson.views.PagerTabs;

/**
 * 我的收藏
 */

public class MyCollectionFragment extends AbsBaseFragment {

    private ViewPager mPager;

    /**
     * Index 0 is the course list and index 1 the school collection. onDialogDelete casts by this
     * order, and the adapter serves pages from it.
     */
    private Fragment[] mFragments = new Fragment[2];

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_my_collection, container, false);
    }


    /**
     * cancelCollectFrom 1 goes to the course list and 2 to the school collection; other values are ignored.
     * This must only be called after onViewCreated has filled mFragments.
     */
    public void onDialogDelete(int cancelCollectFrom, int position) {

        // Each case casts by the fixed order in mFragments.
        switch (cancelCollectFrom) {
            case UncollectDialogFragment.FROM_MY_COURSE:
                ((CourseListFragment) mFragments[0]).onDialogDelete(position);
                break;

            case UncollectDialogFragment.FROM_MY_SCHOOL:
                ((MySchoolCollectionFragment) mFragments[1]).onDialogDelete(position);
                break;
            default:
                break;
        }
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // New child instances are made every time the view is created, replacing any from before.
        mFragments[0] = CourseListFragment.newInstance(CourseInfo.TYPE_COLLECTION_COURSE);
        mFragments[1] = new MySchoolCollectionFragment();
        if (getView() != null) {
            PagerTabs segment = (PagerTabs) getView().findViewById(R.id.pagertabs_content);
            segment.setOnSegmentChangedListener((segmentView, index) -> {
                mPager.setCurrentItem(index);
            });

            mPager = (ViewPager) getView().findViewById(R.id.viewpager_detail);
            // Using the child fragment manager ties both pages to this fragment's lifecycle.
            mPager.setAdapter(new Adapter(getChildFragmentManager()));
            segment.setViewPager(mPager);
        }
    }


    private class Adapter extends FragmentStatePagerAdapter {

        String[] mTitle = null;

        Adapter(FragmentManager fm) {
            super(fm);
            mTitle = getResources().getStringArray(R.array.array_my_collection_type);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTitle[position];
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the instance already held in mFragments instead of creating a new one.
            Logger.d("###", "getItem " + position);
            return mFragments[position];
        }

        @Override
        public int getCount() {
            return mFragments.length;
        }
    }
}
