/*
 * Hosts SchoolFragment, passing the intent extras (such as producer_id from start()) as its
 * arguments. A loading dialog stays over the fragment until dismissDialog is called. The latest
 * instance is kept in a static field that getInstance() returns. The fragment may consume Back,
 * its video is stopped on pause, and it reports full-screen changes through onFull.
 */
package com.norsanix.wendaolesson.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.WindowManager;

import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.fragment.ProgressFragment;
import com.norsanix.wendaolesson.fragment.SchoolFragment;

public class SchoolActivity extends AbsToolbarActivity implements
		SchoolFragment.FullScreenCallback {
	private SchoolFragment mFragment;
	@SuppressLint("StaticFieldLeak")
	private static SchoolActivity sInstance = null;
	private final ProgressFragment mProgress = new ProgressFragment();

	public static void start(Context context, String producerId) {
		Intent intent = new Intent();
		intent.putExtra("producer_id", producerId);
		intent.setClass(context, SchoolActivity.class);
		context.startActivity(intent);
	}

	public static SchoolActivity getInstance() {
		return sInstance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		sInstance = this;
		setContentView(R.layout.activity_school);
		setTitleBarView(R.layout.action_bar_school);

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		mFragment = new SchoolFragment();
		mFragment.setArguments(getIntent().getExtras());
		ft.replace(R.id.content, mFragment).commit();
		// On recreation, a restored progress dialog under the same tag is dismissed first, so only
		// the newly shown one remains.
		Fragment oldProgress = getSupportFragmentManager().findFragmentByTag("school_progress");
		if (oldProgress instanceof ProgressFragment) {
			((ProgressFragment) oldProgress).dismissAllowingStateLoss();
		}
		showDialog();
	}

	@Override
	public void onBackPressed() {
		// The fragment gets the first chance at Back; true means it handled it.
		if (!mFragment.onBackPressed()) {
			super.onBackPressed();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		mFragment.stopPlayVideo();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// If a newer instance has already set sInstance, the older one's onDestroy leaves it
		// pointing at the newer one.
		if (sInstance == this) {
			sInstance = null;
		}
	}

	private void showDialog() {
		mProgress.setMessage(getString(R.string.str_loading_class_information));
		mProgress.show(getSupportFragmentManager(), "school_progress");
	}

	public void dismissDialog() {
		// isAdded skips the dismissal when the dialog is not shown or was already dismissed.
		if (mProgress.isAdded()) {
			mProgress.dismissAllowingStateLoss();
		}
	}

	@Override
	public void onFull(boolean isFull) {
		if (isFull) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getActionBar().hide();
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getActionBar().show();
		}
	}
}
