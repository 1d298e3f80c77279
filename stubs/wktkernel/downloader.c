/* Stand-in for the native kernel (libwktkernel): see build.sh beside this file.
 * The two downloaders and their tasks: Downloader (DownloaderBridger, DownloadTaskBridger,
 * QuestionDownloadTaskBridger, AnswerPackageDownloadTask) for questions and answer packages,
 * and CourseDownloader (CourseDownloaderBridger) for courses.
 *
 * The stand-in fetches nothing itself: like the real kernel it asks the Java side to fetch each
 * file, by calling the bridger's OnDownloadFile(..., url, file_name) with a path in the
 * downloader's folder, and then takes the file from there into the right manager. Each
 * downloader runs its queue on a native thread of its own (attached to the JVM), which starts
 * on StartDownload and ends when the queue is empty.
 *
 * Downloader, for each started task:
 *   1. when the task's manager already holds its guid: OnDownloadOverwrite(task); 0 keeps what
 *      is there and the task completes successfully, anything else downloads again;
 *   2. OnDownloadProgress(task, 0), then OnDownloadFile(task, url, <folder>/<kind>_<guid>_<version>
 *      .download); false (or no file afterwards) fails the task;
 *   3. the file is stored: a question package in the task's question manager (see question.c),
 *      an answer package in the task's answer package manager (see answer.c);
 *   4. OnDownloadProgress(task, 1), then OnDownloadCompleted(task, suc, error description or
 *      null).
 *   Task kinds (CreateTask): 1 question and 4 answer package are downloaded; 2 course, 3 course
 *   ext info, 5 marking package, 6 general file and 7 activity are made but complete with a
 *   failure ("not supported by the stand-in").
 *
 * CourseDownloader, for each Append(url, guid, name, version, course id, class id), in order:
 *   OnDownloadFile(url, <folder>/course_<guid>_<version>.download); on success the file becomes
 *   the course file of a new course (guid, name, version, ids) in the cache course manager given
 *   to Init (see course.c; a course with that guid is replaced), then
 *   OnCourseDownloadCompleted(url, guid, suc, error description or null). A course the cache
 *   already holds at that version (or newer) completes at once without a download. */
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include "kernel.h"

enum {
	TASK_QUESTION = 1,
	TASK_COURSE = 2,
	TASK_COURSE_EXT_INFO = 3,
	TASK_ANSWER_PACKAGE = 4,
	TASK_MARKING_PACKAGE = 5,
	TASK_GENERAL_FILE = 6,
	TASK_ACTIVITY = 7
};

typedef struct course_job {
	char *url;
	char *guid;
	char *name;
	int version;
	int course_id;
	int class_id;
	struct course_job *next;
} course_job;

typedef struct {
	wkt_object base;
	jint self_ref;
	char *folder;
	jint cache_manager; /* CourseDownloader: the course manager finished courses go to */
	jobject peer;       /* global ref to the Java bridger */
	pthread_mutex_t mutex;
	int running;        /* a worker thread is running */
	jint *queue;        /* Downloader: task handles (a reference held on each) */
	int queue_count;
	int queue_capacity;
	course_job *jobs;   /* CourseDownloader */
} downloader;

typedef struct {
	wkt_object base;
	int type;
	jint manager; /* held */
	char *guid;
	int version;
	char *url;
} task;

static void task_destroy(wkt_object *obj)
{
	task *t = (task *)obj;

	if (t->manager != 0)
		wkt_release(t->manager);
	free(t->guid);
	free(t->url);
}

static task *get_task(jint ref)
{
	return wkt_get(ref, WKT_KIND_DOWNLOAD_TASK);
}

static void free_jobs(course_job *job)
{
	while (job != NULL) {
		course_job *next = job->next;
		free(job->url);
		free(job->guid);
		free(job->name);
		free(job);
		job = next;
	}
}

