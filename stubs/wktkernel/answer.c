/* Stand-in for the native kernel (libwktkernel): see build.sh beside this file.
 * Answer packages (AnswerPackage, and DirectoryItemBridger for them) and the answer package
 * manager (AnswerPackageManager), which keeps them on disk.
 *
 * An answer package is a student's answer to one question: a JSON text (the app's question page
 * makes it; the stand-in keeps it as given). On disk it is <manager folder>/<guid>.zip, a zip
 * archive holding one stored entry, "answer.json", whose content is that text (an empty entry
 * for a package not answered yet). CreateItem writes the zip at once, and Save writes it again.
 * A downloaded answer package (AnswerPackageDownloadTask) may be such a zip (any .json entry
 * will do when there is no answer.json; entries stored or deflated) or the JSON text itself;
 * either way it is stored in the form above. A manager's Init loads every <guid>.zip in its
 * folder. The version (directory_item_version) is kept in memory only. */
#include <dirent.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#include "kernel.h"

#define ANSWER_ENTRY_NAME "answer.json"

typedef struct {
	wkt_object base;
	char *guid;
	char *json;
	int version;
	char *zip_file;
	long long added;
} answer_package;

static void answer_destroy(wkt_object *obj)
{
	answer_package *a = (answer_package *)obj;

	free(a->guid);
	free(a->json);
	free(a->zip_file);
}

static answer_package *get_answer(jint ref)
{
	return wkt_get(ref, WKT_KIND_ANSWER_PACKAGE);
}

static wkt_manager *get_manager(jint ref)
{
	return wkt_get(ref, WKT_KIND_ANSWER_PACKAGE_MANAGER);
}

static int answer_save(answer_package *a)
{
	const char *json = a->json != NULL ? a->json : "";

	if (a->zip_file == NULL)
		return WKT_ERROR;
	return wkt_zip_write_single(a->zip_file, ANSWER_ENTRY_NAME, json, strlen(json));
}

/* The answer text of a package file: answer.json (or the first .json entry) of a zip, or the
 * file's own text. NULL when there is none. */
static char *answer_text(const char *path)
{
	size_t size;
	char *data = wkt_read_file(path, &size), *json;

	if (data == NULL)
		return NULL;
	if (!wkt_is_zip(data, size))
		return data;
	json = wkt_zip_read(data, size, ANSWER_ENTRY_NAME, NULL);
	if (json == NULL)
		json = wkt_zip_read(data, size, NULL, NULL);
	free(data);
	return json;
}

static jint answer_new(const char *folder, const char *guid)
{
	jint ref = wkt_new(sizeof(answer_package), WKT_KIND_ANSWER_PACKAGE, answer_destroy);
	answer_package *a = get_answer(ref);
	char *name;

	if (a == NULL)
		return 0;
	a->guid = guid != NULL && guid[0] ? wkt_dup(guid) : wkt_new_guid();
	if (folder != NULL && a->guid != NULL) {
		name = malloc(strlen(a->guid) + 5);
		if (name != NULL) {
			sprintf(name, "%s.zip", a->guid);
			a->zip_file = wkt_path(folder, name);
			free(name);
		}
	}
	a->added = wkt_now_ms();
	return ref;
}

static jint find(wkt_manager *manager, const char *guid)
{
	jint found = 0;
	int i;

	if (manager == NULL || guid == NULL)
		return 0;
	wkt_lock();
	for (i = 0; i < manager->item_count && found == 0; i++) {
		answer_package *a = get_answer(manager->items[i]);
		if (a != NULL && a->guid != NULL && strcmp(a->guid, guid) == 0)
			found = manager->items[i];
	}
	wkt_unlock();
	return found;
}

int wkt_answer_manager_has(jint manager_ref, const char *guid)
{
	return find(get_manager(manager_ref), guid) != 0;
}

