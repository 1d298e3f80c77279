// Commerce endpoints of the stand-in mall server: orders and their payment (post/order.php,
// order.php, post/payment.php, post/confirm.php), the points mall's vouchers and gifts
// (pointsShop.php), the member's points, balance and vouchers (mydata.php) and VIP (vipor.php,
// post/vipor.php).
//
// Amounts go out in the unit each screen reads: course prices, order totals and VIP order prices
// in fen (the screens divide them by 100), except the unpaid list's total_fee, which its screen
// shows as yuan; voucher values and limits in whole yuan; VIP plan prices as yuan text.
//
// Seed sections of this area:
//   "orders" {order_id, order_no, pay_sn, member_id, cour_id, price (fen), voucher_id, total_fee (fen),
//     status 10 unpaid | 30 paid | 40 finished | 0 cancelled, pay_channel, order_time, pay_time,
//     finish_time (sent as bought_time, the detail's finish time), operations [{name, time,
//     operation}]} (one course per order and pay_sn);
//   "voucher_templates" {id, producer_id, title, price, limit (yuan), points, stock, code ("" none),
//     start_time, end_time (yyyy-MM-dd)}; "vouchers" {id, member_id, template_id, status 1 unused |
//     2 used, order_id}: an unused one past its template's end counts as expired (3);
//   "points_history" {member_id, value, time, operate, detail}: every gain and spend of a member's
//     "member_points"; "points_mall" {pix} (the mall's banner under files/ad/);
//   "gifts" {id, name, cour_id, pix_id, price (fen), points, stock, code, pdesc, start_time, end_time
//     ("" never ends)}; "gift_exchanges" {member_id, gift_id, time};
//   "vip_plans" {id, description, price (yuan text), validDate (days), rate}; "vip_orders" {sn,
//     member_id, plan_id, price (fen), paid, time}; a member's VIP lasts to "vip_end" (yyyy-MM-dd) on
//     the user.
// A paid order or an exchanged gift gives the member the course in "my_courses" (see CourseApi).
//
// Payment: the Alipay answer the app forwards after the SDK reported paid (pay_result with result
// 0, returnPay with pay_type "aplipay" as the app spells it) marks the order paid. WeChat's own
// notice of a payment never reaches this server (its stand-in has no server side), so
// wxpay_result and a WeChat returnPay only report the order as it stands.
package com.norsanix.mallserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import static com.norsanix.mallserver.MallServer.memberId;
import static com.norsanix.mallserver.MallServer.ofMember;
import static com.norsanix.mallserver.MallServer.str;

final class CommerceApi {

    private static final int UNPAID = 10;
    private static final int PAID = 30;
    private static final int FINISHED = 40;
    private static final int CANCELLED = 0;

    private CommerceApi() {
    }

    static void register(MallServer server) {
        server.register("vipor", "getVipValidTime", r -> vipValidTime(server, r));
        server.register("vipor", "getType", r -> vipPlans(server));
        server.register("post/vipor", "createSN", r -> vipOrder(server, r));
        server.register("post/vipor", "returnPay", r -> vipPaid(server, r));
        server.register("post/order", "pre_commit", r -> preCommit(server, r));
        server.register("post/order", "add_order", r -> addOrder(server, r));
        server.register("post/order", "cancel_order", r -> cancelOrder(server, r));
        server.register("post/confirm", "confirm_order", r -> confirmOrder(server, r));
        server.register("post/payment", "pay_result", r -> payResult(server, r));
        server.register("post/payment", "wxpay_result", r -> wxpayResult(server, r));
        server.register("order", "getWxprePaysn", r -> wxPrepay(server, r));
        server.register("order", "wait_payment", r -> unpaidOrders(server, r));
        server.register("order", "have_payment", r -> orders(server, r, CommerceApi::isPaid));
        server.register("order", "cancel_payment", r -> orders(server, r, o -> status(o) == CANCELLED));
        server.register("order", "my_order_details", r -> orderDetails(server, r));
        server.register("pointsShop", "index", r -> voucherMall(server, r));
        server.register("pointsShop", "vreceive", r -> receiveVoucher(server, r));
        server.register("pointsShop", "points", r -> giftMall(server, r));
        server.register("pointsShop", "pdetail", r -> giftDetail(server, r));
        server.register("pointsShop", "pexchange", r -> exchangeGift(server, r));
        server.register("mydata", "my_balance_check", r -> balance(server, r));
        server.register("mydata", "my_points_history", r -> pointsHistory(server, r));
        server.register("mydata", "my_voucher", r -> myVouchers(server, r));
    }

