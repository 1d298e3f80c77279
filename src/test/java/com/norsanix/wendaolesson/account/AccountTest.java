package com.norsanix.wendaolesson.account;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.norsanix.wendaolesson.AppTest;
import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.activities.MainTabActivity;
import com.norsanix.wendaolesson.model.ErrorHandler;
import com.norsanix.wendaolesson.model.Parser;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Shared steps of the account jobs: the server info the splash loads, tabs, typing, toasts. */
public abstract class AccountTest extends AppTest {

    /** The server info the splash loads (the log emptied after it); the phone state granted. */
    @Before
    public void loadTheServerInfo() {
        Parser.parseServerInfo(new ErrorHandler());
        server.reset();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** The main tabs with the given tab (2 Me, 3 More) tapped. */
    MainTabActivity tabs(int index) {
        MainTabActivity main = launch(MainTabActivity.class);
        tab(main, index);
        return main;
    }

    static void tab(MainTabActivity main, int index) {
        click(((ViewGroup) main.findViewById(R.id.tabs)).getChildAt(index));
    }

    /** A tap past the 600 ms in which the app's OnSingleClickListener drops another click. */
    static void tap(View view) {
        try {
            Thread.sleep(650);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        click(view);
    }

    static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void tap(Activity activity, int id) {
        tap(activity.findViewById(id));
    }

    static void click(Dialog dialog, int id) {
        click(dialog.findViewById(id));
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    static void toast(String text) {
        waitUntil("the toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Back from a screen started for a result: the result delivered, the starter resumed. */
    void back(Activity to, Intent started, int result) {
        shadowOf(to).receiveResult(started, result, null);
        controller(to).restart().resume();
    }
}
