/*
 * Drives the screens reached from the Me and More tabs against the test server, checking both what
 * the user sees (toasts, dialogs, visibility) and what the server's JSON state and request log
 * hold afterwards. Each test signs in through signIn, opens the tabs with tabs and tab, and then
 * steps through taps, typing and dialog buttons in the order the screens need. Profile, email and
 * password checks are table-driven: each row is typed, submitted and matched against its expected
 * toast before the next row runs. Before every test the base class's setup loads the server info
 * and empties the request log.
 */
package com.norsanix.wendaolesson.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.activities.FeedbackActivity;
import com.norsanix.wendaolesson.activities.LoginActivity;
import com.norsanix.wendaolesson.activities.MainTabActivity;
import com.norsanix.wendaolesson.activities.MessageActivity;
import com.norsanix.wendaolesson.activities.SettingsActivity;
import com.norsanix.wendaolesson.model.ErrorHandler;
import com.norsanix.wendaolesson.model.Global;
import com.norsanix.wendaolesson.model.Parser;
import com.norsanix.wendaolesson.model.WkUser;

import org.junit.Test;

import java.time.LocalDate;

/** Log out, profile, email and password, feedback, system messages. */
public class ProfileTest extends AccountTest {

    /**
     * Looks the seeded row up by member_name on each call. The tests write vip_end into it and
     * later read member_phone and member_email back from it, so it stands for the server's stored
     * record.
     */
    JsonObject xiaoming() {
        return server.find("users", "member_name", "xiaoming");
    }

    /**
     * After logout the session is gone, the Me header switches to its logged-out layout, and the
     * login from the logout intent lands back on the Me tab's "user" fragment. Only the password
     * is typed there, so that login must already hold the username.
     */
    @Test
    public void logOutEndsTheTokenAndTheLoginItOpensReturnsToTheMeTab() {
        String token = signIn("xiaoming", "123456").mToken;
        MainTabActivity main = tabs(2);
        tab(main, 3);
        // Uses tap rather than click so that the 600 ms single-click window, opened by the tab
        // click just before, has passed and the logout tap is not dropped.
        tap(main, R.id.btn_logout);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // Reads the login intent the logout started before waiting on the toast, so the later
        // launch opens exactly that screen.
        Intent intent = started(main);
        toast(str(R.string.str_logouted));
        assertFalse(server.state().getAsJsonObject("sessions").has(token));
        assertNull(Global.getInstance().getUser());
        assertEquals(View.GONE, main.findViewById(R.id.btn_logout).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_header_logout).getVisibility());

