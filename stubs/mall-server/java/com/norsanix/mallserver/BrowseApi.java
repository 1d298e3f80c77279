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

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;

import static com.norsanix.mallserver.MallServer.memberId;
import static com.norsanix.mallserver.MallServer.ofMember;
import static com.norsanix.mallserver.MallServer.str;

final class BrowseApi {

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
        server.register("search", "view_all", r -> courses(server, r, c -> matches(r, "stage", c)
                && matches(r, "grade", c) && matches(r, "subject", c),
                r.param("sort").equals("2") ? byDate() : byLearners(server)));
        server.register("search", "search", r -> search(server, r, c -> true));
        server.register("search", "search_hit", r -> hits(server));
        server.register("store", "class_search", r -> search(server, r, inSchool(r)));
        server.register("store", "view_store_info", r -> school(server, r));
        server.register("store", "class_view", r -> courses(server, r,
                inSchool(r).and(c -> matches(r, "subject", c)), byLearners(server)));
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

    /** The course passes the request's filter on the field: "0" or "" (absent) is any. */
    static boolean matches(MallServer.Request r, String field, JsonObject course) {
        String wanted = r.param(field);
        return wanted.isEmpty() || wanted.equals("0") || str(course, field).equals(wanted);
    }

    private static Predicate<JsonObject> inSchool(MallServer.Request r) {
        return inSchool(r.param("producer_id"));
    }

    private static Predicate<JsonObject> inSchool(String id) {
        return c -> str(c, "producer_id").equals(id);
    }

    private static int count(MallServer server, String section, String field, String value) {
        return server.where(section, o -> str(o, field).equals(value)).size();
    }

    /** A course's learners: its "learn_count" plus its "my_courses" entries. */
    static int learners(MallServer server, JsonObject c) {
        return c.get("learn_count").getAsInt() + count(server, "my_courses", "cour_id", str(c, "id"));
    }

    /** A course's fans: its "fans_count" plus its favourites. */
    static int fans(MallServer server, JsonObject c) {
        return c.get("fans_count").getAsInt() + count(server, "favorites", "cour_id", str(c, "id"));
    }

    private static Comparator<JsonObject> byLearners(MallServer server) {
        return Comparator.comparingInt((JsonObject c) -> learners(server, c)).reversed();
    }

    private static Comparator<JsonObject> byFans(MallServer server) {
        return Comparator.comparingInt((JsonObject c) -> fans(server, c)).reversed();
    }

    private static Comparator<JsonObject> byRatings(MallServer server) {
        return Comparator.comparingInt((JsonObject c) -> count(server, "ratings", "cour_id", str(c, "id"))).reversed();
    }

    private static Comparator<JsonObject> byDate() {
        return Comparator.comparing((JsonObject c) -> str(c, "publish_time")).reversed();
    }

    /** A course as the app's lists read it (CourseInfoInstance). */
    private static JsonObject card(MallServer server, JsonObject c) {
        JsonObject o = CourseApi.courseInfo(server, c, "id", "name", "pix_id", "small_pix_id", "status", "price2",
                "valid_time");
        o.add("price", c.get("price1"));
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
        return courseList(server, MallServer.page(found, r));
    }

