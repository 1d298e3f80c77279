/*
 * Lists the stored playlists, lets the user add, rename or delete them, and opens a playlist's
 * details in PlaylistDetailActivity. The inner Adapter holds a list read from DbHelper. It is
 * reloaded on every resume, after each delete and whenever onOKCallback is called. One
 * CreatePlayListDialog instance is created per view and shared by the add and rename buttons, with
 * the playlist to rename passed as an argument. Row buttons learn which playlist they act on from
 * the position that getView stores in their view id.
 */
package com.norsanix.wendaolesson.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.activities.PlaylistDetailActivity;
import com.norsanix.wendaolesson.database.DbHelper;
import com.norsanix.wendaolesson.model.Playlist;

import java.util.List;

@SuppressLint("ValidFragment")

public class PlaylistFragment extends AbsListFragment {

    private Activity mActivity;

    private Adapter mAdapter;

    private CreatePlayListDialog mDialogEdit;

    private FragmentManager mManager;



    @Override

    public void onAttach(Context context) {

        super.onAttach(context);

        mActivity = (Activity) context;

    }



    @Override

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_playlist, container, false);

    }



    @Override

    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        mManager = getFragmentManager();

        // A single dialog instance is reused, and the isAdded checks before each show keep it from
        // being shown twice at once.
        mDialogEdit = new CreatePlayListDialog();

        mAdapter = new Adapter();

        setListAdapter(mAdapter);

        Button buttonAdd = (Button) view.findViewById(R.id.btn_playlist_new);



        buttonAdd.setOnClickListener((v) -> {

            // Clears any playlist left in the arguments by an earlier rename, so the dialog opens
            // without one.
            mDialogEdit.setArguments(null);

            if (!mDialogEdit.isAdded()) {

                mDialogEdit.show(mManager, "dialog");

            }

        });



        getListView().setOnItemClickListener((parent, v, position, id) -> {

            Playlist playlist = mAdapter.getItem(position);

            Intent intent = new Intent(mActivity, PlaylistDetailActivity.class);

            // The playlist is passed under the key "playlist", the same key the rename button puts
            // in the dialog arguments.
            intent.putExtra("playlist",playlist);

            startActivity(intent);

        });

    }

    

    /**
     * Returns true when no fragment tagged "mPlaylistDetailFragment" exists. Otherwise it replaces
     * the content container with a fresh PlaylistFragment and returns false.
     */
    public boolean isFragmentBack() {

        boolean result = false;

        Fragment playlistDetailFragment = mManager.findFragmentByTag("mPlaylistDetailFragment");

        if (playlistDetailFragment == null) {

            result = true;

        } else {

            FragmentTransaction ft = mManager.beginTransaction();

            ft.replace(R.id.content, new PlaylistFragment(), "mPlayListFragment");

            ft.commit();

        }

        return result;

    }



    @Override

    public void onResume() {

        // Reloads from the database each time the fragment resumes, so changes made while it was
        // paused appear.
        mAdapter.loadData();

        mAdapter.notifyDataSetChanged();

        super.onResume();

    }



    class Adapter extends BaseAdapter {



        /**
         * Null until loadData first runs; getCount and getItem treat null as an empty list.
         */
        private List<Playlist> mData;



        void loadData() {

            DbHelper db = DbHelper.sharedInstance(mActivity);

            mData = db.getPlaylist();

        }



        @Override

        public int getCount() {

            return (mData == null)? 0 : mData.size();

        }



        @Override

        public Playlist getItem(int position) {

            return (mData == null)? null : mData.get(position);

        }



        @Override

        public long getItemId(int position) {

            // Every row reports id 0, so rows are identified by position instead.
            return 0;

        }



        @Override

        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            if (convertView == null) {

                convertView = LayoutInflater.from(mActivity).inflate(R.layout.playlist_item, parent, false);

                holder = new ViewHolder();

                holder.mTvName = (TextView) convertView.findViewById(R.id.tv_name);

                holder.mRename = convertView.findViewById(R.id.btn_rename);

                holder.mDelete = convertView.findViewById(R.id.btn_delete);

                // Listeners are attached only when a row is inflated and they survive recycling.
                // They therefore read the current position from the view id set below rather than
                // capturing the position.
                holder.mRename.setOnClickListener((v) -> {

                    Bundle bundle = new Bundle();

                    bundle.putParcelable("playlist", mAdapter.getItem(v.getId()));

                    if(!mDialogEdit.isAdded()){

                        mDialogEdit.setArguments(bundle);

                        mDialogEdit.show(mManager, "dialog");

                    }



                });

                holder.mDelete.setOnClickListener((v) -> {

                    DbHelper db = DbHelper.sharedInstance(mActivity);

                    // Deletes the playlist at the position stored in the button's id, then reloads
                    // and redraws the whole list.
                    db.deletePlaylist(mAdapter.getItem(v.getId()));



                    mAdapter.loadData();

                    mAdapter.notifyDataSetChanged();

                });



                convertView.setOnClickListener((v) -> {

                    // Forwards a click on the row itself to the ListView's item click listener,
                    // which opens the detail screen. The row id is passed as both the position and
                    // the id.
                    PlaylistFragment.this.getListView().performItemClick

                            (v, v.getId(), v.getId());

                });

                convertView.setTag(holder);

            } else {

                holder = (ViewHolder) convertView.getTag();

            }



            // mData is non-null here because getView is only asked for positions below getCount.
            Playlist pl = mData.get(position);

            // Example: a row first inflated for position 0 and later recycled for position 5 gets
            // id 5 here, so its rename and delete buttons then act on item 5.
            holder.mRename.setId(position);

            holder.mDelete.setId(position);

            // Default playlists cannot be renamed or deleted, so their buttons are hidden.
            // Visibility is set for every row because recycled views keep the previous row's
            // state.
            holder.mRename.setVisibility(pl.isDefault ? View.GONE : View.VISIBLE);

            holder.mDelete.setVisibility(pl.isDefault ? View.GONE : View.VISIBLE);

            convertView.setId(position);

            holder.mTvName.setText(pl.name);

            return convertView;

        }



        class ViewHolder {

            TextView mTvName;

            View mRename,mDelete;

        }



    }



    /**
     * Same reload and redraw as onResume, but run at once instead of waiting for the next resume.
     */
    public void onOKCallback() {

        mAdapter.loadData();

        mAdapter.notifyDataSetChanged();

    }

}
