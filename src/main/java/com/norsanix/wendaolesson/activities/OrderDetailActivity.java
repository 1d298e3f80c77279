/*
 * Shows one order's details by putting an OrderDetailFragment, built from the launching intent's
 * "order_id" string extra, into the content container under a custom title bar.
 */
package com.norsanix.wendaolesson.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.fragment.OrderDetailFragment;

public class OrderDetailActivity extends AbsToolbarActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_course_list);
        setTitleBarView(R.layout.action_bar_title);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.content, OrderDetailFragment.newInstance(getIntent().getExtras().getString("order_id")))
                .commit();
    }
}
