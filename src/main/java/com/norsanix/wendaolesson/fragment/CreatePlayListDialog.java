/*
 * A dialog that names a playlist: it creates a new playlist, or renames the one passed in the
 * arguments under KEY_ARGUEMENT_PLAYLIST. On OK with a non-empty name, it dismisses itself, saves
 * the playlist through DbHelper.insertOrUpdatePlayList, and then notifies the host through
 * DialogOKCallback. The host activity must implement that interface.
 */
package com.norsanix.wendaolesson.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.norsanix.wendaolesson.CourseApplication;
import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.database.DbHelper;
import com.norsanix.wendaolesson.model.Playlist;
import com.norsanix.wendaolesson.utils.Utils;

public class CreatePlayListDialog extends DialogFragment {

	private DialogOKCallback mCallback;
	/**
	 * Argument key for a playlist to rename; when it is absent, a new playlist is created.
	 */
	public final static String KEY_ARGUEMENT_PLAYLIST = "playlist";
	private Activity mActivity;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		mActivity = (Activity) context;
		if (mActivity != null) {
			// The host is cast to the callback here, so a host that does not implement
			// DialogOKCallback fails with a ClassCastException on attach.
			mCallback = (DialogOKCallback) mActivity;
		}
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Dialog dialog = new Dialog(mActivity, R.style.DialogBase);
		final View view = LayoutInflater.from(mActivity).
				inflate(R.layout.dialog_playlist_edit, null);
		dialog.setContentView(view);
		final EditText edit = (EditText) view.findViewById(R.id.edit_playlist_name);
		final Bundle data = getArguments();
		// When renaming, the field is prefilled with the current name.
		if (data != null) {
			Playlist playlist = data.getParcelable(KEY_ARGUEMENT_PLAYLIST);
			if (playlist != null) {
				edit.setText(playlist.name);
			}
		}
		view.findViewById(R.id.btn_cancel).setOnClickListener(v -> {
			dismissAllowingStateLoss();
		});
		view.findViewById(R.id.button_ok).setOnClickListener(v -> {
			final String name = edit.getText().toString();
			// An empty name keeps the dialog open and shows a toast. A name of only spaces is not
			// empty and passes this check.
			if (TextUtils.isEmpty(name)) {
				Utils.toast(mActivity, CourseApplication.getContext().
						getString(R.string.str_name_can_not_empty));
				return;
			}
			dismissAllowingStateLoss();
			final Bundle argument = getArguments();
			Playlist playlist = null;
			if (argument != null) {
				playlist = argument.getParcelable(KEY_ARGUEMENT_PLAYLIST);
			}
			DbHelper db = DbHelper.sharedInstance(mActivity);
			// A playlist from the arguments is renamed in place; otherwise a new one is built. The
			// same database call handles both cases.
			if (playlist == null) {
				playlist = new Playlist();
				playlist.name = name;
			} else {
				playlist.name = name;
			}
			db.insertOrUpdatePlayList(playlist);
			// The callback runs after the database write, so the host sees the saved name when it
			// reloads.
			mCallback.onOKCallback();
		});
		// Touches outside the dialog do not close it; only the two buttons do.
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	/**
	 * Implemented by the host activity; it is called once after each successful save.
	 */
	public interface DialogOKCallback {
		void onOKCallback();
	}

}
