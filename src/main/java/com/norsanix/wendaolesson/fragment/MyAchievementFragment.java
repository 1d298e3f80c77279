/*
 * Shows the user's score report: a header with answer accuracy and question counts, a study-time
 * line with its defeat rate, and a seven-day pager of round charts that ends today. initViews
 * binds the views and builds the pager adapter, which fills mWeekDates with the seven dates. Only
 * after that does it call loadData, which needs those dates. loadData fetches per-day duration
 * info and a study-report JSON object into fields that are read by onPostExecute, the tab listener
 * and the adapter. Until data arrives, or when a day's entry is null, each page shows an all-zero
 * placeholder.
 */
package com.norsanix.wendaolesson.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.norsanix.wendaolesson.CourseApplication;
import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.activities.WrongCourseActivity;
import com.norsanix.wendaolesson.model.DurationInfo;
import com.norsanix.wendaolesson.model.ErrorHandler;
import com.norsanix.wendaolesson.model.Global;
import com.norsanix.wendaolesson.model.Parser;
import com.norsanix.wendaolesson.task.AsyncTask;
import com.norsanix.wendaolesson.utils.Logger;
import com.norsanix.wendaolesson.utils.Utils;
import com.norsanix.wendaolesson.views.AchievementRoundView;
import com.norsanix.wendaolesson.views.PagerTabs;
import com.norsanix.wendaolesson.views.VerticalMarqueeView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的成绩单的类别
 */

public class MyAchievementFragment extends AbsBaseFragment {

    /**
     * Static, so every instance of this fragment shares one pool; loadData hands it to execute,
     * and a fixed pool of two runs at most two tasks at once.
     */
    private static ExecutorService sExecutor = Executors.newFixedThreadPool(2);

    /**
     * Seven yyyy-MM-dd strings, oldest first, with today at index 6. getAdapterTime fills them
     * when the adapter is built, and loadData sends them with the duration request.
     */
    private String[] mWeekDates;
    /**
     * Per-day results, null until loadData finishes or when the fetch gives null; entry i is shown
     * on pager page i and on tab i.
     */
    private ArrayList<DurationInfo> mListDuration = null;
    /**
     * Study report read in onPostExecute for the keys correct, correctwin, today_count,
     * total_count and wrong_count.
     */
    private JSONObject mJsonStudyReport = null;

    private View mViewAchievement;
    private PagerTabs mSegment;
    private ViewPager mPager;

    /**
     * Seven all-zero placeholders, one per page, shown while mListDuration is null or has a null
     * entry at that slot.
     */
    private DurationInfo[] mDurations;
    /**
     * Kept from onAttach and used as the context for colors, toasts, the round views and the
     * wrong-question intent.
     */
    private Activity mActivity;
    /**
     * Despite the "today" names, these two labels show the entry for whichever tab is selected.
     */
    private TextView mTodaySumDuration;
    private TextView mTodayDurationDefeat;