    // ---- state helpers ----

    private static int num(JsonObject o, String field) {
        return o.get(field).getAsInt();
    }

    private static int status(JsonObject order) {
        return num(order, "status");
    }

    private static long seconds(String date) {
        return date.isEmpty() ? 0 : LocalDate.parse(date).atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
    }

    private static boolean ended(String endDate) {
        return !endDate.isEmpty() && LocalDate.parse(endDate).isBefore(LocalDate.now());
    }

    private static JsonObject reply(String key, JsonElement value) {
        JsonObject reply = MallServer.ok();
        reply.add(key, value);
        return reply;
    }

    private static int points(JsonObject user) {
        return Integer.parseInt(str(user, "member_points"));
    }

    /** Adds value (negative for a spend) to the member's points and logs it. */
    private static void changePoints(MallServer server, JsonObject user, int value, String operate, String detail) {
        user.addProperty("member_points", String.valueOf(points(user) + value));
        JsonObject log = new JsonObject();
        log.addProperty("member_id", memberId(user));
        log.addProperty("value", value);
        log.addProperty("time", MallServer.now());
        log.addProperty("operate", operate);
        log.addProperty("detail", detail);
        server.list("points_history").add(log);
    }

    private static boolean bought(MallServer server, JsonObject user, String courseId) {
        JsonObject entry = CourseApi.myCourse(server, user, courseId);
        return entry != null && entry.get("bought").getAsBoolean();
    }

    /** The course becomes the member's, bought. */
    private static void giveCourse(MallServer server, JsonObject user, String courseId) {
        JsonObject entry = CourseApi.myCourse(server, user, courseId);
        if (entry == null) {
            entry = CourseApi.addMyCourse(server, user, courseId);
        }
        entry.addProperty("bought", true);
    }

    /** A school as the app reads it, without fans. */
    private static JsonObject producer(MallServer server, String id) {
        return BrowseApi.school(server.find("producers", "id", id), 0, null);
    }

    // ---- vouchers ----

    private static JsonObject template(MallServer server, String id) {
        return server.find("voucher_templates", "id", id);
    }

    /** 1 unused, 2 used, 3 expired (unused past its template's end). */
    private static int voucherStatus(MallServer server, JsonObject voucher) {
        int status = num(voucher, "status");
        return status == 1 && ended(str(template(server, str(voucher, "template_id")), "end_time")) ? 3 : status;
    }

    /** The member's unused vouchers that the course's school takes at its price. */
    private static List<JsonObject> usableVouchers(MallServer server, JsonObject user, JsonObject course) {
        return server.where("vouchers", ofMember(memberId(user)).and(v -> {
            JsonObject t = template(server, str(v, "template_id"));
            return voucherStatus(server, v) == 1
                    && str(t, "producer_id").equals(str(course, "producer_id"))
                    && num(course, "price1") >= num(t, "limit") * 100;
        }));
    }

    /** The member has received a voucher of the template. */
    private static boolean received(MallServer server, JsonObject user, JsonObject template) {
        return server.first("vouchers", ofMember(memberId(user))
                .and(v -> str(v, "template_id").equals(str(template, "id")))) != null;
    }

    // ---- orders ----

    /** Why the member may not order the course (a reply), or null when the member may. */
    private static JsonObject refusal(MallServer server, JsonObject user, JsonObject course) {
        if (user == null) {
            return MallServer.notSignedIn();
        }
        if (course == null) {
            return CourseApi.noCourse();
        }
        if (bought(server, user, str(course, "id"))) {
            return MallServer.reply(805, "您已购买过该课程");
        }
        return null;
    }

