/*
 * Drives the app's lesson features end to end against the test server, using the shared steps in
 * CourseTest: each test signs in, opens a course's detail screen, taps rows or buttons, then
 * checks the UI, the server's request log and stored state, or the local database. Playback is
 * moved on either by idling the main looper for a set time or by waitUntil, and a player's
 * progress is read from its seek bar. Tests that play or cache a kernel lesson first call uncache,
 * so the process-wide course cache cannot carry that lesson over from an earlier test.
 */
package com.norsanix.wendaolesson.course;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.activities.CachedWeikeActivity;
import com.norsanix.wendaolesson.activities.CourseDetailActivity;
import com.norsanix.wendaolesson.activities.LoginActivity;
import com.norsanix.wendaolesson.activities.MainTabActivity;
import com.norsanix.wendaolesson.activities.PlayerActivity;
import com.norsanix.wendaolesson.activities.PlaylistActivity;
import com.norsanix.wendaolesson.activities.PlaylistDetailActivity;
import com.norsanix.wendaolesson.activities.StudyHistoryActivity;
import com.norsanix.wendaolesson.activities.UnreadWeikeActivity;
import com.norsanix.wendaolesson.database.DbHelper;
import com.norsanix.wendaolesson.model.Global;
import com.norsanix.wendaolesson.model.LessonInfo;
import com.norsanix.wendaolesson.record.PlayerRecordManager;
import com.norsanix.wendaolesson.utils.WkHelper;
import com.norsanix.wendaolesson.views.LessonInPlaylistAdapter;
import com.selvelio.wktkernel.CourseManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** Lessons: the purchase gate, the two players, watch records, cache, playlists, history, unread. */
public class LessonTest extends CourseTest {

    /**
     * The seek bar of the player embedded in the detail screen; PlayerActivity's own screen uses
     * the same view id.
     */
    private static SeekBar progress(CourseDetailActivity detail) {
        return detail.findViewById(R.id.seekbar_progress);
    }

    /**
     * An anonymous tap on row 1 of course 103 sends the user to LoginActivity; after sign-in the
     * same tap only shows the not-bought toast.
     */
    @Test
    public void unboughtLessonsPastTheTrialAreLocked() {
        CourseDetailActivity anonymous = course("103");
        tap(row(anonymous, 1));
        assertEquals(LoginActivity.class.getName(),
                shadowOf(anonymous).getNextStartedActivity().getComponent().getClassName());

        signIn("xiaoming", "123456");
        CourseDetailActivity detail = course("103");
        tap(row(detail, 1));
        assertEquals(str(R.string.str_you_not_buy_course), ShadowToast.getTextOfLatestToast());
        // The gate acts before the network: no request in the server's log contains 1007.
        assertTrue(server.requests().stream().noneMatch(r -> r.contains("1007")));
    }

    @Test
    public void trialPlaysInTheBaiduPlayerFullScreenAndReportsTheWatchOnClose() {
        signIn("xiaoming", "123456");
        CourseDetailActivity detail = course("103");
        tap(detail.findViewById(R.id.btn_play_trial));
        tap(detail.findViewById(R.id.image_button_fullscreen));
        assertEquals("光为什么会“拐弯”", text(detail.findViewById(R.id.tv_title)));
        // Six seconds of looper time play the trial; against a max of 60000, progress of at least
        // 5500 shows playback advancing about 1000 per second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        SeekBar bar = progress(detail);
        assertEquals(60000, bar.getMax());
        assertTrue(bar.getProgress() >= 5500);
        // The touch lands at the middle of the bar's track, between its paddings, so the seek goes
        // to about half of 60000, that is 30000; one more second of play gives about 31000, with
        // 1500 allowed either way.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * 0.5f;
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 5, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(Math.abs(bar.getProgress() - 31000) < 1500);

        // The first back press only leaves full screen, so the activity must not be finishing yet.
        detail.onBackPressed();  // leaves full screen
        assertFalse(detail.isFinishing());
        detail.onBackPressed();  // closes the player and the screen
        // The second press must leave an "ing" watch record for member 1, course 103 and lesson
        // 1005 in the server's watch_records.
        waitUntil("the watch is reported", () -> server.state().get("watch_records").toString()
                .contains("{\"member_id\":\"1\",\"cour_id\":\"103\",\"less_id\":\"1005\",\"watch_state\":\"ing\""));
    }

