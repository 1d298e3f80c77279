/* Stand-in for the native kernel (libwktkernel): see build.sh beside this file.
 * The play record manager (one for the process) and the users' play records.
 *
 * A user's play record is a JSON array of what the players played while that user was current,
 * one object per opened file that was played:
 *   {"guid": "...", "name": "...", "course_id": 7, "class_id": 0, "begin": 0, "end": 31000,
 *    "duration": 60000, "time": "2024-01-01 10:00:00"}
 * (begin and end are media times in ms). Each record is kept in the manager's folder as
 * user_<user id>_<client type>.json and read back when that user becomes current again. */
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#include "kernel.h"

typedef struct {
	wkt_object base;
	int user_id;
	int client_type;
	char *json; /* a JSON array */
	char *file;
} user_play_record;

static pthread_mutex_t singleton_lock = PTHREAD_MUTEX_INITIALIZER;
static jint play_record_manager_ref;
static jint current_record; /* a reference is held on it */

static void record_destroy(wkt_object *obj)
{
	user_play_record *record = (user_play_record *)obj;

	free(record->json);
	free(record->file);
}

static void record_save(user_play_record *record)
{
	if (record->file != NULL)
		wkt_write_file(record->file, record->json, strlen(record->json));
}

/* PlayRecordManager never detaches: every wrapper gets the one manager. */
WKT(jint, PlayRecordManager, GetPlayRecordManager)(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&singleton_lock);
	if (play_record_manager_ref == 0)
		play_record_manager_ref = wkt_manager_attach(WKT_KIND_PLAY_RECORD_MANAGER);
	pthread_mutex_unlock(&singleton_lock);
	return play_record_manager_ref;
}

static jint set_current(jint ref, int user_id, int client_type)
{
	wkt_manager *manager = wkt_get(ref, WKT_KIND_PLAY_RECORD_MANAGER);
	user_play_record *record = NULL;
	jint found = 0;
	int i;

	if (manager == NULL)
		return WKT_ERROR;
	wkt_lock();
	for (i = 0; i < manager->item_count && found == 0; i++) {
		record = wkt_get(manager->items[i], WKT_KIND_USER_PLAY_RECORD);
		if (record != NULL && record->user_id == user_id && record->client_type == client_type)
			found = manager->items[i];
	}
	if (found == 0) {
		found = wkt_new(sizeof(user_play_record), WKT_KIND_USER_PLAY_RECORD, record_destroy);
		record = wkt_get(found, WKT_KIND_USER_PLAY_RECORD);
		if (record == NULL) {
			wkt_unlock();
			return WKT_ERROR;
		}
		record->user_id = user_id;
		record->client_type = client_type;
		if (manager->folder != NULL) {
			char name[64];
			snprintf(name, sizeof name, "user_%d_%d.json", user_id, client_type);
			record->file = wkt_path(manager->folder, name);
			record->json = wkt_read_file(record->file, NULL);
		}
		if (record->json == NULL || record->json[0] != '[')
			wkt_replace(&record->json, "[]");
		wkt_manager_add(manager, found);
		wkt_release(found); /* the manager's reference remains */
	}
	wkt_hold(&current_record, found);
	wkt_unlock();
	return WKT_OK;
}

/* Keeps the folder (made if missing); the current user starts as user 0 of client type none. */
WKT(jint, PlayRecordManager, Init)(JNIEnv *env, jobject self, jint ref, jstring path)
{
	jint ret = wkt_manager_init(env, ref, WKT_KIND_PLAY_RECORD_MANAGER, path, 0);
	wkt_manager *manager = wkt_get(ref, WKT_KIND_PLAY_RECORD_MANAGER);

	if (ret != WKT_OK)
		return ret;
	wkt_lock();
	if (manager->folder != NULL)
		wkt_mkdirs(manager->folder);
	wkt_unlock();
	return current_record == 0 ? set_current(ref, 0, 0) : WKT_OK;
}

WKT(jint, PlayRecordManager, set_1current_1user_1id)(JNIEnv *env, jobject self, jint ref,
		jint userId, jint clientType)
{
	return set_current(ref, userId, clientType);
}

/* The current user's record (no reference added: the Java wrapper adds its own), or 0. */
WKT(jint, PlayRecordManager, current_1user_1play_1record)(JNIEnv *env, jobject self, jint ref)
{
	return wkt_get(ref, WKT_KIND_PLAY_RECORD_MANAGER) != NULL ? current_record : 0;
}

void wkt_play_record_add(const char *entry_json)
{
	user_play_record *record;
	wkt_buf b = { 0 };
	size_t len;

	wkt_lock();
	record = wkt_get(current_record, WKT_KIND_USER_PLAY_RECORD);
	if (record != NULL) {
		len = strlen(record->json);
		while (len > 0 && record->json[len - 1] != ']')
			len--;
		if (len == 0) {
			wkt_buf_add(&b, "[");
		} else {
			size_t body = len - 1;
			while (body > 0 && (record->json[body - 1] == ' ' || record->json[body - 1] == '\n'))
				body--;
			wkt_buf_addn(&b, record->json, body);
			if (body > 1)
				wkt_buf_add(&b, ",");
		}
		wkt_buf_add(&b, entry_json);
		wkt_buf_add(&b, "]");
		if (b.text != NULL) {
			free(record->json);
			record->json = b.text;
			record_save(record);
		}
	}
	wkt_unlock();
}

/* ---- UserPlayRecord -------------------------------------------------------------------- */

WKT(jint, UserPlayRecord, AddRef)(JNIEnv *env, jobject self, jint ref)
{
	return wkt_add_ref_kind(ref, WKT_KIND_USER_PLAY_RECORD);
}

WKT(jint, UserPlayRecord, Release)(JNIEnv *env, jobject self, jint ref)
{
	return wkt_release_kind(ref, WKT_KIND_USER_PLAY_RECORD);
}

/* Empties the record and deletes its file. */
WKT(jint, UserPlayRecord, Clear)(JNIEnv *env, jobject self, jint ref)
{
	user_play_record *record;

	wkt_lock();
	record = wkt_get(ref, WKT_KIND_USER_PLAY_RECORD);
	if (record != NULL) {
		wkt_replace(&record->json, "[]");
		if (record->file != NULL)
			unlink(record->file);
	}
	wkt_unlock();
	return record != NULL ? WKT_OK : WKT_ERROR;
}
