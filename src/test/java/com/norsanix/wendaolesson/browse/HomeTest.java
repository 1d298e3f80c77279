/*
 * Drives the home screen, the course tab and search under Robolectric against the test server held
 * by AppTest, and checks which screen each tap starts and which courses each list shows. Each test
 * first edits the server's JSON records (adds properties, removes promotions, copies courses),
 * then opens the app with start() or launch(), taps through the BrowseTest helpers and waits with
 * waitUntil for loads that finish off the main thread. Requests are checked by substrings of the
 * server's request log through requested(), and list order through assertCourses. Started screens
 * are mostly read back as intents with started(); next() or launch(intent) runs one when its
 * content matters.
 */
package com.norsanix.wendaolesson.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norsanix.mallserver.MallServer;
import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.activities.CourseDetailActivity;
import com.norsanix.wendaolesson.activities.GoodSchoolActivity;
import com.norsanix.wendaolesson.activities.HotCourseActivity;
import com.norsanix.wendaolesson.activities.LatestCourseActivity;
import com.norsanix.wendaolesson.activities.LikeCourseActivity;
import com.norsanix.wendaolesson.activities.LoginActivity;
import com.norsanix.wendaolesson.activities.MainTabActivity;
import com.norsanix.wendaolesson.activities.MostCommentsCourseActivity;
import com.norsanix.wendaolesson.activities.PointsMallActivity;
import com.norsanix.wendaolesson.activities.SchoolActivity;
import com.norsanix.wendaolesson.activities.SearchActivity;
import com.norsanix.wendaolesson.fragment.CourseListFragment;
import com.norsanix.wendaolesson.views.PagerListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/** Home: banners, recommended groups, shortcuts, the fixed course lists, good schools; the course tab; search. */
public class HomeTest extends BrowseTest {