    @Test
    public void wktLessonPlaysInTheKernelPlayerAndItsRecordGoesToTheServer() {
        // Row 2 of course 101 is the kernel lesson whose course guid is b1f0c0de-1008.
        uncache("b1f0c0de-1008");
        signIn("xiaoming", "123456");
        CourseDetailActivity detail = course("101");
        tap(row(detail, 2));
        SeekBar bar = progress(detail);
        // Progress is awaited with waitUntil rather than idled forward; once it passes 5300 the
        // bar's max must be 300000 and the file must have come from /files/video/1008.wkt.
        waitUntil("the lesson plays for 5 s", () -> bar.getProgress() >= 5300);
        assertEquals(300000, bar.getMax());
        assertTrue(server.requests().contains("GET /files/video/1008.wkt"));
        // Tapping the small play button pauses: over 0.6 s of wall-clock time the progress may
        // then move by less than 300.
        tap(detail.findViewById(R.id.image_button_play_small));
        int paused = bar.getProgress();
        long later = System.currentTimeMillis() + 600;
        waitUntil("0.6 s pass", () -> System.currentTimeMillis() > later);
        assertTrue(Math.abs(bar.getProgress() - paused) < 300);

        detail.onBackPressed();
        // Closing sends exactly one watch behaviour, carrying lesson 1008 and its course guid, an
        // "ing" watch record for 1008, and puts 1008 first in the local history ordered by time.
        waitUntil("the record is sent", () -> server.state().getAsJsonArray("watch_behaviors").size() == 1);
        assertTrue(server.state().get("watch_records").toString().contains("\"less_id\":\"1008\",\"watch_state\":\"ing\""));
        String record = server.state().get("watch_behaviors").toString();
        assertTrue(record, record.contains("\"less_id\":\"1008\"") && record.contains("\"CourseGuid\":\"b1f0c0de-1008\""));
        assertEquals("1008", DbHelper.sharedInstance(detail).getLessonInfoListByTime().get(0).lessonId);
    }

