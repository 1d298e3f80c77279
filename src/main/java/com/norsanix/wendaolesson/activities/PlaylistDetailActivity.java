/*
 * Displays the lessons of one playlist. It reads the Playlist parcel from the intent, titles the
 * screen with its name, and hosts a PlayListLessonFragment set to type 4 and that playlist's id.
 * Confirmation from the delete dialog is passed to the fragment's doOnOkCallback, and the
 * adapter's all-checked and canceled events set the fragment's select-all checkbox directly.
 */
package com.norsanix.wendaolesson.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.fragment.DeleteDialog;
import com.norsanix.wendaolesson.fragment.PlayListLessonFragment;
import com.norsanix.wendaolesson.model.Playlist;
import com.norsanix.wendaolesson.views.LessonInPlaylistAdapter;

/**
 * 播放列表详情
 *
 */
public class PlaylistDetailActivity extends AbsToolbarActivity
        implements DeleteDialog.DialogOKCallback,
        LessonInPlaylistAdapter.IBoxCheckedListener {

    // 正常布局
    private Fragment mPlaylistDetailFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 设置内容视图布局
        setContentView(R.layout.activity_lesson_list);

        setTitleBarView(R.layout.action_bar_playlist);

        FragmentManager fm = getSupportFragmentManager();

        // The intent must carry a playlist extra, since its id and name are used right away.
        Playlist playList = getIntent().getParcelableExtra("playlist");

        // The setters chain on the new fragment, so it is configured before the transaction adds
        // it.
        mPlaylistDetailFragment = (new PlayListLessonFragment())
                .setType(4)
                .setPlaylistId(playList.id);
        setTitle(playList.name);

        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.content, mPlaylistDetailFragment).commit();
    }

    @Override
    public void onOKCallback() {
        ((PlayListLessonFragment)mPlaylistDetailFragment).doOnOkCallback();
    }

    @Override
    public void onBoxCanceled() {
        ((PlayListLessonFragment)mPlaylistDetailFragment).mBoxCheckAll.setChecked(false);
    }

    @Override
    public void onBoxAllChecked() {
        ((PlayListLessonFragment)mPlaylistDetailFragment).mBoxCheckAll.setChecked(true);
    }
}
