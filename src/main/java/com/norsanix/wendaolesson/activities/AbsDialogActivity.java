package com.norsanix.wendaolesson.activities;

import android.os.Bundle;

import com.norsanix.wendaolesson.utils.Utils;
import com.norsanix.wendaolesson.views.TitleBar;

/**
 * Screen shown full size with a title bar on phones and as a floating dialog on tablets. A
 * dialog has no action bar, so subclasses call setTitleBarView on phones only, and on tablets the
 * title bar views are looked up in the dialog's own content.
 */
public abstract class AbsDialogActivity extends AbsToolbarActivity {

    /**
     * The dialog theme has to be set before super.onCreate builds the window.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (Utils.isTablet(this)) {
            setTheme(android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
        }
        super.onCreate(savedInstanceState);
    }

    /**
     * On tablets, when no title bar layout was set, the title bar's view is the activity content,
     * so getTitleBar().getView().findViewById reaches the views the dialog layout holds.
     */
    @Override
    public TitleBar getTitleBar() {
        TitleBar titleBar = super.getTitleBar();
        if (titleBar.getView() == null && Utils.isTablet(this)) {
            titleBar.setView(findViewById(android.R.id.content));
        }
        return titleBar;
    }
}
