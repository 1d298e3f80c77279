/* Stand-in for the native kernel (libwktkernel): see build.sh beside this file.
 * Zip archives without a zip library: writing one stored (uncompressed) entry with its local
 * header, central directory and CRC-32; reading an entry that is stored or deflated (a small
 * inflater, RFC 1951). */
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#include "kernel.h"

/* ---- CRC-32 ---------------------------------------------------------------------------- */

static uint32_t crc32(const unsigned char *p, size_t n)
{
	uint32_t crc = 0xFFFFFFFFu;
	int k;

	while (n--) {
		crc ^= *p++;
		for (k = 0; k < 8; k++)
			crc = (crc >> 1) ^ (0xEDB88320u & (0u - (crc & 1u)));
	}
	return crc ^ 0xFFFFFFFFu;
}

static void put16(unsigned char *p, unsigned v)
{
	p[0] = (unsigned char)v;
	p[1] = (unsigned char)(v >> 8);
}

static void put32(unsigned char *p, uint32_t v)
{
	put16(p, v & 0xFFFF);
	put16(p + 2, v >> 16);
}

static unsigned get16(const unsigned char *p)
{
	return p[0] | (unsigned)p[1] << 8;
}

static uint32_t get32(const unsigned char *p)
{
	return get16(p) | (uint32_t)get16(p + 2) << 16;
}

/* ---- writing --------------------------------------------------------------------------- */

int wkt_zip_write_single(const char *path, const char *name, const void *data, size_t size)
{
	size_t nlen = strlen(name);
	size_t total = 30 + nlen + size + 46 + nlen + 22;
	unsigned char *zip, *local, *central, *end;
	uint32_t crc = crc32(data, size);
	time_t now = time(NULL);
	struct tm tm;
	unsigned dos_time, dos_date;
	int ret;

	if (size > 0xFFFFFFFEu || nlen > 0xFFFF)
		return WKT_ERROR;
	zip = calloc(1, total);
	if (zip == NULL)
		return WKT_ERROR;
	localtime_r(&now, &tm);
	dos_time = (unsigned)(tm.tm_hour << 11 | tm.tm_min << 5 | tm.tm_sec / 2);
	dos_date = (unsigned)((tm.tm_year > 80 ? tm.tm_year - 80 : 0) << 9 | (tm.tm_mon + 1) << 5
			| tm.tm_mday);

	local = zip;
	put32(local, 0x04034b50);
	put16(local + 4, 10);       /* version needed: 1.0, stored */
	put16(local + 6, 1 << 11);  /* the name is UTF-8 */
	put16(local + 8, 0);        /* stored */
	put16(local + 10, dos_time);
	put16(local + 12, dos_date);
	put32(local + 14, crc);
	put32(local + 18, (uint32_t)size);
	put32(local + 22, (uint32_t)size);
	put16(local + 26, (unsigned)nlen);
	put16(local + 28, 0);
	memcpy(local + 30, name, nlen);
	if (size > 0)
		memcpy(local + 30 + nlen, data, size);

	central = local + 30 + nlen + size;
	put32(central, 0x02014b50);
	put16(central + 4, 3 << 8 | 20); /* made by: Unix, 2.0 */
	put16(central + 6, 10);
	put16(central + 8, 1 << 11);
	put16(central + 10, 0);
	put16(central + 12, dos_time);
	put16(central + 14, dos_date);
	put32(central + 16, crc);
	put32(central + 20, (uint32_t)size);
	put32(central + 24, (uint32_t)size);
	put16(central + 28, (unsigned)nlen);
	put16(central + 30, 0); /* extra */
	put16(central + 32, 0); /* comment */
	put16(central + 34, 0); /* disk */
	put16(central + 36, 0); /* internal attributes */
	put32(central + 38, (uint32_t)0100644 << 16); /* a regular file, rw-r--r-- */
	put32(central + 42, 0); /* offset of the local header */
	memcpy(central + 46, name, nlen);

	end = central + 46 + nlen;
	put32(end, 0x06054b50);
	put16(end + 4, 0);
	put16(end + 6, 0);
	put16(end + 8, 1);
	put16(end + 10, 1);
	put32(end + 12, (uint32_t)(46 + nlen));
	put32(end + 16, (uint32_t)(central - zip));
	put16(end + 20, 0);

	ret = wkt_write_file(path, zip, total);
	free(zip);
	return ret;
}

