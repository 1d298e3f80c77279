/*
 * Shows a course's lessons as a list inside CourseDetailActivity and turns row taps into playback,
 * homework questions, playlist additions and downloads. Lessons and the schedule arrive through
 * setupData. Before the fragment is added they are kept in the arguments Bundle, and
 * onActivityCreated or a saved-state Bundle later loads them into the inner Adapter. The fragment
 * tracks two indices: mIndex, the lesson being played, and mAnswerIndex, the lesson whose
 * questions were last opened. The host activity updates watch and answer state through those
 * indices. Row views pass their list position to the click listeners by setting it as the view id.
 */
package com.norsanix.wendaolesson.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norsanix.wendaolesson.CourseApplication;
import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.activities.CourseDetailActivity;
import com.norsanix.wendaolesson.activities.LoginActivity;
import com.norsanix.wendaolesson.database.DbHelper;
import com.norsanix.wendaolesson.model.CourseSchedule;
import com.norsanix.wendaolesson.model.Global;
import com.norsanix.wendaolesson.model.LessonInfo;
import com.norsanix.wendaolesson.model.Playlist;
import com.norsanix.wendaolesson.utils.Logger;
import com.norsanix.wendaolesson.utils.Utils;
import com.norsanix.wendaolesson.utils.WkHelper;
import com.norsanix.wendaolesson.views.OnSingleClickListener;
import com.norsanix.wendaolesson.views.RoundView;

import java.util.ArrayList;
import java.util.List;

/**
 * Must be attached to a CourseDetailActivity, because several paths cast mActivity to that class.
 */
public class CourseWareListFragment extends AbsListFragment {

    /**
     * Bundle key for the lesson list, used in both the arguments and the saved instance state.
     */
    private static final String KEY_DATA_LESSON_LIST = "courseware";
    private FragmentManager mManager = null;
    private static final String KEY_DATA_SCHEDULE = "schedule";
    private Adapter mAdapter;
    /**
     * Position of the lesson being played; it is saved under "lesson_list_index" and used by
     * getCurrentLesson and updateAdapter.
     */
    private int mIndex = 0;
    private PlaylistDialogFragment mPlaylistDialog;
    private Activity mActivity;
    /**
     * Position of the lesson whose questions were last started; notifyAdapter writes the answered
     * flag to this row.
     */
    private int mAnswerIndex = 0;
    /**
     * Also written by Adapter.setData, so it always matches the schedule last given to the
     * adapter.
     */
    private CourseSchedule mSchedule;

    public static CourseWareListFragment newInstance() {
        return new CourseWareListFragment();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The list is saved only once the adapter holds one, while the index and schedule are
        // always written.
        outState.putInt("lesson_list_index", mIndex);
        if (mAdapter != null && mAdapter.mData != null) {
            outState.putParcelableArrayList(KEY_DATA_LESSON_LIST, (ArrayList<? extends Parcelable>) mAdapter.mData);

        }
        outState.putInt("lesson_list_index", mIndex);
        outState.putParcelable(KEY_DATA_SCHEDULE, mSchedule);
        super.onSaveInstanceState(outState);
    }

    /**
     * If this runs before onActivityCreated, mAdapter is still null; the exception is caught and
     * logged, but mIndex has already been set.
     */
    private void setCurrentPlayingIndex(int index) {
        try {
            mIndex = index;
            mAdapter.setPlayingItemIndex(mIndex);
            mAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            Logger.i("zxx", "setCurrentPlayingIndex Exception:" + e.getMessage());
            e.printStackTrace();
        }

    }

    /**
     * Marks the lesson at mAnswerIndex, not the playing lesson, as answered or not, then redraws
     * so the row shows the check or answer label.
     */
    public void notifyAdapter(boolean isAnswered) {
        if (mAdapter != null) {
            mAdapter.mData.get(mAnswerIndex).isAnswered = isAnswered;
            mAdapter.notifyDataSetChanged();
            Logger.d("zxxtag", "getCurrentLesson().isAnswered:::" + getCurrentLesson().isAnswered + "  playingIndex:" + mAdapter.mPlayingIndex + "  Index:" + mAnswerIndex);

        }
    }

