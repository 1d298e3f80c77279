/*
 * Fills the cells of a HeaderGridAdapter grid with course data from a mixed list in which
 * CourseInfo entries become grid items and any other entry becomes a full-width section header.
 * createView stores the view it is given in mView, then either sets a header title or hands the
 * CourseInfo to one of three binders, chosen by the type fixed in the constructor. The binders
 * build a my-course cell with publish and study progress, a wrong-question cell with counts and
 * accuracy, or a catalogue cell with learner count and price. Each binder inflates its layout when
 * mView is null, keeps its widgets in a holder stored as the view's tag, and loads the course
 * picture with Glide.
 */
package com.norsanix.wendaolesson.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.norsanix.wendaolesson.CourseApplication;
import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.model.CourseInfo;
import com.norsanix.wendaolesson.model.ServerInfo;
import com.norsanix.wendaolesson.utils.Logger;
import com.norsanix.wendaolesson.utils.Utils;

import java.util.List;

public class CourseListAdapter extends HeaderGridAdapter {
    private final LayoutInflater mInflater;
    /**
     * Holds CourseInfo items and, between them, header entries; createView casts every
     * non-CourseInfo entry to SectionHeader. The list passed to setData is kept as is, so
     * removeItem removes from the caller's own list.
     */
    private List<?> mData;

    private final Context mContext;
    /**
     * The view being built by the current createView call; createView sets it first and the init
     * methods inflate into it when it is null, so they only work when run from createView.
     */
    private View mView;
    /**
     * Chooses the binder in createView: CourseInfo.TYPE_WRONG_TOPIC, CourseInfo.TYPE_USER_COURSE,
     * or any other value for the catalogue layout.
     */
    private int mType = 0;

    public void pauseLoaderTask() {
    }

    public void resumeLoaderTask() {
    }

    public CourseListAdapter(Context con, int type) {
        super(con);
        mContext = con;
        mInflater = LayoutInflater.from(con);
        mType = type;
    }

    /**
     * Only swaps the list; the parent's cached row grouping stays until notifyDataSetChanged is
     * called, so callers must call it after setData.
     */
    public void setData(List<?> data) {
        mData = data;
    }

    /**
     * Positions at or past the end are ignored; notifyDataSetChanged also marks the parent's row
     * grouping for recomputation, which is needed because removing one item can shift every later
     * row.
     */
    public void removeItem(int position) {
        if (mData != null && mData.size() > position) {
            mData.remove(position);
            notifyDataSetChanged();
        }
    }

    @Override
    protected boolean hasUniqueRow(int position) {
        // Any non-CourseInfo entry gets a row to itself in the parent's grouping; with no data
        // nothing counts as a header.
        return (mData != null && !(mData.get(position) instanceof CourseInfo));
    }

    public boolean isEmpty() {
        // True for both a null list and an empty one.
        return !(mData != null && mData.size() != 0);
    }

    @Override
    public int getItemCount() {
        return (mData == null) ? 0 : mData.size();
    }

