/* Stand-in for the native kernel (libwktkernel): see build.sh beside this file.
 * The item stores shared by the course, question and answer package managers (course.c,
 * question.c, answer.c): each manager keeps its items on disk in its folder, loads them on Init,
 * finds them by guid, replaces one with the same guid on append, and drops stale ones on Clean.
 * A wkt_store (kernel.h) says what differs between the kinds. */
#include <dirent.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#include "kernel.h"

#define INFO_NAME "info.json"

static wkt_manager *get_manager(const wkt_store *s, jint ref)
{
	return wkt_get(ref, s->manager_kind);
}

static wkt_item *get_item(const wkt_store *s, jint ref)
{
	return wkt_get(ref, s->item_kind);
}

void wkt_item_clear(wkt_item *item)
{
	free(item->guid);
	free(item->folder);
	free(item->file);
}

/* Sets the item's folder and file from the manager folder and its guid. */
static void place(const wkt_store *s, wkt_item *item, const char *manager_folder)
{
	char *name;

	if (manager_folder == NULL || item->guid == NULL)
		return;
	if (s->own_folder) {
		item->folder = wkt_path(manager_folder, item->guid);
		item->file = item->folder != NULL ? wkt_path(item->folder, s->file_name) : NULL;
	} else {
		name = malloc(strlen(item->guid) + strlen(s->file_name) + 1);
		if (name != NULL) {
			sprintf(name, "%s%s", item->guid, s->file_name);
			item->file = wkt_path(manager_folder, name);
			free(name);
		}
	}
}

jint wkt_store_new(const wkt_store *s, const char *manager_folder, const char *guid)
{
	jint ref = wkt_new(s->item_size, s->item_kind, s->destroy);
	wkt_item *item = get_item(s, ref);

	if (item == NULL)
		return 0;
	item->guid = guid != NULL && guid[0] ? wkt_dup(guid) : wkt_new_guid();
	place(s, item, manager_folder);
	item->added = wkt_now_ms();
	return ref;
}

jint wkt_store_take_file(const wkt_store *s, jint manager_ref, const char *guid,
		const char *file, char *error, size_t error_size)
{
	char *folder;
	wkt_item *item;
	jint ref;

	if (get_manager(s, manager_ref) == NULL || guid == NULL || guid[0] == 0) {
		snprintf(error, error_size, "the task has no %s manager or no guid", s->noun);
		return 0;
	}
	folder = wkt_manager_folder(manager_ref, s->manager_kind);
	if (folder == NULL) {
		snprintf(error, error_size, "the %s manager has no folder", s->noun);
		return 0;
	}
	ref = wkt_store_new(s, folder, guid);
	free(folder);
	item = get_item(s, ref);
	if (item == NULL) {
		snprintf(error, error_size, "out of memory");
		return 0;
	}
	if (wkt_mkdirs(item->folder) != WKT_OK || wkt_move_file(file, item->file) != WKT_OK) {
		snprintf(error, error_size, "cannot store the %s package in %s", s->noun,
				item->folder);
		wkt_release(ref);
		return 0;
	}
	return ref;
}

jint wkt_store_load_info(const wkt_store *s, const char *manager_folder, const char *name)
{
	char *folder = wkt_path(manager_folder, name);
	char *path = folder != NULL ? wkt_path(folder, INFO_NAME) : NULL;
	char *json = wkt_read_file(path, NULL);
	char *guid = wkt_json_string(json, "guid");
	jint ref = 0;
	wkt_item *item;

	free(path);
	if (json != NULL && guid != NULL) {
		ref = wkt_new(s->item_size, s->item_kind, s->destroy);
		item = get_item(s, ref);
		if (item != NULL) {
			item->guid = guid;
			guid = NULL;
			item->folder = wkt_dup(folder);
			item->file = wkt_path(folder, s->file_name);
			s->read_info(item, json);
			item->added = wkt_json_int(json, "added", 0);
		}
	}
	free(guid);
	free(json);
	free(folder);
	return ref;
}

int wkt_store_save(const wkt_store *s, wkt_item *item)
{
	wkt_buf b = { 0 };
	char *path;
	int ret;

	if (item->folder == NULL || wkt_mkdirs(item->folder) != WKT_OK)
		return WKT_ERROR;
	wkt_buf_add(&b, "{");
	wkt_buf_json_field_string(&b, "guid", item->guid);
	s->write_info(item, &b);
	wkt_buf_json_field_int(&b, "added", item->added);
	wkt_buf_add(&b, "}\n");
	path = wkt_path(item->folder, INFO_NAME);
	ret = path != NULL && b.text != NULL ? wkt_write_file(path, b.text, b.len) : WKT_ERROR;
	free(path);
	free(b.text);
	return ret;
}

