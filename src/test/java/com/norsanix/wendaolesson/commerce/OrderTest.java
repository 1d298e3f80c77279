/*
 * Exercises ordering and paying for courses: submitting an order with or without a voucher, paying
 * through Alipay or WeChat, handling orders in My orders, reading an order's detail, and opening
 * courses and promotions from app links. Tests reach screens by the taps a member would make, pass
 * results between activities with Robolectric shadows, and check the server's stored orders,
 * vouchers and purchases as well as the screen. In these tests an order's status is 10 while
 * unpaid, 30 once paid and 0 once cancelled. Prices are stored in fen and shown in yuan with two
 * decimals.
 */
package com.norsanix.wendaolesson.commerce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.google.gson.JsonObject;
import com.norsanix.wendaolesson.R;
import com.norsanix.wendaolesson.activities.CourseDetailActivity;
import com.norsanix.wendaolesson.activities.LoginActivity;
import com.norsanix.wendaolesson.activities.MainTabActivity;
import com.norsanix.wendaolesson.activities.OrderDetailActivity;
import com.norsanix.wendaolesson.activities.OrderManageActivity;
import com.norsanix.wendaolesson.activities.OrderSubmitActivity;
import com.norsanix.wendaolesson.activities.PromotionsActivity;
import com.norsanix.wendaolesson.activities.SchemeCenterActivity;
import com.norsanix.wendaolesson.fragment.OrderFragment;
import com.norsanix.wendaolesson.model.ErrorHandler;
import com.norsanix.wendaolesson.model.Global;
import com.norsanix.wendaolesson.model.Parser;
import com.norsanix.wendaolesson.wxapi.WXPayEntryActivity;
import com.tencent.mm.sdk.modelpay.PayResp;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Orders: submitting one for a course, paying, My orders, an order's detail, promotion links. */
public class OrderTest extends CommerceTest {

    /** The order screen for the course at this price (fen), opened from its detail screen. */
    OrderSubmitActivity submit(String courseId, int price) {
        // The price is written into the course record before the detail screen opens, so both
        // screens show it; 2000 fen appears as "￥20.00".
        record("courses", "id", courseId).addProperty("price1", price);
        CourseDetailActivity detail = course(courseId);
        tap(detail, R.id.btn_purchase);
        OrderSubmitActivity submit = next(detail, OrderSubmitActivity.class);
        waitUntil("the goods show", () -> shows(submit, String.format("￥%.2f", price / 100f)));
        return submit;
    }

    JsonObject lastOrder() {
        // The newest order is the last in the server's list; call only after an order exists,
        // since an empty list makes the index -1 and get throws.
        return server.list("orders").get(server.list("orders").size() - 1).getAsJsonObject();
    }

    OrderManageActivity myOrders(String account, String password) {
        signIn(account, password);
        MainTabActivity main = meTab();
        tap(main, R.id.item_order);
        return next(main, OrderManageActivity.class);
    }

    /** The tab's orders: 0 unpaid, 1 paid, 2 cancelled. */
    static ListView tab(OrderManageActivity orders, int type) {
        return page(orders, OrderFragment.class, "type", type, 1);
    }

    /** The pay screen of xiaoming's unpaid order, from My orders. */
    WXPayEntryActivity payUnpaidOrder() {
        OrderManageActivity orders = myOrders("xiaoming", "123456");
        // The unpaid tab's pay button opens the pay screen for order 3, 0.40 yuan.
        tap(view(tab(orders, 0), "付款"));
        WXPayEntryActivity pay = next(orders, WXPayEntryActivity.class);
        assertTrue(shows(pay, "￥0.40元"));
        return pay;
    }

    SchemeCenterActivity link(String query) {
        return launch(new Intent(Intent.ACTION_VIEW, Uri.parse("wendaolesson://course?" + query),
                RuntimeEnvironment.getApplication(), SchemeCenterActivity.class));
    }

    @Test
    public void anOrderWithAVoucherCostsThePriceLessTheVoucherAndLeavingUnpaidCancels() {
        signIn("xiaoming", "123456");
        OrderSubmitActivity submit = submit("103", 2000);
        // Course 103 at 20 yuan meets the 10-yuan minimum of xiaoming's unused voucher, so one is
        // offered.
        assertTrue(shows(submit, "初二物理：光的折射", "1张可用"));
        tap(submit, R.id.item_vouchers);
        tap(rows(popup(), R.id.list_vouchers, 1).getChildAt(0));
        tap(submit, R.id.button_order_submit);
        Intent paying = started(submit);
        WXPayEntryActivity pay = launch(paying);
        assertTrue(shows(pay, "初二物理：光的折射", "￥14.00元"));
        // 2000 fen less the 600-fen voucher gives 1400, shown as ￥14.00; voucher 2 moves to status
        // 2 and keeps the id of the order it went to.
        assertEquals(1400, lastOrder().get("total_fee").getAsInt());
        assertEquals(2, number("vouchers", "2", "status"));
        assertEquals(lastOrder().get("order_id"), record("vouchers", "id", "2").get("order_id"));

        // Leaving the pay screen unpaid finishes the submit screen with RESULT_CANCELED, while the
        // order itself stays at status 10.
        pay.onBackPressed();
        shadowOf(submit).receiveResult(paying, shadowOf(pay).getResultCode(), null);
        assertTrue(submit.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(submit).getResultCode());
        assertEquals(10, lastOrder().get("status").getAsInt());
    }

