/* Stand-in for the native kernel (libwktkernel): see build.sh beside this file.
 * The handle table, the JVM and thread helpers, strings, the process-wide kernel state
 * (WktKernel) and the font library. It renders, plays and decodes nothing; it only keeps what it
 * is given. */
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/time.h>
#include <time.h>
#include <unistd.h>
#include <fcntl.h>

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

jint wkt_add_ref_kind(jint handle, wkt_kind kind)
{
	return wkt_get(handle, kind) != NULL ? wkt_add_ref(handle) : WKT_ERROR;
}

jint wkt_release_kind(jint handle, wkt_kind kind)
{
	return wkt_get(handle, kind) != NULL ? wkt_release(handle) : WKT_ERROR;
}

/* ---- the JVM and threads --------------------------------------------------------------- */

static JavaVM *java_vm;
static __thread int attached_here; /* wkt_env attached this thread */

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	java_vm = vm;
	return JNI_VERSION_1_6;
}

JNIEnv *wkt_env(void)
{
	JNIEnv *env = NULL;

	if (java_vm == NULL)
		return NULL;
	if ((*java_vm)->GetEnv(java_vm, (void **)&env, JNI_VERSION_1_6) == JNI_OK)
		return env;
	if ((*java_vm)->AttachCurrentThreadAsDaemon(java_vm, (void **)&env, NULL) != JNI_OK)
		return NULL;
	attached_here = 1;
	return env;
}

void wkt_thread_exit(void)
{
	if (attached_here && java_vm != NULL) {
		(*java_vm)->DetachCurrentThread(java_vm);
		attached_here = 0;
	}
}

int wkt_exception(JNIEnv *env)
{
	if (!(*env)->ExceptionCheck(env))
		return 0;
	(*env)->ExceptionDescribe(env); /* prints and clears */
	(*env)->ExceptionClear(env);
	return 1;
}

static pthread_mutex_t data_lock;
static pthread_once_t data_lock_once = PTHREAD_ONCE_INIT;

static void data_lock_init(void)
{
	pthread_mutexattr_t attr;

	pthread_mutexattr_init(&attr);
	pthread_mutexattr_settype(&attr, PTHREAD_MUTEX_RECURSIVE);
	pthread_mutex_init(&data_lock, &attr);
	pthread_mutexattr_destroy(&attr);
}

void wkt_lock(void)
{
	pthread_once(&data_lock_once, data_lock_init);
	pthread_mutex_lock(&data_lock);
}

void wkt_unlock(void)
{
	pthread_mutex_unlock(&data_lock);
}

/* ---- strings --------------------------------------------------------------------------- */

char *wkt_put_utf8(char *o, unsigned long c)
{
	if (c < 0x80) {
		*o++ = (char)c;
	} else if (c < 0x800) {
		*o++ = (char)(0xC0 | (c >> 6));
		*o++ = (char)(0x80 | (c & 0x3F));
	} else if (c < 0x10000) {
		*o++ = (char)(0xE0 | (c >> 12));
		*o++ = (char)(0x80 | ((c >> 6) & 0x3F));
		*o++ = (char)(0x80 | (c & 0x3F));
	} else {
		*o++ = (char)(0xF0 | (c >> 18));
		*o++ = (char)(0x80 | ((c >> 12) & 0x3F));
		*o++ = (char)(0x80 | ((c >> 6) & 0x3F));
		*o++ = (char)(0x80 | (c & 0x3F));
	}
	return o;
}

char *wkt_utf8(JNIEnv *env, jstring s)
{
	const jchar *chars;
	jsize n, i;
	char *out, *o;

	if (s == NULL)
		return NULL;
	n = (*env)->GetStringLength(env, s);
	chars = (*env)->GetStringChars(env, s, NULL);
	if (chars == NULL)
		return NULL;
	out = malloc((size_t)n * 3 + 1);
	if (out != NULL) {
		for (o = out, i = 0; i < n; i++) {
			unsigned long c = chars[i];
			if (c >= 0xD800 && c < 0xDC00 && i + 1 < n && chars[i + 1] >= 0xDC00
					&& chars[i + 1] < 0xE000) {
				c = 0x10000 + ((c - 0xD800) << 10) + (chars[i + 1] - 0xDC00);
				i++;
			}
			o = wkt_put_utf8(o, c);
		}
		*o = 0;
	}
	(*env)->ReleaseStringChars(env, s, chars);
	return out;
}

void wkt_set_utf8(JNIEnv *env, char **slot, jstring s)
{
	char *copy = wkt_utf8(env, s);

	free(*slot);
	*slot = copy;
}