    /** home.php adinfo: "ads", a relative link made absolute on this server. */
    private static JsonObject ads(MallServer server) {
        JsonArray ads = new JsonArray();
        for (JsonElement e : server.list("ads")) {
            JsonObject ad = e.getAsJsonObject().deepCopy();
            if (ad.get("type").getAsInt() == 2 && !str(ad, "url").contains("://")) {
                ad.addProperty("url", server.url(str(ad, "url")));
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
        for (JsonElement e : server.list("promotions")) {
            List<JsonObject> courses = new ArrayList<>();
            for (JsonElement id : e.getAsJsonObject().getAsJsonArray("courses")) {
                JsonObject c = server.find("courses", "id", id.getAsString());
                if (c != null && c.get("status").getAsInt() == 1) {
                    courses.add(c);
                }
            }
            JsonObject group = new JsonObject();
            group.addProperty("prom" + i + "_name", str(e.getAsJsonObject(), "name"));
            group.add("prom" + i + "_list", courseList(server, courses).get("cour_list"));
            reply.add("prom" + i++, group);
        }
        return reply;
    }

    /** The member's favourite row of the item (field "cour_id" or "store_id"), or null; none without a member. */
    static JsonObject favorite(MallServer server, JsonObject user, String field, String id) {
        return user == null ? null
                : server.first("favorites", ofMember(memberId(user)).and(f -> str(f, field).equals(id)));
    }

    /**
     * A school as the app reads it (Producer.fromJSON): its own fields, fan_count fans, and fan_flag
     * and mark_time from the member's favourite row of it (null: none).
     */
    static JsonObject school(JsonObject p, int fans, JsonObject mine) {
        JsonObject o = new JsonObject();
        for (String field : new String[] {"id", "name", "reg_flag", "pix_id", "banner_id", "address", "tel", "qq",
                "weixin", "video"}) {
            o.add(field, p.get(field));
        }
        o.addProperty("fan_count", fans);
        o.addProperty("fan_flag", mine == null ? 0 : 1);
        o.addProperty("mark_time", str(mine, "time"));
        return o;
    }

    /** A school with its fans, this member's favourite and its courses on sale ("sale_gcount"). */
    static JsonObject school(MallServer server, JsonObject p, JsonObject user) {
        String id = str(p, "id");
        JsonObject o = school(p, count(server, "favorites", "store_id", id), favorite(server, user, "store_id", id));
        int onSale = server.where("courses", c -> str(c, "producer_id").equals(id) && c.get("status").getAsInt() == 1)
                .size();
        o.addProperty("sale_gcount", String.valueOf(onSale));
        return o;
    }

    /** home.php good_store: the schools, most collected first, as "data". */
    private static JsonObject goodSchools(MallServer server, MallServer.Request r) {
        List<JsonObject> schools = new ArrayList<>();
        for (JsonElement e : server.list("producers")) {
            schools.add(e.getAsJsonObject());
        }
        schools.sort(Comparator.comparingInt((JsonObject p) -> count(server, "favorites", "store_id", str(p, "id")))
                .reversed());
        JsonArray data = new JsonArray();
        for (JsonObject p : MallServer.page(schools, r)) {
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
        return courses(server, r, filter.and(c -> str(c, "name").toLowerCase().contains(lower)), byLearners(server));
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
                subjects.put(str(c, "subject"), str(c, "belong_subject"));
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
                        && str(c.getAsJsonObject(), "teacher").equals(str(t, "name")) ? 1 : 0;
            }
            o.addProperty("sale_gcount", String.valueOf(courses));
            teachers.add(o);
        }
        JsonArray data = new JsonArray();
        MallServer.page(teachers, r).forEach(data::add);
        reply.add("data", data);
        return reply;
    }

    /** post/favorites.php collect_* / uncollect_* (id, user): adds or removes the member's row. */
    private static JsonObject collect(MallServer server, MallServer.Request r, String field, String items,
            boolean add) {
        JsonObject user = server.user(r);
        if (user == null) {
            return MallServer.notSignedIn();
        }
        if (server.find(items, "id", r.param("id")) == null) {
            return field.equals("cour_id") ? CourseApi.noCourse() : noSchool();
        }
        JsonObject mine = favorite(server, user, field, r.param("id"));
        if (add && mine == null) {
            JsonObject row = new JsonObject();
            row.addProperty("member_id", memberId(user));
            row.addProperty(field, r.param("id"));
            row.addProperty("time", MallServer.now());
            server.list("favorites").add(row);
        } else if (!add && mine != null) {
            server.list("favorites").remove(mine);
        }
        return MallServer.ok();
    }

    /** mydata.php my_mark_cour / my_mark_producer (user): the member's favourites, newest first. */
    private static JsonObject myFavorites(MallServer server, MallServer.Request r, String field) {
        JsonObject user = server.user(r);
        if (user == null) {
            return MallServer.notSignedIn();
        }
        List<JsonObject> items = new ArrayList<>();
        JsonArray favorites = server.list("favorites");
        for (int i = favorites.size() - 1; i >= 0; i--) {
            JsonObject f = favorites.get(i).getAsJsonObject();
            if (str(f, "member_id").equals(memberId(user)) && f.has(field)) {
                items.add(server.find(field.equals("cour_id") ? "courses" : "producers", "id", str(f, field)));
            }
        }
        JsonObject reply = MallServer.ok();
        JsonArray list = new JsonArray();
        for (JsonObject o : MallServer.page(items, r)) {
            list.add(field.equals("cour_id") ? card(server, o) : school(server, o, user));
        }
        reply.add(field.equals("cour_id") ? "cour_list" : "producer_list", list);
        return reply;
    }
}
