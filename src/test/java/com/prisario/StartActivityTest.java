/*
 * Robolectric tests follow StartActivity from launch until it starts PlayAdActivity, checking each
 * step by the hit counts of the local BackendServer. The launch keeps its state in two
 * SharedPreferences files and in the DataCenter singleton. The "aiter" file holds the first-run
 * flag, the installed-version flags and the device sn. The "drvice_address" file holds the mac,
 * the ip and the portal check result. The helpers below build the activity, swap the active
 * network, click dialog buttons and consume started intents, so each check sees only what its own
 * launch asked for. Waiting and clock control come from AppTest.
 */
package com.prisario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;

import backend.BackendServer;

import com.galrania.core.rpc.Result;
import com.prisario.activity.PlayAdActivity;
import com.prisario.activity.StartActivity;
import com.prisario.domain.DataCenter;
import com.prisario.rpc.GetEliteCmd;
import com.prisario.widget.CustomAlertDialog;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

public class StartActivityTest extends AppTest {

	/**
	 * Each name maps to one private preferences file, and the activity under test reads and writes
	 * the same files.
	 */
	private SharedPreferences prefs(String name) {
		return app.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/**
	 * commit writes synchronously, so the flag is stored before the next launch reads it and the
	 * guide pager is skipped.
	 */
	private void notFirstRun() {
		prefs("aiter").edit().putBoolean("is_first", false).commit();
	}

	/**
	 * setup runs create, start, postCreate, resume and visible in that order, so network checks,
	 * dialogs and loads made during startup have already run when this returns.
	 */
	private StartActivity launch() {
		return Robolectric.buildActivity(StartActivity.class).setup().get();
	}

	/** Runs the looper until the app has asked for PlayAdActivity, and answers that intent. */
	private Intent waitForPlayAd() {
		// peek leaves the intent queued, so the wait does not use it up.
		waitUntil("PlayAdActivity", () -> shadowOf(app).peekNextStartedActivity() != null);
		// getNextStartedActivity removes the intent from the queue, so a second launch in the same
		// test is checked against its own start only.
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(PlayAdActivity.class.getName(), next.getComponent().getClassName());
		return next;
	}

	private static long alertDialogs() {
		// Only AlertDialog instances are counted, so other kinds of shown dialog do not change the
		// number.
		return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog).count();
	}

	private static void click(Dialog dialog, int id) {
		// idleFor(0) runs what the click posted to the looper, so its effects can be asserted at
		// once.
		dialog.findViewById(id).performClick();
		idleFor(0);
	}

	private void setNetwork(NetworkInfo info) {
		// A null NetworkInfo means there is no active network, which the activity treats as
		// offline.
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(info);
	}