jint wkt_store_find(const wkt_store *s, jint manager_ref, const char *guid)
{
	wkt_manager *manager = get_manager(s, manager_ref);
	jint found = 0;
	int i;

	if (manager == NULL || guid == NULL)
		return 0;
	wkt_lock();
	for (i = 0; i < manager->item_count && found == 0; i++) {
		wkt_item *item = get_item(s, manager->items[i]);
		if (item != NULL && item->guid != NULL && strcmp(item->guid, guid) == 0)
			found = manager->items[i];
	}
	wkt_unlock();
	return found;
}

void wkt_store_notify(JNIEnv *env, const wkt_store *s, jint manager_ref, const char *method,
		jint item_ref)
{
	wkt_manager *manager = get_manager(s, manager_ref);
	jobject peer = NULL;
	jclass cls;
	jmethodID mid;

	if (env == NULL || manager == NULL || method == NULL)
		return;
	wkt_lock();
	if (manager->peer != NULL)
		peer = (*env)->NewLocalRef(env, manager->peer);
	wkt_unlock();
	if (peer == NULL)
		return;
	cls = (*env)->GetObjectClass(env, peer);
	mid = (*env)->GetMethodID(env, cls, method, item_ref != 0 ? "(I)V" : "()V");
	if (mid != NULL) {
		if (item_ref != 0) {
			if (s->listener_adopts)
				wkt_add_ref(item_ref);
			(*env)->CallVoidMethod(env, peer, mid, item_ref);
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

/* Deletes the item's folder when it lies in the manager's folder, or else its file. Lock held. */
static void delete_files(const wkt_store *s, wkt_manager *manager, jint ref)
{
	wkt_item *item = get_item(s, ref);

	if (item == NULL)
		return;
	if (s->own_folder) {
		if (inside(item->folder, manager->folder))
			wkt_remove_tree(item->folder);
	} else if (item->file != NULL) {
		unlink(item->file);
	}
}

int wkt_store_append(JNIEnv *env, const wkt_store *s, jint manager_ref, jint item_ref)
{
	wkt_manager *manager = get_manager(s, manager_ref);
	wkt_item *item = get_item(s, item_ref), *old_item;
	jint old;
	int ret;

	if (manager == NULL || item == NULL)
		return WKT_ERROR;
	wkt_lock();
	if (wkt_manager_index(manager, item_ref) >= 0) {
		wkt_unlock();
		return WKT_OK;
	}
	old = wkt_store_find(s, manager_ref, item->guid);
	if (old != 0) {
		old_item = get_item(s, old);
		wkt_add_ref(old); /* kept for the notification below */
		if (old_item != NULL && old_item->folder != NULL && item->folder != NULL
				&& strcmp(old_item->folder, item->folder) != 0)
			delete_files(s, manager, old);
		wkt_manager_remove(manager, old);
	}
	ret = wkt_manager_add(manager, item_ref);
	wkt_unlock();
	if (old != 0) {
		wkt_store_notify(env, s, manager_ref, s->removed, old);
		wkt_release(old);
	}
	if (ret == WKT_OK)
		wkt_store_notify(env, s, manager_ref, s->appended, item_ref);
	return ret;
}

int wkt_store_remove(JNIEnv *env, const wkt_store *s, jint manager_ref, jint item_ref)
{
	wkt_manager *manager = get_manager(s, manager_ref);
	int ret;

	if (manager == NULL)
		return WKT_ERROR;
	wkt_lock();
	if (wkt_manager_index(manager, item_ref) < 0) {
		wkt_unlock();
		return WKT_ERROR;
	}
	wkt_add_ref(item_ref);
	delete_files(s, manager, item_ref);
	ret = wkt_manager_remove(manager, item_ref);
	wkt_unlock();
	wkt_store_notify(env, s, manager_ref, s->removed, item_ref);
	wkt_release(item_ref);
	return ret;
}

int wkt_store_remove_all(const wkt_store *s, jint manager_ref)
{
	wkt_manager *manager = get_manager(s, manager_ref);

	if (manager == NULL)
		return WKT_ERROR;
	wkt_lock();
	while (manager->item_count > 0) {
		jint item = manager->items[manager->item_count - 1];
		delete_files(s, manager, item);
		wkt_manager_remove(manager, item);
	}
	wkt_unlock();
	return WKT_OK;
}

/* Deletes the folders in the manager's folder that no item has. Lock held. */
static void delete_unused_folders(const wkt_store *s, wkt_manager *manager)
{
	DIR *dir;
	struct dirent *entry;
	int i;

	if (manager->folder == NULL || (dir = opendir(manager->folder)) == NULL)
		return;
	while ((entry = readdir(dir)) != NULL) {
		char *folder;
		int used = 0;
		if (entry->d_name[0] == '.')
			continue;
		folder = wkt_path(manager->folder, entry->d_name);
		for (i = 0; i < manager->item_count && !used; i++) {
			wkt_item *item = get_item(s, manager->items[i]);
			used = item != NULL && item->folder != NULL && strcmp(item->folder, folder) == 0;
		}
		if (!used && wkt_dir_exists(folder))
			wkt_remove_tree(folder);
		free(folder);
	}
	closedir(dir);
}

int wkt_store_clean(JNIEnv *env, const wkt_store *s, jint manager_ref)
{
	wkt_manager *manager = get_manager(s, manager_ref);
	jint *dropped;
	int dropped_count = 0, i;

	if (manager == NULL)
		return WKT_ERROR;
	wkt_lock();
	dropped = malloc(((size_t)manager->item_count + 1) * sizeof *dropped);
	if (dropped == NULL) {
		wkt_unlock();
		return WKT_ERROR;
	}
	for (i = manager->item_count - 1; i >= 0; i--) {
		jint ref = manager->items[i];
		wkt_item *item = get_item(s, ref);
		if (item == NULL || !wkt_file_exists(item->file)) {
			wkt_add_ref(ref);
			if (s->own_folder) /* the folder may still hold its info.json */
				delete_files(s, manager, ref);
			wkt_manager_remove(manager, ref);
			dropped[dropped_count++] = ref;
		}
	}
	while (manager->limit > 0 && manager->item_count > manager->limit) {
		jint ref = manager->items[0]; /* the oldest */
		wkt_add_ref(ref);
		delete_files(s, manager, ref);
		wkt_manager_remove(manager, ref);
		dropped[dropped_count++] = ref;
	}
	if (s->own_folder)
		delete_unused_folders(s, manager);
	wkt_unlock();
	for (i = 0; i < dropped_count; i++) {
		wkt_store_notify(env, s, manager_ref, s->removed, dropped[i]);
		wkt_release(dropped[i]);
	}
	free(dropped);
	return WKT_OK;
}

jint wkt_store_attach(JNIEnv *env, jobject self, const wkt_store *s)
{
	jint ref = wkt_manager_attach(s->manager_kind);
	wkt_manager *manager = get_manager(s, ref);

	if (manager != NULL)
		manager->peer = (*env)->NewGlobalRef(env, self);
	return ref;
}

/* Adds a loaded item, keeping the list ordered by the time each item was added. Lock held. */
static void add_in_order(const wkt_store *s, wkt_manager *manager, jint ref)
{
	wkt_item *item = get_item(s, ref);
	int i = manager->item_count;

	wkt_manager_add(manager, ref);
	while (i > 0) {
		wkt_item *prev = get_item(s, manager->items[i - 1]);
		if (prev == NULL || prev->added <= item->added)
			break;
		manager->items[i] = manager->items[i - 1];
		manager->items[--i] = ref;
	}
}

jint wkt_store_init(JNIEnv *env, const wkt_store *s, jint ref, jstring folder, jint limit)
{
	wkt_manager *manager = get_manager(s, ref);
	DIR *dir;
	struct dirent *entry;

	if (manager == NULL || wkt_manager_init(env, ref, s->manager_kind, folder, limit) != WKT_OK)
		return WKT_ERROR;
	wkt_lock();
	wkt_manager_clear(manager);
	if (manager->folder != NULL)
		wkt_mkdirs(manager->folder);
	if (manager->folder != NULL && (dir = opendir(manager->folder)) != NULL) {
		while ((entry = readdir(dir)) != NULL) {
			jint item;
			if (entry->d_name[0] == '.')
				continue;
			item = s->load(s, manager->folder, entry->d_name);
			if (item != 0) {
				add_in_order(s, manager, item);
				wkt_release(item);
			}
		}
		closedir(dir);
	}
	wkt_unlock();
	return WKT_OK;
}
