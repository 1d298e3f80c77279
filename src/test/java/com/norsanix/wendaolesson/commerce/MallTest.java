/*
 * Drives the points mall, My points, My vouchers and the VIP screens through the app's activities,
 * checking each step both on screen and in the test server's stored data. Each test signs a member
 * in, walks from the home or me tab to a screen, taps through lists and dialogs, and compares
 * shown texts, started intents and stored records. Balances carry across the steps of a test:
 * xiaoming starts at 120 points, so each later figure is that balance less what was spent. A
 * screen left for login or payment gets that screen's result passed back and is restarted, which
 * makes it reload.
 */
package com.norsanix.wendaolesson.commerce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.alipay.sdk.app.PayTask;
import com.norsanix.mallserver.MallServer;
import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.activities.CourseDetailActivity;
import com.norsanix.wendaolesson.activities.GiftsDetailActivity;
import com.norsanix.wendaolesson.activities.LoginActivity;
import com.norsanix.wendaolesson.activities.MainTabActivity;
import com.norsanix.wendaolesson.activities.MyPointsActivity;
import com.norsanix.wendaolesson.activities.MyVouchersActivity;
import com.norsanix.wendaolesson.activities.PointsMallActivity;
import com.norsanix.wendaolesson.activities.SchoolActivity;
import com.norsanix.wendaolesson.fragment.MyPointsFragment;
import com.norsanix.wendaolesson.fragment.MyVouchersFragment;
import com.norsanix.wendaolesson.fragment.PointsMallGiftFragment;
import com.norsanix.wendaolesson.fragment.PointsMallVouchersFragment;
import com.norsanix.wendaolesson.model.ErrorHandler;
import com.norsanix.wendaolesson.model.Parser;
import com.norsanix.wendaolesson.vip.BuyVipActivity;
import com.norsanix.wendaolesson.vip.VipActivity;
import com.norsanix.wendaolesson.wxapi.WXPayEntryActivity;

import org.junit.Test;

import java.time.LocalDate;
import java.util.List;

/** Points, vouchers, the points mall's vouchers and gifts, and VIP. */
public class MallTest extends CommerceTest {

    /** The points mall, from the home tab's shortcut. */
    PointsMallActivity mall() {
        MainTabActivity main = launch(MainTabActivity.class);
        tap(main, R.id.layout_points_mall);
        return next(main, PointsMallActivity.class);
    }

    static ListView vouchers(PointsMallActivity mall) {
        // Four voucher rows are expected: row 0 is claimed for points alone, and row 1 needs a
        // code, which claimWithCode relies on.
        return page(mall, PointsMallVouchersFragment.class, null, 0, 4);
    }

    static ListView gifts(PointsMallActivity mall) {
        // The gifts page is only looked up after its tab is tapped; two gift rows are expected.
        tap(view(mall.findViewById(R.id.tabs_mall), "礼品"));
        return page(mall, PointsMallGiftFragment.class, null, 0, 2);
    }

    /** The voucher needing a code, claimed with this one. */
    static void claimWithCode(PointsMallActivity mall, String code) {
        // Row 1 opens a dialog with a code field, and its OK button submits whatever code was
        // typed, right or wrong.
        tap(item(vouchers(mall), 1));
        Dialog dialog = dialog();
        ((EditText) dialog.findViewById(R.id.edit_vouchers_code)).setText(code);
        tap(dialog.findViewById(R.id.button_ok));
    }

    @Test
    public void vouchersAreClaimedForPointsWithACodeWhereOneIsNeeded() {
        PointsMallActivity mall = mall();
        // Tapping a voucher while signed out starts the login screen instead of claiming.
        tap(item(vouchers(mall), 0));
        Intent login = started(mall);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        signIn("xiaoming", "123456");
        // Passing RESULT_OK back and restarting the mall reloads the list for the signed-in
        // member; only a member's list shows "去使用", which the wait looks for.
        shadowOf(mall).receiveResult(login, Activity.RESULT_OK, null);
        controller(mall).restart().resume();
        waitUntil("the list is the member's", () -> texts(vouchers(mall)).contains("去使用"));

        tap(item(vouchers(mall), 0));
        Dialog result = dialogShowing("兑换成功");
        // Voucher 0 costs 50 points, so 120 becomes 70, in the dialog and in the stored balance
        // alike.
        assertEquals(List.of("兑换成功", "本次消耗50积分，剩余70积分", "继续兑换", "立即使用"), shown(result));
        assertEquals(70, points("xiaoming"));
        assertNotNull(record("vouchers", "member_id", "1", "template_id", "1", "status", "1"));
        // OK in the result dialog opens the voucher's school, producer 1.
        tap(result.findViewById(R.id.button_ok));
        Intent school = started(mall);
        assertEquals(SchoolActivity.class.getName(), school.getComponent().getClassName());
        assertEquals("1", school.getStringExtra("producer_id"));

        controller(mall).restart().resume();
        claimWithCode(mall, "CHEN2017");
        // The coded voucher costs 30, so 70 falls to 40, and template 2's stock ends at 4.
        assertTrue(shown(dialogShowing("兑换成功")).contains("本次消耗30积分，剩余40积分"));
        assertNotNull(record("vouchers", "member_id", "1", "template_id", "2"));
        assertEquals(4, number("voucher_templates", "2", "stock"));
    }

