/*
 * Tests the app's start flow: the launcher's first-run guide, the splash, the login fallback and
 * the main tabs. Each test drives the activities through AppTest's helpers. It launches an
 * activity, waits for the intent it starts, and then launches that intent itself, so each step can
 * be checked on its own. Outcomes are read from three places: the texts on screen, the values
 * saved in Preferences and ServerInfo, and the server's request log. Since the server returns to
 * its seed before each test, a test that changes the server's state or stops the server affects
 * only itself.
 */
package com.norsanix.wendaolesson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.ViewGroup;

import com.norsanix.mallserver.MallServer;
import com.norsanix.wendaolesson.activities.GuideActivity;
import com.norsanix.wendaolesson.activities.LoginActivity;
import com.norsanix.wendaolesson.activities.MainTabActivity;
import com.norsanix.wendaolesson.activities.SplashActivity;
import com.norsanix.wendaolesson.model.ServerInfo;
import com.norsanix.wendaolesson.utils.Preferences;
import com.norsanix.wendaolesson.utils.WKConst;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

/** The start: launcher, first-run guide, splash, main tabs. */
public class StartTest extends AppTest {

    /**
     * Prints the activity's screen line and returns the same activity, so a launch can be wrapped
     * and still assigned.
     */
    private <T extends Activity> T print(T activity) {
        System.out.println(screen(activity));
        return activity;
    }

    @Test
    public void launcherShowsTheGuideThenTheSplashOpensTheMainTabs() {
        GuideActivity guide = print(launch(GuideActivity.class));
        assertTrue(texts(guide.getWindow().getDecorView()).contains("立即体验"));
        // On first launch the guide waits for its button to be pressed and starts nothing by
        // itself.
        assertNull(shadowOf(guide).peekNextStartedActivity());
        click(guide, R.id.btn_guide_start);
        assertFalse(Preferences.getFirstLaunch());

        SplashActivity splash = print(next(guide, SplashActivity.class));
        MainTabActivity main = print(next(splash, MainTabActivity.class));
        // The splash finishes itself once it has opened the main tabs.
        assertTrue(splash.isFinishing());
        assertTrue(texts(main.findViewById(R.id.tabs)).containsAll(Arrays.asList("推荐", "课程", "我的", "更多")));
        // The picture base must be the server's own address with files/course/ appended, so it
        // comes from the server and not from a built-in value.
        assertEquals(server.url("files/course/"), ServerInfo.sCoursePictureBase);
        assertTrue(ServerInfo.sCourseSchema.contains("初中"));

        // Fonts came from the asset; the bundled intro was unpacked and the server's newer outro fetched.
        assertTrue(new File(WKConst.WORKSPACE + "/fonts/HanSans.ttc").length() > 0);
        // The outro download runs in the background, so the test polls for the saved name. Reading
        // it once would race the download.
        waitUntil("the outro clip is downloaded", () -> "tail.mp4".equals(Preferences.getEndName()));
        assertEquals("head.mp4", Preferences.getStartName());
        // The logged init request carries play_start=head.mp4 and an empty play_end, which are the
        // names held when it was sent.
        assertTrue(server.requests().contains(
                "GET /mallapi/init.php?action=default_play&play_start=head.mp4&play_end="));
    }

    @Test
    public void laterLaunchSkipsTheGuide() {
        // With first launch already cleared, the guide hands straight over to the splash without
        // showing its button.
        Preferences.saveFirstLaunch(false);
        GuideActivity guide = launch(GuideActivity.class);
        assertFalse(texts(guide.getWindow().getDecorView()).contains("立即体验"));
        assertEquals(SplashActivity.class.getName(), started(guide).getComponent().getClassName());
    }

    @Test
    public void refusedStoragePermissionClosesTheSplash() {
        // This takes back the storage permission that AppTest's setup grants.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SplashActivity splash = launch(SplashActivity.class);
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        // Robolectric shows no permission prompt, so the refusal is delivered directly with the
        // request code the splash used.
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(splash.isFinishing());
        // The splash must close before it sends any request.
        assertTrue(server.requests().isEmpty());
    }

