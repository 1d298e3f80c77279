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
	WKT_KIND_POINT,
	WKT_KIND_SIZE,
	WKT_KIND_PLAYER,
	WKT_KIND_AUDIO_PLAYER,
	WKT_KIND_COURSE,
	WKT_KIND_COURSE_INFO,
	WKT_KIND_QUESTION,
	WKT_KIND_DOWNLOAD_TASK,
	WKT_KIND_ANSWER_PACKAGE,
	WKT_KIND_USER_PLAY_RECORD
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
/* wkt_add_ref and wkt_release for a handle of that kind only: WKT_ERROR for any other. */
jint wkt_add_ref_kind(jint handle, wkt_kind kind);
jint wkt_release_kind(jint handle, wkt_kind kind);
/* Replaces *slot by handle, taking a reference on the new one and giving back the old one. */
void wkt_hold(jint *slot, jint handle);

/* A manager: the folder and limit it was given, and the handles of the items it holds. The
 * items list is guarded by wkt_lock. */
typedef struct {
	wkt_object base;
	char *folder;
	int limit; /* maxCount; the whiteboard managers are given a version here instead */
	jint *items;
	int item_count;
	int item_capacity;
	jobject peer; /* global ref to the Java bridger that attached it (course, question managers) */
} wkt_manager;

/* Appends item to the list, taking a reference. Returns WKT_OK or WKT_ERROR (out of memory). */
int wkt_manager_add(wkt_manager *manager, jint item);
/* Removes item from the list and gives back the list's reference; WKT_ERROR if not there. */
int wkt_manager_remove(wkt_manager *manager, jint item);
/* Index of item in the list, or -1. */
int wkt_manager_index(wkt_manager *manager, jint item);
/* Empties the list. */
void wkt_manager_clear(wkt_manager *manager);

/* Attaches a new, empty manager of that kind. */
jint wkt_manager_attach(wkt_kind kind);
/* Init(ref, folder, limit) shared by the managers. */
jint wkt_manager_init(JNIEnv *env, jint ref, wkt_kind kind, jstring folder, jint limit);
/* A copy of the folder of the manager of that kind behind ref, or NULL. */
char *wkt_manager_folder(jint ref, wkt_kind kind);

/* ---- threads and the JVM (kernel.c) ---------------------------------------------------- */

/* The JNIEnv of the calling thread; a thread the JVM does not know yet is attached as a daemon
 * (native threads call wkt_thread_exit before they end). NULL when there is no JVM. */
JNIEnv *wkt_env(void);
/* Detaches the calling native thread from the JVM if wkt_env attached it. */
void wkt_thread_exit(void);
/* Clears a pending Java exception (printing it); returns 1 if there was one. */
int wkt_exception(JNIEnv *env);

/* One recursive lock for the kernel objects' data (managers' item lists, courses, questions,
 * answer packages, tasks). Never held while calling into Java or joining a thread. */
void wkt_lock(void);
void wkt_unlock(void);

/* ---- strings: kept as standard UTF-8 inside the stand-in ------------------------------- */

/* Writes code point c as standard UTF-8 at o; returns the end. */
char *wkt_put_utf8(char *o, unsigned long c);
/* A malloc'ed standard UTF-8 copy of a Java string, or NULL for a null string. */
char *wkt_utf8(JNIEnv *env, jstring s);
/* Frees *slot and stores a standard UTF-8 copy of s there. */
void wkt_set_utf8(JNIEnv *env, char **slot, jstring s);
/* A Java string from standard UTF-8, or NULL for NULL. */
jstring wkt_jstring(JNIEnv *env, const char *utf8);
/* strdup that passes NULL through. */
char *wkt_dup(const char *s);
/* Frees *slot and stores a copy of s. */
void wkt_replace(char **slot, const char *s);
/* A copy, made under the lock, of the string at offset in the object of that kind behind
 * handle (NULL when there is none), or that copy as a Java string. */
char *wkt_field_string(jint handle, wkt_kind kind, size_t offset);
jstring wkt_field_jstring(JNIEnv *env, jint handle, wkt_kind kind, size_t offset);
/* A new random guid in the form 8-4-4-4-12 hex digits (malloc'ed). */
char *wkt_new_guid(void);
/* The local time as "YYYY-MM-DD HH:MM:SS" in buf (at least 20 bytes). */
void wkt_now_string(char *buf, size_t size);
/* Milliseconds since the epoch. */
long long wkt_now_ms(void);

