/* Stand-in for the native kernel (libwktkernel): see build.sh beside this file.
 * Courses (CourseBridger), their Java-side info (CourseInfo) and the course managers
 * (CourseManagerBridger), which keep their courses on disk (through store.c).
 *
 * On disk, a course lives in a folder of its manager's folder named after its guid:
 *   <manager folder>/<guid>/course.wkt   the course file, as it was downloaded
 *   <manager folder>/<guid>/info.json    what the stand-in knows about the course:
 *       {"guid", "id", "name", "duration" (ms), "info_version", "content_version",
 *        "question_version", "ext_info_version", "subject_type", "subject_name", "description",
 *        "study_stage", "study_stage_name", "grade", "grade_name", "tag", "thumbnail",
 *        "create_time", "modify_time", "class_id", "added" (ms since the epoch)}
 * A manager's Init loads every such folder; Clean drops courses whose course file is gone,
 * folders that hold no course, and the oldest courses beyond the manager's maxCount.
 *
 * The course file (what the mall serves for a lesson) is opaque to the stand-in, except that
 * when it is a JSON document, or a zip archive holding "course.json" (or any .json entry), these
 * optional keys are read from that JSON: "name", "duration" (ms, a number), "id". A course whose
 * file gives no duration lasts WKT_DEFAULT_DURATION_MS. */
#include <stddef.h>
#include <stdlib.h>
#include <string.h>

#include "kernel.h"

#define WKT_DEFAULT_DURATION_MS 60000

typedef struct {
	wkt_item item; /* item.file: folder/course.wkt */
	int id;
	char *name;
	int duration;
	int info_version;
	int content_version;
	int question_version;
	int ext_info_version;
	int subject_type;
	char *subject_name;
	char *description;
	int study_stage;
	char *study_stage_name;
	int grade;
	char *grade_name;
	char *tag;
	char *thumbnail;
	char *create_time;
	char *modify_time;
	int class_id;
} course;

typedef struct {
	wkt_object base;
	int id;
	char *tag;
	char *name;
	int subject_type;
	char *subject_name;
	char *description;
	int study_stage;
	char *study_stage_name;
	int grade;
	char *grade_name;
} course_info;

static void course_destroy(wkt_object *obj)
{
	course *c = (course *)obj;

	free(c->name);
	free(c->subject_name);
	free(c->description);
	free(c->study_stage_name);
	free(c->grade_name);
	free(c->tag);
	free(c->thumbnail);
	free(c->create_time);
	free(c->modify_time);
	wkt_item_clear(&c->item);
}

static course *get_course(jint ref)
{
	return wkt_get(ref, WKT_KIND_COURSE);
}

static void read_info(wkt_item *item, const char *json)
{
	course *c = (course *)item;

	c->id = (int)wkt_json_int(json, "id", 0);
	c->name = wkt_json_string(json, "name");
	c->duration = (int)wkt_json_int(json, "duration", WKT_DEFAULT_DURATION_MS);
	c->info_version = (int)wkt_json_int(json, "info_version", 0);
	c->content_version = (int)wkt_json_int(json, "content_version", 0);
	c->question_version = (int)wkt_json_int(json, "question_version", 0);
	c->ext_info_version = (int)wkt_json_int(json, "ext_info_version", 0);
	c->subject_type = (int)wkt_json_int(json, "subject_type", 0);
	c->subject_name = wkt_json_string(json, "subject_name");
	c->description = wkt_json_string(json, "description");
	c->study_stage = (int)wkt_json_int(json, "study_stage", 0);
	c->study_stage_name = wkt_json_string(json, "study_stage_name");
	c->grade = (int)wkt_json_int(json, "grade", 0);
	c->grade_name = wkt_json_string(json, "grade_name");
	c->tag = wkt_json_string(json, "tag");
	c->thumbnail = wkt_json_string(json, "thumbnail");
	c->create_time = wkt_json_string(json, "create_time");
	c->modify_time = wkt_json_string(json, "modify_time");
	c->class_id = (int)wkt_json_int(json, "class_id", 0);
}

