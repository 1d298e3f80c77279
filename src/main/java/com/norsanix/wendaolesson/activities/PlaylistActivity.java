/*
 * Shows the playlist screen by placing a PlaylistFragment in the content container under a plain
 * title bar, and forwards the create-playlist dialog's OK callback to that fragment.
 */
package com.norsanix.wendaolesson.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.fragment.CreatePlayListDialog;
import com.norsanix.wendaolesson.fragment.PlaylistFragment;

/**
 * 播放列表
 *
 */
public class PlaylistActivity extends AbsToolbarActivity implements CreatePlayListDialog.DialogOKCallback{

    private Fragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 设置内容视图布局
        setContentView(R.layout.activity_playlist);
        setTitleBarView(R.layout.action_bar_title);
        // 加载fragment
        mFragment = new PlaylistFragment();
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // replace runs on every onCreate, so a recreated activity swaps in a new fragment, and
        // that new one is the fragment mFragment refers to in onOKCallback.
        ft.replace(R.id.content, mFragment).commit();
    }

    @Override
    public void onOKCallback() {
        ((PlaylistFragment)mFragment).onOKCallback();
    }
}
