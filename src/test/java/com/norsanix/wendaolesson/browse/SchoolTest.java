/*
 * Checks a school's page, collecting a school, the user's collections, and two screens reached
 * only by launching them directly, against the test server. Tests first add server records (a
 * video, favorites), then open SchoolActivity through school() with a producer_id extra, move
 * between pager tabs with page(), and wait for lists and toasts. A collection change is checked on
 * the screen, by its count text and the icon drawable's level, and on the server's favorites list.
 * Confirm dialogs are answered with AppTest's dialog() and press().
 */
package com.norsanix.wendaolesson.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.gson.JsonParser;
import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.activities.LoginActivity;
import com.norsanix.wendaolesson.activities.MainTabActivity;
import com.norsanix.wendaolesson.activities.MyCollectionActivity;
import com.norsanix.wendaolesson.activities.NewMainTabActivity;
import com.norsanix.wendaolesson.activities.SchoolActivity;
import com.norsanix.wendaolesson.activities.SchoolDetailActivity;
import com.norsanix.wendaolesson.activities.SearchActivity;
import com.norsanix.wendaolesson.model.Producer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

/** A school's page, collecting it, my collections, and the screens no code starts. */
public class SchoolTest extends BrowseTest {

    private SchoolActivity school(String id) {
        return launch(new Intent(RuntimeEnvironment.getApplication(), SchoolActivity.class).putExtra("producer_id", id));
    }

    /** The page of the school's (or collections') pager, after tapping its tab. */
    private static View page(Activity activity, int pager, String tab, int index) {
        // Checking the pager's current item shows that the tab tap moved the pager before the
        // page's view is read from the adapter.
        tap(v(activity), tab);
        ViewPager view = activity.findViewById(pager);
        assertEquals(index, view.getCurrentItem());
        return ((FragmentStatePagerAdapter) view.getAdapter()).getItem(index).getView();
    }

    @Test
    public void schoolPageShowsItsTabsByRegistrationAndTheIntroVideo() throws Exception {
        // The video is added before launch, so the page's first load already carries it.
        server.find("producers", "id", "1").addProperty("video", "school1.mp4");
        SchoolActivity school = school("1");
        // School 1 shows four tabs: all courses, subject, teachers and newest.
        shows(v(school), "问道实验学校", "0次收藏", "地址：北京市海淀区学院路1号", "全部课程", "科目", "讲师", "最新");
        shows(page(school, R.id.viewpager_school, "全部课程", 0), name("101"), name("102"));
        // By subject: the school's subjects, the first chosen; another from the drop-down.
        View subject = page(school, R.id.viewpager_school, "科目", 1);
        shows(school.findViewById(R.id.tv_subject_filter), "数学");
        shows(subject, name("101"));
        tap(v(school), R.id.layout_subject_filter);
        // The 400 ms idle lets the drop-down finish opening before its row is tapped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        tap(school.findViewById(R.id.list_dropdown), "英语");
        waitUntil("the subject's courses", () -> courseNames(subject).equals(Arrays.asList(name("102"))));
        // Exactly one request for the chosen subject shows that the change loads the list once,
        // with the producer's id.
        assertEquals(1, requested("class_view&producer_id=1&subject=3&page=1&page_count=20"));
        shows(page(school, R.id.viewpager_school, "讲师", 2), "张老师", "刘老师", "已发布1门课程");
        View latest = page(school, R.id.viewpager_school, "最新", 3);
        waitUntil("newest first", () -> courseNames(latest).equals(Arrays.asList(name("102"), name("101"))));

        // The intro video page comes from the asset; once loaded it is given the school's video.
        WebView video = school.findViewById(R.id.webview_video);
        // The page is loaded by file URL from a copy of the asset in the app's files folder, which
        // must hold the initVideo function.
        File html = new File(school.getFilesDir(), "video/video.html");
        assertEquals("file://" + html.getPath(), shadowOf(video).getLastLoadedUrl());
        assertTrue(new String(Files.readAllBytes(html.toPath()), "UTF-8").contains("function initVideo("));
        // The shadow WebView never finishes a page on its own, so the client's onPageFinished is
        // called by hand to make the screen send the video.
        shadowOf(video).getWebViewClient().onPageFinished(video, shadowOf(video).getLastLoadedUrl());
        // The JSON handed to initVideo writes each slash as "\/", so the expected URLs are escaped
        // the same way.
        assertEquals("initVideo({\"Video\":\"" + server.url("files/video/school1.mp4").replace("/", "\\/")
                + "\",\"Poster\":\"" + server.url("files/school/banner1.png").replace("/", "\\/")
                + "\",\"TITLE\":\"问道实验学校\"})", shadowOf(video).getLastEvaluatedJavascript());

        // A teacher's own page: all courses and the introduction.
        SchoolActivity teacher = school("2");
        // School 2 is a teacher's page: two tabs, and no subject tab.
        shows(v(teacher), "陈老师物理工作室", "全部课程", "讲师介绍");
        assertFalse(texts(v(teacher)).contains("科目"));
        shows(page(teacher, R.id.viewpager_school, "全部课程", 0), name("103"), name("104"));
        shows(page(teacher, R.id.viewpager_school, "讲师介绍", 1), "陈老师带你从生活现象学物理。");

        // Its title bar's search looks in its own courses only.
        tap(v(teacher), R.id.edit_search);
        SearchActivity search = next(teacher, SearchActivity.class);
        // Each row holds a keyword and the ids it should find; an empty search for 英语 leaves
        // copyOfRange with no ids, and the list then shows its empty view.
        for (String[] keyword : new String[][] {{"语文", "104"}, {"英语"}}) {
            ((EditText) search.findViewById(R.id.edit_search)).setText(keyword[0]);
            tap(v(search), R.id.image_button_search);
            assertCourses(search.findViewById(R.id.content), "class_search&producer_id=2&keyword="
                    + URLEncoder.encode(keyword[0], "UTF-8") + "&page=1", Arrays.copyOfRange(keyword, 1, keyword.length));
        }
        shows(v(search), "暂无内容，点击刷新");
    }

