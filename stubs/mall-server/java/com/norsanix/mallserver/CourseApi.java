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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.norsanix.mallserver.MallServer.memberId;
import static com.norsanix.mallserver.MallServer.ofMember;
import static com.norsanix.mallserver.MallServer.str;

final class CourseApi {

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

    static JsonObject noCourse() {
        return MallServer.reply(1, "课程不存在");
    }

    private static boolean isFree(JsonObject course) {
        return course.get("price1").getAsDouble() == 0;
    }

    /** Joined or bought: the member's entry in "my_courses", or null. */
    static JsonObject myCourse(MallServer server, JsonObject user, String courseId) {
        return user == null ? null
                : server.first("my_courses", ofMember(memberId(user)).and(m -> str(m, "cour_id").equals(courseId)));
    }

    /** A new entry of the member in "my_courses": the course joined, not bought. */
    static JsonObject addMyCourse(MallServer server, JsonObject user, String courseId) {
        JsonObject mine = new JsonObject();
        mine.addProperty("member_id", memberId(user));
        mine.addProperty("cour_id", courseId);
        mine.addProperty("bought", false);
        mine.addProperty("join_time", MallServer.now());
        mine.addProperty("progress", 0);
        server.list("my_courses").add(mine);
        return mine;
    }

    /** The member has the course: bought it, or joined it while it is free. */
    static boolean owns(MallServer server, JsonObject user, JsonObject course) {
        JsonObject mine = myCourse(server, user, str(course, "id"));
        return mine != null && (mine.get("bought").getAsBoolean() || isFree(course));
    }

    /** The course's lessons, in course order. */
    static List<JsonObject> lessons(MallServer server, String courseId) {
        List<JsonObject> list = server.where("lessons", l -> str(l, "cour_id").equals(courseId));
        list.sort((a, b) -> a.get("number").getAsInt() - b.get("number").getAsInt());
        return list;
    }

    /** The lesson the request names (less_id) when it is one of the course's (cour_id), else null. */
    static JsonObject lessonOf(MallServer server, MallServer.Request request) {
        JsonObject lesson = server.find("lessons", "id", request.param("less_id"));
        return lesson != null && str(lesson, "cour_id").equals(request.param("cour_id")) ? lesson : null;
    }

    /** The course's trial lesson, the one anyone may play. */
    static boolean isTrial(JsonObject lesson) {
        return lesson.has("free") && lesson.get("free").getAsBoolean();
    }

    /** A new row of the member about the lesson: {member_id, cour_id, less_id}. */
    static JsonObject lessonRow(String memberId, JsonObject lesson) {
        JsonObject row = new JsonObject();
        row.addProperty("member_id", memberId);
        row.addProperty("cour_id", str(lesson, "cour_id"));
        row.addProperty("less_id", str(lesson, "id"));
        return row;
    }

    /** The name of the course's school. */
    static String producerName(MallServer server, JsonObject course) {
        return str(server.find("producers", "id", str(course, "producer_id")), "name");
    }

    /**
     * A course as the app's lists read it (CourseInfoInstance): the fields given, as stored, its
     * school's name ("producer") and its lesson counts; each list adds the rest.
     */
    static JsonObject courseInfo(MallServer server, JsonObject course, String... fields) {
        JsonObject c = new JsonObject();
        for (String field : fields) {
            c.add(field, course.get(field));
        }
        c.addProperty("producer", producerName(server, course));
        addLessonCounts(server, c, str(course, "id"));
        return c;
    }

    /** Adds less_total, less_publish (the published lessons) and questions (theirs, summed) of the course. */
    private static void addLessonCounts(MallServer server, JsonObject into, String courseId) {
        List<JsonObject> lessons = lessons(server, courseId);
        int published = 0;
        int questions = 0;
        for (JsonObject l : lessons) {
            published += l.get("published").getAsInt() != 0 ? 1 : 0;
            questions += l.get("questions").getAsInt();
        }
        into.addProperty("less_total", lessons.size());
        into.addProperty("less_publish", published);
        into.addProperty("questions", questions);
    }

    /** The school as a course's "producer": as the browse area sends it, but counting all its courses. */
    private static JsonObject producerJson(MallServer server, JsonObject producer, JsonObject user) {
        JsonObject p = BrowseApi.school(server, producer, user);
        p.addProperty("sale_gcount",
                String.valueOf(server.where("courses", c -> str(c, "producer_id").equals(str(producer, "id"))).size()));
        return p;
    }

    /** The member's row of a section about the lesson, or null. */
    private static JsonObject lessonRowOf(MallServer server, String section, JsonObject user, JsonObject lesson) {
        return server.first(section, ofMember(memberId(user)).and(r -> str(r, "less_id").equals(str(lesson, "id"))));
    }