static void write_info(wkt_item *item, wkt_buf *b)
{
	course *c = (course *)item;

	wkt_buf_json_field_int(b, "id", c->id);
	wkt_buf_json_field_string(b, "name", c->name);
	wkt_buf_json_field_int(b, "duration", c->duration);
	wkt_buf_json_field_int(b, "info_version", c->info_version);
	wkt_buf_json_field_int(b, "content_version", c->content_version);
	wkt_buf_json_field_int(b, "question_version", c->question_version);
	wkt_buf_json_field_int(b, "ext_info_version", c->ext_info_version);
	wkt_buf_json_field_int(b, "subject_type", c->subject_type);
	wkt_buf_json_field_string(b, "subject_name", c->subject_name);
	wkt_buf_json_field_string(b, "description", c->description);
	wkt_buf_json_field_int(b, "study_stage", c->study_stage);
	wkt_buf_json_field_string(b, "study_stage_name", c->study_stage_name);
	wkt_buf_json_field_int(b, "grade", c->grade);
	wkt_buf_json_field_string(b, "grade_name", c->grade_name);
	wkt_buf_json_field_string(b, "tag", c->tag);
	wkt_buf_json_field_string(b, "thumbnail", c->thumbnail);
	wkt_buf_json_field_string(b, "create_time", c->create_time);
	wkt_buf_json_field_string(b, "modify_time", c->modify_time);
	wkt_buf_json_field_int(b, "class_id", c->class_id);
}

const wkt_store wkt_course_store = {
	.manager_kind = WKT_KIND_COURSE_MANAGER,
	.item_kind = WKT_KIND_COURSE,
	.item_size = sizeof(course),
	.destroy = course_destroy,
	.noun = "course",
	.own_folder = 1,
	.file_name = "course.wkt",
	.read_info = read_info,
	.write_info = write_info,
	.load = wkt_store_load_info,
	.appended = "OnCourseAppended",
	.removed = "OnCourseRemoved",
	.listener_adopts = 1,
};

/* The duration (ms) the JSON of a course file gives, or 0 when it gives none. */
static int json_duration(const char *json)
{
	long long duration = wkt_json_int(json, "duration", 0);

	return duration > 0 && duration < 0x7FFFFFFF ? (int)duration : 0;
}

int wkt_course_file_duration(const char *path)
{
	char *json = wkt_package_json(path, "course.json");
	int duration = json_duration(json);

	free(json);
	return duration;
}

jint wkt_course_create_from_file(jint manager_ref, const char *guid, const char *name,
		int version, int course_id, int class_id, const char *content_file)
{
	jint ref = wkt_store_take_file(&wkt_course_store, manager_ref, guid, content_file, NULL, 0);
	course *c = get_course(ref);
	char *json, now[32];
	int duration;

	if (c == NULL)
		return 0;
	json = wkt_package_json(c->item.file, "course.json");
	duration = json_duration(json);
	wkt_now_string(now, sizeof now);
	wkt_lock();
	c->create_time = wkt_dup(now);
	c->modify_time = wkt_dup(now);
	c->name = name != NULL && name[0] ? wkt_dup(name) : wkt_json_string(json, "name");
	c->id = course_id != 0 ? course_id : (int)wkt_json_int(json, "id", 0);
	c->class_id = class_id;
	c->content_version = version;
	c->info_version = version;
	c->duration = duration > 0 ? duration : WKT_DEFAULT_DURATION_MS;
	wkt_store_save(&wkt_course_store, &c->item);
	wkt_unlock();
	free(json);
	return ref;
}

char *wkt_course_content_file(jint course_ref)
{
	return wkt_field_string(course_ref, WKT_KIND_COURSE, offsetof(course, item.file));
}

int wkt_course_has_file(jint course_ref)
{
	char *file = wkt_course_content_file(course_ref);
	int have = wkt_file_exists(file);

	free(file);
	return have;
}

int wkt_course_duration(jint course_ref)
{
	course *c = get_course(course_ref);

	return c != NULL ? c->duration : 0;
}

int wkt_course_content_version(jint course_ref)
{
	course *c = get_course(course_ref);

	return c != NULL ? c->content_version : 0;
}

char *wkt_course_guid(jint course_ref)
{
	return wkt_field_string(course_ref, WKT_KIND_COURSE, offsetof(course, item.guid));
}

char *wkt_course_name(jint course_ref)
{
	return wkt_field_string(course_ref, WKT_KIND_COURSE, offsetof(course, name));
}

/* ---- CourseInfo ------------------------------------------------------------------------ */

static void course_info_destroy(wkt_object *obj)
{
	course_info *info = (course_info *)obj;

	free(info->tag);
	free(info->name);
	free(info->subject_name);
	free(info->description);
	free(info->study_stage_name);
	free(info->grade_name);
}

