/* Stand-in for the native kernel (libwktkernel): see build.sh beside this file.
 * Courses (CourseBridger), their Java-side info (CourseInfo) and the course managers
 * (CourseManagerBridger), which keep their courses on disk.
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
#include <dirent.h>
#include <stddef.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include "kernel.h"

#define WKT_DEFAULT_DURATION_MS 60000
#define COURSE_FILE_NAME "course.wkt"
#define COURSE_INFO_NAME "info.json"

typedef struct {
	wkt_object base;
	char *guid;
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
	char *folder;       /* the course's own folder */
	char *content_file; /* folder/course.wkt */
	char *ext_info_zip;
	long long added;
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

	free(c->guid);
	free(c->name);
	free(c->subject_name);
	free(c->description);
	free(c->study_stage_name);
	free(c->grade_name);
	free(c->tag);
	free(c->thumbnail);
	free(c->create_time);
	free(c->modify_time);
	free(c->folder);
	free(c->content_file);
	free(c->ext_info_zip);
}

static course *get_course(jint ref)
{
	return wkt_get(ref, WKT_KIND_COURSE);
}

static jint course_new(const char *folder, const char *guid)
{
	jint ref = wkt_new(sizeof(course), WKT_KIND_COURSE, course_destroy);
	course *c = get_course(ref);
	char now[32];

	if (c == NULL)
		return 0;
	c->guid = guid != NULL ? wkt_dup(guid) : wkt_new_guid();
	c->folder = folder != NULL && c->guid != NULL ? wkt_path(folder, c->guid) : NULL;
	c->content_file = c->folder != NULL ? wkt_path(c->folder, COURSE_FILE_NAME) : NULL;
	c->duration = WKT_DEFAULT_DURATION_MS;
	wkt_now_string(now, sizeof now);
	c->create_time = wkt_dup(now);
	c->modify_time = wkt_dup(now);
	c->added = wkt_now_ms();
	return ref;
}

/* Writes info.json into the course's folder. Called with the lock held. */
static int course_save(course *c)
{
	wkt_buf b = { 0 };
	char *path;
	int ret;

	if (c->folder == NULL || wkt_mkdirs(c->folder) != WKT_OK)
		return WKT_ERROR;
	wkt_buf_add(&b, "{");
	wkt_buf_json_field_string(&b, "guid", c->guid);
	wkt_buf_json_field_int(&b, "id", c->id);
	wkt_buf_json_field_string(&b, "name", c->name);
	wkt_buf_json_field_int(&b, "duration", c->duration);
	wkt_buf_json_field_int(&b, "info_version", c->info_version);
	wkt_buf_json_field_int(&b, "content_version", c->content_version);
	wkt_buf_json_field_int(&b, "question_version", c->question_version);
	wkt_buf_json_field_int(&b, "ext_info_version", c->ext_info_version);
	wkt_buf_json_field_int(&b, "subject_type", c->subject_type);
	wkt_buf_json_field_string(&b, "subject_name", c->subject_name);
	wkt_buf_json_field_string(&b, "description", c->description);
	wkt_buf_json_field_int(&b, "study_stage", c->study_stage);
	wkt_buf_json_field_string(&b, "study_stage_name", c->study_stage_name);
	wkt_buf_json_field_int(&b, "grade", c->grade);
	wkt_buf_json_field_string(&b, "grade_name", c->grade_name);
	wkt_buf_json_field_string(&b, "tag", c->tag);
	wkt_buf_json_field_string(&b, "thumbnail", c->thumbnail);
	wkt_buf_json_field_string(&b, "create_time", c->create_time);
	wkt_buf_json_field_string(&b, "modify_time", c->modify_time);
	wkt_buf_json_field_int(&b, "class_id", c->class_id);
	wkt_buf_json_field_int(&b, "added", c->added);
	wkt_buf_add(&b, "}\n");
	path = wkt_path(c->folder, COURSE_INFO_NAME);
	ret = path != NULL && b.text != NULL ? wkt_write_file(path, b.text, b.len) : WKT_ERROR;
	free(path);
	free(b.text);
	return ret;
}

