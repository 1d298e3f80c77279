/*
 * Checks the course detail screen against the test server: loading a course and its three tabs,
 * the rating average under another locale, notices and their local cache, collecting, joining,
 * sharing, calling the producer and rating. Most tests sign a member in, open a course by id, tap
 * title bar, menu or screen items, and compare toasts, dialogs, started intents and the server's
 * stored state. The static WeChat flag and the default locale are changed inside try blocks and
 * reset in finally, so later tests see the defaults. Two custom views are also built straight from
 * attribute sets to check their layout attributes.
 */
package com.norsanix.wendaolesson.course;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.activities.CourseDetailActivity;
import com.norsanix.wendaolesson.activities.CourseNotificationActivity;
import com.norsanix.wendaolesson.activities.LoginActivity;
import com.norsanix.wendaolesson.activities.OrderSubmitActivity;
import com.norsanix.wendaolesson.database.DbHelper;
import com.norsanix.wendaolesson.model.Global;
import com.norsanix.wendaolesson.model.LessonInfo;
import com.norsanix.wendaolesson.views.PagerTabs;
import com.norsanix.wendaolesson.views.RatingBar;
import com.norsanix.wendaolesson.views.RatingView;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.socialize.ShareAction;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Locale;
import java.util.stream.Collectors;

/** The course detail screen: loads and tabs, notices, collect, join, share, call, rating. */
public class CourseDetailTest extends CourseTest {

    @Test
    public void detailLoadsTheCourseAndShowsItsThreeTabs() {
        signIn("xiaoming", "123456");
        CourseDetailActivity detail = course("101");
        // Loading makes three curriculum.php requests in this order; the regex keeps only each
        // request's action value.
        assertEquals(Arrays.asList("view_cour_details2", "view_cour_lessons", "myscheduleinfo"),
                server.requests().stream().filter(r -> r.contains("curriculum.php"))
                        .map(r -> r.replaceAll(".*action=(\\w+).*", "$1")).collect(Collectors.toList()));
        // Course 101 is free, so its price reads 免费; on failure the assertion prints
        // screen(detail).
        assertTrue(screen(detail), texts(detail.getWindow().getDecorView()).containsAll(Arrays.asList("三年级数学：分数的初步认识",
                "免费", "25人", "321人", "张老师", "共3课时，已发布3课时，5道题", "问道实验学校", "认识几分之一", "试听")));
        ViewPager pager = detail.findViewById(R.id.viewpager_detail);
        assertEquals(1, pager.getCurrentItem());  // a free course opens on its lessons
        // The question button is found through the more button's parent, the title bar, and is
        // visible for this course.
        View titleBar = (View) detail.findViewById(R.id.image_button_more).getParent();
        assertEquals(View.VISIBLE, titleBar.findViewById(R.id.image_button_question).getVisibility());
        tap(view(detail, "详情"));
        assertEquals(0, pager.getCurrentItem());
        tap(view(detail, "评价"));
        assertEquals(2, pager.getCurrentItem());
        // The rating tab shows the 4.5 average, the single rating and the first hot label with its
        // count, joined to compare in one assertion.
        assertEquals("4.5分 共1条评价 讲解清晰(1)", text(detail.findViewById(R.id.tv_course_comment_point)) + " "
                + text(detail.findViewById(R.id.tv_comment_count)) + " "
                + text(((ViewGroup) detail.findViewById(R.id.label_layout_hot_label)).getChildAt(0)));
        assertTrue(texts(detail.getWindow().getDecorView()).containsAll(Arrays.asList("lili", "分蛋糕的例子很好懂。")));

        // The average follows the default locale, so under German it reads "4,5分"; the previous
        // default is restored in finally for the tests that follow.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);  // a decimal comma
        try {
            CourseDetailActivity german = course("101");
            tap(view(german, "评价"));
            waitUntil("the average shows", () -> "4,5分".equals(text(german.findViewById(R.id.tv_course_comment_point))));
        } finally {
            Locale.setDefault(locale);
        }

        // Without a course_id extra the screen toasts that there is no course and finishes.
        Activity none = launch(new Intent(RuntimeEnvironment.getApplication(), CourseDetailActivity.class));
        assertEquals(str(R.string.str_there_is_no_course), ShadowToast.getTextOfLatestToast());
        assertTrue(none.isFinishing());
    }

