/*
 * Shows the order management screen by putting a new OrderManageFragment into the layout's content
 * container under the custom title bar.
 */
package com.norsanix.wendaolesson.activities;

import android.os.Bundle;

import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.fragment.OrderManageFragment;

public class OrderManageActivity extends AbsToolbarActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_order_manage);
        setTitleBarView(R.layout.action_bar_title);

        getSupportFragmentManager().beginTransaction().replace(R.id.content, new OrderManageFragment()).commit();
    }
}