/* A course from <folder>/info.json, or 0. */
static jint course_load(const char *folder)
{
	char *path = wkt_path(folder, COURSE_INFO_NAME);
	char *json = wkt_read_file(path, NULL);
	char *guid = wkt_json_string(json, "guid");
	jint ref = 0;
	course *c;

	free(path);
	if (json == NULL || guid == NULL) {
		free(json);
		free(guid);
		return 0;
	}
	ref = wkt_new(sizeof(course), WKT_KIND_COURSE, course_destroy);
	c = get_course(ref);
	if (c != NULL) {
		c->guid = guid;
		guid = NULL;
		c->folder = wkt_dup(folder);
		c->content_file = wkt_path(folder, COURSE_FILE_NAME);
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
		c->added = wkt_json_int(json, "added", 0);
	}
	free(guid);
	free(json);
	return ref;
}

int wkt_course_file_duration(const char *path)
{
	char *json = wkt_package_json(path, "course.json");
	long long duration = wkt_json_int(json, "duration", 0);

	free(json);
	return duration > 0 && duration < 0x7FFFFFFF ? (int)duration : 0;
}

jint wkt_course_create_from_file(jint manager_ref, const char *guid, const char *name,
		int version, int course_id, int class_id, const char *content_file)
{
	wkt_manager *manager = wkt_get(manager_ref, WKT_KIND_COURSE_MANAGER);
	char *json, *folder;
	jint ref;
	course *c;
	int duration;

	if (manager == NULL || guid == NULL || guid[0] == 0)
		return 0;
	wkt_lock();
	folder = wkt_dup(manager->folder);
	wkt_unlock();
	if (folder == NULL)
		return 0;
	ref = course_new(folder, guid);
	free(folder);
	c = get_course(ref);
	if (c == NULL)
		return 0;
	json = wkt_package_json(content_file, "course.json");
	duration = wkt_course_file_duration(content_file);
	if (wkt_mkdirs(c->folder) != WKT_OK || wkt_move_file(content_file, c->content_file) != WKT_OK) {
		free(json);
		wkt_release(ref);
		return 0;
	}
	wkt_lock();
	c->name = name != NULL && name[0] ? wkt_dup(name) : wkt_json_string(json, "name");
	c->id = course_id != 0 ? course_id : (int)wkt_json_int(json, "id", 0);
	c->class_id = class_id;
	c->content_version = version;
	c->info_version = version;
	if (duration > 0)
		c->duration = duration;
	course_save(c);
	wkt_unlock();
	free(json);
	return ref;
}

char *wkt_course_content_file(jint course_ref)
{
	course *c;
	char *s = NULL;

	wkt_lock();
	if ((c = get_course(course_ref)) != NULL)
		s = wkt_dup(c->content_file);
	wkt_unlock();
	return s;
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
	course *c;
	char *s = NULL;

	wkt_lock();
	if ((c = get_course(course_ref)) != NULL)
		s = wkt_dup(c->guid);
	wkt_unlock();
	return s;
}

char *wkt_course_name(jint course_ref)
{
	course *c;
	char *s = NULL;

	wkt_lock();
	if ((c = get_course(course_ref)) != NULL)
		s = wkt_dup(c->name);
	wkt_unlock();
	return s;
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
	if (wkt_get(ref, WKT_KIND_COURSE_INFO) != NULL)
		wkt_release(ref);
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
	return get_course(ref) != NULL ? wkt_add_ref(ref) : WKT_ERROR;
}

WKT(void, CourseBridger, Detach)(JNIEnv *env, jobject self, jint ref)
{
	if (get_course(ref) != NULL)
		wkt_release(ref);
}

