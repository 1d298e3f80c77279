/*
 * Checks the Me and More tabs: where each Me row leads when signed out and when signed in, the VIP
 * header and badges, the update check, About, cache clearing, and the update dialog coming back
 * after the screen is recreated. ROWS and SCREENS are index-matched, and opens taps a view, reads
 * the activity that tap started and restarts the tabs so the next tap starts from the tabs again.
 */
package com.norsanix.wendaolesson.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.google.gson.JsonObject;
import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.activities.AboutUsActivity;
import com.norsanix.wendaolesson.activities.CachedWeikeActivity;
import com.norsanix.wendaolesson.activities.ClearCacheActivity;
import com.norsanix.wendaolesson.activities.LoginActivity;
import com.norsanix.wendaolesson.activities.MainTabActivity;
import com.norsanix.wendaolesson.activities.MyAchievementActivity;
import com.norsanix.wendaolesson.activities.MyCollectionActivity;
import com.norsanix.wendaolesson.activities.MyCourseActivity;
import com.norsanix.wendaolesson.activities.MyPointsActivity;
import com.norsanix.wendaolesson.activities.MyVouchersActivity;
import com.norsanix.wendaolesson.activities.OrderManageActivity;
import com.norsanix.wendaolesson.activities.PlaylistActivity;
import com.norsanix.wendaolesson.activities.WrongCourseActivity;
import com.norsanix.wendaolesson.model.ErrorHandler;
import com.norsanix.wendaolesson.model.Parser;
import com.norsanix.wendaolesson.vip.VipActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.Arrays;

/** The Me tab and the More tab. */
public class TabsTest extends AccountTest {

    /**
     * ROWS[i] opens SCREENS[i] once signed in, so a row added here needs its screen at the same
     * index. The last row, the cached lessons, opens without a login.
     */
    static final int[] ROWS = {R.id.item_playlist, R.id.item_my_course, R.id.item_my_collection, R.id.item_wrong_topic,
            R.id.item_order, R.id.item_achievement, R.id.item_integral, R.id.item_vouchers, R.id.item_my_cached};
    static final Class<?>[] SCREENS = {PlaylistActivity.class, MyCourseActivity.class, MyCollectionActivity.class,
            WrongCourseActivity.class, OrderManageActivity.class, MyAchievementActivity.class, MyPointsActivity.class,
            MyVouchersActivity.class, CachedWeikeActivity.class};

    /** The screen a tap on the view opens; the tabs are back in front afterwards. */
    String opens(MainTabActivity main, int id, boolean single) {
        // single selects tap, which waits out the 600 ms single-click window, for views that drop
        // quick repeat clicks; click fires at once.
        if (single) {
            tap(main, id);
        } else {
            click(main, id);
        }
        String name = started(main).getComponent().getClassName();
        controller(main).restart().resume();
        return name;
    }