    private TextView mAccuracyText;//平均正确率
    private TextView mDefeatText;//击败用户率
    private TextView mTodayText;//题目量(今日)
    private TextView mAllText;//题目量(累计)
    private TextView mWrongText; //错题量

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Assumes the host context is an Activity; any other context makes this cast throw
        // ClassCastException.
        mActivity = (Activity) context;
    }

    /**
     * 创建Fragment实例
     *
     * @return 新的MyAchievementFragment
     */
    public static MyAchievementFragment newInstance() {

        // No argument is ever read back in this class, so the bundle stays empty.
        Bundle args = new Bundle();

        MyAchievementFragment fragment = new MyAchievementFragment();
        fragment.setArguments(args);
        Logger.i("tag", "MyAchievementFragment newInstance() ...");
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mViewAchievement = inflater.inflate(R.layout.fragment_my_achievement, container, false);
        initViews();
        Logger.i("tag", "MyAchievementFragment onCreateView() ...");
        return mViewAchievement;
    }

    /**
     * 初始化页面控件
     */
    private void initViews() {

        Logger.i("tag", "MyAchievementFragment initViews()...");

        // Seven slots, matching the seven pages, tabs and dates built below.
        mDurations = new DurationInfo[7];

        for (int i = 0; i < mDurations.length; i++) {
            mDurations[i] = new DurationInfo("0","0","0","0","0","0");
        }

        // Each header tile reuses one layout, so the shared ids id_achi_title and id_achi_count
        // are looked up inside each tile's own container.
        TextView accuracyTitle = (TextView) mViewAchievement.findViewById(R.id.layout_achievement_header).findViewById(R.id.id_accuracy).findViewById(R.id.id_achi_title);
        TextView defeatTitle = (TextView) mViewAchievement.findViewById(R.id.layout_achievement_header).findViewById(R.id.id_defeat).findViewById(R.id.id_achi_title);
        TextView todayTitle = (TextView) mViewAchievement.findViewById(R.id.layout_achievement_header).findViewById(R.id.id_today).findViewById(R.id.id_achi_title);
        TextView allTitle = (TextView) mViewAchievement.findViewById(R.id.layout_achievement_header).findViewById(R.id.id_all).findViewById(R.id.id_achi_title);
        TextView wrongTitle = (TextView) mViewAchievement.findViewById(R.id.layout_achievement_header).findViewById(R.id.id_wrong).findViewById(R.id.id_achi_title);
        //查看错题集
        mViewAchievement.findViewById(R.id.layout_achievement_header).findViewById(R.id.id_wrong).setOnClickListener(v -> {
            Intent intent = new Intent(mActivity,WrongCourseActivity.class);
            startActivity(intent);
        });

        TextView todaySumDurationTitle = (TextView) mViewAchievement.findViewById(R.id.layout_todayduration).findViewById(R.id.id_achi_title);
        TextView todayDurationDefeatTitle = (TextView)mViewAchievement.findViewById(R.id.layout_todaydefeat).findViewById(R.id.id_achi_title);
        todayDurationDefeatTitle.setText(R.string.str_answer_time_defeat);
        todaySumDurationTitle.setText(R.string.str_today_study_time);
        mTodaySumDuration = (TextView) mViewAchievement.findViewById(R.id.layout_todayduration).findViewById(R.id.id_achi_count);
        mTodayDurationDefeat = (TextView) mViewAchievement.findViewById(R.id.layout_todaydefeat).findViewById(R.id.id_achi_count);
        mTodayDurationDefeat.setTextColor(ContextCompat.getColor(mActivity, R.color.color_ui_accent_orange));

        VerticalMarqueeView noticeText = (VerticalMarqueeView) mViewAchievement.findViewById(R.id.layout_achievement_notice).findViewById(R.id.id_noticetext);
        noticeText.startWithTitleAndText(getResources().getString(R.string.achievement_head_notice_title),
                getResources().getString(R.string.achievement_head_notice_text));


        accuracyTitle.setText(R.string.str_average_correct);//平均正确率
        defeatTitle.setText(R.string.str_correct_defeat);//正确率击败
        todayTitle.setText(R.string.str_today_answer_question);//今日答题量
        allTitle.setText(R.string.str_answer_question_total);//累计答题量
        wrongTitle.setText(R.string.str_wrong_question_total);//错题量

        mAccuracyText = (TextView) mViewAchievement.findViewById(R.id.layout_achievement_header).findViewById(R.id.id_accuracy).findViewById(R.id.id_achi_count);
        mDefeatText = (TextView) mViewAchievement.findViewById(R.id.layout_achievement_header).findViewById(R.id.id_defeat).findViewById(R.id.id_achi_count);
        mDefeatText.setTextColor(ContextCompat.getColor(mActivity, R.color.color_ui_accent_orange));
        mTodayText = (TextView) mViewAchievement.findViewById(R.id.layout_achievement_header).findViewById(R.id.id_today).findViewById(R.id.id_achi_count);
        mAllText = (TextView) mViewAchievement.findViewById(R.id.layout_achievement_header).findViewById(R.id.id_all).findViewById(R.id.id_achi_count);
        mWrongText = (TextView) mViewAchievement.findViewById(R.id.layout_achievement_header).findViewById(R.id.id_wrong).findViewById(R.id.id_achi_count);

        mSegment = (PagerTabs) mViewAchievement.findViewById(R.id.pagertabs_my_achievement);
        // Switching tabs moves the pager and shows that day's defeat rate and total time; before
        // data arrives, the two labels keep their current text. The lambda reads mPager only when
        // it runs, so the assignment below happens in time.
        mSegment.setOnSegmentChangedListener((segmentView, segmentIndex) -> {

            mPager.setCurrentItem(segmentIndex);

            if (mListDuration != null) {
                mTodayDurationDefeat.setText(mListDuration.get(segmentIndex).getTimeDefeatRate());
                mTodaySumDuration.setText(mListDuration.get(segmentIndex).getSumDuration());
            }

        });

        mPager = (ViewPager) mViewAchievement.findViewById(R.id.viewpager_my_achievement);
        // A limit of seven keeps all seven pages attached, so paging never detaches the prebuilt
        // round views.
        mPager.setOffscreenPageLimit(mDurations.length);
        // Building the adapter runs getAdapterTime, which fills mWeekDates; loadData below reads
        // that array, so this line must come first.
        mPager.setAdapter(new Adapter(mActivity));
        mSegment.setViewPager(mPager);
        // Index 6 is the last slot, which is today's page.
        mSegment.setSelectedIndex(mDurations.length - 1);
        loadData();
    }

    /**
     * 加载页面数据
     */
    private void loadData() {

        // doInBackground makes both server calls and always returns null, so results carries
        // nothing. Afterwards the code only checks whether each field is null.
        new AsyncTask<Void, Void, ErrorHandler>() {
            @Override
            protected ErrorHandler doInBackground(Void aVoid) {
                mListDuration = Parser.getAchievementDuarion(Global.getInstance().getToken(), mWeekDates);
                mJsonStudyReport = Parser.getStudyReport(Global.getInstance().getToken());
                return null;
            }

            @Override
            protected void onPostExecute(ErrorHandler results) {
                super.onPostExecute(results);
                Logger.i("tag", "MyAchievementFragment  onPostExecute");

                // Rebinds every round view to its fetched entry or to its zero placeholder; see
                // Adapter.notifyDataSetChanged.
                mPager.getAdapter().notifyDataSetChanged();


                if (mListDuration != null) {

                    // Uses the tab selected now. That is today's slot, 6, unless the user switched
                    // tabs while loading.
                    mTodayDurationDefeat.setText(mListDuration.get(mSegment.getSelectedIndex()).getTimeDefeatRate());
                    mTodaySumDuration.setText(mListDuration.get(mSegment.getSelectedIndex()).getSumDuration());

                }
                else{//获取xml本地值
                    Toast.makeText(mActivity, CourseApplication.getContext().getString(R.string.str_data_get_error), Toast.LENGTH_SHORT).show();
                }

                if(mJsonStudyReport != null ){
                    try {
                        // An empty string shows 0%. Otherwise the text goes through
                        // Float.parseFloat, then Utils.transformPercent, then
                        // Utils.transformFloatToString, and is placed into the str_percent
                        // pattern. parseFloat throws NumberFormatException on non-numeric text,
                        // and only JSONException is caught here.
                        if(!mJsonStudyReport.getString("correct").equals("")) {
                            mAccuracyText.setText(String.format(CourseApplication.getContext().getString(R.string.str_percent),
                                    Utils.transformFloatToString(Utils.transformPercent(Float.parseFloat(mJsonStudyReport.getString("correct"))))));
                        }else{
                            mAccuracyText.setText("0%");
                        }
                        if(!mJsonStudyReport.getString("correctwin").equals("")) {
                            mDefeatText.setText(String.format(CourseApplication.getContext().getString(R.string.str_percent),
                                    Utils.transformFloatToString(Utils.transformPercent(Float.parseFloat(mJsonStudyReport.getString("correctwin"))))));
                        }else{
                            mDefeatText.setText("0%");
                        }
                        // The three counts are shown exactly as the report's strings, with no
                        // formatting.
                        mTodayText.setText(mJsonStudyReport.getString("today_count"));
                        mAllText.setText(mJsonStudyReport.getString("total_count"));
                        mWrongText.setText(mJsonStudyReport.getString("wrong_count"));
                    } catch (JSONException e) {
                        // getString throws on a missing key. Labels set before that key keep their
                        // new text, and those after it keep their old text.
                        e.printStackTrace();
                    }

                }else{
                    Toast.makeText(mActivity, CourseApplication.getContext().getString(R.string.str_data_get_error), Toast.LENGTH_SHORT).show();
                }



            }
        }.execute(sExecutor, null);
    }

    /**
     * 获取Adapter中的Title值
     *
     * @return String[]
     */
    private String[] getAdapterTime() {

        // The weekday names are indexed by DAY_OF_WEEK - 1, which runs from Sunday as 0 to
        // Saturday as 6, so the array needs seven entries in that order.
        String[] week = getResources().getStringArray(R.array.array_my_achievement_category);
        String[] titles = new String[7];
        mWeekDates = new String[7];
        Calendar c = Calendar.getInstance();
        // Both the Calendar and the formatter use the device's default time zone, so each date
        // follows local midnight.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String strDate;

        // Walks back from today. Slot 6 is today, and slot 6 - i is i days ago. For example, if
        // today is Wednesday (DAY_OF_WEEK 4), then at i = 1 the date is Tuesday, weekDay = 2, and
        // titles[5] = week[2].
        for (int i = 0; i < 7; i++) {

            int weekDay = c.get(Calendar.DAY_OF_WEEK) - 1;

            if (i == 0) {
                titles[6] = getString(R.string.str_today);
            } else {
                titles[6 - i] = week[weekDay];
            }

            strDate = sdf.format(c.getTime());
            mWeekDates[6 - i] = strDate;
            // Steps back one day per pass; after the loop, c is a week before today and is not
            // used again.
            c.add(Calendar.DATE, -1);
        }
        return titles;
    }

    /**
     * 适配器
     */
    class Adapter extends PagerAdapter {

        /**
         * Tab labels from getAdapterTime, with the today label at index 6.
         */
        String[] mTitle = null;
        /**
         * One view per day is made up front and reused. instantiateItem adds that same object back
         * and destroyItem only detaches it, so data set on a view survives paging.
         */
        private AchievementRoundView[] mRoundViews = new AchievementRoundView[7];

        /**
         * loadData starts after this constructor, so mListDuration is normally still null here and
         * every view begins with its zero placeholder.
         */
        private Adapter(Context context) {
            mTitle = getAdapterTime();
            for (int i = 0; i < mRoundViews.length; i++) {
                mRoundViews[i] = new AchievementRoundView(context);
                if (mListDuration != null && mListDuration.get(i) != null) {
                    mRoundViews[i].setDurationInfo(mListDuration.get(i));
                } else {
                    mRoundViews[i].setDurationInfo(mDurations[i]);
                }
            }
        }

        /**
         * Overridden so a refresh pushes new DurationInfo into the existing views. The page
         * objects never change, so the base call alone would leave their contents as they were.
         */
        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            for (int i = 0; i < mRoundViews.length; i++) {

                if (mListDuration != null && mListDuration.get(i) != null) {
                    mRoundViews[i].setDurationInfo(mListDuration.get(i));
                } else {
                    mRoundViews[i].setDurationInfo(mDurations[i]);
                }
            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(mRoundViews[position]);
        }

        @Override
        public int getCount() {
            return mRoundViews.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the view itself, so identity is enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Logger.i("TAG", "-----Adapter instantiateItem()----");
            container.addView(mRoundViews[position]);
            return mRoundViews[position];
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTitle[position];
        }
    }
}