static jstring course_string(JNIEnv *env, jint ref, size_t offset)
{
	course *c;
	char *copy = NULL;
	jstring s;

	wkt_lock();
	if ((c = get_course(ref)) != NULL)
		copy = wkt_dup(*(char **)((char *)c + offset));
	wkt_unlock();
	s = wkt_jstring(env, copy);
	free(copy);
	return s;
}

#define COURSE_INT_GETTER(field) \
	WKT(jint, CourseBridger, field)(JNIEnv *env, jobject self, jint ref) \
	{ \
		course *c = get_course(ref); \
		return c != NULL ? c->field : 0; \
	}
#define COURSE_INT_SETTER(jname, field) \
	WKT(void, CourseBridger, jname)(JNIEnv *env, jobject self, jint ref, jint value) \
	{ \
		course *c = get_course(ref); \
		if (c != NULL) \
			c->field = value; \
	}

WKT(jstring, CourseBridger, guid)(JNIEnv *env, jobject self, jint ref)
{
	return course_string(env, ref, offsetof(course, guid));
}

COURSE_INT_GETTER(id)
COURSE_INT_SETTER(set_1id, id)
COURSE_INT_GETTER(duration)

WKT(jint, CourseBridger, info_1version)(JNIEnv *env, jobject self, jint ref)
{
	course *c = get_course(ref);
	return c != NULL ? c->info_version : 0;
}

COURSE_INT_SETTER(set_1info_1version, info_version)

WKT(jint, CourseBridger, content_1version)(JNIEnv *env, jobject self, jint ref)
{
	course *c = get_course(ref);
	return c != NULL ? c->content_version : 0;
}

COURSE_INT_SETTER(set_1content_1version, content_version)

WKT(jint, CourseBridger, question_1version)(JNIEnv *env, jobject self, jint ref)
{
	course *c = get_course(ref);
	return c != NULL ? c->question_version : 0;
}

WKT(jint, CourseBridger, ext_1info_1version)(JNIEnv *env, jobject self, jint ref)
{
	course *c = get_course(ref);
	return c != NULL ? c->ext_info_version : 0;
}

COURSE_INT_SETTER(set_1ext_1info_1version, ext_info_version)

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
	guid = wkt_jstring(env, c->guid);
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

/* Takes the CourseInfo handle's fields (name, subject, description, stage, grade, id, tag). */
WKT(void, CourseBridger, set_1course_1info)(JNIEnv *env, jobject self, jint ref, jint info_ref)
{
	course *c = get_course(ref);
	course_info *info = wkt_get(info_ref, WKT_KIND_COURSE_INFO);
	char now[32];

	if (c == NULL || info == NULL)
		return;
	wkt_lock();
	wkt_replace(&c->name, info->name);
	c->subject_type = info->subject_type;
	wkt_replace(&c->subject_name, info->subject_name);
	wkt_replace(&c->description, info->description);
	c->study_stage = info->study_stage;
	wkt_replace(&c->study_stage_name, info->study_stage_name);
	c->grade = info->grade;
	wkt_replace(&c->grade_name, info->grade_name);
	c->id = info->id;
	wkt_replace(&c->tag, info->tag);
	wkt_now_string(now, sizeof now);
	wkt_replace(&c->modify_time, now);
	wkt_unlock();
}

/* Writes the course's info.json. */
WKT(jint, CourseBridger, SaveInfo)(JNIEnv *env, jobject self, jint ref)
{
	course *c = get_course(ref);
	jint ret;

	if (c == NULL)
		return WKT_ERROR;
	wkt_lock();
	ret = course_save(c);
	wkt_unlock();
	return ret;
}

WKT(jstring, CourseBridger, content_1zip_1file)(JNIEnv *env, jobject self, jint ref)
{
	return course_string(env, ref, offsetof(course, content_file));
}

/* The stand-in keeps no per-course question set. */
WKT(jint, CourseBridger, questions)(JNIEnv *env, jobject self, jint ref)
{
	return 0;
}

/* Every course the stand-in keeps is a .wkt course. */
WKT(jint, CourseBridger, content_1type)(JNIEnv *env, jobject self, jint ref)
{
	return get_course(ref) != NULL ? 1 /* kWktCourseContentypeWkt */ : 0;
}