/* The worker holds a reference on its downloader, so this runs only when no worker does. */
static void downloader_destroy(wkt_object *obj)
{
	downloader *d = (downloader *)obj;
	JNIEnv *env;
	int i;

	free(d->folder);
	if (d->cache_manager != 0)
		wkt_release(d->cache_manager);
	for (i = 0; i < d->queue_count; i++)
		wkt_release(d->queue[i]);
	free(d->queue);
	free_jobs(d->jobs);
	if (d->peer != NULL && (env = wkt_env()) != NULL)
		(*env)->DeleteGlobalRef(env, d->peer);
	pthread_mutex_destroy(&d->mutex);
}

static jint downloader_attach(JNIEnv *env, jobject self, wkt_kind kind)
{
	jint ref = wkt_new(sizeof(downloader), kind, downloader_destroy);
	downloader *d = wkt_get(ref, kind);

	if (d != NULL) {
		d->self_ref = ref;
		pthread_mutex_init(&d->mutex, NULL);
		d->peer = (*env)->NewGlobalRef(env, self);
	}
	return ref;
}

/* Keeps the folder files are downloaded into (made if missing). */
static void set_folder(JNIEnv *env, downloader *d, jstring path)
{
	wkt_lock();
	wkt_set_utf8(env, &d->folder, path);
	if (d->folder != NULL)
		wkt_mkdirs(d->folder);
	wkt_unlock();
}

/* A file name part made of the guid's safe characters. */
static void safe_name(char *out, size_t size, const char *s)
{
	size_t i = 0;

	for (; s != NULL && *s && i + 1 < size; s++)
		out[i++] = (*s == '/' || *s == '\\' || *s == ':') ? '_' : *s;
	out[i] = 0;
}

static char *download_path(const char *folder, const char *kind, const char *guid, int version)
{
	char name[512], safe[256];

	safe_name(safe, sizeof safe, guid);
	snprintf(name, sizeof name, "%s_%s_%d.download", kind, safe, version);
	return wkt_path(folder, name);
}

/* Calls a method of the downloader's Java bridger; returns its int/boolean result (0 when the
 * call threw, which is printed and cleared). */
static jint call_peer(JNIEnv *env, downloader *d, const char *method, const char *sig, ...)
{
	jclass cls;
	jmethodID mid;
	jint result = 0;
	va_list ap;
	size_t n = strlen(sig);

	if (d->peer == NULL)
		return 0;
	cls = (*env)->GetObjectClass(env, d->peer);
	mid = (*env)->GetMethodID(env, cls, method, sig);
	(*env)->DeleteLocalRef(env, cls);
	if (mid == NULL) {
		wkt_exception(env);
		return 0;
	}
	va_start(ap, sig);
	if (sig[n - 1] == 'V')
		(*env)->CallVoidMethodV(env, d->peer, mid, ap);
	else if (sig[n - 1] == 'Z')
		result = (*env)->CallBooleanMethodV(env, d->peer, mid, ap) ? 1 : 0;
	else
		result = (*env)->CallIntMethodV(env, d->peer, mid, ap);
	va_end(ap);
	if (wkt_exception(env))
		result = 0;
	return result;
}

/* Asks the Java side to fetch url into file: OnDownloadFile(task, url, file), or for a course
 * (task_ref 0) OnDownloadFile(url, file). True when it did and the file is there. */
static int fetch(JNIEnv *env, downloader *d, jint task_ref, const char *url, const char *file)
{
	jstring jurl = wkt_jstring(env, url), jfile = wkt_jstring(env, file);
	int ok;

	if (task_ref != 0)
		ok = call_peer(env, d, "OnDownloadFile", "(ILjava/lang/String;Ljava/lang/String;)Z",
				task_ref, jurl, jfile);
	else
		ok = call_peer(env, d, "OnDownloadFile", "(Ljava/lang/String;Ljava/lang/String;)Z",
				jurl, jfile);
	(*env)->DeleteLocalRef(env, jurl);
	(*env)->DeleteLocalRef(env, jfile);
	return ok && wkt_file_exists(file);
}

/* ---- Downloader ------------------------------------------------------------------------ */

