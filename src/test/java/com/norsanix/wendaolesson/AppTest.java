package com.norsanix.wendaolesson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norsanix.mallserver.MallServer;
import com.norsanix.wendaolesson.model.ErrorHandler;
import com.norsanix.wendaolesson.model.Global;
import com.norsanix.wendaolesson.model.Parser;
import com.norsanix.wendaolesson.model.WkUser;
import com.norsanix.wendaolesson.utils.Preferences;
import com.norsanix.wendaolesson.utils.Utils;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Base of the app's tests: points the app at the stub mall server and plays the host's part
 * (launching activities, delivering the ones they start). Robolectric keeps app statics, such as
 * URLFactory's server domain, from test to test, so every test uses the one server and writes its
 * address before anything loads URLFactory; the server's state goes back to its seed each test.
 * Started activities are recorded for the whole test, so a test waits for what it set going
 * rather than leave it to run into the next one.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    private static final long TIMEOUT_MS = 20000;

    private final Map<Activity, ActivityController<? extends Activity>> mControllers = new HashMap<>();

    protected MallServer server;

    @Before
    public void useTheStubServer() {
        server = MallServer.get();
        server.reset();
        Global.getInstance().setUser(null);
        Preferences.saveBaseUrl(server.baseUrl());
        // The host grants what the app asks for; a test that refuses takes it back.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Signs in on the server as LoginActivity does on success: Parser.login, then the account
     * saved and the user held by Global. For tests whose job starts from a signed-in app.
     */
    public static WkUser signIn(String account, String password) {
        ErrorHandler error = new ErrorHandler();
        WkUser user = Parser.login(account, password, Utils.getDeviceType(null), "", "", error);
        assertNotNull(error.getMessage(), user);
        Preferences.saveUserAccount(account);
        Preferences.saveUserPassword(password);
        Global.getInstance().setUser(user);
        return user;
    }

    /** Runs the main looper and lets background work go on until the condition holds. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting until " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Creates, starts and resumes the activity, as the host does for an intent it resolved. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T launch(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
            mControllers.put(controller.get(), controller);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    public <T extends Activity> T launch(Class<T> type) {
        return launch(new Intent(RuntimeEnvironment.getApplication(), type));
    }

    public ActivityController<? extends Activity> controller(Activity activity) {
        return mControllers.get(activity);
    }

    /**
     * Waits until the activity starts another and returns that intent. As the host does, the
     * starter is then paused and stopped, its state saved unless it is finishing.
     */
    public Intent started(Activity from) {
        waitUntil(from.getClass().getSimpleName() + " starts an activity",
                () -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        ActivityController<? extends Activity> controller = mControllers.get(from);
        if (controller != null && !from.isFinishing()) {
            controller.pause().saveInstanceState(new Bundle()).stop();
        }
        return intent;
    }

    /** The activity the given one starts next, launched. */
    public <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = started(from);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return launch(intent);
    }

    /** The dialog on screen, once one shows. */
    public static Dialog dialog() {
        waitUntil("a dialog shows",
                () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** Presses one of an alert dialog's buttons (DialogInterface.BUTTON_...). */
    public static void press(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull(view);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts the view shows, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** "Activity: text | text", with a showing dialog's texts after it. */
    public static String screen(Activity activity) {
        String line = activity.getClass().getSimpleName() + ": "
                + String.join(" | ", texts(activity.getWindow().getDecorView()));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            line += "\n  dialog: " + String.join(" | ", texts(dialog.getWindow().getDecorView()));
        }
        return line;
    }
}
