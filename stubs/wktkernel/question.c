/* Stand-in for the native kernel (libwktkernel): see build.sh beside this file.
 * Questions (QuestionBridger) and the question managers (QuestionManagerBridger), which keep
 * their questions on disk.
 *
 * A question package (what the mall serves at a question's url, fetched by a
 * QuestionDownloadTask) is a JSON document, or a zip archive (entries stored or deflated)
 * holding "question.json" (or else its first .json entry). The stand-in reads these keys of it:
 *   "type"         the question type, a number (GetQuestionType; 0 when missing). The app
 *                  knows 1 to 9.
 *   "name"         the question's name when the download task was given none
 *   "create_time"  e.g. "2024-01-01 10:00:00" (else the time the question was stored)
 *   "render"       the render JSON (an object) that GetRenderJson gives for any render type;
 *                  the app's question page reads its "Name" and shows the rest
 *   "render_pad", "render_phone"   optional render JSON for render type 1 (pad) or 2 (phone)
 * A package without "render" (nor the per-type key) is its own render JSON; a package that
 * holds no JSON at all is still kept, with type 0 and the render JSON "{}".
 * Example:
 *   {"type": 1, "name": "Q1", "render": {"Name": "Q1", "Title": "1 + 1 = ?",
 *    "Options": ["1", "2"]}}
 *
 * On disk, a question lives in a folder of its manager's folder named after its guid:
 *   <manager folder>/<guid>/question.zip   the package, as it was downloaded (zip_file)
 *   <manager folder>/<guid>/info.json      {"guid", "name", "version", "metadata_version",
 *                                           "create_time", "added"}
 * A manager's Init loads every such folder; Clean drops questions whose package is gone and
 * folders that hold no question. */
#include <dirent.h>
#include <stddef.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include "kernel.h"

#define QUESTION_PACKAGE_NAME "question.zip"
#define QUESTION_INFO_NAME "info.json"

typedef struct {
	wkt_object base;
	char *guid;
	char *name;
	char *create_time;
	int version;
	int metadata_version;
	int type;
	char *render;       /* raw JSON */
	char *render_pad;
	char *render_phone;
	char *folder;
	char *zip_file;
	char *title_whiteboard;
	char *answer_whiteboard;
	char *explain_whiteboard;
	jint category;      /* kept as given; no reference is held */
	long long added;
} question;

static void question_destroy(wkt_object *obj)
{
	question *q = (question *)obj;

	free(q->guid);
	free(q->name);
	free(q->create_time);
	free(q->render);
	free(q->render_pad);
	free(q->render_phone);
	free(q->folder);
	free(q->zip_file);
	free(q->title_whiteboard);
	free(q->answer_whiteboard);
	free(q->explain_whiteboard);
}

static question *get_question(jint ref)
{
	return wkt_get(ref, WKT_KIND_QUESTION);
}

static wkt_manager *get_manager(jint ref)
{
	return wkt_get(ref, WKT_KIND_QUESTION_MANAGER);
}

static char *raw_copy(const char *json, const char *key)
{
	size_t len;
	const char *p = wkt_json_raw(json, key, &len);
	char *out;

	if (p == NULL || (len == 4 && memcmp(p, "null", 4) == 0))
		return NULL;
	out = malloc(len + 1);
	if (out != NULL) {
		memcpy(out, p, len);
		out[len] = 0;
	}
	return out;
}

/* Reads type and render JSON (and, where the question has none, name and create time) from
 * the package. Lock held. */
