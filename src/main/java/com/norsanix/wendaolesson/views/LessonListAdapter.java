/*
 * Binds LessonInfo rows for a HeaderGridAdapter subclass, showing names, producer and question
 * count, duration, download state and a cover image, plus an optional date header on the first row
 * of each period. setData classifies every item by calendar day relative to now as today,
 * yesterday, within a week or earlier. It records only the first position of each period in
 * mPeriodList, which createView reads. Each row view and its buttons carry their row position as
 * view id, so the shared click listeners recover it with getId and forward the lesson to
 * IOnEventListener or to the subclass's onItemClicked.
 */
package com.norsanix.wendaolesson.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.norsanix.wendaolesson.CourseApplication;
import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.model.LessonInfo;
import com.norsanix.wendaolesson.model.ServerInfo;
import com.norsanix.wendaolesson.utils.Logger;
import com.norsanix.wendaolesson.utils.WkHelper;

import java.util.Calendar;
import java.util.List;

/**
 * 课程列表的播放历史、喜爱列表等等的适配器
 */
public abstract class LessonListAdapter extends HeaderGridAdapter {
    private final LayoutInflater mInflater;
    private List<LessonInfo> mData;
    private final Context mContext;
    /**
     * Maps a list position to a period code 0–3 (today, yesterday, within a week, earlier), used
     * to index PERIOD; a position with no entry shows no date header.
     */
    private final SparseIntArray mPeriodList = new SparseIntArray();
    private boolean mDateEnabled = false;
    private IOnEventListener mEventListener;
    /**
     * A type of 4 hides the add-to-playlist button in createView; any other value shows it.
     */
    private int mType = 1;

    protected LessonListAdapter(Context con, int type) {
        super(con);
        mContext = con;
        mInflater = LayoutInflater.from(con);
        mType = type;
    }

    /**
     * Setting false hides every date header, even where mPeriodList has an entry; the refresh
     * redraws the rows at once.
     */
    public void setDateIndicatorEnabled(boolean enabled) {
        mDateEnabled = enabled;
        notifyDataSetChanged();
    }

    public List<LessonInfo> getData() {
        return mData;
    }

