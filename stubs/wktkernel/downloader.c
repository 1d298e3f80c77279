/* Stand-in for the native kernel (libwktkernel): see build.sh beside this file.
 * The two downloaders (Downloader for questions, answers and other packages; CourseDownloader
 * for courses). They keep the download folder they were given; the stand-in downloads nothing. */
#include <stdlib.h>

#include "kernel.h"

typedef struct {
	wkt_object base;
	char *folder;
	jint cache_manager; /* CourseDownloader: the course manager finished courses go to */
} downloader;

static void downloader_destroy(wkt_object *obj)
{
	downloader *d = (downloader *)obj;

	free(d->folder);
	if (d->cache_manager != 0)
		wkt_release(d->cache_manager);
}

/* ---- DownloaderBridger ----------------------------------------------------------------- */

WKT(jint, DownloaderBridger, Attach)(JNIEnv *env, jobject self)
{
	return wkt_new(sizeof(downloader), WKT_KIND_DOWNLOADER, downloader_destroy);
}

WKT(void, DownloaderBridger, Detach)(JNIEnv *env, jobject self, jint ref)
{
	wkt_release(ref);
}

WKT(jint, DownloaderBridger, Init)(JNIEnv *env, jobject self, jint ref, jstring path)
{
	downloader *d = wkt_get(ref, WKT_KIND_DOWNLOADER);

	if (d == NULL)
		return WKT_ERROR;
	wkt_set_string(env, &d->folder, path);
	return WKT_OK;
}

/* ---- CourseDownloaderBridger ----------------------------------------------------------- */

WKT(jint, CourseDownloaderBridger, Attach)(JNIEnv *env, jobject self)
{
	return wkt_new(sizeof(downloader), WKT_KIND_COURSE_DOWNLOADER, downloader_destroy);
}

WKT(void, CourseDownloaderBridger, Detach)(JNIEnv *env, jobject self, jint ref)
{
	wkt_release(ref);
}

WKT(jint, CourseDownloaderBridger, Init)(JNIEnv *env, jobject self, jint ref, jstring temp_path,
		jint cache_manager_ref)
{
	downloader *d = wkt_get(ref, WKT_KIND_COURSE_DOWNLOADER);

	if (d == NULL || wkt_get(cache_manager_ref, WKT_KIND_COURSE_MANAGER) == NULL)
		return WKT_ERROR;
	wkt_set_string(env, &d->folder, temp_path);
	wkt_hold(&d->cache_manager, cache_manager_ref);
	return WKT_OK;
}