static void complete(JNIEnv *env, downloader *d, jint task_ref, int suc, const char *error)
{
	jstring message = wkt_jstring(env, suc ? NULL : error);

	call_peer(env, d, "OnDownloadCompleted", "(IZLjava/lang/String;)V", task_ref,
			(jboolean)(suc ? JNI_TRUE : JNI_FALSE), message);
	if (message != NULL)
		(*env)->DeleteLocalRef(env, message);
}

static void progress(JNIEnv *env, downloader *d, jint task_ref, float fraction)
{
	call_peer(env, d, "OnDownloadProgress", "(IF)V", task_ref, (jdouble)fraction);
}

static void run_task(JNIEnv *env, downloader *d, jint task_ref)
{
	task *t = get_task(task_ref);
	char error[512] = "", *folder, *guid, *url, *file = NULL;
	const wkt_store *store;
	const char *kind;
	jint manager;
	int version, type, ok;

	if (t == NULL)
		return;
	wkt_lock();
	type = t->type;
	manager = t->manager;
	if (manager != 0)
		wkt_add_ref(manager);
	guid = wkt_dup(t->guid);
	url = wkt_dup(t->url);
	version = t->version;
	folder = wkt_dup(d->folder);
	wkt_unlock();

	if (type == TASK_QUESTION) {
		kind = "question";
		store = &wkt_question_store;
	} else if (type == TASK_ANSWER_PACKAGE) {
		kind = "answer";
		store = &wkt_answer_store;
	} else {
		snprintf(error, sizeof error, "download task kind %d is not supported by the stand-in",
				type);
		goto fail;
	}
	if (wkt_get(manager, store->manager_kind) == NULL) {
		snprintf(error, sizeof error, "the task was not given its manager (Init)");
		goto fail;
	}
	if (guid == NULL || url == NULL) {
		snprintf(error, sizeof error, "the task was not given its guid and url");
		goto fail;
	}
	if (folder == NULL || wkt_mkdirs(folder) != WKT_OK) {
		snprintf(error, sizeof error, "the downloader has no folder (Init)");
		goto fail;
	}
	if (wkt_store_find(store, manager, guid) != 0
			&& call_peer(env, d, "OnDownloadOverwrite", "(I)I", task_ref) == 0) {
		progress(env, d, task_ref, 1.0f);
		complete(env, d, task_ref, 1, NULL);
		goto done;
	}
	file = download_path(folder, kind, guid, version);
	if (file == NULL) {
		snprintf(error, sizeof error, "out of memory");
		goto fail;
	}
	remove(file);
	progress(env, d, task_ref, 0.0f);
	if (!fetch(env, d, task_ref, url, file)) {
		snprintf(error, sizeof error, "cannot download %s", url);
		goto fail;
	}
	if (type == TASK_QUESTION)
		ok = wkt_question_store_download(env, manager, guid, version, file, error,
				sizeof error) == WKT_OK;
	else
		ok = wkt_answer_store_download(env, manager, guid, file, error,
				sizeof error) == WKT_OK;
	if (!ok) {
		remove(file);
		goto fail;
	}
	progress(env, d, task_ref, 1.0f);
	complete(env, d, task_ref, 1, NULL);
	goto done;
fail:
	complete(env, d, task_ref, 0, error);
done:
	if (manager != 0)
		wkt_release(manager);
	free(file);
	free(folder);
	free(guid);
	free(url);
}

static void course_complete(JNIEnv *env, downloader *d, const char *url, const char *guid,
		int suc, const char *error)
{
	jstring jurl = wkt_jstring(env, url), jguid = wkt_jstring(env, guid);
	jstring message = wkt_jstring(env, suc ? NULL : error);

	call_peer(env, d, "OnCourseDownloadCompleted",
			"(Ljava/lang/String;Ljava/lang/String;ZLjava/lang/String;)V", jurl, jguid,
			(jboolean)(suc ? JNI_TRUE : JNI_FALSE), message);
}

