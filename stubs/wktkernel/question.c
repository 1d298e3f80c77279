/* Stand-in for the native kernel (libwktkernel): see build.sh beside this file.
 * Questions (QuestionBridger) and the question managers (QuestionManagerBridger), which keep
 * their questions on disk.
 *
 * A question package (what the mall serves at a question's url, fetched by a
 * QuestionDownloadTask) is a JSON document, or a zip archive (entries stored or deflated)
 * holding "question.json" (or else its first .json entry). The stand-in reads these keys of it:
 *   "type"         the question type, a number (GetQuestionType; 0 when missing). The app
 *                  knows 1 to 9.
 *   "name"         the question's name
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
 * On disk, a question lives in a folder of its manager's folder named after its guid (through
 * store.c):
 *   <manager folder>/<guid>/question.zip   the package, as it was downloaded (zip_file)
 *   <manager folder>/<guid>/info.json      {"guid", "name", "version", "metadata_version",
 *                                           "create_time", "added"}
 * A manager's Init loads every such folder. */
#include <stddef.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include "kernel.h"

typedef struct {
	wkt_item item; /* item.file: folder/question.zip */
	char *name;
	char *create_time;
	int version;
	int metadata_version;
	int type;
	char *render;       /* raw JSON */
	char *render_pad;
	char *render_phone;
} question;

static void question_destroy(wkt_object *obj)
{
	question *q = (question *)obj;

	free(q->name);
	free(q->create_time);
	free(q->render);
	free(q->render_pad);
	free(q->render_phone);
	wkt_item_clear(&q->item);
}

static question *get_question(jint ref)
{
	return wkt_get(ref, WKT_KIND_QUESTION);
}

/* Reads type and render JSON (and, where the question has none, name and create time) from
 * the package. Lock held. */
