/* Stand-in for the native kernel (libwktkernel): see build.sh beside this file.
 * Shared by the stand-in's C files: the handle table and small JNI helpers.
 *
 * Every kernel object is a C struct that starts with a wkt_object. The Java side holds it as an
 * int handle: handles start at 1, are never reused, and 0 always means "no object". Objects are
 * reference counted; the Java wrappers' Attach gives the first reference and their
 * Detach/Release give one back. */
#ifndef WKT_STANDIN_KERNEL_H
#define WKT_STANDIN_KERNEL_H

#include <jni.h>

/* Names a JNI function of class com.selvelio.wktkernel.<cls>. An underscore in a Java method
 * name is written _1 (JNI name mangling), e.g. set_1whiteboard_1manager. */
#define WKT(ret, cls, name) JNIEXPORT ret JNICALL Java_com_selvelio_wktkernel_##cls##_##name

/* Native status codes, as the Java wrappers read them: 0 is success, anything else failure. */
#define WKT_OK 0
#define WKT_ERROR (-1)

typedef enum {
	WKT_KIND_FONT_LIBRARY = 1,
	WKT_KIND_PLAY_RECORD_MANAGER,
	WKT_KIND_QUESTION_MANAGER,
	WKT_KIND_COURSE_MANAGER,
	WKT_KIND_ANSWER_PACKAGE_MANAGER,
	WKT_KIND_BACKGROUND_PATTERN_MANAGER,
	WKT_KIND_WHITEBOARD_DIRECTORY_MANAGER,
	WKT_KIND_WHITEBOARD_TEMPLATE_MANAGER,
	WKT_KIND_DOWNLOADER,
	WKT_KIND_COURSE_DOWNLOADER,
	WKT_KIND_IMAGE,
	WKT_KIND_POINT
} wkt_kind;

typedef struct wkt_object {
	wkt_kind kind;
	int refs;
	/* Frees what the object owns (not the object itself); may be NULL. */
	void (*destroy)(struct wkt_object *obj);
} wkt_object;

/* Allocates a zeroed object of `size` bytes with one reference and gives it a handle. Returns
 * the handle, or 0 when out of memory. */
jint wkt_new(size_t size, wkt_kind kind, void (*destroy)(wkt_object *obj));
/* The object behind handle when it is alive and of that kind, otherwise NULL. */
void *wkt_get(jint handle, wkt_kind kind);
/* Returns the new reference count, or WKT_ERROR for a dead or 0 handle. */
jint wkt_add_ref(jint handle);
/* Returns the remaining reference count; at 0 the object is destroyed and its handle dies. */
jint wkt_release(jint handle);
/* Replaces *slot by handle, taking a reference on the new one and giving back the old one. */
void wkt_hold(jint *slot, jint handle);

/* A malloc'ed copy of a Java string (modified UTF-8), or NULL for a null string. */
char *wkt_strdup(JNIEnv *env, jstring s);
/* Frees *slot and stores a copy of s there. */
void wkt_set_string(JNIEnv *env, char **slot, jstring s);

/* A manager: the folder and limit it was given, and the handles of the items it holds. */
typedef struct {
	wkt_object base;
	char *folder;
	int limit; /* maxCount; the whiteboard managers are given a version here instead */
	jint question_library; /* course managers: the question manager given to Init */
	jint *items;
	int item_count;
	int item_capacity;
} wkt_manager;

/* Attaches a new, empty manager of that kind. */
jint wkt_manager_attach(wkt_kind kind);
/* Init(ref, folder, limit) shared by the managers. */
jint wkt_manager_init(JNIEnv *env, jint ref, wkt_kind kind, jstring folder, jint limit);

#endif
