/*
 * Sets up the about screen on top of AbsDialogActivity's phone and tablet handling, and writes the
 * installed version into its version label through a format string.
 */
package com.norsanix.wendaolesson.activities;

import android.os.Bundle;
import android.widget.TextView;

import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.utils.Utils;

/**
 * About screen: the app name and the installed version.
 */
public class AboutUsActivity extends AbsDialogActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        setTitle(R.string.str_about_us_title);

        // On tablets the dialog has no action bar to hold a title bar.
        if (!Utils.isTablet(this)) {
            setTitleBarView(R.layout.action_bar_title);
        }

        // 版本号，例如 "版本号：1.0.0"
        TextView textVersion = (TextView) findViewById(R.id.text_about_version);
        textVersion.setText(String.format(getString(R.string.str_about_version), Utils.getVersion(this)));
    }
}
