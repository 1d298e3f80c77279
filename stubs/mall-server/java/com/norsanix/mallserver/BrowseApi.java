// Browse endpoints of the stand-in mall server: the home page (home.php: banners, promotion
// groups, the fixed course lists, the good schools), the course filter and the search
// (search.php), a school's page (store.php) and the favourites (post/favorites.php and
// mydata.php my_mark_cour / my_mark_producer).
//
// Seed sections of this area: "ads" {pix_id (under files/ad/), type 1 course | 2 link | 3 school,
// url (course id, link or school id; a relative link is made absolute on this server), ad_title};
// "promotions" [{name, courses [ids]}], one home tab each; "searches" {word: times searched}.
// "favorites" (shared with the course area, created on first use): one row per favourite, oldest
// first — {"member_id", "cour_id", "time"} for a course, {"member_id", "store_id", "time"} for a
// school. A course's learners are its "learn_count" plus its "my_courses" entries, its fans its
// "fans_count" plus its favourites; a school's fans are its favourites.
// Lists answer only courses on sale (status 1), paged by page (from 1) and page_count.
package com.norsanix.mallserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;

final class BrowseApi {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final int HITS = 10;

    private BrowseApi() {
    }

    static void register(MallServer server) {
        server.register("home", "adinfo", r -> ads(server));
        server.register("home", "prom", r -> promotions(server));
        server.register("home", "hot_goods", r -> courses(server, r, c -> true, byLearners(server)));
        server.register("home", "new_goods", r -> courses(server, r, c -> true, byDate()));
        server.register("home", "recommend_goods", r -> courses(server, r, c -> true, byFans(server)));
        server.register("home", "comment_goods", r -> courses(server, r, c -> true, byRatings(server)));
        server.register("home", "good_store", r -> goodSchools(server, r));
        server.register("search", "view_all", r -> courses(server, r, c -> is(c, "stage", r.param("stage"))
                && is(c, "grade", r.param("grade")) && is(c, "subject", r.param("subject")),
                r.param("sort").equals("2") ? byDate() : byLearners(server)));
        server.register("search", "search", r -> search(server, r, c -> true));
        server.register("search", "search_hit", r -> hits(server));
        server.register("store", "class_search", r -> search(server, r, inSchool(r)));
        server.register("store", "view_store_info", r -> school(server, r));
        server.register("store", "class_view", r -> courses(server, r,
                inSchool(r).and(c -> is(c, "subject", r.param("subject"))), byLearners(server)));
        server.register("store", "class_new", r -> courses(server, r, inSchool(r), byDate()));
        server.register("store", "class_subject", r -> subjects(server, r));
        server.register("store", "teacher", r -> teachers(server, r));
        server.register("post/favorites", "collect_goods", r -> collect(server, r, "cour_id", "courses", true));
        server.register("post/favorites", "uncollect_goods", r -> collect(server, r, "cour_id", "courses", false));
        server.register("post/favorites", "collect_store", r -> collect(server, r, "store_id", "producers", true));
        server.register("post/favorites", "uncollect_store", r -> collect(server, r, "store_id", "producers", false));
        server.register("mydata", "my_mark_cour", r -> myFavorites(server, r, "cour_id"));
        server.register("mydata", "my_mark_producer", r -> myFavorites(server, r, "store_id"));
    }

    private static String s(JsonObject o, String field) {
        return o != null && o.has(field) ? o.get(field).getAsString() : "";
    }

    /** The filter value matches: "0" or "" is any. */
    private static boolean is(JsonObject course, String field, String wanted) {
        return wanted.isEmpty() || wanted.equals("0") || s(course, field).equals(wanted);
    }

    private static Predicate<JsonObject> inSchool(MallServer.Request r) {
        return inSchool(r.param("producer_id"));
    }

    private static Predicate<JsonObject> inSchool(String id) {
        return c -> s(c, "producer_id").equals(id);
    }

    private static JsonArray section(MallServer server, String name) {
        JsonElement e = server.state().get(name);
        if (e == null) {
            e = new JsonArray();
            server.state().add(name, e);
        }
        return e.getAsJsonArray();
    }

    private static int count(MallServer server, String section, String field, String value) {
        int n = 0;
        for (JsonElement e : section(server, section)) {
            n += s(e.getAsJsonObject(), field).equals(value) ? 1 : 0;
        }
        return n;
    }

    private static int learners(MallServer server, JsonObject c) {
        return c.get("learn_count").getAsInt() + count(server, "my_courses", "cour_id", s(c, "id"));
    }

