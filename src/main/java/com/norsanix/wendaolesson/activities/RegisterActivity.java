/*
 * Dialog-style screen that hosts RegistFragment in the content container; the title bar is set
 * only on non-tablet devices.
 */
package com.norsanix.wendaolesson.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.fragment.RegistFragment;
import com.norsanix.wendaolesson.utils.Utils;

public class RegisterActivity extends AbsDialogActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_regist);

		if (!Utils.isTablet(this)) {
			setTitleBarView(R.layout.action_bar_title);
		}

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// A new fragment replaces whatever is in the container each time onCreate runs.
		ft.replace(R.id.content, new RegistFragment()).commit();
	}

}
