/*
 * Builds the settings tab: it inflates the layout and wires buttons for update check, logout,
 * about, feedback and cache clearing, showing the logout button only while Global reports a login.
 * An update check shows a progress dialog, runs Parser.parseAppUpdate on a single-thread executor,
 * then compares the first result's three-part version with the installed one and opens
 * AlertFragment when the remote one is newer. Pressing download there enqueues the APK with
 * DownloadManager, stores its id in the static sDownloadId and sets WKConst.sDownloadTime to 1.
 * Receiver, registered from onResume to onPause, then checks the file's signature against the
 * running app and launches the installer. The activity and listener sit in static fields so the
 * static nested dialogs can reach them.
 */
package com.norsanix.wendaolesson.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.annotations.SerializedName;
import com.umeng.analytics.MobclickAgent;
import com.norsanix.wendaolesson.CourseApplication;
import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.activities.AboutUsActivity;
import com.norsanix.wendaolesson.activities.ClearCacheActivity;
import com.norsanix.wendaolesson.activities.FeedbackActivity;
import com.norsanix.wendaolesson.activities.LoginActivity;
import com.norsanix.wendaolesson.model.ErrorHandler;
import com.norsanix.wendaolesson.model.Global;
import com.norsanix.wendaolesson.model.Parser;
import com.norsanix.wendaolesson.task.AsyncTask;
import com.norsanix.wendaolesson.utils.Logger;
import com.norsanix.wendaolesson.utils.Preferences;
import com.norsanix.wendaolesson.utils.Utils;
import com.norsanix.wendaolesson.utils.WKConst;
import com.norsanix.wendaolesson.views.OnSingleClickListener;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Executors;

@SuppressLint("ValidFragment")
public class MoreFragment extends AbsBaseFragment {

	/**
	 * Implemented by the host activity; called with true after the server logout succeeds and the
	 * local user data is cleared.
	 */
	public interface OnLogoutListener {
		public void onLogout(boolean success);
	}

	private FragmentManager mManager;