static void read_package(question *q)
{
	char *json = wkt_package_json(q->zip_file, "question.json");
	char *s;

	free(q->render);
	free(q->render_pad);
	free(q->render_phone);
	q->render = q->render_pad = q->render_phone = NULL;
	q->type = 0;
	if (json == NULL)
		return;
	q->type = (int)wkt_json_int(json, "type", 0);
	q->render = raw_copy(json, "render");
	q->render_pad = raw_copy(json, "render_pad");
	q->render_phone = raw_copy(json, "render_phone");
	if (q->render == NULL && q->render_pad == NULL && q->render_phone == NULL) {
		q->render = json;
		json = NULL;
	}
	if (q->name == NULL || q->name[0] == 0) {
		s = wkt_json_string(json != NULL ? json : q->render, "name");
		if (s != NULL) {
			free(q->name);
			q->name = s;
		}
	}
	s = wkt_json_string(json != NULL ? json : q->render, "create_time");
	if (s != NULL) {
		free(q->create_time);
		q->create_time = s;
	}
	free(json);
}

static int question_save(question *q)
{
	wkt_buf b = { 0 };
	char *path;
	int ret;

	if (q->folder == NULL || wkt_mkdirs(q->folder) != WKT_OK)
		return WKT_ERROR;
	wkt_buf_add(&b, "{");
	wkt_buf_json_field_string(&b, "guid", q->guid);
	wkt_buf_json_field_string(&b, "name", q->name);
	wkt_buf_json_field_int(&b, "version", q->version);
	wkt_buf_json_field_int(&b, "metadata_version", q->metadata_version);
	wkt_buf_json_field_string(&b, "create_time", q->create_time);
	wkt_buf_json_field_int(&b, "added", q->added);
	wkt_buf_add(&b, "}\n");
	path = wkt_path(q->folder, QUESTION_INFO_NAME);
	ret = path != NULL && b.text != NULL ? wkt_write_file(path, b.text, b.len) : WKT_ERROR;
	free(path);
	free(b.text);
	return ret;
}

static jint question_new(const char *manager_folder, const char *guid)
{
	jint ref = wkt_new(sizeof(question), WKT_KIND_QUESTION, question_destroy);
	question *q = get_question(ref);
	char now[32];

	if (q == NULL)
		return 0;
	q->guid = guid != NULL && guid[0] ? wkt_dup(guid) : wkt_new_guid();
	if (manager_folder != NULL && q->guid != NULL) {
		q->folder = wkt_path(manager_folder, q->guid);
		q->zip_file = q->folder != NULL ? wkt_path(q->folder, QUESTION_PACKAGE_NAME) : NULL;
	}
	wkt_now_string(now, sizeof now);
	q->create_time = wkt_dup(now);
	q->added = wkt_now_ms();
	return ref;
}

static jint question_load(const char *folder)
{
	char *path = wkt_path(folder, QUESTION_INFO_NAME);
	char *json = wkt_read_file(path, NULL);
	char *guid = wkt_json_string(json, "guid");
	jint ref = 0;
	question *q;

	free(path);
	if (json != NULL && guid != NULL) {
		ref = wkt_new(sizeof(question), WKT_KIND_QUESTION, question_destroy);
		q = get_question(ref);
		if (q != NULL) {
			q->guid = guid;
			guid = NULL;
			q->folder = wkt_dup(folder);
			q->zip_file = wkt_path(folder, QUESTION_PACKAGE_NAME);
			q->name = wkt_json_string(json, "name");
			q->version = (int)wkt_json_int(json, "version", 0);
			q->metadata_version = (int)wkt_json_int(json, "metadata_version", 0);
			q->create_time = wkt_json_string(json, "create_time");
			q->added = wkt_json_int(json, "added", 0);
			read_package(q);
		}
	}
	free(guid);
	free(json);
	return ref;
}

/* ---- the manager's Java listener ------------------------------------------------------- */

/* Calls OnQuestionAppended / OnQuestionRemoved (the Java side adds its own reference) or
 * OnAllQuestionRemoved (question_ref 0) on the manager's bridger. */
static void notify(JNIEnv *env, jint manager_ref, const char *method, jint question_ref)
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
	mid = (*env)->GetMethodID(env, cls, method, question_ref != 0 ? "(I)V" : "()V");
	if (mid != NULL) {
		if (question_ref != 0)
			(*env)->CallVoidMethod(env, peer, mid, question_ref);
		else
			(*env)->CallVoidMethod(env, peer, mid);
	}
	wkt_exception(env);
	(*env)->DeleteLocalRef(env, cls);
	(*env)->DeleteLocalRef(env, peer);
}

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

