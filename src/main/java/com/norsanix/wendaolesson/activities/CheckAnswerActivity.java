package com.norsanix.wendaolesson.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.fragment.CheckAnswerFragment;
import com.norsanix.wendaolesson.model.LessonInfo;

/**
 * Shows the answer report of the "lesson" extra in CheckAnswerFragment, under the standard
 * toolbar title bar.
 */
public class CheckAnswerActivity extends AbsToolbarActivity {

    private LessonInfo mLesson;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_base);
        setTitle(R.string.str_check_answer_title);
        setTitleBarView(R.layout.action_bar_title);

        mLesson = getIntent().getParcelableExtra("lesson");

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.content, CheckAnswerFragment.newInstance(mLesson))
                .commit();
    }

    /**
     * Like QuestionActivity, every exit reports RESULT_OK with whether the lesson is answered.
     */
    @Override
    public void finish() {
        Intent intent = new Intent();
        intent.putExtra("answered", (mLesson != null && mLesson.isAnswered));
        setResult(RESULT_OK, intent);
        super.finish();
    }
}