static void read_package(question *q)
{
	char *json = wkt_package_json(q->item.file, "question.json");
	char *s;

	free(q->render);
	free(q->render_pad);
	free(q->render_phone);
	q->render = q->render_pad = q->render_phone = NULL;
	q->type = 0;
	if (json == NULL)
		return;
	q->type = (int)wkt_json_int(json, "type", 0);
	q->render = wkt_json_raw_copy(json, "render");
	q->render_pad = wkt_json_raw_copy(json, "render_pad");
	q->render_phone = wkt_json_raw_copy(json, "render_phone");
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

static void read_info(wkt_item *item, const char *json)
{
	question *q = (question *)item;

	q->name = wkt_json_string(json, "name");
	q->version = (int)wkt_json_int(json, "version", 0);
	q->metadata_version = (int)wkt_json_int(json, "metadata_version", 0);
	q->create_time = wkt_json_string(json, "create_time");
	read_package(q);
}

static void write_info(wkt_item *item, wkt_buf *b)
{
	question *q = (question *)item;

	wkt_buf_json_field_string(b, "name", q->name);
	wkt_buf_json_field_int(b, "version", q->version);
	wkt_buf_json_field_int(b, "metadata_version", q->metadata_version);
	wkt_buf_json_field_string(b, "create_time", q->create_time);
}

/* The listener adds its own reference. */
const wkt_store wkt_question_store = {
	.manager_kind = WKT_KIND_QUESTION_MANAGER,
	.item_kind = WKT_KIND_QUESTION,
	.item_size = sizeof(question),
	.destroy = question_destroy,
	.noun = "question",
	.own_folder = 1,
	.file_name = "question.zip",
	.read_info = read_info,
	.write_info = write_info,
	.load = wkt_store_load_info,
	.appended = "OnQuestionAppended",
	.removed = "OnQuestionRemoved",
	.listener_adopts = 0,
};

int wkt_question_store_download(JNIEnv *env, jint manager_ref, const char *guid, int version,
		const char *file, char *error, size_t error_size)
{
	jint ref = wkt_store_take_file(&wkt_question_store, manager_ref, guid, file, error,
			error_size);
	question *q = get_question(ref);
	char now[32];
	int ret;

	if (q == NULL)
		return WKT_ERROR;
	wkt_now_string(now, sizeof now);
	wkt_lock();
	q->create_time = wkt_dup(now);
	q->version = version;
	read_package(q);
	wkt_store_save(&wkt_question_store, &q->item);
	wkt_unlock();
	ret = wkt_store_append(env, &wkt_question_store, manager_ref, ref);
	wkt_release(ref);
	if (ret != WKT_OK)
		snprintf(error, error_size, "cannot append the question");
	return ret;
}

/* ---- QuestionManagerBridger ------------------------------------------------------------ */

/* Keeps a global reference on the Java bridger, whose On* methods it calls. */
WKT(jint, QuestionManagerBridger, Attach)(JNIEnv *env, jobject self)
{
	return wkt_store_attach(env, self, &wkt_question_store);
}

WKT(void, QuestionManagerBridger, Detach)(JNIEnv *env, jobject self, jint ref)
{
	wkt_release_kind(ref, WKT_KIND_QUESTION_MANAGER);
}

/* Keeps the folder (made if missing) and loads the questions it holds. */
WKT(jint, QuestionManagerBridger, Init)(JNIEnv *env, jobject self, jint ref, jstring basePath,
		jint maxCount)
{
	return wkt_store_init(env, &wkt_question_store, ref, basePath, maxCount);
}

/* No reference is added: the Java wrapper adds its own. */
WKT(jint, QuestionManagerBridger, Find)(JNIEnv *env, jobject self, jint ref, jstring guid)
{
	char *g = wkt_utf8(env, guid);
	jint found = wkt_store_find(&wkt_question_store, ref, g);

	free(g);
	return found;
}

/* ---- QuestionBridger ------------------------------------------------------------------- */

WKT(void, QuestionBridger, AddRef)(JNIEnv *env, jobject self, jint ref)
{
	wkt_add_ref_kind(ref, WKT_KIND_QUESTION);
}

WKT(void, QuestionBridger, Detach)(JNIEnv *env, jobject self, jint ref)
{
	wkt_release_kind(ref, WKT_KIND_QUESTION);
}

WKT(jstring, QuestionBridger, guid)(JNIEnv *env, jobject self, jint ref)
{
	return wkt_field_jstring(env, ref, WKT_KIND_QUESTION, offsetof(question, item.guid));
}

WKT(jstring, QuestionBridger, name)(JNIEnv *env, jobject self, jint ref)
{
	return wkt_field_jstring(env, ref, WKT_KIND_QUESTION, offsetof(question, name));
}

WKT(jstring, QuestionBridger, create_1time)(JNIEnv *env, jobject self, jint ref)
{
	return wkt_field_jstring(env, ref, WKT_KIND_QUESTION, offsetof(question, create_time));
}

WKT(jstring, QuestionBridger, zip_1file)(JNIEnv *env, jobject self, jint ref)
{
	return wkt_field_jstring(env, ref, WKT_KIND_QUESTION, offsetof(question, item.file));
}

WKT(jint, QuestionBridger, GetQuestionType)(JNIEnv *env, jobject self, jint ref)
{
	question *q = get_question(ref);

	return q != NULL ? q->type : 0;
}

/* Render type 1 (pad) or 2 (phone): "render_pad"/"render_phone" when the package has it, else
 * "render", else "{}". */
WKT(jstring, QuestionBridger, GetRenderJson)(JNIEnv *env, jobject self, jint ref, jint renderType)
{
	question *q;
	char *copy = NULL;
	const char *chosen;
	jstring s;

	wkt_lock();
	q = get_question(ref);
	if (q != NULL) {
		chosen = renderType == 1 && q->render_pad != NULL ? q->render_pad
			: renderType == 2 && q->render_phone != NULL ? q->render_phone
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