int wkt_answer_store_download(jint manager_ref, const char *guid, int version,
		const char *file, char *error, size_t error_size)
{
	wkt_manager *manager = get_manager(manager_ref);
	char *folder, *json;
	answer_package *a;
	jint ref, old;
	int ret;

	if (manager == NULL || guid == NULL || guid[0] == 0) {
		snprintf(error, error_size, "the task has no answer package manager or no guid");
		return WKT_ERROR;
	}
	wkt_lock();
	folder = wkt_dup(manager->folder);
	wkt_unlock();
	if (folder == NULL || wkt_mkdirs(folder) != WKT_OK) {
		free(folder);
		snprintf(error, error_size, "the answer package manager has no folder");
		return WKT_ERROR;
	}
	ref = answer_new(folder, guid);
	free(folder);
	a = get_answer(ref);
	if (a == NULL) {
		snprintf(error, error_size, "out of memory");
		return WKT_ERROR;
	}
	json = answer_text(file);
	a->version = version;
	a->json = json != NULL ? json : wkt_dup("");
	ret = answer_save(a);
	if (ret == WKT_OK && strcmp(file, a->zip_file) != 0)
		unlink(file);
	if (ret != WKT_OK) {
		snprintf(error, error_size, "cannot write %s", a->zip_file);
		wkt_release(ref);
		return WKT_ERROR;
	}
	wkt_lock();
	old = find(manager, guid);
	if (old != 0)
		wkt_manager_remove(manager, old);
	ret = wkt_manager_add(manager, ref);
	wkt_unlock();
	wkt_release(ref);
	return ret;
}

/* ---- AnswerPackageManager -------------------------------------------------------------- */

WKT(jint, AnswerPackageManager, Attach)(JNIEnv *env, jobject self)
{
	return wkt_manager_attach(WKT_KIND_ANSWER_PACKAGE_MANAGER);
}

WKT(jint, AnswerPackageManager, AddRef)(JNIEnv *env, jobject self, jint ref)
{
	return get_manager(ref) != NULL ? wkt_add_ref(ref) : WKT_ERROR;
}

WKT(void, AnswerPackageManager, Detach)(JNIEnv *env, jobject self, jint ref)
{
	if (get_manager(ref) != NULL)
		wkt_release(ref);
}

static int by_mtime(const void *a, const void *b)
{
	const answer_package *x = get_answer(*(const jint *)a), *y = get_answer(*(const jint *)b);
	long long ax = x != NULL ? x->added : 0, by = y != NULL ? y->added : 0;

	return ax < by ? -1 : ax > by;
}

/* Keeps the folder (made if missing) and the limit, and loads the packages in the folder. */
WKT(jint, AnswerPackageManager, Init)(JNIEnv *env, jobject self, jint ref, jstring path,
		jint maxCount)
{
	wkt_manager *manager = get_manager(ref);
	DIR *dir;
	struct dirent *entry;

	if (manager == NULL || wkt_manager_init(env, ref, WKT_KIND_ANSWER_PACKAGE_MANAGER, path,
			maxCount) != WKT_OK)
		return WKT_ERROR;
	wkt_lock();
	while (manager->item_count > 0)
		wkt_manager_remove(manager, manager->items[manager->item_count - 1]);
	if (manager->folder != NULL)
		wkt_mkdirs(manager->folder);
	if (manager->folder != NULL && (dir = opendir(manager->folder)) != NULL) {
		while ((entry = readdir(dir)) != NULL) {
			size_t n = strlen(entry->d_name);
			struct stat st;
			char *guid;
			jint item;
			answer_package *a;
			if (entry->d_name[0] == '.' || n <= 4 || strcmp(entry->d_name + n - 4, ".zip") != 0)
				continue;
			guid = wkt_dup(entry->d_name);
			if (guid == NULL)
				continue;
			guid[n - 4] = 0;
			item = answer_new(manager->folder, guid);
			free(guid);
			a = get_answer(item);
			if (a == NULL)
				continue;
			a->json = answer_text(a->zip_file);
			if (a->json == NULL)
				a->json = wkt_dup("");
			if (stat(a->zip_file, &st) == 0)
				a->added = (long long)st.st_mtime * 1000;
			wkt_manager_add(manager, item);
			wkt_release(item);
		}
		closedir(dir);
	}
	qsort(manager->items, (size_t)manager->item_count, sizeof *manager->items, by_mtime);
	wkt_unlock();
	return WKT_OK;
}

/* Drops packages whose zip is gone and the oldest beyond maxCount (deleting their zips). */
WKT(jint, AnswerPackageManager, Clean)(JNIEnv *env, jobject self, jint ref)
{
	wkt_manager *manager = get_manager(ref);
	int i;

	if (manager == NULL)
		return WKT_ERROR;
	wkt_lock();
	for (i = manager->item_count - 1; i >= 0; i--) {
		answer_package *a = get_answer(manager->items[i]);
		if (a == NULL || !wkt_file_exists(a->zip_file))
			wkt_manager_remove(manager, manager->items[i]);
	}
	while (manager->limit > 0 && manager->item_count > manager->limit) {
		answer_package *a = get_answer(manager->items[0]);
		if (a != NULL && a->zip_file != NULL)
			unlink(a->zip_file);
		wkt_manager_remove(manager, manager->items[0]);
	}
	wkt_unlock();
	return WKT_OK;
}

