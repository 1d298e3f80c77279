/*
 * Asks the user to confirm removing an item from a favorites list and reports the choice to the
 * host activity, which must implement DialogDeleteCallback. The caller picks the source list
 * (FROM_MY_COURSE or FROM_MY_SCHOOL) through the constructor and the row through
 * showWithPoisition. Both values survive recreation through saved state. Confirm calls onDelete
 * with those two values, and cancel only closes the dialog.
 */
package com.norsanix.wendaolesson.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.norsanix.wendaolesson.R;

@SuppressLint("ValidFragment")
public class UncollectDialogFragment extends DialogFragment {
	private DialogDeleteCallback mCallback;
	private Activity mActivity;
	/**
	 * Stays -1 until showWithPoisition records a row.
	 */
	private int mPosition = -1;
	private int mUnCollectState;

	public static final int FROM_MY_COURSE = 1;
	public static final int FROM_MY_SCHOOL = 2;

	public interface DialogDeleteCallback{
		/**
		 * @param cancelCollectFrom 标志从哪个页面来的,1表示从课程收藏缓存中来,2表示从老师列表缓存
		 * @param position 要取消收藏的条目位置
		 */
		void onDelete(int cancelCollectFrom, int position);
	}

	/**
	 * The only working way to show this dialog: it records the row and then calls the base show,
	 * because both show overrides below throw.
	 */
	public void showWithPoisition(FragmentManager fm, int position, String tag){
		mPosition = position;
		super.show(fm, tag);
	}

	@Override
	public void show(FragmentManager manager, String tag){
		throw new UnsupportedOperationException("");
	}

	@Override
	public int show(FragmentTransaction transaction, String tag){
		throw new UnsupportedOperationException("");
	}


	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		mActivity = (Activity) context;
		try {
			mCallback = (DialogDeleteCallback) mActivity;
		} catch (ClassCastException e) {
			throw new ClassCastException(mActivity.toString() + " must implement OnArticleSelectedListener");
		}
	}

	/**
	 * On recreation the framework uses the no-argument constructor below, so mUnCollectState
	 * starts at 0 and is restored in onCreate.
	 */
	public UncollectDialogFragment(int unCollectFrom){
		mUnCollectState = unCollectFrom;
	}

	public UncollectDialogFragment(){
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// Falls back to the current field value when a key is absent.
			mUnCollectState = savedInstanceState.getInt("unCollectState", mUnCollectState);
			mPosition = savedInstanceState.getInt("position", mPosition);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("unCollectState", mUnCollectState);
		outState.putInt("position", mPosition);
	}


	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder ab = new AlertDialog.Builder(mActivity);

		ab.setMessage(R.string.str_cancel_collect_item)
				.setPositiveButton(getString(R.string.str_confirm), (dialog, which) -> {
                    mCallback.onDelete(mUnCollectState, mPosition);
                })
		.setNegativeButton(R.string.str_cancel, null);
		return ab.create();

	}

}
