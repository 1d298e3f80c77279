package com.norsanix.wendaolesson.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.activities.SplashActivity;
import com.norsanix.wendaolesson.utils.Preferences;

/**
 * First-run guide shown by GuideActivity. Its start button ends the first launch and opens the
 * splash screen.
 */
public class GuideFragment extends AbsBaseFragment {

    private Activity mActivity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = (Activity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_guide, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // 立即体验
        view.findViewById(R.id.btn_guide_start).setOnClickListener(v -> {
            // Saved before leaving, so the next start goes straight to the splash screen.
            Preferences.saveFirstLaunch(false);
            startActivity(new Intent(mActivity, SplashActivity.class));
        });
    }
}
