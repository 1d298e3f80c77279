/*
 * Answers lesson 1001 of course 101 on QuestionActivity, whose page runs through the QuestionPage
 * shadow. questions opens the page, show serves the page's script calls until a named question
 * loads, and choose sets the option mask. Each test checks the answer report and the server's
 * graded answers. The first test answers from the course detail, through the guide and the submit
 * prompt. The second starts from stored answers for both members, and the question button then
 * opens the report directly, whose buttons review, show achievements and redo. The third redoes
 * only xiaoming's wrong questions from the Me tab, and the wrong count then drops.
 */
package com.norsanix.wendaolesson.study;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.google.gson.JsonObject;
import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.activities.CheckAnswerActivity;
import com.norsanix.wendaolesson.activities.CourseDetailActivity;
import com.norsanix.wendaolesson.activities.MainTabActivity;
import com.norsanix.wendaolesson.activities.MyAchievementActivity;
import com.norsanix.wendaolesson.activities.QuestionActivity;
import com.norsanix.wendaolesson.activities.QuestionGuideActivity;
import com.norsanix.wendaolesson.activities.WrongCourseActivity;
import com.norsanix.wendaolesson.activities.WrongLessonActivity;
import com.norsanix.wendaolesson.utils.Preferences;
import com.norsanix.wendaolesson.utils.Utils;

import org.junit.Test;

import java.util.Arrays;

/** Answering a lesson's questions, the answer report and the wrong questions. */
public class QuestionTest extends StudyTest {

    /** The share a report ring is drawn to. */
    static float ring(CheckAnswerActivity report, int id) throws ReflectiveOperationException {
        // The ring's targetPercentage float is read by reflection: the share it animates to, e.g.
        // 66.67 for two right of three.
        return (float) field(report.findViewById(id), "targetPercentage");
    }

    static void touch(View view) {
        // Only a press is sent at (1, 1); two of them, one per guide layout, finish the guide.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
    }

    /** The report once its figures are in: the answer time the server computed. */
    static CheckAnswerActivity report(CheckAnswerActivity report, int seconds) {
        // The answer time shows only once the report has loaded, so it is awaited, formatted the
        // way the screen formats it.
        waitUntil("the report shows", () -> Utils.secToTimeWithHour(seconds).equals(text(report.findViewById(R.id.text_answer_time))));
        return report;
    }