    /** A tap on a banner (a fling brings it in), and what it starts. */
    private Intent tapBanner(MainTabActivity main, int index) {
        // The flipper is set to the wanted banner first, so the tap acts on that one; down and up
        // at the same point, 50 ms apart, with no move between them, make a tap and not a swipe.
        ViewFlipper banners = main.findViewById(R.id.banner_switcher);
        banners.setDisplayedChild(index);
        banners.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        banners.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10, 10, 0));
        return started(main);
    }

    @Test
    @Config(qualifiers = "+large")
    public void aTabletShowsTheBannersAsCards() {
        MainTabActivity main = start();
        Gallery cards = main.findViewById(R.id.banner_coverflow);
        // The server holds three banners, and the indicator has one dot for each of them.
        waitUntil("the banners show", () -> cards.getCount() == 3);
        assertEquals(3, ((ViewGroup) main.findViewById(R.id.banner_indicator)).getChildCount());
        // A null view with position 0 acts on the first card without it being laid out; that card
        // is course 101.
        cards.performItemClick(null, 0, 0);
        assertEquals("101", started(main).getStringExtra("course_id"));
    }

    @Test
    public void homeShowsBannersAndTheRecommendedGroupsFromTheCacheThenTheServer() {
        // start() marks the first launch as done, so the guide passes straight to the splash and
        // then to the main tabs.
        MainTabActivity main = start();
        // A phone searches from the box above the list; the list header's box is a tablet's.
        assertEquals(View.GONE, ((View) main.findViewById(R.id.banner_wrapper).getParent()).findViewById(R.id.edit_search).getVisibility());
        // The cache read and the first server load run side by side, and the cache holds no
        // learners; a pull then shows the server's groups alone.
        shows(v(main), "精选", "小学", "初中", "高中", name("103"), name("102"));
        ((PagerListView) main.findViewById(R.id.pagerlist_course)).performRefresh();
        // The default tab is the third group; each card: name, school, learners, price, picture.
        shows(v(main), "精选", "小学", "初中", "高中", name("103"), "陈老师物理工作室", "95人在学", "￥0.20",
                name("102"), "问道实验学校", "181人在学");
        // The banners rotate, so only the cards' names are read, in order.
        List<String> cards = courseNames(v(main));
        // List.remove(Object) drops only the first copy of course 101's name, the one the banner
        // shows, so the cards' names start the list.
        cards.remove(name("101"));
        assertEquals(Arrays.asList(name("103"), name("102")), cards.subList(0, 2));
        // The GETs for a course picture and a banner picture show that the images were fetched
        // from the server itself.
        waitUntil("pictures load", () -> requested("GET /files/course/course103.png") > 0
                && requested("GET /files/ad/ad1.png") > 0);
        // The tap finds the name's text view and climbs to the first parent that takes clicks, or
        // to its row in a list.
        tap(v(main), name("103"));
        Intent detail = started(main);
        assertEquals(CourseDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("103", detail.getStringExtra("course_id"));

        // A banner's tap by its type: a course, a school, a page of the server's.
        assertEquals("101", tapBanner(main, 0).getStringExtra("course_id"));
        // The second banner is a school, opened with producer_id 1.
        Intent school = tapBanner(main, 1);
        assertEquals(SchoolActivity.class.getName(), school.getComponent().getClassName());
        assertEquals("1", school.getStringExtra("producer_id"));
        // The third banner opens the server's page through ACTION_VIEW, with the server's own URL
        // as its data.
        Intent page = tapBanner(main, 2);
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(server.url("files/share.html"), page.getDataString());

        // Offline, the home shows the groups cached from the last load; a pull loads the server's.
        server.list("promotions").get(2).getAsJsonObject().addProperty("name", "初中热门");
        // The rename is made before the server stops, so only a later load can show it; the cache
        // still holds the old name.
        server.stop();
        MainTabActivity again = launch(MainTabActivity.class);
        shows(v(again), "初中", name("103"));
        assertFalse(texts(v(again)).contains("初中热门"));
        // The pull after MallServer.get() shows the renamed group, so by then the server answers
        // again.
        MallServer.get();
        ((PagerListView) again.findViewById(R.id.pagerlist_course)).performRefresh();
        shows(v(again), "初中热门", name("103"));
    }

    @Test
    public void homeWithFewerGroupsThanTheDefaultTabShowsTheLastGroup() {
        // Index 3 goes first: removing index 2 first would shift the list, and the second call
        // would then drop what had been index 4. Two of the four groups are left, fewer than the
        // default third tab needs.
        server.list("promotions").remove(3);
        server.list("promotions").remove(2);
        MainTabActivity main = start();
        ((PagerListView) main.findViewById(R.id.pagerlist_course)).performRefresh();
        shows(v(main), "精选", "小学", name("101"));
    }

    @Test
    public void shortcutsOpenTheFixedListsEachInItsOwnOrder() {
        // Each list has its own leader: 1000 learners put 104 first in the hot list, 100 fans put
        // 103 first in the liked list, and two ratings put 102 first by comments.
        server.find("courses", "id", "104").addProperty("learn_count", 1000);
        server.find("courses", "id", "103").addProperty("fans_count", 100);
        for (int i = 0; i < 2; i++) {
            server.list("ratings").add(JsonParser.parseString("{\"member_id\": \"1\", \"cour_id\": \"102\"}"));
        }
        MainTabActivity main = start();
        // Each row holds a shortcut's id, the screen it starts and, for list screens, a request
        // substring and the course ids in the expected order; two-item rows check only the screen.
        Object[][] shortcuts = {
                {R.id.layout_hot_course, HotCourseActivity.class, "home.php?action=hot_goods&page=1&page_count=20",
                        "104 101 102 103"},
                {R.id.layout_latest_course, LatestCourseActivity.class, "new_goods&page=1", "104 103 102 101"},
                {R.id.layout_points_mall, PointsMallActivity.class},
                {R.id.layout_be_member, LoginActivity.class}, // signed out
        };
        for (Object[] s : shortcuts) {
            tap(v(main), (Integer) s[0]);
            Intent intent = started(main);
            assertEquals(((Class<?>) s[1]).getName(), intent.getComponent().getClassName());
            if (s.length > 2) {
                // The started intent itself is launched, so whatever extras it carries reach the
                // list screen.
                assertCourses(v(launch(intent)), (String) s[2], ((String) s[3]).split(" "));
            }
        }
        // The other two, which the home offers in the special version.
        assertCourses(v(launch(LikeCourseActivity.class)), "recommend_goods&page=1", "103", "101", "102", "104");
        assertCourses(v(launch(MostCommentsCourseActivity.class)), "comment_goods&page=1", "102", "101", "103", "104");

        // With nothing on sale, a list shows its empty view.
        for (JsonElement c : server.list("courses")) {
            // Status 0 on every course leaves nothing on sale, and the hot list then shows its
            // empty view.
            c.getAsJsonObject().addProperty("status", 0);
        }
        Activity hot = launch(HotCourseActivity.class);
        shows(v(hot), "暂无内容，点击刷新");
        assertTrue(courseNames(v(hot)).isEmpty());
    }

    @Test
    public void pagesLoadTwentyAtATimeAndStopAtAShortPage() {
        // Twenty-one copies of course 101, ids 200 to 220, each published later than the one
        // before; with the four seeded courses that makes 25, so page one holds 20 and page two
        // only 5.
        for (int i = 0; i < 21; i++) {
            JsonObject c = server.find("courses", "id", "101").deepCopy();
            c.addProperty("id", String.valueOf(200 + i));
            c.addProperty("publish_time", "2015-01-" + (10 + i));
            server.list("courses").add(c);
        }
        LatestCourseActivity latest = launch(LatestCourseActivity.class);
        CourseListFragment list = (CourseListFragment) latest.getSupportFragmentManager().findFragmentById(R.id.content);
        waitUntil("the first page shows", () -> list.getListAdapter().getItemCount() == 20);
        ListView view = list.getListView();
        // The footer is the adapter's last position; getView builds it so its load-state text can
        // be read.
        View footer = view.getAdapter().getView(view.getCount() - 1, null, view);
        assertEquals("点击加载更多", ((TextView) footer.findViewById(R.id.tv_load_state)).getText().toString());

        footer.performClick();
        // A page of 5, shorter than 20, ends the list: the footer is removed and page 3 is never
        // requested.
        waitUntil("the second page shows", () -> list.getListAdapter().getItemCount() == 25);
        assertEquals(0, view.getFooterViewsCount());
        assertEquals(1, requested("new_goods&page=2&page_count=20"));
        assertEquals(0, requested("page=3"));
    }

    @Test
    public void goodSchoolsListTheMostCollectedFirstAndOpenASchool() {
        // Member 2 collects school 2, so that school has more collections and is listed above
        // school 1.
        server.list("favorites").add(JsonParser.parseString("{\"member_id\": \"2\", \"store_id\": \"2\"}"));
        MainTabActivity main = start();
        tap(v(main), "名校");
        GoodSchoolActivity schools = next(main, GoodSchoolActivity.class);
        shows(v(schools), "陈老师物理工作室", "已发布2门课程", "问道实验学校");
        List<String> names = texts(v(schools));
        assertTrue(names.indexOf("陈老师物理工作室") < names.indexOf("问道实验学校"));
        tap(v(schools), "陈老师物理工作室");
        assertEquals("2", next(schools, SchoolActivity.class).getIntent().getStringExtra("producer_id"));
    }

    /** Opens the filter panel and picks the rows, waiting out the panel's animation. */
    private static void pick(View tab, String... rows) {
        // The title bar's container toggles the panel; the 400 ms idle runs its animation before
        // rows are tapped, and the second idle runs the closing one.
        tap(tab, R.id.layout_select_title_containner);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        for (String row : rows) {
            tap(tab.findViewById(R.id.layout_select_course_animator), row);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    @Test
    public void courseTabFiltersByStageGradeAndSubjectAndSorts() {
        MainTabActivity main = start();
        ((ViewGroup) main.findViewById(R.id.tabs)).getChildAt(1).performClick();
        idle();
        View tab = main.getSupportFragmentManager().findFragmentByTag("course").getView();
        View list = tab.findViewById(R.id.pagerlist_course);
        shows(tab, "全部学段", "全部年级", "全部科目");
        // With nothing picked, every filter is sent as 0 and the sort as 1.
        assertCourses(list, "view_all&stage=0&grade=0&subject=0&sort=1&page=1&page_count=20", "101", "102", "103", "104");

        pick(tab, "初中", "初二", "物理");
        shows(tab, "初中", "初二", "物理");
        assertCourses(list, "stage=2&grade=22&subject=4&sort=1", "103");
        // A new stage and straight to a subject: all the stage's grades.
        pick(tab, "小学", "全部科目");
        shows(tab, "小学", "全部年级", "全部科目");
        assertCourses(list, "stage=1&grade=0&subject=0&sort=1", "101");

        // Most learned first, then newest first.
        pick(tab, "初中", "全部年级", "全部科目");
        assertCourses(list, "stage=2&grade=0&subject=0&sort=1", "102", "103");
        tap(tab, R.id.image_button_sort);
        // The sort choices sit in a popup window, so the tap searches the latest popup's content.
        tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "最新发布");
        assertCourses(list, "stage=2&grade=0&subject=0&sort=2", "103", "102");

        // "All courses" resets the three filters.
        pick(tab, "全部课程");
        shows(tab, "全部学段", "全部年级", "全部科目");
        // The reset keeps the sort the user chose, so this request still carries sort=2.
        assertCourses(list, "stage=0&grade=0&subject=0&sort=2", "104", "103", "102", "101");

        tap(tab, R.id.image_button_search);
        assertEquals(SearchActivity.class.getName(), started(main).getComponent().getClassName());
    }

    private static void search(SearchActivity search, String keyword) {
        ((EditText) search.findViewById(R.id.edit_search)).setText(keyword);
        tap(v(search), R.id.image_button_search);
    }

    /** Waits until the list has these rows, shown or not (a search hides the history and hot words). */
    private static void rows(SearchActivity search, int id, String... rows) {
        // Only TextView children count, and equals() needs the same rows in the same order, so
        // rows(…) with nothing after the id waits for an empty list.
        ViewGroup list = search.findViewById(id);
        waitUntil(Arrays.toString(rows), () -> IntStream.range(0, list.getChildCount()).mapToObj(list::getChildAt)
                .filter(r -> r instanceof TextView).map(r -> ((TextView) r).getText().toString())
                .collect(Collectors.toList()).equals(Arrays.asList(rows)));
    }

    @Test
    public void searchMatchesCourseNamesKeepsTheFourNewestAndCountsHotWords() {
        MainTabActivity main = start();
        tap(v(main), R.id.edit_search);
        SearchActivity search = next(main, SearchActivity.class);
        rows(search, R.id.list_search_hot, "分数", "英语", "物理");

        // An empty or blank keyword is refused.
        for (String blank : new String[] {"", "  "}) {
            // Both the empty and the blank keyword end in the toast, and the request count below
            // shows that neither one reached the server.
            search(search, blank);
            assertEquals("搜索关键字不能为空", ShadowToast.getTextOfLatestToast());
        }
        assertEquals(0, requested("action=search&"));

        View results = search.findViewById(R.id.content);
        // The spaces around the keyword are trimmed: the request carries only the UTF-8
        // percent-encoding of the word.
        search(search, " 物理 ");
        assertCourses(results, "search.php?action=search&keyword=%E7%89%A9%E7%90%86&page=1&page_count=20", "103");
        // The server keeps a count per searched word; after this search it is 3 for this one.
        assertEquals(3, server.state().getAsJsonObject("searches").get("物理").getAsInt());
        // Five searches in all, but the history keeps four, newest first, so the first keyword
        // drops out.
        for (String keyword : new String[] {"英语", "分数", "语文", "数学"}) {
            search(search, keyword);
        }
        rows(search, R.id.list_search_history, "数学", "语文", "分数", "英语");

        // A history entry searches again and comes first; clearing empties it.
        search.findViewById(R.id.edit_search).requestFocus(); // the user's touch on the box
        // Tapping the focused box shows the history rows to tap.
        tap(v(search), R.id.edit_search);
        tap(search.findViewById(R.id.list_search_history), "英语");
        assertCourses(results, "keyword=%E8%8B%B1%E8%AF%AD&page=1", "102");
        // The reused entry moves to the front and the others keep their order.
        rows(search, R.id.list_search_history, "英语", "数学", "语文", "分数");
        tap(v(search), R.id.button_clear_history);
        rows(search, R.id.list_search_history);

        // Hot searches are the words searched most.
        SearchActivity again = launch(SearchActivity.class);
        // A new search screen loads the hot words again, now five of them, ordered by how often
        // each was searched.
        rows(again, R.id.list_search_hot, "分数", "英语", "物理", "语文", "数学");
        tap(again.findViewById(R.id.list_search_hot), "物理");
        assertCourses(again.findViewById(R.id.content), "keyword=%E7%89%A9%E7%90%86", "103");
    }
}
