// Account endpoints of the stand-in mall server: signing in, registering, the forgotten password,
// logging out, the profile, email and password, feedback, system messages, the Me tab's badges,
// and the app update check (the VIP lookup made right after signing in is in CommerceApi).
package com.norsanix.mallserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.List;

import static com.norsanix.mallserver.MallServer.memberId;
import static com.norsanix.mallserver.MallServer.ofMember;
import static com.norsanix.mallserver.MallServer.str;

final class AccountApi {

    private AccountApi() {
    }

    static void register(MallServer server) {
        server.register("post/member", "member_sign_in", request -> signIn(server, request));
        server.register("post/member", "member_regist", request -> signUp(server, request));
        server.register("post/login", "change_pwd", request -> forgotPassword(server, request));
        server.register("post/login", "logoutOp", request -> logout(server, request));
        server.register("post/myinfo", "modify_all", request -> modifyAll(server, request));
        server.register("post/myinfo", "modify_email", request -> modifyEmail(server, request));
        server.register("post/myinfo", "modify_pwd", request -> modifyPassword(server, request));
        server.register("post/feedback", "feedback", request -> feedback(server, request));
        server.register("mydata", "view_messages", request -> messages(server, request));
        server.register("mydata", "my_data", request -> myData(server, request));
        server.register("more", "software", request -> software(server, request));
    }

    /** The member as the app reads it ("user_infor"): every field but the password. */
    private static JsonObject userInfo(JsonObject user) {
        JsonObject info = user.deepCopy();
        info.remove("password");
        return info;
    }

    private static boolean passwordIs(JsonObject user, String password) {
        return user.get("password").getAsString().equals(password);
    }

    /** user_infor and a new token, the reply to a sign-in or a registration. */
    private static JsonObject signedIn(MallServer server, JsonObject user) {
        JsonObject reply = MallServer.ok();
        reply.add("user_infor", userInfo(user));
        reply.addProperty("token", server.issueToken(user));
        return reply;
    }

    /**
     * post/member.php action=member_sign_in (username, pwd, device, device_mac, device_token):
     * checks the password and issues a token that later calls carry as "user".
     */
    private static JsonObject signIn(MallServer server, MallServer.Request request) {
        JsonObject user = server.find("users", "member_name", request.param("username"));
        if (user == null || !passwordIs(user, request.param("pwd"))) {
            return MallServer.reply(1, "用户名或密码错误");
        }
        return signedIn(server, user);
    }

    /** post/member.php action=member_regist (username, email, pwd, device, ...): a new member, signed in. */
    private static JsonObject signUp(MallServer server, MallServer.Request request) {
        if (server.find("users", "member_name", request.param("username")) != null) {
            return MallServer.reply(1, "该用户名已被注册");
        }
        JsonObject user = new JsonObject();
        user.addProperty("member_id", server.nextId("users", "member_id"));
        user.addProperty("member_name", request.param("username"));
        user.addProperty("password", request.param("pwd"));
        user.addProperty("member_email", request.param("email"));
        for (String field : new String[] {"member_truename", "member_birthday", "member_phone", "member_qq", "member_ww"}) {
            user.addProperty(field, "");
        }
        user.addProperty("member_sex", "0");
        user.addProperty("member_points", "0");
        user.addProperty("available_predeposit", "0.00");
        user.addProperty("freeze_predeposit", "0.00");
        user.addProperty("member_time", MallServer.now());
        server.list("users").add(user);
        return signedIn(server, user);
    }

    /**
     * post/login.php action=change_pwd (username, email): when the email is the account's, a mail
     * with a link to reset the password goes to the server's outbox ("mails").
     */
    private static JsonObject forgotPassword(MallServer server, MallServer.Request request) {
        JsonObject user = server.find("users", "member_name", request.param("username"));
        if (user == null) {
            return MallServer.reply(1, "用户名不存在");
        }
        String email = user.get("member_email").getAsString();
        if (!email.equalsIgnoreCase(request.param("email"))) {
            return MallServer.reply(1, "邮箱与账号不匹配");
        }
        JsonObject mail = new JsonObject();
        mail.addProperty("to", email);
        mail.addProperty("member_id", user.get("member_id").getAsString());
        mail.addProperty("subject", "重置密码");
        mail.addProperty("send_time", MallServer.now());
        server.list("mails").add(mail);
        return MallServer.reply(0, "，重置密码的邮件已发送至" + email);
    }

    /** post/login.php action=logoutOp (token): the token is ended. */
    private static JsonObject logout(MallServer server, MallServer.Request request) {
        if (server.state().getAsJsonObject("sessions").remove(request.param("token")) == null) {
            return MallServer.notSignedIn();
        }
        return MallServer.ok();
    }

    /** post/myinfo.php action=modify_all (user, mobile, sex, birthday, address, qq, weixin). */
    private static JsonObject modifyAll(MallServer server, MallServer.Request request) {
        JsonObject user = server.user(request);
        if (user == null) {
            return MallServer.notSignedIn();
        }
        user.addProperty("member_phone", request.param("mobile"));
        user.addProperty("member_sex", request.param("sex"));
        user.addProperty("member_birthday", request.param("birthday"));
        user.addProperty("member_qq", request.param("qq"));
        user.addProperty("member_ww", request.param("weixin"));
        return MallServer.ok();
    }

