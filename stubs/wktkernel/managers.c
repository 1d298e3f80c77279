/* Stand-in for the native kernel (libwktkernel): see build.sh beside this file.
 * The managers the app makes at start: course, question, answer package, background pattern,
 * whiteboard directory and whiteboard template managers. Each keeps the folder and limit it was
 * given and a list of item handles; the stand-in reads and writes no files. */
#include <stdlib.h>

#include "kernel.h"

static void manager_destroy(wkt_object *obj)
{
	wkt_manager *manager = (wkt_manager *)obj;
	int i;

	for (i = 0; i < manager->item_count; i++)
		wkt_release(manager->items[i]);
	free(manager->items);
	free(manager->folder);
	if (manager->question_library != 0)
		wkt_release(manager->question_library);
}

jint wkt_manager_attach(wkt_kind kind)
{
	return wkt_new(sizeof(wkt_manager), kind, manager_destroy);
}

jint wkt_manager_init(JNIEnv *env, jint ref, wkt_kind kind, jstring folder, jint limit)
{
	wkt_manager *manager = wkt_get(ref, kind);

	if (manager == NULL)
		return WKT_ERROR;
	wkt_set_string(env, &manager->folder, folder);
	manager->limit = limit;
	return WKT_OK;
}

/* The real kernel drops stale items from the manager's folder here. The stand-in has nothing
 * on disk, so there is nothing stale; it only checks the handle. */
static jint manager_clean(jint ref, wkt_kind kind)
{
	return wkt_get(ref, kind) != NULL ? WKT_OK : WKT_ERROR;
}

/* ---- CourseManagerBridger -------------------------------------------------------------- */

WKT(jint, CourseManagerBridger, Attach)(JNIEnv *env, jobject self)
{
	return wkt_manager_attach(WKT_KIND_COURSE_MANAGER);
}

WKT(void, CourseManagerBridger, Detach)(JNIEnv *env, jobject self, jint ref)
{
	wkt_release(ref);
}

/* Keeps a reference on the question manager, which the course manager's questions live in. */
WKT(jint, CourseManagerBridger, Init)(JNIEnv *env, jobject self, jint ref, jstring catalog,
		jint maxCount, jint question_library_ref)
{
	wkt_manager *manager = wkt_get(ref, WKT_KIND_COURSE_MANAGER);

	if (manager == NULL || wkt_get(question_library_ref, WKT_KIND_QUESTION_MANAGER) == NULL)
		return WKT_ERROR;
	wkt_hold(&manager->question_library, question_library_ref);
	return wkt_manager_init(env, ref, WKT_KIND_COURSE_MANAGER, catalog, maxCount);
}

WKT(jint, CourseManagerBridger, Clean)(JNIEnv *env, jobject self, jint ref)
{
	return manager_clean(ref, WKT_KIND_COURSE_MANAGER);
}

WKT(jint, CourseManagerBridger, count)(JNIEnv *env, jobject self, jint ref)
{
	wkt_manager *manager = wkt_get(ref, WKT_KIND_COURSE_MANAGER);

	return manager != NULL ? manager->item_count : 0;
}

/* ---- QuestionManagerBridger ------------------------------------------------------------ */

WKT(jint, QuestionManagerBridger, Attach)(JNIEnv *env, jobject self)
{
	return wkt_manager_attach(WKT_KIND_QUESTION_MANAGER);
}

WKT(void, QuestionManagerBridger, Detach)(JNIEnv *env, jobject self, jint ref)
{
	wkt_release(ref);
}

WKT(jint, QuestionManagerBridger, Init)(JNIEnv *env, jobject self, jint ref, jstring basePath,
		jint version)
{
	return wkt_manager_init(env, ref, WKT_KIND_QUESTION_MANAGER, basePath, version);
}

/* ---- AnswerPackageManager -------------------------------------------------------------- */

WKT(jint, AnswerPackageManager, Attach)(JNIEnv *env, jobject self)
{
	return wkt_manager_attach(WKT_KIND_ANSWER_PACKAGE_MANAGER);
}

WKT(void, AnswerPackageManager, Detach)(JNIEnv *env, jobject self, jint ref)
{
	wkt_release(ref);
}

WKT(jint, AnswerPackageManager, Init)(JNIEnv *env, jobject self, jint ref, jstring path,
		jint maxCount)
{
	return wkt_manager_init(env, ref, WKT_KIND_ANSWER_PACKAGE_MANAGER, path, maxCount);
}

WKT(jint, AnswerPackageManager, Clean)(JNIEnv *env, jobject self, jint ref)
{
	return manager_clean(ref, WKT_KIND_ANSWER_PACKAGE_MANAGER);
}

/* ---- BackgroundPatternManagerBridger --------------------------------------------------- */

WKT(jint, BackgroundPatternManagerBridger, Attach)(JNIEnv *env, jobject self)
{
	return wkt_manager_attach(WKT_KIND_BACKGROUND_PATTERN_MANAGER);
}

WKT(void, BackgroundPatternManagerBridger, Detach)(JNIEnv *env, jobject self, jint ref)
{
	wkt_release(ref);
}

/* ---- WhiteboardDirectoryManager -------------------------------------------------------- */

WKT(jint, WhiteboardDirectoryManager, Attach)(JNIEnv *env, jobject self)
{
	return wkt_manager_attach(WKT_KIND_WHITEBOARD_DIRECTORY_MANAGER);
}

WKT(void, WhiteboardDirectoryManager, Detach)(JNIEnv *env, jobject self, jint ref)
{
	wkt_release(ref);
}

WKT(jint, WhiteboardDirectoryManager, Init)(JNIEnv *env, jobject self, jint ref,
		jstring directory, jint version)
{
	return wkt_manager_init(env, ref, WKT_KIND_WHITEBOARD_DIRECTORY_MANAGER, directory, version);
}

WKT(jint, WhiteboardDirectoryManager, Clean)(JNIEnv *env, jobject self, jint ref)
{
	return manager_clean(ref, WKT_KIND_WHITEBOARD_DIRECTORY_MANAGER);
}

/* ---- WhiteboardTemplateManager --------------------------------------------------------- */

WKT(jint, WhiteboardTemplateManager, Attach)(JNIEnv *env, jobject self)
{
	return wkt_manager_attach(WKT_KIND_WHITEBOARD_TEMPLATE_MANAGER);
}

WKT(void, WhiteboardTemplateManager, Detach)(JNIEnv *env, jobject self, jint ref)
{
	wkt_release(ref);
}

WKT(jint, WhiteboardTemplateManager, Init)(JNIEnv *env, jobject self, jint ref,
		jstring directory, jint version)
{
	return wkt_manager_init(env, ref, WKT_KIND_WHITEBOARD_TEMPLATE_MANAGER, directory, version);
}

WKT(jint, WhiteboardTemplateManager, Clean)(JNIEnv *env, jobject self, jint ref)
{
	return manager_clean(ref, WKT_KIND_WHITEBOARD_TEMPLATE_MANAGER);
}