    /** post/order.php pre_commit (user, id, p_id): the goods, and the member's usable vouchers for them. */
    private static JsonObject preCommit(MallServer server, MallServer.Request request) {
        JsonObject user = server.user(request);
        JsonObject course = server.find("courses", "id", request.param("id"));
        JsonObject refused = refusal(server, user, course);
        if (refused != null) {
            return refused;
        }
        List<JsonObject> lessons = CourseApi.lessons(server, str(course, "id"));
        int questions = 0;
        for (JsonObject l : lessons) {
            questions += num(l, "questions");
        }
        JsonObject goods = new JsonObject();
        goods.addProperty("coursecount", String.valueOf(lessons.size()));
        goods.addProperty("is_question", questions > 0 ? "1" : "0");
        goods.addProperty("curriculum_questioncount", questions);
        goods.addProperty("tearcher", str(course, "teacher"));
        goods.addProperty("g_name", str(course, "name"));
        goods.addProperty("finshed_time", String.valueOf(seconds(str(course, "finish_time"))));
        goods.addProperty("g_price", num(course, "price1"));
        goods.addProperty("cour_id", str(course, "id"));
        goods.addProperty("s_id", str(course, "id"));
        goods.addProperty("g_img", str(course, "pix_id"));
        JsonArray vouchers = new JsonArray();
        for (JsonObject v : usableVouchers(server, user, course)) {
            JsonObject t = template(server, str(v, "template_id"));
            JsonObject item = new JsonObject();
            item.addProperty("v_id", str(v, "id"));
            item.addProperty("v_t_id", str(t, "id"));
            item.addProperty("s_id", str(course, "id"));
            item.addProperty("v_price", str(t, "price"));
            item.addProperty("tdesc", str(t, "title"));
            item.addProperty("is_expired", 0);
            vouchers.add(item);
        }
        JsonObject reply = reply("goods", goods);
        reply.addProperty("ifexist_voucher", vouchers.size() > 0 ? 1 : 0);
        reply.add("voucher_list", vouchers);
        return reply;
    }

    private static void log(JsonObject order, JsonObject user, String operation) {
        JsonObject op = new JsonObject();
        op.addProperty("name", str(user, "member_name"));
        op.addProperty("time", MallServer.now());
        op.addProperty("operation", operation);
        order.getAsJsonArray("operations").add(op);
    }

    /**
     * post/order.php add_order (user, cour_id, pay_message, order_from, if_voucher, voucher
     * "templateId|courseId|value", p_id): an unpaid order for the course, less the voucher, which
     * is then used.
     */
    private static JsonObject addOrder(MallServer server, MallServer.Request request) {
        JsonObject user = server.user(request);
        JsonObject course = server.find("courses", "id", request.param("cour_id"));
        JsonObject refused = refusal(server, user, course);
        if (refused != null) {
            return refused;
        }
        JsonObject voucher = null;
        if (request.intParam("if_voucher", 0) == 1) {
            String templateId = request.param("voucher").split("\\|")[0];
            for (JsonObject v : usableVouchers(server, user, course)) {
                voucher = str(v, "template_id").equals(templateId) ? v : voucher;
            }
            if (voucher == null) {
                return MallServer.reply(1, "代金券不可用");
            }
        }
        int price = num(course, "price1");
        int off = voucher == null ? 0 : num(template(server, str(voucher, "template_id")), "price") * 100;
        String id = server.nextId("orders", "order_id");
        JsonObject order = new JsonObject();
        order.addProperty("order_id", id);
        order.addProperty("order_no", "WD" + LocalDate.now().toString().replace("-", "") + id);
        order.addProperty("pay_sn", "P" + order.get("order_no").getAsString());
        order.addProperty("member_id", memberId(user));
        order.addProperty("cour_id", str(course, "id"));
        order.addProperty("price", price);
        order.addProperty("voucher_id", str(voucher, "id"));
        order.addProperty("total_fee", Math.max(0, price - off));
        order.addProperty("status", UNPAID);
        order.addProperty("pay_channel", "");
        order.addProperty("order_time", MallServer.now());
        order.addProperty("pay_time", "");
        order.addProperty("finish_time", "");
        order.add("operations", new JsonArray());
        log(order, user, "提交订单");
        server.list("orders").add(order);
        if (voucher != null) {
            voucher.addProperty("status", 2);
            voucher.addProperty("order_id", id);
        }
        JsonObject reply = MallServer.ok();
        reply.add("pay_sn", order.get("pay_sn"));
        reply.add("total_fee", order.get("total_fee"));
        return reply;
    }

    private static JsonObject myOrder(MallServer server, JsonObject user, String field, String value) {
        return server.first("orders", ofMember(memberId(user)).and(o -> str(o, field).equals(value)));
    }