    /**
     * Writes the watch state of the playing lesson (mIndex), which setLesson maps to the RoundView
     * type. Any failure, such as an index out of range, is logged rather than thrown.
     */
    public void updateAdapter(String watchState) {
        try {
            if (mAdapter != null && mAdapter.mData != null) {
                mAdapter.mData.get(mIndex).mWatchState = watchState;
                mAdapter.notifyDataSetChanged();
                Logger.i("zxxtag", "getCurrentLesson().watchState:::" + getCurrentLesson().mWatchState + "  playingIndex:" + mAdapter.mPlayingIndex);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Element 2 of the stack trace is used as the log tag, so the tag names a class near
            // the caller of this method.
            Logger.e(Thread.currentThread().getStackTrace()[2].getClassName(), e.toString());
        }
    }

    /**
     * Does nothing until onActivityCreated has created the adapter.
     */
    public void changeRound(int index, String value) {
        if (mAdapter != null) {
            mAdapter.setRoundState(index, value);
        }
    }

    /**
     * Set data to the adapter.
     * If the fragment is added, set up the adapter, otherwise save the data in the arguments Bundle.
     *
     * @param lessonInfoList the lessons to show
     */
    public void setupData(List<LessonInfo> lessonInfoList, CourseSchedule schedule) {
        // Reapplies the current playing index first; with no adapter yet, this fails silently
        // inside setCurrentPlayingIndex.
        setCurrentPlayingIndex(mIndex);
        mSchedule = schedule;
        // When not yet added, the data goes into the existing arguments, or a new Bundle if there
        // are none, so onActivityCreated can pick it up later.
        if (isAdded()) {
            mAdapter.setData(lessonInfoList, schedule);
            mAdapter.notifyDataSetChanged();
        } else {
            Bundle bundle = getArguments();
            if (bundle == null) {
                bundle = new Bundle();
            }
            bundle.putParcelableArrayList(KEY_DATA_LESSON_LIST, (ArrayList<? extends Parcelable>) lessonInfoList);
            bundle.putParcelable(KEY_DATA_SCHEDULE, schedule);
            setArguments(bundle);
        }
    }

    /**
     * Returns the adapter's list once added, otherwise the list stored in the arguments; it is
     * null when neither has been set.
     */
    public List<LessonInfo> getLessonList() {
        List<LessonInfo> lessonInfoList = null;
        if (isAdded()) {
            lessonInfoList = mAdapter.mData;
        } else {
            Bundle bundle = getArguments();
            if (bundle != null) {
                lessonInfoList = bundle.getParcelableArrayList(KEY_DATA_LESSON_LIST);
            }
        }
        return lessonInfoList;
    }

    /**
     * Returns null on a null or empty list. mIndex is not checked against the size here, so it
     * relies on callers that keep it in range.
     */
    public LessonInfo getCurrentLesson() {
        LessonInfo lessonInfo = null;
        List<LessonInfo> list = getLessonList();
        if (list != null && list.size() > 0) {
            lessonInfo = list.get(mIndex);
        }
        return lessonInfo;
    }

    /**
     * Indices outside 0 to size-1, or a null list, are ignored. For example, with 5 lessons, 5 and
     * -1 leave mIndex unchanged.
     */
    public void setCurrentLesson(int index) {
        if ((mAdapter.mData != null) && (index < mAdapter.mData.size())&&(index >= 0)) {
            Logger.i("zxxtag", "CourseWare setCurrentLesson()::position:" + index + "   mdata size:" + mAdapter.mData.size());
            setCurrentPlayingIndex(index);
        }
    }

    public int getPosition() {
        return mIndex;
    }

    /**
     * The trial lesson is the first item only when its lessonOrdinal is 0, which is the same rule
     * isPurchased and getItemViewType use.
     */
    public LessonInfo getTrialLesson() {
        LessonInfo trialLesson = null;
        List<LessonInfo> lessonInfoList = getLessonList();
        if (lessonInfoList != null && lessonInfoList.size() > 0 && lessonInfoList.get(0).lessonOrdinal == 0) {
            trialLesson = lessonInfoList.get(0);
        }
        return trialLesson;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The later casts to CourseDetailActivity depend on this context being that activity.
        mActivity = (Activity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_courseware_list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mManager = getFragmentManager();
        // A new adapter is built on each call; arguments load first, then any saved state replaces
        // them, so the saved list, schedule and index take priority.
        mAdapter = new Adapter();
        Bundle args = getArguments();
        if (args != null) {
            mSchedule = args.getParcelable(KEY_DATA_SCHEDULE);
            mAdapter.setData(args.getParcelableArrayList(KEY_DATA_LESSON_LIST), mSchedule);
        }

        if (savedInstanceState != null) {
            mSchedule = savedInstanceState.getParcelable(KEY_DATA_SCHEDULE);
            mAdapter.setData(savedInstanceState.getParcelableArrayList(KEY_DATA_LESSON_LIST), mSchedule);
            setCurrentPlayingIndex(savedInstanceState.getInt("lesson_list_index"));
        }


        mPlaylistDialog = PlaylistDialogFragment.newInstance();

        // Dividers are turned off, and row separation comes from the connecting lines each row
        // draws.
        setListAdapter(mAdapter);
        getListView().setDividerHeight(0);
        // Tap order: an unpurchased lesson shows a toast or opens login; an unpublished one shows
        // a toast; otherwise a video lesson plays, or a homework lesson with questions opens its
        // questions. In both of those cases it becomes the current lesson.
        getListView().setOnItemClickListener((parent, view, position, id) -> {
            LessonInfo lesson = mAdapter.getItem(position);
            if (isPurchased(lesson)) {
                if (lesson.isPublished) {
                    if (!lesson.mIsHomework) {
                        ((CourseDetailActivity) mActivity).playLessonByIndex(position);
                    } else {
                        if (!isPurchased(lesson)) {
                            if (Global.getInstance().isLogin())
                                Utils.toast(mActivity, CourseApplication.getContext().getString(R.string.str_you_not_buy_course));
                            else {
                                mActivity.startActivityForResult(new Intent(getActivity(), LoginActivity.class),
                                        1);
                            }
                            return;
                        }
                        // A homework lesson with no questions shows a toast and returns before
                        // setCurrentLesson, so the highlighted row stays where it was.
                        if (lesson.questionCount == 0) {
                            Utils.toast(mActivity, CourseApplication.getContext().getString(R.string.str_homework_empty_question));
                            return;
                        }
                        ((CourseDetailActivity) mActivity).startQuestion(lesson);
                        // Recorded so that notifyAdapter updates this homework row when the answer
                        // result comes back.
                        mAnswerIndex = position;
                    }
                    setCurrentLesson(position);
                } else {
                    Utils.toast(mActivity, CourseApplication.getContext().getString(R.string.str_lesson_not_publish));
                }
            } else {
                // Logged-in users are told they have not bought the course; other users are sent
                // to LoginActivity with request code 1, which the host activity receives.
                if (Global.getInstance().isLogin())
                    Utils.toast(mActivity, CourseApplication.getContext().getString(R.string.str_you_not_buy_course));
                else {
                    mActivity.startActivityForResult(new Intent(getActivity(), LoginActivity.class),
                            1);
                }
            }
        });
    }

    /**
     * Access is granted when the course is free, when the lesson is the trial (ordinal 0), or when
     * a logged-in user has VIP data whose isLost() returns true.
     */
    private boolean isPurchased(LessonInfo lessonInfo) {
        return (((CourseDetailActivity) mActivity).isForFree() ||
                lessonInfo.lessonOrdinal == 0 ||
                (Global.getInstance().isLogin() &&
                        Global.getInstance().getUser().getVipInfo().getData() != null &&
                        Global.getInstance().getUser().getVipInfo().getData().isLost()));
    }

    /**
     * Handler bound to the thread that creates the fragment. It delays showing the playlist dialog
     * to a later message.
     */
    private Handler mHandler = new Handler();
    private Runnable mDialogRunnable = new Runnable() {
        @Override
        public void run() {
            // Shows the dialog only when it is not already added, removing or resumed, so repeated
            // posts cannot show it twice.
            if (mPlaylistDialog != null &&
                    !mPlaylistDialog.isAdded() &&
                    !mPlaylistDialog.isRemoving() &&
                    !mPlaylistDialog.isResumed()) {
                mPlaylistDialog.show(mManager, "dialog");
            }
        }
    };
    /**
     * The listener is set right after posting; on the main thread the posted runnable runs later,
     * so the dialog is shown with this lesson's listener in place.
     */
    private void showDialog(final LessonInfo lesson) {
        if (!mPlaylistDialog.isAdded() && !mPlaylistDialog.isRemoving()) {
            mHandler.post(mDialogRunnable);
            mPlaylistDialog.setOnActionListener(new PlaylistDialogFragment.OnActionListener() {
                @Override
                public void onSubmit(Playlist playlist) {
                    // A chosen playlist is stored on the lesson and in the database; with no
                    // selection the user is only prompted to pick one.
                    if (playlist != null) {
                        lesson.playlistId = playlist.id;
                        DbHelper.sharedInstance(mActivity).updatePlaylistLesson(lesson, playlist);

                        Utils.toast(mActivity, String.format(CourseApplication.getContext().getString(R.string.str_add_success), lesson.name, playlist.name));
                    } else {
                        Utils.toast(mActivity, CourseApplication.getContext().getString(R.string.str_select_one_playlist));
                    }
                }

                @Override
                public void onCancel(Playlist playlist) {
                    // Removes the show request if it has not run yet.
                    mHandler.removeCallbacks(mDialogRunnable);
                }
            });
        }
    }

    /**
     * Forwards a tap on the whole row to the ListView item click, using the row's id, which
     * setHolderId set to its position.
     */
    private class ClickListenerItem extends OnSingleClickListener {

        @Override
        public void onSingleClick(View v) {
            getListView().performItemClick(v, v.getId(), v.getId());
        }
    }

    private class ClickListenerPlaylist extends OnSingleClickListener {
        @Override
        public void onSingleClick(View v) {
            // The button id is the row position set by setHolderId, so it works as the adapter
            // index.
            LessonInfo lesson = mAdapter.getItem(v.getId());
            if (!isPurchased(lesson)) {
                if (Global.getInstance().isLogin())
                    Utils.toast(mActivity, CourseApplication.getContext().getString(R.string.str_you_not_buy_course));
                else {
                    mActivity.startActivityForResult(new Intent(getActivity(), LoginActivity.class),
                            1);
                }
            } else {
                Logger.d("LessonInfo", lesson.name);
                showDialog(lesson);
            }
        }
    }

    private class ClickListenerDownload extends OnSingleClickListener {
        @Override
        public void onSingleClick(View v) {
            LessonInfo lesson = mAdapter.getItem(v.getId());
            if (!isPurchased(lesson)) {
                if (Global.getInstance().isLogin())
                    Utils.toast(mActivity, CourseApplication.getContext().getString(R.string.str_you_not_buy_course));
                else {
                    mActivity.startActivityForResult(new Intent(getActivity(), LoginActivity.class),
                            1);
                }
            } else {
                // Only type 1 lessons can be downloaded. A lesson already cached is handled as a
                // normal row tap, which plays it.
                if (lesson.type != 1) {
                    Utils.toast(mActivity, CourseApplication.getContext().getString(R.string.str_can_not_download));
                } else {
                    if (WkHelper.getInstance().exists(lesson)) {
                        getListView().performItemClick(v, v.getId(), v.getId());
                    } else {
                        WkHelper.getInstance().downloadLesson(lesson,
                                new WkHelper.OnWkDownloadListener() {
                                    @Override
                                    public void onStart() {
                                        Utils.toast(getActivity(), CourseApplication.getContext().getString(R.string.str_start_download_colon) + lesson.name);
                                    }

                                    @Override
                                    public void onComplete(boolean isSuccess, String errMsg) {
                                        if (isSuccess) {
                                            Utils.toast(mActivity, CourseApplication.getContext().getString(R.string.str_download) + lesson.name + CourseApplication.getContext().getString(R.string.str_success));
                                            // Redraws so the cache label reads as cached once
                                            // WkHelper reports the file exists.
                                            mAdapter.notifyDataSetChanged();
                                        } else {
                                            Utils.toast(mActivity, CourseApplication.getContext().getString(R.string.str_download) + lesson.name + CourseApplication.getContext().getString(R.string.str_fail_comma) + errMsg);
                                        }

                                    }
                                });
                    }
                }
            }
        }
    }

    /**
     * Row views use two types: TYPE_PUBLIC for a trial lesson in the first row and TYPE_NORMAL for
     * all others. Each row can expand a lower panel; mOperationIndex holds the expanded row, or -1
     * when none is.
     */
    class Adapter extends BaseAdapter {
        /**
         * index must be a valid index into mData.
         */
        void setRoundState(int index, String value) {
            // Reaches the list through the outer fragment's adapter field, which is this instance
            // once onActivityCreated has run.
            CourseWareListFragment.this.mAdapter.mData.get(index).mWatchState = value;
            this.notifyDataSetChanged();
        }

        private final static int TYPE_PUBLIC = 0;
        private final static int TYPE_NORMAL = 1;
        private List<LessonInfo> mData;
        private ClickListenerDownload mClickListenerDownload = new ClickListenerDownload();
        private ClickListenerPlaylist mClickListenerPlaylist = new ClickListenerPlaylist();
        private ClickListenerItem mClickListenerItem = new ClickListenerItem();

        private int mOperationIndex = -1;
        /**
         * Row drawn in the highlight colours; it is kept in step with the fragment's mIndex
         * through setPlayingItemIndex.
         */
        private int mPlayingIndex = 0;


        public void setData(List<LessonInfo> data, CourseSchedule schedule) {
            mData = data;
            mSchedule = schedule;
        }

        @Override
        public int getCount() {
            return mData == null ? 0 : mData.size();
        }

        @Override
        public LessonInfo getItem(int position) {
            return mData == null ? null : mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so row identity comes from the position alone.
            return 0;
        }

        @Override
        public int getItemViewType(int position) {
            // Only position 0 can be TYPE_PUBLIC, and only when it holds the ordinal-0 trial
            // lesson.
            return position == 0 && (getItem(position).lessonOrdinal == 0) ? TYPE_PUBLIC : TYPE_NORMAL;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public boolean isEnabled(int position) {
            // Unpublished lessons are disabled rows, so the ListView does not deliver item clicks
            // for them.
            return getItem(position).isPublished && super.isEnabled(position);
        }

        void setOperationItemIndex(int index) {
            mOperationIndex = index;

            notifyDataSetChanged();
        }

        void setPlayingItemIndex(int index) {
            mPlayingIndex = index;
            Logger.i("zxxtag", "setPlayingItemIndex()::::playingindex::" + mPlayingIndex);
            notifyDataSetChanged();
        }

        /**
         * The arrow's tag holds its row position. Tapping the expanded row collapses it; tapping
         * any other row expands that one instead, for example -1 then 3 gives 3, and tapping 3
         * again gives -1.
         */
        private void onClickForBelow(View clickView) {
            if (mOperationIndex == (int) clickView.getTag()) {
                setOperationItemIndex(-1);
            } else {
                setOperationItemIndex((int) clickView.getTag());
            }
        }

        private void onClickForQuestion(int index) {
            // Same purchase rule as a row tap. A successful start records index as mAnswerIndex
            // for notifyAdapter.
            if (!isPurchased(mData.get(index))) {//not purchased, not free and not the trial lesson
                if (Global.getInstance().isLogin())
                    Utils.toast(mActivity, CourseApplication.getContext().getString(R.string.str_you_not_buy_course));
                else {
                    mActivity.startActivityForResult(new Intent(getActivity(), LoginActivity.class),
                            1);
                }
            } else {
                ((CourseDetailActivity) mActivity).startQuestion(mData.get(index));
                mAnswerIndex = index;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();

                convertView = LayoutInflater.from(mActivity)
                        .inflate(R.layout.courseware_list_item, parent, false);

                viewHolder.initHolder(convertView);

                // The position tag is refreshed for both new and recycled views, so
                // onClickForBelow reads the row currently shown.
                viewHolder.mImgBelow.setTag(position);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
                viewHolder.mImgBelow.setTag(position);

            }
            // New listeners are attached on every bind, so they capture this call's position
            // rather than the one from a recycled view.
            viewHolder.mImgBelow.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View clickView) {
                    onClickForBelow(clickView);
                }
            });
            viewHolder.setTvAnswerText(mData.get(position).isAnswered);
            viewHolder.setTvCacheText(WkHelper.getInstance().exists(mData.get(position)));

            // Only the row matching mOperationIndex shows its lower panel and the fold icon; every
            // other row collapses to the dropdown icon.
            if (position == mOperationIndex) {
                viewHolder.mLayoutBelow.setVisibility(View.VISIBLE);
                viewHolder.mImgBelow.setImageResource(R.drawable.ic_coursewarelist_fold);
            } else {
                viewHolder.mLayoutBelow.setVisibility(View.GONE);

                viewHolder.mImgBelow.setImageResource(R.drawable.ic_coursewarelist_dropdown);
            }

            viewHolder.mLayoutQuestion.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View clickView) {
                    onClickForQuestion(position);
                }
            });


            // Setting the view ids to the position is what lets ClickListenerItem,
            // ClickListenerPlaylist and ClickListenerDownload find the lesson through v.getId().
            viewHolder.setHolderId(position);

            LessonInfo lesson = mData.get(position);
            viewHolder.mTvLessonOrder.setText((position + 1) + ".");
            viewHolder.setLesson(lesson);
            // Both connector lines are reset first because views are recycled. The branches are
            // exclusive, so a single-row list hides only the upper line.
            viewHolder.mLineBelow.setVisibility(View.VISIBLE);
            viewHolder.mLineUp.setVisibility(View.VISIBLE);
            if (position == 0) {
                viewHolder.mLineUp.setVisibility(View.INVISIBLE);
            } else if (position == mData.size() - 1) {
                viewHolder.mLineBelow.setVisibility(View.INVISIBLE);
            }

            if (getItemViewType(position) == TYPE_PUBLIC) {
                viewHolder.mTvPublic.setVisibility(View.VISIBLE);
            } else {
                // Published normal rows keep the label's space (INVISIBLE), while unpublished rows
                // drop it (GONE).
                viewHolder.mTvPublic.setVisibility(lesson.isPublished ? View.INVISIBLE : View.GONE);
            }
            boolean isPlayingPosition = position == mPlayingIndex;
            // These default colours mark the playing row. The next block overrides them for rows
            // that are purchased and published.
            viewHolder.mTvLessonName.setTextColor(isPlayingPosition ? Color.BLUE : ContextCompat.getColor(mActivity, R.color.color_text_secondary));
            viewHolder.mTvQuestionCount.setTextColor(isPlayingPosition ? ContextCompat.getColor(mActivity, R.color.color_ui_accent_green) : ContextCompat.getColor(mActivity, R.color.color_text_secondary));
            if (isPurchased(lesson) && lesson.isPublished) {
                viewHolder.mTvLessonName.setTextColor(isPlayingPosition ? ContextCompat.getColor(mActivity, R.color.color_ui_accent_green) : ContextCompat.getColor(mActivity, R.color.color_text_primary));
                viewHolder.mTvQuestionCount.setTextColor(isPlayingPosition ? ContextCompat.getColor(mActivity, R.color.color_ui_accent_green) : ContextCompat.getColor(mActivity, R.color.color_text_primary));
                // The inner check is always true here because the outer condition already requires
                // isPublished.
                viewHolder.mLayoutCacheButton.setVisibility(lesson.isPublished ? View.VISIBLE : View.GONE);
                viewHolder.mLayoutAddPlaylist.setVisibility(lesson.isPublished ? View.VISIBLE : View.GONE);
            } else {
                viewHolder.mTvLessonName.setTextColor(ContextCompat.getColor(mActivity, R.color.color_text_secondary));
                viewHolder.mTvQuestionCount.setTextColor(ContextCompat.getColor(mActivity, R.color.color_text_secondary));
            }


            return convertView;
        }

        /**
         * Caches a row's child views so recycled rows skip findViewById, and holds the shared
         * click listeners.
         */
        class ViewHolder {
            TextView mTvLessonName;
            TextView mTvLessonOrder;
            TextView mTvLessonHomework;
            TextView mTvQuestionCount;
            TextView mTvCache;
            TextView mTvAnswer;
            LinearLayout mLayoutCacheButton;
            LinearLayout mLayoutAddPlaylist;
            LinearLayout mLayoutQuestion;
            LinearLayout mLayoutBelow;
            TextView mTvPublic;
            ImageButton mImgBelow;
            RoundView mImgRound;
            View mUnPublish;
            View mItemView;
            View mLineUp;
            View mLineBelow;

            void initHolder(View convertView) {
                mItemView = convertView;
                mUnPublish = convertView.findViewById(R.id.text_unpublished);
                mTvLessonName = (TextView) convertView.findViewById(R.id.tv_lesson_name);
                mTvLessonOrder = (TextView) convertView.findViewById(R.id.text_lesson_order);
                mTvLessonHomework = (TextView) convertView.findViewById(R.id.text_lesson_homework);
                mTvQuestionCount = (TextView) convertView.findViewById(R.id.text_question_count);
                mLayoutCacheButton = (LinearLayout) convertView.findViewById(R.id.image_button_download);
                mLayoutAddPlaylist = (LinearLayout) convertView.findViewById(R.id.image_button_add_list);
                mImgBelow = (ImageButton) convertView.findViewById(R.id.imbutton_below);
                mLayoutQuestion = (LinearLayout) convertView.findViewById(R.id.image_button_question);
                mTvAnswer = (TextView) convertView.findViewById(R.id.tv_lesson_answer);
                mImgRound = (RoundView) convertView.findViewById(R.id.img_course_round);
                mLayoutBelow = (LinearLayout) convertView.findViewById(R.id.layout_lesson_below);
                mTvCache = (TextView) convertView.findViewById(R.id.tv_lesson_cache);
                mTvPublic = (TextView) convertView.findViewById(R.id.text_public);
                mLineBelow = convertView.findViewById(R.id.view_course_line_below);
                mLineUp = convertView.findViewById(R.id.view_course_line_up);


                mLayoutCacheButton.setOnClickListener(mClickListenerDownload);
                mLayoutAddPlaylist.setOnClickListener(mClickListenerPlaylist);
                // The same three listener instances are shared by every row; they find their row
                // through the view id.
                mItemView.setOnClickListener(mClickListenerItem);
            }

            /**
             * The id is reapplied on every bind, since recycled views otherwise keep the previous
             * row's position.
             */
            void setHolderId(int id) {
                mItemView.setId(id);
                mLayoutCacheButton.setId(id);
                mLayoutAddPlaylist.setId(id);
            }

            void setTvAnswerText(boolean isAnswer) {
                mTvAnswer.setText(isAnswer ? getString(R.string.str_check_resolution) : getString(R.string.str_answer_question));
            }

            void setTvCacheText(boolean isCache) {
                mTvCache.setText(isCache ? getString(R.string.str_cached) : getString(R.string.str_cache));
            }

            public void setLesson(LessonInfo lesson) {
                mTvLessonName.setText(lesson.name);
                // Homework rows do not update the RoundView at all. For other rows, an unknown
                // watch state also leaves the type that a recycled view already had.
                if (lesson.mIsHomework) {
                    mTvLessonHomework.setVisibility(View.VISIBLE);
                } else {
                    mTvLessonHomework.setVisibility(View.GONE);

                    if ("end".equals(lesson.mWatchState)) {
                        mImgRound.setType(0);
                    } else if ("ing".equals(lesson.mWatchState)) {
                        mImgRound.setType(1);
                    } else if ("no".equals(lesson.mWatchState)) {
                        mImgRound.setType(2);
                    }
                }
                mTvQuestionCount.setText(String.format(getString(R.string.str_question), lesson.questionCount));
                // The cache label's text colour differs for type 2 lessons.
                mTvCache.setTextColor(Color.parseColor(lesson.type == 2 ? "#e0fefe" : "#ffffff"));

                // The question button appears only for lessons with at least one question;
                // unpublished lessons also hide the count and the expand arrow.
                mLayoutQuestion.setVisibility(lesson.questionCount > 0 ? View.VISIBLE : View.GONE);
                if (lesson.isPublished) {
                    mUnPublish.setVisibility(View.GONE);
                    mTvQuestionCount.setVisibility(View.VISIBLE);
                    mImgBelow.setVisibility(lesson.mIsHomework ? View.INVISIBLE : View.VISIBLE);
                } else {
                    mUnPublish.setVisibility(View.VISIBLE);
                    mImgBelow.setVisibility(View.GONE);
                    mTvQuestionCount.setVisibility(View.GONE);
                }
            }
        }
    }
}
