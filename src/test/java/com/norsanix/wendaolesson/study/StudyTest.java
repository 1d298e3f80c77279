package com.norsanix.wendaolesson.study;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norsanix.wendaolesson.AppTest;
import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.activities.CourseDetailActivity;
import com.norsanix.wendaolesson.activities.MainTabActivity;
import com.norsanix.wendaolesson.activities.QuestionActivity;
import com.norsanix.wendaolesson.database.DbHelper;
import com.norsanix.wendaolesson.model.ErrorHandler;
import com.norsanix.wendaolesson.model.Parser;
import com.norsanix.wendaolesson.utils.Preferences;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Shared steps of the study jobs: where they start, the question page, taps and popups. */
@Config(shadows = QuestionPage.class)
public abstract class StudyTest extends AppTest {
    private final List<Activity> mQuestions = new ArrayList<>();

    /** The server info the splash loads (base URLs); the log starts empty again. The guide was seen. */
    @Before
    public void loadTheServerInfo() {
        Parser.parseServerInfo(new ErrorHandler());
        server.reset();
        DbHelper.sharedInstance(RuntimeEnvironment.getApplication()).close();
        Preferences.saveQuestionLaunch(false);
    }

    /** The question screens are closed, so their timers stop. */
    @After
    public void closeTheQuestions() {
        for (Activity a : mQuestions) {
            if (!a.isDestroyed()) {
                controller(a).pause().stop().destroy();
            }
        }
    }

    static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** A field of the app's object that its screen draws from. */
    static Object field(Object o, String name) throws ReflectiveOperationException {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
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

    /** The content of the popup window shown last. */
    static View popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /** The popup the question screen shows once the page has answered its calls. */
    static View popup(QuestionActivity question) {
        waitUntil("a popup shows", () -> {
            page(question).serve();
            PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            return popup != null && popup.isShowing();
        });
        return popup();
    }

    /** The list item showing the text (the cell the list's adapter tags with its place), once it shows. */
    static View row(Activity activity, String text) {
        View[] found = new View[1];
        waitUntil("a row shows " + text, () -> (found[0] = find(activity.getWindow().getDecorView(), text)) != null);
        View row = found[0];
        while (!(row.getTag() instanceof Integer)) {
            row = (View) row.getParent();
        }
        return row;
    }

    private static View find(View root, String text) {
        if (root.isShown() && root instanceof TextView && text.equals(text(root))) {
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

    /** A course's detail screen (its lessons listed), as a list opens it. */
    CourseDetailActivity course(String id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CourseDetailActivity.class);
        intent.putExtra("course_id", id);
        CourseDetailActivity detail;
        synchronized (server) {
            detail = launch(intent);
        }
        waitUntil("the course shows", () -> ((TextView) detail.findViewById(R.id.tv_course_name)).length() > 0
                && !ShadowDialog.getLatestDialog().isShowing());
        return detail;
    }

    /** The Me tab's menu item, tapped. */
    MainTabActivity me(int item) {
        MainTabActivity main = launch(MainTabActivity.class);
        ((ViewGroup) main.findViewById(R.id.tabs)).getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        tap(main.findViewById(item));
        return main;
    }

    /** The question screen the activity starts, with its page loaded. */
    QuestionActivity questions(Activity from) {
        QuestionActivity question = next(from, QuestionActivity.class);
        mQuestions.add(question);
        page(question).open();
        return question;
    }

    static QuestionPage page(QuestionActivity question) {
        return Shadow.extract(question.findViewById(R.id.id_question_view));
    }

    /** Plays the page until it shows the question. */
    static QuestionPage show(QuestionActivity question, String name) {
        QuestionPage page = page(question);
        waitUntil("the question " + name + " shows", () -> {
            page.serve();
            return name.equals(page.shown());
        });
        return page;
    }

    /** Taps next: the app saves the page's answer and shows the next question. */
    static void next(QuestionActivity question, String name) {
        tap(question.findViewById(R.id.image_button_next));
        show(question, name);
    }

    /** Adds a record, given in lenient JSON, to a section of the server's state. */
    void add(String section, String json) {
        server.list(section).add(JsonParser.parseString(json));
    }

    /** The member's entry in My courses, or null. */
    JsonObject myCourse(String memberId, String courseId) {
        for (Object e : server.list("my_courses")) {
            JsonObject o = (JsonObject) e;
            if (o.get("member_id").getAsString().equals(memberId) && o.get("cour_id").getAsString().equals(courseId)) {
                return o;
            }
        }
        return null;
    }

    /** The member's stored answers, "question_id=answer" in the order stored. */
    List<String> answers(String memberId) {
        List<String> list = new ArrayList<>();
        server.list("answers").forEach(e -> {
            JsonObject a = e.getAsJsonObject();
            if (a.get("member_id").getAsString().equals(memberId)) {
                list.add(a.get("question_id").getAsString() + "=" + a.get("answer").getAsInt());
            }
        });
        return list;
    }
}
