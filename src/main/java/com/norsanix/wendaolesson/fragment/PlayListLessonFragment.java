/*
 * Shows a list of lessons, either one playlist or a category chosen by mLessonType, in a
 * drag-sortable list inside PlaylistDetailActivity, whose title bar supplies the remove and finish
 * buttons. onViewCreated wires up the list, the buttons, the check-all box and the delete dialog,
 * then loads lessons from the database off the main thread unless the type is 1. In removing mode,
 * entered by showRemoving and left by finishDelete, tapping a row toggles its checkbox and records
 * its position in the adapter's mDeleteCollection, and doOnOkCallback then deletes those positions
 * from the database and the list. Dragging a row reorders mData, and for type 4 the new order is
 * written back in onPause. The type, playlist id and removing flag survive recreation through the
 * saved instance state.
 */
package com.norsanix.wendaolesson.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norsanix.wendaolesson.CourseApplication;
import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.activities.PlayerActivity;
import com.norsanix.wendaolesson.activities.PlaylistDetailActivity;
import com.norsanix.wendaolesson.database.DbHelper;
import com.norsanix.wendaolesson.model.LessonInfo;
import com.norsanix.wendaolesson.model.Playlist;
import com.norsanix.wendaolesson.task.AsyncTask;
import com.norsanix.wendaolesson.utils.Logger;
import com.norsanix.wendaolesson.utils.Utils;
import com.norsanix.wendaolesson.utils.WKConst;
import com.norsanix.wendaolesson.utils.WkHelper;
import com.norsanix.wendaolesson.views.LessonInPlaylistAdapter;
import com.norsanix.wendaolesson.views.OnSingleClickListener;
import com.norsanix.wendaolesson.views.draglistview.DragSortListView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

@SuppressLint("ValidFragment")
public class PlayListLessonFragment extends AbsListFragment {

	private LinearLayout mLayoutCheckAll;
	private RelativeLayout mLayoutNoLesson;
	public CheckBox mBoxCheckAll;
	private ImageButton mBtnRemove;
	private TextView mTvFinish;
	private Button mBtnDelete;
	/**
	 * Set by the drop listener and read only in savePlaylistData, so an untouched order is never
	 * rewritten.
	 */
	private boolean mIsDraged = false;
	/**
	 * Restored from the saved state and applied again in onViewCreated and after each load.
	 */
	private boolean mIsRemoving = false;

	private LessonInPlaylistAdapter mAdapter = null;
	private PlaylistDialogFragment mPlaylistDialog;
	/**
	 * Stays null until loadDataFromLocal delivers results, and the drop listener reorders it in
	 * place.
	 */
	List<LessonInfo> mData;
	
	private static FragmentManager sManager;
	private DeleteDialog mDialogDelete;

	/**
	 * 1 skips loading entirely, 2 loads by time, 4 loads one playlist and enables saving the
	 * order, and any other value is passed to getLessonInfoListByType.
	 */
	private int mLessonType = 1;
	private DragSortListView mListView = null;

