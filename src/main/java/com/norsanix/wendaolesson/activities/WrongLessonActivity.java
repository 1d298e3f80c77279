/*
 * Hosts a WrongLessonFragment in the content container, passing it the launching intent's extras
 * unchanged as arguments, so the fragment reads whatever the caller put in the intent.
 */
package com.norsanix.wendaolesson.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.fragment.WrongLessonFragment;

public class WrongLessonActivity extends AbsToolbarActivity {
  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_course_list);

    setTitleBarView(R.layout.action_bar_title);

    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
    WrongLessonFragment fragment = new WrongLessonFragment();
    // If the intent has no extras, getExtras returns null and the fragment gets null arguments.
    fragment.setArguments(getIntent().getExtras());
    ft.replace(R.id.content, fragment).commit();
  }
}