    @Test
    public void vouchersKeepToTheirLimitAndOwnCoursesAreRefused() {
        signIn("xiaoming", "123456");
        OrderSubmitActivity submit = submit("103", 2000);
        tap(submit, R.id.item_vouchers);
        ListView list = rows(popup(), R.id.list_vouchers, 1);
        tap(list.getChildAt(0));
        // The list's last row removes the voucher again, so the order is for the full 2000 and
        // voucher 2 keeps status 1.
        tap(list.getChildAt(list.getChildCount() - 1));
        assertTrue(shows(submit, "不使用代金券"));
        tap(submit, R.id.button_order_submit);
        next(submit, WXPayEntryActivity.class);
        assertEquals(2000, lastOrder().get("total_fee").getAsInt());
        assertEquals(1, number("vouchers", "2", "status"));

        // Below the voucher's 10 yuan, none is usable.
        submit = submit("104", 500);
        // Course 104 at 500 fen, 5 yuan, is under the voucher's 10-yuan minimum, so none is
        // offered and the voucher item only toasts.
        assertTrue(shows(submit, "0张可用"));
        tap(submit, R.id.item_vouchers);
        toast("没有可用的代金券");

        // A school that publishes under the member's own name.
        record("producers", "id", "2").addProperty("name", "XiaoMing");
        // With producer 2 named XiaoMing, the purchase button only toasts and starts no screen.
        CourseDetailActivity own = course("103");
        tap(own, R.id.btn_purchase);
        toast("不能购买自己发布的课程");
        assertNull(shadowOf(own).peekNextStartedActivity());
    }