/* ---- files (files.c) ------------------------------------------------------------------- */

/* path joined from folder and name with exactly one '/' between (malloc'ed). */
char *wkt_path(const char *folder, const char *name);
/* mkdir -p; WKT_OK when the folder exists afterwards. */
int wkt_mkdirs(const char *path);
int wkt_file_exists(const char *path);
int wkt_dir_exists(const char *path);
/* Reads a whole file (NUL-terminated, *size without the NUL). NULL when it can't. */
char *wkt_read_file(const char *path, size_t *size);
/* Writes data to path through a temporary file and a rename. */
int wkt_write_file(const char *path, const void *data, size_t size);
/* Moves a file (rename, or copy and unlink across file systems). */
int wkt_move_file(const char *from, const char *to);
/* rm -rf. */
void wkt_remove_tree(const char *path);

/* ---- JSON (json.c): just enough to read and write the stand-in's small documents ------- */

/* The raw text of the value of top-level key in the JSON object text, malloc'ed; NULL when
 * absent or null. */
char *wkt_json_raw_copy(const char *json, const char *key);
/* The value of key as a malloc'ed unescaped string (a non-string value gives its raw text). */
char *wkt_json_string(const char *json, const char *key);
/* The value of key as an int, or fallback. */
long long wkt_json_int(const char *json, const char *key, long long fallback);
/* A growing text buffer for writing JSON. */
typedef struct {
	char *text;
	size_t len;
	size_t cap;
} wkt_buf;
void wkt_buf_add(wkt_buf *b, const char *s);
void wkt_buf_addn(wkt_buf *b, const char *s, size_t n);
void wkt_buf_addf(wkt_buf *b, const char *fmt, ...) __attribute__((format(printf, 2, 3)));
/* Writes "key": "value", with a comma first unless b ends with '{'. */
void wkt_buf_json_field_string(wkt_buf *b, const char *key, const char *value);
void wkt_buf_json_field_int(wkt_buf *b, const char *key, long long value);

/* ---- zip (zipfile.c) ------------------------------------------------------------------- */

/* Writes a zip archive at path holding one stored entry `name` with data. */
int wkt_zip_write_single(const char *path, const char *name, const void *data, size_t size);
/* Reads the entry `name` from the zip archive in data (stored or deflated); NULL when missing
 * or unreadable. With name NULL, the first entry whose name ends in ".json". */
char *wkt_zip_read(const void *data, size_t size, const char *name, size_t *out_size);
/* True when data starts like a zip archive. */
int wkt_is_zip(const void *data, size_t size);
/* The JSON document of a package file: the file itself when it is JSON, else the entry
 * preferred (or the first .json entry) of the zip it is. NULL when there is none. */
char *wkt_package_json(const char *path, const char *preferred);

/* ---- HTTP (http.c) --------------------------------------------------------------------- */

/* GETs an http:// url into path. Returns the HTTP status (200 on success), or -1 when the
 * server can't be reached; error gets a description. */
int wkt_http_get(const char *url, const char *path, char *error, size_t error_size);

/* ---- item stores (store.c) ------------------------------------------------------------- */

/* An item the course, question and answer package managers keep (on disk): each such kernel
 * object starts with a wkt_item. */
typedef struct {
	wkt_object base;
	char *guid;
	char *folder;    /* its own folder, <manager folder>/<guid>; NULL for answer packages */
	char *file;      /* the course file, question package or answer package zip */
	long long added; /* ms since the epoch; a manager's list is kept in this order on load */
} wkt_item;

/* What a kind of managed item is, for the store functions. */
typedef struct wkt_store {
	wkt_kind manager_kind;
	wkt_kind item_kind;
	size_t item_size;
	void (*destroy)(wkt_object *obj); /* frees the kind's own fields, then wkt_item_clear */
	const char *noun;                 /* in error descriptions: "question" */
	/* Where the file is: <manager folder>/<guid>/<file_name> for an item with a folder of its
	 * own, else <manager folder>/<guid><file_name>. */
	int own_folder;
	const char *file_name;
	/* The kind's own keys of an own-folder item's info.json, between "guid" and "added". */
	void (*read_info)(wkt_item *item, const char *json);
	void (*write_info)(wkt_item *item, wkt_buf *b);
	/* A new item (one reference) from the entry name in the manager's folder, or 0; Init calls
	 * it for every entry whose name does not start with '.'. Lock held. */
	jint (*load)(const struct wkt_store *s, const char *manager_folder, const char *name);
	/* The manager's Java listener: its On*Appended / On*Removed (int) methods, NULL for none,
	 * and whether it adopts a reference (one is then added for it). */
	const char *appended;
	const char *removed;
	int listener_adopts;
} wkt_store;

