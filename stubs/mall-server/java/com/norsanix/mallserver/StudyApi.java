// Study endpoints of the stand-in mall server: a lesson's questions (question.php), answering them
// (post/answer.php: the answer packages uploaded, then the answers submitted), the answer report
// (curriculum.php view_answer_report), wrong questions, achievements and My courses (mydata.php),
// the learning record (post/watch.php recordLearnTime) and removing a course (post/mycourse.php).
//
// Sections of this area:
//   "questions"    {id, less_id, type, name, answer, file, guid}: "answer" is the right answer, a bit
//                  mask of the options (A 1, B 2, C 4, D 8; a judgment: 1 right, 2 wrong); "file"
//                  is the question package under files/question/ (see stubs/wktkernel/question.c).
//   "answers"      {member_id, cour_id, less_id, question_id, answer, package, package_guid, time}:
//                  a member's latest answer to a question (0 unanswered). Answers are graded when
//                  read: only objective questions (types 1, 2, 7, 8) are graded, right when the mask
//                  equals the question's.
//   "answer_files" {member_id, size}: the answer packages uploaded (their bytes are not kept, nor
//                  served: a review finds the package the app saved; the seeded ones are served
//                  from files/answer/).
//   "study_time"   {member_id, cour_id, less_id, time, seconds}: one per submission, the time spent
//                  answering. Study time per day also counts the course area's "watch_records" of
//                  lessons watched to the end, at the lesson's length.
// A "my_courses" entry (see CourseApi) also gets "learned" (the lesson places recorded by
// recordLearnTime), "progress" (how many) and "learn_time" (when last).
package com.norsanix.mallserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;

import static com.norsanix.mallserver.MallServer.memberId;
import static com.norsanix.mallserver.MallServer.ofMember;
import static com.norsanix.mallserver.MallServer.str;

final class StudyApi {

    private static final String[] SLOTS = {"t03", "t36", "t69", "t912", "t1215", "t1518", "t1821", "t2124"};

    private StudyApi() {
    }

    static void register(MallServer server) {
        server.register("question", "questions", r -> questions(server, r));
        server.register("post/answer", "upload", r -> upload(server, r));
        server.register("post/answer", "add_answer", r -> addAnswer(server, r));
        server.register("post/watch", "recordLearnTime", r -> recordLearnTime(server, r));
        server.register("curriculum", "view_answer_report", r -> report(server, r));
        server.register("mydata", "my_wrong_cour", r -> wrongCourses(server, r));
        server.register("mydata", "my_wrong_less", r -> wrongLessons(server, r));
        server.register("mydata", "dur_distribution", r -> durations(server, r));
        server.register("mydata", "study_report", r -> studyReport(server, r));
        server.register("mydata", "my_cour2", r -> myCourses(server, r));
        server.register("post/mycourse", "del_cour", r -> deleteCourse(server, r));
    }

    private static JsonObject listReply(String field, List<JsonObject> items, MallServer.Request request) {
        JsonArray list = new JsonArray();
        MallServer.page(items, request).forEach(list::add);
        JsonObject reply = MallServer.ok();
        reply.add(field, list);
        return reply;
    }

    private static JsonObject question(MallServer server, String id) {
        return server.find("questions", "id", id);
    }

    private static boolean graded(JsonObject question) {
        int type = question.get("type").getAsInt();
        return type == 1 || type == 2 || type == 7 || type == 8;
    }

    /** A stored answer graded against its question: 1 right, 0 wrong, -1 not graded. */
    private static int grade(MallServer server, JsonObject answer) {
        JsonObject q = question(server, str(answer, "question_id"));
        if (q == null || !graded(q)) {
            return -1;
        }
        int given = answer.get("answer").getAsInt();
        return given != 0 && given == q.get("answer").getAsInt() ? 1 : 0;
    }

    private static List<JsonObject> answers(MallServer server, String memberId, Predicate<JsonObject> test) {
        return server.where("answers", ofMember(memberId).and(test));
    }

    /** The member's answers that are graded wrong. */
    static List<JsonObject> wrongAnswers(MallServer server, String memberId, Predicate<JsonObject> test) {
        List<JsonObject> wrong = answers(server, memberId, test);
        wrong.removeIf(a -> grade(server, a) != 0);
        return wrong;
    }

    /** The answer was given today. */
    static boolean givenToday(JsonObject answer) {
        return str(answer, "time").startsWith(LocalDate.now().toString());
    }