static void delete_question_files(wkt_manager *manager, jint ref)
{
	question *q = get_question(ref);

	if (q != NULL && inside(q->folder, manager->folder))
		wkt_remove_tree(q->folder);
}

static jint find(jint manager_ref, const char *guid)
{
	wkt_manager *manager = get_manager(manager_ref);
	jint found = 0;
	int i;

	if (manager == NULL || guid == NULL)
		return 0;
	wkt_lock();
	for (i = 0; i < manager->item_count && found == 0; i++) {
		question *q = get_question(manager->items[i]);
		if (q != NULL && q->guid != NULL && strcmp(q->guid, guid) == 0)
			found = manager->items[i];
	}
	wkt_unlock();
	return found;
}

int wkt_question_manager_has(jint manager_ref, const char *guid)
{
	return find(manager_ref, guid) != 0;
}

static int append(JNIEnv *env, jint manager_ref, jint ref)
{
	wkt_manager *manager = get_manager(manager_ref);
	question *q = get_question(ref), *old_q;
	jint old;
	int ret;

	if (manager == NULL || q == NULL)
		return WKT_ERROR;
	wkt_lock();
	if (wkt_manager_index(manager, ref) >= 0) {
		wkt_unlock();
		return WKT_OK;
	}
	old = find(manager_ref, q->guid);
	if (old != 0) {
		old_q = get_question(old);
		wkt_add_ref(old);
		if (old_q != NULL && old_q->folder != NULL && q->folder != NULL
				&& strcmp(old_q->folder, q->folder) != 0)
			delete_question_files(manager, old);
		wkt_manager_remove(manager, old);
	}
	ret = wkt_manager_add(manager, ref);
	wkt_unlock();
	if (old != 0) {
		notify(env, manager_ref, "OnQuestionRemoved", old);
		wkt_release(old);
	}
	if (ret == WKT_OK)
		notify(env, manager_ref, "OnQuestionAppended", ref);
	return ret;
}

int wkt_question_store_download(JNIEnv *env, jint manager_ref, const char *guid, int version,
		const char *name, int metadata_version, const char *file, char *error,
		size_t error_size)
{
	wkt_manager *manager = get_manager(manager_ref);
	char *folder;
	question *q;
	jint ref;
	int ret;

	if (manager == NULL || guid == NULL || guid[0] == 0) {
		snprintf(error, error_size, "the task has no question manager or no guid");
		return WKT_ERROR;
	}
	wkt_lock();
	folder = wkt_dup(manager->folder);
	wkt_unlock();
	if (folder == NULL) {
		snprintf(error, error_size, "the question manager has no folder");
		return WKT_ERROR;
	}
	ref = question_new(folder, guid);
	free(folder);
	q = get_question(ref);
	if (q == NULL) {
		snprintf(error, error_size, "out of memory");
		return WKT_ERROR;
	}
	if (wkt_mkdirs(q->folder) != WKT_OK || wkt_move_file(file, q->zip_file) != WKT_OK) {
		snprintf(error, error_size, "cannot store the question package in %s", q->folder);
		wkt_release(ref);
		return WKT_ERROR;
	}
	wkt_lock();
	q->version = version;
	q->metadata_version = metadata_version;
	if (name != NULL && name[0])
		q->name = wkt_dup(name);
	read_package(q);
	question_save(q);
	wkt_unlock();
	ret = append(env, manager_ref, ref);
	wkt_release(ref);
	if (ret != WKT_OK)
		snprintf(error, error_size, "cannot append the question");
	return ret;
}

