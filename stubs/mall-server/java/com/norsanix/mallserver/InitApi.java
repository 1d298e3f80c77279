// Start-up endpoints of the stand-in mall server (mallapi/init.php): the server info the splash
// screen fetches, and the check for newer intro/outro clips.
package com.norsanix.mallserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

final class InitApi {

    private InitApi() {
    }

    static void register(MallServer server) {
        server.register("init", "", request -> serverInfo(server));
        server.register("init", "default_play", request -> defaultPlay(server, request));
    }

    /**
     * init.php?action: the base URLs (seed "server.urls", made absolute on this server), the
     * version flag, the course schema (stages, their grades, their subjects) and the player keys.
     */
    private static JsonObject serverInfo(MallServer server) {
        JsonObject settings = server.state().getAsJsonObject("server");
        JsonObject reply = MallServer.ok();
        for (Map.Entry<String, JsonElement> e : settings.getAsJsonObject("urls").entrySet()) {
            reply.addProperty(e.getKey(), server.url(e.getValue().getAsString()));
        }
        reply.add("open_status", settings.get("open_status"));
        reply.add("cour_schema", server.state().get("schema"));
        reply.add("baidu_play_set", settings.get("baidu_play_set"));
        return reply;
    }

    /**
     * init.php?action=default_play&play_start=..&play_end=..: the names of the server's current
     * clips, each flagged 1 when the server has one and the app holds another.
     */
    private static JsonObject defaultPlay(MallServer server, MallServer.Request request) {
        JsonObject current = server.state().getAsJsonObject("server").getAsJsonObject("default_play");
        String start = current.get("play_start").getAsString();
        String end = current.get("play_end").getAsString();
        JsonObject reply = MallServer.ok();
        reply.addProperty("s_isUpdata", !start.isEmpty() && !start.equals(request.param("play_start")) ? 1 : 0);
        reply.addProperty("e_isUpdata", !end.isEmpty() && !end.equals(request.param("play_end")) ? 1 : 0);
        JsonObject data = new JsonObject();
        data.addProperty("play_start", start);
        data.addProperty("play_end", end);
        reply.add("data", data);
        return reply;
    }
}
