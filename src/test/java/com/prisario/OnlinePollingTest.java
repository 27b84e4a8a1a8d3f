/*
 * Covers AdTimeControler's two polls and the online check behind them. Leaving MainActivity starts
 * the back poll. A yes from the iflogout check clears the user, shows the disconnect toast and
 * marks the home ad as due to replay. Restarting MainActivity probes portal and internet. It then
 * either shows an interstitial or relaunches PlayAdActivity as the main ad and starts the front
 * poll, which reports time. AdTimeControler is a singleton holding both Timers, so stopTimers
 * clears them after every test to keep timer threads from acting in the next one.
 */
package com.prisario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import backend.BackendServer;

import com.galrania.core.rpc.Result;
import com.prisario.activity.MainActivity;
import com.prisario.activity.PlayAdActivity;
import com.prisario.bean.User;
import com.prisario.domain.AdTimeControler;
import com.prisario.domain.DataCenter;
import com.prisario.rpc.CheckOnlineCmd;
import com.prisario.rpc.DeviceLoginCmd;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.After;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class OnlinePollingTest extends AppTest {

	@After
	public void stopTimers() {
		AdTimeControler.getInstance().clearTwoTimer();
	}

	// Leaving MainActivity starts the back poll, whose YES logs the user out
	@Test
	public void backPollLogsOutTheUser() {
		ActivityController<MainActivity> main = mainActivity();
		DataCenter.getInstance().setUser(new User());
		main.pause();
		// pause starts the back poll, whose answer arrives on a timer thread, so the test waits
		// for the user to be cleared.
		waitUntil("logged out", () -> DataCenter.getInstance().getUser() == null);
		assertTrue(BackendServer.hits("/app/iflogout") >= 1);
		assertEquals("星联网络已经断开，请重新开启应用...", ShadowToast.getTextOfLatestToast());
		// Besides logging out, the yes branch marks the home ad as due to play again.
		assertTrue(AdTimeControler.getInstance().isToPlayAd());
	}

	/**
	 * Reads AdTimeControler's private Timer field by name. A renamed field makes getDeclaredField
	 * throw NoSuchFieldException and fails the test.
	 */
	private static Timer timer(String name) throws Exception {
		Field f = AdTimeControler.class.getDeclaredField(name);
		f.setAccessible(true);
		return (Timer) f.get(AdTimeControler.getInstance());
	}

	/**
	 * A cancelled java.util.Timer rejects schedule with IllegalStateException, so a successful
	 * schedule means the timer still runs. The 60 s delay keeps the empty task from firing during
	 * the test.
	 */
	private static void assertCancelled(Timer timer) {
		try {
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
				}
			}, 60000);
			fail("timer still running");
		} catch (IllegalStateException cancelled) {
		}
	}

	// Rule: starting a poll again replaces its timer, so each poll runs once at a time
	@Test
	public void restartingAPollCancelsItsTimer() throws Exception {
		AdTimeControler polls = AdTimeControler.getInstance();
		polls.startToBack(app);
		Timer back = timer("mBackTimer");
		polls.startToBack(app);
		assertCancelled(back);
		polls.startToFront();
		Timer front = timer("mFrontTimer");
		polls.startToFront();
		assertCancelled(front);
	}

	private void checkOnline() {
		// A one-element array lets the anonymous callback set a flag that the lambda can poll.
		// Either answer ends the wait, and yes still runs the command's own handling through
		// super.yes.
		final boolean[] done = new boolean[1];
		new CheckOnlineCmd(app) {
			@Override
			public void yes(Result result) {
				super.yes(result);
				done[0] = true;
			}

			@Override
			public void no(Result result) {
				done[0] = true;
			}
		}.execute();
		waitUntil("iflogout", () -> done[0]);
	}

	/** Saves the device's mac and logs it in, so that iflogout answers NO for it. */
	private void deviceLogin(String mac) {
		// The mac is stored before DeviceLoginCmd runs, so the stub backend records that mac as
		// logged in.
		app.getSharedPreferences("drvice_address", 0).edit().putString("mac", mac).commit();
		final boolean[] login = new boolean[1];
		new DeviceLoginCmd(app) {
			@Override
			public void yes(Result result) {
				login[0] = true;
			}
		}.execute();
		waitUntil("device login", () -> login[0]);
	}

	// NO (device logged in) keeps the user; YES while the ad replay is already due changes nothing
	@Test
	public void onlineCheckKeepsUserWhenOnlineOrAdAlreadyDue() {
		User user = new User();
		DataCenter.getInstance().setUser(user);
		deviceLogin("aa:bb:cc:dd:ee:01");
		// The device is logged in under this mac, so iflogout answers no: the same user object
		// stays and no ad replay is marked.
		checkOnline();
		assertSame(user, DataCenter.getInstance().getUser());
		assertFalse(AdTimeControler.getInstance().isToPlayAd());

		// A mac that never logged in makes the check answer yes. Because the replay is already
		// due, that yes keeps the user and shows no toast.
		app.getSharedPreferences("drvice_address", 0).edit().putString("mac", "aa:bb:cc:dd:ee:02").commit();
		AdTimeControler.getInstance().setToPlayAd(true);
		checkOnline();
		assertSame(user, DataCenter.getInstance().getUser());
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	private void restart(ActivityController<MainActivity> main) {
		main.pause().stop().restart().resume();
	}

	// Coming back to MainActivity shows the interstitial (portal absent, or internet YES); NO replays the ad
	// and starts the front poll, which reports time
	@Test
	public void restartShowsInterstitialOrReplaysAdWithFrontPoll() throws Exception {
		ActivityController<MainActivity> main = mainActivity();
		restart(main);
		// The restart check runs off the main thread, so the scheduler is idled inside the
		// condition to let its dialog post.
		waitUntil("interstitial (no portal)", () -> {
			idleFor(1000);
			return interstitialShowing();
		});
		ShadowDialog.getLatestDialog().dismiss();

		File data = dataCopy();
		setting(data, "portal", "on");
		restart(main);
		waitUntil("interstitial (internet YES)", () -> {
			idleFor(1000);
			return interstitialShowing();
		});
		ShadowDialog.getLatestDialog().dismiss();
		// Only the second restart, with the portal on, asks the internet probe, and it asks once.
		assertEquals(1, BackendServer.hits("/app/isinternet"));

		setting(data, "isinternet", "NO");
		// Logging the device in makes the back poll answer no, so that poll does not log the user
		// out before the front poll runs.
		deviceLogin("aa:bb:cc:dd:ee:01"); // online: the back poll's answer leaves the front poll running
		restart(main);
		// the restart check's worker thread starts the ad and finishes; running the main looper meanwhile races it
		long end = System.currentTimeMillis() + 10000;
		while (!main.get().isFinishing()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for home ad replay");
			}
			Thread.sleep(5);
		}
		// The replay is PlayAdActivity with isMain true, DataCenter marks a back play, and no
		// interstitial shows. The front poll then reaches time_logout.
		Intent it = shadowOf(app).getNextStartedActivity();
		assertEquals(PlayAdActivity.class.getName(), it.getComponent().getClassName());
		assertTrue(it.getBooleanExtra("isMain", false));
		assertTrue(DataCenter.getInstance().isBackPlay());
		assertFalse(interstitialShowing());
		waitUntil("time_logout", () -> BackendServer.hits("/app/time_logout") >= 1);
	}
}
