package com.norsanix.wendaolesson.commerce;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.norsanix.wendaolesson.AppTest;
import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.activities.CourseDetailActivity;
import com.norsanix.wendaolesson.activities.MainTabActivity;
import com.norsanix.wendaolesson.database.DbHelper;
import com.norsanix.wendaolesson.model.ErrorHandler;
import com.norsanix.wendaolesson.model.Parser;
import com.norsanix.wendaolesson.views.OnSingleClickListener;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** Shared steps of the commerce jobs: screens, taps, lists, dialogs and the server's records. */
public abstract class CommerceTest extends AppTest {

    /** The server info the splash loads first; the database helper opens this test's database. */
    @Before
    public void loadTheServerInfo() {
        Parser.parseServerInfo(new ErrorHandler());
        server.reset();
        DbHelper.sharedInstance(RuntimeEnvironment.getApplication()).close();
    }

    /** The billing stand-ins back to their answers: not installed, unpaid. */
    @After
    public void resetTheBillingStandIns() {
        WXAPIFactory.setWXAppInstalledForTest(false);
        WXAPIFactory.setNextRespForTest(null);
        PayTask.setResultStatusForTest("6001");
    }

    MainTabActivity meTab() {
        MainTabActivity main = launch(MainTabActivity.class);
        tap(((ViewGroup) main.findViewById(R.id.tabs)).getChildAt(2));
        return main;
    }

    /** A course's detail screen; the server answers once the screen is laid out, as over a network. */
    CourseDetailActivity course(String id) {
        CourseDetailActivity detail;
        synchronized (server) {
            detail = launch(new Intent(RuntimeEnvironment.getApplication(), CourseDetailActivity.class)
                    .putExtra("course_id", id));
        }
        waitUntil("the course shows", () -> ((TextView) detail.findViewById(R.id.tv_course_name)).length() > 0
                && !ShadowDialog.getLatestDialog().isShowing());
        return detail;
    }

    /** A user's tap, long after the one before (the app drops taps within 600 ms of another). */
    static void tap(View view) {
        ReflectionHelpers.setStaticField(OnSingleClickListener.class, "sLastTime", Long.MIN_VALUE / 2);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void tap(Activity activity, int id) {
        tap(activity.findViewById(id));
    }

    static void toast(String text) {
        waitUntil("the toast " + text, () -> ShadowToast.showedToast(text));
    }

    static boolean shows(Activity activity, String... all) {
        return texts(activity.getWindow().getDecorView()).containsAll(List.of(all));
    }

    static List<String> shown(Dialog dialog) {
        return texts(dialog.getWindow().getDecorView());
    }

    static Dialog dialogShowing(String text) {
        waitUntil("a dialog shows " + text, () -> shown(dialog()).contains(text));
        return dialog();
    }

    /** The list laid out with all its rows, once it holds at least count of them. */
    static ListView rows(View root, int listId, int count) {
        ListView list = root.findViewById(listId);
        waitUntil(count + " rows", () -> list.getAdapter() != null && list.getAdapter().getCount() >= count);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        return list;
    }

    /** The list of the screen's page (a fragment of the class, with the argument if one is named). */
    static ListView page(FragmentActivity activity, Class<?> type, String arg, int value, int count) {
        List<Fragment> fragments = new ArrayList<>(activity.getSupportFragmentManager().getFragments());
        for (int i = 0; i < fragments.size(); i++) {
            Fragment f = fragments.get(i);
            if (type.isInstance(f) && (arg == null || f.getArguments().getInt(arg) == value)) {
                return rows(f.getView(), android.R.id.list, count);
            }
            if (f.getHost() != null) {
                fragments.addAll(f.getChildFragmentManager().getFragments());
            }
        }
        throw new AssertionError("no page " + type.getSimpleName() + " " + value);
    }

    /** An item of the app's paged lists: after the pull-to-refresh header, a row holds a cell holding it. */
    static View item(ListView list, int index) {
        return ((ViewGroup) ((ViewGroup) list.getChildAt(1 + index)).getChildAt(0)).getChildAt(0);
    }

    static View popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /** The shown view under root with exactly this text, or null. */
    static View view(View root, String text) {
        if (root.isShown() && root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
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

    /** Waits for the Alipay SDK's answer, given on its own thread, and its delivery. */
    static void alipayAnswered() {
        waitUntil("Alipay answers", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().equals("alipay")));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first record of the server's section with these field values, or null. */
    JsonObject record(String section, String... fieldValues) {
        outer:
        for (JsonElement e : server.list(section)) {
            for (int i = 0; i < fieldValues.length; i += 2) {
                if (!e.getAsJsonObject().get(fieldValues[i]).getAsString().equals(fieldValues[i + 1])) {
                    continue outer;
                }
            }
            return e.getAsJsonObject();
        }
        return null;
    }

    int number(String section, String id, String field) {
        return record(section, "id", id).get(field).getAsInt();
    }

    int points(String account) {
        return record("users", "member_name", account).get("member_points").getAsInt();
    }

    int orderStatus(String id) {
        return record("orders", "order_id", id).get("status").getAsInt();
    }

    boolean bought(String member, String course) {
        JsonObject mine = record("my_courses", "member_id", member, "cour_id", course);
        return mine != null && mine.get("bought").getAsBoolean();
    }
}
