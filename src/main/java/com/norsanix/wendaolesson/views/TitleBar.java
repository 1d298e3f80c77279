/*
 * Holds a title-bar view and sets the text of its child with id title. setView must come before
 * setTitle, or setTitle throws IllegalStateException. A view without that child is silently left
 * unchanged.
 */
package com.norsanix.wendaolesson.views;

import android.view.View;
import android.widget.TextView;

import com.norsanix.wendaolesson.R;

public final class TitleBar {

	private View mContentView;

	public TitleBar() {
		mContentView = null;
	}

	public void setView(View view) {
		mContentView = view;
	}

	public View getView() {
		return mContentView;
	}

	public void setTitle(CharSequence label) {
		if (mContentView != null) {
			final TextView title = (TextView) mContentView.findViewById(R.id.title);
			if (title != null) {
				title.setText(label);
			}
		} else {
			throw new IllegalStateException("[TitleBar] content view not set!");
		}
	}
}