    @Test
    public void answerTheLessonsQuestionsFromTheCourseWareListAndSubmit() throws ReflectiveOperationException {
        signIn("lili", "abc123");
        // Setup clears this flag; setting it makes the question screen open the guide first.
        Preferences.saveQuestionLaunch(true);
        CourseDetailActivity detail = course("101");
        tap(detail.findViewById(R.id.image_button_question));
        QuestionActivity question = questions(detail);
        assertTrue(question.getIntent().getBooleanExtra("is_my_course", false));
        QuestionGuideActivity guide = next(question, QuestionGuideActivity.class);
        touch(guide.findViewById(R.id.layout_guide1));
        touch(guide.findViewById(R.id.layout_guide2));
        // After both guide pages the guide finishes and the flag is cleared, so it won't show
        // again.
        assertTrue(guide.isFinishing());
        assertFalse(Preferences.getQuestionLaunch());
        // The question screen was covered by the guide, so it is restarted and resumed before its
        // page is served.
        controller(question).restart().resume();

        QuestionPage page = show(question, "几分之一的读法");
        // text_answered is "1" and text_answer_all "/3": the first of three questions.
        assertEquals("1/3", text(question.findViewById(R.id.text_answered)) + text(question.findViewById(R.id.text_answer_all)));
        // choose(2) sets mask 1 << 2 = 4, stored later as 100101=4.
        page.choose(2);
        // Nothing is chosen here, so the second question goes unanswered and is stored as 0.
        next(question, "判断平均分");
        next(question, "找出三分之一");
        page.choose(0);
        // The third question is a multiple choice: options 0 and 2 toggle in to 1 | 4 = 5.
        page.choose(2);
        // Back with answers given asks first; cancelling stays. (Robolectric's activity reports
        // its window's focus only when told.)
        shadowOf(question).setCurrentFocus(question.getWindow().getCurrentFocus());
        // The back prompt appears because answers were given.
        question.onBackPressed();
        assertEquals(str(R.string.str_sure_you_want_to_exit), text(popup(question).findViewById(R.id.title)));
        // Closing the popup cancels, and the screen stays open.
        tap(popup().findViewById(R.id.close));
        assertFalse(question.isFinishing());

        // Submitting counts the unanswered objective questions, this one included once chosen.
        tap(question.findViewById(R.id.btn_submit));
        assertEquals("还有第2题未作答，确定要提交吗？", text(popup(question).findViewById(R.id.content)));
        // Confirming the prompt submits despite the unanswered question and opens the report.
        tap(popup().findViewById(R.id.button_ok));
        CheckAnswerActivity report = next(question, CheckAnswerActivity.class);
        // Entry 1 of study_time is the time just recorded, after the one stored before, and
        // belongs to lili (member 2).
        JsonObject spent = (JsonObject) server.list("study_time").get(1);
        assertEquals("2", spent.get("member_id").getAsString());
        // The report is awaited until it shows the seconds the server recorded.
        report(report, spent.get("seconds").getAsInt());
        assertTrue(question.isFinishing());
        // The question screen returns answered=true to the screen that opened it.
        assertTrue(shadowOf(question).getResultIntent().getBooleanExtra("answered", false));
        assertEquals(4, server.requests().stream().filter(r -> r.equals("POST /mallapi/post/answer.php")).count());
        assertEquals(3, server.list("answer_files").size());
        // Graded on the server: the unanswered one is wrong, the multiple choice needs both options.
        assertEquals(Arrays.asList("100101=4", "100102=0", "100103=5"), answers("2"));
        // 66.67 is 2 of 3 right, the first and the multiple choice.
        assertEquals(66.67f, ring(report, R.id.percentagering_correct), 0.001);
        assertEquals(100f, ring(report, R.id.percentagering_defeat), 0.001);
        // Answering lesson 1001 sets lili's progress in the course to 1.
        assertEquals(1, myCourse("2", "101").get("progress").getAsInt());
    }

    @Test
    public void theReportComparesWithOthersAndItsButtonsReviewRedoAndShowAchievements() throws ReflectiveOperationException {
        // lili answered the lesson before: two right, in 300 s; xiaoming has one right, in 240 s.
        for (String a : new String[] {"100101: 4", "100102: 2", "100103: 1"}) {
            // replace turns "100101: 4" into "100101', answer: 4", closing the quoted id; lili's 4
            // and 2 are right, and 1 falls short of the multiple choice's 5.
            add("answers", "{member_id: '2', cour_id: '101', less_id: '1001', question_id: '" + a.replace(":", "', answer:") + "}");
        }
        add("study_time", "{member_id: '2', cour_id: '101', less_id: '1001', time: '2017-03-02 10:00:00', seconds: 300}");
        signIn("xiaoming", "123456");
        CourseDetailActivity detail = course("101");
        tap(detail.findViewById(R.id.image_button_question));
        // xiaoming already answered the lesson, so the question button opens the report directly,
        // showing his 240 s.
        CheckAnswerActivity report = report(next(detail, CheckAnswerActivity.class), 240);
        // 33.33 is xiaoming's 1 right of 3.
        assertEquals(33.33f, ring(report, R.id.percentagering_correct), 0.001);
        // 0 because lili got more right.
        assertEquals(0f, ring(report, R.id.percentagering_defeat), 0.001);
        // 100 because xiaoming's 240 s beat lili's 300 s.
        assertEquals(100f, ring(report, R.id.percentagering_time_defeat), 0.001);

        // Check the wrong questions: all the lesson's questions, right and wrong marked, each with
        // the answer given (its package fetched from the server) and the right one.
        tap(report.findViewById(R.id.btn_check_question));
        QuestionActivity review = questions(report);
        QuestionPage page = show(review, "几分之一的读法");
        assertTrue(texts(review.getWindow().getDecorView()).contains(str(R.string.str_look_over)));
        // Mask 4 is xiaoming's stored answer to 100101, loaded into the page for review.
        assertEquals(4, page.objective());
        // With Select hidden, choose does nothing; the right answer and the student's answer show
        // instead.
        assertTrue(page.visible("Answer") && page.visible("StudentAnswer") && !page.visible("Select"));
        // One right and two wrong.
        assertEquals("1/2", text(review.findViewById(R.id.text_right_count)) + "/" + text(review.findViewById(R.id.text_wrong_count)));
        // Back in review finishes the screen without a prompt.
        review.onBackPressed();
        assertTrue(review.isFinishing());

        controller(report).restart().resume();
        // The achievement button has an image.
        assertNotNull(((ImageView) report.findViewById(R.id.img_post_my_achiement)).getDrawable());
        tap(report.findViewById(R.id.img_post_my_achiement));
        assertEquals(MyAchievementActivity.class.getName(), started(report).getComponent().getClassName());
        // The report is brought back after each screen it started.
        controller(report).restart().resume();
        tap(report.findViewById(R.id.btn_reanswer));
        QuestionActivity again = questions(report);
        assertTrue(again.getIntent().getBooleanExtra("reanswer", false));
        // The redo starts with an empty mask instead of the stored answer.
        assertEquals(0, show(again, "几分之一的读法").objective());
        assertEquals(View.VISIBLE, again.findViewById(R.id.btn_submit).getVisibility());
        assertTrue(report.isFinishing());
        // The report also finishes and returns answered=true.
        assertTrue(shadowOf(report).getResultIntent().getBooleanExtra("answered", false));
    }

