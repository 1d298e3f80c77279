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
 * folder (through store.c, as is Clean). */
#include <stddef.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#include "kernel.h"

#define ANSWER_ENTRY_NAME "answer.json"

typedef struct {
	wkt_item item; /* item.file: <manager folder>/<guid>.zip */
	char *json;
} answer_package;

static void answer_destroy(wkt_object *obj)
{
	answer_package *a = (answer_package *)obj;

	free(a->json);
	wkt_item_clear(&a->item);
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

	if (a->item.file == NULL)
		return WKT_ERROR;
	return wkt_zip_write_single(a->item.file, ANSWER_ENTRY_NAME, json, strlen(json));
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

/* A package from <guid>.zip in the manager's folder, added at the zip's time. */
static jint answer_load(const wkt_store *s, const char *manager_folder, const char *name)
{
	size_t n = strlen(name);
	struct stat st;
	char *guid;
	jint ref;
	answer_package *a;

	if (n <= 4 || strcmp(name + n - 4, ".zip") != 0 || (guid = wkt_dup(name)) == NULL)
		return 0;
	guid[n - 4] = 0;
	ref = wkt_store_new(s, manager_folder, guid);
	free(guid);
	a = get_answer(ref);
	if (a == NULL)
		return 0;
	a->json = answer_text(a->item.file);
	if (a->json == NULL)
		a->json = wkt_dup("");
	if (stat(a->item.file, &st) == 0)
		a->item.added = (long long)st.st_mtime * 1000;
	return ref;
}

/* The manager has no Java listener. */
const wkt_store wkt_answer_store = {
	.manager_kind = WKT_KIND_ANSWER_PACKAGE_MANAGER,
	.item_kind = WKT_KIND_ANSWER_PACKAGE,
	.item_size = sizeof(answer_package),
	.destroy = answer_destroy,
	.noun = "answer package",
	.own_folder = 0,
	.file_name = ".zip",
	.load = answer_load,
};

int wkt_answer_store_download(JNIEnv *env, jint manager_ref, const char *guid,
		const char *file, char *error, size_t error_size)
{
	char *folder = NULL;
	answer_package *a;
	jint ref;
	int ret;

	if (get_manager(manager_ref) == NULL || guid == NULL || guid[0] == 0) {
		snprintf(error, error_size, "the task has no answer package manager or no guid");
		return WKT_ERROR;
	}
	folder = wkt_manager_folder(manager_ref, WKT_KIND_ANSWER_PACKAGE_MANAGER);
	if (folder == NULL || wkt_mkdirs(folder) != WKT_OK) {
		free(folder);
		snprintf(error, error_size, "the answer package manager has no folder");
		return WKT_ERROR;
	}
	ref = wkt_store_new(&wkt_answer_store, folder, guid);
	free(folder);
	a = get_answer(ref);
	if (a == NULL) {
		snprintf(error, error_size, "out of memory");
		return WKT_ERROR;
	}
	a->json = answer_text(file);
	if (a->json == NULL)
		a->json = wkt_dup("");
	ret = answer_save(a);
	if (ret != WKT_OK) {
		snprintf(error, error_size, "cannot write %s", a->item.file);
		wkt_release(ref);
		return WKT_ERROR;
	}
	if (strcmp(file, a->item.file) != 0)
		unlink(file);
	ret = wkt_store_append(env, &wkt_answer_store, manager_ref, ref);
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
	return wkt_add_ref_kind(ref, WKT_KIND_ANSWER_PACKAGE_MANAGER);
}

WKT(void, AnswerPackageManager, Detach)(JNIEnv *env, jobject self, jint ref)
{
	wkt_release_kind(ref, WKT_KIND_ANSWER_PACKAGE_MANAGER);
}

/* Keeps the folder (made if missing) and the limit, and loads the packages in the folder. */
WKT(jint, AnswerPackageManager, Init)(JNIEnv *env, jobject self, jint ref, jstring path,
		jint maxCount)
{
	return wkt_store_init(env, &wkt_answer_store, ref, path, maxCount);
}

/* Drops packages whose zip is gone and the oldest beyond maxCount (deleting their zips). */
WKT(jint, AnswerPackageManager, Clean)(JNIEnv *env, jobject self, jint ref)
{
	return wkt_store_clean(env, &wkt_answer_store, ref);
}

/* No reference is added: the Java wrapper adds its own. */
WKT(jint, AnswerPackageManager, Find)(JNIEnv *env, jobject self, jint ref, jstring guid)
{
	char *g = wkt_utf8(env, guid);
	jint found = wkt_store_find(&wkt_answer_store, ref, g);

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
	item = wkt_store_find(&wkt_answer_store, ref, g);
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
	item = wkt_store_new(&wkt_answer_store, folder, g);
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
	return wkt_field_jstring(env, ref, WKT_KIND_ANSWER_PACKAGE,
			offsetof(answer_package, item.guid));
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
	return wkt_field_jstring(env, ref, WKT_KIND_ANSWER_PACKAGE,
			offsetof(answer_package, item.file));
}
