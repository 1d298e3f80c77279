/*
 * Wraps one menu row, which must be a CheckableRelativeLayout holding the icon, label, count and
 * notification children, or the constructor's casts fail. The constructor makes the row clickable
 * and starts with both the count badge and the notification image hidden. The other methods
 * forward to those children.
 */
package com.norsanix.wendaolesson.views;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norsanix.wendaolesson.R;

public final class UserMenuItem {

	private CheckableRelativeLayout mLayout;
	private ImageView mIcon;
	private TextView mLabel;
	private TextView mCount;
	private ImageView mNotification;

	public UserMenuItem(View view) {
		mLayout = null;
		mIcon = null;
		mLabel = null;
		mCount = null;
		mNotification = null;

		mLayout = (CheckableRelativeLayout) view;
		mLayout.setClickable(true);
		mIcon = (ImageView) mLayout.findViewById(R.id.img_icon);
		mLabel = (TextView) mLayout.findViewById(R.id.tv_label);
		mCount = (TextView) mLayout.findViewById(R.id.tv_count);
		mCount.setVisibility(View.GONE);
		mNotification = (ImageView) mLayout.findViewById(R.id.img_notification);
		// The row starts without a notification marker, and the count stays hidden until
		// setCountText or setCountTextVisibility shows it.
		setNotificationVisibility(false);
	}

	public void setVisibility(int visibility) {
		// The null check only matters for the layout, because the constructor always assigns it
		// before any other method can run.
		if (mLayout != null) {
			mLayout.setVisibility(visibility);
		}
	}

	public CheckableRelativeLayout getContentView() {
		return mLayout;
	}

	public void setIconImageResource(int resId) {
		mIcon.setImageResource(resId);
	}

	public void setLabelTextResource(int resId) {
		mLabel.setText(resId);
	}

	public void setLabelText(CharSequence text) {
		mLabel.setText(text);
	}

	public String getLabel() {
		// Converts the label to a String, so any spans on the text are dropped.
		return mLabel.getText().toString();
	}

	public void setCountText(CharSequence text) {
		// Only the exact text "0" hides the badge. For example, "0" is hidden while "00" or "5" is
		// shown, and the text is set either way.
		if(text.toString().equals("0")){
			mCount.setVisibility(View.GONE);
		}else {
			mCount.setVisibility(View.VISIBLE);
		}
		
		mCount.setText(text);
	}

	public void setCountTextVisibility(boolean visibility) {
		mCount.setVisibility(visibility ? View.VISIBLE : View.GONE);
	}

	public void setNotificationVisibility(boolean visibility) {
		mNotification.setVisibility(visibility ? View.VISIBLE : View.GONE);
	}

	public void setOnClickListener(View.OnClickListener l) {
		mLayout.setOnClickListener(l);
	}
}