/* ---- inflating ------------------------------------------------------------------------- */

typedef struct {
	const unsigned char *in;
	size_t in_len, in_pos;
	uint32_t bit_buf;
	int bit_count;
	unsigned char *out;
	size_t out_len, out_cap;
	int err;
} inflater;

typedef struct {
	short count[16];
	short symbol[288];
} huffman;

static int bits(inflater *s, int need)
{
	uint32_t v = s->bit_buf;

	while (s->bit_count < need) {
		if (s->in_pos >= s->in_len) {
			s->err = 1;
			return 0;
		}
		v |= (uint32_t)s->in[s->in_pos++] << s->bit_count;
		s->bit_count += 8;
	}
	s->bit_buf = v >> need;
	s->bit_count -= need;
	return (int)(v & ((1u << need) - 1));
}

static int put_byte(inflater *s, unsigned char c)
{
	if (s->out_len >= s->out_cap) {
		s->err = 1;
		return 0;
	}
	s->out[s->out_len++] = c;
	return 1;
}

static int decode(inflater *s, const huffman *h)
{
	int code = 0, first = 0, index = 0, len, count;

	for (len = 1; len < 16; len++) {
		code |= bits(s, 1);
		if (s->err)
			return -1;
		count = h->count[len];
		if (code - count < first)
			return h->symbol[index + (code - first)];
		index += count;
		first += count;
		first <<= 1;
		code <<= 1;
	}
	return -1;
}

/* Builds a canonical code; returns 0 when complete, > 0 when incomplete, < 0 when over-full. */
static int construct(huffman *h, const short *length, int n)
{
	short offs[16];
	int sym, len, left;

	memset(h->count, 0, sizeof h->count);
	for (sym = 0; sym < n; sym++)
		h->count[length[sym]]++;
	if (h->count[0] == n)
		return 0;
	left = 1;
	for (len = 1; len < 16; len++) {
		left <<= 1;
		left -= h->count[len];
		if (left < 0)
			return left;
	}
	offs[1] = 0;
	for (len = 1; len < 15; len++)
		offs[len + 1] = (short)(offs[len] + h->count[len]);
	for (sym = 0; sym < n; sym++)
		if (length[sym] != 0)
			h->symbol[offs[length[sym]]++] = (short)sym;
	return left;
}

static const short length_base[29] = { 3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27, 31,
	35, 43, 51, 59, 67, 83, 99, 115, 131, 163, 195, 227, 258 };
static const short length_extra[29] = { 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3,
	3, 4, 4, 4, 4, 5, 5, 5, 5, 0 };
static const short dist_base[30] = { 1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129, 193,
	257, 385, 513, 769, 1025, 1537, 2049, 3073, 4097, 6145, 8193, 12289, 16385, 24577 };
static const short dist_extra[30] = { 0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8,
	9, 9, 10, 10, 11, 11, 12, 12, 13, 13 };

static int codes(inflater *s, const huffman *lencode, const huffman *distcode)
{
	int symbol, len;
	size_t dist;

	for (;;) {
		symbol = decode(s, lencode);
		if (symbol < 0)
			return -1;
		if (symbol < 256) {
			if (!put_byte(s, (unsigned char)symbol))
				return -1;
		} else if (symbol == 256) {
			return 0;
		} else {
			symbol -= 257;
			if (symbol >= 29)
				return -1;
			len = length_base[symbol] + bits(s, length_extra[symbol]);
			symbol = decode(s, distcode);
			if (symbol < 0 || symbol >= 30)
				return -1;
			dist = (size_t)(dist_base[symbol] + bits(s, dist_extra[symbol]));
			if (s->err || dist > s->out_len)
				return -1;
			while (len--)
				if (!put_byte(s, s->out[s->out_len - dist]))
					return -1;
		}
	}
}