    @Test
    public void alipayPaysTheOrderOnlyWhenItsStandInSaysPaidAndWeChatNeedsInstalling() {
        WXPayEntryActivity pay = payUnpaidOrder();
        // WeChat counts as not installed unless a test turns it on, so choosing it only toasts.
        tap(pay, R.id.cktext_wechat);
        tap(pay, R.id.btn_payment_submit);
        toast("您的手机尚未安装微信或是微信版本过低");

        tap(pay, R.id.cktext_alipay);
        tap(pay, R.id.btn_payment_submit);
        // Alipay with no result status set leaves the pay screen open, order 3 at 10 and course
        // 104 unbought, and sends no payment.php request.
        alipayAnswered();
        assertFalse(pay.isFinishing());
        assertEquals(10, orderStatus("3"));
        assertFalse(bought("1", "104"));
        assertTrue(server.requests().stream().noneMatch(r -> r.contains("payment.php")));

        // With the status set to "9000" the same button pays: the screen finishes with RESULT_OK,
        // order 3 moves to 30 and course 104 is bought.
        PayTask.setResultStatusForTest("9000");
        tap(pay, R.id.btn_payment_submit);
        toast("支付成功！");
        assertTrue(pay.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pay).getResultCode());
        assertEquals(30, orderStatus("3"));
        assertTrue(bought("1", "104"));
    }

    @Test
    public void aWeChatResultIsCheckedWithTheServer() {
        WXPayEntryActivity pay = payUnpaidOrder();
        WXAPIFactory.setWXAppInstalledForTest(true);
        tap(pay, R.id.cktext_wechat);
        tap(pay, R.id.btn_payment_submit);
        // WeChat is turned on so the prepay request is sent; the test waits for it before going
        // on.
        waitUntil("the prepay", () -> server.requests().stream().anyMatch(r -> r.contains("getWxprePaysn")));
        PayResp resp = new PayResp();
        resp.errCode = 0;
        // The errCode 0 response is queued, then the pay screen is stopped and handed a new
        // intent, through which it reads that response.
        WXAPIFactory.setNextRespForTest(resp);
        controller(pay).pause().stop();
        controller(pay).newIntent(new Intent()).restart().resume();
        toast("支付成功");
        // No notice of a payment reached the server from WeChat, so the order stays unpaid.
        toast("失败");
        // The client checks with payment.php, and the refusal leaves order 3 unpaid and the screen
        // open.
        assertTrue(server.requests().contains("POST /mallapi/post/payment.php"));
        assertEquals(10, orderStatus("3"));
        assertFalse(pay.isFinishing());
    }

    @Test
    public void onlyAnUnpaidOrderIsCancelledAndOnlyAPaidOneFinishes() {
        OrderManageActivity orders = myOrders("xiaoming", "123456");
        View unpaid = tab(orders, 0);
        assertTrue(texts(unpaid).containsAll(List.of("PWD201703013", "高一语文：古诗词鉴赏", "￥0.40", "待付款", "取消订单")));
        assertTrue(texts(tab(orders, 2)).containsAll(List.of("初二物理：光的折射", "已取消")));
        tap(view(unpaid, "取消订单"));
        toast("订单已取消");
        // Cancelling empties the unpaid tab and sets order 3 to status 0.
        waitUntil("the tab empties", () -> shows(orders, "暂无订单，点击刷新"));
        assertEquals(0, orderStatus("3"));

        ErrorHandler error = new ErrorHandler();
        String xiaoming = Global.getInstance().getToken();
        // The same rules are checked on the parser directly: finishing cancelled order 3,
        // cancelling paid order 1 as xiaoming and then as lili each end with a nonzero error code,
        // and neither status changes.
        Parser.finishCourse(xiaoming, "3", error);
        assertNotEquals(0, error.getCode());
        Parser.cancelOrder(xiaoming, "1", "", error);
        assertNotEquals(0, error.getCode());
        Parser.cancelOrder(signIn("lili", "abc123").mToken, "1", "", error);
        assertNotEquals(0, error.getCode());
        assertEquals(30, orderStatus("1"));
        assertEquals(0, orderStatus("3"));
    }

    @Test
    public void aPaidOrderIsFinishedAndItsDetailShowsEveryStep() {
        OrderManageActivity orders = myOrders("lili", "abc123");
        assertTrue(texts(tab(orders, 1)).containsAll(List.of("初一英语：一般现在时", "已付款", "结束课程")));
        tap(view(tab(orders, 1), "结束课程"));
        toast("已确认结课");
        // Finishing relabels lili's paid order "已结课" and removes its finish button.
        waitUntil("the order shows finished", () -> texts(tab(orders, 1)).contains("已结课"));
        assertNull(view(tab(orders, 1), "结束课程"));
        tap(view(tab(orders, 1), "查看"));
        OrderDetailActivity detail = next(orders, OrderDetailActivity.class);
        waitUntil("the detail shows", () -> shows(detail, "问道实验学校"));
        // The finish time is whatever the server stored at finishing, so it is read back from the
        // record, while the pay time is fixed.
        String finished = record("orders", "order_id", "1").get("finish_time").getAsString();
        assertEquals(finished, ((TextView) detail.findViewById(R.id.tv_finish_time)).getText().toString());
        assertEquals("2016-10-12 20:00:00", ((TextView) detail.findViewById(R.id.tv_pay_time)).getText().toString());
        // The operation list has one line per step, each by lili: submitted, paid, confirmed
        // finished.
        assertEquals(List.of("lili 2016-10-12 19:50:00 提交订单", "lili 2016-10-12 20:00:00 付款成功",
                "lili " + finished + " 确认完成"), texts(detail.findViewById(R.id.layout_operation_list)));
    }

    @Test
    public void aSharedLinkOpensTheCourseAndAPromotionLeadsToItsOrder() {
        // With p=share the link opens course 103's detail and the link screen finishes itself.
        SchemeCenterActivity shared = link("type=1&id=103&p=share");
        Intent course = started(shared);
        assertEquals(CourseDetailActivity.class.getName(), course.getComponent().getClassName());
        assertEquals("103", course.getStringExtra("course_id"));
        assertTrue(shared.isFinishing());

        // READ_PHONE_STATE is granted before the promotion link opens; the promotions screen then
        // starts the sign-in.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        PromotionsActivity promotion = next(link("type=1&id=103&p=2"), PromotionsActivity.class);
        Intent signingIn = started(promotion);
        shadowOf(promotion).receiveResult(signingIn, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(promotion).peekNextStartedActivity());  // a cancelled sign-in is not asked again
        // Signing in through the login screen and passing its result back makes the promotion open
        // the order screen at the promotion price of 0.20 yuan.
        LoginActivity login = launch(signingIn);
        ((EditText) login.findViewById(R.id.edittext_username)).setText("xiaoming");
        ((EditText) login.findViewById(R.id.edittext_password)).setText("123456");
        tap(login, R.id.tv_login);
        waitUntil("the login closes", login::isFinishing);
        shadowOf(promotion).receiveResult(signingIn, shadowOf(login).getResultCode(), null);
        OrderSubmitActivity submit = next(promotion, OrderSubmitActivity.class);
        waitUntil("the goods show", () -> shows(submit, "初二物理：光的折射", "￥0.20"));

        // With the server stopped the promotion cannot load and toasts a request to retry.
        server.stop();
        next(link("type=1&id=103&p=2"), PromotionsActivity.class);
        toast("请重试");
    }
}
