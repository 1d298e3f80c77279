/*
 * Shows the study-history list by placing a LessonListFragment built with setType(2) in the
 * content container, after the layout and toolbar title view are set.
 */
package com.norsanix.wendaolesson.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.fragment.LessonListFragment;

public class StudyHistoryActivity extends AbsToolbarActivity {
  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_lesson_list);
    setTitleBarView(R.layout.action_bar_title);

    // Replace rather than add, so a list restored after recreation is swapped out instead of
    // stacked under a new one.
    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
    // list type 2: study history
    ft.replace(R.id.content, new LessonListFragment().setType(2))
        .commit();
  }
}
