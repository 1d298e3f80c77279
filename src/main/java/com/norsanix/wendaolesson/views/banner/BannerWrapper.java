/*
 * Hosts the advertising banner and builds one of two displays when inflated: on phones a
 * BannerSwitcher with a title text, and on tablets a CoverFlow fed by a CoverFlowAdapter. Both
 * displays drive the same BannerIndicator. setupAdvertiseData hands the list to whichever display
 * exists, so it must come after inflation, or the list is only stored. onSizeChanged sizes the
 * tablet cards from the view size. Taps in either display end in clickAdvertise, which opens a
 * course screen, a school screen or a web link, depending on the advertisement's target type.
 */
package com.norsanix.wendaolesson.views.banner;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.activities.CourseDetailActivity;
import com.norsanix.wendaolesson.activities.SchoolActivity;
import com.norsanix.wendaolesson.model.Advertise;
import com.norsanix.wendaolesson.utils.Utils;
import com.norsanix.wendaolesson.views.banner.phone.BannerSwitcher;
import com.norsanix.wendaolesson.views.banner.tablet.CoverFlow;
import com.norsanix.wendaolesson.views.banner.tablet.CoverFlowAdapter;

import java.util.List;

public class BannerWrapper extends RelativeLayout {
    private CoverFlow mCoverFlow;
    private BannerIndicator mIndicator;
    private BannerSwitcher mSwitcher;
    private CoverFlowAdapter mAdapter;
    private List<Advertise> mData;

    public BannerWrapper(Context context) {
        super(context);
        init();
    }

    public BannerWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BannerWrapper(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {

    }

    /**
     * A null list reaches the switcher as null and gives the indicator zero dots. On tablets, the
     * indicator is rebuilt after the adapter so that the dot count matches the new list.
     */
    public void setupAdvertiseData(List<Advertise> ads) {
        mData = ads;

        if (mSwitcher != null) {
            mSwitcher.setAdvertiseData(ads);
            mSwitcher.startFlipping();
        }

        if (mAdapter != null) {
            mAdapter.setData(ads);
            mAdapter.notifyDataSetChanged();
            mIndicator.setup(ads == null ? 0 : ads.size());
        }
    }

    public List<Advertise> getAdvertiseData() {
        return mData;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The indicator is looked up for both layouts, because both the switcher and the cover
        // flow selection update it.
        mIndicator = (BannerIndicator) findViewById(R.id.banner_indicator);
        // On tablets the cover flow shows the banners instead: the switcher is never looked up, so
        // mSwitcher stays null and setupAdvertiseData skips it. On phones mAdapter stays null.
        if (!Utils.isTablet(getContext())) {
            TextView bannerTitle = (TextView) findViewById(R.id.tv_banner_title);
            mSwitcher = (BannerSwitcher) findViewById(R.id.banner_switcher);
            mSwitcher.attachIndicator(mIndicator);
            mSwitcher.attachIndicatorText(bannerTitle);
            // Null advertisements are filtered out here, because clickAdvertise reads the target
            // type without a check.
            mSwitcher.setOnAdvertiseClickedListener(ad -> {
                if (ad != null) {
                    clickAdvertise(ad);
                }
            });
        } else {
            mCoverFlow = (CoverFlow) findViewById(R.id.banner_coverflow);
            mAdapter = new CoverFlowAdapter(getContext());
            mCoverFlow.setAdapter(mAdapter);
            mCoverFlow.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The selected cover flow position becomes the dot position. setIndex clamps
                    // any position beyond the dot count.
                    mIndicator.setIndex(position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            // The click handler resolves the item through the adapter, so it uses the same data
            // last passed to setData.
            mCoverFlow.setOnItemClickListener((parent, view, position, id) ->
                    clickAdvertise(mAdapter.getItem(position)));
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        // Only the tablet cover flow needs card sizing; on phones mAdapter is null.
        if (mAdapter != null) {
            int dip30 = Utils.getDip(getResources(), 30);
            // Card height is the view height minus 30 dp above and below, minus the action bar
            // size. Card width is 60% of the view width, so a 1000 px wide view gives 600 px
            // cards.
            final int height = h - dip30*2 - getResources().getDimensionPixelSize(R.dimen.action_bar_size);
            final int width = Math.round(w*0.6f);
            mAdapter.setCardSize(width, height);
            mAdapter.notifyDataSetChanged();
        }
    }

    private static final int ID_BANNER_TITLE_TEXT = 0xFFFF01;
    /**
     * A target type that matches none of the cases does nothing.
     */
    private void clickAdvertise(Advertise ad) {
        Intent intent;
        switch(ad.targetType) {
            case Advertise.TARGET_COURSE: // 课程
                intent = new Intent(getContext(), CourseDetailActivity.class);
                // A course target without content starts no activity.
                if (ad.targetContent != null) {
                    intent.putExtra("course_id", ad.targetContent);
                    getContext().startActivity(intent);
                }
                break;

            case Advertise.TARGET_URL: // 链接
                intent = new Intent(Intent.ACTION_VIEW);
                String url = ad.targetContent;
                // A null, empty or "0" target is treated as having no link, and nothing is opened.
                if (url == null || "0".equals(url) || "".equals(url)) {
                    break;
                }
                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    url = "http://"+ad.targetContent;
                }
                intent.setData(Uri.parse(url));

                getContext().startActivity(intent);
                break;

                case Advertise.TARGET_NET_SCHOOL: // 学校
                // The school target passes its content through without a null check.
                intent = new Intent(getContext(), SchoolActivity.class);
                intent.putExtra("producer_id", ad.targetContent);
                getContext().startActivity(intent);
                break;
        }
    }
}