WKT(jint, CourseInfo, Attach)(JNIEnv *env, jobject self)
{
	return wkt_new(sizeof(course_info), WKT_KIND_COURSE_INFO, course_info_destroy);
}

WKT(void, CourseInfo, Detach)(JNIEnv *env, jobject self, jint ref)
{
	wkt_release_kind(ref, WKT_KIND_COURSE_INFO);
}

WKT(void, CourseInfo, SetIdRef)(JNIEnv *env, jobject self, jint ref, jint id)
{
	course_info *info = wkt_get(ref, WKT_KIND_COURSE_INFO);

	if (info != NULL)
		info->id = id;
}

WKT(void, CourseInfo, SetTagToRef)(JNIEnv *env, jobject self, jint ref, jstring tag)
{
	course_info *info = wkt_get(ref, WKT_KIND_COURSE_INFO);

	if (info == NULL)
		return;
	wkt_lock();
	wkt_set_utf8(env, &info->tag, tag);
	wkt_unlock();
}

WKT(void, CourseInfo, SetCourseInfoRef)(JNIEnv *env, jobject self, jint ref, jstring name,
		jint subjectType, jstring subjectName, jstring description)
{
	course_info *info = wkt_get(ref, WKT_KIND_COURSE_INFO);

	if (info == NULL)
		return;
	wkt_lock();
	wkt_set_utf8(env, &info->name, name);
	info->subject_type = subjectType;
	wkt_set_utf8(env, &info->subject_name, subjectName);
	wkt_set_utf8(env, &info->description, description);
	wkt_unlock();
}

WKT(void, CourseInfo, SetCourseInfoRefBy16)(JNIEnv *env, jobject self, jint ref,
		jint studyStage, jstring studyStageName, jint grade, jstring gradeName)
{
	course_info *info = wkt_get(ref, WKT_KIND_COURSE_INFO);

	if (info == NULL)
		return;
	wkt_lock();
	info->study_stage = studyStage;
	wkt_set_utf8(env, &info->study_stage_name, studyStageName);
	info->grade = grade;
	wkt_set_utf8(env, &info->grade_name, gradeName);
	wkt_unlock();
}

/* ---- CourseBridger --------------------------------------------------------------------- */

WKT(jint, CourseBridger, AddRef)(JNIEnv *env, jobject self, jint ref)
{
	return wkt_add_ref_kind(ref, WKT_KIND_COURSE);
}

WKT(void, CourseBridger, Detach)(JNIEnv *env, jobject self, jint ref)
{
	wkt_release_kind(ref, WKT_KIND_COURSE);
}

WKT(jstring, CourseBridger, guid)(JNIEnv *env, jobject self, jint ref)
{
	return wkt_field_jstring(env, ref, WKT_KIND_COURSE, offsetof(course, item.guid));
}

/* Fills the Java CourseInfo through its private setters (SetCourseInfoFromRef and the others
 * it declares for native use). */
WKT(void, CourseBridger, course_1info)(JNIEnv *env, jobject self, jint ref, jobject info)
{
	course *c;
	course snapshot;
	jclass cls;
	jmethodID set_info, set_thumbnail, set_dates, set_tag;
	jstring guid, name, subject, description, stage, grade, thumbnail, created, modified, tag;

	if (info == NULL)
		return;
	wkt_lock();
	c = get_course(ref);
	if (c == NULL) {
		wkt_unlock();
		return;
	}
	snapshot = *c;
	guid = wkt_jstring(env, c->item.guid);
	name = wkt_jstring(env, c->name);
	subject = wkt_jstring(env, c->subject_name);
	description = wkt_jstring(env, c->description);
	stage = wkt_jstring(env, c->study_stage_name);
	grade = wkt_jstring(env, c->grade_name);
	thumbnail = wkt_jstring(env, c->thumbnail);
	created = wkt_jstring(env, c->create_time);
	modified = wkt_jstring(env, c->modify_time);
	tag = wkt_jstring(env, c->tag);
	wkt_unlock();

	cls = (*env)->GetObjectClass(env, info);
	set_info = (*env)->GetMethodID(env, cls, "SetCourseInfoFromRef",
			"(Ljava/lang/String;Ljava/lang/String;IILjava/lang/String;Ljava/lang/String;I"
			"ILjava/lang/String;ILjava/lang/String;)V");
	set_thumbnail = set_info != NULL ? (*env)->GetMethodID(env, cls,
			"SetThumbnailFilNameFromRef", "(Ljava/lang/String;)V") : NULL;
	set_dates = set_thumbnail != NULL ? (*env)->GetMethodID(env, cls, "SetDateInfoFromRef",
			"(Ljava/lang/String;Ljava/lang/String;)V") : NULL;
	set_tag = set_dates != NULL ? (*env)->GetMethodID(env, cls, "SetTagFromRef",
			"(Ljava/lang/String;)V") : NULL;
	if (set_tag == NULL)
		return; /* NoSuchMethodError stays pending for the caller */
	(*env)->CallVoidMethod(env, info, set_info, guid, name, snapshot.duration,
			snapshot.subject_type, subject, description, snapshot.id, snapshot.study_stage,
			stage, snapshot.grade, grade);
	if ((*env)->ExceptionCheck(env))
		return;
	(*env)->CallVoidMethod(env, info, set_thumbnail, thumbnail);
	if ((*env)->ExceptionCheck(env))
		return;
	(*env)->CallVoidMethod(env, info, set_dates, created, modified);
	if ((*env)->ExceptionCheck(env))
		return;
	(*env)->CallVoidMethod(env, info, set_tag, tag);
}