    /**
     * Looks for the badge inside the given row, since several rows use the same img_notification
     * id.
     */
    static boolean shows(MainTabActivity main, int row, int id) {
        return main.findViewById(row).findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void meTabShowsTheMemberHisBadgesAndOpensEachRow() {
        MainTabActivity out = tabs(2);
        for (int i = 0; i < ROWS.length; i++) {
            // Signed out, every row except the last sends the user to the login.
            assertEquals(i == ROWS.length - 1 ? SCREENS[i].getName() : LoginActivity.class.getName(),
                    opens(out, ROWS[i], false));
        }
        assertEquals(LoginActivity.class.getName(), opens(out, R.id.layout_item_my_vip, true));

        // xiaoming: VIP for 30 days, an unpaid order and an unread message (seed), a wrong answer today.
        JsonObject xiaoming = server.find("users", "member_name", "xiaoming");
        xiaoming.addProperty("vip_end", LocalDate.now().plusDays(30).toString());
        // Copies the first seeded answer with a new question and today's time, so the member has a
        // wrong answer today and the wrong-topic row shows a badge.
        JsonObject answer = server.list("answers").get(0).getAsJsonObject().deepCopy();
        answer.addProperty("question_id", "100201");
        answer.addProperty("answer", 2);
        answer.addProperty("time", LocalDate.now() + " 08:00:00");
        server.list("answers").add(answer);
        signIn("xiaoming", "123456").setVipInfo(Parser.parseVipMyInfo(new ErrorHandler()));
        MainTabActivity main = tabs(2);
        // Waits for the header badge, which appears only after the badges have loaded.
        waitUntil("the badges load", () -> shows(main, R.id.layout_header_login, R.id.img_notification));
        assertTrue(texts(main.findViewById(R.id.layout_header_login)).containsAll(Arrays.asList(
                "xiaoming（会员）", "会员有效期至" + xiaoming.get("vip_end").getAsString())));
        assertTrue(shows(main, R.id.item_order, R.id.img_notification));
        assertTrue(shows(main, R.id.item_wrong_topic, R.id.img_notification));
        // The course row has no badge, showing that badges are set per row.
        assertFalse(shows(main, R.id.item_my_course, R.id.img_notification));
        for (int i = 0; i < ROWS.length; i++) {
            assertEquals(SCREENS[i].getName(), opens(main, ROWS[i], false));
        }
        // Once signed in, the VIP row opens VipActivity instead of the login.
        assertEquals(VipActivity.class.getName(), opens(main, R.id.layout_item_my_vip, true));
    }

    /**
     * With the seeded release, the update check sends the software request and shows the no-update
     * toast. Raising the release to version 1.1.0, above the 1.0.0 shown in About, makes the same
     * check open the update dialog with its description instead.
     */
    @Test
    public void moreTabChecksForAnUpdateAndOpensAboutAndClearCache() {
        MainTabActivity main = tabs(3);
        tap(main, R.id.btn_check_update);
        toast(str(R.string.str_no_update_now));
        assertTrue(server.requests().contains("GET /mallapi/more.php?action=software&type_code=1"));

        JsonObject release = server.list("software").get(0).getAsJsonObject();
        release.addProperty("version", "1.1.0");
        release.addProperty("description", "新增错题练习");
        // Resetting the toasts lets the later count of 0 prove the update case shows a dialog and
        // no toast.
        ShadowToast.reset();
        tap(main, R.id.btn_check_update);
        waitUntil("the update dialog", () -> texts(dialog().getWindow().getDecorView()).contains("更新内容：\n新增错题练习"));
        assertTrue(texts(dialog().getWindow().getDecorView()).contains(str(R.string.str_version_update)));
        assertEquals(0, ShadowToast.shownToastCount());
        // Dismissing the dialog keeps it from being found by later dialog lookups.
        dialog().dismiss();

        click(main, R.id.btn_about);
        AboutUsActivity about = next(main, AboutUsActivity.class);
        assertTrue(texts(about.getWindow().getDecorView()).contains("版本号：1.0.0"));
        controller(main).restart().resume();

        click(main, R.id.btn_clear_cache);
        ClearCacheActivity clear = next(main, ClearCacheActivity.class);
        click(clear, R.id.button_clear_cache_confirm);
        toast(str(R.string.str_clear_cache_done));
        assertTrue(clear.isFinishing());
    }

    @Test
    public void anUpdateDialogComesBackWhenTheScreenIsRecreated() {
        JsonObject release = server.list("software").get(0).getAsJsonObject();
        release.addProperty("version", "1.1.0");
        release.addProperty("description", "新增错题练习");
        MainTabActivity main = tabs(3);
        tap(main, R.id.btn_check_update);
        waitUntil("the update dialog", () -> texts(dialog().getWindow().getDecorView()).contains("更新内容：\n新增错题练习"));
        // Recreating the tabs must show the update dialog again with the same description.
        controller(main).recreate();
        waitUntil("the update dialog again", () -> texts(dialog().getWindow().getDecorView()).contains("更新内容：\n新增错题练习"));
    }
}
