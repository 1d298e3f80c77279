// Account endpoints of the stand-in mall server: signing in with account and password.
package com.norsanix.mallserver;

import com.google.gson.JsonObject;

final class AccountApi {

    private AccountApi() {
    }

    static void register(MallServer server) {
        server.register("post/member", "member_sign_in", request -> signIn(server, request));
    }

    /** The member as the app reads it ("user_infor"): every field but the password. */
    static JsonObject userInfo(JsonObject user) {
        JsonObject info = user.deepCopy();
        info.remove("password");
        return info;
    }

    /**
     * post/member.php action=member_sign_in (username, pwd, device, device_mac, device_token):
     * checks the password and issues a token that later calls carry as "user".
     */
    private static JsonObject signIn(MallServer server, MallServer.Request request) {
        JsonObject user = server.find("users", "member_name", request.param("username"));
        if (user == null || !user.get("password").getAsString().equals(request.param("pwd"))) {
            return MallServer.reply(1, "用户名或密码错误");
        }
        JsonObject reply = MallServer.ok();
        reply.add("user_infor", userInfo(user));
        reply.addProperty("token", server.issueToken(user));
        return reply;
    }
}
