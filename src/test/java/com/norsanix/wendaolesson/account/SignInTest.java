/*
 * Exercises each way into and out of an account: the login form, splash auto-login from saved
 * credentials, the forgotten-password mail, registration with its validation order, the QQ and
 * WeChat buttons, and a logout forced by a push broadcast. Each test checks the visible outcome
 * (toast, dialog text, finishing, result code) together with the saved Preferences, Global's
 * current user and the test server's state or request log. Server refusals appear in dialogs,
 * which shown reads; client-side refusals appear as toasts.
 */
package com.norsanix.wendaolesson.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.activities.LoginActivity;
import com.norsanix.wendaolesson.activities.MainTabActivity;
import com.norsanix.wendaolesson.activities.RegisterActivity;
import com.norsanix.wendaolesson.activities.RegistrationAgreementActivity;
import com.norsanix.wendaolesson.activities.SplashActivity;
import com.norsanix.wendaolesson.model.Global;
import com.norsanix.wendaolesson.model.WkUser;
import com.norsanix.wendaolesson.utils.Preferences;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.Collections;
import java.util.List;

/** Log in, auto-login, forgotten password, register, QQ/WeChat buttons, forced logout. */
public class SignInTest extends AccountTest {

    /**
     * Collects every text in the dialog's window. It is used to match server error messages, which
     * the app shows in dialogs rather than toasts.
     */
    static List<String> shown(Dialog dialog) {
        return texts(dialog.getWindow().getDecorView());
    }

