/* Stand-in for the native kernel (libwktkernel): see build.sh beside this file.
 * Small file helpers: paths, folders, whole-file reads and writes, moves and copies. */
#include <dirent.h>
#include <errno.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#include "kernel.h"

char *wkt_path(const char *folder, const char *name)
{
	size_t flen = strlen(folder), nlen;
	char *path;

	while (flen > 1 && folder[flen - 1] == '/')
		flen--;
	while (*name == '/')
		name++;
	nlen = strlen(name);
	path = malloc(flen + nlen + 2);
	if (path == NULL)
		return NULL;
	memcpy(path, folder, flen);
	path[flen] = '/';
	memcpy(path + flen + 1, name, nlen + 1);
	return path;
}

int wkt_mkdirs(const char *path)
{
	char *copy = wkt_dup(path);
	char *p;
	int ok;

	if (copy == NULL)
		return WKT_ERROR;
	for (p = copy + 1; *p; p++) {
		if (*p == '/') {
			*p = 0;
			mkdir(copy, 0777);
			*p = '/';
		}
	}
	mkdir(copy, 0777);
	ok = wkt_dir_exists(copy);
	free(copy);
	return ok ? WKT_OK : WKT_ERROR;
}

int wkt_file_exists(const char *path)
{
	struct stat st;

	return path != NULL && stat(path, &st) == 0 && S_ISREG(st.st_mode);
}

int wkt_dir_exists(const char *path)
{
	struct stat st;

	return path != NULL && stat(path, &st) == 0 && S_ISDIR(st.st_mode);
}

char *wkt_read_file(const char *path, size_t *size)
{
	FILE *f;
	char *data = NULL;
	size_t len = 0, cap = 0, got;

	if (path == NULL || (f = fopen(path, "rb")) == NULL)
		return NULL;
	for (;;) {
		if (cap - len < 4097) {
			size_t grown_cap = cap ? cap * 2 : 8192;
			char *grown = realloc(data, grown_cap);
			if (grown == NULL) {
				free(data);
				fclose(f);
				return NULL;
			}
			data = grown;
			cap = grown_cap;
		}
		got = fread(data + len, 1, cap - len - 1, f);
		len += got;
		if (got == 0)
			break;
	}
	fclose(f);
	data[len] = 0;
	if (size != NULL)
		*size = len;
	return data;
}

int wkt_write_file(const char *path, const void *data, size_t size)
{
	size_t plen = strlen(path);
	char *tmp = malloc(plen + 8);
	FILE *f;
	int ok;

	if (tmp == NULL)
		return WKT_ERROR;
	snprintf(tmp, plen + 8, "%s.tmp", path);
	f = fopen(tmp, "wb");
	if (f == NULL) {
		free(tmp);
		return WKT_ERROR;
	}
	ok = fwrite(data, 1, size, f) == size;
	ok = (fclose(f) == 0) && ok;
	if (ok)
		ok = rename(tmp, path) == 0;
	if (!ok)
		unlink(tmp);
	free(tmp);
	return ok ? WKT_OK : WKT_ERROR;
}

static int copy_file(const char *from, const char *to)
{
	size_t size;
	char *data = wkt_read_file(from, &size);
	int ret;

	if (data == NULL)
		return WKT_ERROR;
	ret = wkt_write_file(to, data, size);
	free(data);
	return ret;
}

int wkt_move_file(const char *from, const char *to)
{
	if (strcmp(from, to) == 0)
		return wkt_file_exists(from) ? WKT_OK : WKT_ERROR;
	if (rename(from, to) == 0)
		return WKT_OK;
	if (errno != EXDEV || copy_file(from, to) != WKT_OK)
		return WKT_ERROR;
	unlink(from);
	return WKT_OK;
}

void wkt_remove_tree(const char *path)
{
	struct stat st;
	DIR *dir;
	struct dirent *entry;

	if (path == NULL || lstat(path, &st) != 0)
		return;
	if (S_ISDIR(st.st_mode) && (dir = opendir(path)) != NULL) {
		while ((entry = readdir(dir)) != NULL) {
			char *child;
			if (strcmp(entry->d_name, ".") == 0 || strcmp(entry->d_name, "..") == 0)
				continue;
			child = wkt_path(path, entry->d_name);
			if (child != NULL) {
				wkt_remove_tree(child);
				free(child);
			}
		}
		closedir(dir);
		rmdir(path);
	} else {
		unlink(path);
	}
}