static int block_stored(inflater *s)
{
	unsigned len;

	s->bit_buf = 0;
	s->bit_count = 0;
	if (s->in_pos + 4 > s->in_len)
		return -1;
	len = get16(s->in + s->in_pos);
	if ((get16(s->in + s->in_pos + 2) ^ 0xFFFF) != len)
		return -1;
	s->in_pos += 4;
	if (s->in_pos + len > s->in_len || s->out_len + len > s->out_cap)
		return -1;
	memcpy(s->out + s->out_len, s->in + s->in_pos, len);
	s->in_pos += len;
	s->out_len += len;
	return 0;
}

static int block_fixed(inflater *s)
{
	static huffman lencode, distcode;
	static int built;
	short lengths[288];
	int sym;

	if (!built) { /* the same tables every time, so a race only builds them twice */
		for (sym = 0; sym < 144; sym++)
			lengths[sym] = 8;
		for (; sym < 256; sym++)
			lengths[sym] = 9;
		for (; sym < 280; sym++)
			lengths[sym] = 7;
		for (; sym < 288; sym++)
			lengths[sym] = 8;
		construct(&lencode, lengths, 288);
		for (sym = 0; sym < 30; sym++)
			lengths[sym] = 5;
		construct(&distcode, lengths, 30);
		built = 1;
	}
	return codes(s, &lencode, &distcode);
}

static int block_dynamic(inflater *s)
{
	static const short order[19] = { 16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2,
		14, 1, 15 };
	short lengths[320];
	huffman lencode, distcode;
	int nlen, ndist, ncode, index, err;

	nlen = bits(s, 5) + 257;
	ndist = bits(s, 5) + 1;
	ncode = bits(s, 4) + 4;
	if (s->err || nlen > 286 || ndist > 30)
		return -1;
	for (index = 0; index < ncode; index++)
		lengths[order[index]] = (short)bits(s, 3);
	for (; index < 19; index++)
		lengths[order[index]] = 0;
	if (s->err || construct(&lencode, lengths, 19) != 0)
		return -1;
	index = 0;
	while (index < nlen + ndist) {
		int symbol = decode(s, &lencode), len = 0, repeat;
		if (symbol < 0)
			return -1;
		if (symbol < 16) {
			lengths[index++] = (short)symbol;
			continue;
		}
		if (symbol == 16) {
			if (index == 0)
				return -1;
			len = lengths[index - 1];
			repeat = 3 + bits(s, 2);
		} else if (symbol == 17) {
			repeat = 3 + bits(s, 3);
		} else {
			repeat = 11 + bits(s, 7);
		}
		if (s->err || index + repeat > nlen + ndist)
			return -1;
		while (repeat--)
			lengths[index++] = (short)len;
	}
	if (lengths[256] == 0)
		return -1;
	err = construct(&lencode, lengths, nlen);
	if (err < 0 || (err > 0 && nlen - lencode.count[0] != 1))
		return -1;
	err = construct(&distcode, lengths + nlen, ndist);
	if (err < 0 || (err > 0 && ndist - distcode.count[0] != 1))
		return -1;
	return codes(s, &lencode, &distcode);
}

/* Inflates raw deflate data into out (out_cap bytes); returns the length or -1. */
static long inflate_raw(const unsigned char *in, size_t in_len, unsigned char *out,
		size_t out_cap)
{
	inflater s;
	int last, type, ret;

	memset(&s, 0, sizeof s);
	s.in = in;
	s.in_len = in_len;
	s.out = out;
	s.out_cap = out_cap;
	do {
		last = bits(&s, 1);
		type = bits(&s, 2);
		if (s.err)
			return -1;
		if (type == 0)
			ret = block_stored(&s);
		else if (type == 1)
			ret = block_fixed(&s);
		else if (type == 2)
			ret = block_dynamic(&s);
		else
			ret = -1;
		if (ret != 0 || s.err)
			return -1;
	} while (!last);
	return (long)s.out_len;
}

