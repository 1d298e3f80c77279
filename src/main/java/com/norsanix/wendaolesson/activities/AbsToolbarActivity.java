package com.norsanix.wendaolesson.activities;

import android.app.ActionBar;
import android.view.View;
import android.view.ViewGroup;

import com.norsanix.wendaolesson.views.TitleBar;

/**
 * Screen whose title bar is a custom layout shown in the framework action bar. The activity
 * title is kept in the layout's R.id.title.
 */
public abstract class AbsToolbarActivity extends AbsBaseActivity {

    private final TitleBar mTitleBar = new TitleBar();

    /**
     * Inflates the layout as the action bar's only content and shows the current title in it.
     * Its views can then be found with findViewById or getTitleBar().getView().
     */
    public void setTitleBarView(int layout) {
        View view = getLayoutInflater().inflate(layout, null);
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(view, new ActionBar.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mTitleBar.setView(view);
        mTitleBar.setTitle(getTitle());
    }

    /**
     * Its view is null until setTitleBarView is called.
     */
    public TitleBar getTitleBar() {
        return mTitleBar;
    }

    /**
     * setTitle also updates the title bar once setTitleBarView has given it a view.
     */
    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        if (mTitleBar.getView() != null) {
            mTitleBar.setTitle(title);
        }
    }
}
