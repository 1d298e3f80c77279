/*
 * Drives the Me tab's achievement report and My courses screens against the fake server's state.
 * Records are seeded with add, or edited through myCourse, before signing in. Each screen is then
 * opened through me and a menu item, and its figures and the server's request log are checked. The
 * second test also compares deleting a bought course with deleting a joined one, on screen and on
 * the server.
 */
package com.norsanix.wendaolesson.study;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonObject;
import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.activities.MyAchievementActivity;
import com.norsanix.wendaolesson.activities.MyCourseActivity;
import com.norsanix.wendaolesson.model.DurationInfo;
import com.norsanix.wendaolesson.model.Parser;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** The Me tab's achievements and courses. */
public class MeTest extends StudyTest {
    static final String MATH = "三年级数学：分数的初步认识";
    static final String ENGLISH = "初一英语：一般现在时";

    /**
     * Every report figure sits in its own item layout that holds a child with the same count id,
     * so the item is found first and the count inside it.
     */
    static String count(View header, int item) {
        return text(header.findViewById(item).findViewById(R.id.id_achi_count));
    }

    @Test
    public void achievementsShowAWeekOfStudyTimeAndTheAnswers() throws ReflectiveOperationException {
        // LocalDate.toString gives yyyy-MM-dd, which the records below extend with " HH:mm:ss".
        String today = LocalDate.now().toString();
        String yesterday = LocalDate.now().minusDays(1).toString();
        // lili answered for 600 s this morning and watched a 600 s lesson to the end this evening;
        // xiaoming studied longer today. lili answered lesson 1003 today: two of four right.
        for (String t : new String[] {"2', time: '" + today + " 10:15:00', seconds: 600",
                "2', time: '" + yesterday + " 20:30:00', seconds: 300", "1', time: '" + today + " 08:00:00', seconds: 1500"}) {
            // Each string finishes the lenient JSON that "{member_id: '" opens, e.g. {member_id:
            // '2', time: '<today> 10:15:00', seconds: 600}.
            add("study_time", "{member_id: '" + t + "}");
        }
        add("watch_records", "{member_id: '2', cour_id: '102', less_id: '1003', watch_state: 'end', time: '" + today + " 19:10:00'}");
        for (String a : new String[] {"100301', answer: 1", "100302', answer: 1", "100303', answer: 5", "100304', answer: 0"}) {
            // Question ids 100301 to 100304 get answers 1, 1, 5 and 0, all stamped today.
            add("answers", "{member_id: '2', cour_id: '102', less_id: '1003', question_id: '" + a + ", time: '" + today + " 10:15:00'}");
        }
        signIn("lili", "abc123");
        MyAchievementActivity achievement = next(me(R.id.item_achievement), MyAchievementActivity.class);
        View header = achievement.findViewById(R.id.layout_achievement_header);
        // The report fills in asynchronously, so the counts are read only once the total shows all
        // four answers.
        waitUntil("the report shows", () -> "4".equals(count(header, R.id.id_all)));
        // 50% is 2 right of 4, and today's count is 4 because every answer is dated today.
        assertEquals(Arrays.asList("50%", "100%", "4", "2"), Arrays.asList(count(header, R.id.id_accuracy),
                count(header, R.id.id_defeat), count(header, R.id.id_today), count(header, R.id.id_wrong)));
        View decor = achievement.getWindow().getDecorView();
        // 600 s answering plus the 600 s lesson gives 1200 s, shown as 20'0"; 0% because
        // xiaoming's 1500 s today is longer.
        assertEquals("20'0\" 0%", count(decor, R.id.layout_todayduration) + " " + count(decor, R.id.layout_todaydefeat));
        // One dur_distribution request per day of the seven-day pager, each day requested by its
        // date, as the yesterday check shows.
        assertEquals(7, server.requests().stream().filter(r -> r.contains("action=dur_distribution")).count());
        assertTrue(server.requests().stream().anyMatch(r -> r.endsWith("&sday=" + yesterday)));

        // Today's dial: 9 to 12 and 18 to 21 o'clock.
        ViewPager pager = achievement.findViewById(R.id.viewpager_my_achievement);
        // The adapter's dials are read by reflection; index 6 is today, the last page.
        Object[] dials = (Object[]) field(pager.getAdapter(), "mRoundViews");
        // The 10:15 answering lands in the second entry and the 19:10 watch in the fifth, 600 s
        // each; xiaoming's 08:00 record is not lili's and adds nothing.
        assertEquals(Arrays.asList("0", "10'0\"", "0", "0", "10'0\"", "0"),
                Arrays.asList(((DurationInfo) field(dials[6], "mDurationInfo")).getDurations()));
        // Yesterday's tab.
        View tabs = ((ViewGroup) achievement.findViewById(R.id.pagertabs_my_achievement)).getChildAt(0);
        // Tab 5 is yesterday, the page just before today's.
        tap(((ViewGroup) tabs).getChildAt(5));
        assertEquals(5, pager.getCurrentItem());
        // Yesterday's 300 s shows as 5'0", and 100% because xiaoming has no record that day.
        assertEquals("5'0\" 100%", count(decor, R.id.layout_todayduration) + " " + count(decor, R.id.layout_todaydefeat));
    }

