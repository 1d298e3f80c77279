/*
 * Shows a two-step question guide. It first records the question-launch flag as false. A touch on
 * the first panel swaps it for the second, and a touch on the second closes the screen.
 */
package com.norsanix.wendaolesson.activities;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.utils.Preferences;

public class QuestionGuideActivity extends AbsBaseActivity {
    private View mGuide1, mGuide2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.question_guide);

        Preferences.saveQuestionLaunch(false);
        mGuide1 = findViewById(R.id.layout_guide1);
        mGuide2 = findViewById(R.id.layout_guide2);

        mGuide1.setOnTouchListener((view, motionEvent) -> {
            mGuide1.setVisibility(View.INVISIBLE);
            mGuide2.setVisibility(View.VISIBLE);
            // Returning false leaves the touch event unconsumed.
            return false;
        });

        mGuide2.setOnTouchListener((view, motionEvent) -> {
            finish();
            return false;
        });
    }
}
