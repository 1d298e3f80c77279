/*
 * Feeds HeaderGridAdapter a grid of question numbers grouped under section titles. The data list
 * mixes Question entries, shown as numbered cells, with other entries shown as title rows.
 * hasUniqueRow tells the base class which positions are title rows, and createView casts title
 * entries to CharSequence. The isAnswered flag, fixed in the constructor, selects the colouring
 * mode: before answering, cells show whether each question was answered; after answering, certain
 * types show correctness. Tapping a number passes the question's numbering to the listener.
 */
package com.norsanix.wendaolesson.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.norsanix.wendaolesson.CourseApplication;
import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.model.Question;

import java.util.List;

/**
 * 题目列表的Adapter，非题目项显示为分组标题行
 */
public class QuestionAdapter extends HeaderGridAdapter {

    private final OnQuestionClickListener mListener;
    private final LayoutInflater mInflater;
    /**
     * Each entry is either a Question or a CharSequence title; the list is held by reference.
     */
    private List<?> mData;
    /**
     * Selects the colouring mode used in setItemColor.
     */
    private final boolean mIsAnswered; // 是否已回答

    public QuestionAdapter(Context context, OnQuestionClickListener listener, boolean isAnswered) {
        super(context);
        this.mInflater = LayoutInflater.from(context);
        this.mIsAnswered = isAnswered;
        this.mListener = listener;
    }

    public void setData(List<?> data) {
        // Only swaps the reference; nothing here triggers a redraw.
        this.mData = data;

    }

    @Override
    protected boolean hasUniqueRow(int position) {
        // Any entry that is not a Question, including null, counts as a title row; with no data
        // the result is false.
        return mData != null && !(mData.get(position) instanceof Question);
    }

    @Override
    public boolean isEmpty() {
        return mData == null || mData.size() == 0;
    }

    @Override
    protected int getRowItemViewTypeCount() {
        // One type for number cells and one for title rows.
        return 2;
    }

    @Override
    protected int getItemCount() {
        return mData == null ? 0 : mData.size();
    }

    @Override
    public Object getItem(int position) {
        // Title positions and missing data both return null.
        if (mData != null) {
            Object data = mData.get(position);
            if (data instanceof Question) {
                return data;
            }
        }

        return null;
    }

    @Override
    public long getItemId(int position) {
        // Every item has id 0.
        return 0;
    }

    @SuppressLint({"SetTextI18n", "InflateParams"})
    @Override
    protected View createView(int position, View convertView) {
            // Cell views keep a ViewHolder in their tag, while title views look up their TextView
            // on every bind.
            if (!hasUniqueRow(position)) {
                Question question = (Question) mData.get(position);

                ViewHolder viewHolder;
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.question_picker_item, null);
                    viewHolder = new ViewHolder();
                    viewHolder.mQuestionNo = (TextView) convertView.findViewById(R.id.tv_question_no);
                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (ViewHolder) convertView.getTag();
                }

                // Copied to a final local so the click callback reports this cell's numbering.
                final int questionNumbering = question.mNumbering;
                setItemColor(question, viewHolder);

                viewHolder.mQuestionNo.setText(String.valueOf(questionNumbering));
                // A new listener is set on every bind and replaces the old one on a reused view;
                // it reports mNumbering, not the adapter position.
                viewHolder.mQuestionNo.setOnClickListener(new OnSingleClickListener() {
                    @Override
                    public void onSingleClick(View view) {
                        mListener.onQuestionClick(questionNumbering);
                    }
                });
            } else {
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.recommend_list_section, null);
                }
                ((TextView) convertView.findViewById(R.id.title)).setText((CharSequence) mData.get(position));
            }

        return convertView;
    }

    private void setItemColor(Question question, ViewHolder viewHolder) {
        // Before answering, green marks an answered question and gray marks an unanswered one.
        if (!mIsAnswered) {
            if (question.mIsAnswered) {
                viewHolder.mQuestionNo.setTextColor(ContextCompat.getColor(CourseApplication.getContext(), R.color.color_ui_accent_green));
                viewHolder.mQuestionNo.setBackgroundResource(R.drawable.bg_question_green);
            } else {
                viewHolder.mQuestionNo.setTextColor(ContextCompat.getColor(CourseApplication.getContext(), R.color.color_text_50_gray));
                viewHolder.mQuestionNo.setBackgroundResource(R.drawable.bg_question_gray);
            }
        } else {
            switch (question.mType) {
                // 按作答是否正确着色
                case 1:
                case 2:
                case 7:
                case 8:
                    if (question.mAnswerEntity != null) {
                        // Green requires both flags to be nonzero; for example, isAnswer 1 with
                        // isCorrect 0 shows red, and a missing answer entity also shows red.
                        if (question.mAnswerEntity.getIsCorrect() != 0 && question.mAnswerEntity.getIsAnswer() != 0) {
                            viewHolder.mQuestionNo.setTextColor(ContextCompat.getColor(CourseApplication.getContext(), R.color.color_ui_accent_green));
                            viewHolder.mQuestionNo.setBackgroundResource(R.drawable.bg_question_green);
                        } else {
                            viewHolder.mQuestionNo.setTextColor(ContextCompat.getColor(CourseApplication.getContext(), R.color.color_ui_accent_red));
                            viewHolder.mQuestionNo.setBackgroundResource(R.drawable.bg_question_red);
                        }
                    } else {
                        viewHolder.mQuestionNo.setTextColor(ContextCompat.getColor(CourseApplication.getContext(), R.color.color_ui_accent_red));
                        viewHolder.mQuestionNo.setBackgroundResource(R.drawable.bg_question_red);
                    }
                    break;
                // 其余题型统一显示灰色
                case 3:
                case 4:
                case 5:
                case 6:
                // Types not listed in any case leave the colour unchanged, so a reused view keeps
                // the colour of the cell it last showed.
                case 9:
                    viewHolder.mQuestionNo.setTextColor(ContextCompat.getColor(CourseApplication.getContext(), R.color.color_text_50_gray));
                    viewHolder.mQuestionNo.setBackgroundResource(R.drawable.bg_question_gray);
                    break;
            }

        }
    }

    public interface OnQuestionClickListener {
        /**
         * Receives the question's numbering, not its adapter position.
         */
        void onQuestionClick(int position);
    }

    private class ViewHolder {
        TextView mQuestionNo;
    }
}
