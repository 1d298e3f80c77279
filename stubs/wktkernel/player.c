/* Stand-in for the native kernel (libwktkernel): see build.sh beside this file.
 * The player (PlayerBridger), its frame size (WktSize) and its audio output
 * (AudioPlayerBridger). Nothing is decoded or drawn and no sound is made, but the player keeps
 * real time: each opened file has a duration, the media time advances on a clock while playing,
 * and the player's own thread tells the Java side what happens.
 *
 * Open: OpenCourse(course) opens a course's file (see course.c); OpenUrl(url, guid, ...) opens
 * the course with that guid when the cache or the temp course manager (set_cache_manager) holds
 * it, else fetches an http:// url (into the temp manager's folder, becoming a course of the temp
 * manager when a guid is given), or reads a file:// url or a local path. A url of another
 * scheme (https) can't be fetched by the stand-in and opens without a check; anything else
 * fails to open. The duration is the course's (from its file, see course.c), else 60 s.
 *
 * The player's thread (one per opened file, attached to the JVM as a daemon) calls the
 * PlayerBridger methods, which post to the Java side's Handler:
 *   OnFileStateChanged(1 opening, url or guid), then (2 opened, name) or (3 open failed,
 *   reason), and OnPlayerTimer(1) (buffering: everything is buffered at once);
 *   OnStateChanged(3 playing / 1 paused) after Play / Pause / the end;
 *   OnPlayerTimer(0) every 250 ms while playing and after a Seek (the position changed);
 *   at the end: the media time stays at the duration, OnStateChanged(1 paused), OnAutoStop();
 *   OnFileStateChanged(0 closed, "") on Close, after which the thread ends.
 * Play(pos) plays from pos (ms), or from where it was with pos -1 (from the start again after
 * the end); it fails unless the file is opened. Each played stretch is added to the current
 * user's play record (see playrecord.c). */
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

#include "kernel.h"

#define DEFAULT_DURATION_MS 60000
#define TIMER_INTERVAL_MS 250
#define MAX_EVENTS 128

enum { FILE_CLOSED = 0, FILE_OPENING = 1, FILE_OPENED = 2, FILE_OPEN_FAILED = 3 };
enum { STATE_PAUSED = 1, STATE_BUFFERING = 2, STATE_PLAYING = 3 };
enum { EVENT_STATE, EVENT_FILE_STATE, EVENT_TIMER, EVENT_AUTO_STOP };
enum { OPEN_NONE, OPEN_URL, OPEN_COURSE };

typedef struct {
	int type;
	int arg;
	char *text;
} player_event;

typedef struct {
	wkt_object base;
	jobject peer; /* global ref to the PlayerBridger */
	pthread_mutex_t mutex;
	pthread_cond_t cond;
	pthread_t thread;
	int thread_running;
	int quit;
	int width;
	int height;
	jint audio_player;  /* held */
	jint cache_manager; /* held */
	jint temp_manager;  /* held */
	/* what is open */
	int open_kind;
	jint course; /* held */
	char *url;
	char *guid;
	char *name;
	int content_version;
	int course_id;
	int class_id;
	/* the clock */
	int file_state;
	int state;
	int duration;
	int media_base;       /* the media time at clock_base */
	long long clock_base; /* monotonic ms when playing (re)started */
	long long next_tick;
	int segment_begin;
	/* events for the thread to deliver */
	player_event events[MAX_EVENTS];
	int event_head;
	int event_count;
} player;

typedef struct {
	wkt_object base;
	int w;
	int h;
} size_object;