	/**
	 * Set in onAttach and holds the last attached activity; static so the static dialog classes
	 * and isDownloadFinished can use it.
	 */
	@SuppressLint("StaticFieldLeak")
	private static Activity sActivity;
	private static OnLogoutListener sListener;
	private View mLogoutButton;
	/**
	 * One instance is reused for every update check; its isAdded state decides whether a new check
	 * may start.
	 */
	private ProgressFragment mProgress = new ProgressFragment();
	private LogoutDialog mDialogFragment;
	private AlertFragment mDialogUpdate;
	/**
	 * Id returned by DownloadManager.enqueue, or -1 before any download; static so AlertFragment,
	 * Receiver and isDownloadFinished share it.
	 */
	private static long sDownloadId = -1;
	private static final String ACTION_DOWNLOAD_COMPLETE = "android.intent.action.DOWNLOAD_COMPLETE";
	private Receiver mReceiver = new Receiver();
	/**
	 * Replaced on each check by initUpfateTask and kept so a tap while it runs is ignored.
	 */
	private AsyncTask<Void, Void, List<UpdateInfo>> mUpdateTask;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		sActivity = (Activity) context;
		try {
			// The host must implement OnLogoutListener; a failing cast is rethrown with the
			// activity's text in the message.
			sListener = (OnLogoutListener) sActivity;
		} catch (ClassCastException e) {
			throw new ClassCastException(sActivity.toString() + " must implement OnArticleSelectedListener");
		}
	}

	@Override
	public void onResume() {

		Logger.d("TAG", "onResume");
		// Refreshed on every resume because the click handlers show their dialogs through it.
		mManager = getFragmentManager();

		super.onResume();

		IntentFilter filter = new IntentFilter(ACTION_DOWNLOAD_COMPLETE);
		// Registered here and unregistered in onPause, so completion broadcasts are only handled
		// while the fragment is resumed.
		sActivity.registerReceiver(mReceiver, filter);
		// A completion broadcast sent while paused is not received, so a finished download is handled here.
		if (WKConst.sDownloadTime == 1 && sDownloadId != -1 && isDownloadFinished()) {
			// A synthetic intent with the same action drives the same install path as a real
			// broadcast.
			mReceiver.onReceive(sActivity, new Intent(ACTION_DOWNLOAD_COMPLETE));
		}

		// Re-checked on each resume so the button matches the login state after returning from
		// other screens.
		updateLogoutVisibility();
	}

	@Override
	public void onPause() {
		sActivity.unregisterReceiver(mReceiver);
		Logger.d("TAG", "onPause");
		super.onPause();
	}

	/**
	 * Returns true only when the download row exists and its status has the SUCCESSFUL or FAILED
	 * bit; statuses are single bits, so STATUS_RUNNING (2) & (8|16) gives 0 and false, while
	 * STATUS_FAILED (16) gives true. The cursor is closed in finally on every path.
	 */
	private static boolean isDownloadFinished() {
		DownloadManager dm = (DownloadManager) sActivity.getSystemService(Context.DOWNLOAD_SERVICE);
		Cursor c = dm.query(new DownloadManager.Query().setFilterById(sDownloadId));
		try {
			return c != null && c.moveToFirst() && (c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS))
					& (DownloadManager.STATUS_SUCCESSFUL | DownloadManager.STATUS_FAILED)) != 0;
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	@Override
	public void onStop() {
		Logger.d("TAG", "onStop");
		super.onStop();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		Logger.d("TAG", "onSaveInstanceState");
		super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Inflated with the stored activity rather than the passed inflater; attachToRoot is false
		// because the framework adds the view itself.
		return LayoutInflater.from(sActivity).inflate(R.layout.fragment_more, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mLogoutButton = view.findViewById(R.id.btn_logout);

		// Both dialogs are created once per view and reused; their isAdded checks keep a second
		// copy from being shown.
		mDialogFragment = new LogoutDialog();
		mDialogUpdate = new AlertFragment();

		view.findViewById(R.id.btn_check_update).setOnClickListener(new OnSingleClickListener() {

			@Override
			public void onSingleClick(View v) {
				onClickCheckUpdate();
			}

		});
		mLogoutButton.setOnClickListener(new OnSingleClickListener() {

			@Override
			public void onSingleClick(View v) {
				// The confirmation is only offered while logged in and not already showing.
				if (Global.getInstance().isLogin() && mDialogFragment != null && !mDialogFragment.isAdded()) {
                    mDialogFragment.show(mManager, "logout_dialog");
				}
			}
		});
        view.findViewById(R.id.btn_about).setOnClickListener(v ->
                startActivity(new Intent(sActivity, AboutUsActivity.class)));
        view.findViewById(R.id.btn_feedback).setOnClickListener(v -> {
            if (Global.getInstance().isLogin()) {
                startActivity(new Intent(sActivity, FeedbackActivity.class));
            } else {
                // Request code 0; onActivityResult refreshes the logout button when login returns
                // RESULT_OK.
                startActivityForResult(new Intent(sActivity, LoginActivity.class), 0);
            }
        });
        view.findViewById(R.id.btn_clear_cache).setOnClickListener(v ->
                startActivity(new Intent(sActivity, ClearCacheActivity.class)));
	}

	private void onClickCheckUpdate() {

		if (mUpdateTask == null || !mUpdateTask.isRunning()) {
			mProgress.setMessage(getString(R.string.str_checking_update_now));
			// The task starts only when the progress dialog was newly shown, so a progress dialog
			// that is still attached also blocks a new check.
			if (!mProgress.isAdded()) {
				mProgress.show(mManager, "progress");
				initUpfateTask();
				// Each check creates a fresh single-thread executor.
				mUpdateTask.execute(Executors.newSingleThreadExecutor(), null);
			}
		}

	}

	/**
	 * Builds a new task whose ErrorHandler collects failures from parseAppUpdate; onPostExecute
	 * chooses between the update dialog and a toast.
	 */
	private void initUpfateTask() {
		mUpdateTask = new AsyncTask<Void, Void, List<UpdateInfo>>() {

			ErrorHandler mError = new ErrorHandler();

			@Override
			protected List<UpdateInfo> doInBackground(Void params) {

				return Parser.parseAppUpdate(mError);
			}

			@Override
			protected void onPostExecute(List<UpdateInfo> results) {
				super.onPostExecute(results);

				// Dismissed first, allowing state loss since the result can arrive after the host
				// saved its state.
				mProgress.dismissAllowingStateLoss();
				if (null != results && results.size() > 0) {
					// Only the first entry of the list is compared.
					String version = results.get(0).mVersionName;
					if (version != null && !"".equals(version)) {
						// Split on literal dots: "2.10.3" gives 2, 10 and 3, so each part is
						// compared as a number and 10 beats 9.
						String[] verArray = version.split("\\.");
						if (verArray.length != 3) {
							// Every branch without an update shows this same toast: "no update"
							// when the ErrorHandler reports success, otherwise the failure text
							// plus its message.
							Utils.toast(sActivity, mError.success() ? CourseApplication.getContext().getString(R.string.str_no_update_now) : CourseApplication.getContext().getString(R.string.str_check_update_fail) + mError.getMessage());
						} else if (Utils.isNumeric(verArray[0]) && Utils.isNumeric(verArray[1]) && Utils.isNumeric(verArray[2])) {
							int[] verIntArray = new int[] { Integer.parseInt(verArray[0]), Integer.parseInt(verArray[1]), Integer.parseInt(verArray[2]) };
							String[] curVerArray = Utils.getVersion(sActivity).split("\\.");
							if (Utils.isNumeric(curVerArray[0]) && Utils.isNumeric(curVerArray[1]) && Utils.isNumeric(curVerArray[2])) {
								int[] curVerIntArray = new int[] { Integer.parseInt(curVerArray[0]), Integer.parseInt(curVerArray[1]), Integer.parseInt(curVerArray[2]) };
								// Compared major, then minor, then patch: remote 1.4.0 against
								// installed 1.3.9 reaches the second branch because 4 > 3, and
								// equal versions fall through to the toast.
								if (verIntArray[0] > curVerIntArray[0]) {
									mDialogUpdate.setUpdateInfo(results.get(0));
									if (!mDialogUpdate.isAdded()) {
										mDialogUpdate.show(mManager, "alert_update");
									}
								} else if (verIntArray[0] == curVerIntArray[0] && verIntArray[1] > curVerIntArray[1]) {
									mDialogUpdate.setUpdateInfo(results.get(0));
									if (!mDialogUpdate.isAdded()) {
										mDialogUpdate.show(mManager, "alert_update");
									}
								} else if (verIntArray[0] == curVerIntArray[0] && verIntArray[1] == curVerIntArray[1]
										&& verIntArray[2] > curVerIntArray[2]) {
									mDialogUpdate.setUpdateInfo(results.get(0));
									if (!mDialogUpdate.isAdded()) {
										mDialogUpdate.show(mManager, "alert_update");
									}
								} else {
									Utils.toast(sActivity, mError.success() ? CourseApplication.getContext().getString(R.string.str_no_update_now) : CourseApplication.getContext().getString(R.string.str_check_update_fail) + mError.getMessage());
								}
							} else {
								Utils.toast(sActivity, mError.success() ? CourseApplication.getContext().getString(R.string.str_no_update_now) : CourseApplication.getContext().getString(R.string.str_check_update_fail) + mError.getMessage());
							}
						} else {
							Utils.toast(sActivity, mError.success() ? CourseApplication.getContext().getString(R.string.str_no_update_now) : CourseApplication.getContext().getString(R.string.str_check_update_fail) + mError.getMessage());
						}
					} else {
						Utils.toast(sActivity, mError.success() ? CourseApplication.getContext().getString(R.string.str_no_update_now) : CourseApplication.getContext().getString(R.string.str_check_update_fail) + mError.getMessage());
					}

				} else {
					Utils.toast(sActivity, mError.success() ? CourseApplication.getContext().getString(R.string.str_no_update_now) : CourseApplication.getContext().getString(R.string.str_check_update_fail) + mError.getMessage());
				}
			}
		};
	}

	/**
	 * Gson-mapped entry of the update response; only description, url and versionName are read in
	 * this class.
	 */
	public static class UpdateInfo {

		@SerializedName("description")
		public String mDescription;
		@SerializedName("minVersion")
		public String mMinVersion;
		@SerializedName("type")
		public int mType;
		@SerializedName("url")
		public String mUrl;
		@SerializedName("versionName")
		public String mVersionName;
	}

	/**
	 * Uses mLogoutButton, so it must run after onViewCreated.
	 */
	public void updateLogoutVisibility() {
		if (Global.getInstance().isLogin()) {
			mLogoutButton.setVisibility(View.VISIBLE);
		} else {
			mLogoutButton.setVisibility(View.GONE);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any RESULT_OK refreshes it, whatever the request code.
		if (resultCode == Activity.RESULT_OK) {
			updateLogoutVisibility();
		}
	}

	/**
	 * Asks for confirmation, then calls Parser.logout with the current token off the main thread.
	 */
	public static class LogoutDialog extends DialogFragment {

		@Override
		@NonNull
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
			ab.setTitle(R.string.str_log_off);
			ab.setMessage(R.string.str_confirm_log_off);
			ab.setPositiveButton(R.string.str_log_off, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					new AsyncTask<Void, Void, ErrorHandler>() {

						@Override
						protected ErrorHandler doInBackground(Void params) {
							ErrorHandler err = new ErrorHandler();
							Parser.logout(Global.getInstance().getToken(), err);
							return err;
						}

						@Override
						protected void onPostExecute(ErrorHandler results) {
							super.onPostExecute(results);
							// On success the order is: clear the in-memory user, clear stored user
							// data, notify the host, sign off analytics, then open LoginActivity
							// marked as coming from logout.
							if (results.success()) {
								Global.getInstance().setUser(null);
								// clear account cached data
								Preferences.clearUser();
								sListener.onLogout(true);
								MobclickAgent.onProfileSignOff();

								Intent intent = new Intent(sActivity, LoginActivity.class);
								intent.putExtra("from", LoginActivity.DATA_FROM_LOGOUT);
								sActivity.startActivity(intent);
							} else {
								// On failure the user stays logged in and the toast appends the
								// error message.
								Utils.toast(sActivity, CourseApplication.getContext().getString(R.string.str_logout_fail_retry) + results.getMessage());
							}
						}
					}.execute(Executors.newSingleThreadExecutor(), null);
				}
			}).setNegativeButton(R.string.str_cancel, (di, which) -> {

            });
			// Create the AlertDialog object and return it
			Dialog dialog = ab.create();
			// Touches outside the dialog do not dismiss it.
			dialog.setCanceledOnTouchOutside(false);
			return dialog;
		}
	}

	@SuppressLint("ValidFragment")
	public static class AlertFragment extends DialogFragment {

		/**
		 * Set by setUpdateInfo before show, or rebuilt from saved state when the dialog is
		 * recreated.
		 */
		private UpdateInfo mUpdate;

		public void setUpdateInfo(UpdateInfo info) {
			this.mUpdate = info;
		}

		@Override
		public void onSaveInstanceState(@NonNull Bundle outState) {
			super.onSaveInstanceState(outState);
			// Only description, url and versionName are saved, so type and minVersion are absent
			// after recreation.
			if (mUpdate != null) {
				outState.putString("update_description", mUpdate.mDescription);
				outState.putString("update_url", mUpdate.mUrl);
				outState.putString("update_version", mUpdate.mVersionName);
			}
		}

		@Override
		@NonNull
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			// A recreated instance has no setUpdateInfo call, so the fields come back from the
			// bundle.
			if (mUpdate == null && savedInstanceState != null) {
				mUpdate = new UpdateInfo();
				mUpdate.mDescription = savedInstanceState.getString("update_description");
				mUpdate.mUrl = savedInstanceState.getString("update_url");
				mUpdate.mVersionName = savedInstanceState.getString("update_version");
			}
			AlertDialog.Builder ab = new AlertDialog.Builder(sActivity);
			ab.setTitle(R.string.str_version_update);
			ab.setMessage(getString(R.string.str_version_info_newline) + mUpdate.mDescription);
			ab.setPositiveButton(getString(R.string.str_download), (di, which) -> {
                // Saved under the public Downloads directory as weike_<version>.apk, for example
                // weike_1.4.0.apk.
                File target = new File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOWNLOADS).getAbsolutePath(),
                        "/weike_" + mUpdate.mVersionName + ".apk");
                DownloadManager dm = (DownloadManager) sActivity.getSystemService(Context.DOWNLOAD_SERVICE);

                // A value of 1 means a download is already enqueued, so another tap does nothing
                // until Receiver resets it.
                if (WKConst.sDownloadTime == 0) {
                    try {
                        DownloadManager.Request req = new DownloadManager.Request(Uri.parse(mUpdate.mUrl));
                        req.setDestinationUri(Uri.fromFile(target));
                        // Stored for Receiver and isDownloadFinished to look up.
                        sDownloadId = dm.enqueue(req);

                        WKConst.sDownloadTime = 1;
                    } catch (Exception e) {
                        Utils.toast(sActivity, String.format(CourseApplication.getContext().getString(R.string.str_download_fail_bracket), e.getMessage()));
                        WKConst.sDownloadTime = 0;
                    }
                }
            }).setNegativeButton(CourseApplication.getContext().getString(R.string.str_cancel), null);
			// Create the AlertDialog object and return it
			Dialog dialog = ab.create();
			dialog.setCanceledOnTouchOutside(false);
			return dialog;
		}
	}

	/**
	 * Inner class so it can be a field of the fragment; it acts only on DOWNLOAD_COMPLETE for the
	 * stored id.
	 */
	private class Receiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals(ACTION_DOWNLOAD_COMPLETE)) {

				if (sDownloadId != -1) {
					DownloadManager downloadManager = (DownloadManager) sActivity.getSystemService(Context.DOWNLOAD_SERVICE);
					Cursor c = null;

					try {
						Intent install = new Intent(Intent.ACTION_VIEW);
						DownloadManager.Query query = new DownloadManager.Query();
						query.setFilterById(sDownloadId);
						c = downloadManager.query(query);

						// When no row matches the id, neither branch runs and the flag is left as
						// it was.
						if (c.moveToFirst()) {
							String uri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));

							// The APK is opened only if its package and signatures match the
							// running app; a failed download has no usable file and ends in the
							// failure toast.
							if (isSignedLikeInstalled(context, uri)) {
								install.setDataAndType(Uri.fromFile(new File(uri)), "application/vnd.android.package-archive");
								// NEW_TASK lets the installer start even when the context is not
								// an activity.
								install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

								context.startActivity(install);
							} else {
								Utils.toast(sActivity, CourseApplication.getContext().getString(R.string.str_install_file_update_fail));
							}
							// Reset after either outcome so a new download can be started.
							WKConst.sDownloadTime = 0;
						}
					} catch (Exception e) {
						e.printStackTrace();
						Utils.toast(sActivity, CourseApplication.getContext().getString(R.string.str_install_file_update_fail));
						WKConst.sDownloadTime = 0;
					} finally {
						if (c != null) {
							c.close();
						}
					}

				}
			}
		}
	}

	/**
	 * Returns true only when the archive parses, carries this app's package name, and both it and
	 * the installed app have non-empty signature sets that are equal as sets, so order does not
	 * matter; a null path, unreadable file, other package or missing installed package give false.
	 */
	private static boolean isSignedLikeInstalled(Context context, String archivePath) {
		if (archivePath == null) {
			return false;
		}
		PackageManager pm = context.getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(archivePath, PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null || archive.signatures.length == 0
				|| !context.getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			if (installed.signatures == null || installed.signatures.length == 0) {
				return false;
			}
			return new HashSet<Signature>(Arrays.asList(installed.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

}