    /** A lesson as the app reads it (LessonInfoInstance), with this member's watch and answer state. */
    private static JsonObject lessonJson(MallServer server, JsonObject lesson, JsonObject user) {
        JsonObject course = server.find("courses", "id", str(lesson, "cour_id"));
        JsonObject l = new JsonObject();
        for (String field : new String[] {"id", "name", "pix_id", "cour_id", "questions", "published", "publish_time",
                "url", "file_url", "file_guid", "file_version", "info_version", "length", "is_jobticket"}) {
            l.addProperty(field, str(lesson, field));
        }
        l.addProperty("number", isTrial(lesson) ? "0" : str(lesson, "number"));
        l.addProperty("type", l.get("is_jobticket").getAsString().equals("1") ? "3"
                : str(lesson, "url").endsWith(".wkt") ? "1" : "2");
        l.addProperty("cour_name", str(course, "name"));
        l.addProperty("producer", producerName(server, course));
        JsonObject watched = lessonRowOf(server, "watch_records", user, lesson);
        l.addProperty("watch_state", watched == null ? "no" : str(watched, "watch_state"));
        l.addProperty("is_answered", lessonRowOf(server, "answers", user, lesson) == null ? 0 : 1);
        return l;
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
        addLessonCounts(server, d, str(course, "id"));
        d.addProperty("students_count", BrowseApi.learners(server, course));
        d.addProperty("fans_count", BrowseApi.fans(server, course));
        d.addProperty("is_fan", BrowseApi.favorite(server, user, "cour_id", str(course, "id")) == null ? 0 : 1);
        d.addProperty("is_bought", owns(server, user, course) ? 1 : 0);
        d.addProperty("is_newnotice", hasNewNotice(server, user, str(course, "id")) ? 1 : 0);
        JsonObject producer = producerJson(server, server.find("producers", "id", str(course, "producer_id")), user);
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
        for (JsonObject l : lessons(server, str(course, "id"))) {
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

    /** The member's "notice_reads" row of the course, or null. */
    private static JsonObject noticeRead(MallServer server, JsonObject user, String courseId) {
        return server.first("notice_reads", ofMember(memberId(user)).and(r -> str(r, "cour_id").equals(courseId)));
    }

    private static boolean hasNewNotice(MallServer server, JsonObject user, String courseId) {
        if (user == null) {
            return false;
        }
        String last = str(noticeRead(server, user, courseId), "time");
        for (JsonObject n : server.where("notices", n -> str(n, "cour_id").equals(courseId))) {
            if (str(n, "time").compareTo(last) > 0) {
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
        List<JsonObject> all = server.where("notices", n -> str(n, "cour_id").equals(courseId));
        all.sort((a, b) -> str(b, "time").compareTo(str(a, "time")));
        JsonObject user = request.param("is_login").equals("1") ? server.user(request) : null;
        if (user != null) {
            JsonObject read = noticeRead(server, user, courseId);
            if (read == null) {
                read = new JsonObject();
                read.addProperty("member_id", memberId(user));
                read.addProperty("cour_id", courseId);
                server.list("notice_reads").add(read);
            }
            read.addProperty("time", MallServer.now());
        }
        JsonArray page = new JsonArray();
        for (JsonObject n : MallServer.page(all, request)) {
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

    /** post/mycourse.php add_cour (id, user): a free course joins the member's courses. */
    private static JsonObject join(MallServer server, MallServer.Request request) {
        JsonObject user = server.user(request);
        if (user == null) {
            return MallServer.notSignedIn();
        }
        JsonObject course = server.find("courses", "id", request.param("id"));
        if (course == null) {
            return noCourse();
        }
        if (myCourse(server, user, str(course, "id")) != null) {
            return MallServer.reply(2, "该课程已在我的课程中");
        }
        if (!isFree(course)) {
            return MallServer.reply(4, "收费课程需购买后才能学习");
        }
        addMyCourse(server, user, str(course, "id"));
        return MallServer.ok();
    }

    /** The member's rating of the course, or null. */
    private static JsonObject myRating(MallServer server, JsonObject user, String courseId) {
        return server.first("ratings", ofMember(memberId(user)).and(r -> str(r, "cour_id").equals(courseId)));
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
        List<JsonObject> all = server.where("ratings", r -> str(r, "cour_id").equals(courseId));
        all.sort((a, b) -> Long.compare(b.get("addtime").getAsLong(), a.get("addtime").getAsLong()));
        double sum = 0;
        for (JsonObject r : all) {
            sum += r.get("star").getAsDouble();
        }
        JsonObject data = new JsonObject();
        data.addProperty("avgs", all.isEmpty() ? 0 : Math.round(sum / all.size() * 10) / 10.0);
        data.addProperty("tatol", all.size());
        JsonArray labels = new JsonArray();
        for (JsonElement e : server.list("rating_labels")) {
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
        for (JsonObject r : MallServer.page(all, request.intParam("page", 1), COMMENTS_PER_PAGE)) {
            JsonObject c = new JsonObject();
            c.addProperty("member_name", str(server.find("users", "member_id", str(r, "member_id")), "member_name"));
            c.add("content", r.get("content"));
            c.addProperty("teacher_explain", str(r, "teacher_explain"));
            c.addProperty("addtime", str(r, "addtime"));
            c.addProperty("star", str(r, "star"));
            comments.add(c);
        }
        data.add("evaluate_list", comments);
        JsonObject mine = user == null ? null : myRating(server, user, courseId);
        data.addProperty("is_evaluate", mine != null ? 1 : 0);
        if (mine != null) {
            JsonObject my = new JsonObject();
            my.addProperty("my_star", str(mine, "star"));
            data.add("my_evaluate", my);
        }
        JsonObject reply = MallServer.ok();
        reply.add("data", data);
        return reply;
    }

    /** evaluate.php getLables: the labels a rating may carry. */
    private static JsonObject labels(MallServer server) {
        JsonObject reply = MallServer.ok();
        reply.add("data", server.list("rating_labels").deepCopy());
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
            return MallServer.notSignedIn();
        }
        JsonObject course = server.find("courses", "id", request.param("cour_id"));
        if (course == null) {
            return noCourse();
        }
        if (!owns(server, user, course)) {
            return MallServer.reply(4, "加入或购买课程后才能评价");
        }
        if (myRating(server, user, str(course, "id")) != null) {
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
            if (server.first("rating_labels", l -> str(l, "lables_id").equals(label)) == null) {
                return MallServer.reply(6, "标签不存在");
            }
        }
        if (star < 0.5 || star > 5 || content.isEmpty() || content.length() > 100
                || labelIds.isEmpty() || labelIds.size() > 3) {
            return MallServer.reply(6, "评价内容不完整");
        }
        JsonObject rating = new JsonObject();
        rating.addProperty("member_id", memberId(user));
        rating.addProperty("cour_id", str(course, "id"));
        rating.addProperty("star", star);
        rating.addProperty("content", content);
        JsonArray labels = new JsonArray();
        labelIds.forEach(labels::add);
        rating.add("labels", labels);
        rating.addProperty("addtime", System.currentTimeMillis() / 1000);
        rating.addProperty("teacher_explain", "");
        server.list("ratings").add(rating);
        return MallServer.ok();
    }

    /**
     * post/watch.php add_watch (cour_id, less_id, user, watch_state, is_repeat_watch): the member's
     * watch state of the lesson; a lesson watched to the end stays "end".
     */
    private static JsonObject addWatch(MallServer server, MallServer.Request request) {
        JsonObject user = server.user(request);
        if (user == null) {
            return MallServer.notSignedIn();
        }
        JsonObject lesson = lessonOf(server, request);
        if (lesson == null) {
            return MallServer.reply(1, "课时不存在");
        }
        String state = request.param("watch_state");
        if (!Arrays.asList("no", "ing", "end").contains(state)) {
            return MallServer.reply(6, "观看状态不正确");
        }
        JsonObject record = lessonRowOf(server, "watch_records", user, lesson);
        if (record == null) {
            record = lessonRow(memberId(user), lesson);
            server.list("watch_records").add(record);
        }
        record.addProperty("watch_state", "end".equals(str(record, "watch_state")) ? "end" : state);
        record.addProperty("is_repeat_watch", request.intParam("is_repeat_watch", 0));
        record.addProperty("time", MallServer.now());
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
            return MallServer.notSignedIn();
        }
        JsonObject lesson = lessonOf(server, request);
        if (lesson == null) {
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
        JsonObject record = lessonRow(memberId(user), lesson);
        record.addProperty("type", request.param("type"));
        record.add("behavior", behavior);
        server.list("watch_behaviors").add(record);
        return MallServer.ok();
    }

    /**
     * mydata.php my_new_lesson (user, page, page_count): published lessons of the member's own
     * courses that the member has not watched yet, in course order.
     */
    private static JsonObject unreadLessons(MallServer server, MallServer.Request request) {
        JsonObject user = server.user(request);
        if (user == null) {
            return MallServer.notSignedIn();
        }
        List<JsonObject> unread = new ArrayList<>();
        for (JsonObject mine : server.where("my_courses", ofMember(memberId(user)))) {
            JsonObject course = server.find("courses", "id", str(mine, "cour_id"));
            if (course == null || !owns(server, user, course)) {
                continue;
            }
            for (JsonObject l : lessons(server, str(course, "id"))) {
                if (l.get("published").getAsInt() != 0 && l.get("is_jobticket").getAsInt() == 0
                        && lessonRowOf(server, "watch_records", user, l) == null) {
                    unread.add(l);
                }
            }
        }
        JsonArray list = new JsonArray();
        for (JsonObject l : MallServer.page(unread, request)) {
            list.add(lessonJson(server, l, user));
        }
        JsonObject reply = MallServer.ok();
        reply.add("less_list", list);
        return reply;
    }
}
