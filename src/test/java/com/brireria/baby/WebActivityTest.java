/*
 * Drives WebActivity's bridge handlers by playing the page through Page. Each test sends a named
 * request with JSON data and reads the reply from the last javascript call the app loaded. It uses
 * answer() for handlers that reply during the idle that follows the send, and awaitAnswer() for
 * those that wait on background work or the backend. A BackendServer runs for each test. Requests
 * that open another screen are checked through the intent started for result, then a result is fed
 * back with receiveResult. Photo results are built by photo() and photos().
 */
package com.brireria.baby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.webkit.WebView;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;

import com.brireria.baby.bin.Photo;
import com.brireria.baby.camera.CameraActivity;
import com.brireria.baby.httpserver.MyServer;
import com.brireria.baby.imagecache.ImageManager;
import com.brireria.baby.net.Download;
import com.brireria.baby.photo.SelectAlbumPhotoActivity;
import com.brireria.baby.record.RecordActivity;
import com.brireria.baby.util.Constants;
import com.brireria.baby.util.FileManager;
import com.brireria.baby.util.Utils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import backend.BackendServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

	private BackendServer backend;
	private WebActivity activity;
	private WebView webView;
	private Page page;

	@Before
	public void setUp() throws Exception {
		// Storage is mounted before the activity is built.
		Page.mountStorage();
		backend = new BackendServer();
		backend.start();
		activity = Robolectric.buildActivity(WebActivity.class).setup().get();
		webView = activity.findViewById(R.id.webview);
		page = new Page(webView);
	}

	@After
	public void tearDown() {
		if (backend != null) {
			backend.stop();
		}
	}

	/**
	 * Clears the field so tearDown does not stop the backend a second time.
	 */
	private void stopBackend() {
		backend.stop();
		backend = null;
	}

	private static Photo photo(String path, boolean local, String id) {
		Photo photo = new Photo();
		photo.setPath(path);
		photo.setIsLocal(local);
		photo.setId(id);
		// Every helper photo is 640x480, which is the width the answers are checked against.
		photo.setWidth(640);
		photo.setHeight(480);
		return photo;
	}

	private static Intent photos(Photo... photos) {
		return new Intent().putExtra("photos", new ArrayList<Photo>(Arrays.asList(photos)));
	}

	/** Keeps what the app asks of WebView's remote debugging. */
	@Implements(WebView.class)
	public static class DebuggingWebView extends ShadowWebView {
		/**
		 * Static, so it holds the last value passed during activity creation after setup has
		 * returned.
		 */
		static boolean enabled;

		@Implementation
		public static void setWebContentsDebuggingEnabled(boolean enabled) {
			DebuggingWebView.enabled = enabled;
		}
	}

	/** This build is not debuggable, so the page and its bridge are not open to remote debugging. */
	@Test
	@Config(shadows = DebuggingWebView.class)
	public void webDebuggingStaysOffInAReleaseBuild() {
		// The shadow is installed for this test only. The flag stays false whether the setter was
		// never called or was called with false.
		assertFalse(DebuggingWebView.enabled);
	}

	/** homepage_req: HomePageActivity starts with the page's titles and urls, and the web screen closes. */
	@Test
	public void homepageReqOpensHomePage() throws Exception {
		page.send("homepage_req", "{\"title\":\"宝贝\",\"left_button\":{\"title\":\"L\",\"url\":\"http://l.example/\"},"
				+ "\"right_button\":{\"title\":\"R\",\"url\":\"http://r.example/\"}}");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(HomePageActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("宝贝", intent.getStringExtra(HomePageActivity.TITLE));
		assertEquals("L", intent.getStringExtra(HomePageActivity.LEFT_TITLE));
		assertEquals("http://l.example/", intent.getStringExtra(HomePageActivity.LEFT_URL));
		assertEquals("R", intent.getStringExtra(HomePageActivity.RIGHT_TITLE));
		assertEquals("http://r.example/", intent.getStringExtra(HomePageActivity.RIGHT_URL));
		// The web screen finishes after starting the home screen.
		assertTrue(activity.isFinishing());
	}

	/** clean_camera_history_req: clean.action is broadcast and the page gets success. */
	@Test
	public void cleanCameraHistoryReqBroadcasts() throws Exception {
		page.send("clean_camera_history_req", "{}");
		assertTrue(((JSONObject) page.answer()).getBoolean("success"));
		boolean sent = false;
		// Every broadcast is scanned, since any one with clean_action is enough.
		for (Intent intent : shadowOf(activity.getApplication()).getBroadcastIntents()) {
			sent |= WebActivity.clean_action.equals(intent.getAction());
		}
		assertTrue(sent);
	}

	/** camera_req type 1: CameraActivity for 1002; a cancel answers nothing, the photos come back with local paths served by MyServer. */
	@Test
	public void cameraReqAnswersTakenPhotos() throws Exception {
		page.send("camera_req", "{\"type\":1,\"upload\":true}");
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(CameraActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(1002, started.requestCode);
		assertEquals(1002, started.intent.getIntExtra(Constants.SAPTYPE_KEY, 0));
		assertTrue(started.intent.getBooleanExtra(Constants.SAPUPLOAD_KEY, false));
		assertFalse(started.intent.getBooleanExtra(Constants.SAPCROP_KEY, true));

		// A cancel loads no reply, so answer() is null. The OK that follows then answers the same
		// callback id.
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
		assertNull(page.answer());
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
				photos(photo("/sdcard/baby/a.jpg", true, null), photo("http://files.example/b.jpg", false, "f1")));
		JSONArray answer = (JSONArray) page.answer();
		assertEquals(2, answer.length());
		// A local photo gets the MyServer.HOST prefix and keeps its own path in local_path. A
		// remote photo's path is passed through unchanged, with local false.
		assertEquals(MyServer.HOST + "/sdcard/baby/a.jpg", answer.getJSONObject(0).getString("path"));
		assertEquals("/sdcard/baby/a.jpg", answer.getJSONObject(0).getString("local_path"));
		assertEquals(640, answer.getJSONObject(0).getInt("width"));
		assertEquals("http://files.example/b.jpg", answer.getJSONObject(1).getString("path"));
		assertFalse(answer.getJSONObject(1).getBoolean("local"));
	}

	/** photo_req type 0: the album picker for 1001 with the crop size and no upload; the picked photo comes back with its id. */
	@Test
	public void photoReqAnswersPickedPhoto() throws Exception {
		// Type 0 opens the album picker for 1001. The upload flag reaches the picker as false,
		// while the crop flag and size are passed on.
		page.send("photo_req", "{\"type\":0,\"upload\":true,\"crop\":{\"width\":300,\"height\":200}}");
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(SelectAlbumPhotoActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(1001, started.requestCode);
		assertEquals(1001, started.intent.getIntExtra(Constants.SAPTYPE_KEY, 0));
		assertFalse(started.intent.getBooleanExtra(Constants.SAPUPLOAD_KEY, true));
		assertTrue(started.intent.getBooleanExtra(Constants.SAPCROP_KEY, false));
		assertEquals(300, started.intent.getIntExtra(Constants.SAPCROP_WIDTH_KEY, 0));
		assertEquals(200, started.intent.getIntExtra(Constants.SAPCROP_HEIGHT_KEY, 0));

		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, photos(photo("/sdcard/DCIM/c.jpg", true, "p9")));
		JSONObject answer = ((JSONArray) page.answer()).getJSONObject(0);
		assertEquals(MyServer.HOST + "/sdcard/DCIM/c.jpg", answer.getString("path"));
		// The photo id comes back as _id.
		assertEquals("p9", answer.getString("_id"));
		assertTrue(answer.getBoolean("local"));
	}

	/** record_req: RecordActivity for 1004; its local file comes back served by MyServer. */
	@Test
	public void recordReqAnswersRecording() throws Exception {
		page.send("record_req", "{}");
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(RecordActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(1004, started.requestCode);
		// The recorder returns a JSON string in the file extra. Its path is served through
		// MyServer.HOST, and its duration is kept.
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
				new Intent().putExtra("file", "{\"path\":\"/sdcard/rec/r.amr\",\"duration\":3,\"local\":true}"));
		JSONObject answer = (JSONObject) page.answer();
		assertEquals(MyServer.HOST + "/sdcard/rec/r.amr", answer.getString("path"));
		assertEquals("/sdcard/rec/r.amr", answer.getString("local_path"));
		assertEquals(3, answer.getInt("duration"));
	}

	/** weixin_auth_req: the WeChat sign-in answers the user and the auth data with its access token. */
	@Test
	public void weixinAuthReqAnswersUserAndToken() throws Exception {
		// Removes any saved sign-in first, so the auth runs afresh. The reply waits on background
		// work, hence awaitAnswer.
		ShareSDK.getPlatform(Wechat.NAME).removeAccount(true);
		page.send("weixin_auth_req", "{}");
		JSONObject answer = (JSONObject) page.awaitAnswer();
		assertTrue(answer.getJSONObject("user").getString("openid").length() > 0);
		// The token in the answer must equal the one the platform stored after sign-in.
		assertEquals(ShareSDK.getPlatform(Wechat.NAME).getDb().getToken(), answer.getJSONObject("auth").getString("access_token"));
	}

	/**
	 * Answers the app's contact queries. MatrixCursor rejects a row whose length differs from the
	 * projection, so the app's projections must have three columns for contacts and two for
	 * phones, in this order.
	 */
	public static class Contacts extends Device.Provider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(projection);
			// A contacts path returns the contact list. Any other query is a phone lookup chosen
			// by the id at the end of its selection.
			if (uri.getPath().startsWith("/contacts")) {
				// Of these rows, id 2 has a 0 flag, id 4 has no name and id 3's name ends with a
				// space. The answer must keep only ids 1 and 3.
				cursor.addRow(new Object[] { "1", "张三", 1 });
				cursor.addRow(new Object[] { "2", "李四", 0 });
				cursor.addRow(new Object[] { "4", null, 1 });
				cursor.addRow(new Object[] { "3", "王小明 ", 1 });
			} else if (selection.endsWith("1")) {
				cursor.addRow(new Object[] { "138 0013 8000", 2 });
				cursor.addRow(new Object[] { "010-1234", 1 });
			} else if (selection.endsWith("3")) {
				cursor.addRow(new Object[] { "139 0000 0000", 2 });
				// An empty number, which the answer must drop.
				cursor.addRow(new Object[] { "", 2 });
			}
			return cursor;
		}
	}

	/** address_book_req: contacts with phones and a name, with pinyin, initials and index letter; spaces and empty numbers gone. */
	@Test
	public void addressBookReqAnswersContactsWithPhones() throws Exception {
		// Registers the provider under the contacts authority, so the app's queries resolve to it.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		page.send("address_book_req", "{}");
		JSONArray answer = (JSONArray) page.awaitAnswer();
		// Only the two contacts with a name and a set flag remain, in cursor order. Spaces are
		// stripped from each number.
		assertEquals(2, answer.length());
		JSONObject first = answer.getJSONObject(0);
		assertEquals("张三", first.getString("name"));
		assertEquals("z", first.getString("group"));
		assertEquals("zhangsan", first.getString("pinyin"));
		assertEquals("zs", first.getString("jianpin"));
		assertEquals("[\"13800138000\",\"010-1234\"]", first.getJSONArray("phone").toString());
		JSONObject second = answer.getJSONObject(1);
		// The trailing space is trimmed from the name.
		assertEquals("王小明", second.getString("name"));
		assertEquals("wxm", second.getString("jianpin"));
		assertEquals("[\"13900000000\"]", second.getJSONArray("phone").toString());
	}

	/**
	 * Arguments are the title and the group id. The group name is fixed, and sync is always true.
	 */
	private static final String ALBUM = "{\"sync\":true,\"album\":{\"title\":\"%s\",\"group\":{\"_id\":\"%s\",\"name\":\"班级\"}}}";

	/**
	 * Arguments are the group id, the offset and the limit.
	 */
	private static final String QUERY = "{\"group\":\"%s\",\"offset\":%d,\"limit\":%d}";

	/** create_group_album_req with the backend up: the backend stores the album, stamped now on a 24-hour clock, and the page gets it with the server _id; a query finds it. */
	@Test
	public void createGroupAlbumReqStoresOnBackend() throws Exception {
		// The default zone is JVM-wide, so it is saved here and restored in finally.
		TimeZone zone = TimeZone.getDefault();
		// a zone whose local hour is 15, where a 12-hour clock would say 03
		TimeZone.setDefault(new SimpleTimeZone((15 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY)) * 3600000, "afternoon"));
		JSONObject album;
		try {
			page.send("create_group_album_req", String.format(ALBUM, "春游", "g-online"));
			album = (JSONObject) page.awaitAnswer();
			// The stamp is parsed with HH in the shifted zone. Example: at 09:xx UTC the offset is
			// +6 h and local time is 15:xx. A stamp reading 03 would parse 12 hours off and fail
			// the 60 s bound.
			long created = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").parse(album.getString("created")).getTime();
			assertTrue(Math.abs(System.currentTimeMillis() - created) < 60000);
		} finally {
			TimeZone.setDefault(zone);
		}
		// The backend holds exactly one album for the group, and its _id is the one the page
		// received.
		assertEquals(1, backend.getAlbums("g-online").size());
		String id = backend.getAlbums("g-online").get(0).getString("_id");
		assertEquals(id, album.getString("_id"));
		assertEquals("春游", album.getString("title"));
		assertEquals("g-online", album.getString("groupid"));

		// A query from offset 0 returns that album together with the group and a total of 1.
		page.send("query_group_album_req", String.format(QUERY, "g-online", 0, 10));
		JSONObject result = (JSONObject) page.awaitAnswer();
		assertEquals(1, result.getInt("total"));
		assertEquals("g-online", result.getJSONObject("group").getString("_id"));
		assertEquals(id, result.getJSONArray("data").getJSONObject(0).getString("_id"));
	}

	/** query_group_album_req with the backend up: the page of albums after offset, the group and the backend's total. */
	@Test
	public void queryGroupAlbumReqPages() throws Exception {
		// Each create is awaited before the next, so all three are stored before the query runs.
		for (int i = 0; i < 3; i++) {
			page.send("create_group_album_req", String.format(ALBUM, "a" + i, "g-pages"));
			page.awaitAnswer();
		}
		// Offset 2 with limit 2 over three albums leaves one item, while total still counts all
		// three.
		page.send("query_group_album_req", String.format(QUERY, "g-pages", 2, 2));
		JSONObject result = (JSONObject) page.awaitAnswer();
		assertEquals(3, result.getInt("total"));
		assertEquals(1, result.getJSONArray("data").length());
		assertEquals("班级", result.getJSONObject("group").getString("name"));
	}

	/** query_group_album_req for a group the backend refuses: the page gets the refusal. */
	@Test
	public void queryGroupAlbumReqAnswersRefusal() throws Exception {
		// The backend refuses a group it does not know, and the page gets success false.
		page.send("query_group_album_req", String.format(QUERY, "g-unknown", 0, 10));
		assertFalse(((JSONObject) page.awaitAnswer()).getBoolean("success"));
	}

	/** create_group_album_req and query_group_album_req with the backend down: the album is kept and found locally. */
	@Test
	public void groupAlbumReqsWorkOffline() throws Exception {
		// With the backend down, the album is answered with a null _id, makingstatus 1 and a
		// localid. The query finds it by that localid and has no group key.
		stopBackend();
		page.send("create_group_album_req", String.format(ALBUM, "秋游", "g-offline"));
		JSONObject album = (JSONObject) page.awaitAnswer();
		assertTrue(album.isNull("_id"));
		assertEquals("秋游", album.getString("title"));
		assertEquals(1, album.getInt("makingstatus"));

		page.send("query_group_album_req", String.format(QUERY, "g-offline", 0, 10));
		JSONObject result = (JSONObject) page.awaitAnswer();
		assertEquals(1, result.getInt("total"));
		assertFalse(result.has("group"));
		JSONObject found = result.getJSONArray("data").getJSONObject(0);
		assertEquals(album.getString("localid"), found.getString("localid"));
		assertEquals("秋游", found.getString("title"));
	}

	/** login_req binds the push ids broadcast at app start to the install; logout_req drops the binding and broadcasts logout.action. */
	@Test
	public void loginReqBindsPushAndLogoutReqUnbinds() throws Exception {
		// The install id is the key under which the backend stores the push binding.
		String uuid = Utils.getId(activity);
		page.send("login_req", "{}");
		assertTrue(((JSONObject) page.awaitAnswer()).getBoolean("success"));
		Map<String, String> binding = backend.getBindings().get(uuid);
		// The bound ids must match the user_id and channel_id kept in that preferences file.
		assertEquals(activity.getSharedPreferences("baidu_push_standin", 0).getString("user_id", null), binding.get("baidu_user"));
		assertEquals(activity.getSharedPreferences("baidu_push_standin", 0).getString("channel_id", null), binding.get("channel"));

		page.send("logout_req", "{}");
		assertTrue(((JSONObject) page.awaitAnswer()).getBoolean("success"));
		assertTrue(backend.getBindings().isEmpty());
		// The last broadcast sent must be the logout action.
		Intent last = shadowOf(activity.getApplication()).getBroadcastIntents().get(shadowOf(activity.getApplication()).getBroadcastIntents().size() - 1);
		assertEquals(WebActivity.logout_action, last.getAction());
	}

	/** app_installed_req and apps_installed_req: WeChat installed, QQ not. */
	@Test
	public void appInstalledReqsSeeWeChatNotQq() throws Exception {
		// Only this package is installed, so both WeChat types answer true, while qq and qzone
		// answer false.
		PackageInfo wechat = new PackageInfo();
		wechat.packageName = "com.tencent.mm";
		shadowOf(activity.getPackageManager()).installPackage(wechat);
		page.send("app_installed_req", "{\"type\":\"weixinsession\"}");
		// A single-type request answers under that type's key. apps_installed_req answers one key
		// for each type in the list.
		assertTrue(((JSONObject) page.answer()).getBoolean("weixinsession"));
		page.send("app_installed_req", "{\"type\":\"qq\"}");
		assertFalse(((JSONObject) page.answer()).getBoolean("qq"));
		page.send("apps_installed_req", "{\"types\":[\"weixintimeline\",\"qzone\"]}");
		JSONObject answer = (JSONObject) page.answer();
		assertTrue(answer.getBoolean("weixintimeline"));
		assertFalse(answer.getBoolean("qzone"));
	}

	/** share_req: qq shares at once; weixinsession first fetches the backend's image into BabyManager's cache, then shares. */
	@Test
	public void shareReqSharesToQqAndWeChat() throws Exception {
		// A qq share answers during the idle right after the send.
		page.send("share_req", "{\"type\":\"qq\",\"text\":\"t\",\"imageurl\":\"http://img.example/x.jpg\",\"url\":\"http://u.example/\",\"title\":\"T\"}");
		JSONObject answer = (JSONObject) page.answer();
		assertTrue(answer.getBoolean("success"));
		assertEquals("分享成功", answer.getString("msg"));

		// Uploads a 60x40 JPEG through Download to get a path the backend serves. The share then
		// fetches it as its image.
		File jpeg = Device.writeJpeg(new File(FileManager.IMAGE_PATH, "share.jpg"), 60, 40);
		String body = Download.getResponseForPostFile("http://app.babyalbum.example/file",
				Collections.singletonMap("md5", "m-share"), jpeg).getResult();
		String imageUrl = new JSONObject(body).getJSONObject("data").getString("path");

		page.send("share_req", "{\"type\":\"weixinsession\",\"text\":\"t\",\"imageurl\":\"" + imageUrl + "\",\"url\":\"http://u.example/\",\"title\":\"T\"}");
		answer = (JSONObject) page.awaitAnswer();
		assertTrue(answer.getBoolean("success"));
		// The image must be in the file cache under the activity key and in the image cache as a
		// 60-wide bitmap.
		assertNotNull(BabyManager.getInstance().getFileCacher(activity, null).find(imageUrl, "activity"));
		assertEquals(60, ImageManager.getInstance().getCacheBitmap(imageUrl).getWidth());
	}

	/** clear_webcache_req: the WebView's cache is cleared with its disk files. */
	@Test
	public void clearWebcacheReqClearsCache() throws Exception {
		page.send("clear_webcache_req", "{}");
		assertTrue(((JSONObject) page.answer()).getBoolean("success"));
		assertTrue(shadowOf(webView).wasClearCacheCalled());
		assertTrue(shadowOf(webView).didClearCacheIncludeDiskFiles());
	}

	/** clean_data_req: everything under the app's folder goes, the folder stays. */
	@Test
	public void cleanDataReqEmptiesRootFolder() throws Exception {
		// Puts one file in a subfolder and one directly in the root, so the clean covers both.
		File image = new File(FileManager.IMAGE_PATH, "old.jpg");
		image.getParentFile().mkdirs();
		assertTrue(image.createNewFile());
		assertTrue(new File(FileManager.ROOT_PATH, "note.txt").createNewFile());
		page.send("clean_data_req", "{}");
		assertTrue(((JSONObject) page.answer()).getBoolean("success"));
		assertTrue(new File(FileManager.ROOT_PATH).isDirectory());
		// The root folder remains but is empty.
		assertEquals(0, new File(FileManager.ROOT_PATH).list().length);
	}

	/** close_webview_req: the page gets success, then the screen blanks and closes. */
	@Test
	public void closeWebviewReqAnswersThenFinishes() throws Exception {
		page.send("close_webview_req", "{}");
		assertTrue(((JSONObject) page.answer()).getBoolean("success"));
		// The WebView's last loaded data is about:blank, and the activity is finishing.
		assertEquals("about:blank", shadowOf(webView).getLastLoadData().data);
		assertTrue(activity.isFinishing());
	}

	/** webview_reload_req: the url is loaded; with a callback the page gets success. */
	@Test
	public void webviewReloadReqLoadsUrl() throws Exception {
		// Queued without a callbackId, the request only loads the url. Sent with one, the page
		// also gets success.
		page.queue(new JSONObject().put("handlerName", "webview_reload_req").put("data", new JSONObject().put("url", "http://app.babyalbum.example/album")));
		assertEquals("http://app.babyalbum.example/album", shadowOf(webView).getLastLoadedUrl());
		page.send("webview_reload_req", "{\"url\":\"http://app.babyalbum.example/album\"}");
		assertTrue(((JSONObject) page.answer()).getBoolean("success"));
	}

	/** uuid_req: the install id. */
	@Test
	public void uuidReqAnswersTheInstallId() throws Exception {
		page.send("uuid_req", "{}");
		JSONObject answer = (JSONObject) page.answer();
		assertTrue(answer.getBoolean("success"));
		// The uuid equals Utils.getId for the activity.
		assertEquals(Utils.getId(activity), answer.getJSONObject("data").getString("uuid"));
	}
}
