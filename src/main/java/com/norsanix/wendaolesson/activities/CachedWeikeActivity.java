package com.norsanix.wendaolesson.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.fragment.LessonListFragment;

/**
 * Shows the cached-lesson list inside the shared lesson-list layout, under the standard toolbar
 * title bar.
 */
public class CachedWeikeActivity extends AbsToolbarActivity {
  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_lesson_list);
    setTitle(R.string.str_my_cache);
    setTitleBarView(R.layout.action_bar_title);

    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
    // list type 3: cached lessons
    ft.replace(R.id.content, new LessonListFragment().setType(3))
        .commit();
  }
}