/* ---- QuestionManagerBridger ------------------------------------------------------------ */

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
		ref = folder != NULL ? question_load(folder) : 0;
		if (ref != 0) {
			question *q = get_question(ref);
			int i = manager->item_count;
			wkt_manager_add(manager, ref);
			while (i > 0) {
				question *prev = get_question(manager->items[i - 1]);
				if (prev == NULL || prev->added <= q->added)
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

WKT(jint, QuestionManagerBridger, Attach)(JNIEnv *env, jobject self)
{
	jint ref = wkt_manager_attach(WKT_KIND_QUESTION_MANAGER);
	wkt_manager *manager = get_manager(ref);

	if (manager != NULL)
		manager->peer = (*env)->NewGlobalRef(env, self);
	return ref;
}

WKT(void, QuestionManagerBridger, Detach)(JNIEnv *env, jobject self, jint ref)
{
	if (get_manager(ref) != NULL)
		wkt_release(ref);
}

/* Keeps the folder (made if missing) and loads the questions it holds. */
WKT(jint, QuestionManagerBridger, Init)(JNIEnv *env, jobject self, jint ref, jstring basePath,
		jint version)
{
	wkt_manager *manager = get_manager(ref);

	if (manager == NULL || wkt_manager_init(env, ref, WKT_KIND_QUESTION_MANAGER, basePath,
			version) != WKT_OK)
		return WKT_ERROR;
	wkt_lock();
	while (manager->item_count > 0)
		wkt_manager_remove(manager, manager->items[manager->item_count - 1]);
	if (manager->folder != NULL)
		wkt_mkdirs(manager->folder);
	load_folder(manager);
	wkt_unlock();
	return WKT_OK;
}

/* Removes every question and deletes their folders. */
WKT(jint, QuestionManagerBridger, RemoveAll)(JNIEnv *env, jobject self, jint ref)
{
	wkt_manager *manager = get_manager(ref);

	if (manager == NULL)
		return WKT_ERROR;
	wkt_lock();
	while (manager->item_count > 0) {
		jint item = manager->items[manager->item_count - 1];
		delete_question_files(manager, item);
		wkt_manager_remove(manager, item);
	}
	wkt_unlock();
	notify(env, ref, "OnAllQuestionRemoved", 0);
	return WKT_OK;
}

/* Drops questions whose package is gone and folders that hold no question. */
WKT(jint, QuestionManagerBridger, Clean)(JNIEnv *env, jobject self, jint ref)
{
	wkt_manager *manager = get_manager(ref);
	jint *dropped;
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
		question *q = get_question(item);
		if (q == NULL || !wkt_file_exists(q->zip_file)) {
			wkt_add_ref(item);
			delete_question_files(manager, item);
			wkt_manager_remove(manager, item);
			dropped[dropped_count++] = item;
		}
	}
	if (manager->folder != NULL && (dir = opendir(manager->folder)) != NULL) {
		while ((entry = readdir(dir)) != NULL) {
			char *folder;
			int used = 0;
			if (entry->d_name[0] == '.')
				continue;
			folder = wkt_path(manager->folder, entry->d_name);
			for (i = 0; i < manager->item_count && !used; i++) {
				question *q = get_question(manager->items[i]);
				used = q != NULL && q->folder != NULL && strcmp(q->folder, folder) == 0;
			}
			if (!used && wkt_dir_exists(folder))
				wkt_remove_tree(folder);
			free(folder);
		}
		closedir(dir);
	}
	wkt_unlock();
	for (i = 0; i < dropped_count; i++) {
		notify(env, ref, "OnQuestionRemoved", dropped[i]);
		wkt_release(dropped[i]);
	}
	free(dropped);
	return WKT_OK;
}

WKT(jint, QuestionManagerBridger, count)(JNIEnv *env, jobject self, jint ref)
{
	wkt_manager *manager = get_manager(ref);

	return manager != NULL ? manager->item_count : 0;
}

/* No reference is added: the Java wrapper adds its own. */
WKT(jint, QuestionManagerBridger, question)(JNIEnv *env, jobject self, jint ref, jint index)
{
	wkt_manager *manager = get_manager(ref);
	jint item = 0;

	if (manager == NULL)
		return 0;
	wkt_lock();
	if (index >= 0 && index < manager->item_count)
		item = manager->items[index];
	wkt_unlock();
	return item;
}

/* A new question (a new guid when none is given) in the manager's folder, not yet in its list;
 * the one reference is the caller's. */
WKT(jint, QuestionManagerBridger, CreateQuestion)(JNIEnv *env, jobject self, jint ref,
		jstring question_id)
{
	wkt_manager *manager = get_manager(ref);
	char *guid, *folder;
	jint q;

	if (manager == NULL)
		return 0;
	guid = wkt_utf8(env, question_id);
	wkt_lock();
	folder = wkt_dup(manager->folder);
	wkt_unlock();
	q = question_new(folder, guid);
	free(folder);
	free(guid);
	return q;
}

/* No reference is added: the Java wrapper adds its own. */
WKT(jint, QuestionManagerBridger, Find)(JNIEnv *env, jobject self, jint ref, jstring guid)
{
	char *g = wkt_utf8(env, guid);
	jint found = find(ref, g);

	free(g);
	return found;
}

WKT(jint, QuestionManagerBridger, Append)(JNIEnv *env, jobject self, jint ref,
		jint question_ref)
{
	return append(env, ref, question_ref);
}

/* Removes the question and deletes its folder when it lies in the manager's folder. */
WKT(jint, QuestionManagerBridger, Remove)(JNIEnv *env, jobject self, jint ref,
		jint question_ref)
{
	wkt_manager *manager = get_manager(ref);
	int ret;

	if (manager == NULL)
		return WKT_ERROR;
	wkt_lock();
	if (wkt_manager_index(manager, question_ref) < 0) {
		wkt_unlock();
		return WKT_ERROR;
	}
	wkt_add_ref(question_ref);
	delete_question_files(manager, question_ref);
	ret = wkt_manager_remove(manager, question_ref);
	wkt_unlock();
	notify(env, ref, "OnQuestionRemoved", question_ref);
	wkt_release(question_ref);
	return ret;
}

/* Fills searched (its list only) with the questions whose name or guid contains junk_info. */
WKT(jint, QuestionManagerBridger, Search)(JNIEnv *env, jobject self, jint ref, jint searched_ref,
		jstring junk_info)
{
	wkt_manager *manager = get_manager(ref), *out = get_manager(searched_ref);
	char *text = wkt_utf8(env, junk_info);
	int i;

	if (manager == NULL || out == NULL || manager == out) {
		free(text);
		return WKT_ERROR;
	}
	wkt_lock();
	while (out->item_count > 0)
		wkt_manager_remove(out, out->items[out->item_count - 1]);
	for (i = 0; i < manager->item_count; i++) {
		question *q = get_question(manager->items[i]);
		if (q != NULL && (text == NULL || text[0] == 0
				|| (q->name != NULL && strstr(q->name, text) != NULL)
				|| (q->guid != NULL && strstr(q->guid, text) != NULL)))
			wkt_manager_add(out, manager->items[i]);
	}
	wkt_unlock();
	free(text);
	return WKT_OK;
}

WKT(jint, QuestionManagerBridger, set_1associate_1question_1manager)(JNIEnv *env, jobject self,
		jint ref, jint associate_ref)
{
	wkt_manager *manager = get_manager(ref);

	if (manager == NULL || (associate_ref != 0 && get_manager(associate_ref) == NULL))
		return WKT_ERROR;
	wkt_lock();
	wkt_hold(&manager->associate, associate_ref);
	wkt_unlock();
	return WKT_OK;
}

/* Moves the question (its folder too) from the associate manager into this one. */
WKT(jint, QuestionManagerBridger, MoveQuestionFromAssociateQuestionManager)(JNIEnv *env,
		jobject self, jint ref, jstring guid)
{
	wkt_manager *manager = get_manager(ref), *from;
	char *g = wkt_utf8(env, guid), *new_folder;
	jint from_ref, item;
	question *q;
	int ret;

	if (manager == NULL || g == NULL) {
		free(g);
		return WKT_ERROR;
	}
	wkt_lock();
	from_ref = manager->associate;
	from = get_manager(from_ref);
	item = from != NULL ? find(from_ref, g) : 0;
	q = get_question(item);
	if (q == NULL || manager->folder == NULL) {
		wkt_unlock();
		free(g);
		return WKT_ERROR;
	}
	wkt_add_ref(item);
	wkt_manager_remove(from, item);
	new_folder = wkt_path(manager->folder, q->guid);
	if (new_folder != NULL && q->folder != NULL && strcmp(new_folder, q->folder) != 0) {
		wkt_remove_tree(new_folder);
		if (rename(q->folder, new_folder) == 0) {
			free(q->folder);
			q->folder = new_folder;
			new_folder = NULL;
			free(q->zip_file);
			q->zip_file = wkt_path(q->folder, QUESTION_PACKAGE_NAME);
		}
	}
	free(new_folder);
	wkt_unlock();
	notify(env, from_ref, "OnQuestionRemoved", item);
	ret = append(env, ref, item);
	wkt_release(item);
	free(g);
	return ret;
}

/* ---- QuestionBridger ------------------------------------------------------------------- */

WKT(void, QuestionBridger, AddRef)(JNIEnv *env, jobject self, jint ref)
{
	if (get_question(ref) != NULL)
		wkt_add_ref(ref);
}

WKT(void, QuestionBridger, Detach)(JNIEnv *env, jobject self, jint ref)
{
	if (get_question(ref) != NULL)
		wkt_release(ref);
}

static jstring question_string(JNIEnv *env, jint ref, size_t offset)
{
	question *q;
	char *copy = NULL;
	jstring s;

	wkt_lock();
	if ((q = get_question(ref)) != NULL)
		copy = wkt_dup(*(char **)((char *)q + offset));
	wkt_unlock();
	s = wkt_jstring(env, copy);
	free(copy);
	return s;
}

WKT(jstring, QuestionBridger, guid)(JNIEnv *env, jobject self, jint ref)
{
	return question_string(env, ref, offsetof(question, guid));
}

WKT(jint, QuestionBridger, metadata_1version)(JNIEnv *env, jobject self, jint ref)
{
	question *q = get_question(ref);

	return q != NULL ? q->metadata_version : 0;
}

/* The stand-in keeps no category objects. */
WKT(jobject, QuestionBridger, category)(JNIEnv *env, jobject self, jint ref)
{
	return NULL;
}

WKT(jstring, QuestionBridger, name)(JNIEnv *env, jobject self, jint ref)
{
	return question_string(env, ref, offsetof(question, name));
}

WKT(jstring, QuestionBridger, create_1time)(JNIEnv *env, jobject self, jint ref)
{
	return question_string(env, ref, offsetof(question, create_time));
}

/* The QuestionInfo is kept by the Java side; the stand-in takes nothing from it. */
WKT(void, QuestionBridger, setInfo)(JNIEnv *env, jobject self, jint ref, jint source)
{
}

WKT(void, QuestionBridger, set_1metadata_1version)(JNIEnv *env, jobject self, jint ref,
		jint version)
{
	question *q = get_question(ref);

	if (q != NULL)
		q->metadata_version = version;
}

WKT(void, QuestionBridger, set_1category)(JNIEnv *env, jobject self, jint ref, jint category_ref)
{
	question *q = get_question(ref);

	if (q != NULL)
		q->category = category_ref;
}

WKT(void, QuestionBridger, set_1name)(JNIEnv *env, jobject self, jint ref, jstring name)
{
	question *q = get_question(ref);

	if (q == NULL)
		return;
	wkt_lock();
	wkt_set_utf8(env, &q->name, name);
	wkt_unlock();
}

/* The whiteboard zips are kept when the file exists; no image is rendered from them. */
static jint set_whiteboard(JNIEnv *env, jint ref, size_t offset, jstring zip_file)
{
	question *q = get_question(ref);
	char *path = wkt_utf8(env, zip_file);

	if (q == NULL || !wkt_file_exists(path)) {
		free(path);
		return WKT_ERROR;
	}
	wkt_lock();
	free(*(char **)((char *)q + offset));
	*(char **)((char *)q + offset) = path;
	wkt_unlock();
	return WKT_OK;
}

WKT(jint, QuestionBridger, set_1title_1whiteboard_1zip_1file)(JNIEnv *env, jobject self,
		jint ref, jstring zip_file)
{
	return set_whiteboard(env, ref, offsetof(question, title_whiteboard), zip_file);
}

WKT(jint, QuestionBridger, set_1answer_1whiteboard_1zip_1file)(JNIEnv *env, jobject self,
		jint ref, jstring zip_file)
{
	return set_whiteboard(env, ref, offsetof(question, answer_whiteboard), zip_file);
}

WKT(jint, QuestionBridger, set_1explain_1whiteboard_1zip_1file)(JNIEnv *env, jobject self,
		jint ref, jstring zip_file)
{
	return set_whiteboard(env, ref, offsetof(question, explain_whiteboard), zip_file);
}

WKT(jstring, QuestionBridger, zip_1file)(JNIEnv *env, jobject self, jint ref)
{
	return question_string(env, ref, offsetof(question, zip_file));
}

/* Nothing is rendered, so there are no whiteboard images. */
WKT(jstring, QuestionBridger, title_1whiteboard_1image_1file)(JNIEnv *env, jobject self, jint ref)
{
	return NULL;
}

WKT(jstring, QuestionBridger, answer_1whiteboard_1image_1file)(JNIEnv *env, jobject self,
		jint ref)
{
	return NULL;
}

WKT(jstring, QuestionBridger, explain_1whiteboard_1image_1file)(JNIEnv *env, jobject self,
		jint ref)
{
	return NULL;
}

WKT(jint, QuestionBridger, GetQuestionType)(JNIEnv *env, jobject self, jint ref)
{
	question *q = get_question(ref);

	return q != NULL ? q->type : 0;
}

/* Render type 1 (pad) or 2 (phone): "render_pad"/"render_phone" when the package has it, else
 * "render", else "{}". */
WKT(jstring, QuestionBridger, GetRenderJson)(JNIEnv *env, jobject self, jint ref, jint index)
{
	question *q;
	char *copy = NULL;
	const char *chosen;
	jstring s;

	wkt_lock();
	q = get_question(ref);
	if (q != NULL) {
		chosen = index == 1 && q->render_pad != NULL ? q->render_pad
			: index == 2 && q->render_phone != NULL ? q->render_phone
			: q->render != NULL ? q->render
			: q->render_pad != NULL ? q->render_pad
			: q->render_phone != NULL ? q->render_phone : "{}";
		copy = wkt_dup(chosen);
	}
	wkt_unlock();
	s = wkt_jstring(env, copy);
	free(copy);
	return s;
}

/* Sub-questions are not taken apart by the stand-in. */
WKT(jint, QuestionBridger, GetSubQuestionCount)(JNIEnv *env, jobject self, jint ref)
{
	return 0;
}

WKT(jobject, QuestionBridger, GetSubQuestionInfo)(JNIEnv *env, jobject self, jint ref,
		jint index)
{
	return NULL;
}

WKT(jobject, QuestionBridger, GetSubQuestionInfoByNo)(JNIEnv *env, jobject self, jint ref,
		jint no)
{
	return NULL;
}

/* Writes the question's info.json. */
WKT(jint, QuestionBridger, Save)(JNIEnv *env, jobject self, jint ref)
{
	question *q = get_question(ref);
	jint ret;

	if (q == NULL)
		return WKT_ERROR;
	wkt_lock();
	ret = question_save(q);
	wkt_unlock();
	return ret;
}
