/*
 * Hosts a course list limited to CourseInfo.TYPE_WRONG_TOPIC: once the layout and toolbar title
 * view are set, a CourseListFragment from newInstance replaces whatever the content container
 * holds.
 */
package com.norsanix.wendaolesson.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.fragment.CourseListFragment;
import com.norsanix.wendaolesson.model.CourseInfo;

public class WrongCourseActivity extends AbsToolbarActivity {
  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_course_list);
    setTitleBarView(R.layout.action_bar_title);
    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
    // list id 14: courses with collected wrong answers
    ft.replace(R.id.content, CourseListFragment.newInstance(CourseInfo.TYPE_WRONG_TOPIC)).commit();
  }
}