/* ---- reading --------------------------------------------------------------------------- */

int wkt_is_zip(const void *data, size_t size)
{
	const unsigned char *p = data;

	return size >= 4 && p[0] == 'P' && p[1] == 'K' && ((p[2] == 3 && p[3] == 4)
			|| (p[2] == 5 && p[3] == 6));
}

static int ends_with_json(const unsigned char *name, unsigned nlen)
{
	return nlen >= 5 && memcmp(name + nlen - 5, ".json", 5) == 0
		&& name[nlen - 1] != '/';
}

char *wkt_zip_read(const void *data, size_t size, const char *name, size_t *out_size)
{
	const unsigned char *zip = data, *end = NULL, *entry;
	size_t i, want = name != NULL ? strlen(name) : 0;
	unsigned count, n;
	uint32_t cd_offset;

	if (size < 22)
		return NULL;
	for (i = size - 22; ; i--) {
		if (get32(zip + i) == 0x06054b50) {
			end = zip + i;
			break;
		}
		if (i == 0 || size - i > 22 + 0xFFFF)
			break;
	}
	if (end == NULL)
		return NULL;
	count = get16(end + 10);
	cd_offset = get32(end + 16);
	entry = zip + cd_offset;
	for (n = 0; n < count; n++) {
		unsigned method, nlen, elen, clen;
		uint32_t csize, usize, local_offset;
		const unsigned char *entry_name, *local, *body;
		char *out;

		if (entry + 46 > zip + size || get32(entry) != 0x02014b50)
			return NULL;
		method = get16(entry + 10);
		csize = get32(entry + 20);
		usize = get32(entry + 24);
		nlen = get16(entry + 28);
		elen = get16(entry + 30);
		clen = get16(entry + 32);
		local_offset = get32(entry + 42);
		entry_name = entry + 46;
		if (entry_name + nlen > zip + size)
			return NULL;
		entry += 46 + nlen + elen + clen;
		if (name != NULL ? (nlen != want || memcmp(entry_name, name, want) != 0)
				: !ends_with_json(entry_name, nlen))
			continue;
		if ((size_t)local_offset + 30 > size)
			return NULL;
		local = zip + local_offset;
		if (get32(local) != 0x04034b50)
			return NULL;
		body = local + 30 + get16(local + 26) + get16(local + 28);
		if (body + csize > zip + size)
			return NULL;
		out = malloc((size_t)usize + 1);
		if (out == NULL)
			return NULL;
		if (method == 0 && csize == usize) {
			memcpy(out, body, usize);
		} else if (method == 8) {
			if (inflate_raw(body, csize, (unsigned char *)out, usize) != (long)usize) {
				free(out);
				return NULL;
			}
		} else {
			free(out);
			return NULL;
		}
		if (crc32((const unsigned char *)out, usize) != get32(entry_name - 46 + 16)) {
			free(out);
			return NULL;
		}
		out[usize] = 0;
		if (out_size != NULL)
			*out_size = usize;
		return out;
	}
	return NULL;
}

char *wkt_package_json(const char *path, const char *preferred)
{
	size_t size;
	char *data = wkt_read_file(path, &size), *json = NULL;
	const char *p;

	if (data == NULL)
		return NULL;
	if (wkt_is_zip(data, size)) {
		if (preferred != NULL)
			json = wkt_zip_read(data, size, preferred, NULL);
		if (json == NULL)
			json = wkt_zip_read(data, size, NULL, NULL);
		free(data);
		return json;
	}
	p = data;
	if (size >= 3 && (unsigned char)p[0] == 0xEF && (unsigned char)p[1] == 0xBB
			&& (unsigned char)p[2] == 0xBF)
		p += 3;
	while (*p == ' ' || *p == '\n' || *p == '\r' || *p == '\t')
		p++;
	if (*p == '{' && strlen(data) == size)
		return data;
	free(data);
	return NULL;
}
