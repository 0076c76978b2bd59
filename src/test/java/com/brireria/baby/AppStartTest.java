/*
 * A Robolectric start-up test. It starts a local backend, mounts storage and launches the app's
 * launcher activity, then checks four things: the home page load, the local picture server, push
 * binding, and an update prompt that appears before any download.
 */
package com.brireria.baby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import backend.BackendServer;

import com.brireria.baby.baidupush.MyPushMessageReceiver;
import com.brireria.baby.httpserver.MyServer;
import com.brireria.baby.util.FileManager;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	private BackendServer backend;

	/**
	 * This runs after each test, so every test must create and start backend itself before it
	 * ends.
	 */
	@After
	public void tearDown() {
		backend.stop();
	}

	/** The start: launcher loads the home page, the Application serves pictures and binds push, the update check asks first off Wi-Fi. */
	@Test
	public void launcherStartsTheApp() throws Exception {
		backend = new BackendServer();
		backend.start();
		Page.mountStorage();
		Context app = RuntimeEnvironment.getApplication();
		WebActivity activity = Robolectric.buildActivity(WebActivity.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
		Tasks.settle();

		assertEquals("http://app.babyalbum.example/homepage", shadowOf((android.webkit.WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl());
		File picture = Device.writeJpeg(new File(FileManager.IMAGE_PATH, "start.jpg"), 30, 20);
		// The picture is requested by its absolute path appended to MyServer.HOST, so a 200 shows
		// that files under IMAGE_PATH are served locally.
		HttpURLConnection conn = (HttpURLConnection) new URL(MyServer.HOST + picture.getAbsolutePath()).openConnection();
		assertEquals(200, conn.getResponseCode());
		conn.disconnect();
		assertNotNull(MyPushMessageReceiver.baidu_user);
		assertNotNull(MyPushMessageReceiver.channel);

		// The newest alert dialog must be the update prompt, already showing with the new
		// version's description.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("软件升级", shadowOf(dialog).getTitle());
		assertEquals("2.0: faster album upload", ((TextView) dialog.findViewById(R.id.descriptionTV)).getText().toString());
		// No progress dialog may have appeared, since off Wi-Fi the download waits for the user's
		// answer.
		for (Dialog shown : ShadowDialog.getShownDialogs()) {
			assertFalse(shown instanceof android.app.ProgressDialog);
		}
		// No APK file exists yet, which confirms nothing was downloaded before the user agreed.
		assertFalse(new File(FileManager.APK_PATH, "baby.apk").exists());
	}
}
