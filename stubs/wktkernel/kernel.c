/* Stand-in for the native kernel (libwktkernel): see build.sh beside this file.
 * The handle table, the process-wide kernel state (WktKernel), the font library and the play
 * record manager. It renders, plays and decodes nothing; it only keeps what it is given. */
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

#include "kernel.h"

/* ---- handle table ---------------------------------------------------------------------- */

static pthread_mutex_t table_lock = PTHREAD_MUTEX_INITIALIZER;
static wkt_object **table; /* table[handle], NULL once the object is gone */
static jint table_size;    /* handles 1 .. table_size - 1 have been given out */
static jint table_capacity;

jint wkt_new(size_t size, wkt_kind kind, void (*destroy)(wkt_object *obj))
{
	wkt_object *obj = calloc(1, size);
	jint handle = 0;

	if (obj == NULL)
		return 0;
	obj->kind = kind;
	obj->refs = 1;
	obj->destroy = destroy;

	pthread_mutex_lock(&table_lock);
	if (table_size == 0)
		table_size = 1; /* handle 0 is never given out */
	if (table_size >= table_capacity) {
		jint capacity = table_capacity ? table_capacity * 2 : 256;
		wkt_object **grown = realloc(table, capacity * sizeof *grown);
		if (grown != NULL) {
			table = grown;
			table_capacity = capacity;
		}
	}
	if (table_size < table_capacity) {
		handle = table_size++;
		table[handle] = obj;
	}
	pthread_mutex_unlock(&table_lock);

	if (handle == 0)
		free(obj);
	return handle;
}

static wkt_object *lookup(jint handle)
{
	return handle > 0 && handle < table_size ? table[handle] : NULL;
}

void *wkt_get(jint handle, wkt_kind kind)
{
	wkt_object *obj;

	pthread_mutex_lock(&table_lock);
	obj = lookup(handle);
	if (obj != NULL && obj->kind != kind)
		obj = NULL;
	pthread_mutex_unlock(&table_lock);
	return obj;
}

jint wkt_add_ref(jint handle)
{
	wkt_object *obj;
	jint refs = WKT_ERROR;

	pthread_mutex_lock(&table_lock);
	obj = lookup(handle);
	if (obj != NULL)
		refs = ++obj->refs;
	pthread_mutex_unlock(&table_lock);
	return refs;
}

jint wkt_release(jint handle)
{
	wkt_object *obj;
	jint refs = WKT_ERROR;

	pthread_mutex_lock(&table_lock);
	obj = lookup(handle);
	if (obj != NULL) {
		refs = --obj->refs;
		if (refs == 0)
			table[handle] = NULL;
		else
			obj = NULL;
	}
	pthread_mutex_unlock(&table_lock);

	/* Outside the lock: destroying may release the handles the object held. */
	if (obj != NULL) {
		if (obj->destroy != NULL)
			obj->destroy(obj);
		free(obj);
	}
	return refs;
}

void wkt_hold(jint *slot, jint handle)
{
	jint old = *slot;

	if (handle != 0)
		wkt_add_ref(handle);
	*slot = handle;
	if (old != 0)
		wkt_release(old);
}

char *wkt_strdup(JNIEnv *env, jstring s)
{
	const char *chars;
	char *copy;

	if (s == NULL)
		return NULL;
	chars = (*env)->GetStringUTFChars(env, s, NULL);
	if (chars == NULL)
		return NULL;
	copy = strdup(chars);
	(*env)->ReleaseStringUTFChars(env, s, chars);
	return copy;
}

void wkt_set_string(JNIEnv *env, char **slot, jstring s)
{
	char *copy = wkt_strdup(env, s);

	free(*slot);
	*slot = copy;
}

/* ---- WktKernel: process-wide state ----------------------------------------------------- */

static struct {
	int initialised;
	char *image_recycler_folder;
} kernel;

WKT(void, WktKernel, Init)(JNIEnv *env, jclass cls)
{
	kernel.initialised = 1;
}

/* The real kernel keeps decoded images in this folder for reuse; the stand-in only keeps the
 * folder. */
WKT(jint, WktKernel, InitImageRecycler)(JNIEnv *env, jclass cls, jstring path)
{
	wkt_set_string(env, &kernel.image_recycler_folder, path);
	return WKT_OK;
}

/* ---- FontLibrary: one library for the process ------------------------------------------ */

typedef struct {
	char *name;
	char *path;
} font;

typedef struct {
	wkt_object base;
	font *fonts;
	int font_count;
} font_library;

static pthread_mutex_t singleton_lock = PTHREAD_MUTEX_INITIALIZER;
static jint font_library_ref;

/* FontLibrary never detaches, so every FontLibrary shares the one library, made on first use. */
WKT(jint, FontLibrary, Attach)(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&singleton_lock);
	if (font_library_ref == 0)
		font_library_ref = wkt_new(sizeof(font_library), WKT_KIND_FONT_LIBRARY, NULL);
	pthread_mutex_unlock(&singleton_lock);
	return font_library_ref;
}

/* Registers fontPath under fontName; a name given again gets the new path. */
WKT(void, FontLibrary, AppendFont)(JNIEnv *env, jobject self, jint ref, jstring fontName,
		jstring fontPath)
{
	font_library *library = wkt_get(ref, WKT_KIND_FONT_LIBRARY);
	char *name;
	font *grown;
	int i;

	if (library == NULL || fontName == NULL)
		return;
	name = wkt_strdup(env, fontName);
	if (name == NULL)
		return;
	pthread_mutex_lock(&singleton_lock);
	for (i = 0; i < library->font_count; i++) {
		if (strcmp(library->fonts[i].name, name) == 0) {
			free(name);
			wkt_set_string(env, &library->fonts[i].path, fontPath);
			pthread_mutex_unlock(&singleton_lock);
			return;
		}
	}
	grown = realloc(library->fonts, (library->font_count + 1) * sizeof *grown);
	if (grown != NULL) {
		library->fonts = grown;
		grown[library->font_count].name = name;
		grown[library->font_count].path = wkt_strdup(env, fontPath);
		library->font_count++;
	} else {
		free(name);
	}
	pthread_mutex_unlock(&singleton_lock);
}

/* ---- PlayRecordManager: one manager for the process ------------------------------------ */

static jint play_record_manager_ref;

/* PlayRecordManager never detaches either: every wrapper gets the one manager. */
WKT(jint, PlayRecordManager, GetPlayRecordManager)(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&singleton_lock);
	if (play_record_manager_ref == 0)
		play_record_manager_ref = wkt_manager_attach(WKT_KIND_PLAY_RECORD_MANAGER);
	pthread_mutex_unlock(&singleton_lock);
	return play_record_manager_ref;
}

WKT(jint, PlayRecordManager, Init)(JNIEnv *env, jobject self, jint ref, jstring path)
{
	return wkt_manager_init(env, ref, WKT_KIND_PLAY_RECORD_MANAGER, path, 0);
}