    /** post/myinfo.php action=modify_email (user, pwd, email): the password is checked first. */
    private static JsonObject modifyEmail(MallServer server, MallServer.Request request) {
        JsonObject user = server.user(request);
        if (user == null) {
            return MallServer.notSignedIn();
        }
        if (!passwordIs(user, request.param("pwd"))) {
            return MallServer.reply(2, "密码错误");
        }
        user.addProperty("member_email", request.param("email"));
        return MallServer.ok();
    }

    /** post/myinfo.php action=modify_pwd (user, oldpwd, newpwd): the old password is checked first. */
    private static JsonObject modifyPassword(MallServer server, MallServer.Request request) {
        JsonObject user = server.user(request);
        if (user == null) {
            return MallServer.notSignedIn();
        }
        if (!passwordIs(user, request.param("oldpwd"))) {
            return MallServer.reply(2, "原密码错误");
        }
        user.addProperty("password", request.param("newpwd"));
        return MallServer.ok();
    }

    /** post/feedback.php action=feedback (user_id, content, type_code): kept in "feedback". */
    private static JsonObject feedback(MallServer server, MallServer.Request request) {
        if (request.param("content").trim().isEmpty()) {
            return MallServer.reply(1, "反馈内容不能为空");
        }
        JsonObject item = new JsonObject();
        item.addProperty("member_id", request.param("user_id"));
        item.addProperty("content", request.param("content"));
        item.addProperty("type_code", request.param("type_code"));
        item.addProperty("time", MallServer.now());
        server.list("feedback").add(item);
        return MallServer.ok();
    }

    /**
     * mydata.php?action=view_messages&user=..&page=..&page_count=..: the member's system messages,
     * newest first, one page of data[]{body, send_time}; the page's messages become read.
     */
    private static JsonObject messages(MallServer server, MallServer.Request request) {
        JsonObject user = server.user(request);
        if (user == null) {
            return MallServer.notSignedIn();
        }
        List<JsonObject> mine = server.where("messages", ofMember(memberId(user)));
        Collections.reverse(mine);
        JsonArray data = new JsonArray();
        for (JsonObject message : MallServer.page(mine, request)) {
            message.addProperty("read", 1);
            JsonObject item = new JsonObject();
            item.add("body", message.get("body"));
            item.add("send_time", message.get("send_time"));
            data.add(item);
        }
        JsonObject reply = MallServer.ok();
        reply.add("data", data);
        return reply;
    }

    /**
     * mydata.php?action=my_data&user=TOKEN: my_list[]{name, count, is_new} for the Me tab's rows:
     * the orders waiting for payment ("orders", status 10), the joined courses ("my_courses"; new
     * when one of their published lessons has no "watch_records" entry), the wrong answers
     * ("answers" to "questions" of the graded types 1, 2, 7, 8, graded as the study area does;
     * new when one was given today) and the unread system messages ("messages").
     */
    private static JsonObject myData(MallServer server, MallServer.Request request) {
        JsonObject user = server.user(request);
        if (user == null) {
            return MallServer.notSignedIn();
        }
        String id = memberId(user);
        List<JsonObject> courses = server.where("my_courses", ofMember(id));
        int unwatched = 0;
        for (JsonObject mine : courses) {
            for (JsonObject lesson : server.where("lessons", l -> l.get("cour_id").equals(mine.get("cour_id"))
                    && l.get("published").getAsInt() == 1)) {
                unwatched += server.first("watch_records",
                        ofMember(id).and(w -> str(w, "less_id").equals(str(lesson, "id")))) == null ? 1 : 0;
            }
        }
        List<JsonObject> wrong = StudyApi.wrongAnswers(server, id, a -> true);
        int unpaid = server.where("orders", ofMember(id).and(o -> str(o, "status").equals("10"))).size();
        int unread = server.where("messages", ofMember(id).and(m -> str(m, "read").equals("0"))).size();
        JsonArray list = new JsonArray();
        list.add(badge("我的订单", unpaid, unpaid > 0));
        list.add(badge("我的课程", courses.size(), unwatched > 0));
        list.add(badge("错题集", wrong.size(), wrong.stream().anyMatch(StudyApi::givenToday)));
        list.add(badge("系统信息", unread, unread > 0));
        JsonObject reply = MallServer.ok();
        reply.add("my_list", list);
        return reply;
    }

    private static JsonObject badge(String name, int count, boolean isNew) {
        JsonObject o = new JsonObject();
        o.addProperty("name", name);
        o.addProperty("count", count);
        o.addProperty("is_new", isNew ? 1 : 0);
        return o;
    }

    /**
     * more.php?action=software&type_code=..: the releases for that client type, as "software"
     * lists them (newest first), each with its download URL made absolute on this server.
     */
    private static JsonObject software(MallServer server, MallServer.Request request) {
        JsonArray list = new JsonArray();
        for (JsonElement e : server.list("software")) {
            JsonObject release = e.getAsJsonObject();
            if (release.get("type_code").getAsString().equals(request.param("type_code"))) {
                JsonObject item = release.deepCopy();
                item.addProperty("url", server.url(release.get("url").getAsString()));
                list.add(item);
            }
        }
        JsonObject reply = MallServer.ok();
        reply.add("software_list", list);
        return reply;
    }
}
