/*
 * Dialog-style screen that hosts SchoolDetailFragment, passing the intent extras on as its
 * arguments; on non-tablets it also sets the school title bar.
 */
package com.norsanix.wendaolesson.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.fragment.SchoolDetailFragment;
import com.norsanix.wendaolesson.utils.Utils;

public class SchoolDetailActivity extends AbsDialogActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_school_detail);

		if (!Utils.isTablet(this)) {
			setTitleBarView(R.layout.action_bar_school);
		}

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		SchoolDetailFragment fg = new SchoolDetailFragment();
		// getExtras returns null when the starting intent has no extras, and that value is passed
		// on unchanged.
		fg.setArguments(getIntent().getExtras());
		ft.replace(R.id.content, fg).commit();
	}

}