static void run_course_job(JNIEnv *env, downloader *d, course_job *job)
{
	char error[512] = "", *folder, *file = NULL;
	jint cache, existing, course_ref;
	int ok;

	wkt_lock();
	folder = wkt_dup(d->folder);
	cache = d->cache_manager;
	if (cache != 0)
		wkt_add_ref(cache);
	wkt_unlock();
	if (wkt_get(cache, WKT_KIND_COURSE_MANAGER) == NULL || folder == NULL
			|| wkt_mkdirs(folder) != WKT_OK) {
		snprintf(error, sizeof error, "the course downloader was not given its folder and cache"
				" manager (Init)");
		goto fail;
	}
	if (job->guid == NULL || job->guid[0] == 0 || job->url == NULL) {
		snprintf(error, sizeof error, "the course has no guid or url");
		goto fail;
	}
	existing = wkt_store_find(&wkt_course_store, cache, job->guid);
	if (existing != 0 && wkt_course_content_version(existing) >= job->version
			&& wkt_course_has_file(existing)) {
		course_complete(env, d, job->url, job->guid, 1, NULL);
		goto done;
	}
	file = download_path(folder, "course", job->guid, job->version);
	if (file == NULL) {
		snprintf(error, sizeof error, "out of memory");
		goto fail;
	}
	remove(file);
	if (!fetch(env, d, 0, job->url, file)) {
		snprintf(error, sizeof error, "cannot download %s", job->url);
		goto fail;
	}
	course_ref = wkt_course_create_from_file(cache, job->guid, job->name, job->version,
			job->course_id, job->class_id, file);
	if (course_ref == 0) {
		remove(file);
		snprintf(error, sizeof error, "cannot store the course %s", job->guid);
		goto fail;
	}
	ok = wkt_store_append(env, &wkt_course_store, cache, course_ref) == WKT_OK;
	wkt_release(course_ref);
	if (!ok) {
		snprintf(error, sizeof error, "cannot append the course %s", job->guid);
		goto fail;
	}
	course_complete(env, d, job->url, job->guid, 1, NULL);
	goto done;
fail:
	course_complete(env, d, job->url, job->guid, 0, error);
done:
	if (cache != 0)
		wkt_release(cache);
	free(file);
	free(folder);
}

/* Runs the downloader's queue: the tasks of a Downloader, the course jobs of a CourseDownloader
 * (each has only the one). Ends when the queue is empty. */
static void *worker(void *arg)
{
	downloader *d = arg;
	JNIEnv *env = wkt_env();

	for (;;) {
		jint task_ref = 0;
		course_job *job = NULL;
		pthread_mutex_lock(&d->mutex);
		if (env != NULL && d->queue_count > 0) {
			task_ref = d->queue[0];
			memmove(d->queue, d->queue + 1, (size_t)(d->queue_count - 1) * sizeof *d->queue);
			d->queue_count--;
		} else if (env != NULL && d->jobs != NULL) {
			job = d->jobs;
			d->jobs = job->next;
			job->next = NULL;
		} else {
			d->running = 0;
		}
		pthread_mutex_unlock(&d->mutex);
		if (task_ref == 0 && job == NULL)
			break;
		if ((*env)->PushLocalFrame(env, 32) == 0) {
			if (task_ref != 0)
				run_task(env, d, task_ref);
			else
				run_course_job(env, d, job);
			(*env)->PopLocalFrame(env, NULL);
		}
		if (task_ref != 0)
			wkt_release(task_ref);
		free_jobs(job);
	}
	wkt_release(d->self_ref); /* the worker's reference */
	wkt_thread_exit();
	return NULL;
}

/* Starts a worker when none runs; the caller holds d->mutex. */
static int start_worker(downloader *d)
{
	pthread_t thread;
	pthread_attr_t attr;

	if (d->running)
		return WKT_OK;
	wkt_add_ref(d->self_ref);
	pthread_attr_init(&attr);
	pthread_attr_setdetachstate(&attr, PTHREAD_CREATE_DETACHED);
	if (pthread_create(&thread, &attr, worker, d) != 0) {
		pthread_attr_destroy(&attr);
		wkt_release(d->self_ref);
		return WKT_ERROR;
	}
	pthread_attr_destroy(&attr);
	d->running = 1;
	return WKT_OK;
}