WKT(jint, CourseBridger, course_1baidu_1video_1ref)(JNIEnv *env, jobject self, jint ref)
{
	return 0;
}

WKT(jstring, CourseBridger, ext_1info_1zip_1file)(JNIEnv *env, jobject self, jint ref)
{
	return course_string(env, ref, offsetof(course, ext_info_zip));
}

/* Keeps the path of the course's ext info zip when the file exists. */
WKT(jint, CourseBridger, LoadExtInfoFromZipFile)(JNIEnv *env, jobject self, jint ref,
		jstring file_name)
{
	course *c = get_course(ref);
	char *path = wkt_utf8(env, file_name);
	jint ret = WKT_ERROR;

	if (c != NULL && wkt_file_exists(path)) {
		wkt_lock();
		wkt_replace(&c->ext_info_zip, path);
		wkt_unlock();
		ret = WKT_OK;
	}
	free(path);
	return ret;
}

WKT(jint, CourseBridger, ext_1info)(JNIEnv *env, jobject self, jint ref)
{
	return 0;
}

WKT(jint, CourseBridger, keypoint_1info)(JNIEnv *env, jobject self, jint ref)
{
	return 0;
}

/* ---- CourseManagerBridger -------------------------------------------------------------- */

static wkt_manager *get_manager(jint ref)
{
	return wkt_get(ref, WKT_KIND_COURSE_MANAGER);
}

/* Calls the manager's Java bridger: OnCourseAppended / OnCourseRemoved (which adopt one
 * reference: one is added for them) or OnAllCourseRemoved (course_ref 0). */
static void notify(JNIEnv *env, jint manager_ref, const char *method, jint course_ref)
{
	wkt_manager *manager = get_manager(manager_ref);
	jobject peer = NULL;
	jclass cls;
	jmethodID mid;

	if (env == NULL || manager == NULL)
		return;
	wkt_lock();
	if (manager->peer != NULL)
		peer = (*env)->NewLocalRef(env, manager->peer);
	wkt_unlock();
	if (peer == NULL)
		return;
	cls = (*env)->GetObjectClass(env, peer);
	mid = (*env)->GetMethodID(env, cls, method, course_ref != 0 ? "(I)V" : "()V");
	if (mid != NULL) {
		if (course_ref != 0) {
			wkt_add_ref(course_ref);
			(*env)->CallVoidMethod(env, peer, mid, course_ref);
		} else {
			(*env)->CallVoidMethod(env, peer, mid);
		}
	}
	wkt_exception(env);
	(*env)->DeleteLocalRef(env, cls);
	(*env)->DeleteLocalRef(env, peer);
}

/* Whether path lies inside folder. */
static int inside(const char *path, const char *folder)
{
	size_t n;

	if (path == NULL || folder == NULL)
		return 0;
	n = strlen(folder);
	while (n > 1 && folder[n - 1] == '/')
		n--;
	return strncmp(path, folder, n) == 0 && path[n] == '/';
}

/* Deletes the course's folder when it lies in the manager's folder. Lock held. */
static void delete_course_files(wkt_manager *manager, jint course_ref)
{
	course *c = get_course(course_ref);

	if (c != NULL && inside(c->folder, manager->folder))
		wkt_remove_tree(c->folder);
}

jint wkt_course_manager_find(jint manager_ref, const char *guid)
{
	wkt_manager *manager = get_manager(manager_ref);
	jint found = 0;
	int i;

	if (manager == NULL || guid == NULL)
		return 0;
	wkt_lock();
	for (i = 0; i < manager->item_count && found == 0; i++) {
		course *c = get_course(manager->items[i]);
		if (c != NULL && c->guid != NULL && strcmp(c->guid, guid) == 0)
			found = manager->items[i];
	}
	wkt_unlock();
	return found;
}