    @Test
    public void wrongQuestionsFromTheMeTabRedoOnlyTheOnesAnsweredWrong() {
        signIn("xiaoming", "123456");
        MainTabActivity main = me(R.id.item_wrong_topic);
        WrongCourseActivity courses = next(main, WrongCourseActivity.class);
        View course = row(courses, "三年级数学：分数的初步认识");
        assertTrue(texts(courses.getWindow().getDecorView()).containsAll(Arrays.asList(
                str(R.string.str_wrong_question_counts) + 2, str(R.string.str_accuracy) + "33.33%")));
        tap(course);
        WrongLessonActivity lessons = next(courses, WrongLessonActivity.class);
        tap(row(lessons, "认识几分之一"));
        assertTrue(texts(lessons.getWindow().getDecorView()).contains("错题 2 道"));
        QuestionActivity redo = questions(lessons);
        // Opening the redo closes the lesson list.
        assertTrue(lessons.isFinishing());

        // Only the two answered wrong, each to be answered afresh.
        QuestionPage page = show(redo, "判断平均分");
        // Only the two wrong questions are offered: "/2".
        assertEquals("/2", text(redo.findViewById(R.id.text_answer_all)));
        assertEquals(0, page.objective());
        // Mask 2 for 100102, now right.
        page.choose(1);
        next(redo, "找出三分之一");
        // Mask 1 for the multiple choice, still short of 5.
        page.choose(0);
        tap(redo.findViewById(R.id.btn_submit));
        // Every question was answered, so the plain confirm text shows instead of an unanswered
        // count.
        assertEquals(str(R.string.str_is_commit_answer), text(popup(redo).findViewById(R.id.content)));
        tap(popup().findViewById(R.id.button_ok));
        next(redo, CheckAnswerActivity.class);
        // The redo asks for this lesson's report with show=0.
        assertTrue(server.requests().stream().anyMatch(r -> r.contains("less_id=1001&cour_id=101") && r.endsWith("&show=0")));
        // A redo posts nothing to watch.php.
        assertFalse(server.requests().contains("POST /mallapi/post/watch.php"));

        // One option of the two is still wrong: the course keeps one wrong question.
        assertEquals(Arrays.asList("100101=4", "100102=2", "100103=1"), answers("1"));
        WrongCourseActivity after = next(me(R.id.item_wrong_topic), WrongCourseActivity.class);
        row(after, "三年级数学：分数的初步认识");
        assertTrue(texts(after.getWindow().getDecorView()).contains(str(R.string.str_wrong_question_counts) + 1));
    }
}
