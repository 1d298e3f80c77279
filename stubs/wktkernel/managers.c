/* Stand-in for the native kernel (libwktkernel): see build.sh beside this file.
 * What every manager shares (a folder, a limit and a list of item handles), and the managers
 * that only keep what they are given: background pattern, whiteboard directory and whiteboard
 * template managers. The course, question and answer package managers, which keep real items
 * and files, are in course.c, question.c and answer.c (with store.c). */
#include <stdlib.h>
#include <string.h>

#include "kernel.h"

static void manager_destroy(wkt_object *obj)
{
	wkt_manager *manager = (wkt_manager *)obj;
	JNIEnv *env;
	int i;

	for (i = 0; i < manager->item_count; i++)
		wkt_release(manager->items[i]);
	free(manager->items);
	free(manager->folder);
	if (manager->peer != NULL && (env = wkt_env()) != NULL)
		(*env)->DeleteGlobalRef(env, manager->peer);
}

int wkt_manager_add(wkt_manager *manager, jint item)
{
	wkt_lock();
	if (manager->item_count == manager->item_capacity) {
		int capacity = manager->item_capacity ? manager->item_capacity * 2 : 16;
		jint *grown = realloc(manager->items, (size_t)capacity * sizeof *grown);
		if (grown == NULL) {
			wkt_unlock();
			return WKT_ERROR;
		}
		manager->items = grown;
		manager->item_capacity = capacity;
	}
	wkt_add_ref(item);
	manager->items[manager->item_count++] = item;
	wkt_unlock();
	return WKT_OK;
}

int wkt_manager_index(wkt_manager *manager, jint item)
{
	int i, found = -1;

	wkt_lock();
	for (i = 0; i < manager->item_count && found < 0; i++)
		if (manager->items[i] == item)
			found = i;
	wkt_unlock();
	return found;
}

int wkt_manager_remove(wkt_manager *manager, jint item)
{
	int i;

	wkt_lock();
	i = wkt_manager_index(manager, item);
	if (i >= 0) {
		memmove(manager->items + i, manager->items + i + 1,
				(size_t)(manager->item_count - i - 1) * sizeof *manager->items);
		manager->item_count--;
	}
	wkt_unlock();
	if (i < 0)
		return WKT_ERROR;
	wkt_release(item);
	return WKT_OK;
}

void wkt_manager_clear(wkt_manager *manager)
{
	wkt_lock();
	while (manager->item_count > 0)
		wkt_manager_remove(manager, manager->items[manager->item_count - 1]);
	wkt_unlock();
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
	wkt_lock();
	wkt_set_utf8(env, &manager->folder, folder);
	manager->limit = limit;
	wkt_unlock();
	return WKT_OK;
}

char *wkt_manager_folder(jint ref, wkt_kind kind)
{
	wkt_manager *manager = wkt_get(ref, kind);
	char *folder = NULL;

	wkt_lock();
	if (manager != NULL)
		folder = wkt_dup(manager->folder);
	wkt_unlock();
	return folder;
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

/* ---- WhiteboardDirectoryManager and WhiteboardTemplateManager -------------------------- */

/* The real kernel drops stale items from the manager's folder in Clean. The stand-in has nothing
 * on disk, so there is nothing stale; it only checks the handle. */
#define WHITEBOARD_MANAGER(cls, kind) \
	WKT(jint, cls, Attach)(JNIEnv *env, jobject self) \
	{ \
		return wkt_manager_attach(kind); \
	} \
	WKT(void, cls, Detach)(JNIEnv *env, jobject self, jint ref) \
	{ \
		wkt_release(ref); \
	} \
	WKT(jint, cls, Init)(JNIEnv *env, jobject self, jint ref, jstring directory, jint version) \
	{ \
		return wkt_manager_init(env, ref, kind, directory, version); \
	} \
	WKT(jint, cls, Clean)(JNIEnv *env, jobject self, jint ref) \
	{ \
		return wkt_get(ref, kind) != NULL ? WKT_OK : WKT_ERROR; \
	}

WHITEBOARD_MANAGER(WhiteboardDirectoryManager, WKT_KIND_WHITEBOARD_DIRECTORY_MANAGER)
WHITEBOARD_MANAGER(WhiteboardTemplateManager, WKT_KIND_WHITEBOARD_TEMPLATE_MANAGER)