WKT(jint, DownloaderBridger, Attach)(JNIEnv *env, jobject self)
{
	return downloader_attach(env, self, WKT_KIND_DOWNLOADER);
}

WKT(void, DownloaderBridger, Detach)(JNIEnv *env, jobject self, jint ref)
{
	wkt_release_kind(ref, WKT_KIND_DOWNLOADER);
}

/* Keeps the folder files are downloaded into (made if missing). */
WKT(jint, DownloaderBridger, Init)(JNIEnv *env, jobject self, jint ref, jstring path)
{
	downloader *d = wkt_get(ref, WKT_KIND_DOWNLOADER);

	if (d == NULL)
		return WKT_ERROR;
	set_folder(env, d, path);
	return WKT_OK;
}

/* A new task of that kind (1 to 7); the one reference is the caller's. */
WKT(jint, DownloaderBridger, CreateTask)(JNIEnv *env, jobject self, jint ref, jint type)
{
	jint task_ref;
	task *t;

	if (wkt_get(ref, WKT_KIND_DOWNLOADER) == NULL || type < TASK_QUESTION || type > TASK_ACTIVITY)
		return 0;
	task_ref = wkt_new(sizeof(task), WKT_KIND_DOWNLOAD_TASK, task_destroy);
	t = get_task(task_ref);
	if (t != NULL)
		t->type = type;
	return task_ref;
}

/* Queues the task (once) and starts the worker. */
WKT(jint, DownloaderBridger, StartDownload)(JNIEnv *env, jobject self, jint ref, jint task_ref)
{
	downloader *d = wkt_get(ref, WKT_KIND_DOWNLOADER);
	int i, ret = WKT_OK;

	if (d == NULL || get_task(task_ref) == NULL)
		return WKT_ERROR;
	pthread_mutex_lock(&d->mutex);
	for (i = 0; i < d->queue_count && d->queue[i] != task_ref; i++)
		;
	if (i == d->queue_count) {
		if (d->queue_count == d->queue_capacity) {
			int capacity = d->queue_capacity ? d->queue_capacity * 2 : 8;
			jint *grown = realloc(d->queue, (size_t)capacity * sizeof *grown);
			if (grown == NULL) {
				pthread_mutex_unlock(&d->mutex);
				return WKT_ERROR;
			}
			d->queue = grown;
			d->queue_capacity = capacity;
		}
		wkt_add_ref(task_ref);
		d->queue[d->queue_count++] = task_ref;
	}
	ret = start_worker(d);
	pthread_mutex_unlock(&d->mutex);
	return ret;
}

/* ---- DownloadTaskBridger --------------------------------------------------------------- */

WKT(jint, DownloadTaskBridger, AddRef)(JNIEnv *env, jobject self, jint ref)
{
	return wkt_add_ref_kind(ref, WKT_KIND_DOWNLOAD_TASK);
}

WKT(void, DownloadTaskBridger, Detach)(JNIEnv *env, jobject self, jint ref)
{
	wkt_release_kind(ref, WKT_KIND_DOWNLOAD_TASK);
}

/* ---- the tasks' own settings ----------------------------------------------------------- */

static jint task_init(jint ref, jint manager_ref, int type, wkt_kind manager_kind)
{
	task *t = get_task(ref);

	if (t == NULL || t->type != type || wkt_get(manager_ref, manager_kind) == NULL)
		return WKT_ERROR;
	wkt_lock();
	wkt_hold(&t->manager, manager_ref);
	wkt_unlock();
	return WKT_OK;
}

static void task_set_file(JNIEnv *env, jint ref, jstring guid, jint version, jstring url)
{
	task *t = get_task(ref);

	if (t == NULL)
		return;
	wkt_lock();
	wkt_set_utf8(env, &t->guid, guid);
	t->version = version;
	wkt_set_utf8(env, &t->url, url);
	wkt_unlock();
}

