/* Stand-in for the native kernel (libwktkernel): see build.sh beside this file.
 * A small JSON reader (top-level keys of an object) and writer, for the stand-in's own info
 * files and for the packages it is given. */
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include "kernel.h"

static const char *skip_ws(const char *p)
{
	while (*p == ' ' || *p == '\t' || *p == '\n' || *p == '\r')
		p++;
	return p;
}

/* Past the string starting at p (which is '"'), or NULL when unterminated. */
static const char *skip_string(const char *p)
{
	for (p++; *p; p++) {
		if (*p == '\\') {
			if (p[1] == 0)
				return NULL;
			p++;
		} else if (*p == '"') {
			return p + 1;
		}
	}
	return NULL;
}

/* Past the value starting at p, or NULL when malformed. */
static const char *skip_value(const char *p)
{
	int depth = 0;

	p = skip_ws(p);
	if (*p == '"')
		return skip_string(p);
	if (*p != '{' && *p != '[') {
		const char *start = p;
		while (*p && *p != ',' && *p != '}' && *p != ']' && *p != ' ' && *p != '\n'
				&& *p != '\r' && *p != '\t')
			p++;
		return p > start ? p : NULL;
	}
	for (; *p; p++) {
		if (*p == '"') {
			p = skip_string(p);
			if (p == NULL)
				return NULL;
			p--;
		} else if (*p == '{' || *p == '[') {
			depth++;
		} else if (*p == '}' || *p == ']') {
			if (--depth == 0)
				return p + 1;
		}
	}
	return NULL;
}

/* The raw text of the value of top-level key in the JSON object text (NULL if absent); *len
 * gets its length. */
static const char *json_raw(const char *json, const char *key, size_t *len)
{
	const char *p, *end;
	size_t klen = strlen(key);

	if (json == NULL)
		return NULL;
	p = skip_ws(json);
	if (p[0] == (char)0xEF && p[1] == (char)0xBB && p[2] == (char)0xBF) /* UTF-8 BOM */
		p = skip_ws(p + 3);
	if (*p != '{')
		return NULL;
	p = skip_ws(p + 1);
	while (*p == '"') {
		const char *name = p + 1;
		const char *name_end = skip_string(p);
		int match;
		if (name_end == NULL)
			return NULL;
		match = (size_t)(name_end - 1 - name) == klen && memcmp(name, key, klen) == 0;
		p = skip_ws(name_end);
		if (*p != ':')
			return NULL;
		p = skip_ws(p + 1);
		end = skip_value(p);
		if (end == NULL)
			return NULL;
		if (match) {
			if (len != NULL)
				*len = (size_t)(end - p);
			return p;
		}
		p = skip_ws(end);
		if (*p != ',')
			return NULL;
		p = skip_ws(p + 1);
	}
	return NULL;
}

static int hex4(const char *p, unsigned long *out)
{
	unsigned long v = 0;
	int i;

	for (i = 0; i < 4; i++) {
		char c = p[i];
		v <<= 4;
		if (c >= '0' && c <= '9')
			v |= (unsigned long)(c - '0');
		else if (c >= 'a' && c <= 'f')
			v |= (unsigned long)(c - 'a' + 10);
		else if (c >= 'A' && c <= 'F')
			v |= (unsigned long)(c - 'A' + 10);
		else
			return 0;
	}
	*out = v;
	return 1;
}

/* A malloc'ed copy of the raw value text p (len bytes); NULL for null. */
static char *raw_copy(const char *p, size_t len)
{
	char *out;

	if (len == 4 && memcmp(p, "null", 4) == 0)
		return NULL;
	out = malloc(len + 1);
	if (out != NULL) {
		memcpy(out, p, len);
		out[len] = 0;
	}
	return out;
}

char *wkt_json_raw_copy(const char *json, const char *key)
{
	size_t len;
	const char *p = json_raw(json, key, &len);

	return p != NULL ? raw_copy(p, len) : NULL;
}

