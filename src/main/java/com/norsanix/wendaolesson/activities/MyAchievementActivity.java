/*
 * Shows the user's achievements by setting the account layout and title bar, then placing a
 * MyAchievementFragment from newInstance into the content container, replacing anything already
 * there.
 */
package com.norsanix.wendaolesson.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.fragment.MyAchievementFragment;

public class MyAchievementActivity extends AbsToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_account);
        this.setTitleBarView(R.layout.action_bar_title);

        FragmentTransaction ft = this.getSupportFragmentManager()
                .beginTransaction();
        ft.replace(R.id.content, MyAchievementFragment.newInstance())
                .commit();
    }
}