    @Override
    public CourseInfo getItem(int position) {
        // Returns null for header entries and when no data is set, so callers must check the
        // result.
        if (mData != null) {
            Object obj = mData.get(position);
            if (obj instanceof CourseInfo) {
                return (CourseInfo) mData.get(position);
            }
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Every item reports id 0, so the click listeners in HeaderGridAdapter always receive 0 as
        // the id.
        return 0;
    }

    // There are two kinds of views: header and general view
    @Override
    protected int getRowItemViewTypeCount() {
        // Matches HeaderGridAdapter.getItemViewType, which returns 0 for header rows and 1 for
        // grid rows, so the list keeps a separate recycle pool for each kind.
        return 2;
    }
// 显示头的style

    public static class SectionHeader {
        /**
         * Read directly by createView to set the header text.
         */
        private final String mTitle;

        public SectionHeader(String title) {
            mTitle = title;
        }

    }

    private class ViewHolder {
        ImageView mIcon;
        public TextView mName;
        TextView mProducer;
        TextView mStudentCount;
        TextView mPrice;
    }
// 我的课程view
    private class ViewHolderMyCourse {
        ImageView mIcon;
        public TextView mName;
        TextView mProducer;
        TextView mLearn;
        ProgressBar mProgressUpdate;
        ProgressBar mProgressStudy;
    }
// 做错题目view
    private class ViewHolderWrong {
        ImageView mIcon;
        public TextView mName;
        TextView mInfo;
        TextView mWrong;
        TextView mWrongRate;
    }

    /**
     * Colours the published and learned counts by how far study lags publishing, then sets both
     * progress bars as percentages of lessonCount and writes the count texts.
     */
    @SuppressLint("DefaultLocale")
    private void setHolderView(ViewHolderMyCourse holder, CourseInfo courseInfo) {
        holder.mName.setText(courseInfo.name);
// 进度数据设置,和字体颜色
        holder.mProducer.setTextColor(ContextCompat.getColor(CourseApplication.getContext(),
                R.color.color_text_primary));
        holder.mLearn.setTextColor(ContextCompat.getColor(CourseApplication.getContext(),
                R.color.color_text_primary));
        Logger.i("zxx", "已发布：" + courseInfo.publishCount + "，已学习：" + courseInfo.learnedCount + "，课件总数：" + courseInfo.lessonCount);
        // gapCount counts published lessons not yet learned. For example, 12 published and 9
        // learned gives gapCount = 3.
        int gapCount = courseInfo.publishCount - courseInfo.learnedCount;
        Logger.d("Learn", "发布学习差："+ gapCount);
        // Example: 12 published and 9 learned gives a gap of 3, so the published count turns red;
        // 12 and 5 gives 7, so the learned count turns red instead.
        if (gapCount > 0 && gapCount < 5) {
// 落后不到5集，发布数文字显示为红色
            holder.mProducer.setTextColor(ContextCompat.getColor(CourseApplication.getContext(),
                    R.color.color_ui_accent_red));
            holder.mLearn.setTextColor(ContextCompat.getColor(CourseApplication.getContext(),
                    R.color.color_text_primary));
        } else if (gapCount >= 5) {
// 落后5集及以上，学习数文字显示为红色
            holder.mProducer.setTextColor(ContextCompat.getColor(CourseApplication.getContext(),
                    R.color.color_text_primary));
            holder.mLearn.setTextColor(ContextCompat.getColor(CourseApplication.getContext(),
                    R.color.color_ui_accent_red));
        } else if (gapCount <= 0) {
            // A gap of zero or less means study has caught up, so both go back to primary; each
            // branch sets both colours because a reused holder still carries the colours of the
            // course it showed before.
            holder.mProducer.setTextColor(ContextCompat.getColor(CourseApplication.getContext(),
                    R.color.color_text_primary));
            holder.mLearn.setTextColor(ContextCompat.getColor(CourseApplication.getContext(),
                    R.color.color_text_primary));
        }
        // Runs after the lag check, so a course with every lesson learned shows both counts in the
        // primary colour whatever gapCount was.
        if (courseInfo.lessonCount == courseInfo.learnedCount) {
            holder.mProducer.setTextColor(ContextCompat.getColor(CourseApplication.getContext(),
                    R.color.color_text_primary));
            holder.mLearn.setTextColor(ContextCompat.getColor(CourseApplication.getContext(),
                    R.color.color_text_primary));
        }
        // Caps the update bar at 100 when more lessons are published than the course total.
        // Example: 6 published of 20 gives 6 / 20.0 * 100 = 30.
        if (courseInfo.publishCount > courseInfo.lessonCount) {
            holder.mProgressUpdate.setProgress(100);
        } else {
            holder.mProgressUpdate.setProgress((int) (courseInfo.publishCount / (float) (courseInfo.lessonCount) * 100));
        }
        // The int cast truncates, so 2 learned of 3 gives 66, not 67.
        holder.mProgressStudy.setProgress((int) (courseInfo.learnedCount / (float) (courseInfo.lessonCount) * 100));
        // Shows text such as 6/20 for 6 published of 20 lessons.
        holder.mProducer.setText(String.format("%d/%d", courseInfo.publishCount, courseInfo.lessonCount));
        holder.mLearn.setText(String.format("%d/%d", courseInfo.learnedCount, courseInfo.lessonCount));

        // Loads the picture from the server base plus pictureId, showing course_default until it
        // arrives; skipMemoryCache(true) keeps the bitmap out of Glide's memory cache.
        Glide.with(mContext).load(ServerInfo.sCoursePictureBase + courseInfo.pictureId)
                .placeholder(R.drawable.course_default).crossFade().skipMemoryCache(true)
                .into(holder.mIcon);
    }

    /**
     * Inflates course_list_my_course_item without a parent when mView is null, because
     * HeaderGridAdapter adds the returned view to its own cell container.
     */
    @SuppressLint("InflateParams")
            // 把课程数据设置到view中
    private void initCourseView(CourseInfo courseInfo){
        ViewHolderMyCourse holder;
        if (mView == null) {
            mView = mInflater.inflate(R.layout.course_list_my_course_item, null);
            holder = new ViewHolderMyCourse();
            holder.mIcon = (ImageView) mView.findViewById(R.id.img_icon);
            holder.mName = (TextView) mView.findViewById(R.id.tv_name);
            holder.mProducer = (TextView) mView.findViewById(R.id.text_producer_count);
            holder.mLearn = (TextView) mView.findViewById(R.id.text_learned_count);
            holder.mProgressUpdate = (ProgressBar) mView.findViewById(R.id.progress_course_update);
            holder.mProgressStudy = (ProgressBar) mView.findViewById(R.id.progress_course_study);
            this.mView.setTag(holder);
        } else {
            holder = (ViewHolderMyCourse) mView.getTag();
            // A reused view without a tag gets a fresh holder looked up from its children, so
            // binding still works on a view that was never tagged.
            if (holder == null) {
                holder = new ViewHolderMyCourse();
                holder.mIcon = (ImageView) mView.findViewById(R.id.img_icon);
                holder.mName = (TextView) mView.findViewById(R.id.tv_name);
                holder.mProducer = (TextView) mView.findViewById(R.id.text_producer_count);
                holder.mLearn = (TextView) mView.findViewById(R.id.text_learned_count);
                holder.mProgressUpdate = (ProgressBar) mView.findViewById(R.id.progress_course_update);
                holder.mProgressStudy = (ProgressBar) mView.findViewById(R.id.progress_course_study);
                mView.setTag(holder);
            }
        }
        setHolderView(holder, courseInfo);
    }

    /**
     * Same reuse pattern as initCourseView, using the course_list_item_wrong layout and its
     * holder.
     */
    @SuppressLint({"SetTextI18n", "InflateParams"})
    private void initWrongView(CourseInfo course) {
        // 做错题目的view
        ViewHolderWrong viewHolder;
        if (mView == null) {
            mView = mInflater.inflate(R.layout.course_list_item_wrong, null);
            viewHolder = new ViewHolderWrong();
            viewHolder.mIcon = (ImageView) mView.findViewById(R.id.img_icon);
            viewHolder.mName = (TextView) mView.findViewById(R.id.tv_name);
            viewHolder.mInfo = (TextView) mView.findViewById(R.id.tv_info);
            viewHolder.mWrong = (TextView) mView.findViewById(R.id.text_wrong_number);
            viewHolder.mWrongRate = (TextView) mView.findViewById(R.id.text_wrong_rate);
            mView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolderWrong) mView.getTag();
            if (viewHolder == null) {
                viewHolder = new ViewHolderWrong();
                viewHolder.mIcon = (ImageView) mView.findViewById(R.id.img_icon);
                viewHolder.mName = (TextView) mView.findViewById(R.id.tv_name);
                viewHolder.mInfo = (TextView) mView.findViewById(R.id.tv_info);
                viewHolder.mWrong = (TextView) mView.findViewById(R.id.text_wrong_number);
                viewHolder.mWrongRate = (TextView) mView.findViewById(R.id.text_wrong_rate);
                mView.setTag(viewHolder);
            }
        }
        viewHolder.mName.setText(course.name);
        // The info line joins the producer, the lesson count and the lesson-unit string.
        viewHolder.mInfo.setText(course.producer + " " + course.lessonCount + mContext.getString(R.string.str_lesson_unit));
        viewHolder.mWrong.setText(mContext.getString(R.string.str_wrong_question_counts) + course.wrongNumber);
// 正确率
        viewHolder.mWrongRate.setText(mContext.getString(R.string.str_accuracy) + Utils.transformFloatToString(Utils.transformPercent(course.mAverageRights)) + "%");
// 获取图标
        Glide.with(mContext).load(ServerInfo.sCoursePictureBase + course.pictureId)
                .placeholder(R.drawable.course_default).crossFade().skipMemoryCache(true)
                .into(viewHolder.mIcon);
    }
// 其他类型课程的view,并且设置数据到view中
    @SuppressLint({"SetTextI18n", "DefaultLocale", "InflateParams"})
    private void initOtherView(CourseInfo course) {
        ViewHolder viewHolder;
        if (mView == null) {
            mView = mInflater.inflate(R.layout.course_list_item, null);
            viewHolder = new ViewHolder();
            viewHolder.mIcon = (ImageView) mView.findViewById(R.id.img_icon);
            viewHolder.mName = (TextView) mView.findViewById(R.id.tv_name);
            viewHolder.mProducer = (TextView) mView.findViewById(R.id.tv_producer);
            viewHolder.mStudentCount = (TextView) mView.findViewById(R.id.text_student_count);
            viewHolder.mPrice = (TextView) mView.findViewById(R.id.tv_price);
            this.mView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) mView.getTag();
        }
        viewHolder.mName.setText(course.name);
        viewHolder.mProducer.setText(course.producer);
        viewHolder.mStudentCount.setText(course.mLearnCount + mContext.getString(R.string.str_people_have_been_learning));
        // In the special version the price is hidden; INVISIBLE keeps its space, so the rest of
        // the cell does not shift.
        if (!ServerInfo.sIsSpecialVersion) {
            // A positive price is divided by 100 and shown with two decimals after a currency
            // sign; zero or below shows the free string.
            if (course.price > 0) {
                viewHolder.mPrice.setText(String.format("\uffe5%.2f", course.price / 100));//设置参数和格式
            } else {
                viewHolder.mPrice.setText(mContext.getString(R.string.str_for_free));
            }
            viewHolder.mPrice.setVisibility(View.VISIBLE);
        } else {
            viewHolder.mPrice.setVisibility(View.INVISIBLE);
        }
        Glide.with(mContext).load(ServerInfo.sCoursePictureBase + course.pictureId)
                .placeholder(R.drawable.course_default).crossFade().skipMemoryCache(true)
                .into(viewHolder.mIcon);
    }

    @SuppressLint({"SetTextI18n", "DefaultLocale", "InflateParams"})
    @Override
    public View createView(int position, View convertView) {
        // Stored first because the init methods read and fill mView; for a new cell convertView is
        // null and they inflate.
        this.mView = convertView;

        // The header path casts the entry to SectionHeader and the section layout's root to
        // TextView, so both must hold.
        if (hasUniqueRow(position)) {
// 头部
            if (mView == null) {
                mView = mInflater.inflate(R.layout.recommend_list_section, null);
            }

            SectionHeader section = (SectionHeader) mData.get(position);
            ((TextView) mView).setText(section.mTitle);
        } else if (mData != null && mData.size() != 0) {
            CourseInfo courseInfo = (CourseInfo) mData.get(position);
            if (mType == CourseInfo.TYPE_WRONG_TOPIC) {
// 请求数据为做错题目
                initWrongView(courseInfo);
            } else if (mType == CourseInfo.TYPE_USER_COURSE) {
// 请求数据为我的课程
                initCourseView(courseInfo);
            } else {
                initOtherView(courseInfo);
            }
        } else {
            // Nothing is bound here and mView is returned unchanged.
            Logger.d("CourseListAdapter", " mData = 0");
        }
        return mView;
    }
}
