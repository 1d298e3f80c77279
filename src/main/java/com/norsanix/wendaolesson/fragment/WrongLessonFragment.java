/*
 * Shows one course's lessons that have wrong answers as a paged list, and opens the question
 * screen for the lesson the user taps. onActivityCreated picks the course id, builds the adapter
 * and gives the PagerListView a listener. That listener's onLoadMore fetches a page through Parser
 * and gathers the pages into a list it owns. onLoadComplete then hands that list to the adapter
 * and shows either the list or the empty view. Tapping the empty view reloads. Each row shows the
 * lesson name, the answer time cut at its first dot, a formatted wrong-question count, and an icon
 * chosen by course type.
 */
package com.norsanix.wendaolesson.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.norsanix.wendaolesson.CourseApplication;
import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.activities.QuestionActivity;
import com.norsanix.wendaolesson.model.ErrorHandler;
import com.norsanix.wendaolesson.model.Global;
import com.norsanix.wendaolesson.model.LessonInfo;
import com.norsanix.wendaolesson.model.Parser;
import com.norsanix.wendaolesson.model.ServerInfo;
import com.norsanix.wendaolesson.model.WrongLessonInfo;
import com.norsanix.wendaolesson.utils.Logger;
import com.norsanix.wendaolesson.views.HeaderGridAdapter;
import com.norsanix.wendaolesson.views.OnSingleClickListener;
import com.norsanix.wendaolesson.views.PagerListView;

import java.util.List;

public class WrongLessonFragment extends AbsListFragment {

    /**
     * Set in onAttach. Serves as the Context for the adapter's inflater and for the Intent that
     * opens QuestionActivity.
     */
    private Activity mActivity;

    private PagerListView mListView;
    private Adapter mAdapter;
    /**
     * Set in onActivityCreated and written out in onSaveInstanceState, so a recreated fragment
     * queries the same course.
     */
    private String mCourseId;

