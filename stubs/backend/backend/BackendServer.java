/*
 * Stand-in for the app's backend, which can't be had here: a small working replacement, an HTTP
 * server on 127.0.0.1 that tests reach through the JVM's proxy setting (set by start), so the app's
 * URLs keep their host names. It serves only the endpoints the app calls, in memory:
 *   GET  /file?query={"md5":…}            stored files with that md5
 *   POST /file (multipart length, md5, file) stores the file, size read from the image
 *   GET  /files/<name>                    a stored file's bytes
 *   GET  /client?query=…                  releases from stubs/backend/releases.json, newest first
 *   GET  /releases/<file>                 a release package from stubs/backend/releases/
 *   GET  /group/<id>/album?limit=&offset= a page of the group's albums; success false for a group
 *                                         it holds no album of
 *   POST /group/<id>/album, PUT /group/<id>/album/<_id>  stores an album
 *   POST /push, POST /unbound             keeps / drops push bindings
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import java.awt.image.BufferedImage;
import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendServer {

	private static final File RELEASES_JSON = new File("stubs/backend/releases.json");
	private static final File RELEASES_DIR = new File("stubs/backend/releases");

	private final HttpServer server;
	private final File filesDir;

	/** Stored files: by _id the file record, by md5 the records uploaded with it. */
	private final Map<String, JSONObject> files = new LinkedHashMap<String, JSONObject>();
	private final Map<String, List<JSONObject>> filesByMd5 = new HashMap<String, List<JSONObject>>();
	/** Albums by group id, in the order they were first stored. */
	private final Map<String, List<JSONObject>> albums = new HashMap<String, List<JSONObject>>();
	/** Push bindings by uuid: the posted fields. */
	private final Map<String, Map<String, String>> bindings = new LinkedHashMap<String, Map<String, String>>();

	/** Binds 127.0.0.1 on an ephemeral port; requests are served after start(). */
	public BackendServer() throws IOException {
		filesDir = Files.createTempDirectory("backend-files").toFile();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				try {
					serve(ex);
				} catch (Exception e) {
					e.printStackTrace();
					send(ex, 500, "{\"success\":false,\"msg\":" + JSONObject.quote(e.toString()) + "}");
				} finally {
					ex.close();
				}
			}
		});
	}

	/** Serves requests and points the JVM's HTTP proxy (http.proxyHost, http.proxyPort) at this server. */
	public void start() {
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(getPort()));
	}

	/** Stops serving and clears the proxy setting, so the app's requests fail as they do offline. */
	public void stop() {
		server.stop(0);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		File[] stored = filesDir.listFiles();
		if (stored != null) {
			for (File f : stored) {
				f.delete();
			}
		}
		filesDir.delete();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** Copy of the push bindings, by uuid. */
	public synchronized Map<String, Map<String, String>> getBindings() {
		return new LinkedHashMap<String, Map<String, String>>(bindings);
	}

	/** Copy of the albums stored for a group. */
	public synchronized List<JSONObject> getAlbums(String groupid) {
		List<JSONObject> list = albums.get(groupid);
		return list == null ? new ArrayList<JSONObject>() : new ArrayList<JSONObject>(list);
	}

	/** Copy of the stored file records. */
	public synchronized List<JSONObject> getFiles() {
		return new ArrayList<JSONObject>(files.values());
	}

	private synchronized void serve(HttpExchange ex) throws IOException, JSONException {
		URI uri = ex.getRequestURI();
		String method = ex.getRequestMethod();
		String path = uri.getPath();
		Map<String, String> query = parseForm(uri.getRawQuery());
		String[] parts = path.split("/");

		if (path.equals("/file") && method.equals("GET")) {
			String md5 = new JSONObject(query.get("query")).getString("md5");
			List<JSONObject> found = filesByMd5.get(md5);
			answer(ex, new JSONArray(found == null ? new ArrayList<JSONObject>() : found));
		} else if (path.equals("/file") && method.equals("POST")) {
			postFile(ex);
		} else if (path.startsWith("/files/") && method.equals("GET")) {
			sendFile(ex, filesDir, path.substring("/files/".length()));
		} else if (path.equals("/client") && method.equals("GET")) {
			getClient(ex, query);
		} else if (path.startsWith("/releases/") && method.equals("GET")) {
			sendFile(ex, RELEASES_DIR, path.substring("/releases/".length()));
		} else if (parts.length == 4 && parts[1].equals("group") && parts[3].equals("album") && method.equals("GET")) {
			pageAlbums(ex, parts[2], query);
		} else if (parts.length == 4 && parts[1].equals("group") && parts[3].equals("album") && method.equals("POST")) {
			putAlbum(ex, parts[2], null);
		} else if (parts.length == 5 && parts[1].equals("group") && parts[3].equals("album") && method.equals("PUT")) {
			putAlbum(ex, parts[2], parts[4]);
		} else if (path.equals("/push") && method.equals("POST")) {
			Map<String, String> form = parseForm(new String(readBody(ex), "UTF-8"));
			boolean ok = notEmpty(form.get("uuid")) && notEmpty(form.get("baidu_user")) && notEmpty(form.get("channel"));
			if (ok) {
				bindings.put(form.get("uuid"), form);
			}
			send(ex, 200, new JSONObject().put("success", ok).toString());
		} else if (path.equals("/unbound") && method.equals("POST")) {
			readBody(ex);
			bindings.clear();
			send(ex, 200, new JSONObject().put("success", true).toString());
		} else {
			send(ex, 404, new JSONObject().put("success", false).put("msg", "not found").toString());
		}
	}

	private void postFile(HttpExchange ex) throws IOException, JSONException {
		Map<String, String> fileNames = new HashMap<String, String>();
		Map<String, byte[]> form = parseMultipart(ex.getRequestHeaders().getFirst("Content-Type"), readBody(ex), fileNames);
		byte[] bytes = form.get("file");
		String md5 = new String(form.get("md5"), "UTF-8");
		String name = fileNames.get("file");
		String extension = name != null && name.lastIndexOf('.') >= 0 ? name.substring(name.lastIndexOf('.') + 1).toLowerCase() : "";

		String id = newId();
		String fileName = extension.length() > 0 ? id + "." + extension : id;
		Files.write(new File(filesDir, fileName).toPath(), bytes);
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));

		JSONObject record = new JSONObject();
		record.put("_id", id);
		record.put("path", "http://" + ex.getRequestHeaders().getFirst("Host") + "/files/" + fileName);
		record.put("width", image == null ? 0 : image.getWidth());
		record.put("height", image == null ? 0 : image.getHeight());
		record.put("extension", extension);
		record.put("length", bytes.length);
		files.put(id, record);
		List<JSONObject> same = filesByMd5.get(md5);
		if (same == null) {
			same = new ArrayList<JSONObject>();
			filesByMd5.put(md5, same);
		}
		same.add(record);
		answer(ex, record);
	}

	/** Releases matching the query's fields (a release without such a field matches), newest first. */
	private void getClient(HttpExchange ex, Map<String, String> query) throws IOException, JSONException {
		JSONObject filter = query.get("query") == null ? new JSONObject() : new JSONObject(query.get("query"));
		JSONArray all = new JSONArray(new String(Files.readAllBytes(RELEASES_JSON.toPath()), "UTF-8"));
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (int i = 0; i < all.length(); i++) {
			JSONObject release = all.getJSONObject(i);
			boolean matches = true;
			JSONArray keys = filter.names();
			for (int k = 0; keys != null && k < keys.length(); k++) {
				String key = keys.getString(k);
				if (release.has(key) && !release.getString(key).equals(filter.getString(key))) {
					matches = false;
				}
			}
			if (matches) {
				found.add(new JSONObject()
						.put("version_code", release.getInt("version_code"))
						.put("url", "http://127.0.0.1:" + getPort() + "/releases/" + release.getString("file"))
						.put("description", release.getString("description")));
			}
		}
		Collections.sort(found, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				return b.optInt("version_code") - a.optInt("version_code");
			}
		});
		answer(ex, new JSONArray(found));
	}

	private void pageAlbums(HttpExchange ex, String groupid, Map<String, String> query) throws IOException, JSONException {
		if (!albums.containsKey(groupid)) {
			send(ex, 200, new JSONObject().put("success", false).put("msg", "no group " + groupid).toString());
			return;
		}
		List<JSONObject> list = getAlbums(groupid);
		int limit = query.containsKey("limit") ? Integer.parseInt(query.get("limit")) : 0;
		int offset = query.containsKey("offset") ? Integer.parseInt(query.get("offset")) : 0;
		int from = Math.min(offset, list.size());
		int to = limit > 0 ? Math.min(from + limit, list.size()) : list.size();

		// The group record is the one the group's albums carry, the latest stored one winning.
		JSONObject group = new JSONObject().put("_id", groupid);
		for (JSONObject album : list) {
			if (album.optJSONObject("group") != null) {
				group = album.getJSONObject("group");
			}
		}
		JSONObject result = new JSONObject();
		result.put("success", true);
		result.put("data", new JSONArray(list.subList(from, to)));
		result.put("group", group);
		result.put("total", list.size());
		send(ex, 200, result.toString());
	}

	/** Stores the posted album fields: a new album when id is null, else updates album id. */
	private void putAlbum(HttpExchange ex, String groupid, String id) throws IOException, JSONException {
		Map<String, String> form = parseForm(new String(readBody(ex), "UTF-8"));
		JSONObject album = null;
		if (id == null) {
			album = new JSONObject();
		} else {
			for (JSONObject stored : getAlbums(groupid)) {
				if (id.equals(stored.optString("_id"))) {
					album = stored;
				}
			}
			if (album == null) {
				send(ex, 404, new JSONObject().put("success", false).put("msg", "no album " + id).toString());
				return;
			}
		}
		for (Map.Entry<String, String> field : form.entrySet()) {
			// The group travels as its JSON object text (empty when the album has none); it is kept
			// and answered as an object.
			if (field.getKey().equals("group")) {
				if (field.getValue().length() > 0) {
					album.put("group", new JSONObject(field.getValue()));
				}
			} else {
				album.put(field.getKey(), field.getValue());
			}
		}
		album.put("_id", id == null ? newId() : id);
		album.put("groupid", groupid);
		if (!album.has("group")) {
			album.put("group", new JSONObject().put("_id", groupid));
		}
		if (id == null) {
			List<JSONObject> list = albums.get(groupid);
			if (list == null) {
				list = new ArrayList<JSONObject>();
				albums.put(groupid, list);
			}
			list.add(album);
		}
		answer(ex, album);
	}

	private static String newId() {
		return UUID.randomUUID().toString().replace("-", "").substring(0, 24);
	}

	private static boolean notEmpty(String s) {
		return s != null && s.length() > 0;
	}

	private static byte[] readBody(HttpExchange ex) throws IOException {
		return ex.getRequestBody().readAllBytes();
	}

	/** Fields of a query string or an application/x-www-form-urlencoded body, decoded. */
	private static Map<String, String> parseForm(String text) throws UnsupportedEncodingException {
		Map<String, String> form = new LinkedHashMap<String, String>();
		if (text == null || text.length() == 0) {
			return form;
		}
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			form.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
		}
		return form;
	}

	/**
	 * Parts of a multipart/form-data body by name. The file name of a part that has one goes into
	 * fileNames under the part's name.
	 */
	private static Map<String, byte[]> parseMultipart(String contentType, byte[] body, Map<String, String> fileNames) throws IOException {
		String boundary = contentType.substring(contentType.indexOf("boundary=") + "boundary=".length());
		if (boundary.indexOf(';') >= 0) {
			boundary = boundary.substring(0, boundary.indexOf(';'));
		}
		boundary = boundary.trim().replace("\"", "");
		byte[] delimiter = ("--" + boundary).getBytes("ISO-8859-1");
		byte[] headerEnd = "\r\n\r\n".getBytes("ISO-8859-1");

		Map<String, byte[]> parts = new HashMap<String, byte[]>();
		int start = indexOf(body, delimiter, 0);
		while (start >= 0) {
			int partStart = start + delimiter.length;
			// "--" after the delimiter closes the body.
			if (partStart + 2 <= body.length && body[partStart] == '-' && body[partStart + 1] == '-') {
				break;
			}
			partStart += 2; // CRLF after the delimiter
			int next = indexOf(body, delimiter, partStart);
			if (next < 0) {
				break;
			}
			int headersEnd = indexOf(body, headerEnd, partStart);
			String headers = new String(body, partStart, headersEnd - partStart, "UTF-8");
			int contentStart = headersEnd + headerEnd.length;
			int contentEnd = next - 2; // CRLF before the next delimiter
			String name = headerParam(headers, "name");
			if (name != null) {
				byte[] content = new byte[Math.max(0, contentEnd - contentStart)];
				System.arraycopy(body, contentStart, content, 0, content.length);
				parts.put(name, content);
				String fileName = headerParam(headers, "filename");
				if (fileName != null) {
					fileNames.put(name, fileName);
				}
			}
			start = next;
		}
		return parts;
	}

	/** A quoted parameter of the part's Content-Disposition header, such as name="file". */
	private static String headerParam(String headers, String param) {
		String key = " " + param + "=\"";
		int i = headers.indexOf(key);
		if (i < 0) {
			key = ";" + param + "=\"";
			i = headers.indexOf(key);
		}
		if (i < 0) {
			return null;
		}
		int from = i + key.length();
		return headers.substring(from, headers.indexOf('"', from));
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private static void answer(HttpExchange ex, Object data) throws IOException, JSONException {
		send(ex, 200, new JSONObject().put("success", true).put("data", data).toString());
	}

	private static void send(HttpExchange ex, int status, String json) throws IOException {
		send(ex, status, "application/json; charset=utf-8", json.getBytes("UTF-8"));
	}

	private static void send(HttpExchange ex, int status, String contentType, byte[] bytes) throws IOException {
		ex.getResponseHeaders().set("Content-Type", contentType);
		ex.sendResponseHeaders(status, bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}

	/** Sends the bytes of the named file in dir with their Content-Length, or 404. */
	private static void sendFile(HttpExchange ex, File dir, String name) throws IOException {
		File file = new File(dir, name);
		if (name.contains("/") || name.contains("..") || !file.isFile()) {
			send(ex, 404, "{\"success\":false,\"msg\":\"not found\"}");
			return;
		}
		send(ex, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
	}
}