/* No reference is added: the Java wrapper adds its own. */
WKT(jint, AnswerPackageManager, Find)(JNIEnv *env, jobject self, jint ref, jstring guid)
{
	char *g = wkt_utf8(env, guid);
	jint found = find(get_manager(ref), g);

	free(g);
	return found;
}

/* A package (a new guid when guid is null) kept by the manager and written at once (empty);
 * the returned reference is the caller's. An existing guid gives the existing package. */
WKT(jint, AnswerPackageManager, CreateItem)(JNIEnv *env, jobject self, jint ref, jstring guid)
{
	wkt_manager *manager = get_manager(ref);
	char *g = wkt_utf8(env, guid), *folder;
	answer_package *a;
	jint item;

	if (manager == NULL) {
		free(g);
		return 0;
	}
	wkt_lock();
	item = find(manager, g);
	if (item != 0) {
		wkt_add_ref(item);
		wkt_unlock();
		free(g);
		return item;
	}
	folder = wkt_dup(manager->folder);
	wkt_unlock();
	if (folder != NULL)
		wkt_mkdirs(folder);
	item = answer_new(folder, g);
	free(folder);
	free(g);
	a = get_answer(item);
	if (a == NULL)
		return 0;
	a->json = wkt_dup("");
	answer_save(a);
	wkt_manager_add(manager, item);
	return item;
}

/* ---- AnswerPackage --------------------------------------------------------------------- */

/* Changes the package in memory only; Save writes it. */
WKT(void, AnswerPackage, set_1json)(JNIEnv *env, jobject self, jint ref, jstring json)
{
	answer_package *a = get_answer(ref);
	char *text = wkt_utf8(env, json);

	if (a == NULL) {
		free(text);
		return;
	}
	wkt_lock();
	free(a->json);
	a->json = text != NULL ? text : wkt_dup("");
	wkt_unlock();
}

WKT(jstring, AnswerPackage, json)(JNIEnv *env, jobject self, jint ref)
{
	answer_package *a;
	char *copy = NULL;
	jstring s;

	wkt_lock();
	if ((a = get_answer(ref)) != NULL)
		copy = wkt_dup(a->json != NULL ? a->json : "");
	wkt_unlock();
	s = wkt_jstring(env, copy);
	free(copy);
	return s;
}

/* ---- DirectoryItemBridger: for the directory items the stand-in keeps (answer packages) -- */

WKT(jint, DirectoryItemBridger, AddRef)(JNIEnv *env, jobject self, jint ref)
{
	return wkt_add_ref(ref);
}

WKT(jint, DirectoryItemBridger, Release)(JNIEnv *env, jobject self, jint ref)
{
	return wkt_release(ref);
}

WKT(jstring, DirectoryItemBridger, guid)(JNIEnv *env, jobject self, jint ref)
{
	answer_package *a;
	char *copy = NULL;
	jstring s;

	wkt_lock();
	if ((a = get_answer(ref)) != NULL)
		copy = wkt_dup(a->guid);
	wkt_unlock();
	s = wkt_jstring(env, copy);
	free(copy);
	return s;
}

/* Writes <guid>.zip holding answer.json. */
WKT(jint, DirectoryItemBridger, Save)(JNIEnv *env, jobject self, jint ref)
{
	answer_package *a;
	jint ret = WKT_ERROR;

	wkt_lock();
	if ((a = get_answer(ref)) != NULL)
		ret = answer_save(a);
	wkt_unlock();
	return ret;
}

WKT(jstring, DirectoryItemBridger, zip_1file)(JNIEnv *env, jobject self, jint ref)
{
	answer_package *a;
	char *copy = NULL;
	jstring s;

	wkt_lock();
	if ((a = get_answer(ref)) != NULL)
		copy = wkt_dup(a->zip_file);
	wkt_unlock();
	s = wkt_jstring(env, copy);
	free(copy);
	return s;
}

WKT(jint, DirectoryItemBridger, directory_1item_1version)(JNIEnv *env, jobject self, jint ref)
{
	answer_package *a = get_answer(ref);

	return a != NULL ? a->version : 0;
}

WKT(void, DirectoryItemBridger, set_1directory_1item_1version)(JNIEnv *env, jobject self,
		jint ref, jint version)
{
	answer_package *a = get_answer(ref);

	if (a != NULL)
		a->version = version;
}