    private LinearLayout mEmptyView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = (Activity) context;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Uses the same "course_id" key that onActivityCreated reads back, where a saved value
        // takes priority over the arguments.
        outState.putString("course_id", mCourseId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_lesson_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mEmptyView = (LinearLayout) view.findViewById(R.id.layout_empty_view);
        // The empty view doubles as a retry button. mListView is assigned just below, before any
        // click can arrive.
        mEmptyView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                mListView.performRefresh();
            }
        });

        // Looks up the list view only once. onActivityCreated repeats the same guard, so whichever
        // callback runs first does the lookup.
        if (mListView == null) {
            mListView = (PagerListView) getListView();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Requires arguments to have been set on the fragment. A value saved in state, when
        // present, replaces the argument value on the next line.
        mCourseId = getArguments().getString("course_id");
        if (savedInstanceState != null) {
            mCourseId = savedInstanceState.getString("course_id");
        }

        this.mAdapter = new Adapter(LayoutInflater.from(mActivity));

        if (mListView == null) {
            mListView = (PagerListView) getListView();
        }

        mListView.setAdapter(mAdapter);
        mListView.setPagerListEventListener(new PagerListView.OnPagerListEventListener() {

            // Holds the accumulated rows across onLoadMore calls. The adapter receives this same
            // list reference in onLoadComplete.
            List<WrongLessonInfo> mList = null;

            @Override
            public int onLoadMore(int endIndex, int pageSize, ErrorHandler error) {
                List<WrongLessonInfo> result = Parser.parseWrongLessonList(
                        Global.getInstance().getToken(), mCourseId,
                        endIndex, pageSize, error);
                int size = 0;
                if (result == null) {
                    size = 0;
                } else {
                    // Also replaces the list when no earlier page has succeeded, so appending
                    // never runs on a null list.
                    if (endIndex == 1 || mList == null) {
                        mList = result;
                    } else {
                        mList.addAll(result);
                    }
                    size = result.size();
                }
                return size;
            }

            @Override
            public void onLoadComplete() {
                // The list may still be null here; the adapter counts a null list as zero items.
                mAdapter.setData(mList);
                // A null or empty result hides the list and shows the clickable empty view, so the
                // user can retry.
                if (mList != null && mList.size() > 0) {
                    mListView.setVisibility(View.VISIBLE);
                    mEmptyView.setVisibility(View.GONE);
                } else {
                    mListView.setVisibility(View.GONE);
                    mEmptyView.setVisibility(View.VISIBLE);
                }
                mAdapter.notifyDataSetChanged();
            }
        });

        // Builds a minimal LessonInfo from the tapped record, marked as already answered and
        // carrying only the course and lesson ids. The question screen is asked to show wrong
        // answers only.
        mListView.setOnItemClickListener((parent, view, position, id) -> {
            WrongLessonInfo lessonInfo = mAdapter.getItem(position);
            if (lessonInfo != null) {
                LessonInfo less = new LessonInfo();
                less.isAnswered = true;
                less.courseId = lessonInfo.mCourseId;
                less.lessonId = lessonInfo.mLessonId;
                Intent intent = new Intent(mActivity, QuestionActivity.class);
                intent.putExtra("lesson", less);
                intent.putExtra("show_wrong_only", true);
                startActivity(intent);
                // The host activity is finished after the launch, so going back from
                // QuestionActivity does not return to this list.
                getActivity().finish();
            }
        });
        // Starts the first load through the listener above, only after the adapter and listeners
        // are in place.
        mListView.performRefresh();
    }

    /**
     * Holds the list reference passed to setData rather than a copy, so pages appended by the load
     * listener appear after notifyDataSetChanged.
     */
    private static class Adapter extends HeaderGridAdapter {
        private List<WrongLessonInfo> mData;
        private LayoutInflater mInflater;
        /**
         * Resolved once, when the class is first initialised, from the application instance.
         * CourseApplication.sAppInstance must therefore be set before the first Adapter is used.
         */
        private static final String FORMAT =
                CourseApplication.sAppInstance.getString(R.string.str_wrong_question_count);

        private Adapter(LayoutInflater inflater) {
            super(inflater.getContext());
            mInflater = inflater;
        }

        public void setData(List<WrongLessonInfo> data) {
            mData = data;
        }

        @Override
        public int getItemCount() {
            return mData == null ? 0 : mData.size();
        }

        @Override
        public WrongLessonInfo getItem(int position) {
            return mData == null ? null : mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0.
            return 0;
        }

        @SuppressLint("DefaultLocale")
        @Override
        public View createView(int position, View convertView) {
            // View holder pattern: child views are looked up once per inflated row and cached in
            // its tag for recycled rows.
            ViewHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.lesson_list_item_wrong, null, false);
                holder = new ViewHolder();
                holder.mImgIcon = (ImageView) convertView.findViewById(R.id.img_icon);
                holder.mTvName = (TextView) convertView.findViewById(R.id.tv_name);
                holder.mTvInfo = (TextView) convertView.findViewById(R.id.tv_info);
                holder.mTvTime = (TextView) convertView.findViewById(R.id.tv_time);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Rows are only requested while mData holds items, so les is expected to be non-null
            // here. A null mAnswerTime would throw at the split below.
            WrongLessonInfo les = getItem(position);
            holder.mTvName.setText(les.mName);

            // Keeps the text before the first dot, so "12:30:45.0" becomes "12:30:45". A string
            // with no dot is kept whole.
            String[] times = les.mAnswerTime.split("\\.");
            String time = times[0];

            // The wrong count is put into the resource format and rendered as HTML, so markup in
            // the string resource becomes styling.
            holder.mTvInfo.setText(Html.fromHtml(String.format(FORMAT, les.mWrongQustionCount)));

            holder.mTvTime.setText(time);

            // Logs the same picture URL that the non-type-3 branch loads.
            Logger.d("pic", ServerInfo.sLessonPictureBase + les.mPictureId);
            // Course type 3 uses a local icon on a coloured background. Glide.clear cancels any
            // pending remote load on this recycled ImageView, so an earlier picture cannot land on
            // it later.
            if (mData.get(position).mCourseType == 3){
                Glide.clear(holder.mImgIcon);
                holder.mImgIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                holder.mImgIcon.setBackgroundResource(R.color.color_wrong_lesson_bg);
                holder.mImgIcon.setImageResource(R.drawable.ic_operationsheet);
            }else {
                // Other course types load the remote picture, showing a placeholder until it
                // arrives and bypassing Glide's memory cache.
                holder.mImgIcon.setScaleType(ImageView.ScaleType.FIT_XY);
                Glide.with(mInflater.getContext())
                        .load(ServerInfo.sLessonPictureBase
                                + les.mPictureId)
                        .placeholder(R.drawable.course_default_square)
                        .crossFade()
                        .skipMemoryCache(true)
                        .into(holder.mImgIcon);
            }

            return convertView;
        }

        static class ViewHolder {
            ImageView mImgIcon;
            TextView mTvName;
            TextView mTvInfo;
            TextView mTvTime;
        }
    }
}
