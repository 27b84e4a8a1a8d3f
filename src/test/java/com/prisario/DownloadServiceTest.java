/*
 * Drives DownloadService under Robolectric and reads back what the user would see: the
 * notification posted under a given id, the latest toast and the activity started at the end. The
 * tests call the static downNewFile with an id and then watch the static download map. An id stays
 * in that map while its download runs and leaves it when the download ends, whether it succeeded
 * or failed. That map is the shared state every wait and assertion here turns on.
 */
package com.prisario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.prisario.util.DownloadService;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

public class DownloadServiceTest extends AppTest {
	private static final String APK = "http://www.newsportal.example/ROOT/app-client.apk";
	private ShadowNotificationManager nm;

	@Before
	public void createService() {
		// Only create() runs, so no start command is sent; the tests then call downNewFile
		// statically against this created service.
		Robolectric.buildService(DownloadService.class).create();
		// The shadow exposes notifications by id, so the helpers below can read what the service
		// posted.
		nm = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/**
	 * Returns null when no notification with that id is posted, so a test can check one is gone; a
	 * present notification with no title gives the text "null".
	 */
	private String title(int id) {
		Notification n = nm.getNotification(id);
		return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
	}

	/**
	 * Unlike title, this expects the notification to exist and throws NullPointerException if it
	 * doesn't.
	 */
	private String text(int id) {
		return String.valueOf(nm.getNotification(id).extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	// A download shows notification progress, refuses a repeat, then asks to install the apk
	@Test
	public void downloadNotifiesProgressThenInstalls() throws Exception {
		DownloadService.downNewFile(APK, 351, "新版本", "");
		assertEquals("新版本", title(351));
		assertEquals("0%", text(351));
		// The same id 351 asked again while its download runs is refused with a toast; no second
		// download starts.
		DownloadService.downNewFile(APK, 351, "新版本", "");
		assertEquals("正在下载中，请稍后...", ShadowToast.getTextOfLatestToast());

		// one main-looper task at a time: the progress message comes before the done message
		long end = System.currentTimeMillis() + 10000;
		// The containsKey check fails the test if the download ended before its progress title was
		// ever seen, and the 10-second deadline bounds the loop.
		while (!"新版本正在下载".equals(title(351))) {
			assertTrue("finished without progress", DownloadService.download.containsKey(351));
			assertTrue("no progress", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).runOneTask();
			// The short sleep gives the download thread time to post its next message before the
			// next task runs.
			Thread.sleep(5);
		}
		assertEquals("100%", text(351));

		// Once the id leaves the map, the notification must be cancelled and an install intent
		// started.
		waitUntil("download done", () -> !DownloadService.download.containsKey(351));
		assertNull(nm.getNotification(351));
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The apk is saved under the name passed as the third argument, and its size must equal
		// the backend stub's.
		File apk = new File(install.getData().getPath());
		assertEquals("新版本", apk.getName());
		assertEquals(new File("stubs/backend/data/app-client.apk").length(), apk.length());
	}

	// A failed download toasts, installs nothing and frees its id for a retry
	@Test
	public void failedDownloadToastsAndAllowsRetry() {
		DownloadService.downNewFile("http://www.newsportal.example/ROOT/missing.apk", 7, "missing.apk", "");
		waitUntil("failure", () -> !DownloadService.download.containsKey(7));
		assertEquals("下载失败", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedActivity());
		DownloadService.downNewFile(APK, 7, "app-client.apk", "");
		waitUntil("retry done", () -> !DownloadService.download.containsKey(7));
		assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
	}
}