    /** post/order.php cancel_order (user, order_id, extend_message): only an unpaid order; its voucher comes back. */
    private static JsonObject cancelOrder(MallServer server, MallServer.Request request) {
        JsonObject user = server.user(request);
        JsonObject order = myOrder(server, user, "order_id", request.param("order_id"));
        if (user == null) {
            return MallServer.notSignedIn();
        }
        if (order == null || status(order) != UNPAID) {
            return MallServer.reply(1, "只能取消未付款的订单");
        }
        order.addProperty("status", CANCELLED);
        log(order, user, "取消订单");
        JsonObject voucher = server.find("vouchers", "id", str(order, "voucher_id"));
        if (voucher != null) {
            voucher.addProperty("status", 1);
            voucher.addProperty("order_id", "");
        }
        return MallServer.ok();
    }

    /** post/confirm.php confirm_order (user, order_id): a paid order is finished. */
    private static JsonObject confirmOrder(MallServer server, MallServer.Request request) {
        JsonObject user = server.user(request);
        JsonObject order = myOrder(server, user, "order_id", request.param("order_id"));
        if (user == null) {
            return MallServer.notSignedIn();
        }
        if (order == null || status(order) != PAID) {
            return MallServer.reply(1, "只能确认已付款的订单");
        }
        order.addProperty("status", FINISHED);
        order.addProperty("finish_time", MallServer.now());
        log(order, user, "确认完成");
        return MallServer.ok();
    }

    private static boolean isPaid(JsonObject order) {
        return status(order) == PAID || status(order) == FINISHED;
    }

    /** The frame of a payment's reply: not signed in, no such order, or success. */
    private static JsonObject paymentReply(JsonObject user, JsonObject order) {
        return user == null ? MallServer.notSignedIn() : order == null ? MallServer.reply(1, "订单不存在") : MallServer.ok();
    }

    /** post/payment.php pay_result (user, pay_sn, trade_no, result): result 0 pays the order; checkstatus 0 paid, 1 not. */
    private static JsonObject payResult(MallServer server, MallServer.Request request) {
        JsonObject user = server.user(request);
        JsonObject order = myOrder(server, user, "pay_sn", request.param("pay_sn"));
        JsonObject reply = paymentReply(user, order);
        if (order != null && status(order) == UNPAID && "0".equals(request.param("result"))) {
            order.addProperty("status", PAID);
            order.addProperty("pay_time", MallServer.now());
            order.addProperty("pay_channel", "支付宝");
            log(order, user, "付款成功");
            giveCourse(server, user, str(order, "cour_id"));
        }
        reply.addProperty("checkstatus", order != null && isPaid(order) ? 0 : 1);
        return reply;
    }

    /** post/payment.php wxpay_result (user, trade_no, no_type): the order's state only. */
    private static JsonObject wxpayResult(MallServer server, MallServer.Request request) {
        JsonObject user = server.user(request);
        JsonObject order = myOrder(server, user, "pay_sn", request.param("trade_no"));
        JsonObject reply = paymentReply(user, order);
        reply.addProperty("checkstatus", order != null && isPaid(order) ? 0 : 1);
        return reply;
    }

