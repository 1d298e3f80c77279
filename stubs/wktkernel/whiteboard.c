/* Stand-in for the native kernel (libwktkernel): see build.sh beside this file.
 * Images and points (WktImage, WktPoint) and the whiteboard's process-wide settings: the
 * directory and template managers and the indicator icons. Nothing is drawn. */
#include <pthread.h>
#include <stdlib.h>

#include "kernel.h"

/* ---- WktImage -------------------------------------------------------------------------- */

typedef struct {
	wkt_object base;
	int pixel_format;
	int width;
	int height;
	int pitch;
	jint *pixels; /* width * height ARGB_8888 pixels, rows packed with a stride of width */
} image;

static void image_destroy(wkt_object *obj)
{
	free(((image *)obj)->pixels);
}

WKT(jint, WktImage, Attach)(JNIEnv *env, jobject self)
{
	return wkt_new(sizeof(image), WKT_KIND_IMAGE, image_destroy);
}

WKT(void, WktImage, Detach)(JNIEnv *env, jobject self, jint ref)
{
	wkt_release(ref);
}

/* Copies the pixels, so the Java array may go away afterwards. */
WKT(void, WktImage, SetImageRef)(JNIEnv *env, jobject self, jint ref, jint pixelFormat,
		jint width, jint height, jint pitch, jintArray data)
{
	image *img = wkt_get(ref, WKT_KIND_IMAGE);
	jlong count;
	jint *pixels = NULL;

	if (img == NULL || width < 0 || height < 0)
		return;
	count = (jlong)width * height;
	if (count > (data != NULL ? (*env)->GetArrayLength(env, data) : 0))
		return;
	if (count > 0) {
		pixels = malloc((size_t)count * sizeof *pixels);
		if (pixels == NULL)
			return;
		(*env)->GetIntArrayRegion(env, data, 0, (jsize)count, pixels);
	}
	free(img->pixels);
	img->pixels = pixels;
	img->pixel_format = pixelFormat;
	img->width = width;
	img->height = height;
	img->pitch = pitch;
}

/* ---- WktPoint -------------------------------------------------------------------------- */

typedef struct {
	wkt_object base;
	int x;
	int y;
} point;

WKT(jint, WktPoint, Attach)(JNIEnv *env, jobject self)
{
	return wkt_new(sizeof(point), WKT_KIND_POINT, NULL);
}

WKT(void, WktPoint, Detach)(JNIEnv *env, jobject self, jint ref)
{
	wkt_release(ref);
}

WKT(void, WktPoint, SetPointRef)(JNIEnv *env, jobject self, jint ref, jint x, jint y)
{
	point *pt = wkt_get(ref, WKT_KIND_POINT);

	if (pt == NULL)
		return;
	pt->x = x;
	pt->y = y;
}

/* ---- WhiteboardBridger: settings shared by every whiteboard ----------------------------- */

#define MAX_INDICATOR_ICONS 16

static pthread_mutex_t whiteboard_lock = PTHREAD_MUTEX_INITIALIZER;
static struct {
	jint directory_manager;
	jint template_manager;
	struct {
		int type;
		jint image; /* a reference is held on it */
		int x;
		int y;
	} icons[MAX_INDICATOR_ICONS];
	int icon_count;
} whiteboards;

/* Whiteboards save their pages through these two managers; references are held on both. */
WKT(jint, WhiteboardBridger, set_1whiteboard_1manager)(JNIEnv *env, jclass cls,
		jint directory_manager_ref, jint template_manager_ref)
{
	if (wkt_get(directory_manager_ref, WKT_KIND_WHITEBOARD_DIRECTORY_MANAGER) == NULL
			|| wkt_get(template_manager_ref, WKT_KIND_WHITEBOARD_TEMPLATE_MANAGER) == NULL)
		return WKT_ERROR;
	pthread_mutex_lock(&whiteboard_lock);
	wkt_hold(&whiteboards.directory_manager, directory_manager_ref);
	wkt_hold(&whiteboards.template_manager, template_manager_ref);
	pthread_mutex_unlock(&whiteboard_lock);
	return WKT_OK;
}

/* Whiteboard.AddIndicatorIcon passes the icon type, a WktImage and a WktPoint (the icon's hot
 * spot). An icon added again for the same type replaces the earlier one. */
WKT(jint, WhiteboardBridger, AddIndicatorIcon)(JNIEnv *env, jclass cls, jint type,
		jint image_ref, jint point_ref)
{
	point *pt = wkt_get(point_ref, WKT_KIND_POINT);
	jint ret = WKT_ERROR;
	int i;

	if (wkt_get(image_ref, WKT_KIND_IMAGE) == NULL || pt == NULL)
		return WKT_ERROR;
	pthread_mutex_lock(&whiteboard_lock);
	for (i = 0; i < whiteboards.icon_count && whiteboards.icons[i].type != type; i++)
		;
	if (i < MAX_INDICATOR_ICONS) {
		if (i == whiteboards.icon_count)
			whiteboards.icon_count++;
		whiteboards.icons[i].type = type;
		wkt_hold(&whiteboards.icons[i].image, image_ref);
		whiteboards.icons[i].x = pt->x;
		whiteboards.icons[i].y = pt->y;
		ret = WKT_OK;
	}
	pthread_mutex_unlock(&whiteboard_lock);
	return ret;
}
