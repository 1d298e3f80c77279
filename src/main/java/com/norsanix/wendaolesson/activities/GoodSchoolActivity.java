/*
 * Shows the school list. onCreate inflates the shared course-list layout and title bar, then puts
 * a new SchoolListFragment in the content container.
 */
package com.norsanix.wendaolesson.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.fragment.SchoolListFragment;

public class GoodSchoolActivity extends AbsToolbarActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course_list);
        setTitleBarView(R.layout.action_bar_title);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // replace, rather than add, swaps out any fragment the manager restored into the container
        // on recreation, so only one list is shown.
        ft.replace(R.id.content, new SchoolListFragment()).commit();
    }
}