char *wkt_json_string(const char *json, const char *key)
{
	size_t len;
	const char *p = json_raw(json, key, &len), *end;
	char *out, *o;

	if (p == NULL)
		return NULL;
	if (*p != '"')
		return raw_copy(p, len);
	end = p + len - 1; /* the closing quote */
	out = malloc(len + 1);
	if (out == NULL)
		return NULL;
	for (o = out, p++; p < end; p++) {
		unsigned long c, low;
		if (*p != '\\') {
			*o++ = *p;
			continue;
		}
		p++;
		switch (*p) {
		case 'n': *o++ = '\n'; break;
		case 't': *o++ = '\t'; break;
		case 'r': *o++ = '\r'; break;
		case 'b': *o++ = '\b'; break;
		case 'f': *o++ = '\f'; break;
		case 'u':
			if (p + 4 < end + 1 && hex4(p + 1, &c)) {
				p += 4;
				if (c >= 0xD800 && c < 0xDC00 && p + 6 < end + 1 && p[1] == '\\'
						&& p[2] == 'u' && hex4(p + 3, &low) && low >= 0xDC00
						&& low < 0xE000) {
					c = 0x10000 + ((c - 0xD800) << 10) + (low - 0xDC00);
					p += 6;
				}
				o = wkt_put_utf8(o, c);
			}
			break;
		default: *o++ = *p; break;
		}
	}
	*o = 0;
	return out;
}

long long wkt_json_int(const char *json, const char *key, long long fallback)
{
	size_t len;
	const char *p = json_raw(json, key, &len);
	char *end;
	long long v;

	if (p == NULL)
		return fallback;
	if (*p == '"')
		p++;
	v = strtoll(p, &end, 10);
	if (end == p)
		return fallback;
	if (*end == '.' || *end == 'e' || *end == 'E')
		v = (long long)strtod(p, NULL);
	return v;
}

/* ---- writing --------------------------------------------------------------------------- */

void wkt_buf_addn(wkt_buf *b, const char *s, size_t n)
{
	if (b->len + n + 1 > b->cap) {
		size_t cap = b->cap ? b->cap : 256;
		char *grown;
		while (cap < b->len + n + 1)
			cap *= 2;
		grown = realloc(b->text, cap);
		if (grown == NULL)
			return;
		b->text = grown;
		b->cap = cap;
	}
	memcpy(b->text + b->len, s, n);
	b->len += n;
	b->text[b->len] = 0;
}

void wkt_buf_add(wkt_buf *b, const char *s)
{
	wkt_buf_addn(b, s, strlen(s));
}

void wkt_buf_addf(wkt_buf *b, const char *fmt, ...)
{
	char small[256];
	va_list ap;
	int n;

	va_start(ap, fmt);
	n = vsnprintf(small, sizeof small, fmt, ap);
	va_end(ap);
	if (n < 0)
		return;
	if ((size_t)n < sizeof small) {
		wkt_buf_addn(b, small, (size_t)n);
	} else {
		char *big = malloc((size_t)n + 1);
		if (big == NULL)
			return;
		va_start(ap, fmt);
		vsnprintf(big, (size_t)n + 1, fmt, ap);
		va_end(ap);
		wkt_buf_addn(b, big, (size_t)n);
		free(big);
	}
}

/* A JSON string literal (quoted, escaped); NULL writes null. */
static void json_string(wkt_buf *b, const char *s)
{
	const unsigned char *p;

	if (s == NULL) {
		wkt_buf_add(b, "null");
		return;
	}
	wkt_buf_add(b, "\"");
	for (p = (const unsigned char *)s; *p; p++) {
		if (*p == '"')
			wkt_buf_add(b, "\\\"");
		else if (*p == '\\')
			wkt_buf_add(b, "\\\\");
		else if (*p == '\n')
			wkt_buf_add(b, "\\n");
		else if (*p == '\r')
			wkt_buf_add(b, "\\r");
		else if (*p == '\t')
			wkt_buf_add(b, "\\t");
		else if (*p < 0x20)
			wkt_buf_addf(b, "\\u%04x", *p);
		else
			wkt_buf_addn(b, (const char *)p, 1);
	}
	wkt_buf_add(b, "\"");
}

static void field_start(wkt_buf *b, const char *key)
{
	if (b->len > 0 && b->text[b->len - 1] != '{')
		wkt_buf_add(b, ",");
	json_string(b, key);
	wkt_buf_add(b, ":");
}

void wkt_buf_json_field_string(wkt_buf *b, const char *key, const char *value)
{
	field_start(b, key);
	json_string(b, value);
}

void wkt_buf_json_field_int(wkt_buf *b, const char *key, long long value)
{
	field_start(b, key);
	wkt_buf_addf(b, "%lld", value);
}