    public void setData(List<LessonInfo> lesson) {
        mData = lesson;

        // Cleared before re-scanning so positions from a previous list never keep a header; a null
        // or empty list leaves it empty.
        mPeriodList.clear();
        // 记录播放历史段
        if (mData != null && mData.size() != 0) {
            for (int i = 0; i < mData.size(); i++) {
                LessonInfo le = mData.get(i);
                // start is snapped to 06:00 today and end to 06:00 on the lesson's own date, so
                // comparing them compares calendar days; e.g. now 14:00 on the 10th and a lesson
                // at 23:00 on the 9th give a difference of exactly ONE_DAY_MILLIS, so period 1.
                Calendar start = Calendar.getInstance();
                start.setTimeInMillis(System.currentTimeMillis());
                start.set(Calendar.HOUR_OF_DAY, 6);
                start.set(Calendar.MINUTE, 0);
                start.set(Calendar.SECOND, 0);
                start.set(Calendar.MILLISECOND, 0);
                Calendar end = Calendar.getInstance();
                end.setTimeInMillis(le.latestLearnTime);
                end.set(Calendar.HOUR_OF_DAY, 6);
                end.set(Calendar.MINUTE, 0);
                end.set(Calendar.SECOND, 0);
                end.set(Calendar.MILLISECOND, 0);

                Logger.d("###", start.getTimeInMillis() + "/" + end.getTimeInMillis());
                // Each period is recorded at most once, at the first position in list order where
                // it occurs, and later items of that period get no header; keys are appended in
                // rising order of i.
                if (end.getTimeInMillis() == start.getTimeInMillis()) {
                    if (!containsValue(mPeriodList, 0)){
                        mPeriodList.append(i, 0);
                    }
                } else if (start.getTimeInMillis() - end.getTimeInMillis() == ONE_DAY_MILLIS) {
                    if (!containsValue(mPeriodList, 1)){ 
                        mPeriodList.append(i, 1);
                    }
                    
                } else if (start.getTimeInMillis() - end.getTimeInMillis() < ONE_DAY_MILLIS * 7) {
                    if (!containsValue(mPeriodList, 2)){
                        mPeriodList.append(i, 2);
                    }
                } else {
                    if (!containsValue(mPeriodList, 3)){
                        mPeriodList.append(i, 3);
                    }
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Uses a linear scan over values because SparseIntArray indexes only by key; at most four
     * entries ever exist, one per period.
     */
    private boolean containsValue(SparseIntArray array, int value) {
        for (int i = 0; i < array.size(); i++) {
            if (array.valueAt(i) == value) {
                return true;
            }
        }
        return false;
    }

    public void setOnEventListener(IOnEventListener l) {
        mEventListener = l;
    }

    @Override
    public int getItemCount() {
    	
        // Returns 0 for a null list, so the grid shows nothing before setData.
        return mData == null ? 0 : mData.size();
    }

    @Override
    public LessonInfo getItem(int position) {
        // Returns null before setData; otherwise the position must be in range or List.get throws.
        return mData == null ? null : mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @SuppressLint("InflateParams")
    @Override
    public View createView(int position, View convertView) {
        ViewHolder viewHolder;
        if (convertView == null) {
            // Listeners are attached only when the row is first inflated; recycled rows keep them
            // and get their new position through setId below.
            convertView = mInflater.inflate(R.layout.lesson_list_item, null);
            viewHolder = new ViewHolder();
            viewHolder.mIcon = (ImageView) convertView.findViewById(R.id.img_icon);
            viewHolder.mCourseName = (TextView) convertView.findViewById(R.id.tv_course_name);
            viewHolder.mLessonName = (TextView) convertView.findViewById(R.id.tv_lesson_name);
            viewHolder.mProducer = (TextView) convertView.findViewById(R.id.tv_producer);
            viewHolder.mDate = (TextView) convertView.findViewById(R.id.tv_date);
            viewHolder.mIndicatorLayout = convertView.findViewById(R.id.layout_date);
            viewHolder.mIndicatorIcon = (ImageView) convertView.findViewById(R.id.img_date);
            viewHolder.mIndicatorPeriod = (TextView) convertView.findViewById(R.id.tv_period);

            viewHolder.mDownload = (ImageButton) convertView
                    .findViewById(R.id.image_button_download);
            viewHolder.mDownload.setOnClickListener(mDownloadClick);
            viewHolder.mShare = (ImageButton) convertView.findViewById(R.id.image_button_share);
            viewHolder.mShare.setOnClickListener(mShareClick);
            viewHolder.mPlaylist = (ImageButton) convertView
                    .findViewById(R.id.image_button_add_list);
            viewHolder.mPlaylist.setOnClickListener(mPlaylistClick);

            convertView.setOnClickListener(mItemClickListener);
            viewHolder.mIcon.setOnClickListener(mItemClickListener);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The ids are overwritten with the position on every bind, because the click listeners
        // read getId to find the tapped lesson; without this a recycled row would report its old
        // position.
        convertView.setId(position);
        viewHolder.mIcon.setId(position);
        viewHolder.mDownload.setId(position);
        viewHolder.mPlaylist.setId(position);
        viewHolder.mShare.setId(position);

        LessonInfo less = mData.get(position);
        // 设置添加课程到播放列表按钮的可见性
        if ( mType == 4) {
            viewHolder.mPlaylist.setVisibility(View.GONE);
        }else{
            viewHolder.mPlaylist.setVisibility(View.VISIBLE);
        }
        
        // -1 marks a position with no date header.
        int period = mPeriodList.get(position, -1);
        if (period != -1) {
            viewHolder.mIndicatorLayout.setVisibility(View.VISIBLE);
            // Sets the indicator drawable's level to the period code 0–3, the same index used for
            // the PERIOD label.
            viewHolder.mIndicatorIcon.getDrawable().setLevel(period);
            viewHolder.mIndicatorPeriod.setText(PERIOD[period]);
        } else {
            viewHolder.mIndicatorLayout.setVisibility(View.GONE);
        }
        // Applied after the period check, so disabling the indicator always hides it.
        if (!mDateEnabled) {
            viewHolder.mIndicatorLayout.setVisibility(View.GONE);
        }
        // 根据课程下载状态,设置按钮图标
        WkHelper wk = WkHelper.getInstance();
        // The download icon is chosen on every bind so a recycled row shows this lesson's state.
        if (wk.exists(less)) {
            viewHolder.mDownload.setImageResource(R.drawable.ic_downloaded);
        } else {
            viewHolder.mDownload.setImageResource(R.drawable.ic_download);
        }
        // 设置课程名称,讲师简介资料
        viewHolder.mCourseName.setText(less.courseName);
        viewHolder.mLessonName.setText(less.name);
        // The producer is followed by str_question, formatted with the lesson's question count.
        viewHolder.mProducer.setText(less.producer + " "
                +String.format(mContext.getString(R.string.str_question), less.questionCount));
        viewHolder.mDate.setText(getTimeString(less.duration));

        // 设置图片
        Glide.with(mContext).load(ServerInfo.sLessonPictureBase + less.pictureId)
        .placeholder(R.drawable.course_default).crossFade().skipMemoryCache(true)
        .into(viewHolder.mIcon);
        return convertView;
    }

    @SuppressLint("DefaultLocale")
    private String getTimeString(long dur) {
        // Treats dur as seconds: 3725 gives h=1, m=2, s=5 and "01:02:05"; 125 gives "02:05",
        // because hours are dropped when zero.
        int h = (int) (dur / 3600);
        int m = (int) ((dur % 3600) / 60);
        int s = (int) (dur % 60);

        if (h > 0) {
            return String.format("%02d:%02d:%02d", h, m, s);

        } else {
            return String.format("%02d:%02d", m, s);
        }

    }

    /**
     * Called with the row position taken from the tapped view's id; subclasses decide what a tap
     * does.
     */
    protected abstract void onItemClicked(int position);

    private class ViewHolder {
        ImageView mIcon;
        TextView mCourseName;
        TextView mLessonName;
        public TextView mProducer;
        TextView mDate;
        ImageButton mDownload;
        ImageButton mPlaylist;
        ImageButton mShare;

        View mIndicatorLayout;
        ImageView mIndicatorIcon;
        TextView mIndicatorPeriod;
    }

    private final View.OnClickListener mItemClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            // The view id holds the row position set in createView.
            onItemClicked(v.getId());
        }
    };

    private final View.OnClickListener mDownloadClick = new OnSingleClickListener() {

        @Override
        public void onSingleClick(View v) {
            // If mData is null, the listener is still called, with a null lesson and the stored
            // position.
            LessonInfo lesson = null;
            int position = v.getId();
            if (mData != null) {
                lesson = mData.get(position);
            }
            if (mEventListener != null) {
                mEventListener.onDownload(lesson, position);
            }

        }
    };

    private final View.OnClickListener mShareClick = new OnSingleClickListener() {

        @Override
        public void onSingleClick(View v) {
            LessonInfo lesson = null;
            int position = v.getId();
            if (mData != null) {
                lesson = mData.get(position);
            }
            if (mEventListener != null) {
                mEventListener.onShare(lesson, position);
            }

        }
    };

    private final View.OnClickListener mPlaylistClick = new OnSingleClickListener() {

        @Override
        public void onSingleClick(View v) {
            LessonInfo lesson = null;
            int position = v.getId();
            if (mData != null) {
                lesson = mData.get(position);
            }
            if (mEventListener != null) {
                mEventListener.onAddPlaylist(lesson, position);
            }

        }
    };

    /**
     * Length of one day in milliseconds, used for the yesterday and within-a-week tests in
     * setData.
     */
    private static final long ONE_DAY_MILLIS = 86400000l;
    /**
     * Labels indexed by period code 0–3; built once at class load from the application context, so
     * they use the resources in effect at that time.
     */
    private static final String[] PERIOD = new String[] {
    		CourseApplication.getContext().getString(R.string.str_today),
    		CourseApplication.getContext().getString(R.string.str_yesterday),
    		CourseApplication.getContext().getString(R.string.str_a_week),
    		CourseApplication.getContext().getString(R.string.str_earlier)
    		};

    /**
     * Implemented by the host to handle each row's download, share and add-to-playlist buttons;
     * lesson may be null when no data is set.
     */
    public interface IOnEventListener {
        void onDownload(LessonInfo lesson, int position);

        void onShare(LessonInfo lesson, int position);

        void onAddPlaylist(LessonInfo lesson, int position);
    }
}