    @Test
    public void splashOpensTheLoginOfflineOrForTheSpecialVersion() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means the device is offline. The splash then goes to the login and
        // sends no request.
        shadowOf(cm).setActiveNetworkInfo(null);
        SplashActivity offline = launch(SplashActivity.class);
        assertEquals(LoginActivity.class.getName(), started(offline).getComponent().getClassName());
        assertTrue(server.requests().isEmpty());

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // This changes only this test's server state: with open_status set to 0, the splash sends
        // a connected user to the login as well.
        server.state().getAsJsonObject("server").addProperty("open_status", 0);
        SplashActivity special = launch(SplashActivity.class);
        Intent login = started(special);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // Backing out of the login leaves the splash; a login that succeeds opens the main tabs.
        shadowOf(special).receiveResult(login, Activity.RESULT_CANCELED, null);
        assertFalse(special.isFinishing());
        shadowOf(special).receiveResult(login, Activity.RESULT_OK, null);
        next(special, MainTabActivity.class);
    }

    @Test
    public void unreachableServerCancelClosesTheSplash() {
        server.stop();
        SplashActivity splash = launch(SplashActivity.class);
        Dialog dialog = dialog();
        assertEquals(Arrays.asList("连接失败", "网络初始化失败，请检查网络后重试", "取消", "重试"),
                texts(dialog.getWindow().getDecorView()));
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(splash.isFinishing());
        // Cancelling also clears the base URL that AppTest's setup saved.
        assertEquals("", Preferences.getBaseUrl());
    }

    @Test
    public void unreachableServerRetryRunsTheRequestAgain() {
        server.stop();
        SplashActivity splash = launch(SplashActivity.class);
        Dialog first = dialog();
        // The user leaves and comes back before retrying; the server is still down.
        controller(splash).pause().saveInstanceState(new Bundle()).stop().restart().resume();
        press(first, DialogInterface.BUTTON_POSITIVE);
        waitUntil("the dialog shows again", () -> ShadowDialog.getLatestDialog() != first
                && ShadowDialog.getLatestDialog().isShowing());

        // The second retry follows MallServer.get(), and the test expects that retry to reach the
        // main tabs.
        MallServer.get();
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        next(splash, MainTabActivity.class);
    }

    @Test
    public void mainTabsSwitchOnTapAndBackTwiceExits() {
        Preferences.saveFirstLaunch(false);
        GuideActivity guide = launch(GuideActivity.class);
        MainTabActivity main = next(next(guide, SplashActivity.class), MainTabActivity.class);
        ViewGroup tabs = main.findViewById(R.id.tabs);
        int green = ContextCompat.getColor(main, R.color.color_ui_accent_green);
        String[] keys = {"recommend", "course", "user", "more"};
        // The colours follow the order of keys: only the user tab, at index 2, sets its own status
        // bar colour.
        int[] colours = {green, green, 0xff1390ab, green};
        // This order visits every tab and returns to tab 3 after another tab has been selected.
        // After each tap, exactly one tab is selected and exactly one fragment is visible.
        for (int i : new int[] {2, 1, 3, 0, 3}) {
            tabs.getChildAt(i).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            for (int j = 0; j < keys.length; j++) {
                assertEquals(i == j, tabs.getChildAt(j).isSelected());
                Fragment fragment = main.getSupportFragmentManager().findFragmentByTag(keys[j]);
                assertEquals(i == j, fragment != null && fragment.isVisible());
            }
            assertEquals(colours[i], main.getWindow().getStatusBarColor());
        }

        main.onBackPressed();
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        // Robolectric's SystemClock.sleep moves the clock forward past the double-press window. So
        // the next press counts as a first press again, and only the press right after it exits.
        SystemClock.sleep(2500);
        main.onBackPressed();
        assertNull(shadowOf(main).peekNextStartedActivity());
        main.onBackPressed();
        Intent exit = started(main);
        assertTrue(exit.getBooleanExtra(GuideActivity.EXTRA_EXIT, false));
        // The exit intent goes back to the guide, which must finish when it sees the exit extra.
        controller(guide).newIntent(exit);
        assertTrue(guide.isFinishing());
    }
}