    @Test
    public void aCourseUnderAnotherKeepsItsOwnLessons() {
        signIn("xiaoming", "123456");
        CourseDetailActivity first = course("101");
        // Opening course 103 must not change the first screen's lessons: its question button still
        // passes lesson 认识几分之一 from course 101.
        course("103");
        View titleBar = (View) first.findViewById(R.id.image_button_more).getParent();
        tap(titleBar.findViewById(R.id.image_button_question));
        assertEquals("认识几分之一", ((LessonInfo) started(first).getParcelableExtra("lesson")).name);
    }

    @Test
    public void layoutAttributesSetTheTabTitlesAndTheStarCount() {
        // PagerTabs reads its titles from the tabTexts array; the third child of its first child
        // holds the rating title.
        PagerTabs tabs = new PagerTabs(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tabTexts, "@array/array_course_detail_category").build());
        assertEquals("评价", ((TextView) ((ViewGroup) tabs.getChildAt(0)).getChildAt(2)).getText().toString());
        // A RatingView with starNum 3 measures narrower than one built with no attributes, so the
        // star count sets the measured width.
        RatingView three = new RatingView(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet()
                .addAttribute(R.attr.starNum, "3").build());
        RatingView five = new RatingView(RuntimeEnvironment.getApplication(), null);
        three.measure(0, 0);
        five.measure(0, 0);
        assertTrue(three.getMeasuredWidth() < five.getMeasuredWidth());
    }

    @Test
    public void noticesListTheCoursesMessagesAndAreCached() {
        signIn("xiaoming", "123456");
        CourseDetailActivity detail = course("101");
        assertEquals(View.VISIBLE, detail.findViewById(R.id.img_notification).getVisibility());
        tap(detail.findViewById(R.id.imbutton_notice));
        CourseNotificationActivity notices = next(detail, CourseNotificationActivity.class);
        // The list and the database cache fill asynchronously, so the wait covers both.
        waitUntil("they show and are cached", () -> !texts(notices.findViewById(android.R.id.list)).isEmpty()
                && DbHelper.sharedInstance(notices).getCourseNotification("101") != null);
        assertEquals(Arrays.asList("2016-09-12 08:00:00", "第二课已更新，请按时完成练习。", "2016-09-05 08:00:00",
                "第一课已上线，欢迎大家学习。"), texts(notices.findViewById(android.R.id.list)));
        // Notices are fetched as one page of up to 100 with the member's token.
        assertTrue(server.requests().contains("GET /mallapi/curriculum.php?action=view_cour_messages&id=101&page=1"
                + "&page_count=100&user=" + Global.getInstance().getToken() + "&is_login=1"));
        assertEquals(2, DbHelper.sharedInstance(notices).getCourseNotification("101").size());
        // Read now: the course no longer shows new notices.
        assertEquals(View.GONE, course("101").findViewById(R.id.img_notification).getVisibility());
    }

    @Test
    public void collectAsksToSignInThenCollectsAndUncollects() {
        CourseDetailActivity detail = course("102");
        tap(menu(detail).findViewById(R.id.image_button_collect));
        // Collecting while signed out starts the login screen; after sign-in the OK result is
        // passed back and the detail reloads.
        Intent login = shadowOf(detail).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        signIn("xiaoming", "123456");
        shadowOf(detail).receiveResult(login, Activity.RESULT_OK, null);
        loaded(detail);

        // mine matches the favorites entry for member 1 and course 102 in the server's state JSON.
        String mine = "\"member_id\":\"1\",\"cour_id\":\"102\"";
        // The collect button toggles: the first tap stores the favorite and relabels the menu
        // item, the second removes it.
        tap(menu(detail).findViewById(R.id.image_button_collect));
        waitForToast(str(R.string.str_collection_success));
        assertEquals(str(R.string.str_collected), text(popup().findViewById(R.id.text_collection)));
        assertTrue(server.state().get("favorites").toString().contains(mine));
        tap(menu(detail).findViewById(R.id.image_button_collect));
        waitForToast(str(R.string.str_cancel_the_collection_success));
        assertEquals(str(R.string.str_collection), text(popup().findViewById(R.id.text_collection)));
        assertFalse(server.state().get("favorites").toString().contains(mine));
    }

    @Test
    public void collectAndJoinDoNothingWithoutACourseDetail() {
        signIn("xiaoming", "123456");
        CourseDetailActivity missing = launch(new Intent(RuntimeEnvironment.getApplication(), CourseDetailActivity.class)
                .putExtra("course_id", "999"));
        // Course 999 has no detail; once the loading dialog closes, neither collect nor join may
        // send a request.
        waitUntil("the load ends", () -> !ShadowDialog.getLatestDialog().isShowing());
        tap(menu(missing).findViewById(R.id.image_button_collect));
        tap(menu(missing).findViewById(R.id.image_button_add));
        assertFalse(server.requests().toString(), server.requests().stream().anyMatch(r -> r.contains("collect_goods") || r.contains("add_cour")));
    }

    @Test
    public void joinAddsTheFreeCourseOnce() {
        signIn("xiaoming", "123456");
        CourseDetailActivity detail = course("101");
        // Joining free course 101 adds an entry not marked bought; a second tap only toasts that
        // it is already added, and three entries remain.
        tap(menu(detail).findViewById(R.id.image_button_add));
        waitForToast(str(R.string.str_add_to_my_course_successfully));
        assertTrue(server.state().get("my_courses").toString()
                .contains("{\"member_id\":\"1\",\"cour_id\":\"101\",\"bought\":false"));
        tap(menu(detail).findViewById(R.id.image_button_add));
        assertEquals(str(R.string.str_courses_have_been_added_to_the_list), ShadowToast.getTextOfLatestToast());
        assertEquals(3, server.state().getAsJsonArray("my_courses").size());
    }

    @Test
    public void shareNeedsQqOrWechatAndSharesTheCourseLink() {
        CourseDetailActivity detail = course("103");
        tap(menu(detail).findViewById(R.id.image_button_share));
        // Without QQ or WeChat installed, sharing only toasts.
        assertEquals(str(R.string.str_you_do_not_have_qq), ShadowToast.getTextOfLatestToast());
        WXAPIFactory.setWXAppInstalledForTest(true);
        try {
            tap(menu(detail).findViewById(R.id.image_button_share));
            tap(popup().findViewById(R.id.layout_share_friendscircle));
            // The friends circle share is recorded as platform, course title with the share text,
            // the prompt, and the server's share page with the course id, joined by bars.
            assertEquals("WEIXIN_CIRCLE|初二物理：光的折射\n" + str(R.string.str_share_content) + "|"
                    + str(R.string.str_look_my_shared_course) + "|" + server.url("files/share.html") + "?id=103",
                    ShareAction.lastShareForTest());
        } finally {
            WXAPIFactory.setWXAppInstalledForTest(false);
        }
    }

    @Test
    public void consultDialsTheProducersTelephone() {
        signIn("xiaoming", "123456");
        // CALL_PHONE is granted before the screen opens so the dialog's OK button can place the
        // call.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        CourseDetailActivity detail = course("103");
        tap(detail.findViewById(R.id.layout_courseconsult));
        Dialog dialog = dialog();
        // The dialog names the producer's phone, 021-60000002, and OK dials it with ACTION_CALL.
        assertEquals(str(R.string.str_call_teacher, "021-60000002"), text(dialog.findViewById(R.id.text_content)));
        tap(dialog.findViewById(R.id.button_ok));
        Intent call = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL + " tel:021-60000002", call.getAction() + " " + call.getDataString());
    }

    private static void submitShows(Dialog dialog, int toast) {
        // Taps submit and expects the given string as the latest toast.
        tap(dialog.findViewById(R.id.id_comment_submit_comment));
        assertEquals(str(toast), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ratingDialogChecksItsInputThenTheServerKeepsTheRating() {
        signIn("lili", "abc123");
        CourseDetailActivity detail = course("102");
        tap(detail.findViewById(R.id.layout_rating));
        Dialog dialog = dialog();
        ViewGroup labels = dialog.findViewById(R.id.id_comment_all_label);
        // The five labels load from the server, so the test waits for them before tapping.
        waitUntil("the labels load", () -> labels.getChildCount() == 5);
        RatingBar stars = dialog.findViewById(R.id.id_comment_rate_personal);
        // The touch lands 70% across the star bar's inner width, inside its padding, which the
        // test expects to be stored as 4.0 stars.
        float x = stars.getPaddingLeft() + (stars.getWidth() - stars.getPaddingLeft() - stars.getPaddingRight()) * 0.7f;
        stars.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, 5, 0));

        // With no content the first toast is str_commit_after_tag; with content but no label,
        // str_select_tag; with labels but only two characters, str_more_than_4_words.
        submitShows(dialog, R.string.str_commit_after_tag);
        EditText input = dialog.findViewById(R.id.id_comment_content_input);
        input.setText("语法讲得很清楚");
        submitShows(dialog, R.string.str_select_tag);
        // Four labels are tapped but only three are kept: the fourth toasts the limit, and the
        // stored rating lists labels 1, 2 and 3.
        for (int i = 0; i < 4; i++) {
            tap(labels.getChildAt(i));
        }
        assertEquals(str(R.string.str_label_less_3), ShadowToast.getTextOfLatestToast());
        input.setText("很好");
        submitShows(dialog, R.string.str_more_than_4_words);
        input.setText("语法讲得很清楚");
        // With valid input the dialog closes and the server stores member 2's rating of course
        // 102.
        tap(dialog.findViewById(R.id.id_comment_submit_comment));
        assertFalse(dialog.isShowing());
        waitForToast(str(R.string.str_rating_success));
        assertTrue(server.state().get("ratings").toString().contains("{\"member_id\":\"2\",\"cour_id\":\"102\","
                + "\"star\":4.0,\"content\":\"语法讲得很清楚\",\"labels\":[\"1\",\"2\",\"3\"]"));
        waitUntil("the rating shows", () -> texts(detail.getWindow().getDecorView()).contains("语法讲得很清楚"));
        assertEquals(str(R.string.str_my_rate), text(detail.findViewById(R.id.tv_courserate_personal)));

        tap(detail.findViewById(R.id.layout_rating));
        // Rating a second time only toasts that the course is already rated.
        assertEquals(str(R.string.str_rate_already), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aCourseNotJoinedOrBoughtAsksToJoinOrBuyFirst() {
        signIn("xiaoming", "123456");
        CourseDetailActivity free = course("101");
        // On free course 101, not yet joined, rating first asks to join; OK joins and then opens
        // the rating dialog, found by its label group.
        tap(free.findViewById(R.id.layout_rating));
        Dialog ask = dialog();
        assertEquals(str(R.string.str_add_before_rate), text(ask.findViewById(R.id.text_content)));
        tap(ask.findViewById(R.id.button_ok));
        waitForToast(str(R.string.str_add_to_my_course_successfully));
        assertTrue(server.state().get("my_courses").toString().contains("\"member_id\":\"1\",\"cour_id\":\"101\""));
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.id_comment_all_label) != null);

        CourseDetailActivity paid = course("102");
        // On paid course 102 the dialog asks to buy first, and OK opens the order screen.
        tap(paid.findViewById(R.id.layout_rating));
        ask = dialog();
        assertEquals(str(R.string.str_buy_before_rate), text(ask.findViewById(R.id.text_content)));
        tap(ask.findViewById(R.id.button_ok));
        assertEquals(OrderSubmitActivity.class.getName(),
                shadowOf(paid).getNextStartedActivity().getComponent().getClassName());
    }
}