    /** order.php getWxprePaysn (user, pay_sn, product_type curriculum|vip): the WeChat prepay request for an unpaid order. */
    private static JsonObject wxPrepay(MallServer server, MallServer.Request request) {
        JsonObject user = server.user(request);
        if (user == null) {
            return MallServer.notSignedIn();
        }
        String sn = request.param("pay_sn");
        boolean unpaid;
        if ("vip".equals(request.param("product_type"))) {
            JsonObject order = myVipOrder(server, user, sn);
            unpaid = order != null && !order.get("paid").getAsBoolean();
        } else {
            JsonObject order = myOrder(server, user, "pay_sn", sn);
            unpaid = order != null && status(order) == UNPAID;
        }
        if (!unpaid) {
            return MallServer.reply(1, "订单不存在或已支付");
        }
        // No merchant account is configured, so the ids and the sign stay empty.
        JsonObject data = new JsonObject();
        data.addProperty("appid", "");
        data.addProperty("partnerid", "");
        data.addProperty("prepayid", "wx" + sn);
        data.addProperty("noncestr", Long.toHexString(System.nanoTime()));
        data.addProperty("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        data.addProperty("package", "Sign=WXPay");
        data.addProperty("sign", "");
        return reply("data", data);
    }

    private static JsonObject orderJson(MallServer server, JsonObject order) {
        JsonObject course = server.find("courses", "id", str(order, "cour_id"));
        JsonObject c = CourseApi.courseInfo(server, course, "id", "name", "small_pix_id", "pix_id", "status", "fans_count",
                "valid_time");
        c.add("price", order.get("price"));
        c.addProperty("isrefund", 0);
        c.addProperty("iscomplain", 0);
        JsonArray courses = new JsonArray();
        courses.add(c);
        JsonObject o = new JsonObject();
        o.add("order_id", order.get("order_id"));
        o.add("order_no", order.get("order_no"));
        o.addProperty("is_new", 0);
        o.add("pay_channel", order.get("pay_channel"));
        o.add("cour_list", courses);
        o.add("pay_time", order.get("pay_time"));
        o.add("order_time", order.get("order_time"));
        o.add("bought_time", order.get("finish_time"));
        o.add("status", order.get("status"));
        o.addProperty("isfinish", status(order) == FINISHED ? 1 : 0);
        o.add("payment_number", order.get("pay_sn"));
        return o;
    }

    private static List<JsonObject> myOrders(MallServer server, JsonObject user, Predicate<JsonObject> test) {
        List<JsonObject> list = server.where("orders", ofMember(memberId(user)).and(test));
        Collections.reverse(list);
        return list;
    }

    /** order.php wait_payment (user, page, page_count): unpaid orders by payment, total_fee in yuan. */
    private static JsonObject unpaidOrders(MallServer server, MallServer.Request request) {
        JsonObject user = server.user(request);
        if (user == null) {
            return MallServer.notSignedIn();
        }
        JsonArray list = new JsonArray();
        for (JsonObject order : MallServer.page(myOrders(server, user, o -> status(o) == UNPAID), request)) {
            JsonObject payment = new JsonObject();
            payment.add("pay_sn", order.get("pay_sn"));
            payment.addProperty("total_fee", num(order, "total_fee") / 100.0);
            JsonArray orders = new JsonArray();
            orders.add(orderJson(server, order));
            payment.add("orderlist", orders);
            list.add(payment);
        }
        return reply("order_list", list);
    }

    /** order.php have_payment | cancel_payment (user, page, page_count). */
    private static JsonObject orders(MallServer server, MallServer.Request request, Predicate<JsonObject> test) {
        JsonObject user = server.user(request);
        if (user == null) {
            return MallServer.notSignedIn();
        }
        JsonArray list = new JsonArray();
        for (JsonObject order : MallServer.page(myOrders(server, user, test), request)) {
            list.add(orderJson(server, order));
        }
        return reply("order_list", list);
    }

    /** order.php my_order_details (user, order_id): the order, its school and the operations logged on it. */
    private static JsonObject orderDetails(MallServer server, MallServer.Request request) {
        JsonObject user = server.user(request);
        JsonObject order = myOrder(server, user, "order_id", request.param("order_id"));
        if (user == null) {
            return MallServer.notSignedIn();
        }
        if (order == null) {
            return MallServer.reply(1, "订单不存在");
        }
        JsonObject details = new JsonObject();
        details.add("order", orderJson(server, order));
        details.add("producer", producer(server, str(server.find("courses", "id", str(order, "cour_id")), "producer_id")));
        details.add("operations", order.get("operations"));
        return reply("order_details", details);
    }

    // ---- points mall ----

    /** pointsShop.php index (user, page, page_count): the banner and the vouchers on offer. */
    private static JsonObject voucherMall(MallServer server, MallServer.Request request) {
        JsonObject user = server.user(request);
        JsonArray list = new JsonArray();
        List<JsonObject> open = server.where("voucher_templates", t -> !ended(str(t, "end_time")));
        for (JsonObject t : MallServer.page(open, request)) {
            JsonObject v = new JsonObject();
            v.add("v_id", t.get("id"));
            v.add("v_title", t.get("title"));
            v.add("start_time", t.get("start_time"));
            v.add("end_time", t.get("end_time"));
            JsonObject producer = producer(server, str(t, "producer_id"));
            v.add("producer", producer);
            v.add("store_name", producer.get("name"));
            v.addProperty("requre_points", str(t, "points"));
            v.addProperty("is_exchange", user != null && received(server, user, t) ? 1 : 0);
            v.add("t_limit", t.get("limit"));
            v.add("t_price", t.get("price"));
            v.addProperty("isCode", str(t, "code").isEmpty() ? 0 : 1);
            v.add("shengyu", t.get("stock"));
            v.addProperty("is_expire", LocalDate.parse(str(t, "end_time")).isBefore(LocalDate.now().plusDays(7)) ? 1 : 0);
            list.add(v);
        }
        JsonObject data = new JsonObject();
        data.addProperty("pix", str(server.state().getAsJsonObject("points_mall"), "pix"));
        data.add("voucherlist", list);
        return reply("data", data);
    }

    /** The frame of an exchange's reply: code, msg and data (cost, points now, and where to use it). */
    private static JsonObject exchangeReply(int code, String msg, int cost, JsonObject user, String nowKey,
            String idKey, String id) {
        JsonObject reply = MallServer.reply(code, msg);
        JsonObject data = new JsonObject();
        data.addProperty("cost_points", cost);
        data.addProperty(nowKey, user == null ? 0 : points(user));
        data.addProperty(idKey, id);
        reply.add("data", data);
        return reply;
    }

    /**
     * pointsShop.php vreceive (user, vid, vcode): checks the code, the stock and the member's
     * points, then spends the points on the voucher. 502 is too few points.
     */
    private static JsonObject receiveVoucher(MallServer server, MallServer.Request request) {
        JsonObject user = server.user(request);
        JsonObject t = template(server, request.param("vid"));
        if (user == null) {
            return exchangeReply(3, "登录已失效，请重新登录", 0, null, "now_points", "store_id", "");
        }
        if (t == null || ended(str(t, "end_time"))) {
            return exchangeReply(1, "代金券不存在或已过期", 0, user, "now_points", "store_id", "");
        }
        int cost = num(t, "points");
        String school = str(t, "producer_id");
        String failure = !str(t, "code").isEmpty() && !str(t, "code").equals(request.param("vcode")) ? "兑换码错误"
                : received(server, user, t) ? "您已领取过该代金券" : num(t, "stock") <= 0 ? "代金券已兑换完" : null;
        if (failure != null) {
            return exchangeReply(1, failure, cost, user, "now_points", "store_id", school);
        }
        if (points(user) < cost) {
            return exchangeReply(502, "积分不足", cost, user, "now_points", "store_id", school);
        }
        t.addProperty("stock", num(t, "stock") - 1);
        JsonObject voucher = new JsonObject();
        voucher.addProperty("id", server.nextId("vouchers", "id"));
        voucher.addProperty("member_id", memberId(user));
        voucher.add("template_id", t.get("id"));
        voucher.addProperty("status", 1);
        voucher.addProperty("order_id", "");
        server.list("vouchers").add(voucher);
        changePoints(server, user, -cost, "兑换代金券", str(t, "title"));
        return exchangeReply(0, "领取成功", cost, user, "now_points", "store_id", school);
    }

    /** 0 can be exchanged, 1 exchanged by this member, 2 none left, 3 not started, 4 ended. */
    private static int giftState(MallServer server, JsonObject gift, JsonObject user) {
        if (user != null && server.first("gift_exchanges",
                ofMember(memberId(user)).and(e -> str(e, "gift_id").equals(str(gift, "id")))) != null) {
            return 1;
        }
        return num(gift, "stock") <= 0 ? 2 : LocalDate.parse(str(gift, "start_time")).isAfter(LocalDate.now()) ? 3
                : ended(str(gift, "end_time")) ? 4 : 0;
    }

    /** pointsShop.php points (user, page, page_count): the gifts. */
    private static JsonObject giftMall(MallServer server, MallServer.Request request) {
        JsonObject user = server.user(request);
        JsonArray list = new JsonArray();
        for (JsonObject g : MallServer.page(server.where("gifts", g -> true), request)) {
            String end = str(g, "end_time");
            JsonObject item = new JsonObject();
            for (String field : new String[] {"id", "name", "cour_id", "pix_id", "price", "points"}) {
                item.add(field, g.get(field));
            }
            item.addProperty("starttime", seconds(str(g, "start_time")));
            item.addProperty("endtime", seconds(end));
            item.addProperty("is_normal", giftState(server, g, user));
            item.addProperty("is_expire", end.isEmpty() ? 0 : ended(end) ? 3
                    : LocalDate.parse(end).isBefore(LocalDate.now().plusDays(7)) ? 1 : 2);
            list.add(item);
        }
        JsonObject data = new JsonObject();
        data.add("pointslist", list);
        return reply("data", data);
    }

    /** pointsShop.php pdetail (pgid): one gift, with the time left until it opens. */
    private static JsonObject giftDetail(MallServer server, MallServer.Request request) {
        JsonObject g = server.find("gifts", "id", request.param("pgid"));
        if (g == null) {
            return MallServer.reply(1, "礼品不存在");
        }
        JsonObject info = new JsonObject();
        for (String field : new String[] {"id", "name", "cour_id", "pix_id", "price", "pdesc"}) {
            info.add(field, g.get(field));
        }
        info.addProperty("requre_points", str(g, "points"));
        info.addProperty("pg_code", str(g, "code"));
        info.addProperty("shengyu", str(g, "stock"));
        info.addProperty("ex_state", String.valueOf(giftState(server, g, null)));
        long left = Math.max(0, seconds(str(g, "start_time")) - System.currentTimeMillis() / 1000);
        JsonObject diff = new JsonObject();
        diff.addProperty("diff_day", left / 86400);
        diff.addProperty("diff_hour", left % 86400 / 3600);
        diff.addProperty("diff_mins", left % 3600 / 60);
        diff.addProperty("diff_secs", left % 60);
        info.add("timediff", diff);
        JsonObject data = new JsonObject();
        data.add("pgoodsinfo", info);
        return reply("data", data);
    }

    /** pointsShop.php pexchange (user, pid): points for the gift, whose course the member then has. 502 is too few points. */
    private static JsonObject exchangeGift(MallServer server, MallServer.Request request) {
        JsonObject user = server.user(request);
        JsonObject g = server.find("gifts", "id", request.param("pid"));
        if (user == null) {
            return exchangeReply(3, "登录已失效，请重新登录", 0, null, "now_point", "goods_id", "");
        }
        if (g == null) {
            return exchangeReply(1, "礼品不存在", 0, user, "now_point", "goods_id", "");
        }
        int cost = num(g, "points");
        String course = str(g, "cour_id");
        String[] failures = {null, "您已兑换过该礼品", "礼品已兑换完", "兑换尚未开始", "兑换已结束"};
        String failure = failures[giftState(server, g, user)];
        if (failure != null) {
            return exchangeReply(1, failure, cost, user, "now_point", "goods_id", course);
        }
        if (points(user) < cost) {
            return exchangeReply(502, "积分不足", cost, user, "now_point", "goods_id", course);
        }
        g.addProperty("stock", num(g, "stock") - 1);
        JsonObject exchange = new JsonObject();
        exchange.addProperty("member_id", memberId(user));
        exchange.add("gift_id", g.get("id"));
        exchange.addProperty("time", MallServer.now());
        server.list("gift_exchanges").add(exchange);
        changePoints(server, user, -cost, "兑换礼品", str(g, "name"));
        giveCourse(server, user, course);
        return exchangeReply(0, "兑换成功", cost, user, "now_point", "goods_id", course);
    }

    // ---- my data ----

    /** mydata.php my_balance_check (user): points and the available balance (yuan). */
    private static JsonObject balance(MallServer server, MallServer.Request request) {
        JsonObject user = server.user(request);
        if (user == null) {
            return MallServer.notSignedIn();
        }
        JsonObject reply = MallServer.ok();
        reply.addProperty("points", points(user));
        reply.addProperty("balance", Float.parseFloat(str(user, "available_predeposit")));
        return reply;
    }

    /** mydata.php my_points_history (user): the points now and every gain and spend, newest first. */
    private static JsonObject pointsHistory(MallServer server, MallServer.Request request) {
        JsonObject user = server.user(request);
        if (user == null) {
            return MallServer.notSignedIn();
        }
        JsonArray list = new JsonArray();
        List<JsonObject> logs = server.where("points_history", ofMember(memberId(user)));
        Collections.reverse(logs);
        for (JsonObject l : logs) {
            JsonObject item = l.deepCopy();
            item.remove("member_id");
            list.add(item);
        }
        JsonObject history = new JsonObject();
        history.addProperty("points", points(user));
        history.add("history_list", list);
        return reply("history", history);
    }

    /** mydata.php my_voucher (user, status 1 unused | 2 used | 3 expired, page, page_count). */
    private static JsonObject myVouchers(MallServer server, MallServer.Request request) {
        JsonObject user = server.user(request);
        if (user == null) {
            return MallServer.notSignedIn();
        }
        int status = request.intParam("status", 1);
        JsonArray list = new JsonArray();
        List<JsonObject> vouchers = server.where("vouchers",
                ofMember(memberId(user)).and(v -> voucherStatus(server, v) == status));
        for (JsonObject v : MallServer.page(vouchers, request)) {
            JsonObject t = template(server, str(v, "template_id"));
            JsonObject producer = producer(server, str(t, "producer_id"));
            JsonObject item = new JsonObject();
            item.add("vid", v.get("id"));
            item.add("s_time", t.get("start_time"));
            item.add("e_time", t.get("end_time"));
            item.addProperty("price", str(t, "price"));
            item.addProperty("limit_price", str(t, "limit"));
            item.addProperty("vstatus", status);
            item.add("order_id", v.get("order_id"));
            item.add("store_id", producer.get("id"));
            item.add("store_name", producer.get("name"));
            item.add("v_customimg", producer.get("pix_id"));
            item.add("producer", producer);
            list.add(item);
        }
        return reply("voucher_list", list);
    }

    // ---- VIP ----

    /** vipor.php getVipValidTime (user): whether the member's VIP holds ("isLose"), its end and the days left. */
    private static JsonObject vipValidTime(MallServer server, MallServer.Request request) {
        JsonObject user = server.user(request);
        if (user == null) {
            return MallServer.notSignedIn();
        }
        String end = str(user, "vip_end");
        long days = end.isEmpty() ? -1 : ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(end));
        JsonObject data = new JsonObject();
        data.addProperty("isLose", days >= 0);
        data.addProperty("validEndTime", end);
        data.addProperty("distanceCurrentDay", Math.max(0, days));
        return reply("data", data);
    }