    private static int fans(MallServer server, JsonObject c) {
        return c.get("fans_count").getAsInt() + count(server, "favorites", "cour_id", s(c, "id"));
    }

    private static Comparator<JsonObject> byLearners(MallServer server) {
        return Comparator.comparingInt((JsonObject c) -> learners(server, c)).reversed();
    }

    private static Comparator<JsonObject> byFans(MallServer server) {
        return Comparator.comparingInt((JsonObject c) -> fans(server, c)).reversed();
    }

    private static Comparator<JsonObject> byRatings(MallServer server) {
        return Comparator.comparingInt((JsonObject c) -> count(server, "ratings", "cour_id", s(c, "id"))).reversed();
    }

    private static Comparator<JsonObject> byDate() {
        return Comparator.comparing((JsonObject c) -> s(c, "publish_time")).reversed();
    }

    /** The items of the requested page: page 1 holds the first page_count (all when none). */
    private static <T> List<T> page(List<T> all, MallServer.Request r) {
        int size = r.intParam("page_count", 0);
        if (size <= 0) {
            return all;
        }
        int from = Math.max(0, r.intParam("page", 1) - 1) * size;
        return all.subList(Math.min(from, all.size()), Math.min(from + size, all.size()));
    }

    /** A course as the app's lists read it (CourseInfoInstance). */
    static JsonObject card(MallServer server, JsonObject c) {
        JsonObject o = new JsonObject();
        for (String field : new String[] {"id", "name", "pix_id", "small_pix_id", "status", "price2", "valid_time"}) {
            o.add(field, c.get(field));
        }
        o.add("price", c.get("price1"));
        o.addProperty("producer", s(server.find("producers", "id", s(c, "producer_id")), "name"));
        int total = 0;
        int published = 0;
        int questions = 0;
        for (JsonElement e : server.list("lessons")) {
            JsonObject l = e.getAsJsonObject();
            if (s(l, "cour_id").equals(s(c, "id"))) {
                total++;
                published += l.get("published").getAsInt() != 0 ? 1 : 0;
                questions += l.get("questions").getAsInt();
            }
        }
        o.addProperty("less_total", total);
        o.addProperty("less_publish", published);
        o.addProperty("questions", questions);
        o.addProperty("fans_count", fans(server, c));
        o.addProperty("learn_count", learners(server, c));
        return o;
    }

    private static JsonObject courseList(MallServer server, List<JsonObject> courses) {
        JsonArray list = new JsonArray();
        for (JsonObject c : courses) {
            list.add(card(server, c));
        }
        JsonObject reply = MallServer.ok();
        reply.add("cour_list", list);
        return reply;
    }

