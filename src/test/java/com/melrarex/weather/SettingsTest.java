/*
 * Drives the settings screen under Robolectric. Each test opens SettingActivity through open(),
 * taps a preference row with tap(), then polls with waitFor until a toast, dialog, notification or
 * started activity shows the outcome. The update tests follow a positive answer into
 * DownloadService and compare the saved file with the copy under stubs/server-data. Failure paths
 * cover a download path the server lacks, a stopped StandInServer and a missing active network.
 * The about entry is followed into AboutActivity to read its info line.
 */
package com.melrarex.weather;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.widget.ListView;
import android.widget.TextView;

import com.melrarex.weather.fragment.SettingFragment;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StandInServer;

public class SettingsTest extends CityTestBase {
	private final Context app = RuntimeEnvironment.getApplication();

	private SettingFragment open() {
		// Idling the main looper lets work posted during setup run before the fragment is looked
		// up; the result is null if no fragment sits in android.R.id.content.
		SettingActivity a = Robolectric.buildActivity(SettingActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return (SettingFragment) a.getFragmentManager().findFragmentById(android.R.id.content);
	}

	/** Taps the entry in the settings list, as a user does. */
	private static void tap(SettingFragment f, String key) {
		ListView list = (ListView) f.getView().findViewById(android.R.id.list);
		Preference p = f.findPreference(key);
		// Adapter items are compared by identity with the Preference found by key, so the click
		// lands on the row a user would press; the position doubles as the row id.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) == p) {
				list.performItemClick(null, i, i);
				return;
			}
		}
		// A key with no matching row fails the test, with the key as the message.
		throw new AssertionError(key);
	}

	private String str(int id) {
		return app.getString(id);
	}

	@Test
	public void upToDateShowsNoUpdate() throws Exception {
		// With the installed versionCode set to 2, the check is expected to end in the no_update
		// toast rather than an update dialog.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
		tap(open(), "key_check_update");
		waitFor(() -> str(R.string.no_update).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void newerVersionIsDownloadedAndInstalled() throws Exception {
		tap(open(), "key_check_update");
		// ProgressDialog is itself an AlertDialog, so the wait skips the progress dialog shown
		// during the check and stops only at the dialog offering the update.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs the click handler, which should have queued the DownloadService start.
		shadowOf(Looper.getMainLooper()).idle();
		Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(DownloadService.class.getName(), start.getComponent().getClassName());
		// The service is built from the captured intent and started by hand, because a started
		// service does not run on its own here.
		Robolectric.buildService(DownloadService.class, start).create().startCommand(0, 1);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Success and failure both post under the id R.string.download_completed, so the same
		// lookup waits for either; the text tells them apart.
		waitFor(() -> shadowOf(nm).getNotification(R.string.download_completed) != null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(str(R.string.download_completed), shadowOf(nm).getNotification(R.string.download_completed).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		File apk = new File(Environment.getExternalStorageDirectory(), "Weather/Weather.apk");
		// The saved file must match the file under stubs/server-data byte for byte.
		assertArrayEquals(Files.readAllBytes(new File("stubs/server-data/weather.apk").toPath()), Files.readAllBytes(apk.toPath()));
		// After the download, an ACTION_VIEW intent with the package-archive type must point at
		// the saved file's path.
		Intent install = nextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(apk.getAbsolutePath(), install.getData().getPath());
	}

	@Test
	public void failedDownloadShowsUpdateError() throws Exception {
		// The download intent is built directly, skipping the dialog, with a path the server has
		// no file for.
		Intent start = new Intent(DownloadService.ACTION_UPDATE_DOWNLOAD).putExtra(DownloadService.DOWNLOAD_PATH,
				"http://update.example:8080/SoftwareUpdateServer/weather/download/missing.apk");
		Robolectric.buildService(DownloadService.class, start).create().startCommand(0, 1);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(() -> shadowOf(nm).getNotification(R.string.download_completed) != null);
		assertEquals(str(R.string.update_error), shadowOf(nm).getNotification(R.string.download_completed)
				.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// A failed download starts no install activity.
		assertEquals(null, nextStartedActivity());
	}

	@Test
	public void serverErrorAndNoNetwork() throws Exception {
		SettingFragment f = open();
		// With the server stopped the check shows update_error; the finally restarts it so later
		// tests still find it, even if the wait fails.
		StandInServer.stop();
		try {
			tap(f, "key_check_update");
			waitFor(() -> str(R.string.update_error).equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			StandInServer.start();
		}
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network gives the network_not_available toast synchronously, so it is
		// asserted without waitFor.
		shadowOf(cm).setActiveNetworkInfo(null);
		tap(f, "key_check_update");
		assertEquals(str(R.string.network_not_available), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aboutShowsNameAndVersion() throws Exception {
		tap(open(), "key_about");
		// The about tap only starts an intent; building AboutActivity from that intent renders the
		// info text.
		Intent about = nextStartedActivity();
		TextView info = (TextView) Robolectric.buildActivity(AboutActivity.class, about).setup().get()
				.findViewById(R.id.about_app_info);
		// The expected text is the app name followed by "_V1.0".
		assertEquals(str(R.string.app_name) + "_V1.0", info.getText().toString());
	}
}