        LoginActivity login = launch(intent);
        type(login, R.id.edittext_password, "123456");
        tap(login, R.id.tv_login);
        MainTabActivity again = next(login, MainTabActivity.class);
        assertTrue(again.getSupportFragmentManager().findFragmentByTag("user").isVisible());
        assertTrue(texts(again.findViewById(R.id.layout_header_login)).contains("xiaoming"));
    }

    /**
     * Ending the session on the server before confirming makes the logout call fail. The app must
     * then keep its local login and the logout button.
     */
    @Test
    public void aRefusedLogOutShowsTheFailureAndKeepsTheUserSignedIn() {
        String token = signIn("xiaoming", "123456").mToken;
        MainTabActivity main = tabs(2);
        tab(main, 3);
        tap(main, R.id.btn_logout);
        server.state().getAsJsonObject("sessions").remove(token);  // the token has already ended
        synchronized (server) {  // the reply comes once the dialog has gone
            press(dialog(), DialogInterface.BUTTON_POSITIVE);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The toast is the resource prefix followed by the server's own message, so the server's
        // failure text is shown unchanged.
        toast(str(R.string.str_logout_fail_retry) + "登录已失效，请重新登录");
        assertTrue(Global.getInstance().isLogin());
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_logout).getVisibility());
    }

    /**
     * Checks the mobile number on the client, then saves gender and QQ through the server, and the
     * VIP state set up here must still show afterwards.
     */
    @Test
    public void settingsCheckTheMobileAndTheServerKeepsTheProfile() {
        // A vip_end 30 days ahead makes the member a current VIP, which the header shows as
        // "xiaoming（会员）".
        xiaoming().addProperty("vip_end", LocalDate.now().plusDays(30).toString());
        signIn("xiaoming", "123456").setVipInfo(Parser.parseVipMyInfo(new ErrorHandler()));
        MainTabActivity main = tabs(2);
        click(main, R.id.image_button_settings);
        SettingsActivity settings = next(main, SettingsActivity.class);
        assertEquals("13800000001", ((TextView) settings.findViewById(R.id.text_mobile)).getText().toString());
        // A ten-digit number is refused by the client: the toast appears and the server's
        // member_phone stays "13800000001".
        type(settings, R.id.text_mobile, "1391234567");
        tap(settings, R.id.button_settings_submit);
        toast(str(R.string.str_please_enter_a_valid_phone_number));
        assertEquals("13800000001", xiaoming().get("member_phone").getAsString());

        // The spaced form "139 1234 5678" is accepted and stored without spaces, which the
        // read-back as "13912345678" shows.
        type(settings, R.id.text_mobile, "139 1234 5678");
        click(settings, R.id.radio_male);
        type(settings, R.id.tv_qq, "30000001");
        tap(settings, R.id.button_settings_submit);
        toast(str(R.string.str_update_user_information));
        // Back on the Me tab the member is still shown as VIP.
        controller(main).restart().resume();
        assertTrue(texts(main.findViewById(R.id.layout_header_login)).contains("xiaoming（会员）"));
        // Signs in again so the values checked are the ones the server returns, not fields the
        // settings screen set locally.
        WkUser user = signIn("xiaoming", "123456");
        assertEquals("13912345678", user.mMobile);
        assertEquals(3, user.mGender);
        assertEquals("30000001", user.mQQ);
    }

    /**
     * Runs the email dialog, then the password dialog, through their checks in the order the
     * client applies them, ending in a server-side password check.
     */
    @Test
    public void changeEmailAndPasswordCheckTheInputAndTheServerChecksThePassword() {
        signIn("xiaoming", "123456");
        SettingsActivity settings = launch(SettingsActivity.class);
        click(settings, R.id.button_change_email);
        Dialog email = dialog();
        // Each row fills just enough to pass the checks before it. An empty email is refused
        // first, then an empty password, then a malformed address, then a wrong password from the
        // server, and only the last row succeeds.
        String[][] emailCases = {
                {"", "", "邮箱不能为空"},
                {"xm@example.com", "", "密码不能为空"},
                {"xm.example.com", "123456", "请输入有效的邮箱地址"},
                {"xm@example.com", "111111", "密码错误"},
                {"xm@example.com", "123456", "修改成功"},
        };
        for (String[] c : emailCases) {
            type(email, R.id.edittext_email, c[0]);
            type(email, R.id.edittext_password, c[1]);
            click(email, R.id.button_ok);
            toast(c[2]);
            // A password the server refuses must leave the local user's email unchanged.
            if (c[2].equals("密码错误")) {
                assertEquals("xiaoming@example.com", Global.getInstance().getUser().mEmail);
            }
        }
        assertEquals("xm@example.com", xiaoming().get("member_email").getAsString());
        assertEquals("xm@example.com", Global.getInstance().getUser().mEmail);
        assertEquals("xm@example.com", ((TextView) settings.findViewById(R.id.text_email)).getText().toString());

        click(settings, R.id.button_change_pwd);
        Dialog password = dialog();
        // Row order again follows the checks. Any empty field gives the incomplete message, a
        // five-character old password trips the six-character minimum, and a new password equal to
        // the old one, or a mismatched repeat, is refused. Only after that does the server reject
        // the wrong old password "111111".
        String[][] passwordCases = {
                {"123456", "", "", "请填写完整信息"},
                {"12345", "654321", "654321", "密码不能少于6位"},
                {"123456", "123456", "123456", "新密码不能与旧密码相同"},
                {"123456", "654321", "654322", "两次输入的新密码不一致"},
                {"111111", "654321", "654321", "原密码错误"},
                {"123456", "654321", "654321", "修改成功"},
        };
        for (String[] c : passwordCases) {
            type(password, R.id.edit_password_old, c[0]);
            type(password, R.id.edit_password_new, c[1]);
            type(password, R.id.edittext_password_repeat, c[2]);
            click(password, R.id.button_ok);
            toast(c[3]);
        }
        // The dialog stays open through every refusal and closes only after the successful change.
        assertFalse(password.isShowing());
        // Logging in with the old password must now fail with the server's message, and the new
        // password must work.
        ErrorHandler error = new ErrorHandler();
        assertNull(Parser.login("xiaoming", "123456", 1, "", "", error));
        assertEquals("用户名或密码错误", error.getMessage());
        signIn("xiaoming", "654321");
    }

    /**
     * Signed out, the feedback button opens the login first; once a result comes back the More tab
     * shows the logout button and feedback opens directly.
     */
    @Test
    public void feedbackAsksForTheLoginThenTheServerKeepsIt() {
        MainTabActivity main = tabs(3);
        click(main, R.id.btn_feedback);
        Intent login = started(main);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        signIn("xiaoming", "123456");
        // Delivers RESULT_OK for the login intent and resumes the tabs, the same path a real
        // return from the login takes.
        back(main, login, Activity.RESULT_OK);
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_logout).getVisibility());

        click(main, R.id.btn_feedback);
        FeedbackActivity feedback = next(main, FeedbackActivity.class);
        // An empty submission is refused on the client before anything is sent.
        click(feedback, R.id.button_feedback_submit);
        toast(str(R.string.str_feedback_can_not_be_null));
        type(feedback, R.id.edit_feedback_content, "希望增加高中物理课程");
        click(feedback, R.id.button_feedback_submit);
        toast(str(R.string.str_your_feedback_has_been_successfully_received));
        assertTrue(feedback.isFinishing());
        JsonObject kept = server.list("feedback").get(0).getAsJsonObject();
        // member_id "1" is the signed-in member's id, so the server files the feedback under the
        // account that sent it.
        assertEquals("1", kept.get("member_id").getAsString());
        assertEquals("希望增加高中物理课程", kept.get("content").getAsString());
    }

    /**
     * Seeds 20 unread messages for member 1, each with a later send_time than the one before, so
     * "第20条通知" is the newest.
     */
    @Test
    public void messagesListTheMembersOwnNewestFirstPageByPage() {
        for (int i = 1; i <= 20; i++) {
            JsonObject m = new JsonObject();
            m.addProperty("member_id", "1");
            m.addProperty("body", "第" + i + "条通知");
            m.addProperty("send_time", String.format("2017-04-%02d 08:00:00", i));
            m.addProperty("read", 0);
            server.list("messages").add(m);
        }
        String token = signIn("xiaoming", "123456").mToken;
        MainTabActivity main = tabs(2);
        tap(main, R.id.image_button_message);
        MessageActivity messages = next(main, MessageActivity.class);
        ListView list = messages.findViewById(R.id.list_message);
        // The first page holds 20 rows, matching the page_count=20 the app sends.
        waitUntil("the first page shows", () -> rows(list) == 20);
        assertTrue(texts(list).contains("第20条通知"));

        // Selecting the last row scrolls the list until the load-more footer appears; clicking
        // that footer fetches page 2.
        list.setSelection(list.getCount() - 1);
        waitUntil("the list scrolls", () -> texts(list).contains(str(R.string.str_click_2_load_more)));
        click(list.getChildAt(list.getChildCount() - 1));
        // Page 2 brings the count to 22, and the request log must show page=2 sent with the
        // member's token.
        waitUntil("the second page shows", () -> rows(list) == 22);
        assertTrue(server.requests().contains(
                "GET /mallapi/mydata.php?action=view_messages&user=" + token + "&page=2&page_count=20"));
    }

    /**
     * Counts only the wrapped adapter's rows, leaving out the header and footer views the list
     * adds. It returns 0 until an adapter is set, so waitUntil can poll it before the first page
     * has loaded.
     */
    static int rows(ListView list) {
        return list.getAdapter() == null ? 0 : ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
    }
}
