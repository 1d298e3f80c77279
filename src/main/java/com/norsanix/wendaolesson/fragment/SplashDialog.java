/*
 * Alert shown when network setup fails, offering retry or cancel, and it cannot be dismissed by
 * touching outside. The host activity must implement DialogRedoCallback, which the retry button
 * invokes. Cancel clears the saved base URL and closes the host, and a back-key cancel also closes
 * it.
 */
package com.norsanix.wendaolesson.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.utils.Preferences;

public class SplashDialog extends DialogFragment {
	private DialogRedoCallback mCallback;
	private Activity mActivity;

	public interface DialogRedoCallback{
		void onRedoCallback();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		mActivity = (Activity) context;
		if (mActivity != null) {
			// A host that does not implement DialogRedoCallback makes this cast throw
			// ClassCastException.
			mCallback = (DialogRedoCallback) mActivity;
		}
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());

		ab.setTitle(R.string.str_connect_fail).setMessage(R.string.str_network_init_fail);

		ab.setNegativeButton(R.string.str_cancel, (dialog, which) -> {
            Preferences.saveBaseUrl(null);
            mActivity.finish();
        });

		ab.setPositiveButton(R.string.str_retry, (dialog, which) -> {
			// Dismissing with state loss allowed before the callback means the dismiss does not
			// throw if the host has already saved its state.
			dismissAllowingStateLoss();
			mCallback.onRedoCallback();
		});

		Dialog setNetworkDialog = ab.create();
		setNetworkDialog.setCanceledOnTouchOutside(false);
		return setNetworkDialog;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		mActivity.finish();
	}
}