/* ---- CourseManagerBridger -------------------------------------------------------------- */

static wkt_manager *get_manager(jint ref)
{
	return wkt_get(ref, WKT_KIND_COURSE_MANAGER);
}

/* Keeps a global reference on the Java bridger, whose On* methods it calls. */
WKT(jint, CourseManagerBridger, Attach)(JNIEnv *env, jobject self)
{
	return wkt_store_attach(env, self, &wkt_course_store);
}

WKT(void, CourseManagerBridger, Detach)(JNIEnv *env, jobject self, jint ref)
{
	wkt_release_kind(ref, WKT_KIND_COURSE_MANAGER);
}

/* Keeps the folder (made if missing) and loads the courses the folder holds. The question
 * manager must be a live one. */
WKT(jint, CourseManagerBridger, Init)(JNIEnv *env, jobject self, jint ref, jstring catalog,
		jint maxCount, jint question_library_ref)
{
	if (get_manager(ref) == NULL
			|| wkt_get(question_library_ref, WKT_KIND_QUESTION_MANAGER) == NULL)
		return WKT_ERROR;
	return wkt_store_init(env, &wkt_course_store, ref, catalog, maxCount);
}

/* Drops courses whose course file is gone and the oldest beyond maxCount (deleting their
 * folders), and deletes folders in the manager's folder that hold no course. */
WKT(jint, CourseManagerBridger, Clean)(JNIEnv *env, jobject self, jint ref)
{
	return wkt_store_clean(env, &wkt_course_store, ref);
}

WKT(jint, CourseManagerBridger, count)(JNIEnv *env, jobject self, jint ref)
{
	wkt_manager *manager = get_manager(ref);

	return manager != NULL ? manager->item_count : 0;
}

/* The Java wrapper adopts the handle, so a reference is added for it. */
WKT(jint, CourseManagerBridger, course)(JNIEnv *env, jobject self, jint ref, jint index)
{
	wkt_manager *manager = get_manager(ref);
	jint item = 0;

	if (manager == NULL)
		return 0;
	wkt_lock();
	if (index >= 0 && index < manager->item_count) {
		item = manager->items[index];
		wkt_add_ref(item);
	}
	wkt_unlock();
	return item;
}

/* The Java wrapper adopts the handle, so a reference is added for it. */
WKT(jint, CourseManagerBridger, Find)(JNIEnv *env, jobject self, jint ref, jstring guid)
{
	char *g = wkt_utf8(env, guid);
	jint found;

	wkt_lock();
	found = wkt_store_find(&wkt_course_store, ref, g);
	if (found != 0)
		wkt_add_ref(found);
	wkt_unlock();
	free(g);
	return found;
}

/* Removes a course and deletes its folder when it lies in the manager's folder. */
WKT(jint, CourseManagerBridger, Remove)(JNIEnv *env, jobject self, jint ref, jint course_ref)
{
	return wkt_store_remove(env, &wkt_course_store, ref, course_ref);
}

/* Removes every course, deleting their folders. */
WKT(jint, CourseManagerBridger, RemoveAll)(JNIEnv *env, jobject self, jint ref)
{
	if (wkt_store_remove_all(&wkt_course_store, ref) != WKT_OK)
		return WKT_ERROR;
	wkt_store_notify(env, &wkt_course_store, ref, "OnAllCourseRemoved", 0);
	return WKT_OK;
}
