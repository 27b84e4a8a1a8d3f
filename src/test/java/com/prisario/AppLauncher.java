/*
 * Drives the app under Robolectric as a whole program. launch reads the tap list and run length,
 * starts the launcher activity, then advances the main looper's clock in 100 ms steps and calls
 * hostStep after each one. hostStep drains the activity and service starts recorded by the shadow
 * application, retires finishing activities, then prints the top screen and tries one pending tap.
 * stack holds the activity controllers with the top last, and its lifecycle calls follow Android's
 * order: the old top pauses, the new activity is set up, then the old one stops. A change in the
 * screen text, which includes the shown dialogs of the top activity, decides when a new PNG is
 * saved.
 */
package com.prisario;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import backend.BackendServer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command (not one of the tests): starts the backend stand-in, launches StartActivity as
 * the launcher would, and from then on plays the host's part only. It creates each activity and
 * service that the app starts, runs the main looper on the clock for -Dseconds, taps the views
 * named by -Dtap (id names, comma separated, "android:button1" for a framework id) as each
 * appears (a pager named there is swiped to its next page), and prints every screen reached;
 * where native graphics runs it saves each screen as a PNG under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	/**
	 * Pending id names in order; only the head is tried, so later taps wait until its view has
	 * been found.
	 */
	private final LinkedList<String> taps = new LinkedList<>();
	/**
	 * The last printed screen; a screen is printed and saved only when it differs from this.
	 */
	private String lastScreen = "";
	private int shots = 0;
	private int toasts = 0;
	/**
	 * Increasing start id passed with each service command.
	 */
	private int startId = 0;
	/**
	 * Cleared after the first failed drawing, so later screens skip the attempt.
	 */
	private boolean drawing = true;

	@Test
	public void launch() throws Exception {
		BackendServer.start();
		// Example: -Dtap=login,,android:button1 gives two entries; blank names from doubled or
		// trailing commas are dropped.
		for (String name : System.getProperty("tap", "").split(",")) {
			if (!name.trim().isEmpty()) {
				taps.add(name.trim());
			}
		}
		// Defaults to 30 seconds when the property is missing.
		long millis = Long.getLong("seconds", 30) * 1000;
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app.getPackageName());
		// Request code -1 marks a start that expects no result.
		startActivity(launcher, -1);
		for (long t = 0; t < millis; t += 100) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			// The real-time pause gives background threads time to post their results between
			// looper steps.
			Thread.sleep(20);
			hostStep();
		}
		System.out.println("[host] " + millis / 1000 + " seconds ran; taps left: " + taps);
	}

	private void hostStep() throws Exception {
		ShadowActivity.IntentForResult next;
		// The queue may hold several starts, and they are handled in the order they were made.
		while ((next = shadowOf(app).getNextStartedActivityForResult()) != null) {
			startActivity(next.intent, next.requestCode);
		}
		Intent service;
		while ((service = shadowOf(app).getNextStartedService()) != null) {
			startService(service);
		}
		// Walks from the top down, so removing an entry does not shift the entries still to be
		// checked.
		for (int i = stack.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> c = stack.get(i);
			if (c.get().isFinishing()) {
				boolean wasTop = i == stack.size() - 1;
				stack.remove(i);
				c.pause().stop().destroy();
				if (wasTop && !stack.isEmpty()) {
					// The activity underneath comes back to the foreground only when it was the
					// top that finished.
					top().restart().resume();
				}
			}
		}
		if (stack.isEmpty()) {
			return;
		}
		// printed and drawn before the tap, so each drawing follows a looper run's layout pass
		printScreen();
		tap();
	}

	private ActivityController<? extends Activity> top() {
		return stack.get(stack.size() - 1);
	}

	private void startActivity(Intent intent, int requestCode) throws Exception {
		ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
		// Intents that resolve to nothing, or to another package, are reported; a caller waiting
		// for a result receives RESULT_CANCELED.
		if (info == null || !app.getPackageName().equals(info.activityInfo.packageName)) {
			System.out.println("[host] outside the app: " + intent);
			if (requestCode >= 0 && !stack.isEmpty()) {
				shadowOf(top().get()).receiveResult(intent, Activity.RESULT_CANCELED, null);
			}
			return;
		}
		Class<? extends Activity> cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
		ActivityController<? extends Activity> previous = stack.isEmpty() ? null : top();
		// For any launch mode other than standard, an existing instance of the class is reused: it
		// is moved to the top with the new intent, or, if it is already the top, paused and given
		// the intent.
		if (info.activityInfo.launchMode != ActivityInfo.LAUNCH_MULTIPLE) {
			for (int i = stack.size() - 1; i >= 0; i--) {
				ActivityController<? extends Activity> c = stack.get(i);
				if (c.get().getClass() == cls && !c.get().isFinishing()) {
					if (c != previous) {
						previous.pause().stop();
						stack.remove(i);
						stack.add(c);
						c.newIntent(intent).restart().resume();
					} else {
						c.pause().newIntent(intent).resume();
					}
					return;
				}
			}
		}
		// The previous activity is paused before the new one is created and stopped after it is
		// shown, and only if it is not finishing, since hostStep retires finishing activities.
		if (previous != null && !previous.get().isFinishing()) {
			previous.pause();
		}
		// Makes the intent explicit by naming the resolved class as its component.
		intent.setClassName(app, cls.getName());
		stack.add(Robolectric.buildActivity(cls, intent).setup());
		if (previous != null && !previous.get().isFinishing()) {
			previous.stop();
		}
	}

	private void startService(Intent intent) throws Exception {
		ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
		if (info == null) {
			System.out.println("[host] no service for " + intent);
			return;
		}
		String name = info.serviceInfo.name;
		ServiceController<? extends Service> c = services.get(name);
		// One controller per service class is created once; each later start only delivers another
		// command.
		if (c == null) {
			c = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
			services.put(name, c);
			System.out.println("[host] service " + name);
		}
		c.withIntent(intent).startCommand(0, ++startId);
	}

	private List<View> windows() {
		List<View> roots = new ArrayList<>();
		roots.add(top().get().getWindow().getDecorView());
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			Context owner = d.getContext();
			// Unwraps context wrappers until an activity or a non-wrapper context remains, to find
			// which activity owns the dialog.
			while (owner instanceof ContextWrapper && !(owner instanceof Activity)) {
				owner = ((ContextWrapper) owner).getBaseContext();
			}
			View root = d.getWindow().getDecorView();
			// Only showing dialogs of the top activity are added, each once, after the activity's
			// decor view.
			if (d.isShowing() && owner == top().get() && !roots.contains(root)) {
				roots.add(root);
			}
		}
		return roots;
	}

	private void tap() throws Exception {
		if (taps.isEmpty()) {
			return;
		}
		String name = taps.peek();
		// A name after "android:" is looked up as a framework id and any other name in the app's
		// R.id; an unknown name throws NoSuchFieldException.
		int id = name.startsWith("android:")
				? android.R.id.class.getField(name.substring(8)).getInt(null)
				: R.id.class.getField(name).getInt(null);
		List<View> roots = windows();
		// Searches the last window first, so a dialog over the activity wins over a view with the
		// same id beneath it.
		for (int i = roots.size() - 1; i >= 0; i--) {
			View v = roots.get(i).findViewById(id);
			// A tap waits for a later step until its view is both shown and enabled.
			if (v != null && v.isShown() && v.isEnabled()) {
				taps.poll();
				// A pager is moved one page forward, without smooth scrolling, instead of being
				// clicked.
				if (v instanceof ViewPager) {
					System.out.println("[host] swipe " + name);
					((ViewPager) v).setCurrentItem(((ViewPager) v).getCurrentItem() + 1, false);
				} else {
					System.out.println("[host] tap " + name);
					v.performClick();
				}
				return;
			}
		}
	}

	private void printScreen() {
		// Reports only toasts newer than the last count, and only the latest text even if several
		// were shown since the last step.
		if (ShadowToast.shownToastCount() > toasts) {
			toasts = ShadowToast.shownToastCount();
			System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
		}
		StringBuilder sb = new StringBuilder(top().get().getClass().getSimpleName());
		List<View> roots = windows();
		for (int i = 0; i < roots.size(); i++) {
			// Example line: MainActivity: "Home" | dialog: "OK".
			sb.append(i == 0 ? ":" : " | dialog:");
			texts(roots.get(i), sb);
		}
		String screen = sb.toString();
		if (!screen.equals(lastScreen)) {
			lastScreen = screen;
			System.out.println("[screen] " + screen);
			savePng(roots);
		}
	}

	private void texts(View v, StringBuilder sb) {
		// only what the drawing shows: views slid or scrolled out of the window are left out
		if (v.getVisibility() != View.VISIBLE || !v.getGlobalVisibleRect(new Rect())) {
			return;
		}
		// A web view is named by its last loaded URL rather than by its contents.
		if (v instanceof WebView) {
			sb.append(" [web ").append(shadowOf((WebView) v).getLastLoadedUrl()).append(']');
		} else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append(" \"").append(((TextView) v).getText()).append('"');
		} else if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				texts(g.getChildAt(i), sb);
			}
		}
	}

	private void savePng(List<View> roots) {
		if (!drawing) {
			return;
		}
		try {
			View root = roots.get(0);
			// The bitmap takes the activity window's size, and the other windows are drawn over
			// it.
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			for (View v : roots) {
				int save = canvas.save();
				// Centres each smaller window over the first, where dialogs normally appear.
				canvas.translate((root.getWidth() - v.getWidth()) / 2f, (root.getHeight() - v.getHeight()) / 2f);
				v.draw(canvas);
				canvas.restoreToCount(save);
			}
			// Files are numbered in the order they are saved, for example 03-MainActivity.png.
			File file = new File("target/screens", String.format("%02d-%s.png", ++shots,
					top().get().getClass().getSimpleName()));
			file.getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(file)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("[host] saved " + file);
		} catch (Throwable e) {
			// Any failure, such as native graphics being unavailable, turns drawing off for the
			// rest of the run.
			drawing = false;
			System.out.println("[host] no PNG: " + e);
		}
	}
}
