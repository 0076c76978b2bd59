/*
 * Exercises VersionManager.getNewVersion against BackendServer, whose release is the file
 * stubs/backend/releases/baby-2.apk. setUp opens a WebActivity and deletes any earlier download at
 * APK_PATH/baby.apk, so each test starts without one. check() runs the version check, settles
 * background work and returns the latest alert dialog, or null if none was created. assertRelease
 * compares the downloaded file byte for byte with the release.
 */
package com.brireria.baby;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import backend.BackendServer;

import com.brireria.baby.util.FileManager;
import com.brireria.baby.view.ProgressDialog;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class VersionManagerTest {

	private BackendServer backend;
	private WebActivity activity;
	private File apk;

	@Before
	public void setUp() throws Exception {
		backend = new BackendServer();
		backend.start();
		Page.mountStorage();
		activity = Robolectric.buildActivity(WebActivity.class,
				new Intent().putExtra(WebActivity.NEWURL, "http://app.babyalbum.example/login")).setup().get();
		apk = new File(FileManager.APK_PATH, "baby.apk");
		apk.delete();
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	private AlertDialog check() throws Exception {
		new VersionManager().getNewVersion(activity);
		Tasks.settle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private void assertRelease() throws Exception {
		assertArrayEquals(Files.readAllBytes(new File("stubs/backend/releases/baby-2.apk").toPath()), Files.readAllBytes(apk.toPath()));
	}

	/** Check → dialog → OK → download with the MB progress dialog → install refused by the signature check. */
	@Test
	public void okDownloadsWithProgressThenRefusesAForeignPackage() throws Exception {
		// No Wi-Fi network is set here, so the check asks first and nothing is downloaded before
		// OK.
		AlertDialog ask = check();
		assertEquals("2.0: faster album upload", ((TextView) ask.findViewById(R.id.descriptionTV)).getText().toString());
		assertFalse(apk.exists());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Tasks.settle();

		// The progress dialog is closed by the time the download ends. Its counter reads
		// downloaded over total in MB with two decimals, such as 1.25MB/3.40MB.
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertFalse(progress.isShowing());
		TextView number = progress.findViewById(Resources.getSystem().getIdentifier("progress_number", "id", "android"));
		assertTrue(number.getText().toString(), number.getText().toString().matches("\\d+\\.\\d\\dMB/\\d+\\.\\d\\dMB"));
		assertRelease();
		// No activity started means no install intent went out.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	/** On Wi-Fi the package downloads quietly, then the install dialog asks; its OK is refused by the signature check. */
	@Test
	public void wifiDownloadsQuietlyThenAsksToInstall() throws Exception {
		// An active Wi-Fi network makes the download start without asking. Only one dialog is ever
		// shown, the install prompt.
		shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		AlertDialog install = check();
		assertRelease();
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		assertTrue(install.isShowing());
		install.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Tasks.settle();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	/** Only a strictly higher version_code updates: the installed 2 equals the release, nothing is shown or fetched. */
	@Test
	public void sameVersionShowsNothing() throws Exception {
		// With the installed versionCode at 2, the same as the release, no dialog is created and
		// the package is not fetched.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionCode = 2;
		assertNull(check());
		assertFalse(apk.exists());
	}
}