WKT(jint, QuestionDownloadTaskBridger, Init)(JNIEnv *env, jobject self, jint ref,
		jint question_manager_ref)
{
	return task_init(ref, question_manager_ref, TASK_QUESTION, WKT_KIND_QUESTION_MANAGER);
}

WKT(void, QuestionDownloadTaskBridger, SetQuestion)(JNIEnv *env, jobject self, jint ref,
		jstring guid, jint version, jstring question_zip_url)
{
	task_set_file(env, ref, guid, version, question_zip_url);
}

WKT(jint, AnswerPackageDownloadTask, Init)(JNIEnv *env, jobject self, jint ref, jint managerRef)
{
	return task_init(ref, managerRef, TASK_ANSWER_PACKAGE, WKT_KIND_ANSWER_PACKAGE_MANAGER);
}

WKT(void, AnswerPackageDownloadTask, SetDownloadFile)(JNIEnv *env, jobject self, jint ref,
		jstring guid, jint version, jstring url)
{
	task_set_file(env, ref, guid, version, url);
}

/* ---- CourseDownloaderBridger ----------------------------------------------------------- */

WKT(jint, CourseDownloaderBridger, Attach)(JNIEnv *env, jobject self)
{
	return downloader_attach(env, self, WKT_KIND_COURSE_DOWNLOADER);
}

WKT(void, CourseDownloaderBridger, Detach)(JNIEnv *env, jobject self, jint ref)
{
	wkt_release_kind(ref, WKT_KIND_COURSE_DOWNLOADER);
}

/* Keeps the download folder (made if missing) and the cache course manager (held). */
WKT(jint, CourseDownloaderBridger, Init)(JNIEnv *env, jobject self, jint ref, jstring temp_path,
		jint cache_manager_ref)
{
	downloader *d = wkt_get(ref, WKT_KIND_COURSE_DOWNLOADER);

	if (d == NULL || wkt_get(cache_manager_ref, WKT_KIND_COURSE_MANAGER) == NULL)
		return WKT_ERROR;
	set_folder(env, d, temp_path);
	wkt_lock();
	wkt_hold(&d->cache_manager, cache_manager_ref);
	wkt_unlock();
	return WKT_OK;
}

/* Queues a course (a guid already queued is not queued again); StartDownload runs the queue. */
WKT(jint, CourseDownloaderBridger, Append)(JNIEnv *env, jobject self, jint ref, jstring ums_zip,
		jstring guid, jstring name, jint version, jint course_id, jint course_class_id)
{
	downloader *d = wkt_get(ref, WKT_KIND_COURSE_DOWNLOADER);
	course_job *job, **tail;

	if (d == NULL || ums_zip == NULL || guid == NULL)
		return WKT_ERROR;
	job = calloc(1, sizeof *job);
	if (job == NULL)
		return WKT_ERROR;
	job->url = wkt_utf8(env, ums_zip);
	job->guid = wkt_utf8(env, guid);
	job->name = wkt_utf8(env, name);
	job->version = version;
	job->course_id = course_id;
	job->class_id = course_class_id;
	pthread_mutex_lock(&d->mutex);
	for (tail = &d->jobs; *tail != NULL; tail = &(*tail)->next) {
		if (job->guid != NULL && (*tail)->guid != NULL && strcmp((*tail)->guid, job->guid) == 0)
			break;
	}
	if (*tail == NULL) {
		*tail = job;
		job = NULL;
	}
	pthread_mutex_unlock(&d->mutex);
	free_jobs(job);
	return WKT_OK;
}

WKT(jint, CourseDownloaderBridger, StartDownload)(JNIEnv *env, jobject self, jint ref)
{
	downloader *d = wkt_get(ref, WKT_KIND_COURSE_DOWNLOADER);
	int ret = WKT_OK;

	if (d == NULL)
		return WKT_ERROR;
	pthread_mutex_lock(&d->mutex);
	if (d->jobs != NULL)
		ret = start_worker(d);
	pthread_mutex_unlock(&d->mutex);
	return ret;
}
