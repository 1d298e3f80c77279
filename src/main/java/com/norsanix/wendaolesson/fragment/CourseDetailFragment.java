/*
 * Shows one course's details: name, prices, like and learner counts, teacher names, publish info,
 * dates, descriptions and producer. A detail passed to setCourseDetail is drawn through
 * updateDetail at once if the fragment is added; otherwise it is only stored. The detail is saved
 * as a Parcelable under "course_detail" and drawn again from that saved state in
 * onActivityCreated. Teacher names are parsed from a JSON string into maps of name and Producer.
 * Clicking the producer row, the teacher rows or a teacher name opens SchoolActivity with a
 * producer id, first finishing any SchoolActivity already open.
 */
package com.norsanix.wendaolesson.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.activities.SchoolActivity;
import com.norsanix.wendaolesson.model.CourseDetail;
import com.norsanix.wendaolesson.model.Producer;
import com.norsanix.wendaolesson.model.ServerInfo;
import com.norsanix.wendaolesson.utils.Logger;
import com.norsanix.wendaolesson.views.OnSingleClickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CourseDetailFragment extends AbsBaseFragment {

    private TextView mTextName;
    private TextView mTextPriceCurrent;
    private TextView mTextPriceOrigin;
    private TextView mTextLike;
    private TextView mTextLearn;
    private LinearLayout mLayoutTeachers;
    private TextView mTextPublishInfo;
    private TextView mTextEndTime;
    private TextView mTextValidDate;
    private ImageView mImageProducer;
    private TextView mTextProducer;
    private TextView mCourseDescription;
    private TextView mObjectDescription;
    private TextView mSubjectDescription;
    private TextView mTeacherDescription;
    private View mProducerLayout;

    private CourseDetail mDetail;
    /**
     * Each entry maps KEY_TEACHER_NAME to the teacher string and KEY_TEACHER_PRODUCER to a
     * Producer. The list is rebuilt on every setTeachers call, and its indices match the order of
     * children in mLayoutTeachers, which the per-name click handlers rely on.
     */
    private List<HashMap<String,Object>> mListTeacher;
    private static final String KEY_TEACHER_NAME = "name";
    private static final String KEY_TEACHER_PRODUCER = "producer";
    /**
     * Set in onAttach by casting the context, so the host must be an Activity; it is used for
     * Glide, for intents and for creating teacher TextViews.
     */
    private Activity mActivity;


    /**
     * Retaining the instance keeps this object, and so mDetail, across the host activity being
     * recreated on a configuration change.
     */
    public CourseDetailFragment() {
        setRetainInstance(true);
    }

    public static CourseDetailFragment newInstance() {
        return new CourseDetailFragment();
    }

    /**
     * The view is only touched while the fragment is added; otherwise the detail is just kept in
     * mDetail.
     */
    public void setCourseDetail(CourseDetail detail) {
        mDetail = detail;

        if (isAdded()) {
            updateDetail(detail);
        }
    }

    public CourseDetail getCourseDetail() {
        return mDetail;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = (Activity) context;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The key must match the one read in onActivityCreated.
        outState.putParcelable("course_detail", mDetail);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_course_detail, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mTextName = (TextView) view.findViewById(R.id.tv_course_name);
        mTextPriceCurrent = (TextView) view.findViewById(R.id.tv_course_price_current);
        mTextPriceOrigin = (TextView) view.findViewById(R.id.tv_course_price_origin);
        // OR-ing in the strike-through flag keeps the paint's existing flags while drawing a line
        // through the original price.
        mTextPriceOrigin.getPaint().setFlags(mTextPriceOrigin.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        mTextLike = (TextView) view.findViewById(R.id.tv_course_like);
        mTextLearn = (TextView) view.findViewById(R.id.tv_course_learn);
        mLayoutTeachers = (LinearLayout) view.findViewById(R.id.layout_course_teachers);
        mTextPublishInfo = (TextView) view.findViewById(R.id.tv_course_publish_info);
        mTextEndTime = (TextView) view.findViewById(R.id.tv_course_end_time);
        mTextValidDate = (TextView) view.findViewById(R.id.tv_course_valid_date);
        mImageProducer = (ImageView) view.findViewById(R.id.img_producer);
        mTextProducer = (TextView) view.findViewById(R.id.tv_producer);
        mCourseDescription = (TextView) view.findViewById(R.id.tv_course_description);
        mObjectDescription = (TextView) view.findViewById(R.id.tv_object_description);
        mSubjectDescription = (TextView) view.findViewById(R.id.tv_subject_description);
        mTeacherDescription = (TextView) view.findViewById(R.id.tv_teacher_description);
        mProducerLayout = view.findViewById(R.id.layout_producer);
        mProducerLayout.setOnClickListener(mSchoolListener);

        view.findViewById(R.id.layout_course_teacher).setOnClickListener(mSchoolListener);
        view.findViewById(R.id.layout_course_teacher_intro).setOnClickListener(mSchoolListener);

        // In the special version, the whole price block is hidden.
        if (ServerInfo.sIsSpecialVersion) {
            view.findViewById(R.id.layout_course_price).setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if(savedInstanceState != null) {
            // This runs after onViewCreated, so the view fields are already bound when the
            // restored detail is drawn.
            updateDetail(savedInstanceState.getParcelable("course_detail"));
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @SuppressLint({"DefaultLocale", "SetTextI18n"})
    private void updateDetail(CourseDetail detail) {
        // Stored even when null, so the shared click listener then returns without acting.
        mDetail = detail;

        if (detail == null) {
            return;
        }

        mTextName.setText(detail.name);

        // Prices are whole hundredths. For example, 1999 becomes 19.99f and is shown as "￥19.99".
        // A current price of exactly 0 shows the free string instead.
        mTextPriceOrigin.setText(String.format("￥%.2f", (float) detail.priceOriginal / 100));
        mTextPriceCurrent.setText(
                detail.priceCurrent == 0 ? getString(R.string.str_free) : (String.format("￥%.2f", (float) detail.priceCurrent / 100))
        );
        // The count is joined to the unit string. For example, 12 becomes "12" followed by
        // str_person.
        mTextLike.setText(detail.likeCount + getString(R.string.str_person));
        mTextLearn.setText(detail.studentCount + getString(R.string.str_person));

        setTeachers(detail.teachers);

        // The format string takes the lesson, publish and question counts in that order.
        mTextPublishInfo.setText(String.format(getString(R.string.str_course_publish_info), detail.lessonCount, detail.publishCount, detail.questionCount));
        mTextEndTime.setText(detail.endTime);
        mTextValidDate.setText(detail.validDate);
        mCourseDescription.setText(detail.belongSubject);
        mObjectDescription.setText(detail.suitableObject);
        mSubjectDescription.setText(detail.introduce);
        mTeacherDescription.setText(detail.teacherIntroduce);

        // The layout is shown when a producer exists. Without one, the layout is hidden.
        if (detail.producer != null) {
            mProducerLayout.setVisibility(View.VISIBLE);
            // The logo URL is the logo base with the producer's avatar id appended.
            // skipMemoryCache makes Glide bypass its in-memory cache for this image.
            String url = ServerInfo.sSchoolLogoBase + detail.producer.mAvatarId;
            Glide.with(mActivity.getApplicationContext())
                    .load(url)
                    .placeholder(R.drawable.course_default_square)
                    .crossFade()
                    .skipMemoryCache(true)
                    .into(mImageProducer);
            mTextProducer.setText(detail.producer.mName);
        } else {
            mProducerLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Shared by the producer row and both teacher rows. It always opens the course's own producer,
     * not a specific teacher's.
     */
    View.OnClickListener mSchoolListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {

            if (mDetail == null || mDetail.producer == null) {
                return;
            }

            if (SchoolActivity.getInstance() != null) {
                //只能存在一个老师页，以免返回时无限开老师页
                SchoolActivity.getInstance().finish();
            }

            // SchoolActivity receives the producer id under the "producer_id" extra.
            Intent intent = new Intent(mActivity, SchoolActivity.class);
            intent.putExtra("producer_id", mDetail.producer.mProducerId);
            startActivity(intent);
        }
    };

    /**
     * Expects a JSON array of objects, each with a "teacher" string and a "producer" object. On a
     * JSONException, parsing stops, but entries added before the bad element are kept and still
     * shown. A string that is not an array leaves the list empty.
     */
    private void setTeachers(String teachers) {

        Logger.i("CourseDetailFragment", "zxx teacher String:" + teachers);
        mListTeacher = new ArrayList<HashMap<String,Object>>();
        try {
            JSONArray array = new JSONArray(teachers);

            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                HashMap<String,Object> hashMap = new HashMap<String, Object>();
                Producer producer = Producer.fromJSON(object.getJSONObject("producer"));
                hashMap.put(KEY_TEACHER_NAME,object.getString("teacher"));
                hashMap.put(KEY_TEACHER_PRODUCER,producer);
                mListTeacher.add(hashMap);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Old name views are cleared first so repeated calls do not stack duplicate names.
        mLayoutTeachers.removeAllViews();

        for (int i = 0; i < mListTeacher.size(); i++) {
            TextView textView = new TextView(mActivity);
            // The first name is shown as is. Each later name goes through the
            // str_comma_teacher_name format, so names A then B give "A" and the formatted "B".
            if (i > 0) {
                textView.setText(String.format(getString(R.string.str_comma_teacher_name), mListTeacher.get(i).get(KEY_TEACHER_NAME)));
            } else {
                textView.setText((String)mListTeacher.get(i).get(KEY_TEACHER_NAME));
            }
            // With no unit given, the size is in scaled pixels.
            textView.setTextSize(14);
            textView.setTextColor(ContextCompat.getColor(mActivity, R.color.color_text_secondary));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER;
            textView.setLayoutParams(lp);

            // The index is copied into a final local so the anonymous listener can capture it. The
            // lookup in mListTeacher happens at click time.
            final int finalI = i;
            textView.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    if (SchoolActivity.getInstance() != null) {
                        //只能存在一个老师页，以免返回时无限开老师页
                        SchoolActivity.getInstance().finish();
                    }

                    Intent intent = new Intent(mActivity, SchoolActivity.class);
                    // Unlike mSchoolListener, this opens the producer of the clicked teacher.
                    intent.putExtra("producer_id",((Producer)mListTeacher.get(finalI).get(KEY_TEACHER_PRODUCER)).mProducerId);
                    startActivity(intent);
                }
            });

            mLayoutTeachers.addView(textView);
        }
    }
}
