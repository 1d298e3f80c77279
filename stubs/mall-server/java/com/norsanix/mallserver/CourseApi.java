// Course endpoints of the stand-in mall server: a course's details, lessons and schedule
// (curriculum.php), joining a free course (post/mycourse.php), its notices, its ratings
// (evaluate.php, post/evaluate.php), the watch records (post/watch.php) and the unread lessons
// (mydata.php my_new_lesson).
//
// Seed section "my_courses" (shared with the study and commerce areas): one object per course a
// member has joined or bought —
//   {"member_id": "1", "cour_id": "101", "bought": true|false, "join_time": "yyyy-MM-dd HH:mm:ss",
//    "progress": 0}
// "bought" true means paid for (a paid order sets it, adding the entry when missing); a free
// course joined through mycourse.php add_cour has bought false. Removing a course from My courses
// removes its entry. A member has a course ("is_bought" 1) when an entry exists and is bought, or
// the course is free (price1 0); only then do lessons past the course's free one play.
//
// Lessons ("lessons"): "number" is the lesson's place in its course; the one flagged "free" is the
// trial lesson, sent with number 0 (the app's mark of the lesson anyone may play). "url" names the
// file played (under files/video/; a .wkt one goes to the kernel's player), "file_url" the course
// file cached (under files/wkt/). A lesson is sent with "type" 1 when it is a recorded course
// (.wkt, which may be cached), 2 when it is a video and 3 when it is homework.
// Other sections of this area: "notices" {cour_id, time, content}; "notice_reads" {member_id,
// cour_id, time} (when a member last read a course's notices); "rating_labels" {lables_id,
// lables_name}; "ratings" {member_id, cour_id, star, content, labels [ids], addtime (s)};
// "watch_records" {member_id, cour_id, less_id, watch_state no|ing|end, is_repeat_watch, time};
// "watch_behaviors" {member_id, cour_id, less_id, type, behavior (the player's record list)}.
package com.norsanix.mallserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class CourseApi {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final int COMMENTS_PER_PAGE = 10;

    private CourseApi() {
    }

    static void register(MallServer server) {
        server.register("curriculum", "view_cour_details2", r -> details(server, r));
        server.register("curriculum", "view_cour_lessons", r -> lessons(server, r));
        server.register("curriculum", "myscheduleinfo", r -> schedule(server, r));
        server.register("curriculum", "view_cour_messages", r -> notices(server, r));
        server.register("post/mycourse", "add_cour", r -> join(server, r));
        server.register("evaluate", "goods", r -> ratings(server, r));
        server.register("evaluate", "getLables", r -> labels(server));
        server.register("post/evaluate", "add_evaluateGoods", r -> rate(server, r));
        server.register("post/watch", "add_watch", r -> addWatch(server, r));
        server.register("post/watch", "addCourseWatchRecord", r -> addWatchRecord(server, r));
        server.register("mydata", "my_new_lesson", r -> unreadLessons(server, r));
    }

    private static String id(JsonObject o, String field) {
        return o.has(field) ? o.get(field).getAsString() : "";
    }

    private static List<JsonObject> where(MallServer server, String section, String... fieldValues) {
        List<JsonObject> found = new ArrayList<>();
        JsonElement list = server.state().get(section);
        if (list == null) {
            return found;
        }
        outer:
        for (JsonElement e : list.getAsJsonArray()) {
            JsonObject o = e.getAsJsonObject();
            for (int i = 0; i < fieldValues.length; i += 2) {
                if (!id(o, fieldValues[i]).equals(fieldValues[i + 1])) {
                    continue outer;
                }
            }
            found.add(o);
        }
        return found;
    }

    private static JsonArray section(MallServer server, String name) {
        if (!server.state().has(name)) {
            server.state().add(name, new JsonArray());
        }
        return server.state().getAsJsonArray(name);
    }

    private static String memberId(JsonObject user) {
        return user == null ? "" : id(user, "member_id");
    }

    private static boolean isFree(JsonObject course) {
        return course.get("price1").getAsDouble() == 0;
    }

    /** Joined or bought: the member's entry in "my_courses", or null. */
    private static JsonObject myCourse(MallServer server, JsonObject user, String courseId) {
        List<JsonObject> mine = where(server, "my_courses", "member_id", memberId(user), "cour_id", courseId);
        return user == null || mine.isEmpty() ? null : mine.get(0);
    }

    /** The member has the course: bought it, or joined it while it is free. */
    static boolean owns(MallServer server, JsonObject user, JsonObject course) {
        JsonObject mine = myCourse(server, user, id(course, "id"));
        return mine != null && (mine.get("bought").getAsBoolean() || isFree(course));
    }

    private static List<JsonObject> courseLessons(MallServer server, String courseId) {
        List<JsonObject> list = where(server, "lessons", "cour_id", courseId);
        list.sort((a, b) -> a.get("number").getAsInt() - b.get("number").getAsInt());
        return list;
    }

    /** The school as a course's "producer", with its fans (browse area's "favorites") and this member's mark. */
    private static JsonObject producerJson(MallServer server, JsonObject producer, JsonObject user) {
        JsonObject p = new JsonObject();
        for (String field : new String[] {"id", "name", "reg_flag", "pix_id", "banner_id", "address", "tel", "qq",
                "weixin", "video"}) {
            p.add(field, producer.get(field));
        }
        List<JsonObject> mine = where(server, "favorites", "store_id", id(producer, "id"), "member_id", memberId(user));
        p.addProperty("fan_count", where(server, "favorites", "store_id", id(producer, "id")).size());
        p.addProperty("fan_flag", mine.isEmpty() ? 0 : 1);
        p.addProperty("mark_time", mine.isEmpty() ? "" : id(mine.get(0), "time"));
        p.addProperty("sale_gcount", String.valueOf(where(server, "courses", "producer_id", id(producer, "id")).size()));
        return p;
    }

    /** A lesson as the app reads it (LessonInfoInstance), with this member's watch and answer state. */
    private static JsonObject lessonJson(MallServer server, JsonObject lesson, JsonObject user) {
        JsonObject course = server.find("courses", "id", id(lesson, "cour_id"));
        JsonObject l = new JsonObject();
        for (String field : new String[] {"id", "name", "pix_id", "cour_id", "questions", "published", "publish_time",
                "url", "file_url", "file_guid", "file_version", "info_version", "length", "is_jobticket"}) {
            l.addProperty(field, id(lesson, field));
        }
        l.addProperty("number", lesson.has("free") && lesson.get("free").getAsBoolean() ? "0" : id(lesson, "number"));
        l.addProperty("type", l.get("is_jobticket").getAsString().equals("1") ? "3"
                : id(lesson, "url").endsWith(".wkt") ? "1" : "2");
        l.addProperty("cour_name", id(course, "name"));
        l.addProperty("producer", id(server.find("producers", "id", id(course, "producer_id")), "name"));
        List<JsonObject> watched = where(server, "watch_records", "member_id", memberId(user), "less_id", id(lesson, "id"));
        l.addProperty("watch_state", watched.isEmpty() ? "no" : id(watched.get(0), "watch_state"));
        l.addProperty("is_answered",
                where(server, "answers", "member_id", memberId(user), "less_id", id(lesson, "id")).isEmpty() ? 0 : 1);
        return l;
    }

    private static JsonObject noCourse() {
        return MallServer.reply(1, "课程不存在");
    }

    private static JsonObject notSignedIn() {
        return MallServer.reply(3, "登录已失效，请重新登录");
    }

    /** curriculum.php view_cour_details2 (id, user, is_login): "details", as CourseDetailInstance reads it. */
    private static JsonObject details(MallServer server, MallServer.Request request) {
        JsonObject course = server.find("courses", "id", request.param("id"));
        if (course == null) {
            return noCourse();
        }
        JsonObject user = server.user(request);
        JsonObject d = new JsonObject();
        for (String field : new String[] {"id", "name", "pix_id", "price1", "price2", "finish_time", "valid_time",
                "status", "belong_subject", "suitable_object", "introduce", "tearcher_introduce"}) {
            d.add(field, course.get(field));
        }
        List<JsonObject> lessons = courseLessons(server, id(course, "id"));
        int published = 0;
        int questions = 0;
        for (JsonObject l : lessons) {
            published += l.get("published").getAsInt() != 0 ? 1 : 0;
            questions += l.get("questions").getAsInt();
        }
        d.addProperty("less_total", lessons.size());
        d.addProperty("less_publish", published);
        d.addProperty("questions", questions);
        d.addProperty("students_count", course.get("learn_count").getAsInt()
                + where(server, "my_courses", "cour_id", id(course, "id")).size());
        d.addProperty("fans_count", course.get("fans_count").getAsInt()
                + where(server, "favorites", "cour_id", id(course, "id")).size());
        d.addProperty("is_fan", where(server, "favorites", "member_id", memberId(user), "cour_id", id(course, "id"))
                .isEmpty() ? 0 : 1);
        d.addProperty("is_bought", owns(server, user, course) ? 1 : 0);
        d.addProperty("is_newnotice", hasNewNotice(server, user, id(course, "id")) ? 1 : 0);
        JsonObject producer = producerJson(server, server.find("producers", "id", id(course, "producer_id")), user);
        d.add("producer", producer);
        JsonObject teacher = new JsonObject();
        teacher.add("teacher", course.get("teacher"));
        teacher.add("producer", producer);
        JsonArray teachers = new JsonArray();
        teachers.add(teacher);
        d.add("teacher", teachers);
        JsonObject reply = MallServer.ok();
        reply.add("details", d);
        return reply;
    }

    /** curriculum.php view_cour_lessons (id, user): "less_list", in course order. */
    private static JsonObject lessons(MallServer server, MallServer.Request request) {
        JsonObject course = server.find("courses", "id", request.param("id"));
        if (course == null) {
            return noCourse();
        }
        JsonObject user = server.user(request);
        JsonArray list = new JsonArray();
        for (JsonObject l : courseLessons(server, id(course, "id"))) {
            list.add(lessonJson(server, l, user));
        }
        JsonObject reply = MallServer.ok();
        reply.add("less_list", list);
        return reply;
    }

    /** curriculum.php myscheduleinfo (id, user): no course here runs on a schedule, so "details" is []. */
    private static JsonObject schedule(MallServer server, MallServer.Request request) {
        if (server.find("courses", "id", request.param("id")) == null) {
            return noCourse();
        }
        JsonObject reply = MallServer.ok();
        reply.add("details", new JsonArray());
        return reply;
    }

    private static boolean hasNewNotice(MallServer server, JsonObject user, String courseId) {
        if (user == null) {
            return false;
        }
        List<JsonObject> read = where(server, "notice_reads", "member_id", memberId(user), "cour_id", courseId);
        String last = read.isEmpty() ? "" : id(read.get(0), "time");
        for (JsonObject n : where(server, "notices", "cour_id", courseId)) {
            if (id(n, "time").compareTo(last) > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * curriculum.php view_cour_messages (id, page, page_count, user, is_login): the course's notices,
     * newest first; a signed-in reader's notices count as read from then on.
     */
    private static JsonObject notices(MallServer server, MallServer.Request request) {
        String courseId = request.param("id");
        if (server.find("courses", "id", courseId) == null) {
            return noCourse();
        }
        List<JsonObject> all = where(server, "notices", "cour_id", courseId);
        all.sort((a, b) -> id(b, "time").compareTo(id(a, "time")));
        JsonObject user = request.param("is_login").equals("1") ? server.user(request) : null;
        if (user != null) {
            List<JsonObject> reads = where(server, "notice_reads", "member_id", memberId(user), "cour_id", courseId);
            JsonObject read = reads.isEmpty() ? new JsonObject() : reads.get(0);
            if (reads.isEmpty()) {
                read.addProperty("member_id", memberId(user));
                read.addProperty("cour_id", courseId);
                section(server, "notice_reads").add(read);
            }
            read.addProperty("time", LocalDateTime.now().format(TIME));
        }
        JsonArray page = new JsonArray();
        for (JsonObject n : page(all, request.intParam("page", 1), request.intParam("page_count", 10))) {
            JsonObject item = new JsonObject();
            item.add("time", n.get("time"));
            item.add("content", n.get("content"));
            page.add(item);
        }
        JsonObject reply = MallServer.ok();
        reply.addProperty("count", all.size());
        reply.add("msg_list", page);
        return reply;
    }

    private static <T> List<T> page(List<T> all, int page, int perPage) {
        int from = Math.max(0, (page - 1) * perPage);
        return from >= all.size() ? new ArrayList<>() : all.subList(from, Math.min(all.size(), from + perPage));
    }

    /** post/mycourse.php add_cour (id, user): a free course joins the member's courses. */
    private static JsonObject join(MallServer server, MallServer.Request request) {
        JsonObject user = server.user(request);
        if (user == null) {
            return notSignedIn();
        }
        JsonObject course = server.find("courses", "id", request.param("id"));
        if (course == null) {
            return noCourse();
        }
        if (myCourse(server, user, id(course, "id")) != null) {
            return MallServer.reply(2, "该课程已在我的课程中");
        }
        if (!isFree(course)) {
            return MallServer.reply(4, "收费课程需购买后才能学习");
        }
        JsonObject mine = new JsonObject();
        mine.addProperty("member_id", memberId(user));
        mine.addProperty("cour_id", id(course, "id"));
        mine.addProperty("bought", false);
        mine.addProperty("join_time", LocalDateTime.now().format(TIME));
        mine.addProperty("progress", 0);
        section(server, "my_courses").add(mine);
        return MallServer.ok();
    }

    /**
     * evaluate.php goods (cour_id, user, page): the course's average, its labels with their counts,
     * a page of comments (newest first), their total and the member's own rating.
     */
    private static JsonObject ratings(MallServer server, MallServer.Request request) {
        String courseId = request.param("cour_id");
        if (server.find("courses", "id", courseId) == null) {
            return noCourse();
        }
        JsonObject user = server.user(request);
        List<JsonObject> all = where(server, "ratings", "cour_id", courseId);
        all.sort((a, b) -> Long.compare(b.get("addtime").getAsLong(), a.get("addtime").getAsLong()));
        double sum = 0;
        for (JsonObject r : all) {
            sum += r.get("star").getAsDouble();
        }
        JsonObject data = new JsonObject();
        data.addProperty("avgs", all.isEmpty() ? 0 : Math.round(sum / all.size() * 10) / 10.0);
        data.addProperty("tatol", all.size());
        JsonArray labels = new JsonArray();
        for (JsonElement e : section(server, "rating_labels")) {
            int count = 0;
            for (JsonObject r : all) {
                count += r.getAsJsonArray("labels").contains(e.getAsJsonObject().get("lables_id")) ? 1 : 0;
            }
            if (count > 0) {
                JsonObject label = e.getAsJsonObject().deepCopy();
                label.addProperty("count", count);
                labels.add(label);
            }
        }
        data.add("lables_list", labels);
        JsonArray comments = new JsonArray();
        for (JsonObject r : page(all, Math.max(1, request.intParam("page", 1)), COMMENTS_PER_PAGE)) {
            JsonObject c = new JsonObject();
            c.addProperty("member_name", id(server.find("users", "member_id", id(r, "member_id")), "member_name"));
            c.add("content", r.get("content"));
            c.addProperty("teacher_explain", id(r, "teacher_explain"));
            c.addProperty("addtime", id(r, "addtime"));
            c.addProperty("star", id(r, "star"));
            comments.add(c);
        }
        data.add("evaluate_list", comments);
        List<JsonObject> mine = where(server, "ratings", "cour_id", courseId, "member_id", memberId(user));
        data.addProperty("is_evaluate", user != null && !mine.isEmpty() ? 1 : 0);
        if (user != null && !mine.isEmpty()) {
            JsonObject my = new JsonObject();
            my.addProperty("my_star", id(mine.get(0), "star"));
            data.add("my_evaluate", my);
        }
        JsonObject reply = MallServer.ok();
        reply.add("data", data);
        return reply;
    }

    /** evaluate.php getLables: the labels a rating may carry. */
    private static JsonObject labels(MallServer server) {
        JsonObject reply = MallServer.ok();
        reply.add("data", section(server, "rating_labels").deepCopy());
        return reply;
    }

    /**
     * post/evaluate.php add_evaluateGoods (user, cour_id, star, content, anony, lables_ids): one
     * rating per member and course, from a member who has the course, with 0.5 to 5 stars, 1 to
     * 100 characters and 1 to 3 known labels.
     */
    private static JsonObject rate(MallServer server, MallServer.Request request) {
        JsonObject user = server.user(request);
        if (user == null) {
            return notSignedIn();
        }
        JsonObject course = server.find("courses", "id", request.param("cour_id"));
        if (course == null) {
            return noCourse();
        }
        if (!owns(server, user, course)) {
            return MallServer.reply(4, "加入或购买课程后才能评价");
        }
        if (!where(server, "ratings", "cour_id", id(course, "id"), "member_id", memberId(user)).isEmpty()) {
            return MallServer.reply(5, "您已评价过该课程");
        }
        double star;
        try {
            star = Double.parseDouble(request.param("star"));
        } catch (NumberFormatException e) {
            star = 0;
        }
        String content = request.param("content");
        List<String> labelIds = request.param("lables_ids").isEmpty() ? new ArrayList<>()
                : Arrays.asList(request.param("lables_ids").split(","));
        for (String label : labelIds) {
            if (where(server, "rating_labels", "lables_id", label).isEmpty()) {
                return MallServer.reply(6, "标签不存在");
            }
        }
        if (star < 0.5 || star > 5 || content.isEmpty() || content.length() > 100
                || labelIds.isEmpty() || labelIds.size() > 3) {
            return MallServer.reply(6, "评价内容不完整");
        }
        JsonObject rating = new JsonObject();
        rating.addProperty("member_id", memberId(user));
        rating.addProperty("cour_id", id(course, "id"));
        rating.addProperty("star", star);
        rating.addProperty("content", content);
        JsonArray labels = new JsonArray();
        labelIds.forEach(labels::add);
        rating.add("labels", labels);
        rating.addProperty("addtime", System.currentTimeMillis() / 1000);
        rating.addProperty("teacher_explain", "");
        section(server, "ratings").add(rating);
        return MallServer.ok();
    }

    /**
     * post/watch.php add_watch (cour_id, less_id, user, watch_state, is_repeat_watch): the member's
     * watch state of the lesson; a lesson watched to the end stays "end".
     */
    private static JsonObject addWatch(MallServer server, MallServer.Request request) {
        JsonObject user = server.user(request);
        if (user == null) {
            return notSignedIn();
        }
        JsonObject lesson = server.find("lessons", "id", request.param("less_id"));
        if (lesson == null || !id(lesson, "cour_id").equals(request.param("cour_id"))) {
            return MallServer.reply(1, "课时不存在");
        }
        String state = request.param("watch_state");
        if (!Arrays.asList("no", "ing", "end").contains(state)) {
            return MallServer.reply(6, "观看状态不正确");
        }
        List<JsonObject> old = where(server, "watch_records", "member_id", memberId(user), "less_id", id(lesson, "id"));
        JsonObject record = old.isEmpty() ? new JsonObject() : old.get(0);
        if (old.isEmpty()) {
            record.addProperty("member_id", memberId(user));
            record.addProperty("cour_id", id(lesson, "cour_id"));
            record.addProperty("less_id", id(lesson, "id"));
            section(server, "watch_records").add(record);
        }
        record.addProperty("watch_state", "end".equals(id(record, "watch_state")) ? "end" : state);
        record.addProperty("is_repeat_watch", request.intParam("is_repeat_watch", 0));
        record.addProperty("time", LocalDateTime.now().format(TIME));
        return MallServer.ok();
    }

    /**
     * post/watch.php addCourseWatchRecord (less_id, user, cour_id, w_behavior, type): the player's
     * record of what was played ({"RecordList": [...]}, as record/PlayerRecordManager keeps it),
     * kept with the lesson.
     */
    private static JsonObject addWatchRecord(MallServer server, MallServer.Request request) {
        JsonObject user = server.user(request);
        if (user == null) {
            return notSignedIn();
        }
        JsonObject lesson = server.find("lessons", "id", request.param("less_id"));
        if (lesson == null || !id(lesson, "cour_id").equals(request.param("cour_id"))) {
            return MallServer.reply(1, "课时不存在");
        }
        JsonElement behavior;
        try {
            behavior = JsonParser.parseString(request.param("w_behavior"));
        } catch (RuntimeException e) {
            behavior = null;
        }
        if (behavior == null || !behavior.isJsonObject() || !behavior.getAsJsonObject().has("RecordList")) {
            return MallServer.reply(6, "观看记录格式不正确");
        }
        JsonObject record = new JsonObject();
        record.addProperty("member_id", memberId(user));
        record.addProperty("cour_id", id(lesson, "cour_id"));
        record.addProperty("less_id", id(lesson, "id"));
        record.addProperty("type", request.param("type"));
        record.add("behavior", behavior);
        section(server, "watch_behaviors").add(record);
        return MallServer.ok();
    }

    /**
     * mydata.php my_new_lesson (user, page, page_count): published lessons of the member's own
     * courses that the member has not watched yet, in course order.
     */
    private static JsonObject unreadLessons(MallServer server, MallServer.Request request) {
        JsonObject user = server.user(request);
        if (user == null) {
            return notSignedIn();
        }
        List<JsonObject> unread = new ArrayList<>();
        for (JsonObject mine : where(server, "my_courses", "member_id", memberId(user))) {
            JsonObject course = server.find("courses", "id", id(mine, "cour_id"));
            if (course == null || !owns(server, user, course)) {
                continue;
            }
            for (JsonObject l : courseLessons(server, id(course, "id"))) {
                if (l.get("published").getAsInt() != 0 && l.get("is_jobticket").getAsInt() == 0
                        && where(server, "watch_records", "member_id", memberId(user), "less_id", id(l, "id")).isEmpty()) {
                    unread.add(l);
                }
            }
        }
        JsonArray list = new JsonArray();
        for (JsonObject l : page(unread, request.intParam("page", 1), request.intParam("page_count", 10))) {
            list.add(lessonJson(server, l, user));
        }
        JsonObject reply = MallServer.ok();
        reply.add("less_list", list);
        return reply;
    }
}
