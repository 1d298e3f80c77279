/*
 * Shows the user's points screen. It sets the account layout and title bar, then replaces the
 * content container's fragment with a new MyPointsFragment.
 */
package com.norsanix.wendaolesson.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.fragment.MyPointsFragment;

public class MyPointsActivity extends AbsToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_account);
        this.setTitleBarView(R.layout.action_bar_title);

        FragmentTransaction ft = this.getSupportFragmentManager()
                .beginTransaction();
        ft.replace(R.id.content, new MyPointsFragment()).commit();
    }
}