int wkt_course_manager_append(JNIEnv *env, jint manager_ref, jint course_ref)
{
	wkt_manager *manager = get_manager(manager_ref);
	course *c = get_course(course_ref), *old_course;
	jint old = 0;
	int ret;

	if (manager == NULL || c == NULL)
		return WKT_ERROR;
	wkt_lock();
	if (wkt_manager_index(manager, course_ref) >= 0) {
		wkt_unlock();
		return WKT_OK;
	}
	old = wkt_course_manager_find(manager_ref, c->guid);
	if (old != 0) {
		old_course = get_course(old);
		wkt_add_ref(old); /* kept for the notification below */
		if (old_course != NULL && old_course->folder != NULL && c->folder != NULL
				&& strcmp(old_course->folder, c->folder) != 0)
			delete_course_files(manager, old);
		wkt_manager_remove(manager, old);
	}
	ret = wkt_manager_add(manager, course_ref);
	wkt_unlock();
	if (old != 0) {
		notify(env, manager_ref, "OnCourseRemoved", old);
		wkt_release(old);
	}
	if (ret == WKT_OK)
		notify(env, manager_ref, "OnCourseAppended", course_ref);
	return ret;
}

/* Loads the courses in the manager's folder. */
static void load_folder(wkt_manager *manager)
{
	DIR *dir;
	struct dirent *entry;

	if (manager->folder == NULL || (dir = opendir(manager->folder)) == NULL)
		return;
	while ((entry = readdir(dir)) != NULL) {
		char *folder;
		jint ref;
		if (entry->d_name[0] == '.')
			continue;
		folder = wkt_path(manager->folder, entry->d_name);
		ref = folder != NULL ? course_load(folder) : 0;
		if (ref != 0) {
			course *c = get_course(ref);
			int i = manager->item_count;
			/* keeps the list ordered by the time each course was added */
			wkt_manager_add(manager, ref);
			while (i > 0) {
				course *prev = get_course(manager->items[i - 1]);
				if (prev == NULL || prev->added <= c->added)
					break;
				manager->items[i] = manager->items[i - 1];
				manager->items[--i] = ref;
			}
			wkt_release(ref);
		}
		free(folder);
	}
	closedir(dir);
}

/* Keeps a global reference on the Java bridger, whose On* methods it calls. */
WKT(jint, CourseManagerBridger, Attach)(JNIEnv *env, jobject self)
{
	jint ref = wkt_manager_attach(WKT_KIND_COURSE_MANAGER);
	wkt_manager *manager = get_manager(ref);

	if (manager != NULL)
		manager->peer = (*env)->NewGlobalRef(env, self);
	return ref;
}

WKT(void, CourseManagerBridger, Detach)(JNIEnv *env, jobject self, jint ref)
{
	if (get_manager(ref) != NULL)
		wkt_release(ref);
}

/* Keeps the folder (made if missing) and the question manager, and loads the courses the
 * folder holds. */
WKT(jint, CourseManagerBridger, Init)(JNIEnv *env, jobject self, jint ref, jstring catalog,
		jint maxCount, jint question_library_ref)
{
	wkt_manager *manager = get_manager(ref);
	int i;

	if (manager == NULL || wkt_get(question_library_ref, WKT_KIND_QUESTION_MANAGER) == NULL)
		return WKT_ERROR;
	if (wkt_manager_init(env, ref, WKT_KIND_COURSE_MANAGER, catalog, maxCount) != WKT_OK)
		return WKT_ERROR;
	wkt_lock();
	wkt_hold(&manager->question_library, question_library_ref);
	for (i = manager->item_count; i > 0; i--)
		wkt_manager_remove(manager, manager->items[i - 1]);
	if (manager->folder != NULL)
		wkt_mkdirs(manager->folder);
	load_folder(manager);
	wkt_unlock();
	return WKT_OK;
}

/* Drops courses whose course file is gone and the oldest beyond maxCount (deleting their
 * folders), and deletes folders in the manager's folder that hold no course. */
