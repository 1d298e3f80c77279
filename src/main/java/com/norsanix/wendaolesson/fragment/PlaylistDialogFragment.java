/*
 * Shows a modal dialog that lists the stored playlists in single-choice mode and reports the
 * user's choice to an OnActionListener. The list starts with an empty adapter. A task on a shared
 * single-thread executor reads the playlists from DbHelper and swaps in a filled adapter if the
 * fragment is still added. OK reports the checked playlist through onSubmit, while the cancel
 * button and cancellation report through onCancel. The listener comes from the host activity when
 * it implements the interface, or from setOnActionListener, and is cleared on detach.
 */
package com.norsanix.wendaolesson.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.database.DbHelper;
import com.norsanix.wendaolesson.model.Playlist;
import com.norsanix.wendaolesson.task.AsyncTask;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PlaylistDialogFragment extends DialogFragment {

    private Activity mActivity;

    private OnActionListener mListener;

    /**
     * Static and single-threaded, so playlist loads from every instance of this dialog run one at
     * a time, in the order they were submitted.
     */
    private static final ExecutorService LOAD_EXECUTOR = Executors.newSingleThreadExecutor();

    @Override

    public void onAttach(Context context) {

        super.onAttach(context);

        // The cast requires the host context to be an Activity, and any other context throws
        // ClassCastException. A listener is taken from the activity only when it implements
        // OnActionListener; otherwise a listener given earlier through setOnActionListener is
        // kept.
        mActivity = (Activity) context;

        if (mActivity instanceof OnActionListener) {

            mListener = (OnActionListener) mActivity;

        }

    }

    public static PlaylistDialogFragment newInstance() {

        return new PlaylistDialogFragment();

    }

    @NonNull

    @Override

    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = new Dialog(mActivity, R.style.DialogBase);

        View content = LayoutInflater.from(mActivity).inflate(R.layout.dialog_playlist, null);

        dialog.setContentView(content);

        dialog.setOnCancelListener((dialogInterface) -> {

            if (mListener != null) {

                mListener.onCancel(null);

            }

        });



        dialog.setCanceledOnTouchOutside(false);

        final ListView list = (ListView) content.findViewById(R.id.list_playlist);

        // Starts empty so the dialog can be shown before loading finishes. onPostExecute replaces
        // this adapter with a filled one rather than adding items to it.
        ArrayAdapter<Playlist> adapter = new ArrayAdapter<>(mActivity, R.layout.playlist_item_dialog);

        list.setAdapter(adapter);

        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        content.findViewById(R.id.button_ok).setOnClickListener((v) -> {

            if (mListener != null) {

                // The adapter is read back from the list because by now it may be the loaded one,
                // not the empty one created above.
                ArrayAdapter<Playlist> listAdapter = (ArrayAdapter<Playlist>) list.getAdapter();

                int position = list.getCheckedItemPosition();

                // In single-choice mode getCheckedItemPosition returns INVALID_POSITION when
                // nothing is checked, so the listener then receives null.
                Playlist playlist = (position == ListView.INVALID_POSITION) ? null : listAdapter

                        .getItem(position);

                mListener.onSubmit(playlist);

                // With no selection, onSubmit(null) is still sent but the dialog stays open, so
                // the user can pick a playlist and press OK again.
                if (playlist != null) {

                    dismissAllowingStateLoss();

                }

            }

        });



        content.findViewById(R.id.btn_cancel).setOnClickListener((v) -> {

            // Dismisses before reporting. Unlike OK, it passes the checked playlist to onCancel,
            // and that playlist may be null.
            dismissAllowingStateLoss();

            if (mListener != null) {

                ArrayAdapter<Playlist> listAdapter = (ArrayAdapter<Playlist>) list.getAdapter();

                int position = list.getCheckedItemPosition();

                Playlist playlist = (position == ListView.INVALID_POSITION) ? null : listAdapter

                        .getItem(position);

                mListener.onCancel(playlist);

            }

        });



        // Load the playlists off the main thread and fill the list when done

        new AsyncTask<Void, Void, List<Playlist>>() {

            @Override

            protected List<Playlist> doInBackground(Void params) {

                DbHelper db = DbHelper.sharedInstance(mActivity);

                return db.getPlaylist();

            }



            @Override

            protected void onPostExecute(List<Playlist> results) {

                super.onPostExecute(results);

                // Skips the update if the fragment was removed while the load ran. A null result
                // leaves the empty adapter in place.
                if (isAdded()) {

                    if (results != null) {

                        ArrayAdapter<Playlist> adapter = new ArrayAdapter<>(mActivity, R.layout.playlist_item_dialog, results);

                        list.setAdapter(adapter);

                    }

                }

            }

        }.execute(LOAD_EXECUTOR, null);



        dialog.setCanceledOnTouchOutside(false);

        return dialog;

    }



    /**
     * Replaces any listener taken from the host activity. onAttach overwrites it again if the host
     * implements the interface, and onDetach clears it.
     */
    public void setOnActionListener(OnActionListener l) {

        mListener = l;

    }



    @Override

    public void onCancel(DialogInterface dialog) {

        super.onCancel(dialog);

        // Cancellation carries no selection, so the listener always receives null here.
        if (mListener != null) {

            mListener.onCancel(null);

        }

    }



    public interface OnActionListener {

        void onSubmit(Playlist playlist);

        void onCancel(Playlist playlist);

    }



    @Override

    public void onDetach() {

        super.onDetach();

        // Dropped so the detached fragment keeps no reference to the listener; later clicks are
        // ignored by the null checks.
        mListener = null;

    }

}