jstring wkt_jstring(JNIEnv *env, const char *utf8)
{
	const unsigned char *p = (const unsigned char *)utf8;
	size_t len, n = 0;
	jchar *chars;
	jstring s;

	if (utf8 == NULL)
		return NULL;
	len = strlen(utf8);
	chars = malloc((len + 1) * sizeof *chars * 2);
	if (chars == NULL)
		return NULL;
	while (*p) {
		unsigned long c = *p++;
		int extra = 0;
		if (c >= 0xF0 && c < 0xF8) {
			c &= 0x07;
			extra = 3;
		} else if (c >= 0xE0) {
			c &= 0x0F;
			extra = 2;
		} else if (c >= 0xC0) {
			c &= 0x1F;
			extra = 1;
		} else if (c >= 0x80) {
			c = 0xFFFD;
		}
		for (; extra > 0; extra--) {
			if ((*p & 0xC0) != 0x80) {
				c = 0xFFFD;
				break;
			}
			c = (c << 6) | (*p++ & 0x3F);
		}
		if (c >= 0x10000 && c < 0x110000) {
			c -= 0x10000;
			chars[n++] = (jchar)(0xD800 + (c >> 10));
			chars[n++] = (jchar)(0xDC00 + (c & 0x3FF));
		} else {
			chars[n++] = (jchar)(c < 0x110000 ? c : 0xFFFD);
		}
	}
	s = (*env)->NewString(env, chars, (jsize)n);
	free(chars);
	return s;
}

char *wkt_dup(const char *s)
{
	return s != NULL ? strdup(s) : NULL;
}

void wkt_replace(char **slot, const char *s)
{
	char *copy = wkt_dup(s);

	free(*slot);
	*slot = copy;
}

char *wkt_field_string(jint handle, wkt_kind kind, size_t offset)
{
	char *obj, *copy = NULL;

	wkt_lock();
	if ((obj = wkt_get(handle, kind)) != NULL)
		copy = wkt_dup(*(char **)(obj + offset));
	wkt_unlock();
	return copy;
}

jstring wkt_field_jstring(JNIEnv *env, jint handle, wkt_kind kind, size_t offset)
{
	char *copy = wkt_field_string(handle, kind, offset);
	jstring s = wkt_jstring(env, copy);

	free(copy);
	return s;
}

char *wkt_new_guid(void)
{
	unsigned char bytes[16];
	char *guid = malloc(37);
	int fd, i, got = 0;

	if (guid == NULL)
		return NULL;
	fd = open("/dev/urandom", O_RDONLY);
	if (fd >= 0) {
		got = read(fd, bytes, sizeof bytes) == (ssize_t)sizeof bytes;
		close(fd);
	}
	if (!got) {
		static unsigned long counter;
		unsigned long seed = (unsigned long)wkt_now_ms() ^ (unsigned long)getpid() ^ ++counter;
		for (i = 0; i < 16; i++) {
			seed = seed * 6364136223846793005UL + 1442695040888963407UL;
			bytes[i] = (unsigned char)(seed >> 33);
		}
	}
	bytes[6] = (bytes[6] & 0x0F) | 0x40; /* version 4 */
	bytes[8] = (bytes[8] & 0x3F) | 0x80;
	snprintf(guid, 37, "%02x%02x%02x%02x-%02x%02x-%02x%02x-%02x%02x-%02x%02x%02x%02x%02x%02x",
			bytes[0], bytes[1], bytes[2], bytes[3], bytes[4], bytes[5], bytes[6], bytes[7],
			bytes[8], bytes[9], bytes[10], bytes[11], bytes[12], bytes[13], bytes[14], bytes[15]);
	return guid;
}

void wkt_now_string(char *buf, size_t size)
{
	time_t now = time(NULL);
	struct tm tm;

	localtime_r(&now, &tm);
	strftime(buf, size, "%Y-%m-%d %H:%M:%S", &tm);
}

long long wkt_now_ms(void)
{
	struct timeval tv;

	gettimeofday(&tv, NULL);
	return (long long)tv.tv_sec * 1000 + tv.tv_usec / 1000;
}

/* ---- WktKernel: process-wide state ----------------------------------------------------- */

static struct {
	char *image_recycler_folder;
	char *question_html_control_path;
} kernel;

/* Nothing to set up: the handle table and the lock are made on first use. */
WKT(void, WktKernel, Init)(JNIEnv *env, jclass cls)
{
}

/* The real kernel writes the question page's html controls (the rendered parts of a question)
 * into this folder. The stand-in renders nothing; it keeps the path and makes the folder. */
WKT(void, WktKernel, InitQuestionHtmlControlPath)(JNIEnv *env, jclass cls, jstring path)
{
	wkt_lock();
	wkt_set_utf8(env, &kernel.question_html_control_path, path);
	if (kernel.question_html_control_path != NULL)
		wkt_mkdirs(kernel.question_html_control_path);
	wkt_unlock();
}

/* The real kernel keeps decoded images in this folder for reuse; the stand-in only keeps the
 * folder. */
WKT(jint, WktKernel, InitImageRecycler)(JNIEnv *env, jclass cls, jstring path)
{
	wkt_lock();
	wkt_set_utf8(env, &kernel.image_recycler_folder, path);
	wkt_unlock();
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
	name = wkt_utf8(env, fontName);
	if (name == NULL)
		return;
	pthread_mutex_lock(&singleton_lock);
	for (i = 0; i < library->font_count; i++) {
		if (strcmp(library->fonts[i].name, name) == 0) {
			free(name);
			wkt_set_utf8(env, &library->fonts[i].path, fontPath);
			pthread_mutex_unlock(&singleton_lock);
			return;
		}
	}
	grown = realloc(library->fonts, (library->font_count + 1) * sizeof *grown);
	if (grown != NULL) {
		library->fonts = grown;
		grown[library->font_count].name = name;
		grown[library->font_count].path = wkt_utf8(env, fontPath);
		library->font_count++;
	} else {
		free(name);
	}
	pthread_mutex_unlock(&singleton_lock);
}
