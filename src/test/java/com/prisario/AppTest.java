/*
 * Shared setup and helpers for the app's tests. resetApp starts the local backend, resets it to
 * the default data directory, clears the ad timers and nulls the static instance field of each app
 * singleton, so the next getInstance builds a new one; it then installs the application and the
 * app version again. The helpers drive the main looper with waitUntil and idleFor, load content
 * through the app's own commands, create activities the way the app requested them, and let a test
 * edit a private copy of the backend data.
 */
package com.prisario;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import backend.BackendServer;

import com.galrania.core.ApplicationContext;
import com.galrania.core.ResourceManager;
import com.galrania.core.rpc.Result;
import com.galrania.core.rpc.http.client.cache.HttpCacheDAO;
import com.galrania.core.services.location.BaduLocationProvider;
import com.prisario.activity.MainActivity;
import com.prisario.core.ImageManager;
import com.prisario.db.VideoHistoryDBDao;
import com.prisario.domain.AdTimeControler;
import com.prisario.domain.DataCenter;
import com.prisario.rpc.GetChannelCmd;
import com.prisario.rpc.GetEliteCmd;
import com.prisario.util.DownloadService;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Base of the tests: each starts from a fresh app state (the app's singletons live in statics,
 * which Robolectric keeps between tests) against the backend stand-in with its default data.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void resetApp() throws Exception {
		BackendServer.start();
		BackendServer.reset();
		BackendServer.setDataDir(new File("stubs/backend/data"));
		// Runs on the instance the previous test left, before its field is nulled below.
		AdTimeControler.getInstance().clearTwoTimer();
		for (Class<?> c : new Class<?>[] { DataCenter.class, AdTimeControler.class, ImageManager.class,
				VideoHistoryDBDao.class, BaduLocationProvider.class, ApplicationContext.class,
				ResourceManager.class, HttpCacheDAO.class }) {
			// Each listed class must declare a static field named instance, or getDeclaredField
			// throws and every test fails in setup.
			Field f = c.getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		}
		// Download state lives in a static collection and is emptied the same way.
		DownloadService.download.clear();
		// Runs after the reset, so it reaches a newly built ApplicationContext.
		ApplicationContext.getInstance().setApplication(app);
		DataCenter.getInstance().setCurrentAppVersion("V1.0");
	}

	/** Runs the main looper until the condition holds, while background threads work. */
	protected static void waitUntil(String what, BooleanSupplier condition) {
		// Gives up after 10 seconds of real time with an AssertionError that names what was
		// awaited.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			// idle runs only what is already due, without moving the looper's clock; the sleep
			// lets worker threads post their results.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Moves the main looper's clock on, running what falls due. */
	protected static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Loads channels and elite content into DataCenter through the app's own commands. */
	protected static void loadContent() {
		// One flag per command; the array lets the anonymous subclasses set them.
		final boolean[] done = new boolean[2];
		new GetChannelCmd() {
			@Override
			public void yes(Result result) {
				// The app's own handling runs first, so DataCenter already holds the content when
				// the flag is set.
				super.yes(result);
				done[0] = true;
			}
		}.execute();
		new GetEliteCmd() {
			@Override
			public void yes(Result result) {
				super.yes(result);
				done[1] = true;
			}
		}.execute();
		waitUntil("content", () -> done[0] && done[1]);
	}

	/** The next activity the app started: asserts its class and creates it as Android would. */
	protected <T extends Activity> T startNext(Class<T> cls) {
		// Takes the oldest recorded start, so calls must follow the order in which the app started
		// activities.
		Intent intent = shadowOf(app).getNextStartedActivity();
		if (intent == null || intent.getComponent() == null
				|| !cls.getName().equals(intent.getComponent().getClassName())) {
			throw new AssertionError("expected " + cls.getSimpleName() + " to start, got " + intent);
		}
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** A copy of the backend data that the test may change; the backend serves it. */
	protected static File dataCopy() throws IOException {
		Path from = new File("stubs/backend/data").toPath();
		Path to = Files.createTempDirectory("backend-data");
		try (Stream<Path> files = Files.walk(from)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				// The relative path is resolved as a string to join it to the temporary directory;
				// the walk lists each directory before its files, so the directory exists before
				// files are copied into it.
				Path target = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(target);
				} else {
					Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		// Points the backend at the copy, so edits to the copy reach the served responses.
		BackendServer.setDataDir(to.toFile());
		return to.toFile();
	}

	/** Sets one line of settings.properties in a data copy. */
	protected static void setting(File data, String key, String value) throws IOException {
		Path p = new File(data, "settings.properties").toPath();
		// Multiline mode anchors at each line, so every line that begins with key= is replaced; a
		// key with no line leaves the file unchanged.
		String s = new String(Files.readAllBytes(p), "UTF-8").replaceAll("(?m)^" + key + "=.*$",
				key + "=" + value);
		Files.write(p, s.getBytes("UTF-8"));
	}

	/** MainActivity as the home ad opens it (no ad URL), with the content loaded first. */
	protected ActivityController<MainActivity> mainActivity() {
		loadContent();
		// loadContent runs before the activity is created, so it starts with the data in place.
		return Robolectric.buildActivity(MainActivity.class,
				new Intent(app, MainActivity.class).putExtra("ad_url", "")).setup();
	}

	/** The ad SDK stand-in's interstitial (a plain Dialog) is showing. */
	protected static boolean interstitialShowing() {
		Dialog d = ShadowDialog.getLatestDialog();
		// The exact class check leaves out the app's own Dialog subclasses.
		return d != null && d.getClass() == Dialog.class && d.isShowing();
	}
}