	// No network -> dialog -> Wi-Fi settings for a result -> back with network -> goes on
	@Test
	public void noNetworkOpensWifiSettingsAndGoesOnWhenBack() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The default network is kept so that it can be restored before the settings result comes
		// back.
		NetworkInfo up = cm.getActiveNetworkInfo();
		setNetwork(null);
		StartActivity start = launch();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof CustomAlertDialog && dialog.isShowing());
		assertEquals("当前网络不可用，进行网络设置?", ((CustomAlertDialog) dialog).getMessageText());
		assertNull("nothing starts while offline", shadowOf(app).getNextStartedService());

		// The confirm button opens Wi-Fi settings for a result, which the asserts below check: the
		// settings action with request code 100.
		click(dialog, R.id.sure_tv);
		ShadowActivity.IntentForResult settings = shadowOf(start).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_WIFI_SETTINGS, settings.intent.getAction());
		assertEquals(100, settings.requestCode);

		// The network is restored before the result is delivered. The result code is
		// RESULT_CANCELED, yet the launch still goes on, so only the network state on return
		// decides.
		setNetwork(up);
		shadowOf(start).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals("com.mainload.service", service.getAction());
		assertFalse(start.isFinishing());
	}

	// Rules: coming back still offline asks again; cancel finishes
	@Test
	public void stillOfflineAsksAgainAndCancelFinishes() {
		// Here the network stays null for the whole test, so the return from settings finds the
		// device still offline.
		setNetwork(null);
		StartActivity start = launch();
		Dialog first = ShadowDialog.getLatestDialog();
		click(first, R.id.sure_tv);
		ShadowActivity.IntentForResult settings = shadowOf(start).getNextStartedActivityForResult();
		shadowOf(start).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
		Dialog again = ShadowDialog.getLatestDialog();
		// A new dialog instance is shown, not the first one shown again, and no service starts
		// meanwhile.
		assertTrue(again != first && again instanceof CustomAlertDialog && again.isShowing());
		assertNull(shadowOf(app).getNextStartedService());

		// Cancel finishes the activity without opening settings again.
		click(again, R.id.cancel_tv);
		assertTrue(start.isFinishing());
		assertNull(shadowOf(start).getNextStartedActivityForResult());
	}

	// Guide pager on the first run; enter on the last page only; later runs skip it
	@Test
	public void firstRunGuideEntersFromLastPageOnly() {
		// is_first is not set, so it reads as its default true and the guide pager shows.
		StartActivity start = launch();
		// idleFor(2000) lets two seconds of looper work run, so delayed startup steps take place
		// before the views are read.
		idleFor(2000);
		View guide = start.findViewById(R.id.in_guide);
		ViewPager pager = (ViewPager) start.findViewById(R.id.flipping_pages);
		View enter = start.findViewById(R.id.enter_bt);
		assertEquals(View.VISIBLE, guide.getVisibility());
		// With three pages, only index 2 shows the enter button: moving to it shows the button and
		// moving back hides it again.
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(View.GONE, enter.getVisibility());
		pager.setCurrentItem(1);
		assertEquals(View.GONE, enter.getVisibility());
		pager.setCurrentItem(2);
		assertEquals(View.VISIBLE, enter.getVisibility());
		pager.setCurrentItem(1);
		assertEquals(View.GONE, enter.getVisibility());
		// Paging alone leaves the first-run flag set; only the enter click below clears it.
		assertTrue(prefs("aiter").getBoolean("is_first", true));

		pager.setCurrentItem(2);
		// The click stores is_first as false, hides the guide and goes on to PlayAdActivity.
		enter.performClick();
		assertFalse(prefs("aiter").getBoolean("is_first", true));
		assertEquals(View.GONE, guide.getVisibility());
		waitForPlayAd();

		// The second launch reads the stored flag, so the guide stays hidden and it goes straight
		// on.
		StartActivity later = launch();
		idleFor(2000);
		assertEquals(View.GONE, later.findViewById(R.id.in_guide).getVisibility());
		waitForPlayAd();
	}

	// MAC/IP saved, install statistics once per version, portal check result saved
	@Test
	public void launchSavesDeviceAddressAndSendsInstallOncePerVersion() throws Exception {
		// An older version's flag is stored in advance. The launch sees V1.0 as new, sends the
		// install statistics and stores app_installed_V1.0.
		prefs("aiter").edit().putBoolean("app_installed_V0.9", true).commit();
		ActivityController<StartActivity> c = Robolectric.buildActivity(StartActivity.class);
		// The WifiInfo is put on the WifiManager of c.get() before c.setup(), because the launch
		// reads the address while it starts.
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setMacAddress("AA:BB:CC:DD:EE:0F");
		shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.200"));
		shadowOf((WifiManager) c.get().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		c.setup();

		SharedPreferences address = prefs("drvice_address");
		// The MAC is stored lower-cased: "AA:BB:CC:DD:EE:0F" becomes "aa:bb:cc:dd:ee:0f".
		assertEquals("aa:bb:cc:dd:ee:0f", address.getString("mac", null));
		assertEquals("192.168.1.200", address.getString("ip", null));
		waitUntil("install statistics", () -> BackendServer.hits("/app/install") == 1);
		// In this setup the portal check answers 404, so no hz_version is stored.
		waitUntil("portal check", () -> "404".equals(address.getString("conn_hz_status", null)));
		assertNull(address.getString("hz_version", null));
		assertEquals("V1.0", DataCenter.getInstance().getCurrentAppVersion());
		assertTrue(prefs("aiter").getBoolean("app_installed_V1.0", false));

		// on mobile data an older system gives no MAC: the launch goes on with it empty
		ActivityController<StartActivity> noMac = Robolectric.buildActivity(StartActivity.class);
		// A second launch starts here, with a null MAC and the V1.0 flag from the first launch
		// already stored.
		WifiInfo none = ShadowWifiInfo.newInstance();
		shadowOf(none).setMacAddress(null);
		shadowOf((WifiManager) noMac.get().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(none);
		noMac.setup();
		// A null MAC is stored as an empty string rather than left out.
		assertEquals("", address.getString("mac", null));
		// Two /version.html hits mean the second launch has made its portal check too.
		waitUntil("second portal check", () -> BackendServer.hits("/version.html") == 2);
		// The sleep and idle give a late install request time to arrive, so the count of 1 proves
		// none was sent.
		Thread.sleep(300);
		idleFor(0);
		assertEquals("sent once for this version", 1, BackendServer.hits("/app/install"));
	}

	// Channels + elite loaded, then device login saves sn and PlayAdActivity starts
	@Test
	public void startLoadsContentThenDeviceLoginStartsPlayAd() {
		notFirstRun();
		StartActivity start = launch();
		idleFor(2000);
		Intent next = waitForPlayAd();
		// The intent to PlayAdActivity carries reboot=true, and StartActivity finishes itself.
		assertTrue(next.getBooleanExtra("reboot", false));
		assertTrue(start.isFinishing());
		assertEquals(3, DataCenter.getInstance().getChannelList().size());
		assertEquals(10, DataCenter.getInstance().getEliteContent().size());
		assertEquals(1, BackendServer.hits("/app/login.action"));
		String sn = prefs("aiter").getString("sn", "");
		// The sn is "SN", then 12 upper-case hex digits, then 4 decimal digits, for example
		// "SNAABBCCDDEE0F1234" matches.
		assertTrue(sn, sn.matches("SN[0-9A-F]{12}\\d{4}"));
	}

	// Rules: content already in DataCenter is not fetched again; a failed login asks to retry
	@Test
	public void loadedContentGoesStraightToLoginAndFailedLoginShowsRetryDialog() {
		notFirstRun();
		// loadContent fills DataCenter in advance, and reset then zeroes the hit counts, so the
		// zero asserts below count only this launch.
		loadContent();
		BackendServer.reset();
		launch();
		String proxy = System.getProperty("http.proxyHost");
		// With the proxy host unresolvable, HTTP requests from the app fail until the finally
		// block sets the old value back.
		System.setProperty("http.proxyHost", "offline.invalid");
		try {
			idleFor(2000);
			waitUntil("retry dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		} finally {
			System.setProperty("http.proxyHost", proxy);
		}
		// With content already loaded, neither channels nor elite are asked for.
		assertEquals(0, BackendServer.hits("/app/channel/getChannelList"));
		assertEquals(0, BackendServer.hits("/app/getElite"));
		assertEquals("网络不稳定,请重试!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// A failed login starts nothing and stores no sn.
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals("", prefs("aiter").getString("sn", ""));

		// the network is back: the retry logs in and goes on
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitForPlayAd();
		assertEquals(1, BackendServer.hits("/app/login.action"));
		assertFalse(prefs("aiter").getString("sn", "").isEmpty());
	}

	// Rules: with the ad SDK's home ad (GDT) the elite content alone lets the launch go on
	@Test
	public void gdtGoesOnWithEliteContentAlone() {
		notFirstRun();
		// With setGDT(true), elite content alone is enough; channels are never loaded before this
		// launch.
		DataCenter.getInstance().setGDT(true);
		// A one-element array lets the anonymous class set a flag that the lambda below can read.
		final boolean[] elite = new boolean[1];
		// Running GetEliteCmd directly puts only elite content into DataCenter before the launch.
		new GetEliteCmd() {
			@Override
			public void yes(Result result) {
				super.yes(result);
				elite[0] = true;
			}
		}.execute();
		waitUntil("elite content", () -> elite[0]);
		launch();
		idleFor(2000);
		waitForPlayAd();
	}

	// Rules: both content loads failing show the retry tip once, and no login is tried
	@Test
	public void contentFailureShowsRetryTipOnce() throws Exception {
		// Deleting both data files makes both loads fail, as the asserts below show.
		File data = dataCopy();
		new File(data, "channels.json").delete();
		new File(data, "elite.json").delete();
		notFirstRun();
		launch();
		idleFor(2000);
		// Both requests and at least one dialog must have come. The sleep and idle that follow
		// give a second dialog time to appear, so the count of 1 shows the tip is shown only once.
		waitUntil("both loads answered", () -> BackendServer.hits("/app/channel/getChannelList") == 1
				&& BackendServer.hits("/app/getElite") == 1 && alertDialogs() > 0);
		Thread.sleep(300);
		idleFor(0);
		assertEquals(1, alertDialogs());
		assertEquals(0, BackendServer.hits("/app/login.action"));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	// Portal answered -> getmac + appLogin -> "no" shows the registration page ->
	// its goto.html link goes on to device login
	@Test
	public void unregisteredDeviceSeesPortalRegistrationThenGoesOn() throws Exception {
		// setting turns the portal on for this test's data, so the portal check answers 200 with
		// hz_version "1.0".
		setting(dataCopy(), "portal", "on");
		notFirstRun();
		StartActivity start = launch();
		SharedPreferences address = prefs("drvice_address");
		waitUntil("portal check", () -> "200".equals(address.getString("conn_hz_status", null)));
		assertEquals("1.0", address.getString("hz_version", "").trim());
		idleFor(2000);
		WebView web = (WebView) start.findViewById(R.id.wv_ver);
		waitUntil("registration page", () -> web.getVisibility() == View.VISIBLE);
		assertEquals("http://www.portal.example/aite/appregister", shadowOf(web).getLastLoadedUrl());
		assertEquals(1, BackendServer.hits("/aite/getmac"));
		assertEquals(1, BackendServer.hits("/authserver/appConnect!appLogin.action"));
		assertEquals(0, BackendServer.hits("/app/login.action"));
		// The login and the start of PlayAdActivity wait on the registration page, so neither has
		// happened yet.
		assertNull(shadowOf(app).peekNextStartedActivity());

		// The goto.html link is taken over by the page's client, which returns true and then goes
		// on to the device login.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://goto.html"));
		waitForPlayAd();
		assertEquals(1, BackendServer.hits("/app/login.action"));
	}

	// Rules: a failed getmac still asks appLogin, with an empty mac, which shows the registration page
	@Test
	public void failedGetmacStillAsksWithoutMac() throws Exception {
		setting(dataCopy(), "portal", "on");
		notFirstRun();
		// Content is loaded in advance, so only the portal requests run while the proxy is broken.
		loadContent();
		StartActivity start = launch();
		SharedPreferences address = prefs("drvice_address");
		waitUntil("portal check", () -> "200".equals(address.getString("conn_hz_status", null)));
		WebView web = (WebView) start.findViewById(R.id.wv_ver);
		String proxy = System.getProperty("http.proxyHost");
		System.setProperty("http.proxyHost", "offline.invalid"); // getmac fails; appLogin goes by the hosts file
		try {
			idleFor(2000);
			waitUntil("registration page", () -> web.getVisibility() == View.VISIBLE);
		} finally {
			System.setProperty("http.proxyHost", proxy);
		}
		// getmac never reached the server, yet appLogin was still asked once.
		assertEquals(0, BackendServer.hits("/aite/getmac"));
		assertEquals(1, BackendServer.hits("/authserver/appConnect!appLogin.action"));
	}

	// Rules: a registered device ("ok") logs in at once with its phone, no page shown
	@Test
	public void registeredDeviceLogsInWithItsPhone() throws Exception {
		setting(dataCopy(), "portal", "on");
		notFirstRun();
		StartActivity start = launch();
		SharedPreferences address = prefs("drvice_address");
		waitUntil("portal check", () -> "200".equals(address.getString("conn_hz_status", null)));
		// Once the install hit arrives, the launch's startup requests are under way. The POST
		// below runs before the looper is advanced, so the device is registered when appLogin is
		// answered.
		waitUntil("install statistics", () -> BackendServer.hits("/app/install") == 1);
		// what the registration page's form posts for this device
		HttpURLConnection post = (HttpURLConnection) new URL("http://www.portal.example/aite/appregister")
				.openConnection();
		post.setRequestMethod("POST");
		post.setDoOutput(true);
		try (OutputStream out = post.getOutputStream()) {
			// The posted mac is the one the launch stored, so the registration matches this
			// device.
			out.write(("mac=" + address.getString("mac", "") + "&phone=13800000000").getBytes("UTF-8"));
		}
		assertEquals(200, post.getResponseCode());
		post.disconnect();

		idleFor(2000);
		waitForPlayAd();
		// The "ok" answer stores the phone in DataCenter, leaves the web view hidden and stores an
		// sn.
		assertEquals("13800000000", DataCenter.getInstance().getPhone());
		assertEquals(View.GONE, start.findViewById(R.id.wv_ver).getVisibility());
		assertNotNull(prefs("aiter").getString("sn", null));
	}
}
