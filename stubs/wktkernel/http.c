/* Stand-in for the native kernel (libwktkernel): see build.sh beside this file.
 * A minimal HTTP/1.1 GET over a plain socket, for the player's OpenUrl (the real kernel streams
 * courses itself). Only http:// urls; follows up to five redirects; understands Content-Length,
 * chunked bodies and bodies that end when the connection closes. */
#include <netdb.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>

#include "kernel.h"

#define HTTP_TIMEOUT_SECONDS 20

static int connect_to(const char *host, const char *port)
{
	struct addrinfo hints, *list, *ai;
	struct timeval tv = { HTTP_TIMEOUT_SECONDS, 0 };
	int fd = -1;

	memset(&hints, 0, sizeof hints);
	hints.ai_family = AF_UNSPEC;
	hints.ai_socktype = SOCK_STREAM;
	if (getaddrinfo(host, port, &hints, &list) != 0)
		return -1;
	for (ai = list; ai != NULL; ai = ai->ai_next) {
		fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
		if (fd < 0)
			continue;
		setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
		setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof tv);
		if (connect(fd, ai->ai_addr, ai->ai_addrlen) == 0)
			break;
		close(fd);
		fd = -1;
	}
	freeaddrinfo(list);
	return fd;
}

/* The value of header name in the header block (malloc'ed), or NULL. */
static char *header(const char *headers, const char *name)
{
	size_t nlen = strlen(name);
	const char *p = strstr(headers, "\r\n");

	while (p != NULL && p[2] != '\r' && p[2] != 0) {
		const char *line = p + 2, *eol = strstr(line, "\r\n");
		if (eol == NULL)
			eol = line + strlen(line);
		if ((size_t)(eol - line) > nlen && strncasecmp(line, name, nlen) == 0
				&& line[nlen] == ':') {
			const char *v = line + nlen + 1;
			size_t len;
			char *out;
			while (*v == ' ' || *v == '\t')
				v++;
			len = (size_t)(eol - v);
			out = malloc(len + 1);
			if (out != NULL) {
				memcpy(out, v, len);
				out[len] = 0;
			}
			return out;
		}
		p = *eol ? eol : NULL;
	}
	return NULL;
}

/* Decodes a chunked body in place; returns its length or -1. */
static long dechunk(char *body, size_t len)
{
	size_t in = 0, out = 0;

	for (;;) {
		char *end;
		unsigned long n = strtoul(body + in, &end, 16);
		char *eol = strstr(body + in, "\r\n");
		if (end == body + in || eol == NULL)
			return -1;
		in = (size_t)(eol - body) + 2;
		if (n == 0)
			return (long)out;
		if (in + n > len)
			return -1;
		memmove(body + out, body + in, n);
		out += n;
		in += n + 2;
		if (in > len)
			return -1;
	}
}

static int get_once(const char *url, const char *path, char **location, char *error,
		size_t error_size)
{
	char host[256], port[16] = "80", *request = NULL, *response = NULL, *body, *value;
	const char *p = url + 7, *slash, *colon;
	size_t hlen, len = 0, cap = 0, body_len;
	int fd, status;
	ssize_t got;
	wkt_buf req = { 0 };

	slash = strchr(p, '/');
	if (slash == NULL)
		slash = p + strlen(p);
	colon = memchr(p, ':', (size_t)(slash - p));
	hlen = (size_t)((colon != NULL ? colon : slash) - p);
	if (hlen == 0 || hlen >= sizeof host) {
		snprintf(error, error_size, "bad url %s", url);
		return -1;
	}
	memcpy(host, p, hlen);
	host[hlen] = 0;
	if (colon != NULL) {
		size_t plen = (size_t)(slash - colon - 1);
		if (plen == 0 || plen >= sizeof port) {
			snprintf(error, error_size, "bad url %s", url);
			return -1;
		}
		memcpy(port, colon + 1, plen);
		port[plen] = 0;
	}
	fd = connect_to(host, port);
	if (fd < 0) {
		snprintf(error, error_size, "cannot connect to %s:%s", host, port);
		return -1;
	}
	wkt_buf_addf(&req, "GET %s HTTP/1.1\r\nHost: %s:%s\r\nConnection: close\r\n"
			"Accept-Encoding: identity\r\nUser-Agent: wktkernel-standin\r\n\r\n",
			*slash ? slash : "/", host, port);
	request = req.text;
	if (request == NULL || send(fd, request, req.len, MSG_NOSIGNAL) != (ssize_t)req.len) {
		free(request);
		close(fd);
		snprintf(error, error_size, "cannot send the request to %s", host);
		return -1;
	}
	free(request);
	for (;;) {
		if (cap - len < 65537) {
			char *grown = realloc(response, cap ? cap * 2 : 131072);
			if (grown == NULL) {
				free(response);
				close(fd);
				snprintf(error, error_size, "out of memory");
				return -1;
			}
			response = grown;
			cap = cap ? cap * 2 : 131072;
		}
		got = recv(fd, response + len, cap - len - 1, 0);
		if (got <= 0)
			break;
		len += (size_t)got;
	}
	close(fd);
	if (response == NULL)
		return -1;
	response[len] = 0;
	body = strstr(response, "\r\n\r\n");
	if (len < 12 || strncmp(response, "HTTP/", 5) != 0 || body == NULL) {
		free(response);
		snprintf(error, error_size, "no HTTP response from %s", host);
		return -1;
	}
	body[2] = 0; /* ends the header block after its last line */
	body += 4;
	body_len = len - (size_t)(body - response);
	status = atoi(strchr(response, ' ') != NULL ? strchr(response, ' ') + 1 : "0");
	if (status >= 300 && status < 400) {
		*location = header(response, "Location");
	} else if (status == 200) {
		value = header(response, "Transfer-Encoding");
		if (value != NULL && strstr(value, "chunked") != NULL) {
			long n = dechunk(body, body_len);
			if (n < 0) {
				free(value);
				free(response);
				snprintf(error, error_size, "bad chunked body from %s", host);
				return -1;
			}
			body_len = (size_t)n;
		}
		free(value);
		value = header(response, "Content-Length");
		if (value != NULL && strtoul(value, NULL, 10) < body_len)
			body_len = strtoul(value, NULL, 10);
		free(value);
		if (wkt_write_file(path, body, body_len) != WKT_OK) {
			free(response);
			snprintf(error, error_size, "cannot write %s", path);
			return -1;
		}
	} else {
		snprintf(error, error_size, "HTTP %d from %s", status, url);
	}
	free(response);
	return status;
}

int wkt_http_get(const char *url, const char *path, char *error, size_t error_size)
{
	char *current = wkt_dup(url);
	int status = -1, hops;

	error[0] = 0;
	for (hops = 0; hops < 6 && current != NULL; hops++) {
		char *location = NULL;
		if (strncmp(current, "http://", 7) != 0) {
			snprintf(error, error_size, "only http:// urls can be fetched: %s", current);
			status = -1;
			break;
		}
		status = get_once(current, path, &location, error, error_size);
		free(current);
		current = NULL;
		if (status >= 300 && status < 400) {
			if (location == NULL) {
				snprintf(error, error_size, "HTTP %d without a Location", status);
				break;
			}
			current = location;
		}
	}
	free(current);
	return status;
}