	/**
	 * Stays -1 unless setPlaylistId is called; the playlist query, deletes and order saving all
	 * use it.
	 */
	private int mPlaylistId = -1;
	private PlaylistDetailActivity mActivity;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host must be a PlaylistDetailActivity, or this cast throws ClassCastException.
		mActivity = (PlaylistDetailActivity)context;
	}

	/**
	 * Returns this so it can be chained with setPlaylistId; the value is read when the list is
	 * loaded.
	 */
	public PlayListLessonFragment setType(int type) {
		mLessonType = type;
		return this;
	}

	public PlayListLessonFragment setPlaylistId(int id) {
		mPlaylistId = id;
		return this;

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Logger.d("TAG", "onCreateView");
		return LayoutInflater.from(mActivity).inflate(R.layout.fragment_playlist_detail, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		// Kept in a static field and cleared in onDestroyView.
		sManager = getFragmentManager();
		super.onViewCreated(view, savedInstanceState);
		Logger.d("TAG", "onViewCreated");
		// Runs before the mode and the load are set up, so the restored type, id and flag decide
		// both.
		restoreSavedInstanceState(savedInstanceState);
		
		initViews(view);
		mAdapter = new LessonInPlaylistAdapter(mActivity);
		mPlaylistDialog = PlaylistDialogFragment.newInstance();
        // The layout's list view must be a DragSortListView, or this cast fails.
        mListView =(DragSortListView) getListView();
		mListView.setAdapter(mAdapter);
		
		setListItemClick();
		setAdapterEventListener();


		// Moves one entry: with [A,B,C], dropping from 0 to 2 removes A to give [B,C], then
		// inserts it at 2 to give [B,C,A].
		mListView.setDropListener((from, to) -> {

			mIsDraged = true;
			LessonInfo lesson = mData.get(from);
			mData.remove(from);
			mData.add(to, lesson);
			mAdapter.setData(mData);
		});


		mBtnRemove.setOnClickListener(new OnSingleClickListener() {
			
			@Override
			public void onSingleClick(View view) {
				
				showRemoving();				
			}
		});

		mTvFinish.setOnClickListener(new OnSingleClickListener() {
			
			@Override
			public void onSingleClick(View v) {
				
				finishDelete();
			}
		});

		// Unchecking dims the delete button only if no positions remain in mDeleteCollection once
		// setAllChecked(false) has run.
		mBoxCheckAll.setOnCheckedChangeListener((compoundButton, isChecked) -> {

			mAdapter.setAllChecked(isChecked);
			if (isChecked) {
				mBtnDelete.setTextColor(ContextCompat.getColor(mActivity, R.color.color_ui_accent_red));
			} else {
				if (mAdapter.mDeleteCollection.size() == 0) {
					mBtnDelete.setTextColor(ContextCompat.getColor(mActivity, R.color.color_ui_accent_red_70));
						}
			}
		});
		

		mDialogDelete = new DeleteDialog();
		mBtnDelete.setOnClickListener(new OnSingleClickListener() {
			
			@Override
			public void onSingleClick(View v) {

				// Skips the tap while this single dialog instance is already shown.
				if (!mDialogDelete.isAdded()) {

					if (mAdapter.mDeleteCollection.size() > 0) {

						mDialogDelete.setData(mAdapter.mDeleteCollection.size());
						mDialogDelete.show(getFragmentManager(), "delete_playlist_course");

					} else {
						Utils.toast(mActivity, CourseApplication.getContext().getString(R.string.str_select_course_delete));
					}
					
				}
				
			}
		});
		
		// Reapplies the restored mode; finishDelete also resets every control to its default
		// visibility.
		if (mIsRemoving) {
			
			showRemoving();
		} else {
			finishDelete();
		}
		
		// With type 1 nothing is loaded, and the adapter keeps whatever data it starts with.
		if (mLessonType != 1) {

			loadDataFromLocal();
		}
		
	}
	
	
	private void initViews(View view) {
		
		mLayoutNoLesson = (RelativeLayout) view.findViewById(R.id.layout_playlist_no_lesson);
		mBtnDelete = (Button) view.findViewById(R.id.btn_playlist_delete);
		mLayoutCheckAll = (LinearLayout) view.findViewById(R.id.layout_playlist_check_all);
		mBoxCheckAll = (CheckBox) view.findViewById(R.id.checkbox_all);
		// The remove and finish buttons are found in the activity's title bar, not in this
		// fragment's layout.
		mBtnRemove = (ImageButton) mActivity.getTitleBar().getView()
				.findViewById(R.id.btn_actionbar_delete);
		mTvFinish = (TextView) mActivity.getTitleBar().getView()
				.findViewById(R.id.tv_actionbar_finish);
	}
	
	private void setListItemClick() {
		
		mListView.setOnItemClickListener((parent, view, position, id) -> {

			if(!mIsRemoving) {
				openPlayerActivity(position);
			} else {

				// Toggles the tapped row's checkbox directly and keeps mDeleteCollection in step
				// with it, keyed by list position.
				CheckBox boxRemove = (CheckBox) view.findViewById(R.id.checkbox_remove);
				if (!boxRemove.isChecked()) {

					boxRemove.setChecked(true);
					mAdapter.mDeleteCollection.add(position);
					mBtnDelete.setTextColor(ContextCompat.getColor(mActivity,
							R.color.color_ui_accent_red));
				} else {

					boxRemove.setChecked(false);
					mAdapter.mDeleteCollection.remove(position);
					mAdapter.mBoxCheckedListener.onBoxCanceled();
					if (mAdapter.mDeleteCollection.size() == 0) {
						mBtnDelete.setTextColor(ContextCompat.getColor(mActivity,
								R.color.color_ui_accent_red_70));
					}
				}
				// Once the number of selected positions equals the row count, reports all rows
				// checked through the adapter's listener.
				if (mAdapter.mDeleteCollection.size() == mAdapter.getCount()) {

					mAdapter.mBoxCheckedListener.onBoxAllChecked();
				}
			}
		});
	}
	
	
	private void setAdapterEventListener() {
		
		mAdapter.setOnEventListener(new LessonInPlaylistAdapter.OnEventListener() {

			@Override
			public void onDownload(LessonInfo lesson, int position) {
				
				if (lesson != null) {

					// A lesson already on the device opens in the player instead of being
					// downloaded again.
					if (WkHelper.getInstance().exists(lesson)) {
						openPlayerActivity(position);
					} else {

						WkHelper.getInstance().downloadLesson(lesson, new WkHelper.OnWkDownloadListener() {
							@Override
							public void onStart() {

								Utils.toast(mActivity,
										CourseApplication.getContext().getString(R.string.str_start_download_colon) +
												lesson.name);
							}

							@Override
							public void onComplete(boolean result, String error) {

								if (result) {

									Utils.toast(mActivity,
											CourseApplication.getContext().getString(R.string.str_download) + lesson.name +
													CourseApplication.getContext().getString(R.string.str_success));
									// Redraws the rows only after a successful download.
									mAdapter.notifyDataSetChanged();

								} else {
									Utils.toast(mActivity,
											CourseApplication.getContext().getString(R.string.str_download) + lesson.name +
													CourseApplication.getContext().getString(R.string.str_fail_comma) + error);
								}
							}
						});
					}
				}
			}

			@Override
			public void onShare(LessonInfo lesson, int position) {
			}

			@Override
			public void onAddPlaylist(LessonInfo lesson, int position) {
				
				if (lesson != null) {
					
					mPlaylistDialog.show(getFragmentManager(), "dialog");
					mPlaylistDialog.setOnActionListener(new PlaylistDialogFragment.OnActionListener() {
						
						@Override
						public void onSubmit(Playlist playlist) {
							
							if(playlist != null) {
								
								// Sets the playlist id on the lesson object in memory before the
								// database update.
								lesson.playlistId = playlist.id;								
								DbHelper.sharedInstance(mActivity).updatePlaylistLesson(lesson, playlist);
								Utils.toast(mActivity, 
										String.format(
												CourseApplication.getContext().getString(R.string.str_add_success), 
												lesson.name, playlist.name));
							} else {
								
								Utils.toast(mActivity, CourseApplication.getContext().getString(R.string.str_select_one_playlist));
							}
						}
						
						@Override
						public void onCancel(Playlist playlist) {
							mPlaylistDialog.dismissAllowingStateLoss();
						}
					});
				}
			}	
		});
	}

	


	private void showDeleteResult() {
		
		Toast toast = new Toast (mActivity);
		View view = LayoutInflater.from(mActivity).inflate(R.layout.toast_content, null);
		TextView tvContent = (TextView) view.findViewById(android.R.id.text1);
		// The count comes from mDeleteCollection, which doOnOkCallback clears only after this
		// toast is built.
		tvContent.setText(String.format(
				CourseApplication.getContext().getString(R.string.str_delete_lesson_success),
				mAdapter.mDeleteCollection.size()));
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(view);
		toast.show();
	}

	private void showRemoving() {
		
		// Does nothing when the list is empty, so removing mode can't start with no lessons.
		if (mAdapter.getCount() > 0) {

			mAdapter.setRemoving(true);
			mIsRemoving = true;
			mBtnRemove.setVisibility(View.INVISIBLE);
			mTvFinish.setVisibility(View.VISIBLE);
			mBtnDelete.setVisibility(View.VISIBLE);
			mLayoutCheckAll.setVisibility(View.VISIBLE);
		}
	}

	private void finishDelete() {
		
		// Leaves removing mode and clears the selections; unticking check-all also fires its
		// listener with false.
		mAdapter.setRemoving(false);
		mAdapter.mDeleteCollection.clear();
		mIsRemoving = false;
		mBoxCheckAll.setChecked(false);
		mBtnRemove.setVisibility(View.VISIBLE);
		mTvFinish.setVisibility(View.INVISIBLE);
		mBtnDelete.setVisibility(View.GONE);
		mLayoutCheckAll.setVisibility(View.GONE);
	}
	
	private void doDeleteCourse() {

		Logger.i("zxxtag","mAdapter count:" + mAdapter.getCount());
		// Walk backwards so removing an item doesn't shift the positions still to be checked
		for (int i =mAdapter.getCount() - 1; i >= 0; i--) {
		    	// Selections are positions, so with [A,B,C] and {0,2} selected, i=2 removes C, i=1
		    	// is skipped and i=0 removes A, leaving [B].
		    	if(mAdapter.mDeleteCollection.contains(i)){
					DbHelper.sharedInstance(mActivity).deletePlaylistLesson(mAdapter.getData().get(i), mPlaylistId);
					mAdapter.getData().remove(i);

				}
		}
		mAdapter.notifyDataSetChanged();
		// An emptied list shows the no-lesson layout, but mIsRemoving is left as it is here.
		if(mAdapter.getCount() == 0) {
			mLayoutNoLesson.setVisibility(View.VISIBLE);
			mBtnRemove.setVisibility(View.VISIBLE);
			mTvFinish.setVisibility(View.INVISIBLE);
		}

	}
	
	private void savePlaylistData() {
        Logger.i("zxxtag", "savePlaylistData()");
			// Writes the whole adapter order, and only for a playlist (type 4) after at least one
			// drag.
			if (mLessonType == 4 && mIsDraged) {

				DbHelper.sharedInstance(mActivity).updatePlaylistAll(mAdapter.getData(), mPlaylistId);
			}
	}

	public void openPlayerActivity(int position) {

		if (mAdapter != null) {

			if (mAdapter.getCount() > 0) {

				int playistId;
				// The id sent to the player comes from the first lesson, not from mPlaylistId.
				playistId = mAdapter.getData().get(0).playlistId;
				Intent intent = new Intent();
				// Assumes the adapter's list is an ArrayList of Parcelable lessons, or this cast
				// throws.
				intent.putParcelableArrayListExtra("lesson_list", (ArrayList<? extends Parcelable>) mAdapter.getData());
				intent.putExtra("play_list_id", playistId);
				intent.putExtra("lesson_list_index", position);
				intent.putExtra("lesson_list_from", WKConst.LESSON_FROM_LIST);
                PlayerActivity.start(this.getActivity(), intent);
			}
		}
	}

	@Override
	public void onResume() {
		Logger.d("TAG", "onResume");
		super.onResume();
	}

	private void loadDataFromLocal() {
		
		// Uses the app's own AsyncTask, given a new single-thread executor on each call.
		new AsyncTask<Void, Void, List<LessonInfo>>() {
			
			@Override
			protected List<LessonInfo> doInBackground(Void param) {
				
				if (mLessonType == 4) {

					return DbHelper.sharedInstance(mActivity).getLessonInfoListByPlaylist(mPlaylistId);
				} else if (mLessonType == 2) {

					return DbHelper.sharedInstance(mActivity).getLessonInfoListByTime();
				} else {

					return DbHelper.sharedInstance(mActivity).getLessonInfoListByType(mLessonType);
				}
			}
			
			@Override
			protected void onPostExecute(List<LessonInfo> results) {

				super.onPostExecute(results);
                mData = results;
				// Only null shows the empty layout; an empty list takes the else branch with zero
				// rows.
				if (mData == null) {
					
					mLayoutNoLesson.setVisibility(View.VISIBLE);
					mBtnRemove.setVisibility(View.INVISIBLE);
				} else {
					
					Logger.i("zxxtag","playlist!!!!mdata size:" + mData.size());
					mLayoutNoLesson.setVisibility(View.GONE);
					mBtnRemove.setVisibility(View.VISIBLE);
					mAdapter.setData(results);
					mAdapter.notifyDataSetChanged();
					// The result can arrive after the fragment has been detached, so removing mode
					// is reapplied only while it is still added.
					if (mIsRemoving && isAdded()) {
						showRemoving();
					}
				}
                
			}
		}.execute(Executors.newSingleThreadExecutor(), null);
	}

	private void restoreSavedInstanceState(Bundle savedInstanceState) {

		Logger.d("TAG", "restoreSavedInstanceState");
		if (savedInstanceState != null) {
			// These keys must match the ones written in onSaveInstanceState.
			mLessonType = savedInstanceState.getInt("type");
			mPlaylistId = savedInstanceState.getInt("playlist");
			mIsRemoving = savedInstanceState.getBoolean("isRemoving");
		}
	}

	@Override
	public void onPause() {
		Logger.d("TAG", "onPause");
		// Saving here persists a changed order each time the fragment leaves the foreground.
		savePlaylistData();
		super.onPause();
	}

	@Override
	public void onStop() {
		Logger.d("TAG", "onStop");
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		// Clears the static reference set in onViewCreated.
		sManager = null;
		super.onDestroyView();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		Logger.d("TAG", "onSaveInstanceState");
		super.onSaveInstanceState(outState);
		outState.putInt("type", mLessonType);
		outState.putInt("playlist", mPlaylistId);
		outState.putBoolean("isRemoving", mIsRemoving);
	}


	/**
	 * Deletes first, then shows the toast while mDeleteCollection still holds the count, and only
	 * then clears the selection.
	 */
	public void doOnOkCallback() {
			doDeleteCourse();
			showDeleteResult();
			mAdapter.mDeleteCollection.clear();
			mAdapter.setAllChecked(false);
			Logger.i("zxxtag", "collection size:" + mAdapter.mDeleteCollection.size());

		}
}