    /** vipor.php getType: the plans on sale. */
    private static JsonObject vipPlans(MallServer server) {
        return reply("data", server.list("vip_plans").deepCopy());
    }

    private static JsonObject myVipOrder(MallServer server, JsonObject user, String sn) {
        return server.first("vip_orders", ofMember(memberId(user)).and(o -> str(o, "sn").equals(sn)));
    }

    /** post/vipor.php createSN (user, id): an unpaid VIP order for the plan; its price in fen. */
    private static JsonObject vipOrder(MallServer server, MallServer.Request request) {
        JsonObject user = server.user(request);
        JsonObject plan = server.find("vip_plans", "id", request.param("id"));
        if (user == null) {
            return MallServer.notSignedIn();
        }
        if (plan == null) {
            return MallServer.reply(1, "套餐不存在");
        }
        JsonObject order = new JsonObject();
        order.addProperty("sn", "V" + LocalDate.now().toString().replace("-", "") + server.nextId("vip_orders", "id"));
        order.addProperty("id", server.nextId("vip_orders", "id"));
        order.addProperty("member_id", memberId(user));
        order.add("plan_id", plan.get("id"));
        order.addProperty("price", new BigDecimal(str(plan, "price")).movePointRight(2).intValue());
        order.addProperty("paid", false);
        order.addProperty("time", MallServer.now());
        server.list("vip_orders").add(order);
        JsonObject data = new JsonObject();
        data.add("paySn", order.get("sn"));
        data.addProperty("price", str(order, "price"));
        return reply("data", data);
    }

    /**
     * post/vipor.php returnPay (user, pay_type, sn): "data" "true" when the order is paid. An
     * Alipay answer pays it and extends the member's VIP by the plan's days.
     */
    private static JsonObject vipPaid(MallServer server, MallServer.Request request) {
        JsonObject user = server.user(request);
        JsonObject order = myVipOrder(server, user, request.param("sn"));
        JsonObject reply = paymentReply(user, order);
        if (order != null && !order.get("paid").getAsBoolean() && "aplipay".equals(request.param("pay_type"))) {
            order.addProperty("paid", true);
            int days = num(server.find("vip_plans", "id", str(order, "plan_id")), "validDate");
            String end = str(user, "vip_end");
            LocalDate from = end.isEmpty() || ended(end) ? LocalDate.now() : LocalDate.parse(end);
            user.addProperty("vip_end", from.plusDays(days).toString());
        }
        reply.addProperty("data", order != null && order.get("paid").getAsBoolean() ? "true" : "false");
        return reply;
    }
}
