/*
 * Shows a course list screen. The activity sets its layout and title bar, then replaces whatever
 * is in the content container with a single CourseListFragment built for the
 * TYPE_MOST_COMMENTS_COURSE list type.
 */
package com.norsanix.wendaolesson.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.fragment.CourseListFragment;
import com.norsanix.wendaolesson.model.CourseInfo;

public class MostCommentsCourseActivity extends AbsToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_course_list);
        this.setTitleBarView(R.layout.action_bar_title);

        FragmentTransaction ft = this.getSupportFragmentManager()
                .beginTransaction();
        ft.replace(R.id.content, CourseListFragment.newInstance(CourseInfo.TYPE_MOST_COMMENTS_COURSE)).commit();
    }
}