    /** {right, graded} of the answers. */
    private static int[] score(MallServer server, List<JsonObject> answers) {
        int[] score = new int[2];
        for (JsonObject a : answers) {
            int g = grade(server, a);
            if (g >= 0) {
                score[0] += g;
                score[1]++;
            }
        }
        return score;
    }

    private static float rate(int[] score) {
        return score[1] == 0 ? 0f : (float) score[0] / score[1];
    }

    /** The other users, or those of them the test holds for. */
    private static List<String> others(MallServer server, String memberId, Predicate<String> test) {
        List<String> ids = new ArrayList<>();
        for (JsonElement u : server.list("users")) {
            String id = str(u.getAsJsonObject(), "member_id");
            if (!id.equals(memberId) && test.test(id)) {
                ids.add(id);
            }
        }
        return ids;
    }

    /** Share of the others whose value is below the given one. */
    private static float beats(List<String> others, double mine, ToDoubleFunction<String> valueOf) {
        long beaten = others.stream().filter(id -> mine > valueOf.applyAsDouble(id)).count();
        return others.isEmpty() ? 0f : (float) beaten / others.size();
    }

    /**
     * Why the member may not answer the lesson (a reply), or null when the member may: it is its
     * course's trial lesson, or of a course the member has.
     */
    private static JsonObject refusal(MallServer server, JsonObject user, JsonObject lesson) {
        if (user == null) {
            return MallServer.notSignedIn();
        }
        if (lesson == null) {
            return MallServer.reply(1, "课时不存在");
        }
        JsonObject course = server.find("courses", "id", str(lesson, "cour_id"));
        if (course == null || !CourseApi.isTrial(lesson) && !CourseApi.owns(server, user, course)) {
            return MallServer.reply(5, "请先购买课程");
        }
        return null;
    }

    /**
     * question.php questions (less_id, cour_id, user, show): the lesson's questions with the
     * member's graded answers; show=0 gives only the ones the member answered wrong.
     */
    private static JsonObject questions(MallServer server, MallServer.Request request) {
        JsonObject user = server.user(request);
        JsonObject lesson = CourseApi.lessonOf(server, request);
        JsonObject refused = refusal(server, user, lesson);
        if (refused != null) {
            return refused;
        }
        JsonObject course = server.find("courses", "id", str(lesson, "cour_id"));
        boolean wrongOnly = request.intParam("show", 1) == 0;
        JsonArray list = new JsonArray();
        for (JsonObject q : server.where("questions", q -> str(q, "less_id").equals(str(lesson, "id")))) {
            List<JsonObject> mine = answers(server, memberId(user), a -> str(a, "question_id").equals(str(q, "id")));
            JsonObject answer = mine.isEmpty() ? null : mine.get(0);
            int grade = answer == null ? -1 : grade(server, answer);
            if (wrongOnly && grade != 0) {
                continue;
            }
            JsonObject item = new JsonObject();
            for (String field : new String[] {"id", "type", "name", "answer", "file", "guid"}) {
                item.add(field, q.get(field));
            }
            item.addProperty("publisher", str(course, "teacher"));
            item.addProperty("publish_time", str(lesson, "publish_time"));
            JsonObject my = new JsonObject();
            my.addProperty("is_answer", answer != null && answer.get("answer").getAsInt() != 0 ? 1 : 0);
            my.addProperty("is_correct", grade == 1 ? 1 : 0);
            my.addProperty("package", str(answer, "package"));
            my.addProperty("package_guid", str(answer, "package_guid"));
            item.add("my_answer", my);
            item.addProperty("answer_time", str(answer, "time"));
            list.add(item);
        }
        JsonObject reply = MallServer.ok();
        reply.add("ques_list", list);
        return reply;
    }

    /** post/answer.php upload (multipart "answerfile", the token in the "user" header). */
    private static JsonObject upload(MallServer server, MallServer.Request request) {
        JsonObject user = server.user(request);
        if (user == null) {
            return MallServer.notSignedIn();
        }
        byte[] file = request.files.get("answerfile");
        if (file == null || file.length == 0) {
            return MallServer.reply(6, "没有收到答题包");
        }
        JsonObject record = new JsonObject();
        record.addProperty("member_id", memberId(user));
        record.addProperty("size", file.length);
        server.list("answer_files").add(record);
        return MallServer.ok();
    }