WKT(jint, CourseManagerBridger, Clean)(JNIEnv *env, jobject self, jint ref)
{
	wkt_manager *manager = get_manager(ref);
	jint *dropped = NULL;
	int dropped_count = 0, i;
	DIR *dir;
	struct dirent *entry;

	if (manager == NULL)
		return WKT_ERROR;
	wkt_lock();
	dropped = malloc(((size_t)manager->item_count + 1) * sizeof *dropped);
	if (dropped == NULL) {
		wkt_unlock();
		return WKT_ERROR;
	}
	for (i = manager->item_count - 1; i >= 0; i--) {
		jint item = manager->items[i];
		course *c = get_course(item);
		if (c == NULL || !wkt_file_exists(c->content_file)) {
			wkt_add_ref(item);
			delete_course_files(manager, item);
			wkt_manager_remove(manager, item);
			dropped[dropped_count++] = item;
		}
	}
	while (manager->limit > 0 && manager->item_count > manager->limit) {
		jint item = manager->items[0]; /* the oldest */
		wkt_add_ref(item);
		delete_course_files(manager, item);
		wkt_manager_remove(manager, item);
		dropped[dropped_count++] = item;
	}
	if (manager->folder != NULL && (dir = opendir(manager->folder)) != NULL) {
		while ((entry = readdir(dir)) != NULL) {
			char *folder;
			int used = 0;
			if (entry->d_name[0] == '.')
				continue;
			folder = wkt_path(manager->folder, entry->d_name);
			for (i = 0; i < manager->item_count && !used; i++) {
				course *c = get_course(manager->items[i]);
				used = c != NULL && c->folder != NULL && strcmp(c->folder, folder) == 0;
			}
			if (!used && wkt_dir_exists(folder))
				wkt_remove_tree(folder);
			free(folder);
		}
		closedir(dir);
	}
	wkt_unlock();
	for (i = 0; i < dropped_count; i++) {
		notify(env, ref, "OnCourseRemoved", dropped[i]);
		wkt_release(dropped[i]);
	}
	free(dropped);
	return WKT_OK;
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

/* A new course in the manager's folder (a new guid when guid is null), not yet in its list. */
WKT(jint, CourseManagerBridger, CreateCourse)(JNIEnv *env, jobject self, jint ref, jstring guid,
		jint module_id)
{
	wkt_manager *manager = get_manager(ref);
	char *g = wkt_utf8(env, guid), *folder;
	jint course_ref;

	if (manager == NULL) {
		free(g);
		return 0;
	}
	wkt_lock();
	folder = wkt_dup(manager->folder);
	wkt_unlock();
	course_ref = course_new(folder, g != NULL && g[0] ? g : NULL);
	free(folder);
	free(g);
	return course_ref;
}

/* The Java wrapper adopts the handle, so a reference is added for it. */
WKT(jint, CourseManagerBridger, Find)(JNIEnv *env, jobject self, jint ref, jstring guid)
{
	char *g = wkt_utf8(env, guid);
	jint found;

	wkt_lock();
	found = wkt_course_manager_find(ref, g);
	if (found != 0)
		wkt_add_ref(found);
	wkt_unlock();
	free(g);
	return found;
}

/* Appends a course, replacing one with the same guid. */
WKT(jint, CourseManagerBridger, Append)(JNIEnv *env, jobject self, jint ref, jint course_ref)
{
	return wkt_course_manager_append(env, ref, course_ref);
}

/* Removes a course and deletes its folder when it lies in the manager's folder. */
WKT(jint, CourseManagerBridger, Remove)(JNIEnv *env, jobject self, jint ref, jint course_ref)
{
	wkt_manager *manager = get_manager(ref);
	int ret;

	if (manager == NULL)
		return WKT_ERROR;
	wkt_lock();
	if (wkt_manager_index(manager, course_ref) < 0) {
		wkt_unlock();
		return WKT_ERROR;
	}
	wkt_add_ref(course_ref);
	delete_course_files(manager, course_ref);
	ret = wkt_manager_remove(manager, course_ref);
	wkt_unlock();
	notify(env, ref, "OnCourseRemoved", course_ref);
	wkt_release(course_ref);
	return ret;
}

/* Removes every course, deleting their folders. */
WKT(jint, CourseManagerBridger, RemoveAll)(JNIEnv *env, jobject self, jint ref)
{
	wkt_manager *manager = get_manager(ref);

	if (manager == NULL)
		return WKT_ERROR;
	wkt_lock();
	while (manager->item_count > 0) {
		jint item = manager->items[manager->item_count - 1];
		delete_course_files(manager, item);
		wkt_manager_remove(manager, item);
	}
	wkt_unlock();
	notify(env, ref, "OnAllCourseRemoved", 0);
	return WKT_OK;
}

/* A copy of a course under a new guid in this manager (course file copied), appended. */
WKT(jint, CourseManagerBridger, SaveAs)(JNIEnv *env, jobject self, jint ref, jint courseRef)
{
	wkt_manager *manager = get_manager(ref);
	course *src = get_course(courseRef), *c;
	char *folder, *src_file;
	jint copy;

	if (manager == NULL || src == NULL)
		return 0;
	wkt_lock();
	folder = wkt_dup(manager->folder);
	wkt_unlock();
	copy = course_new(folder, NULL);
	free(folder);
	c = get_course(copy);
	if (c == NULL)
		return 0;
	wkt_lock();
	c->id = src->id;
	c->name = wkt_dup(src->name);
	c->duration = src->duration;
	c->info_version = src->info_version;
	c->content_version = src->content_version;
	c->question_version = src->question_version;
	c->subject_type = src->subject_type;
	c->subject_name = wkt_dup(src->subject_name);
	c->description = wkt_dup(src->description);
	c->study_stage = src->study_stage;
	c->study_stage_name = wkt_dup(src->study_stage_name);
	c->grade = src->grade;
	c->grade_name = wkt_dup(src->grade_name);
	c->tag = wkt_dup(src->tag);
	c->class_id = src->class_id;
	src_file = wkt_dup(src->content_file);
	course_save(c);
	wkt_unlock();
	if (wkt_file_exists(src_file))
		wkt_copy_file(src_file, c->content_file);
	free(src_file);
	wkt_course_manager_append(env, ref, copy);
	return copy;
}

/* Gives this manager's course with src's guid src's course file, versions and duration. */
WKT(jint, CourseManagerBridger, ReplaceContentWith)(JNIEnv *env, jobject self, jint ref,
		jint courseRef)
{
	course *src = get_course(courseRef), *dst;
	char *src_file, *dst_file;
	jint target;
	int ret = WKT_ERROR;

	if (src == NULL)
		return WKT_ERROR;
	wkt_lock();
	target = wkt_course_manager_find(ref, src->guid);
	dst = get_course(target);
	if (dst == NULL || dst == src) {
		wkt_unlock();
		return dst == src ? WKT_OK : WKT_ERROR;
	}
	src_file = wkt_dup(src->content_file);
	dst_file = wkt_dup(dst->content_file);
	dst->content_version = src->content_version;
	dst->duration = src->duration;
	wkt_unlock();
	if (src_file != NULL && dst_file != NULL && wkt_copy_file(src_file, dst_file) == WKT_OK)
		ret = WKT_OK;
	wkt_lock();
	if (ret == WKT_OK && (dst = get_course(target)) != NULL)
		course_save(dst);
	wkt_unlock();
	free(src_file);
	free(dst_file);
	return ret;
}

/* Another course manager (0 cancels) whose courses MoveCourseFromAssociateCourseManager takes. */
WKT(jint, CourseManagerBridger, set_1associate_1course_1manager)(JNIEnv *env, jobject self,
		jint ref, jint manager_ref)
{
	wkt_manager *manager = get_manager(ref);

	if (manager == NULL || (manager_ref != 0 && get_manager(manager_ref) == NULL))
		return WKT_ERROR;
	wkt_lock();
	wkt_hold(&manager->associate, manager_ref);
	wkt_unlock();
	return WKT_OK;
}

/* Moves the course (its folder too) from the associate manager into this one. Returns the
 * course's handle without a reference added (the Java wrapper adds its own), or 0. */
WKT(jint, CourseManagerBridger, MoveCourseFromAssociateCourseManager)(JNIEnv *env, jobject self,
		jint ref, jstring course_guid)
{
	wkt_manager *manager = get_manager(ref), *from;
	char *guid = wkt_utf8(env, course_guid), *new_folder = NULL;
	jint from_ref, item;
	course *c;

	if (manager == NULL || guid == NULL) {
		free(guid);
		return 0;
	}
	wkt_lock();
	from_ref = manager->associate;
	from = get_manager(from_ref);
	item = from != NULL ? wkt_course_manager_find(from_ref, guid) : 0;
	c = get_course(item);
	if (c == NULL || manager->folder == NULL) {
		wkt_unlock();
		free(guid);
		return 0;
	}
	wkt_add_ref(item);
	wkt_manager_remove(from, item);
	new_folder = wkt_path(manager->folder, c->guid);
	if (new_folder != NULL && c->folder != NULL && strcmp(new_folder, c->folder) != 0) {
		wkt_remove_tree(new_folder);
		if (rename(c->folder, new_folder) == 0) {
			free(c->folder);
			c->folder = new_folder;
			new_folder = NULL;
			free(c->content_file);
			c->content_file = wkt_path(c->folder, COURSE_FILE_NAME);
		}
	}
	free(new_folder);
	wkt_unlock();
	notify(env, from_ref, "OnCourseRemoved", item);
	wkt_course_manager_append(env, ref, item);
	wkt_release(item); /* this manager's reference remains */
	free(guid);
	return get_course(item) != NULL ? item : 0;
}

/* Fills out (its list only; no file is touched) with this manager's courses whose name or
 * guid contains text (every course for a null text) and, with type non-zero, of that content
 * type. */
static jint fill(jint ref, jint out_ref, const char *text, int type)
{
	wkt_manager *manager = get_manager(ref), *out = get_manager(out_ref);
	int i;

	if (manager == NULL || out == NULL || manager == out)
		return WKT_ERROR;
	wkt_lock();
	while (out->item_count > 0)
		wkt_manager_remove(out, out->items[out->item_count - 1]);
	for (i = 0; i < manager->item_count; i++) {
		course *c = get_course(manager->items[i]);
		if (c == NULL || (type != 0 && type != 1))
			continue;
		if (text == NULL || text[0] == 0 || (c->name != NULL && strstr(c->name, text) != NULL)
				|| (c->guid != NULL && strstr(c->guid, text) != NULL))
			wkt_manager_add(out, manager->items[i]);
	}
	wkt_unlock();
	return WKT_OK;
}

WKT(jint, CourseManagerBridger, Search)(JNIEnv *env, jobject self, jint ref, jint out,
		jstring text)
{
	char *t = wkt_utf8(env, text);
	jint ret = fill(ref, out, t, 0);

	free(t);
	return ret;
}

WKT(jint, CourseManagerBridger, Filter)(JNIEnv *env, jobject self, jint ref, jint out,
		jstring like, jint type)
{
	char *t = wkt_utf8(env, like);
	jint ret = fill(ref, out, t, type);

	free(t);
	return ret;
}

/* The Java side wraps it in a QuestionManager that detaches it, so a reference is added. */
WKT(jint, CourseManagerBridger, question_1library)(JNIEnv *env, jobject self, jint ref)
{
	wkt_manager *manager = get_manager(ref);
	jint library = 0;

	if (manager == NULL)
		return 0;
	wkt_lock();
	library = manager->question_library;
	if (library != 0)
		wkt_add_ref(library);
	wkt_unlock();
	return library;
}
