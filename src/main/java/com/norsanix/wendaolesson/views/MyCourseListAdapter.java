/*
 * Backs a list of the user's courses in which CourseInfo rows are mixed with section-title rows,
 * where every non-CourseInfo element is cast to SectionHeader and drawn as a header. Each course
 * row shows its counts, two progress bars, an icon and a hidden delete button. A touch listener on
 * each row tells swipes, taps and long presses apart. A left swipe stores that row in
 * mDeleteSelectIndex and redraws so only it shows the button, and a right swipe or a tap clears
 * it. A tap with no pending delete opens the course detail screen. Delete-button clicks and long
 * presses go to the OnDeleteListener, which must be set before either can happen.
 */
package com.norsanix.wendaolesson.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.norsanix.wendaolesson.CourseApplication;
import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.activities.CourseDetailActivity;
import com.norsanix.wendaolesson.model.CourseInfo;
import com.norsanix.wendaolesson.model.ServerInfo;
import com.norsanix.wendaolesson.utils.Logger;

import java.util.List;

/**
 * 支持固定行的Adapter。
 * 
 */
public class MyCourseListAdapter extends HeaderGridAdapter {
	private final LayoutInflater mInflater;
	private List<?> /* CourseInfo */mData;
	private final Context mContext;
	/**
	 * Holder of the row being bound. initConvertView or createView must set it before
	 * initHolderView writes through it.
	 */
	private ViewHolderMyCourse mHolder = null;
	/**
	 * Position of the one row showing its delete button, or -1 when none.
	 */
	private int mDeleteSelectIndex = -1;
	/**
	 * One animation instance each, shared by the delete buttons of all rows.
	 */
	private final Animation mAniIn;
	private final Animation mAniOut;
	/**
	 * Latest gesture's coordinates and times, shared by every row's touch listener and overwritten
	 * on each down or up event.
	 */
	private long mDownTime;
	private long mUpTime;
	private float mDownX;
	private float mDownY;
	private float mUpX;
	private float mUpY;

	public MyCourseListAdapter(Context con) {
		super(con);
		mContext = con;
		mInflater = LayoutInflater.from(con);
		mAniIn = AnimationUtils.loadAnimation(con, R.anim.anim_from_right);
		mAniOut = AnimationUtils.loadAnimation(con, R.anim.anim_back_right);
	}

	/**
	 * 注入数据
	 * 
	 * @param data
	 */
	public void setData(List<?> data) {
		mData = data;
	}

	public interface OnDeleteListener {
		void onClickDelete(int pos);

		boolean onLongClickDelete(int pos);
	}

	private OnDeleteListener mDeleteListener;

	/**
	 * 设置删除监听事件
	 * 
	 * @param listener
	 */
	public void setDeleteListener(OnDeleteListener listener) {
		mDeleteListener = listener;
	}

	/**
	 * 删除数据后，局部刷新
	 * 
	 * @param pos
	 */
	public void removeItem(int pos) {
		// Positions at or past the size are ignored. This does not clear mDeleteSelectIndex;
		// setDeleteFinished(true) does that.
		if (mData != null && mData.size() > pos) {
			mData.remove(pos);
			notifyDataSetChanged();
		}
	}

	@Override
	protected boolean hasUniqueRow(int position) {
		// True for section rows; with no data set, every row counts as a course row.
		return mData != null && !(mData.get(position) instanceof CourseInfo);
	}

	@Override
	public boolean isEmpty() {
		return mData == null || mData.size() == 0;
	}

	/**
	 * 结束删除状态
	 * 
	 * @param b
	 */
	public void setDeleteFinished(boolean b) {
		if (b) {
			mDeleteSelectIndex = -1;
			notifyDataSetChanged();
		}
	}

	/**
	 * 是否正在删除
	 * 
	 * @param pos
	 * @return
	 */
	public boolean isUnderDelete(int pos) {
		return pos == mDeleteSelectIndex;
	}

	/**
	 * 是否存在需要删除的
	 * 
	 * @return
	 */
	public boolean isExistDelete() {
		return mDeleteSelectIndex != -1;
	}

	@Override
	protected int getItemCount() {
		return mData == null ? 0 : mData.size();
	}