    /**
     * post/answer.php add_answer (cour_id, less_id, user, duration, question_list [{question_id,
     * answer, package, uid}]): keeps each answer as the member's latest to that question and the
     * time spent.
     */
    private static JsonObject addAnswer(MallServer server, MallServer.Request request) {
        JsonObject user = server.user(request);
        JsonObject lesson = CourseApi.lessonOf(server, request);
        JsonObject refused = refusal(server, user, lesson);
        if (refused != null) {
            return refused;
        }
        JsonArray given;
        try {
            given = JsonParser.parseString(request.param("question_list")).getAsJsonArray();
        } catch (RuntimeException e) {
            return MallServer.reply(6, "答案格式不正确");
        }
        for (JsonElement e : given) {
            JsonObject q = question(server, str(e.getAsJsonObject(), "question_id"));
            if (q == null || !str(q, "less_id").equals(str(lesson, "id"))) {
                return MallServer.reply(6, "题目不属于该课时");
            }
        }
        String memberId = memberId(user);
        String time = MallServer.now();
        for (JsonElement e : given) {
            JsonObject g = e.getAsJsonObject();
            JsonObject q = question(server, str(g, "question_id"));
            answers(server, memberId, a -> str(a, "question_id").equals(str(q, "id"))).forEach(server.list("answers")::remove);
            JsonObject a = CourseApi.lessonRow(memberId, lesson);
            a.addProperty("question_id", str(q, "id"));
            a.addProperty("answer", g.has("answer") ? g.get("answer").getAsInt() : 0);
            a.addProperty("package", str(g, "package"));
            a.addProperty("package_guid", str(g, "uid"));
            a.addProperty("time", time);
            server.list("answers").add(a);
        }
        JsonObject spent = CourseApi.lessonRow(memberId, lesson);
        spent.addProperty("time", time);
        spent.addProperty("seconds", Math.max(0, request.intParam("duration", 0)));
        server.list("study_time").add(spent);
        return MallServer.ok();
    }

    /** post/watch.php recordLearnTime (cour_id, c_num, user): lesson c_num of a course of the member learned. */
    private static JsonObject recordLearnTime(MallServer server, MallServer.Request request) {
        JsonObject user = server.user(request);
        if (user == null) {
            return MallServer.notSignedIn();
        }
        JsonObject mine = CourseApi.myCourse(server, user, request.param("cour_id"));
        if (mine == null) {
            return MallServer.reply(1, "该课程不在我的课程中");
        }
        int place = request.intParam("c_num", 0);
        if (place < 1 || place > CourseApi.lessons(server, request.param("cour_id")).size()) {
            return MallServer.reply(6, "课时不存在");
        }
        if (!mine.has("learned")) {
            mine.add("learned", new JsonArray());
        }
        JsonArray learned = mine.getAsJsonArray("learned");
        if (!learned.contains(new JsonPrimitive(place))) {
            learned.add(place);
        }
        mine.addProperty("progress", learned.size());
        mine.addProperty("learn_time", MallServer.now());
        return MallServer.ok();
    }

    /** Seconds of the member's latest submission for the lesson, or -1. */
    private static int lastDuration(MallServer server, String memberId, String lessonId) {
        int seconds = -1;
        for (JsonObject t : server.where("study_time", ofMember(memberId).and(t -> str(t, "less_id").equals(lessonId)))) {
            seconds = t.get("seconds").getAsInt();
        }
        return seconds;
    }

    /**
     * curriculum.php view_answer_report (user, cour_id, less_id): the member's share of right
     * answers in the lesson and the share of other users it beats, the time spent on the latest
     * submission and the share of other users who answered the lesson more slowly.
     */
    private static JsonObject report(MallServer server, MallServer.Request request) {
        JsonObject user = server.user(request);
        if (user == null) {
            return MallServer.notSignedIn();
        }
        String memberId = memberId(user);
        String lessonId = request.param("less_id");
        Predicate<JsonObject> inLesson = a -> str(a, "less_id").equals(lessonId) && str(a, "cour_id").equals(request.param("cour_id"));
        List<JsonObject> mine = answers(server, memberId, inLesson);
        if (mine.isEmpty()) {
            return MallServer.reply(1, "尚未答题");
        }
        float correct = rate(score(server, mine));
        int duration = lastDuration(server, memberId, lessonId);
        JsonObject data = new JsonObject();
        data.addProperty("correctness", correct);
        List<String> answered = others(server, memberId, id -> !answers(server, id, inLesson).isEmpty());
        data.addProperty("correctwin", beats(answered, correct, id -> rate(score(server, answers(server, id, inLesson)))));
        data.addProperty("duration", duration);
        data.addProperty("durationwin", beats(answered, -duration, id -> -lastDuration(server, id, lessonId)));
        data.addProperty("adpic", "report.png");
        JsonObject reply = MallServer.ok();
        reply.add("data", data);
        return reply;
    }