    @Test
    public void collectingASchoolNeedsSignInAndTheServerKeepsIt() {
        SchoolActivity school = school("1");
        shows(v(school), "0次收藏");
        tap(v(school), R.id.img_collect);
        // Signed out, the collect icon opens the login screen and does not collect.
        assertEquals(LoginActivity.class.getName(), started(school).getComponent().getClassName());

        signIn("lili", "abc123");
        // Each step gives the count shown before the tap, the toast after it, and the icon level
        // after it: the first tap collects and the second undoes it.
        for (String[] step : new String[][] {{"0", "收藏成功", "1"}, {"1", "已取消收藏", "0"}}) {
            SchoolActivity page = school("1");
            shows(v(page), step[0] + "次收藏");
            ImageView collect = page.findViewById(R.id.img_collect);
            assertEquals(step[0], String.valueOf(collect.getDrawable().getLevel()));
            tap(v(page), R.id.img_collect);
            waitUntil(step[1], () -> step[1].equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(step[2], String.valueOf(collect.getDrawable().getLevel()));
            // The signed-in account is member 2 on the server, so its favorite for store 1 exists
            // only while collected.
            assertEquals(step[2].equals("1"), server.list("favorites").toString().contains("\"member_id\":\"2\",\"store_id\":\"1\""));
        }
    }

    @Test
    public void myCollectionsListAndUncollectCoursesAndSchools() {
        signIn("lili", "abc123");
        // Each string finishes one favorites record: a member id, then a course or store field;
        // four belong to member 2 and one to member 1, whose course must not show.
        for (String row : new String[] {"2\", \"cour_id\": \"104", "2\", \"cour_id\": \"103", "2\", \"store_id\": \"2",
                "2\", \"cour_id\": \"101", "1\", \"cour_id\": \"102"}) {
            server.list("favorites").add(JsonParser.parseString("{\"member_id\": \"" + row + "\"}"));
        }
        MainTabActivity main = start();
        ((ViewGroup) main.findViewById(R.id.tabs)).getChildAt(2).performClick();
        idle();
        tap(v(main), "我的收藏");
        MyCollectionActivity mine = next(main, MyCollectionActivity.class);
        View courses = page(mine, R.id.viewpager_detail, "课程", 0);
        // Member 2's courses appear in the reverse of the order they were added: 101, 103, 104.
        waitUntil("newest first", () -> courseNames(courses).equals(Arrays.asList(name("101"), name("103"), name("104"))));

        // The long press opens a confirm dialog, and the screen is recreated while that dialog is
        // open.
        hold(courses, name("101"));
        // A screen recreated while it asks comes back with its list.
        MyCollectionActivity again = (MyCollectionActivity) controller(mine).recreate().get();
        View reloaded = page(again, R.id.viewpager_detail, "课程", 0);
        waitUntil("the list shows again", () -> courseNames(reloaded).size() == 3);
        hold(reloaded, name("101"));
        // Confirming removes the favorite on the server, taking the five records down to four.
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        waitUntil("the list reloads", () -> courseNames(reloaded).equals(Arrays.asList(name("103"), name("104"))));
        assertEquals(4, server.list("favorites").size());

        View schools = page(again, R.id.viewpager_detail, "机构", 1);
        shows(schools, "陈老师物理工作室", "地址：上海市徐汇区漕溪路8号", "电话：021-60000002");
        hold(schools, "陈老师物理工作室");
        // Removing the only collected school leaves the empty-collections view and three records.
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        shows(schools, "暂无收藏，点击刷新");
        assertEquals(3, server.list("favorites").size());
    }

    @Test
    public void screensNoCodeStartsShowTheirContent() {
        // The Producer is filled in by hand and passed as a Parcelable extra, the only way this
        // screen gets its school.
        Producer producer = new Producer();
        producer.mProducerId = "2";
        producer.mName = "陈老师物理工作室";
        producer.mLikeCount = 3;
        producer.mAddress = "上海市徐汇区漕溪路8号";
        SchoolDetailActivity detail = launch(new Intent(RuntimeEnvironment.getApplication(), SchoolDetailActivity.class)
                .putExtra("producer", (Parcelable) producer));
        shows(v(detail), "陈老师物理工作室", "3次收藏", "地址：上海市徐汇区漕溪路8号");

        NewMainTabActivity main = launch(NewMainTabActivity.class);
        ViewPager pager = main.findViewById(R.id.main_view_pager);
        String[][] tabs = {{"课程", "全部学段"}, {"我的", "登录"}, {"更多", "关于我们"}, {"推荐", "初中"}};
        for (int i = 0; i < tabs.length; i++) {
            tap(main.findViewById(R.id.bottomBar), tabs[i][0]);
            // Each bottom tab moves the pager one page on: 课程 goes to page 1, and the last tab,
            // 推荐, wraps round to page 0.
            assertEquals((i + 1) % 4, pager.getCurrentItem());
            shows(((FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView(), tabs[i][1]);
        }
    }
}