    @Test
    public void aWrongCodeTooFewPointsOrNoStockGetNothing() {
        signIn("xiaoming", "123456");
        PointsMallActivity mall = mall();
        // A wrong code toasts and stores no voucher for template 2.
        claimWithCode(mall, "CHEN2016");
        toast("兑换码错误");
        assertNull(record("vouchers", "member_id", "1", "template_id", "2"));
        // Gift row 1 costs more than 120 points, so the exchange only shows the insufficient
        // points dialog; neither the balance nor the gift's stock of 2 moves.
        tap(view(item(gifts(mall), 1), "我要兑换"));
        assertEquals(List.of("无法兑换", "积分不足", "取消", "确定"), shown(dialogShowing("积分不足")));
        assertEquals(120, points("xiaoming"));
        assertEquals(2, number("gifts", "2", "stock"));

        // lili has 0 points, so even the 50-point voucher 0 is refused.
        signIn("lili", "abc123");
        PointsMallActivity hers = mall();
        tap(item(vouchers(hers), 0));
        dialogShowing("积分不足");
        assertNull(record("vouchers", "member_id", "2"));
        // The sold-out case is checked on the parser alone: given result "4" it returns the
        // sold-out message.
        assertEquals("代金券已兑换完", Parser.parseExchangeVouchers(new ErrorHandler(), "4", "").getMessage());
        assertEquals(0, points("lili"));
    }

    @Test
    public void aGiftIsExchangedForPointsAndGivesItsCourse() {
        signIn("xiaoming", "123456");
        PointsMallActivity mall = mall();
        ListView gifts = gifts(mall);
        assertTrue(texts(gifts).containsAll(List.of("赠课：初二物理：光的折射", "所需积分：100", "我要兑换")));
        tap(item(gifts, 0));
        Intent detail = started(mall);
        // Holding the server's lock keeps the first detail screen from getting its answer until it
        // has been paused, stopped and destroyed; the test passes only if the same intent launched
        // afterwards still loads the gift.
        synchronized (server) {  // the detail answers only after the screen is left
            controller(launch(detail)).pause().stop().destroy();
        }
        GiftsDetailActivity gift = launch(detail);
        waitUntil("the gift shows", () -> shows(gift, "兑换码：GIFT-103", "所需积分：100", "剩余5件"));
        tap(gift, R.id.btn_exchange_gift);
        Dialog result = dialogShowing("兑换成功");
        // 120 less 100 leaves 20; the gift's stock goes from 5 to 4, and xiaoming now owns course
        // 103, which OK then opens.
        assertTrue(shown(result).contains("本次消耗100积分，剩余20积分"));
        assertEquals(20, points("xiaoming"));
        assertEquals(4, number("gifts", "1", "stock"));
        assertTrue(bought("1", "103"));
        tap(result.findViewById(R.id.button_ok));
        Intent course = started(gift);
        assertEquals(CourseDetailActivity.class.getName(), course.getComponent().getClassName());
        assertEquals("103", course.getStringExtra("course_id"));
    }

    @Test
    public void myPointsShowTheBalanceAndEveryGainAndSpend() {
        signIn("xiaoming", "123456");
        MainTabActivity main = meTab();
        tap(main, R.id.item_integral);
        MyPointsActivity points = next(main, MyPointsActivity.class);
        waitUntil("the points show", () -> shows(points, "120积分"));
        tap(points, R.id.btn_points_detail);
        Dialog history = dialog();
        ListView log = history.findViewById(R.id.list_points_log);
        // The history fills asynchronously, so the test waits for all three entries before reading
        // them.
        waitUntil("the history shows", () -> log.getAdapter().getCount() == 3);
        // The first five shown texts are the balance and then the newest entry, a 10-point voucher
        // exchange.
        assertEquals(List.of("120", "兑换代金券", "-10", "问道实验学校3元代金券", "2017-02-01 12:00:00"),
                shown(history).subList(0, 5));
        // Item 2 is the oldest entry, the 100-point registration gift, so the newest entries come
        // first.
        MyPointsFragment.WkPointLog first = (MyPointsFragment.WkPointLog) log.getAdapter().getItem(2);
        assertEquals("注册赠送 100 2016-09-01 10:00:00", first.mOperation + " " + first.mValue + " " + first.mTime);
    }

