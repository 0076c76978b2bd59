/*
 * Sends one blocking request per call and returns the response body as UTF-8 text. The four public
 * methods differ only in the HTTP method and in whether a file is given. request picks the body
 * form: GET appends the encoded params to the query, other methods without a file send them
 * form-urlencoded, and a file switches to multipart, with the params as fields ahead of it. Bodies
 * use fixed-length streaming, so the length is computed from the prepared head and tail bytes plus
 * the file size before anything is written.
 */
package com.brireria.baby.net;

import android.content.Context;

import com.brireria.baby.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Blocking HTTP requests over HttpURLConnection. Never returns null: a failed request or a
 * non-2xx status gives an HttpResult whose result is null. A null map sends no params.
 */
public class Download {

	public static Context mContext;

	private static final String CHARSET = "UTF-8";

	/** params go URL-encoded into the query. */
	public static HttpResult getResponseForGet(String url, Map<String, String> params) {
		return request("GET", url, params, null);
	}

	/** params go form-urlencoded into the body. */
	public static HttpResult getResponseForPost(String url, Map<String, String> params) {
		return request("POST", url, params, null);
	}

	public static HttpResult getResponseForPut(String url, Map<String, String> params) {
		return request("PUT", url, params, null);
	}

	/** multipart/form-data: each param as a field, then the file as part "file". */
	public static HttpResult getResponseForPostFile(String url, Map<String, String> params, File file) {
		return request("POST", url, params, file);
	}

	private static HttpResult request(String method, String url, Map<String, String> params, File file) {
		HttpURLConnection conn = null;
		try {
			// head stays null for GET, which keeps the code below from opening an output stream.
			byte[] head = null;
			// An empty tail lets the length sum and the final write work the same way for form
			// bodies.
			byte[] tail = new byte[0];
			String contentType = "application/x-www-form-urlencoded; charset=UTF-8";
			if ("GET".equals(method)) {
				String query = encode(params);
				if (query.length() > 0) {
					// Joins with "&" when the URL already has a query: "a?x=1" plus "y=2" gives
					// "a?x=1&y=2".
					url += (url.contains("?") ? "&" : "?") + query;
				}
			} else if (file == null) {
				head = encode(params).getBytes(CHARSET);
			} else {
				String boundary = "----BabyBoundary" + System.currentTimeMillis();
				contentType = "multipart/form-data; boundary=" + boundary;
				StringBuilder sb = new StringBuilder();
				if (params != null) {
					for (Map.Entry<String, String> entry : params.entrySet()) {
						sb.append("--").append(boundary).append("\r\n")
								.append("Content-Disposition: form-data; name=\"").append(entry.getKey()).append("\"\r\n\r\n")
								.append(entry.getValue()).append("\r\n");
					}
				}
				sb.append("--").append(boundary).append("\r\n")
						.append("Content-Disposition: form-data; name=\"file\"; filename=\"").append(file.getName()).append("\"\r\n")
						.append("Content-Type: ").append(Utils.getMimeType(file)).append("\r\n\r\n");
				head = sb.toString().getBytes(CHARSET);
				tail = ("\r\n--" + boundary + "--\r\n").getBytes(CHARSET);
			}

			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			conn.setRequestMethod(method);
			if (head != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", contentType);
				// The sum must match the bytes written below exactly; a 200-byte head, a 1000-byte
				// file and a 40-byte tail give 1240.
				long length = head.length + tail.length + (file == null ? 0 : file.length());
				conn.setFixedLengthStreamingMode((int) length);
				OutputStream out = conn.getOutputStream();
				try {
					out.write(head);
					if (file != null) {
						InputStream in = new FileInputStream(file);
						try {
							copy(in, out);
						} finally {
							in.close();
						}
					}
					out.write(tail);
				} finally {
					out.close();
				}
			}
			int code = conn.getResponseCode();
			// Statuses outside 200–299 give a null result, and the error body is not read.
			if (code < 200 || code >= 300) {
				return new HttpResult(null);
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			InputStream in = conn.getInputStream();
			try {
				copy(in, body);
			} finally {
				in.close();
			}
			return new HttpResult(body.toString(CHARSET));
		} catch (Exception e) {
			e.printStackTrace();
			return new HttpResult(null);
		} finally {
			// Runs on every path, including the early return for a non-2xx status.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static String encode(Map<String, String> params) throws IOException {
		StringBuilder sb = new StringBuilder();
		if (params != null) {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				// A null value is sent as an empty one, as "key=".
				String value = entry.getValue() == null ? "" : entry.getValue();
				sb.append(URLEncoder.encode(entry.getKey(), CHARSET)).append('=').append(URLEncoder.encode(value, CHARSET));
			}
		}
		return sb.toString();
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
	}
}
