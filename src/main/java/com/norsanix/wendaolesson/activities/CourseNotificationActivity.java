/*
 * Hosts a CourseNotificationFragment for one course inside the toolbar layout. Callers launch it
 * through start, which puts the course id under the COURSE_NOTICE_ID extra key. onCreate reads the
 * same key and hands the id to the fragment factory.
 */
package com.norsanix.wendaolesson.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.fragment.CourseNotificationFragment;

public class CourseNotificationActivity extends AbsToolbarActivity {
    /**
     * The extra key is written in start and read in onCreate, so changing it in only one of them
     * breaks the lookup.
     */
    private static final String COURSE_NOTICE_ID = "courseId";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course_list);
        setTitleBarView(R.layout.action_bar_title);
        // When the activity is launched without start, the extra is absent and a null courseId
        // goes to the fragment unchanged.
        String courseId = getIntent().getStringExtra(COURSE_NOTICE_ID);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.content, CourseNotificationFragment.newInstance(courseId)).commit();
    }

    public static void start(Context context, String courseId) {
        Intent intent = new Intent();
        intent.putExtra(COURSE_NOTICE_ID, courseId);
        intent.setClass(context, CourseNotificationActivity.class);
        // With SINGLE_TOP, an instance already at the top is reused instead of stacking a new one,
        // and onCreate does not run again for it.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }
}