    @Test
    public void myVouchersAreListedByStatusAndAnUnusedOneOpensItsSchool() {
        signIn("xiaoming", "123456");
        MainTabActivity main = meTab();
        tap(main, R.id.item_vouchers);
        MyVouchersActivity vouchers = next(main, MyVouchersActivity.class);
        // Tab 0 holds the unused 6-yuan voucher for producer 2, usable from 10 yuan, and then the
        // link to the mall.
        ListView unused = page(vouchers, MyVouchersFragment.class, "tab_number", 0, 1);
        assertEquals(List.of("6", "满10元可用", "限陈老师物理工作室使用", "有效期：2017-01-01 至 2099-12-31", "未使用",
                "去积分商城兑换更多代金券"), texts(unused));
        assertTrue(texts(page(vouchers, MyVouchersFragment.class, "tab_number", 1, 1))
                .containsAll(List.of("8", "有效期：2016-09-01 至 2016-12-31", "已过期")));
        assertTrue(texts(page(vouchers, MyVouchersFragment.class, "tab_number", 2, 1))
                .containsAll(List.of("3", "限问道实验学校使用", "已使用")));
        // Each tab title carries the count of its vouchers.
        assertEquals(List.of("未使用(1)", "已过期(1)", "已使用(1)"), texts(vouchers.findViewById(R.id.tabs_vouchers)));
        tap(item(unused, 0));
        Intent school = started(vouchers);
        assertEquals(SchoolActivity.class.getName(), school.getComponent().getClassName());
        assertEquals("2", school.getStringExtra("producer_id"));
    }

    @Test
    public void aMemberRenewsHisVipFromTheMeTab() {
        // vip_end is set ten days ahead before sign-in, so the VIP info parsed then shows 10 days
        // left.
        String end = LocalDate.now().plusDays(10).toString();
        record("users", "member_name", "xiaoming").addProperty("vip_end", end);
        signIn("xiaoming", "123456").setVipInfo(Parser.parseVipMyInfo(new ErrorHandler()));
        MainTabActivity main = meTab();
        tap(main, R.id.layout_item_my_vip);
        VipActivity vip = next(main, VipActivity.class);
        ListView plans = rows(vip.getWindow().getDecorView(), R.id.list_vip_set, 2);
        assertTrue(shows(vip, "xiaoming", end, "10", "月度会员", "30天", "19.90", "年度会员", "365天,7.0折", "168.00", "续费"));
        // Row 1, the yearly plan, is chosen before ordering, so the pay screen asks for 168.00.
        plans.performItemClick(plans.getChildAt(1), 1, 1);
        tap(vip, R.id.btn_show_order);
        Intent paying = started(vip);
        WXPayEntryActivity pay = launch(paying);
        assertTrue(shows(pay, "年度会员", "￥168.00元"));
        // With the result status set to "9000" the payment succeeds.
        PayTask.setResultStatusForTest("9000");
        tap(pay, R.id.btn_payment_submit);
        toast("支付成功！");
        shadowOf(vip).receiveResult(paying, shadowOf(pay).getResultCode(), null);
        controller(vip).restart().resume();
        // The new end is today plus 375 days: the 10 days left plus the yearly plan's 365.
        String renewed = LocalDate.now().plusDays(375).toString();
        waitUntil("the new end shows", () -> shows(vip, renewed, "375"));
        assertEquals(renewed, record("users", "member_name", "xiaoming").get("vip_end").getAsString());
    }

    @Test
    public void noPlanChosenOrAnUnpaidPurchaseGivesNoVip() {
        signIn("xiaoming", "123456");
        MainTabActivity main = launch(MainTabActivity.class);
        // With the server stopped no plans load, so ordering only toasts that a plan must be
        // chosen first.
        server.stop();
        tap(main, R.id.layout_be_member);
        BuyVipActivity offline = next(main, BuyVipActivity.class);
        tap(offline, R.id.btn_show_order);
        toast("请先选择套餐类型");
        MallServer.get();

        controller(main).restart().resume();
        tap(main, R.id.layout_be_member);
        BuyVipActivity buy = next(main, BuyVipActivity.class);
        // Once the plans load, ordering goes ahead without a tap on a plan, and the pay screen
        // asks for the monthly 19.90.
        waitUntil("the plans show", () -> shows(buy, "月度会员"));
        tap(buy, R.id.btn_show_order);
        Intent paying = started(buy);
        WXPayEntryActivity pay = launch(paying);
        assertTrue(shows(pay, "￥19.90元"));
        tap(pay, R.id.btn_payment_submit);
        // With no result status set, the payment answer leaves the pay screen open.
        alipayAnswered();
        assertFalse(pay.isFinishing());
        // Backing out hands a result to the buy screen, which toasts the failure; no vip_end is
        // written and the server's order stays unpaid.
        pay.onBackPressed();
        shadowOf(buy).receiveResult(paying, shadowOf(pay).getResultCode(), null);
        toast("会员购买失败");
        assertFalse(record("users", "member_name", "xiaoming").has("vip_end"));
        assertFalse(server.list("vip_orders").get(0).getAsJsonObject().get("paid").getAsBoolean());
        // createSN only: no returnPay was sent.
        assertEquals(1, server.requests().stream().filter(r -> r.equals("POST /mallapi/post/vipor.php")).count());
    }
}
