/*
 * Shows the latest-course list. onCreate sets up the shared course-list layout and title bar, then
 * fills the content container with a CourseListFragment created for CourseInfo.TYPE_LATEST_COURSE.
 */
package com.norsanix.wendaolesson.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.fragment.CourseListFragment;
import com.norsanix.wendaolesson.model.CourseInfo;

public class LatestCourseActivity extends AbsToolbarActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course_list);
        setTitleBarView(R.layout.action_bar_title);

        // 最新课程列表
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // The type constant is the only input that decides which course list the fragment loads.
        ft.replace(R.id.content, CourseListFragment.newInstance(CourseInfo.TYPE_LATEST_COURSE)).commit();
    }
}