    /**
     * Only the two course titles are kept, in on-screen order, so other texts on the screen don't
     * affect the order checks.
     */
    List<String> names(MyCourseActivity mine) {
        return texts(mine.getWindow().getDecorView()).stream().filter(t -> t.equals(MATH) || t.equals(ENGLISH))
                .collect(Collectors.toList());
    }

    @Test
    public void myCoursesSortAndOnlyAJoinedCourseCanBeDeleted() {
        // lili studied her joined course (lesson 2 of 3) lately.
        JsonObject joined = myCourse("2", "101");
        // myCourse returns the server's own entry, so editing it changes what the server reports;
        // a learn_time of today puts this course first in the default order.
        joined.addProperty("learn_time", LocalDate.now() + " 09:00:00");
        joined.addProperty("progress", 1);
        // The token is kept for the direct Parser call at the end.
        String token = signIn("lili", "abc123").mToken;
        MyCourseActivity mine = next(me(R.id.item_my_course), MyCourseActivity.class);
        View math = row(mine, MATH);
        assertEquals(Arrays.asList(MATH, ENGLISH), names(mine));
        // progress 1 shows as 1/3 learned.
        assertEquals("3/3 1/3", text(math.findViewById(R.id.text_producer_count)) + " " + text(math.findViewById(R.id.text_learned_count)));
        tap(mine.findViewById(R.id.image_button_more));
        tap(popup().findViewById(R.id.tv_update_recent));
        // The list reloads asynchronously after the sort choice, so the order is polled.
        waitUntil("the latest published first", () -> names(mine).equals(Arrays.asList(ENGLISH, MATH)));
        // The publish order is sent as a query parameter.
        assertTrue(server.requests().stream().anyMatch(r -> r.contains("action=my_cour2") && r.contains("&order=publish&")));

        // A bought course, long-pressed: its delete only tells it can't be.
        ((ViewGroup) row(mine, ENGLISH)).getChildAt(0).performLongClick();
        // The long press opens the row's popup menu, whose delete entry is tapped.
        tap(popup().findViewById(R.id.tv_course_delete));
        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(texts(notice.getWindow().getDecorView()).contains("已购买的课程不能删除"));
        tap(notice.findViewById(R.id.btn_iknow));
        // btn_iknow only dismisses the notice; the course stays.
        assertFalse(notice.isShowing());
        // The joined course, swiped left: its delete button, then the confirm.
        View item = ((ViewGroup) row(mine, MATH)).getChildAt(0);
        // A press at x 300 released at x 100 after 100 ms is a 200 px swipe to the left, which
        // reveals the row's delete button.
        item.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 50, 0));
        item.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 100, 50, 0));
        // The row is looked up again after the swipe, before its button is read.
        View delete = row(mine, MATH).findViewById(R.id.btn_my_course_delete);
        assertEquals(View.VISIBLE, delete.getVisibility());
        tap(delete);
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok));
        // The list changes only after the server answers, so the success toast is awaited.
        waitUntil("the course is removed", () -> str(R.string.str_delete_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Arrays.asList(ENGLISH), names(mine));
        assertNull(myCourse("2", "101"));
        // Exactly one delete request was posted, the joined course's, so the bought course's
        // delete showed its notice without reaching the server.
        assertEquals(1, server.requests().stream().filter(r -> r.equals("POST /mallapi/post/mycourse.php")).count());
        // The server keeps a bought course too.
        assertFalse(Parser.deleteMyCourse(token, "102"));
        assertTrue(myCourse("2", "102").get("bought").getAsBoolean());
    }
}
