/*
 * Shows one school's details from a Producer passed in the arguments under "producer": its name,
 * collect count, address and logo. onActivityCreated reads the Producer and calls
 * doUpdateProducerPage. On non-tablet devices, that method also connects the activity's search box
 * to SearchActivity for this producer.
 */
package com.norsanix.wendaolesson.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.activities.SearchActivity;
import com.norsanix.wendaolesson.model.Producer;
import com.norsanix.wendaolesson.model.ServerInfo;
import com.norsanix.wendaolesson.utils.Utils;

public class SchoolDetailFragment extends AbsBaseFragment
{
    private Activity mActivity;
    private Producer mProducer;

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        mActivity = (Activity) context;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // This runs after onCreateView, so the view already exists when doUpdateProducerPage looks
        // it up.
        mProducer = getArguments().getParcelable("producer");
        doUpdateProducerPage();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_school_detail, container, false);
    }

    private void doUpdateProducerPage()
    {
        View view = getView();
        // Without a producer or a view, nothing is filled in and the search box is not connected.
        if (mProducer != null && view != null) {
            TextView textSchoolName = (TextView) view.findViewById(R.id.tv_school_name);
            textSchoolName.setText(mProducer.mName);
            TextView textLikeCount = (TextView) view.findViewById(R.id.tv_like_count);
            // The like count and address are inserted into string templates rather than shown as
            // bare values.
            textLikeCount.setText(String.format(getString(R.string.str_collect_times), mProducer.mLikeCount));
            TextView textLocation = (TextView) view.findViewById(R.id.tv_location);
            textLocation.setText(String.format(getString(R.string.str_location_colon), mProducer.mAddress));

            ImageView imageSchoolLogo = (ImageView) view.findViewById(R.id.img_producer);
            // The logo URL is ServerInfo.sSchoolLogoBase followed by the avatar id. The memory
            // cache is skipped, so each load goes through Glide's other caches or the network,
            // with the square placeholder shown until it arrives.
            Glide
                .with(this)
                .load(ServerInfo.sSchoolLogoBase + mProducer.mAvatarId)
                .placeholder(R.drawable.course_default_square)
                .crossFade()
                .skipMemoryCache(true)
                .into(imageSchoolLogo);
            // The search box belongs to the activity's layout, so it is found through mActivity;
            // on tablets it is left unconnected.
            if (!Utils.isTablet(mActivity)) {
                mActivity.findViewById(R.id.edit_search).setOnClickListener(v -> {
                    Intent intent = new Intent(mActivity, SearchActivity.class);
                    // Sends the producer id to SearchActivity under the extra key "producer_id".
                    intent.putExtra("producer_id", mProducer.mProducerId);
                    startActivity(intent);
                });
            }
        }
    }
}