    /** Courses on sale that pass the filter, in the given order, paged. */
    private static JsonObject courses(MallServer server, MallServer.Request r, Predicate<JsonObject> filter,
            Comparator<JsonObject> order) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : server.list("courses")) {
            JsonObject c = e.getAsJsonObject();
            if (c.get("status").getAsInt() == 1 && filter.test(c)) {
                found.add(c);
            }
        }
        found.sort(order);
        return courseList(server, page(found, r));
    }

    /** home.php adinfo: "ads", a relative link made absolute on this server. */
    private static JsonObject ads(MallServer server) {
        JsonArray ads = new JsonArray();
        for (JsonElement e : section(server, "ads")) {
            JsonObject ad = e.getAsJsonObject().deepCopy();
            if (ad.get("type").getAsInt() == 2 && !s(ad, "url").contains("://")) {
                ad.addProperty("url", server.url(s(ad, "url")));
            }
            ads.add(ad);
        }
        JsonObject reply = MallServer.ok();
        reply.add("ads", ads);
        return reply;
    }

    /** home.php prom: prom1..N, each {promN_name, promN_list} of the group's courses on sale. */
    private static JsonObject promotions(MallServer server) {
        JsonObject reply = MallServer.ok();
        int i = 1;
        for (JsonElement e : section(server, "promotions")) {
            List<JsonObject> courses = new ArrayList<>();
            for (JsonElement id : e.getAsJsonObject().getAsJsonArray("courses")) {
                JsonObject c = server.find("courses", "id", id.getAsString());
                if (c != null && c.get("status").getAsInt() == 1) {
                    courses.add(c);
                }
            }
            JsonObject group = new JsonObject();
            group.addProperty("prom" + i + "_name", s(e.getAsJsonObject(), "name"));
            group.add("prom" + i + "_list", courseList(server, courses).get("cour_list"));
            reply.add("prom" + i++, group);
        }
        return reply;
    }

    private static String memberId(JsonObject user) {
        return s(user, "member_id");
    }

    /** The member's favourite row of the item, or null. */
    private static JsonObject favorite(MallServer server, JsonObject user, String field, String id) {
        for (JsonElement e : section(server, "favorites")) {
            JsonObject f = e.getAsJsonObject();
            if (user != null && s(f, "member_id").equals(memberId(user)) && s(f, field).equals(id)) {
                return f;
            }
        }
        return null;
    }

    /** A school as the app reads it (Producer.fromJSON), with this member's favourite. */
    static JsonObject school(MallServer server, JsonObject p, JsonObject user) {
        JsonObject o = new JsonObject();
        for (String field : new String[] {"id", "name", "reg_flag", "pix_id", "banner_id"}) {
            o.add(field, p.get(field));
        }
        JsonObject mine = favorite(server, user, "store_id", s(p, "id"));
        o.addProperty("fan_count", count(server, "favorites", "store_id", s(p, "id")));
        o.addProperty("fan_flag", mine == null ? 0 : 1);
        for (String field : new String[] {"address", "tel", "qq", "weixin", "video"}) {
            o.add(field, p.get(field));
        }
        o.addProperty("mark_time", s(mine, "time"));
        int onSale = 0;
        for (JsonElement e : server.list("courses")) {
            JsonObject c = e.getAsJsonObject();
            onSale += s(c, "producer_id").equals(s(p, "id")) && c.get("status").getAsInt() == 1 ? 1 : 0;
        }
        o.addProperty("sale_gcount", String.valueOf(onSale));
        return o;
    }

    /** home.php good_store: the schools, most collected first, as "data". */
    private static JsonObject goodSchools(MallServer server, MallServer.Request r) {
        List<JsonObject> schools = new ArrayList<>();
        for (JsonElement e : server.list("producers")) {
            schools.add(e.getAsJsonObject());
        }
        schools.sort(Comparator.comparingInt((JsonObject p) -> count(server, "favorites", "store_id", s(p, "id")))
                .reversed());
        JsonArray data = new JsonArray();
        for (JsonObject p : page(schools, r)) {
            data.add(school(server, p, server.user(r)));
        }
        JsonObject reply = MallServer.ok();
        reply.add("data", data);
        return reply;
    }

    /**
     * search.php search / store.php class_search (keyword): courses whose name holds the keyword,
     * most learned first; each search (its first page) counts for the hot searches.
     */
    private static JsonObject search(MallServer server, MallServer.Request r, Predicate<JsonObject> filter) {
        String keyword = r.param("keyword").trim();
        if (keyword.isEmpty()) {
            return courseList(server, new ArrayList<>());
        }
        if (r.intParam("page", 1) <= 1) {
            JsonObject searches = server.state().getAsJsonObject("searches");
            searches.addProperty(keyword, searches.has(keyword) ? searches.get(keyword).getAsInt() + 1 : 1);
        }
        String lower = keyword.toLowerCase();
        return courses(server, r, filter.and(c -> s(c, "name").toLowerCase().contains(lower)), byLearners(server));
    }

    /** search.php search_hit: the words searched most, as "hits" [{hit_word}]. */
    private static JsonObject hits(MallServer server) {
        List<Map.Entry<String, JsonElement>> words = new ArrayList<>(server.state().getAsJsonObject("searches").entrySet());
        words.sort(Comparator.comparingInt((Map.Entry<String, JsonElement> w) -> w.getValue().getAsInt()).reversed());
        JsonArray hits = new JsonArray();
        for (Map.Entry<String, JsonElement> w : words.subList(0, Math.min(HITS, words.size()))) {
            JsonObject hit = new JsonObject();
            hit.addProperty("hit_word", w.getKey());
            hits.add(hit);
        }
        JsonObject reply = MallServer.ok();
        reply.add("hits", hits);
        return reply;
    }

    private static JsonObject noSchool() {
        return MallServer.reply(1, "学校不存在");
    }

    /** store.php view_store_info (id, user): "details". */
    private static JsonObject school(MallServer server, MallServer.Request r) {
        JsonObject p = server.find("producers", "id", r.param("id"));
        if (p == null) {
            return noSchool();
        }
        JsonObject reply = MallServer.ok();
        reply.add("details", school(server, p, server.user(r)));
        return reply;
    }

    /** store.php class_subject (producer_id): the subjects of its courses on sale, "subject_list". */
    private static JsonObject subjects(MallServer server, MallServer.Request r) {
        Map<String, String> subjects = new TreeMap<>();
        for (JsonElement e : server.list("courses")) {
            JsonObject c = e.getAsJsonObject();
            if (inSchool(r).test(c) && c.get("status").getAsInt() == 1) {
                subjects.put(s(c, "subject"), s(c, "belong_subject"));
            }
        }
        JsonArray list = new JsonArray();
        for (Map.Entry<String, String> subject : subjects.entrySet()) {
            JsonObject o = new JsonObject();
            o.addProperty("id", subject.getKey());
            o.addProperty("subject", subject.getValue());
            list.add(o);
        }
        JsonObject reply = MallServer.ok();
        reply.add("subject_list", list);
        return reply;
    }

    /**
     * store.php teacher (id, type): type 1 the school's teachers as "data" [producer fields, their
     * course count], type 0 its introduction as "data" {introduce}.
     */
    private static JsonObject teachers(MallServer server, MallServer.Request r) {
        JsonObject p = server.find("producers", "id", r.param("id"));
        if (p == null) {
            return noSchool();
        }
        JsonObject reply = MallServer.ok();
        if (r.param("type").equals("0")) {
            JsonObject data = new JsonObject();
            data.add("introduce", p.get("introduce"));
            reply.add("data", data);
            return reply;
        }
        List<JsonObject> teachers = new ArrayList<>();
        for (JsonElement e : p.getAsJsonArray("teachers")) {
            JsonObject t = e.getAsJsonObject();
            JsonObject o = new JsonObject();
            o.add("id", t.get("id"));
            o.add("name", t.get("name"));
            o.addProperty("reg_flag", 0);
            o.add("pix_id", t.get("pix_id"));
            for (String field : new String[] {"banner_id", "address", "tel", "qq", "weixin", "mark_time", "video"}) {
                o.addProperty(field, "");
            }
            o.addProperty("fan_count", 0);
            o.addProperty("fan_flag", 0);
            int courses = 0;
            for (JsonElement c : server.list("courses")) {
                courses += inSchool(r.param("id")).test(c.getAsJsonObject())
                        && s(c.getAsJsonObject(), "teacher").equals(s(t, "name")) ? 1 : 0;
            }
            o.addProperty("sale_gcount", String.valueOf(courses));
            teachers.add(o);
        }
        JsonArray data = new JsonArray();
        page(teachers, r).forEach(data::add);
        reply.add("data", data);
        return reply;
    }

    /** post/favorites.php collect_* / uncollect_* (id, user): adds or removes the member's row. */
    private static JsonObject collect(MallServer server, MallServer.Request r, String field, String items,
            boolean add) {
        JsonObject user = server.user(r);
        if (user == null) {
            return MallServer.reply(3, "登录已失效，请重新登录");
        }
        if (server.find(items, "id", r.param("id")) == null) {
            return field.equals("cour_id") ? MallServer.reply(1, "课程不存在") : noSchool();
        }
        JsonObject mine = favorite(server, user, field, r.param("id"));
        if (add && mine == null) {
            JsonObject row = new JsonObject();
            row.addProperty("member_id", memberId(user));
            row.addProperty(field, r.param("id"));
            row.addProperty("time", LocalDateTime.now().format(TIME));
            section(server, "favorites").add(row);
        } else if (!add && mine != null) {
            section(server, "favorites").remove(mine);
        }
        return MallServer.ok();
    }

    /** mydata.php my_mark_cour / my_mark_producer (user): the member's favourites, newest first. */
    private static JsonObject myFavorites(MallServer server, MallServer.Request r, String field) {
        JsonObject user = server.user(r);
        if (user == null) {
            return MallServer.reply(3, "登录已失效，请重新登录");
        }
        List<JsonObject> items = new ArrayList<>();
        JsonArray favorites = section(server, "favorites");
        for (int i = favorites.size() - 1; i >= 0; i--) {
            JsonObject f = favorites.get(i).getAsJsonObject();
            if (s(f, "member_id").equals(memberId(user)) && f.has(field)) {
                items.add(server.find(field.equals("cour_id") ? "courses" : "producers", "id", s(f, field)));
            }
        }
        JsonObject reply = MallServer.ok();
        JsonArray list = new JsonArray();
        for (JsonObject o : page(items, r)) {
            list.add(field.equals("cour_id") ? card(server, o) : school(server, o, user));
        }
        reply.add(field.equals("cour_id") ? "cour_list" : "producer_list", list);
        return reply;
    }
}