static long long monotonic_ms(void)
{
	struct timespec ts;

	clock_gettime(CLOCK_MONOTONIC, &ts);
	return (long long)ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

static player *get_player(jint ref)
{
	return wkt_get(ref, WKT_KIND_PLAYER);
}

/* The media time now; mutex held. */
static int media_time(player *p)
{
	long long t = p->media_base;

	if (p->file_state == FILE_OPENED && p->state == STATE_PLAYING)
		t += monotonic_ms() - p->clock_base;
	if (t > p->duration)
		t = p->duration;
	return t < 0 ? 0 : (int)t;
}

/* Queues an event for the thread; mutex held. */
static void push(player *p, int type, int arg, const char *text)
{
	player_event *e;

	if (p->event_count == MAX_EVENTS)
		return;
	e = &p->events[(p->event_head + p->event_count) % MAX_EVENTS];
	e->type = type;
	e->arg = arg;
	e->text = wkt_dup(text);
	p->event_count++;
	pthread_cond_signal(&p->cond);
}

/* Adds the stretch played since segment_begin to the play record; mutex held. */
static void end_segment(player *p, int end)
{
	wkt_buf b = { 0 };
	char now[32];

	if (end <= p->segment_begin)
		return;
	wkt_now_string(now, sizeof now);
	wkt_buf_add(&b, "{");
	wkt_buf_json_field_string(&b, "guid", p->guid);
	wkt_buf_json_field_string(&b, "name", p->name);
	wkt_buf_json_field_int(&b, "course_id", p->course_id);
	wkt_buf_json_field_int(&b, "class_id", p->class_id);
	wkt_buf_json_field_int(&b, "begin", p->segment_begin);
	wkt_buf_json_field_int(&b, "end", end);
	wkt_buf_json_field_int(&b, "duration", p->duration);
	wkt_buf_json_field_string(&b, "time", now);
	wkt_buf_add(&b, "}");
	if (b.text != NULL)
		wkt_play_record_add(b.text);
	free(b.text);
	p->segment_begin = end;
}

static void deliver(JNIEnv *env, player *p, player_event *e)
{
	jclass cls;
	jmethodID mid = NULL;
	jstring text;

	if (p->peer == NULL)
		return;
	cls = (*env)->GetObjectClass(env, p->peer);
	switch (e->type) {
	case EVENT_STATE:
		mid = (*env)->GetMethodID(env, cls, "OnStateChanged", "(I)V");
		if (mid != NULL)
			(*env)->CallVoidMethod(env, p->peer, mid, e->arg);
		break;
	case EVENT_FILE_STATE:
		mid = (*env)->GetMethodID(env, cls, "OnFileStateChanged", "(ILjava/lang/String;)V");
		if (mid != NULL) {
			text = wkt_jstring(env, e->text != NULL ? e->text : "");
			(*env)->CallVoidMethod(env, p->peer, mid, e->arg, text);
			(*env)->DeleteLocalRef(env, text);
		}
		break;
	case EVENT_TIMER:
		mid = (*env)->GetMethodID(env, cls, "OnPlayerTimer", "(I)V");
		if (mid != NULL)
			(*env)->CallVoidMethod(env, p->peer, mid, e->arg);
		break;
	case EVENT_AUTO_STOP:
		mid = (*env)->GetMethodID(env, cls, "OnAutoStop", "()V");
		if (mid != NULL)
			(*env)->CallVoidMethod(env, p->peer, mid);
		break;
	}
	wkt_exception(env);
	(*env)->DeleteLocalRef(env, cls);
}

/* ---- opening --------------------------------------------------------------------------- */

/* Opens a course: its file must be there. Returns the duration, or -1 with error set. */
static int open_course(jint course_ref, char *error, size_t error_size)
{
	char *file = wkt_course_content_file(course_ref);
	int duration = wkt_course_duration(course_ref);

	if (!wkt_file_exists(file)) {
		snprintf(error, error_size, "the course file %s is missing", file ? file : "(none)");
		free(file);
		return -1;
	}
	free(file);
	return duration > 0 ? duration : DEFAULT_DURATION_MS;
}

/* Opens what OpenUrl named. Returns the duration, or -1 with error set; *course_out gets a
 * course handle (one reference) when a course was found or made. */
static int open_url(JNIEnv *env, player *p, jint *course_out, char *error, size_t error_size)
{
	char *url, *guid, *name, *folder = NULL, *file = NULL;
	jint cache, temp, found = 0;
	int version, course_id, class_id, duration = -1, status;

	pthread_mutex_lock(&p->mutex);
	url = wkt_dup(p->url);
	guid = wkt_dup(p->guid);
	name = wkt_dup(p->name);
	version = p->content_version;
	course_id = p->course_id;
	class_id = p->class_id;
	cache = p->cache_manager;
	temp = p->temp_manager;
	pthread_mutex_unlock(&p->mutex);

	if (guid != NULL && guid[0]) {
		wkt_lock();
		found = wkt_store_find(&wkt_course_store, cache, guid);
		if (found == 0)
			found = wkt_store_find(&wkt_course_store, temp, guid);
		if (found != 0)
			wkt_add_ref(found);
		wkt_unlock();
	}
	if (found != 0) {
		if (wkt_course_has_file(found)) {
			*course_out = found;
			duration = open_course(found, error, error_size);
			goto done;
		}
		wkt_release(found);
	}
	if (url == NULL || url[0] == 0) {
		snprintf(error, error_size, "no url to open");
		goto done;
	}
	if (strncmp(url, "http://", 7) == 0) {
		int keep = guid != NULL && guid[0] && (folder = wkt_manager_folder(temp,
				WKT_KIND_COURSE_MANAGER)) != NULL;
		if (keep) {
			char *base = malloc(strlen(guid) + 16);
			if (base != NULL) {
				sprintf(base, "%s.stream", guid);
				wkt_mkdirs(folder);
				file = wkt_path(folder, base);
				free(base);
			}
		} else {
			char tmpl[] = "/tmp/wkt-stream-XXXXXX";
			int fd = mkstemp(tmpl);
			if (fd >= 0) {
				close(fd);
				file = wkt_dup(tmpl);
			}
		}
		if (file == NULL) {
			snprintf(error, error_size, "no room to fetch %s", url);
			goto done;
		}
		status = wkt_http_get(url, file, error, error_size);
		if (status != 200) {
			remove(file);
			if (error[0] == 0)
				snprintf(error, error_size, "HTTP %d from %s", status, url);
			goto done;
		}
		duration = wkt_course_file_duration(file);
		if (keep) {
			jint made = wkt_course_create_from_file(temp, guid, name, version, course_id,
					class_id, file);
			if (made != 0) {
				wkt_store_append(env, &wkt_course_store, temp, made);
				*course_out = made;
				duration = open_course(made, error, error_size);
				goto done;
			}
		}
		remove(file);
		if (duration <= 0)
			duration = DEFAULT_DURATION_MS;
		goto done;
	}
	if (strncmp(url, "file://", 7) == 0 || url[0] == '/') {
		const char *path = url[0] == '/' ? url : url + 7;
		if (!wkt_file_exists(path)) {
			snprintf(error, error_size, "no file %s", path);
			goto done;
		}
		duration = wkt_course_file_duration(path);
		if (duration <= 0)
			duration = DEFAULT_DURATION_MS;
		goto done;
	}
	if (strstr(url, "://") == NULL) {
		snprintf(error, error_size, "not a url: %s", url);
		goto done;
	}
	duration = DEFAULT_DURATION_MS; /* e.g. https: the stand-in can't fetch it */
done:
	free(url);
	free(guid);
	free(name);
	free(folder);
	free(file);
	return duration;
}

static void *player_thread(void *arg)
{
	player *p = arg;
	JNIEnv *env = wkt_env();
	char error[512] = "", *description;
	jint course_ref = 0;
	int kind, duration;

	if (env == NULL) {
		pthread_mutex_lock(&p->mutex);
		p->file_state = FILE_OPEN_FAILED;
		pthread_mutex_unlock(&p->mutex);
		return NULL;
	}

	pthread_mutex_lock(&p->mutex);
	kind = p->open_kind;
	course_ref = p->course;
	if (course_ref != 0)
		wkt_add_ref(course_ref);
	description = wkt_dup(p->url != NULL ? p->url : p->guid);
	pthread_mutex_unlock(&p->mutex);
	{
		player_event opening = { EVENT_FILE_STATE, FILE_OPENING, description };
		deliver(env, p, &opening);
	}
	free(description);

	if (kind == OPEN_COURSE) {
		duration = open_course(course_ref, error, sizeof error);
	} else {
		if (course_ref != 0)
			wkt_release(course_ref);
		course_ref = 0;
		duration = open_url(env, p, &course_ref, error, sizeof error);
	}

	pthread_mutex_lock(&p->mutex);
	if (course_ref != 0) {
		char *name = wkt_course_name(course_ref), *guid = wkt_course_guid(course_ref);
		if (p->name == NULL || p->name[0] == 0)
			wkt_replace(&p->name, name);
		if (p->guid == NULL || p->guid[0] == 0)
			wkt_replace(&p->guid, guid);
		free(name);
		free(guid);
		if (p->course != course_ref)
			wkt_hold(&p->course, course_ref);
		wkt_release(course_ref);
	}
	if (!p->quit) {
		if (duration < 0) {
			p->file_state = FILE_OPEN_FAILED;
			push(p, EVENT_FILE_STATE, FILE_OPEN_FAILED, error);
		} else {
			p->duration = duration;
			p->media_base = 0;
			p->segment_begin = 0;
			p->state = STATE_PAUSED;
			p->file_state = FILE_OPENED;
			push(p, EVENT_FILE_STATE, FILE_OPENED, p->name != NULL ? p->name : p->guid);
			push(p, EVENT_TIMER, 1, NULL);
		}
	}

	for (;;) {
		long long now = monotonic_ms();
		if (p->file_state == FILE_OPENED && p->state == STATE_PLAYING) {
			if (media_time(p) >= p->duration) {
				end_segment(p, p->duration);
				p->media_base = p->duration;
				p->state = STATE_PAUSED;
				push(p, EVENT_TIMER, 0, NULL);
				push(p, EVENT_STATE, STATE_PAUSED, NULL);
				push(p, EVENT_AUTO_STOP, 0, NULL);
			} else if (now >= p->next_tick) {
				push(p, EVENT_TIMER, 0, NULL);
				p->next_tick = now + TIMER_INTERVAL_MS;
			}
		}
		if (p->event_count > 0) {
			player_event batch[MAX_EVENTS];
			int n = p->event_count, i;
			for (i = 0; i < n; i++)
				batch[i] = p->events[(p->event_head + i) % MAX_EVENTS];
			p->event_head = (p->event_head + n) % MAX_EVENTS;
			p->event_count = 0;
			pthread_mutex_unlock(&p->mutex);
			for (i = 0; i < n; i++) {
				if ((*env)->PushLocalFrame(env, 16) == 0) {
					deliver(env, p, &batch[i]);
					(*env)->PopLocalFrame(env, NULL);
				}
				free(batch[i].text);
			}
			pthread_mutex_lock(&p->mutex);
			continue;
		}
		if (p->quit)
			break;
		if (p->file_state == FILE_OPENED && p->state == STATE_PLAYING) {
			long long wake = p->next_tick;
			long long end = now + (p->duration - media_time(p));
			struct timespec ts;
			if (end < wake)
				wake = end;
			if (wake < now + 1)
				wake = now + 1;
			clock_gettime(CLOCK_MONOTONIC, &ts);
			ts.tv_sec += (wake - now) / 1000;
			ts.tv_nsec += ((wake - now) % 1000) * 1000000;
			if (ts.tv_nsec >= 1000000000) {
				ts.tv_sec++;
				ts.tv_nsec -= 1000000000;
			}
			pthread_cond_timedwait(&p->cond, &p->mutex, &ts);
		} else {
			pthread_cond_wait(&p->cond, &p->mutex);
		}
	}
	pthread_mutex_unlock(&p->mutex);
	wkt_thread_exit();
	return NULL;
}

/* Stops the thread (after it told the Java side the file closed) and forgets the file. */
static void close_player(player *p)
{
	pthread_mutex_lock(&p->mutex);
	if (p->thread_running) {
		if (p->file_state == FILE_OPENED && p->state == STATE_PLAYING)
			end_segment(p, media_time(p));
		if (p->file_state != FILE_CLOSED)
			push(p, EVENT_FILE_STATE, FILE_CLOSED, "");
		p->quit = 1;
		pthread_cond_signal(&p->cond);
		pthread_mutex_unlock(&p->mutex);
		if (pthread_equal(pthread_self(), p->thread))
			pthread_detach(p->thread);
		else
			pthread_join(p->thread, NULL);
		pthread_mutex_lock(&p->mutex);
		p->thread_running = 0;
	}
	while (p->event_count > 0) {
		free(p->events[p->event_head].text);
		p->event_head = (p->event_head + 1) % MAX_EVENTS;
		p->event_count--;
	}
	p->quit = 0;
	p->file_state = FILE_CLOSED;
	p->state = STATE_PAUSED;
	p->media_base = 0;
	p->duration = 0;
	p->open_kind = OPEN_NONE;
	wkt_hold(&p->course, 0);
	wkt_replace(&p->url, NULL);
	wkt_replace(&p->guid, NULL);
	wkt_replace(&p->name, NULL);
	pthread_mutex_unlock(&p->mutex);
}

static void player_destroy(wkt_object *obj)
{
	player *p = (player *)obj;
	JNIEnv *env;

	close_player(p);
	wkt_hold(&p->audio_player, 0);
	wkt_hold(&p->cache_manager, 0);
	wkt_hold(&p->temp_manager, 0);
	if (p->peer != NULL && (env = wkt_env()) != NULL)
		(*env)->DeleteGlobalRef(env, p->peer);
	pthread_cond_destroy(&p->cond);
	pthread_mutex_destroy(&p->mutex);
}

/* Closes what is open and starts the thread that opens the new file. */
static jint start_open(player *p)
{
	pthread_mutex_lock(&p->mutex);
	p->file_state = FILE_OPENING;
	p->state = STATE_PAUSED;
	p->quit = 0;
	if (pthread_create(&p->thread, NULL, player_thread, p) != 0) {
		p->file_state = FILE_OPEN_FAILED;
		pthread_mutex_unlock(&p->mutex);
		return WKT_ERROR;
	}
	p->thread_running = 1;
	pthread_mutex_unlock(&p->mutex);
	return WKT_OK;
}

/* ---- PlayerBridger --------------------------------------------------------------------- */

WKT(jint, PlayerBridger, Attach)(JNIEnv *env, jobject self)
{
	jint ref = wkt_new(sizeof(player), WKT_KIND_PLAYER, player_destroy);
	player *p = get_player(ref);
	pthread_condattr_t attr;

	if (p == NULL)
		return 0;
	pthread_mutex_init(&p->mutex, NULL);
	pthread_condattr_init(&attr);
	pthread_condattr_setclock(&attr, CLOCK_MONOTONIC);
	pthread_cond_init(&p->cond, &attr);
	pthread_condattr_destroy(&attr);
	p->peer = (*env)->NewGlobalRef(env, self);
	p->state = STATE_PAUSED;
	p->file_state = FILE_CLOSED;
	return ref;
}

WKT(void, PlayerBridger, Detach)(JNIEnv *env, jobject self, jint ref)
{
	wkt_release_kind(ref, WKT_KIND_PLAYER);
}

/* Takes the frame size from a WktSize. */
WKT(jint, PlayerBridger, Init)(JNIEnv *env, jobject self, jint ref, jint sizeRef)
{
	player *p = get_player(ref);
	size_object *size = wkt_get(sizeRef, WKT_KIND_SIZE);

	if (p == NULL || size == NULL || size->w <= 0 || size->h <= 0)
		return WKT_ERROR;
	pthread_mutex_lock(&p->mutex);
	p->width = size->w;
	p->height = size->h;
	pthread_mutex_unlock(&p->mutex);
	return WKT_OK;
}

WKT(jint, PlayerBridger, OpenUrl)(JNIEnv *env, jobject self, jint ref, jstring url, jstring guid,
		jstring name, jint contentVersion, jint courseId, jint classId)
{
	player *p = get_player(ref);

	if (p == NULL || (url == NULL && guid == NULL))
		return WKT_ERROR;
	close_player(p);
	pthread_mutex_lock(&p->mutex);
	p->open_kind = OPEN_URL;
	wkt_set_utf8(env, &p->url, url);
	wkt_set_utf8(env, &p->guid, guid);
	wkt_set_utf8(env, &p->name, name);
	p->content_version = contentVersion;
	p->course_id = courseId;
	p->class_id = classId;
	pthread_mutex_unlock(&p->mutex);
	return start_open(p);
}

WKT(jint, PlayerBridger, OpenCourse)(JNIEnv *env, jobject self, jint ref, jint courseRef)
{
	player *p = get_player(ref);
	char *guid, *name;

	if (p == NULL || wkt_get(courseRef, WKT_KIND_COURSE) == NULL)
		return WKT_ERROR;
	close_player(p);
	guid = wkt_course_guid(courseRef);
	name = wkt_course_name(courseRef);
	pthread_mutex_lock(&p->mutex);
	p->open_kind = OPEN_COURSE;
	wkt_hold(&p->course, courseRef);
	p->guid = guid;
	p->name = name;
	pthread_mutex_unlock(&p->mutex);
	return start_open(p);
}

WKT(jint, PlayerBridger, Close)(JNIEnv *env, jobject self, jint ref)
{
	player *p = get_player(ref);

	if (p == NULL)
		return WKT_ERROR;
	close_player(p);
	return WKT_OK;
}

/* The player behind ref with its mutex locked, or NULL. With opened, NULL too (and nothing
 * locked) unless a file is opened. */
static player *lock_player(jint ref, int opened)
{
	player *p = get_player(ref);

	if (p == NULL)
		return NULL;
	pthread_mutex_lock(&p->mutex);
	if (opened && p->file_state != FILE_OPENED) {
		pthread_mutex_unlock(&p->mutex);
		return NULL;
	}
	return p;
}

static int clamp(player *p, int pos)
{
	return pos < 0 ? 0 : pos > p->duration ? p->duration : pos;
}

WKT(jint, PlayerBridger, Play)(JNIEnv *env, jobject self, jint ref, jint pos)
{
	player *p = lock_player(ref, 1);

	if (p == NULL)
		return WKT_ERROR;
	if (p->state == STATE_PLAYING)
		end_segment(p, media_time(p));
	if (pos >= 0)
		p->media_base = clamp(p, pos);
	else if (p->state != STATE_PLAYING && p->media_base >= p->duration)
		p->media_base = 0;
	else
		p->media_base = media_time(p);
	p->segment_begin = p->media_base;
	p->clock_base = monotonic_ms();
	p->next_tick = p->clock_base;
	if (p->state != STATE_PLAYING) {
		p->state = STATE_PLAYING;
		push(p, EVENT_STATE, STATE_PLAYING, NULL);
	} else {
		push(p, EVENT_TIMER, 0, NULL);
	}
	pthread_cond_signal(&p->cond);
	pthread_mutex_unlock(&p->mutex);
	return WKT_OK;
}

WKT(jint, PlayerBridger, Pause)(JNIEnv *env, jobject self, jint ref)
{
	player *p = lock_player(ref, 1);

	if (p == NULL)
		return WKT_ERROR;
	if (p->state == STATE_PLAYING) {
		p->media_base = media_time(p);
		end_segment(p, p->media_base);
		p->state = STATE_PAUSED;
		push(p, EVENT_STATE, STATE_PAUSED, NULL);
	}
	pthread_mutex_unlock(&p->mutex);
	return WKT_OK;
}

WKT(jint, PlayerBridger, Seek)(JNIEnv *env, jobject self, jint ref, jint pos)
{
	player *p = lock_player(ref, 1);

	if (p == NULL)
		return WKT_ERROR;
	if (p->state == STATE_PLAYING)
		end_segment(p, media_time(p));
	p->media_base = clamp(p, pos);
	p->segment_begin = p->media_base;
	p->clock_base = monotonic_ms();
	push(p, EVENT_TIMER, 0, NULL);
	pthread_mutex_unlock(&p->mutex);
	return WKT_OK;
}

WKT(jint, PlayerBridger, set_1audio_1player)(JNIEnv *env, jobject self, jint ref,
		jint audioPlayerRef)
{
	player *p = get_player(ref);

	if (p == NULL || wkt_get(audioPlayerRef, WKT_KIND_AUDIO_PLAYER) == NULL)
		return WKT_ERROR;
	pthread_mutex_lock(&p->mutex);
	wkt_hold(&p->audio_player, audioPlayerRef);
	pthread_mutex_unlock(&p->mutex);
	return WKT_OK;
}

/* The course managers OpenUrl looks in before fetching; streamed courses go to the temp one. */
WKT(jint, PlayerBridger, set_1cache_1manager)(JNIEnv *env, jobject self, jint ref,
		jint cacheManagerRef, jint tempManagerRef)
{
	player *p = get_player(ref);

	if (p == NULL || (cacheManagerRef != 0 && wkt_get(cacheManagerRef,
			WKT_KIND_COURSE_MANAGER) == NULL) || (tempManagerRef != 0
			&& wkt_get(tempManagerRef, WKT_KIND_COURSE_MANAGER) == NULL))
		return WKT_ERROR;
	pthread_mutex_lock(&p->mutex);
	wkt_hold(&p->cache_manager, cacheManagerRef);
	wkt_hold(&p->temp_manager, tempManagerRef);
	pthread_mutex_unlock(&p->mutex);
	return WKT_OK;
}

WKT(jint, PlayerBridger, state)(JNIEnv *env, jobject self, jint ref)
{
	player *p = lock_player(ref, 0);
	int s;

	if (p == NULL)
		return STATE_PAUSED;
	s = p->state;
	pthread_mutex_unlock(&p->mutex);
	return s;
}

/* The media time, the duration, and how much is buffered: 0 unless a file is opened. */
WKT(jint, PlayerBridger, media_1time)(JNIEnv *env, jobject self, jint ref)
{
	player *p = lock_player(ref, 1);
	int t;

	if (p == NULL)
		return 0;
	t = media_time(p);
	pthread_mutex_unlock(&p->mutex);
	return t;
}

WKT(jint, PlayerBridger, duration)(JNIEnv *env, jobject self, jint ref)
{
	player *p = lock_player(ref, 1);
	int d;

	if (p == NULL)
		return 0;
	d = p->duration;
	pthread_mutex_unlock(&p->mutex);
	return d;
}

/* The whole file is there once opened. */
WKT(jint, PlayerBridger, buffer_1time)(JNIEnv *env, jobject self, jint ref)
{
	return Java_com_selvelio_wktkernel_PlayerBridger_duration(env, self, ref);
}

WKT(jfloat, PlayerBridger, buffering_1percent)(JNIEnv *env, jobject self, jint ref)
{
	player *p = lock_player(ref, 1);

	if (p == NULL)
		return 0.0f;
	pthread_mutex_unlock(&p->mutex);
	return 1.0f;
}

/* ---- WktSize --------------------------------------------------------------------------- */

WKT(jint, WktSize, Attach)(JNIEnv *env, jobject self)
{
	return wkt_new(sizeof(size_object), WKT_KIND_SIZE, NULL);
}

WKT(void, WktSize, Detach)(JNIEnv *env, jobject self, jint ref)
{
	wkt_release_kind(ref, WKT_KIND_SIZE);
}

WKT(void, WktSize, SetSizeRef)(JNIEnv *env, jobject self, jint ref, jint w, jint h)
{
	size_object *size = wkt_get(ref, WKT_KIND_SIZE);

	if (size != NULL) {
		size->w = w;
		size->h = h;
	}
}

/* ---- AudioPlayerBridger: the player makes no sound -------------------------------------- */

WKT(jint, AudioPlayerBridger, Attach)(JNIEnv *env, jobject self)
{
	return wkt_new(sizeof(wkt_object), WKT_KIND_AUDIO_PLAYER, NULL);
}

WKT(void, AudioPlayerBridger, Detach)(JNIEnv *env, jobject self, jint ref)
{
	wkt_release_kind(ref, WKT_KIND_AUDIO_PLAYER);
}

/* Silence: fills the buffer with zeros. */
WKT(jint, AudioPlayerBridger, FillBuffer)(JNIEnv *env, jobject self, jint ref, jbyteArray buffer)
{
	jsize n;
	jbyte *bytes;

	if (buffer == NULL)
		return 0;
	n = (*env)->GetArrayLength(env, buffer);
	bytes = (*env)->GetPrimitiveArrayCritical(env, buffer, NULL);
	if (bytes == NULL)
		return 0;
	memset(bytes, 0, (size_t)n);
	(*env)->ReleasePrimitiveArrayCritical(env, buffer, bytes, 0);
	return n;
}
