package com.norsanix.wendaolesson.course;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.norsanix.wendaolesson.AppTest;
import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.activities.CourseDetailActivity;
import com.norsanix.wendaolesson.activities.MainTabActivity;
import com.norsanix.wendaolesson.database.DbHelper;
import com.norsanix.wendaolesson.fragment.CourseWareListFragment;
import com.norsanix.wendaolesson.model.ErrorHandler;
import com.norsanix.wendaolesson.model.Global;
import com.norsanix.wendaolesson.model.Parser;
import com.selvelio.wktkernel.Course;
import com.selvelio.wktkernel.CourseManager;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Shared steps of the course jobs. */
public abstract class CourseTest extends AppTest {

    /**
     * The server info the splash loads first; the log starts empty again. The database helper,
     * which the app keeps for the process, opens this test's database.
     */
    @Before
    public void loadTheServerInfo() {
        Parser.parseServerInfo(new ErrorHandler());
        server.reset();
        DbHelper.sharedInstance(RuntimeEnvironment.getApplication()).close();
    }

    /** The kernel's course cache and temp courses live as long as the process: takes the course out. */
    static void uncache(String guid) {
        for (CourseManager manager : new CourseManager[] {Global.getInstance().getCacheManager(),
                Global.getInstance().getTempManager()}) {
            Course course = manager.Find(guid);
            if (course != null) {
                manager.Remove(course);
            }
        }
    }

    /** A course's detail screen as a list opens it, once its three loads are in. */
    CourseDetailActivity course(String id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CourseDetailActivity.class);
        CourseDetailActivity detail;
        synchronized (server) {  // the server answers once the screen is laid out, as over a network
            detail = launch(intent.putExtra("course_id", id));
        }
        loaded(detail);
        return detail;
    }

    static void loaded(CourseDetailActivity detail) {
        waitUntil("the course shows", () -> ((TextView) detail.findViewById(R.id.tv_course_name)).length() > 0
                && !ShadowDialog.getLatestDialog().isShowing());
    }

    /** The main tabs on the Me tab. */
    MainTabActivity me() {
        MainTabActivity main = launch(MainTabActivity.class);
        ((ViewGroup) main.findViewById(R.id.tabs)).getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** A row of the detail screen's lesson list, as its adapter makes it. */
    static View row(CourseDetailActivity detail, int position) {
        for (Fragment f : detail.getSupportFragmentManager().getFragments()) {
            if (f instanceof CourseWareListFragment) {
                ListView list = ((CourseWareListFragment) f).getListView();
                return list.getAdapter().getView(position, null, list);
            }
        }
        throw new AssertionError("no lesson list");
    }

    /** The content of the popup window shown last. */
    static View popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /** The detail screen's menu (join, share, collect), opened from its title bar. */
    static View menu(CourseDetailActivity detail) {
        tap(detail.findViewById(R.id.image_button_more));
        return popup();
    }

    static String str(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** The view under root showing exactly this text, or null. */
    static View view(View root, String text) {
        if (root instanceof TextView && text.equals(text(root))) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = view(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static View view(Activity activity, String text) {
        return view(activity.getWindow().getDecorView(), text);
    }

    /** The view showing this text, or the nearest of its parents that takes taps. */
    static View tappable(Object in, String text) {
        View v = in instanceof Activity ? view((Activity) in, text) : view((View) in, text);
        assertNotNull(text, v);
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        return v;
    }

    static void waitForToast(String text) {
        waitUntil("the toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** A user's tap: the app drops a click within 600 ms of the one before. */
    static void tap(View view) {
        try {
            Thread.sleep(650);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