    /** A course of the member's lists: as stored, with the school's name and the lesson counts. */
    private static JsonObject courseJson(MallServer server, JsonObject course) {
        JsonObject c = CourseApi.courseInfo(server, course, "id", "name", "pix_id", "small_pix_id", "price2", "status",
                "fans_count", "valid_time", "learn_count");
        c.add("price", course.get("price1"));
        c.addProperty("state", 1);
        return c;
    }

    /** mydata.php my_wrong_cour (user, page, page_count): the courses the member has wrong answers in. */
    private static JsonObject wrongCourses(MallServer server, MallServer.Request request) {
        JsonObject user = server.user(request);
        if (user == null) {
            return MallServer.notSignedIn();
        }
        String memberId = memberId(user);
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : server.list("courses")) {
            String courseId = str(e.getAsJsonObject(), "id");
            Predicate<JsonObject> inCourse = a -> str(a, "cour_id").equals(courseId);
            List<JsonObject> wrong = wrongAnswers(server, memberId, inCourse);
            if (!wrong.isEmpty()) {
                int[] score = score(server, answers(server, memberId, inCourse));
                JsonObject c = courseJson(server, e.getAsJsonObject());
                c.addProperty("wrongs", wrong.size());
                c.addProperty("rights", score[0]);
                c.addProperty("avg_rights", rate(score));
                c.addProperty("is_new", wrong.stream().anyMatch(StudyApi::givenToday) ? 1 : 0);
                list.add(c);
            }
        }
        return listReply("cour_list", list, request);
    }

    /** mydata.php my_wrong_less (user, cour_id, page, page_count): the course's lessons with wrong answers. */
    private static JsonObject wrongLessons(MallServer server, MallServer.Request request) {
        JsonObject user = server.user(request);
        if (user == null) {
            return MallServer.notSignedIn();
        }
        JsonObject course = server.find("courses", "id", request.param("cour_id"));
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject lesson : CourseApi.lessons(server, request.param("cour_id"))) {
            List<JsonObject> wrong = wrongAnswers(server, memberId(user), a -> str(a, "less_id").equals(str(lesson, "id")));
            if (!wrong.isEmpty()) {
                JsonObject l = new JsonObject();
                for (String field : new String[] {"id", "name", "cour_id", "number", "pix_id", "questions", "publish_time"}) {
                    l.add(field, lesson.get(field));
                }
                l.addProperty("producer", CourseApi.producerName(server, course));
                l.addProperty("wrongs", wrong.size());
                l.addProperty("answer_time", wrong.stream().map(a -> str(a, "time")).max(String::compareTo).get());
                l.addProperty("course_type", lesson.get("is_jobticket").getAsInt() != 0 ? 3 : 1);
                list.add(l);
            }
        }
        return listReply("less_list", list, request);
    }

    /** Seconds the member studied on the day, per 3-hour slot of SLOTS. */
    private static int[] studied(MallServer server, String memberId, String day) {
        int[] slots = new int[SLOTS.length];
        for (JsonObject t : server.where("study_time", ofMember(memberId).and(t -> str(t, "time").startsWith(day)))) {
            slots[Integer.parseInt(str(t, "time").substring(11, 13)) / 3] += t.get("seconds").getAsInt();
        }
        for (JsonObject w : server.where("watch_records", ofMember(memberId).and(w -> "end".equals(str(w, "watch_state"))
                && str(w, "time").startsWith(day)))) {
            JsonObject lesson = server.find("lessons", "id", str(w, "less_id"));
            slots[Integer.parseInt(str(w, "time").substring(11, 13)) / 3] += lesson == null ? 0 : lesson.get("length").getAsInt();
        }
        return slots;
    }

    /** mydata.php dur_distribution (user, sday): the member's study time that day per slot, and the share of other users it beats. */
    private static JsonObject durations(MallServer server, MallServer.Request request) {
        JsonObject user = server.user(request);
        if (user == null) {
            return MallServer.notSignedIn();
        }
        String day = request.param("sday");
        try {
            LocalDate.parse(day);
        } catch (DateTimeParseException e) {
            return MallServer.reply(6, "日期不正确");
        }
        String memberId = memberId(user);
        int[] slots = studied(server, memberId, day);
        int sum = Arrays.stream(slots).sum();
        JsonObject data = new JsonObject();
        for (int i = 0; i < SLOTS.length; i++) {
            data.addProperty(SLOTS[i], String.valueOf(slots[i]));
        }
        data.addProperty("tsum", String.valueOf(sum));
        data.addProperty("t_win", String.valueOf(beats(others(server, memberId, id -> true), sum,
                id -> Arrays.stream(studied(server, id, day)).sum())));
        JsonObject reply = MallServer.ok();
        reply.add("data", data);
        return reply;
    }

    /** mydata.php study_report (user): the member's answers overall, today's and the wrong ones. */
    private static JsonObject studyReport(MallServer server, MallServer.Request request) {
        JsonObject user = server.user(request);
        if (user == null) {
            return MallServer.notSignedIn();
        }
        String memberId = memberId(user);
        List<JsonObject> all = answers(server, memberId, a -> true);
        float correct = rate(score(server, all));
        JsonObject data = new JsonObject();
        data.addProperty("correct", String.valueOf(correct));
        data.addProperty("correctwin", String.valueOf(beats(others(server, memberId, id -> true), correct,
                id -> rate(score(server, answers(server, id, a -> true))))));
        data.addProperty("today_count", String.valueOf(all.stream().filter(StudyApi::givenToday).count()));
        data.addProperty("total_count", String.valueOf(all.size()));
        data.addProperty("wrong_count", String.valueOf(wrongAnswers(server, memberId, a -> true).size()));
        JsonObject reply = MallServer.ok();
        reply.add("data", data);
        return reply;
    }

    /**
     * mydata.php my_cour2 (user, page, page_count, order study|publish, stage, grade, subject; "0"
     * for any): the member's joined and bought courses with the lessons learned ("num"), the
     * latest studied or the latest published first; "s_from" "buy" for a bought course, else "fav".
     */
    private static JsonObject myCourses(MallServer server, MallServer.Request request) {
        JsonObject user = server.user(request);
        if (user == null) {
            return MallServer.notSignedIn();
        }
        List<JsonObject[]> mine = new ArrayList<>();
        for (JsonObject m : server.where("my_courses", ofMember(memberId(user)))) {
            JsonObject course = server.find("courses", "id", str(m, "cour_id"));
            if (course != null && BrowseApi.matches(request, "stage", course) && BrowseApi.matches(request, "grade", course)
                    && BrowseApi.matches(request, "subject", course)) {
                mine.add(new JsonObject[] {m, course});
            }
        }
        boolean byPublish = "publish".equals(request.param("order"));
        mine.sort(Comparator.comparing((JsonObject[] p) -> byPublish
                ? CourseApi.lessons(server, str(p[1], "id")).stream().filter(l -> l.get("published").getAsInt() != 0)
                        .map(l -> str(l, "publish_time")).max(String::compareTo).orElse("")
                : p[0].has("learn_time") ? str(p[0], "learn_time") : str(p[0], "join_time")).reversed());
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject[] p : mine) {
            JsonObject c = courseJson(server, p[1]);
            c.addProperty("num", p[0].has("progress") ? p[0].get("progress").getAsInt() : 0);
            c.addProperty("s_from", p[0].get("bought").getAsBoolean() ? "buy" : "fav");
            list.add(c);
        }
        return listReply("cour_list", list, request);
    }

    /** post/mycourse.php del_cour (user, id): removes a joined course from the member's courses; a bought one stays. */
    private static JsonObject deleteCourse(MallServer server, MallServer.Request request) {
        JsonObject user = server.user(request);
        if (user == null) {
            return MallServer.notSignedIn();
        }
        JsonObject mine = CourseApi.myCourse(server, user, request.param("id"));
        if (mine == null) {
            return MallServer.reply(1, "该课程不在我的课程中");
        }
        if (mine.get("bought").getAsBoolean()) {
            return MallServer.reply(7, "已购买的课程不能删除");
        }
        server.list("my_courses").remove(mine);
        return MallServer.ok();
    }
}