	@Override
	public CourseInfo /* CourseInfo */getItem(int position) {
		// Section rows give null, so onItemClick opens no detail screen for them.
		if (mData != null) {
			Object pl = mData.get(position);
			if (pl instanceof CourseInfo) {
				return (CourseInfo) pl;
			}
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@SuppressLint("InflateParams")
	private View initConvertView(int position) {
		View convertView = mInflater.inflate(
				R.layout.course_list_my_course_item, null);
		mHolder = new ViewHolderMyCourse();
		mHolder.mIcon = (ImageView) convertView.findViewById(R.id.img_icon);
		mHolder.mName = (TextView) convertView.findViewById(R.id.tv_name);
		mHolder.mProducer = (TextView) convertView
				.findViewById(R.id.text_producer_count);
		mHolder.mLearn = (TextView) convertView
				.findViewById(R.id.text_learned_count);
		mHolder.mProgressUpdate = (ProgressBar) convertView
				.findViewById(R.id.progress_course_update);
		mHolder.mProgressStudy = (ProgressBar) convertView
				.findViewById(R.id.progress_course_study);
		mHolder.mBtnDelete = (Button) convertView
				.findViewById(R.id.btn_my_course_delete);
		mHolder.mBtnDelete.setOnClickListener(new OnSingleClickListener() {

			@Override
			public void onSingleClick(View v) {
				// The tag is the position set on every bind in createView, so a recycled view
				// reports its current row.
				mDeleteListener.onClickDelete((int) v.getTag());
			}
		});
		convertView.setTag(mHolder);
		// The id keeps the position the view was inflated for; createView does not update it on
		// reuse.
		convertView.setId(position);
		return convertView;
	}

	@SuppressLint("DefaultLocale")
	private void initHolderView(CourseInfo course) {
		mHolder.mName.setText(course.name);
		mHolder.mProducer.setTextColor(ContextCompat.getColor(
				CourseApplication.getContext(), R.color.color_text_primary));
		mHolder.mLearn.setTextColor(ContextCompat.getColor(
				CourseApplication.getContext(), R.color.color_text_primary));
		Logger.i("zxx", "已发布：" + course.publishCount + "，已学习：" + course.learnedCount
				+ "，课件总数：" + course.lessonCount);

		// 发布与已学之差小于5，发布数字体是红色；差大于等于5，已学课件字体是红色。
		int gapCount = course.publishCount - course.learnedCount;
		Logger.d("Learn", "发布学习差：" + gapCount);
		// Example: 8 published and 5 learned gives gap 3, so the published count turns red. 12
		// published and 5 learned gives gap 7, so the learned count turns red.
		if (gapCount > 0 && gapCount < 5) {
			// 字段是深灰色，数值是红色
			mHolder.mProducer.setTextColor(ContextCompat.getColor(
					CourseApplication.getContext(), R.color.color_ui_accent_red));
			mHolder.mLearn.setTextColor(ContextCompat.getColor(
					CourseApplication.getContext(), R.color.color_text_primary));
		} else if (gapCount >= 5) {
			// 字段是深灰色，数值是红色
			mHolder.mProducer.setTextColor(ContextCompat.getColor(
					CourseApplication.getContext(), R.color.color_text_primary));
			mHolder.mLearn.setTextColor(ContextCompat.getColor(
					CourseApplication.getContext(), R.color.color_ui_accent_red));
		} else if (gapCount <= 0) {
			// 字段是深灰色，数值是深灰色
			mHolder.mProducer.setTextColor(ContextCompat.getColor(
					CourseApplication.getContext(), R.color.color_text_primary));
			mHolder.mLearn.setTextColor(ContextCompat.getColor(
					CourseApplication.getContext(), R.color.color_text_primary));
		}

		// Checked after the gap rules, so a fully learned course shows both counts in primary
		// colour whatever the gap.
		if (course.lessonCount == course.learnedCount) {
			// 数值都是深灰色
			mHolder.mProducer.setTextColor(ContextCompat.getColor(
					CourseApplication.getContext(), R.color.color_text_primary));
			mHolder.mLearn.setTextColor(ContextCompat.getColor(
					CourseApplication.getContext(), R.color.color_text_primary));
		}

		// Published counts above the total give a full bar; otherwise 3 published of 12 gives
		// 3/12*100 = 25.
		if (course.publishCount > course.lessonCount) {
			mHolder.mProgressUpdate.setProgress(100);
		} else {
			mHolder.mProgressUpdate.setProgress((int) (((float) course.publishCount / (float) course.lessonCount) * 100));
		}
		// The product is truncated, so 1 learned of 3 gives 33.
		mHolder.mProgressStudy.setProgress((int) (((float) course.learnedCount / (float) course.lessonCount) * 100));
		mHolder.mProducer.setText(String.format("%d/%d", course.publishCount,
				course.lessonCount));
		mHolder.mLearn.setText(String.format("%d/%d", course.learnedCount,
				course.lessonCount));
		// skipMemoryCache(true) keeps the picture out of Glide's memory cache, so a rebind does
		// not take it from memory.
		Glide.with(mContext)
				.load(ServerInfo.sCoursePictureBase + course.pictureId)
				.placeholder(R.drawable.course_default).crossFade()
				.skipMemoryCache(true).into(mHolder.mIcon);
	}

	private void onItemClick(int position) {
		// Tapping the row that shows its button only hides it; tapping another row hides any
		// pending button, then opens the detail screen.
		if (isUnderDelete(position)) {
			// 取消当前行的删除状态
			setDeleteFinished(true);
		} else {
			if (isExistDelete()) {
				// 取消其他的删除选项
				setDeleteFinished(true);
			}
			CourseInfo course = getItem(position);
			if (course != null) {
				Intent i = new Intent(mContext, CourseDetailActivity.class);
				i.putExtra("course_id", course.courseId);
				mContext.startActivity(i);
			}
		}
	}

	@Override
	@SuppressLint("InflateParams")
	protected View createView(final int position, View convertView) {

		if (!hasUniqueRow(position)) {
			CourseInfo course = (CourseInfo) mData.get(position);
			if (convertView == null) {
				convertView = initConvertView(position);
			} else {
				mHolder = (ViewHolderMyCourse) convertView.getTag();
			}
			// 设置删除按钮状态
			mHolder.mBtnDelete.setTag(position);
			// The out-animation runs only while a button is still visible, so rows that never
			// showed it are not animated.
			if (position == mDeleteSelectIndex) {
				// 显示删除按钮
				mHolder.mBtnDelete.startAnimation(mAniIn);
				mHolder.mBtnDelete.setVisibility(View.VISIBLE);
			} else if (mHolder.mBtnDelete.getVisibility() == View.VISIBLE) {
				mHolder.mBtnDelete.startAnimation(mAniOut);
				mHolder.mBtnDelete.setVisibility(View.GONE);
			}
			initHolderView(course);
		} else {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.recommend_list_section,
						null);
			}
			SectionHeader sectionHeader = (SectionHeader) mData.get(position);
			((TextView) convertView).setText(sectionHeader.mTitle);
		}

		convertView.setOnClickListener(new OnSingleClickListener() {

			@Override
			public void onSingleClick(View v) {
				onItemClick(position);
			}
		});
		convertView.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View arg0) {
				return mDeleteListener.onLongClickDelete(position);
			}
		});
		// Returning true consumes the gesture, so the view's own click detection never runs; the
		// listeners above fire only through performClick and performLongClick below.
		convertView.setOnTouchListener(new View.OnTouchListener() {
			// Only ever set to true, so after the first down event every event is consumed.
			boolean mResult;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					mDownX = event.getX();
					mDownTime = event.getEventTime();
					mDownY = event.getY();
					mResult = true;
				} else if (event.getAction() == MotionEvent.ACTION_UP
						|| event.getAction() == MotionEvent.ACTION_CANCEL) {
					mUpX = event.getX();
					mUpTime = event.getEventTime();
					mUpY = event.getY();
					// A swipe needs more than 20 px sideways and under 40 px vertically: down at
					// (300, 50) and up at (250, 60) is a left swipe.
					if (Math.abs(mDownX - mUpX) > 20 && Math.abs(mDownY - mUpY) < 40) {
						// A left swipe selects this row, replacing any other selection; a right
						// swipe clears only when this row is the selected one.
						if (mUpX < mDownX) {
							// 左滑，显示当前行的删除按钮
							if (!isUnderDelete(position)) {
								mDeleteSelectIndex = position;
								notifyDataSetChanged();
								mResult = true;
							}
						} else {
							if (isUnderDelete(position)) {
								mDeleteSelectIndex = -1;
								notifyDataSetChanged();
								mResult = true;
							}
						}
					} else {
						// ACTION_CANCEL is treated like ACTION_UP here. Over 500 ms is a long
						// press, and under 200 ms with under 5 px of movement per axis is a tap. A
						// 300 ms press does neither.
						if (mUpTime - mDownTime > 500) {
							// 长按
							v.performLongClick();
						} else if (mUpTime - mDownTime < 200
								&& Math.abs(mDownX - mUpX) < 5
								&& Math.abs(mDownY - mUpY) < 5) {
							// 单击
							v.performClick();
						}
					}
				}
				return mResult;
			}
		});
		return convertView;
	}

	/**
	 * 大标题头定义
	 */
	private static class SectionHeader {
		private final String mTitle;

		SectionHeader(String title) {
			mTitle = title;
		}
	}

	private class ViewHolderMyCourse {
		ImageView mIcon;
		public TextView mName;
		TextView mProducer;
		TextView mLearn;
		ProgressBar mProgressUpdate;
		ProgressBar mProgressStudy;
		Button mBtnDelete;
	}
}
