/*
 * Adapts a list of LessonInfo entries to rows showing a cover image, the lesson and course names,
 * and either a remove checkbox or a drag handle depending on removal mode. Checked rows are
 * tracked as Integer positions in mDeleteCollection. setAllChecked fills or clears that set, and
 * getView reads it to set each checkbox. The hosting context must implement IBoxCheckedListener,
 * because the constructor casts it.
 */
package com.norsanix.wendaolesson.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.model.LessonInfo;
import com.norsanix.wendaolesson.model.ServerInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LessonInPlaylistAdapter extends BaseAdapter {
	private final LayoutInflater mInflater;
	private List<LessonInfo> mData = new ArrayList<LessonInfo>();
	private final Context mContext;
	private boolean mIsRemoving = false;
	/**
	 * Holds autoboxed Integer row positions, not LessonInfo objects; setData does not clear it, so
	 * entries refer to positions in whatever list is current.
	 */
	public final Set<Object> mDeleteCollection = new HashSet<Object>();
	// save the checked(deleted) items' position
	private OnEventListener mEventListener;
	public final IBoxCheckedListener mBoxCheckedListener;
	private class LessonHolder {
		ImageView mLessonCover;
		TextView mLessonDate;
		TextView mLessonName;
		TextView mCourseName;
		CheckBox mBoxRemove;
		ImageView mImgSort;
	}

	public LessonInPlaylistAdapter(Context context) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		
		// Throws ClassCastException if the context does not implement IBoxCheckedListener, so only
		// such a context can create this adapter.
		mBoxCheckedListener = (IBoxCheckedListener) context;
	}

	/**
	 * Takes effect on the next getView pass; this method does not call notifyDataSetChanged
	 * itself.
	 */
	public void setRemoving(boolean whetherShow) {
		mIsRemoving = whetherShow;
	}

	// check every item, or clear the selection when every item is already checked
	public void setAllChecked(boolean allChecked) {
		// With false, the set is cleared only when every row is already checked; e.g. 3 of 5
		// checked leaves the set unchanged and skips the refresh.
		if (allChecked || mDeleteCollection.size() == getCount()) {
			if (!allChecked) {
				mDeleteCollection.clear();
			}
			if (allChecked) {
				for (int i = 0; i < mData.size(); i++) {
					mDeleteCollection.add(i);
				}
			}
			notifyDataSetChanged();
		}
	}

	public void setData(List<LessonInfo> lesson) {
		mData = lesson;
		notifyDataSetChanged();
	}

	public List<LessonInfo> getData() {
		return mData;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int i) {
		return mData.get(i);
	}

	public List<LessonInfo> getDeleteLessons(){
		return new ArrayList<LessonInfo>();
	}
	
	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	@SuppressLint("InflateParams")
	public View getView(final int position, View view, ViewGroup viewGroup) {
		// A fresh holder is built on every call, but it is replaced by the tagged one when a
		// recycled row is passed in.
		LessonHolder holder = new LessonHolder();

		if (view == null) {
			view = mInflater.inflate(R.layout.item_playlist_course, null);
			holder.mLessonCover = (ImageView) view
					.findViewById(R.id.img_course_cover);
			holder.mLessonDate = (TextView) view
					.findViewById(R.id.tv_course_date);
			holder.mCourseName = (TextView) view
					.findViewById(R.id.tv_course_name);
			holder.mLessonName = (TextView) view
					.findViewById(R.id.tv_course_detail);
			holder.mBoxRemove = (CheckBox) view
					.findViewById(R.id.checkbox_remove);
			holder.mImgSort = (ImageView) view.findViewById(R.id.img_drag_handle);
			view.setTag(holder);
		} else {
			holder = (LessonHolder) view.getTag();
		}

		LessonInfo lesson = mData.get(position);
		holder.mLessonName.setText(lesson.name);
		holder.mCourseName.setText(lesson.courseName);

		// Removal mode swaps the drag handle for the checkbox, so the two never show together.
		if (mIsRemoving) {
			holder.mBoxRemove.setVisibility(View.VISIBLE);
			holder.mImgSort.setVisibility(View.GONE);
		} else {
			holder.mBoxRemove.setVisibility(View.GONE);
			holder.mImgSort.setVisibility(View.VISIBLE);
		}

		Glide.with(mContext).load(ServerInfo.sLessonPictureBase + lesson.pictureId)
		.placeholder(R.drawable.course_default).crossFade().skipMemoryCache(true)
		.into(holder.mLessonCover);
		

		// contains(position) autoboxes to Integer, matching the Integer entries added by
		// setAllChecked; both branches set the state because a recycled row keeps the previous
		// row's check.
		if (mDeleteCollection.contains(position)) {
			holder.mBoxRemove.setChecked(true);
		} else {
			holder.mBoxRemove.setChecked(false);			
		}

		return view;
	}
	
	
    public interface IBoxCheckedListener {
    	public void onBoxAllChecked();
    	public void onBoxCanceled();
    }

	public void setOnEventListener(OnEventListener l) {
		mEventListener = l;
	}

	public interface OnEventListener {
		void onShare(LessonInfo lesson, int position);

		void onAddPlaylist(LessonInfo lesson, int position);

		void onDownload(LessonInfo lesson, int position);
	}
}