    /**
     * Setting vip_end two days ahead drives both the expiry toast "还有2天到期" and the "（会员）" header
     * after login.
     */
    @Test
    public void logInFromTheMeTabSavesTheAccountAndShowsTheMember() {
        server.find("users", "member_name", "xiaoming").addProperty("vip_end", LocalDate.now().plusDays(2).toString());
        MainTabActivity main = tabs(2);
        tap(main, R.id.tv_login);
        Intent intent = started(main);
        LoginActivity login = launch(intent);
        type(login, R.id.edittext_username, "xiaoming");
        type(login, R.id.edittext_password, "123456");
        tap(login, R.id.tv_login);
        // The login must finish with RESULT_OK, and the starter only sees it once back delivers
        // that result.
        waitUntil("the login closes", login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        toast("您的会员还有2天到期，请及时续费");

        // The account and password are saved in Preferences, where the splash's auto-login later
        // reads them.
        assertEquals("xiaoming", Preferences.getUserAccount());
        assertEquals("123456", Preferences.getUserPassword());
        WkUser user = Global.getInstance().getUser();
        // The server's session map ties the new token to member id "1", and the VIP lookup must
        // have been sent with that token.
        assertEquals("1", server.state().getAsJsonObject("sessions").get(user.mToken).getAsString());
        assertTrue(server.requests().contains("GET /mallapi/vipor.php?action=getVipValidTime&user=" + user.mToken));

        back(main, intent, Activity.RESULT_OK);
        assertTrue(texts(main.findViewById(R.id.layout_header_login)).contains("xiaoming（会员）"));
    }

    /**
     * Typing a username shows its clear icon while the empty password's icon stays hidden.
     */
    @Test
    public void logInRefusesEmptyFieldsAndShowsTheServersAnswerToAWrongPassword() {
        LoginActivity login = launch(LoginActivity.class);
        type(login, R.id.edittext_username, "xiaoming");
        assertEquals(View.VISIBLE, login.findViewById(R.id.img_clear_username_text).getVisibility());
        assertEquals(View.INVISIBLE, login.findViewById(R.id.img_clear_text).getVisibility());
        tap(login, R.id.tv_login);
        toast(str(R.string.str_the_user_name_or_password_cannot_be_empty));
        // A missing password is refused before any request, so the request log stays empty.
        assertTrue(server.requests().isEmpty());

        type(login, R.id.edittext_password, "654321");
        tap(login, R.id.tv_login);
        // A wrong password reaches the server. Its message shows in a dialog, nothing is saved,
        // and the login stays open.
        waitUntil("the error shows", () -> shown(dialog()).contains("用户名或密码错误"));
        assertNull(Global.getInstance().getUser());
        assertEquals("", Preferences.getUserAccount());
        assertFalse(login.isFinishing());
    }

    /**
     * The saved lili credentials let the splash sign in. The VIP lookup and the outro download
     * both finish after MainTabActivity opens, so both are awaited.
     */
    @Test
    public void splashLogsInWithTheSavedAccountOrSaysItFailed() {
        Preferences.saveUserAccount("lili");
        Preferences.saveUserPassword("abc123");
        next(launch(SplashActivity.class), MainTabActivity.class);
        assertEquals("lili", Global.getInstance().getUser().mName);
        waitUntil("the VIP lookup is done", () -> Global.getInstance().getUser().getVipInfo().getData() != null);
        waitUntil("the outro clip is downloaded", () -> "tail.mp4".equals(Preferences.getEndName()));

        // Clearing the user and saving a wrong password makes the second splash run fail, which
        // shows the automatic-login-failed toast and leaves no user.
        Global.getInstance().setUser(null);
        Preferences.saveUserPassword("abc124");
        next(launch(SplashActivity.class), MainTabActivity.class);
        toast(str(R.string.str_automatic_login_failed));
        assertNull(Global.getInstance().getUser());
    }

    /**
     * Fields are checked in order, username then email. A pair the server does not match gives a
     * dialog error and stores no mail.
     */
    @Test
    public void forgottenPasswordChecksTheFieldsAndTheAccountsEmail() {
        LoginActivity login = launch(LoginActivity.class);
        click(login, R.id.text_forget_pwd);
        Dialog form = dialog();
        click(form, R.id.button_ok);
        toast(str(R.string.str_user_name_not_be_empty));
        type(form, R.id.edittext_username, "xiaoming");
        click(form, R.id.button_ok);
        toast(str(R.string.str_email_cannot_be_empty));
        type(form, R.id.edittext_email, "lili@example.com");
        click(form, R.id.button_ok);
        waitUntil("the error shows", () -> shown(dialog()).contains("邮箱与账号不匹配"));
        assertEquals(0, server.list("mails").size());

        // The form is opened again. A matching username and email sends one mail to the account's
        // address, and the toast repeats that address.
        click(login, R.id.text_forget_pwd);
        form = dialog();
        type(form, R.id.edittext_username, "xiaoming");
        type(form, R.id.edittext_email, "xiaoming@example.com");
        click(form, R.id.button_ok);
        toast("操作成功，重置密码的邮件已发送至xiaoming@example.com");
        assertEquals("xiaoming@example.com", server.list("mails").get(0).getAsJsonObject().get("to").getAsString());
    }

    /**
     * Covers the register screen started from the login. The agreement page loads its URL from the
     * test server, and restarting the register screen brings it back to the front.
     */
    @Test
    public void registerFromTheLoginLogsTheNewMemberIn() {
        LoginActivity login = launch(LoginActivity.class);
        tap(login, R.id.tv_actionbar_register);
        Intent intent = started(login);
        RegisterActivity register = launch(intent);
        click(register, R.id.tv_register_agreement);
        RegistrationAgreementActivity agreement = next(register, RegistrationAgreementActivity.class);
        assertEquals(server.url("files/agreement.html"),
                shadowOf((WebView) agreement.findViewById(R.id.webview_agreement)).getLastLoadedUrl());
        controller(register).restart().resume();

        type(register, R.id.edittext_username, "wangfang");
        type(register, R.id.edittext_email, "wangfang@example.com");
        type(register, R.id.edittext_password, "fang2017");
        type(register, R.id.edittext_password_repeat, "fang2017");
        // Ticks the agreement box; without it the register button only shows the agreement toast.
        click(register, R.id.checkbox_register_agreement);
        tap(register, R.id.btn_regist);
        waitUntil("the registration closes", register::isFinishing);
        toast(str(R.string.str_register_success));
        assertEquals("wangfang", Global.getInstance().getUser().mName);
        assertEquals("wangfang", Preferences.getUserAccount());
        // The new member gets id "3", the next one after the two seeded users.
        assertEquals("3", server.find("users", "member_name", "wangfang").get("member_id").getAsString());

        // Returning RESULT_OK to the login makes it finish with RESULT_OK as well, passing the
        // success on to whatever opened it.
        back(login, intent, Activity.RESULT_OK);
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
    }

    @Test
    public void registerChecksEachFieldInTurnThenTheServerRefusesATakenAccount() {
        RegisterActivity register = launch(RegisterActivity.class);
        // Each row passes the checks before it. "ab" gets past the empty-name check but fails the
        // 3–40 length check once every field is filled, and a five-character password fails only
        // after the name is long enough. The null row is valid but leaves the agreement unticked,
        // so it expects the agreement toast; ticking the box lets the "xiaoming" row reach the
        // server, which refuses the taken name.
        String[][] cases = {
                {"", "", "", "", "用户名长度须为3到40个字符"},
                {"ab", "", "", "", "邮箱不能为空"},
                {"ab", "ab@example.com", "", "", "密码不能为空"},
                {"ab", "ab@example.com", "12345", "", "请再次输入密码"},
                {"ab", "ab@example.com", "12345", "12345", "用户名长度须为3到40个字符"},
                {"abc", "ab@example.com", "12345", "12345", "密码不能少于6位"},
                {"abc", "ab.example.com", "123456", "123456", "请使用有效的邮箱注册"},
                {"abc", "ab@example.com", "123456", "1234567", "两次输入的密码不一致"},
                {"abc", "ab@example.com", "123456", "123456", null},
                {"xiaoming", "ab@example.com", "123456", "123456", "该用户名已被注册"},
        };
        for (String[] c : cases) {
            type(register, R.id.edittext_username, c[0]);
            type(register, R.id.edittext_email, c[1]);
            type(register, R.id.edittext_password, c[2]);
            type(register, R.id.edittext_password_repeat, c[3]);
            tap(register, R.id.btn_regist);
            if (c[4] == null) {
                toast(str(R.string.str_yes_register_agreement));
                click(register, R.id.checkbox_register_agreement);
            } else {
                // Waits for a showing dialog containing the expected message, since these refusals
                // appear in dialogs.
                waitUntil(c[4], () -> dialog().isShowing() && shown(dialog()).contains(c[4]));
            }
        }
        // No row registered anyone: there is no user, the server still has two users, and the
        // screen stays open.
        assertNull(Global.getInstance().getUser());
        assertEquals(2, server.list("users").size());
        assertFalse(register.isFinishing());
    }

    @Test
    public void qqAndWeChatButtonsReportTheRefusedSignIn() {
        LoginActivity login = launch(LoginActivity.class);
        for (int button : new int[] {R.id.btn_login_qq, R.id.btn_login_weixin}) {
            // Both buttons give the same toast text, so the toast log is reset first; otherwise
            // the first button's toast would already satisfy the second wait.
            ShadowToast.reset();
            tap(login, button);
            toast(str(R.string.str_login_failed));
        }
        assertNull(Global.getInstance().getUser());
        // Neither button sends a request to the server.
        assertTrue(server.requests().isEmpty());
    }

    @Test
    public void pushLogsTheMemberOutAndOpensTheLoginWithTheNotice() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // A push broadcast for this package whose payload is "logout"; the same intent is sent
        // twice, once in the foreground and once in the background.
        Intent push = new Intent("com.igexin.sdk.action." + app.getPackageName())
                .putExtra("action", 10001).putExtra("payload", "logout".getBytes());

        signIn("xiaoming", "123456");
        // A running-task list with MainTabActivity on top makes the app count as being in the
        // foreground.
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(app, MainTabActivity.class);
        shadowOf(am).setTasks(Collections.singletonList(top));
        app.sendBroadcast(push);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(Global.getInstance().getUser());
        assertEquals("", Preferences.getUserAccount());
        Intent intent = shadowOf(app).getNextStartedActivity();
        // In the foreground the account is cleared and a login is started, marked as coming from a
        // forced logout; that login opens with the force-logout notice first.
        assertEquals(LoginActivity.DATA_FROM_FORCE_LOGOUT, intent.getIntExtra(LoginActivity.KEY_INTENT_FROM, 0));
        launch(intent);
        assertTrue(shown(dialog()).get(0).startsWith(str(R.string.force_logout_head)));

        // In the background only the notice is kept.
        signIn("xiaoming", "123456");
        // An empty task list puts the app in the background. The user is still cleared, but only
        // the force-logout flag is kept and no screen is started.
        shadowOf(am).setTasks(Collections.emptyList());
        app.sendBroadcast(push);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(Global.getInstance().getUser());
        assertTrue(Preferences.isForceLogout());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
