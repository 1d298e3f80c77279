package com.norsanix.wendaolesson.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.norsanix.wendaolesson.AppTest;
import com.norsanix.wendaolesson.activities.GuideActivity;
import com.norsanix.wendaolesson.activities.MainTabActivity;
import com.norsanix.wendaolesson.activities.SplashActivity;
import com.norsanix.wendaolesson.database.DbHelper;
import com.norsanix.wendaolesson.model.ErrorHandler;
import com.norsanix.wendaolesson.model.Parser;
import com.norsanix.wendaolesson.utils.Preferences;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** Browse tests: a tall phone screen, so lists lay out their rows; helpers to read and tap them. */
@Config(qualifiers = "h2000dp")
public abstract class BrowseTest extends AppTest {
    private static long sLastTap;

    @Before
    public void freshCaches() throws InterruptedException {
        // The database helper and Glide are static: drop what they hold from an earlier test.
        DbHelper.sharedInstance(RuntimeEnvironment.getApplication()).close();
        Glide.get(RuntimeEnvironment.getApplication()).clearMemory();
        Thread disk = new Thread(() -> Glide.get(RuntimeEnvironment.getApplication()).clearDiskCache());
        disk.start();
        disk.join();
        // Screens opened directly find the server info the splash fetches at the start.
        Parser.parseServerInfo(new ErrorHandler());
    }

    /** The app's start, as a later launch: launcher, splash, main tabs. */
    MainTabActivity start() {
        Preferences.saveFirstLaunch(false);
        return next(next(launch(GuideActivity.class), SplashActivity.class), MainTabActivity.class);
    }

    static View v(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the view shows all the texts. */
    static void shows(View view, String... texts) {
        waitUntil("it shows " + Arrays.toString(texts) + " (" + texts(view) + ")",
                () -> texts(view).containsAll(Arrays.asList(texts)));
    }

    /** The course names shown, in order. */
    static List<String> courseNames(View view) {
        return texts(view).stream().filter(t -> t.contains("：") && !t.startsWith("地址")).collect(Collectors.toList());
    }

    /** The shown text view with exactly this text. */
    static View find(View root, String text) {
        if (root.isShown() && root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Keeps taps apart as a user's are: the app drops a tap within 600 ms of the last one. */
    static void pace() {
        long wait = sLastTap + 650 - System.currentTimeMillis();
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        sLastTap = System.currentTimeMillis();
    }

    static void tap(View root, int id) {
        pace();
        root.findViewById(id).performClick();
        idle();
    }

    /** Taps the text: the first view up from it that takes clicks, or its row in a list. */
    static void tap(View root, String text) {
        View v = find(root, text);
        assertNotNull(text + " in " + texts(root), v);
        pace();
        while (!(v.hasOnClickListeners() || v instanceof Checkable && v.isClickable())) {
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                idle();
                return;
            }
            v = (View) v.getParent();
        }
        v.performClick();
        idle();
    }

    /** Long-presses the text's row. */
    static void hold(View root, String text) {
        View v = find(root, text);
        pace();
        while (!v.hasOnLongClickListeners()) {
            v = (View) v.getParent();
        }
        v.performLongClick();
        idle();
    }

    /** Waits for the request, then the list shows just these courses, in this order. */
    void assertCourses(View list, String request, String... ids) {
        String[] names = Arrays.stream(ids).map(this::name).toArray(String[]::new);
        waitUntil(request, () -> requested(request) > 0);
        shows(list, names);
        assertEquals(Arrays.asList(names), courseNames(list));
    }

    String name(String course) {
        return server.find("courses", "id", course).get("name").getAsString();
    }

    /** The requests so far that hold the text. */
    long requested(String text) {
        return server.requests().stream().filter(r -> r.contains(text)).count();
    }
}
