/*
 * Starts the backend server, launches WebActivity from the package's launch intent, and waits with
 * Tasks.settle for the startup background tasks and the main looper. It then prints what came up:
 * the url the WebView loaded, a picture fetched back from the app's own picture server, the push
 * ids, and any update dialog. The backend is stopped in finally, even when a step throws.
 */
package com.brireria.baby;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.webkit.WebView;
import android.widget.TextView;

import backend.BackendServer;

import com.brireria.baby.baidupush.MyPushMessageReceiver;
import com.brireria.baby.httpserver.MyServer;
import com.brireria.baby.util.FileManager;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The README's start command (mvn -q test -Dtest=StartApp): starts the app and prints what came up. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		BackendServer backend = new BackendServer();
		backend.start();
		try {
			Page.mountStorage();
			Context app = RuntimeEnvironment.getApplication();
			// The launch intent comes from the package manager, so the activity starts as it would
			// from a launcher.
			Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			WebActivity activity = Robolectric.buildActivity(WebActivity.class, launch).setup().get();
			Tasks.settle();

			WebView webView = activity.findViewById(R.id.webview);
			System.out.println("WebView loaded:   " + shadowOf(webView).getLastLoadedUrl());

			// Writes a 1500x1000 JPEG under IMAGE_PATH and requests it at MyServer.HOST plus its
			// absolute path, the form the app uses to serve local files. The body is decoded only
			// on a 200 response.
			File picture = Device.writeJpeg(new File(FileManager.IMAGE_PATH, "start.jpg"), 1500, 1000);
			HttpURLConnection conn = (HttpURLConnection) new URL(MyServer.HOST + picture.getAbsolutePath()).openConnection();
			Bitmap served = conn.getResponseCode() == 200 ? BitmapFactory.decodeStream(conn.getInputStream()) : null;
			System.out.println("Picture server:   " + conn.getURL() + " -> " + conn.getResponseCode() + " " + conn.getContentType()
					+ (served == null ? "" : ", JPEG " + served.getWidth() + "x" + served.getHeight()));
			conn.disconnect();

			System.out.println("Push ids:         baidu_user=" + MyPushMessageReceiver.baidu_user + " channel=" + MyPushMessageReceiver.channel);

			// A dialog counts only if one was created and is still showing. Otherwise the line
			// reads none.
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			if (dialog == null || !dialog.isShowing()) {
				System.out.println("Update dialog:    none");
			} else {
				TextView description = dialog.findViewById(R.id.descriptionTV);
				System.out.println("Update dialog:    " + shadowOf(dialog).getTitle() + " - " + description.getText());
			}
		} finally {
			backend.stop();
		}
	}
}
