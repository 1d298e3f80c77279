/*
 * Hosts a MyCollectionFragment and relays UncollectDialogFragment's delete callback to it. The
 * fragment is kept in mFragment when it is created, so onDelete can pass the state and position
 * straight through.
 */
package com.norsanix.wendaolesson.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.fragment.MyCollectionFragment;
import com.norsanix.wendaolesson.fragment.UncollectDialogFragment;

public class MyCollectionActivity extends AbsToolbarActivity implements UncollectDialogFragment.DialogDeleteCallback {

    private Fragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_my_collection);
        this.setTitleBarView(R.layout.action_bar_title);
        this.mFragment = new MyCollectionFragment();
        this.getSupportFragmentManager().beginTransaction()
                .replace(R.id.content, this.mFragment).commit();
    }

    @Override
    public void onDelete(int state, int position) {
        ((MyCollectionFragment) this.mFragment).onDialogDelete(state, position);
    }
}
