/*
 * Static helpers over HttpURLConnection: a GET read as a string, a GET saved to a file, a
 * URL-encoded form POST and a multipart file upload. The string results pass through
 * getStringFromStream, which drops a leading BOM and keeps only the text from the first '{' to the
 * last '}'. Most helpers catch errors and return null; downloadFile lets write errors propagate
 * and reports a failed connection as false.
 */
package com.norsanix.wendaolesson.utils;

import com.norsanix.wendaolesson.model.Global;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

public class HttpTool {

	private HttpTool() {
	}

	private static final String CHARSET = "utf-8";
	private static final int TIMEOUT_CONNECTION = 25000;
	private static final int TIMEOUT_READ = 25000;
	private static final int TIME_OUT = 60000;
	private static final String TAG = "HttpTool";

	/**
	 * Returns null when the connection fails or any exception is thrown, including from parsing
	 * the body.
	 */
	public static String getStringFromUrl(String url) {
		String str = null;
		try {
			Logger.d(TAG, "url is " + url);
			InputStream is = getStreamFromUrl(url);
			if (is == null) {
				str = null;
			} else {
				str = getStringFromStream(is);
				is.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			str = null;
		}
		return str;
	}

	/**
	 * getResponseCode sends the request. getInputStream throws for 4xx and 5xx statuses, so those
	 * also come back as null.
	 */
	private static InputStream getStreamFromUrl(String fullURL) {
		URL url;
		InputStream is = null;
		try {
			url = new URL(fullURL);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(TIMEOUT_CONNECTION);
			conn.setReadTimeout(TIMEOUT_READ);
			conn.setRequestMethod("GET");
			Logger.d(TAG, "Http status code " + conn.getResponseCode());
			is = conn.getInputStream();
		} catch (Exception e) {
			Logger.i("zxxtag", "getStreamFromUrl Exception:" + e.getMessage());
			e.printStackTrace();
		}
		return is;
	}

	/**
	 * Lines are joined with no newline between them.
	 */
	private static String getStringFromStream(InputStream is) {
		StringBuilder builder = new StringBuilder();
		InputStreamReader isr = new InputStreamReader(is);
		BufferedReader bufferedReader = new BufferedReader(isr);
		String line = null;
		try {
			while ((line = bufferedReader.readLine()) != null) {
				builder.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			isr.close();
			bufferedReader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		String str = builder.toString();
		if (str.startsWith("\ufeff")) {
			str = str.substring(1);
		}
		// A body that is exactly two quote characters is kept; otherwise `cb({"a":1});` becomes
		// `{"a":1}`. A body without braces throws StringIndexOutOfBoundsException, which both
		// callers catch and turn into null.
		if (!"\"\"".equals(str)) {
			str = str.substring(str.indexOf('{'), str.lastIndexOf('}') + 1);
		}
		return str;
	}

	/**
	 * An existing file counts as downloaded and no request is made; missing parent directories are
	 * created first.
	 */
	static boolean downloadFile(File file, String url) throws IOException {
		if (file.exists()) {
			return true;
		}
		String parent = file.getParent();
		if (parent != null) {
			if (!new File(parent).exists()) {
				new File(parent).mkdirs();
			}
		}
		boolean result = true;
		InputStream is = getStreamFromUrl(url);
		if (is != null) {
			FileOutputStream fos = null;
			boolean done = false;
			try {
				fos = new FileOutputStream(file);
				byte[] buffer = new byte[1024];
				int len;
				while ((len = is.read(buffer)) != -1) {
					fos.write(buffer, 0, len);
				}
				fos.flush();
				done = true;
			} finally {
				closeQuietly(is);
				closeQuietly(fos);
				// Removes a partial file after a failed copy, so a later call does not treat it as
				// complete.
				if (!done) {
					file.delete();
				}
			}
		} else {
			result = false;
		}
		return result;
	}

	public static String doHttpPost(String url, Map<String, String> values) {
		String result = null;
		Logger.d(TAG, "url is " + url);
		// A null or empty URL returns null without connecting.
		if (url == null || "".equals(url)) {
			return null;
		}
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url)
					.openConnection();
			conn.setConnectTimeout(TIMEOUT_CONNECTION);
			conn.setReadTimeout(TIMEOUT_READ);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			OutputStream os = conn.getOutputStream();
			// Sends key=value pairs joined by '&', both URL-encoded, and removes the trailing '&';
			// {a=1, b="x y"} becomes "a=1&b=x+y". A null value is sent as "null".
			if (values != null && values.size() > 0) {
				Iterator<String> keys = values.keySet().iterator();
				StringBuilder sb = new StringBuilder();
				while (keys.hasNext()) {
					String key = keys.next();
					String value = "" + values.get(key);
					key = URLEncoder.encode(key, CHARSET);
					value = URLEncoder.encode(value, CHARSET);
					sb.append(key).append("=").append(value).append("&");
				}
				sb.deleteCharAt(sb.length() - 1);
				Logger.d(TAG, "Post data: \n" + sb.toString());
				os.write(sb.toString().getBytes());
			}
			os.flush();
			Logger.d(TAG, "Http status code " + conn.getResponseCode());
			InputStream is = conn.getInputStream();
			if (is != null) {
				result = getStringFromStream(is);
				// Trimmed here, unlike the GET result.
				result = result.trim();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Posts the file as a multipart part named answerfile, followed by a text part action=upload,
	 * with the URL-encoded token in a "user" header. Returns the response body, or null on any
	 * exception.
	 */
	public static String uploadFile(String RequestUrl, File file) {
		String result = null;
		// A random UUID boundary marks the parts and, with "--" appended, the end of the body.
		String BOUNDARY = UUID.randomUUID().toString();
		String PREFIX = "--";
		String LINE_END = "\r\n";
		String CONTENT_TYPE = "multipart/form-data";
		FileInputStream is = null;
		DataOutputStream dos = null;
		try {
			is = new FileInputStream(file);
			URL url = new URL(RequestUrl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setRequestMethod("POST");

			conn.setUseCaches(false);
			conn.setInstanceFollowRedirects(true);
			conn.setRequestProperty("Content-Type", CONTENT_TYPE + ";boundary="
					+ BOUNDARY);
			conn.setRequestProperty("user", URLEncoder.encode(Global.getInstance()
					.getToken(), "UTF-8"));

			conn.connect();
			dos = new DataOutputStream(conn.getOutputStream());
			StringBuilder sb = new StringBuilder();
			sb.append(PREFIX).append(BOUNDARY).append(LINE_END)
					.append("Content-Type: application/octet-stream")
					.append(LINE_END)
					.append("Content-Disposition: form-data; filename=\"")
					.append(file.getName()).append("\"; name=\"answerfile\"")
					.append(LINE_END).append(LINE_END);
			String fileHeader = sb.toString();
			sb =  new StringBuilder();
			sb.append(LINE_END).append(PREFIX).append(BOUNDARY)
					.append(LINE_END)
					.append("Content-Type: text/plain")
					.append(LINE_END)
					.append("Content-Disposition: form-data; name=\"action\"")
					.append(LINE_END).append(LINE_END)
					.append("upload").append(LINE_END)
					.append(PREFIX).append(BOUNDARY).append(PREFIX);
			// The whole file is read into memory in one array sized by available().
			byte[] datas = new byte[is.available()];
			is.read(datas);
			dos.writeBytes(fileHeader);
			dos.write(datas);
			dos.writeBytes(sb.toString());
			dos.flush();
			dos.close();
			is.close();
			int res = conn.getResponseCode();
			Logger.e(TAG, "response code:" + res);
			Logger.e(TAG, "request success");
			InputStream input = conn.getInputStream();
			StringBuilder sb1 = new StringBuilder();
			int ss;
			while ((ss = input.read()) != -1) {
				sb1.append((char) ss);
			}
			result = sb1.toString();
			// Each byte was stored as a char from 0 to 255, so encoding as ISO8859-1 gives back
			// the raw bytes, which are then decoded as UTF-8.
			result = new String(result.getBytes("ISO8859-1"), "utf-8");
			Logger.e(TAG, "result : " + result);
			conn.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closes the streams when an exception skipped the explicit closes.
			closeQuietly(is);
			closeQuietly(dos);
		}
		return result;
	}

	/** Closes the stream if there is one; a failure to close is ignored. */
	public static void closeQuietly(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
			}
		}
	}

}