    /**
     * Opening lesson 1008 while 1001 plays must report 1001's watch under 1001; no record for 1008
     * may exist yet, since it is still open.
     */
    @Test
    public void switchingLessonsReportsTheClosedLessonsWatchUnderItsOwnId() {
        uncache("b1f0c0de-1008");
        signIn("xiaoming", "123456");
        CourseDetailActivity detail = course("101");
        tap(row(detail, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Two seconds of play first, so the closed lesson has a watch worth reporting.
        assertTrue(progress(detail).getProgress() > 1000);
        tap(row(detail, 2));
        waitUntil("the first lesson's watch is reported", () -> server.state().get("watch_records").toString()
                .contains("\"less_id\":\"1001\",\"watch_state\":\"ing\""));
        assertFalse(server.state().get("watch_records").toString().contains("\"less_id\":\"1008\""));
        detail.onBackPressed();
    }

    /**
     * There is no assertion: the test passes as long as a pause that arrives after close returns
     * without throwing.
     */
    @Test
    public void aPauseAfterTheLessonClosedRecordsNothing() {
        PlayerRecordManager records = PlayerRecordManager.getInstance();
        LessonInfo lesson = new LessonInfo();
        lesson.fileGuid = "b1f0c0de-1001";
        records.open(lesson);
        records.playing(0);
        records.pause(10000);
        records.close();
        records.pause(20000);  // the player reports its last position after the close
    }

    /**
     * Both downloads are started back to back through WkHelper without waiting; each listener
     * appends its own id with its success flag, so a crossed report would show as a wrong id or a
     * missing entry.
     */
    @Test
    public void twoLessonsCachedAtOnceEachReportTheirOwnEnd() {
        List<String> ends = new ArrayList<>();
        for (String id : new String[] {"1005", "1007"}) {
            uncache("b1f0c0de-" + id);
            LessonInfo lesson = new LessonInfo();
            lesson.lessonId = id;
            lesson.fileUrl = id + ".wkt";
            lesson.fileGuid = "b1f0c0de-" + id;
            lesson.fileVersion = 1;
            WkHelper.getInstance().downloadLesson(lesson, new WkHelper.OnWkDownloadListener() {
                @Override
                public void onStart() {
                }

                @Override
                public void onComplete(boolean success, String error) {
                    ends.add(id + " " + success);
                }
            });
        }
        waitUntil("both lessons end", () -> ends.size() == 2);
        // The order is asserted as well, so 1005 must end before 1007.
        assertEquals(Arrays.asList("1005 true", "1007 true"), ends);
    }

    @Test
    public void cachedLessonIsListedAndPlaysFromTheCache() {
        uncache("b1f0c0de-1008");
        CourseManager cache = Global.getInstance().getCacheManager();
        signIn("xiaoming", "123456");
        CourseDetailActivity detail = course("101");
        View row = row(detail, 2);
        assertEquals(str(R.string.str_cache), text(row.findViewById(R.id.tv_lesson_cache)));
        // The row's lower button opens its menu, and the cache entry in that menu is tapped next.
        tap(row.findViewById(R.id.imbutton_below));
        tap(tappable(row, str(R.string.str_cache)));
        waitForToast(str(R.string.str_download) + "分数的简单计算" + str(R.string.str_success));
        assertTrue(server.requests().contains("GET /files/wkt/1008.wkt"));
        // The kernel cache manager now holds the course under its guid, and a freshly made row
        // shows the cached label.
        assertEquals("b1f0c0de-1008", cache.Find("b1f0c0de-1008").getGuid());
        assertEquals(str(R.string.str_cached), text(row(detail, 2).findViewById(R.id.tv_lesson_cache)));
        // A video lesson is not cached.
        tap(tappable(row(detail, 1), str(R.string.str_cache)));
        assertEquals(str(R.string.str_can_not_download), ShadowToast.getTextOfLatestToast());

        // From the Me tab's cache list the lesson opens in PlayerActivity at index 0 and plays
        // with no request to the video path, so it must be playing the cached copy.
        MainTabActivity main = me();
        tap(tappable(main, str(R.string.str_my_cache)));
        CachedWeikeActivity cached = next(main, CachedWeikeActivity.class);
        waitUntil("the cached lesson shows", () -> texts(cached.getWindow().getDecorView()).contains("分数的简单计算"));
        tap(tappable(cached, "分数的简单计算"));
        PlayerActivity player = next(cached, PlayerActivity.class);
        assertEquals(0, player.getIntent().getIntExtra("lesson_list_index", -1));
        SeekBar bar = player.findViewById(R.id.seekbar_progress);
        waitUntil("the lesson plays", () -> bar.getProgress() > 300);
        assertEquals("分数的简单计算", text(player.findViewById(R.id.tv_title)));
        assertFalse(server.requests().contains("GET /files/video/1008.wkt"));
        player.onBackPressed();
    }

    /**
     * The name of the playlist the database creates by default; the helpers and playlist checks
     * below find it by this text.
     */
    private static final String DEFAULT = "默认播放列表";

    /**
     * Adds a lesson row to the default playlist through its menu and dialog, first checking that
     * OK with nothing selected is refused with a toast; it picks the dialog's first list, which
     * the success toast shows to be the default one.
     */
    private void addToDefault(CourseDetailActivity detail, int position, String name) {
        View row = row(detail, position);
        tap(row.findViewById(R.id.imbutton_below));
        tap(tappable(row, "加入列表"));
        Dialog dialog = dialog();
        ListView lists = dialog.findViewById(R.id.list_playlist);
        waitUntil("the playlists load", () -> lists.getAdapter().getCount() > 0);
        tap(dialog.findViewById(R.id.button_ok));
        assertEquals(str(R.string.str_select_one_playlist), ShadowToast.getTextOfLatestToast());
        lists.performItemClick(lists.getChildAt(0), 0, 0);
        tap(dialog.findViewById(R.id.button_ok));
        assertEquals(str(R.string.str_add_success, name, DEFAULT), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Lesson names in list order, for comparing playlist contents.
     */
    private static List<String> names(List<LessonInfo> lessons) {
        return lessons.stream().map(l -> l.name).collect(Collectors.toList());
    }

    /**
     * Types the name into the dialog shown last and confirms it.
     */
    private static void nameIt(String name) {
        Dialog dialog = dialog();
        ((EditText) dialog.findViewById(R.id.edit_playlist_name)).setText(name);
        tap(dialog.findViewById(R.id.button_ok));
    }

    /**
     * Two lessons go into the default playlist; a new list is then made, renamed and deleted, and
     * the default list is opened, played from, reordered by drag and trimmed.
     */
    @Test
    public void playlistsAreMadeKeptInOrderAndTheDefaultOneStays() {
        signIn("xiaoming", "123456");
        CourseDetailActivity detail = course("101");
        addToDefault(detail, 0, "认识几分之一");
        addToDefault(detail, 2, "分数的简单计算");

        MainTabActivity main = me();
        tap(tappable(main, str(R.string.str_playlist)));
        PlaylistActivity playlists = next(main, PlaylistActivity.class);
        // A name view's parent is its row; the default row's rename and delete buttons are gone,
        // so that list can be neither renamed nor removed.
        View defaultRow = (View) view(playlists, DEFAULT).getParent();
        assertTrue(view(defaultRow, "重命名").getVisibility() == View.GONE && view(defaultRow, "删除").getVisibility() == View.GONE);

        tap(playlists.findViewById(R.id.btn_playlist_new));
        nameIt("");
        assertEquals(str(R.string.str_name_can_not_empty), ShadowToast.getTextOfLatestToast());
        nameIt("期末复习");
        View row = (View) view(playlists, "期末复习").getParent();
        tap(tappable(row, "重命名"));
        assertEquals("期末复习", ((EditText) dialog().findViewById(R.id.edit_playlist_name)).getText().toString());
        nameIt("寒假复习");
        tap(tappable((View) view(playlists, "寒假复习").getParent(), "删除"));
        // After the delete only the default playlist is left in the database.
        assertEquals(1, DbHelper.sharedInstance(playlists).getPlaylist().size());

        tap(tappable(playlists, DEFAULT));
        PlaylistDetailActivity open = next(playlists, PlaylistDetailActivity.class);
        ListView list = open.findViewById(android.R.id.list);
        waitUntil("the lessons show", () -> list.getChildCount() == 2);
        // Clicking the second lesson passes index 1 and the whole two-lesson list to the player.
        list.performItemClick(list.getChildAt(1), 1, 0);
        PlayerActivity player = next(open, PlayerActivity.class);
        assertEquals(1, player.getIntent().getIntExtra("lesson_list_index", -1));
        assertEquals(2, player.getIntent().getParcelableArrayListExtra("lesson_list").size());
        player.onBackPressed();
        // The playlist screen is brought back to the foreground after the player closes, before
        // the drag starts.
        controller(open).restart().resume();

        // Drag the first lesson by its handle below the second; the order is kept once the screen pauses.
        View handle = list.getChildAt(0).findViewById(R.id.img_drag_handle);
        // Touch coordinates are relative to the list, so the handle's window position is shifted
        // by the list's own; the first event uses action 0, which is ACTION_DOWN.
        int[] at = new int[2];
        int[] origin = new int[2];
        handle.getLocationInWindow(at);
        list.getLocationInWindow(origin);
        float x = at[0] - origin[0] + handle.getWidth() / 2f;
        // Dropping 2 pixels above the second row's bottom lands inside that row, which moves the
        // first lesson below it.
        float to = list.getChildAt(1).getBottom() - 2;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, 0, x, at[1] - origin[1] + handle.getHeight() / 2f, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, to, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, to, 0));
        // Pausing the screen writes the new order, read back here from the first stored playlist,
        // the default one.
        controller(open).pause();
        int id = DbHelper.sharedInstance(open).getPlaylist().get(0).id;
        assertEquals(List.of("分数的简单计算", "认识几分之一"), names(DbHelper.sharedInstance(open).getLessonInfoListByPlaylist(id)));
        controller(open).resume();

        // In delete mode the first lesson, now 分数的简单计算, is selected, deleted and confirmed; both
        // the database and the adapter's data must keep only the other lesson.
        tap(open.findViewById(R.id.btn_actionbar_delete));
        list.performItemClick(list.getChildAt(0), 0, 0);
        tap(open.findViewById(R.id.btn_playlist_delete));
        tap(dialog().findViewById(R.id.button_ok));
        assertEquals(List.of("认识几分之一"), names(DbHelper.sharedInstance(open).getLessonInfoListByPlaylist(id)));
        assertEquals(List.of("认识几分之一"), names(((LessonInPlaylistAdapter) list.getAdapter()).getData()));
    }

    /**
     * A second user watches row 0 of course 101 for three seconds, which must then appear in the
     * study history and drop out of the unread list.
     */
    @Test
    public void watchedLessonIsInTheHistoryAndNoLongerUnread() {
        signIn("lili", "abc123");
        CourseDetailActivity detail = course("101");
        tap(row(detail, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        detail.onBackPressed();
        // Exactly one record means this user's watch reached the server.
        waitUntil("the watch is reported", () -> server.state().getAsJsonArray("watch_records").size() == 1);

        StudyHistoryActivity history = launch(StudyHistoryActivity.class);
        waitUntil("the history shows", () -> texts(history.getWindow().getDecorView()).contains("认识几分之一"));
        // The history lists the lesson under the today label.
        assertTrue(texts(history.getWindow().getDecorView()).contains(str(R.string.str_today)));

        UnreadWeikeActivity unread = launch(UnreadWeikeActivity.class);
        waitUntil("the unread lessons show", () -> texts(unread.getWindow().getDecorView()).contains("一般现在时的构成"));
        // The unread list shows the other lessons but not the one just watched, and it is fetched
        // with the user's token starting at page 1.
        List<String> shown = texts(unread.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("几分之几和比较大小", "分数的简单计算")));
        assertFalse(shown.contains("认识几分之一"));
        assertTrue(server.requests().stream().anyMatch(r -> r.startsWith(
                "GET /mallapi/mydata.php?action=my_new_lesson&user=" + Global.getInstance().getToken() + "&page=1&page_count=")));
    }
}