/* In course.c, question.c and answer.c. */
extern const wkt_store wkt_course_store, wkt_question_store, wkt_answer_store;

/* Frees what every item owns; the kinds' destroy functions call it. */
void wkt_item_clear(wkt_item *item);
/* A new item (one reference, in no list) in the manager folder: guid, or a new one when guid is
 * NULL or empty. Returns 0 when out of memory. */
jint wkt_store_new(const wkt_store *s, const char *manager_folder, const char *guid);
/* A new own-folder item in the manager's folder to which file is moved. Returns the handle (one
 * reference), or 0 with error set (error may be NULL, with error_size 0). */
jint wkt_store_take_file(const wkt_store *s, jint manager_ref, const char *guid,
		const char *file, char *error, size_t error_size);
/* The load of own-folder items: <manager folder>/<name>/info.json. */
jint wkt_store_load_info(const wkt_store *s, const char *manager_folder, const char *name);
/* Writes an own-folder item's info.json. Lock held. */
int wkt_store_save(const wkt_store *s, wkt_item *item);
/* The handle of the item with guid in the manager (no reference added), or 0. */
jint wkt_store_find(const wkt_store *s, jint manager_ref, const char *guid);
/* Calls method (int) on the manager's Java listener for item, or () for item 0. */
void wkt_store_notify(JNIEnv *env, const wkt_store *s, jint manager_ref, const char *method,
		jint item_ref);
/* Appends an item, replacing (and telling the listener of) one with the same guid. */
int wkt_store_append(JNIEnv *env, const wkt_store *s, jint manager_ref, jint item_ref);
/* Removes an item, deleting its files, and tells the listener; WKT_ERROR if not there. */
int wkt_store_remove(JNIEnv *env, const wkt_store *s, jint manager_ref, jint item_ref);
/* Removes every item, deleting their files (the listener is not told). */
int wkt_store_remove_all(const wkt_store *s, jint manager_ref);
/* Drops items whose file is gone and the oldest beyond the manager's limit (deleting their
 * files), and with own folders deletes the folders that hold no item. */
int wkt_store_clean(JNIEnv *env, const wkt_store *s, jint manager_ref);
/* Attaches a manager whose Java listener is self (a global reference is kept). */
jint wkt_store_attach(JNIEnv *env, jobject self, const wkt_store *s);
/* Keeps the folder (made if missing) and limit, and loads the items the folder holds. */
jint wkt_store_init(JNIEnv *env, const wkt_store *s, jint ref, jstring folder, jint limit);

/* ---- shared between the files ---------------------------------------------------------- */

/* course.c: a new course in manager's folder (not yet in its list), from what a download or a
 * stream gave. Returns the handle (one reference), or 0. The content file is moved into the
 * course's folder. */
jint wkt_course_create_from_file(jint manager_ref, const char *guid, const char *name,
		int version, int course_id, int class_id, const char *content_file);
/* course.c: a course's content file path (copied under the lock), whether that file is there,
 * and its duration (ms), content version, guid and name. */
char *wkt_course_content_file(jint course_ref);
int wkt_course_has_file(jint course_ref);
int wkt_course_duration(jint course_ref);
int wkt_course_content_version(jint course_ref);
char *wkt_course_guid(jint course_ref);
char *wkt_course_name(jint course_ref);
/* course.c: the duration (ms) a course file gives, or 0 when it gives none. */
int wkt_course_file_duration(const char *path);

/* question.c: stores a downloaded question package in a question manager and appends it. */
int wkt_question_store_download(JNIEnv *env, jint manager_ref, const char *guid, int version,
		const char *file, char *error, size_t error_size);

/* answer.c: stores a downloaded answer package in an answer package manager. */
int wkt_answer_store_download(JNIEnv *env, jint manager_ref, const char *guid,
		const char *file, char *error, size_t error_size);

/* playrecord.c: adds one entry (a JSON object) to the current user's play record. */
void wkt_play_record_add(const char *entry_json);

#endif
