/*
 * Tests MainActivity's CustomWebView: loading web channels, routing links, going back and timed
 * overlays. Before each test the activity is opened and its web view is found. Each page event is
 * fed to the view's WebViewClient by hand, and the history is built with pushEntryToHistory. The
 * connectivity probe, click statistics, started intents, toasts and child overlays are then
 * checked. Those child overlays are a loading view or an error view added to the web view. Private
 * members of MainActivity, the timer and its inner MyTask, are reached by reflection, so the timer
 * task can run at once instead of after the real delay.
 */
package com.prisario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.GridView;
import android.widget.TextView;

import backend.BackendServer;

import com.prisario.activity.GameHelperActivity;
import com.prisario.activity.MainActivity;
import com.prisario.activity.PlayAdActivity;
import com.prisario.activity.VideoPlayerActivity;
import com.prisario.domain.DataCenter;
import com.prisario.util.DownloadService;
import com.prisario.widget.CustomWebView;
import com.prisario.widget.flip.FlipView;

import java.util.TimerTask;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class WebViewTest extends AppTest {
	private static final String NEWS = "http://www.newsportal.example/pages/news.html";
	private MainActivity main;
	private CustomWebView web;

	@Before
	public void openMain() {
		main = mainActivity().get();
		web = main.findViewById(R.id.web_view);
	}

	private WebViewClient client() {
		// The client is read from the shadow each time, so it is always the one the view holds
		// now.
		return shadowOf(web).getWebViewClient();
	}

	private void back() {
		// Back goes through onKeyDown, the same path a back key press would take.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	// A web channel loads after the connectivity probe, the click is counted; overlays follow the page
	@Test
	public void webChannelLoadsWithProbeStatisticsAndOverlays() {
		// Clicking the first channel shows the web view in place of the flip view, with a loading
		// overlay as its only child.
		openNews();
		assertEquals(View.VISIBLE, web.getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.flip_view).getVisibility());
		assertEquals(1, web.getChildCount());
		assertEquals("正在加载...", ((TextView) ((ViewGroup) web.getChildAt(0)).getChildAt(1)).getText().toString());
		// The page loads only after the /app/wrongpage probe, and the channel click is counted at
		// /app/clickurl.
		waitUntil("probe, load and click statistics", () -> BackendServer.hits("/app/wrongpage") >= 1
				&& NEWS.equals(shadowOf(web).getLastLoadedUrl()) && BackendServer.hits("/app/clickurl") >= 1);
		assertEquals(NEWS, shadowOf(web).getLastLoadedUrl());

		View progress = main.findViewById(R.id.progress_bar);
		client().onPageStarted(web, NEWS, null);
		assertEquals(View.VISIBLE, progress.getVisibility());
		// An error adds one error overlay and shows a toast; the next onPageStarted removes it,
		// leaving no children.
		client().onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "failed", NEWS);
		assertEquals(1, web.getChildCount());
		assertEquals("加载页面数据失败,请稍后再试", ShadowToast.getTextOfLatestToast());
		client().onPageStarted(web, NEWS, null);
		assertEquals(0, web.getChildCount());
		client().onPageFinished(web, NEWS);
		assertEquals(View.GONE, progress.getVisibility());

		// no network at all: the error overlay at once, without the probe
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the error overlay and toast appear at once, the probe count stays
		// the same and the last loaded URL stays NEWS, yet the click is still counted.
		shadowOf(cm).setActiveNetworkInfo(null);
		int probes = BackendServer.hits("/app/wrongpage");
		int clicks = BackendServer.hits("/app/clickurl");
		web.load(NEWS + "?id=2");
		assertEquals("当前网络不佳，请检查您的网络配置", ShadowToast.getTextOfLatestToast());
		assertEquals(1, web.getChildCount());
		assertEquals("the page is not loaded under the error", NEWS, shadowOf(web).getLastLoadedUrl());
		waitUntil("click statistics", () -> BackendServer.hits("/app/clickurl") > clicks);
		assertEquals(probes, BackendServer.hits("/app/wrongpage"));
	}

	// Link rules: .mp4 to the player, tel: to the dialer, .apk downloaded, blocked links, portal
	@Test
	public void linkRulesRouteVideoTelApkBlockedAndPortal() {
		// The service is created so that a download it starts can run and show up in
		// DownloadService.download.
		Robolectric.buildService(DownloadService.class).create();
		WebViewClient c = client();
		String video = "http://www.newsportal.example/images/ad.mp4";
		assertTrue(c.shouldOverrideUrlLoading(web, video));
		Intent it = shadowOf(app).getNextStartedActivity();
		assertEquals(VideoPlayerActivity.class.getName(), it.getComponent().getClassName());
		assertEquals(video, it.getDataString());

		assertTrue(c.shouldOverrideUrlLoading(web, "tel:10086"));
		it = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, it.getAction());
		assertEquals("tel:10086", it.getDataString());

		String apk = "http://www.appserver.example/ROOT/app-client.apk";
		assertTrue(c.shouldOverrideUrlLoading(web, apk));
		// The download is keyed by the absolute hashCode of the file name without ".apk", here
		// "app-client".
		assertTrue(DownloadService.download.containsKey(Math.abs("app-client".hashCode())));
		waitUntil("apk downloaded and counted",
				() -> DownloadService.download.isEmpty() && BackendServer.hits("/app/clickurl") >= 1);
		// When the download ends, its entry is removed, the click is counted and an ACTION_VIEW
		// intent starts.
		assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());

		// Blocked links return true and start nothing, while an ordinary page returns false so the
		// web view loads it.
		for (String blocked : new String[] { "ucweb://home", "about:blank", "http://www.baixing.com/p/app.php",
				"http://a.app.qq.com/o/simple.jsp?pkgname=x" }) {
			assertTrue(blocked, c.shouldOverrideUrlLoading(web, blocked));
		}
		assertNull(shadowOf(app).getNextStartedActivity());
		assertFalse(c.shouldOverrideUrlLoading(web, NEWS));

		// portal page: an error while the portal is on, else back to the pages and the home ad again
		String portal = "http://www.newsportal.example/app/portal";
		// With the portal on, a portal link only adds the error overlay.
		DataCenter.getInstance().setPortal(true);
		assertTrue(c.shouldOverrideUrlLoading(web, portal));
		assertEquals(1, web.getChildCount());
		assertNull(shadowOf(app).getNextStartedActivity());
		DataCenter.getInstance().setPortal(false);
		// With the portal off, the portal link starts PlayAdActivity with isMain=true and finishes
		// MainActivity; a third try starts nothing.
		assertTrue(c.shouldOverrideUrlLoading(web, portal));
		it = shadowOf(app).getNextStartedActivity();
		assertEquals(PlayAdActivity.class.getName(), it.getComponent().getClassName());
		assertTrue(it.getBooleanExtra("isMain", false));
		assertTrue(main.isFinishing());
		assertTrue(c.shouldOverrideUrlLoading(web, portal));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	// Back stops at the page a load started from, with or without a trailing slash
	@Test
	public void backStopsAtFirstUrl() {
		// The load of NEWS makes it the first URL, so one back returns to it and a second back
		// hides the web view. That second back leaves goBack called once in all.
		openNews();
		visit(NEWS);
		visit(NEWS + "?id=2");
		assertTrue(web.canGoBack());
		back();
		assertEquals(NEWS, web.getOriginalUrl());
		assertFalse(web.canGoBack());
		back();
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertEquals(View.GONE, web.getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.flip_view).getVisibility());

		String dir = "http://www.newsportal.example/pages/";
		// load sets the first URL to dir; a later history entry equal to it, with or without a
		// trailing slash, leaves canGoBack false.
		web.load(dir);
		visit(dir);
		visit(NEWS);
		visit("http://www.newsportal.example/pages");
		assertFalse(web.canGoBack());
		web.load(NEWS);
		visit(NEWS);
		visit(dir);
		visit(NEWS + "/");
		assertFalse(web.canGoBack());
		// the first finished page (after a redirect) becomes the first URL, later ones do not
		client().onPageFinished(web, dir);
		client().onPageFinished(web, NEWS);
		// After the two finishes, dir is the first URL: visiting NEWS allows back, and returning
		// to dir ends it.
		visit(dir);
		visit(NEWS);
		assertTrue(web.canGoBack());
		visit(dir);
		assertFalse(web.canGoBack());
		// stopTimer is called before waiting, so the timer does not fire while the three clicks
		// are counted.
		main.stopTimer();
		waitUntil("click statistics", () -> BackendServer.hits("/app/clickurl") >= 3);
	}

	private void openNews() {
		((GridView) main.findViewById(R.id.channel_gv)).performItemClick(null, 0, 0);
	}

	private void visit(String url) {
		// pushEntryToHistory adds to the shadow history, which is what canGoBack and
		// getOriginalUrl read in these tests.
		shadowOf(web).pushEntryToHistory(url);
	}

	// The second finished page shows the local test.html overlay; the timer task shows the interstitial
	@Test
	public void loadedPagesShowLocalOverlayThenInterstitial() throws Exception {
		openNews();
		// The first finish leaves the overlay hidden and the second shows test.html. After the
		// cancel click, two more finishes do not show it again.
		client().onPageFinished(web, NEWS);
		View overlay = main.findViewById(R.id.rl_gycm);
		assertEquals(View.GONE, overlay.getVisibility());
		client().onPageFinished(web, NEWS);
		assertEquals(View.VISIBLE, overlay.getVisibility());
		WebView local = main.findViewById(R.id.wv_gycm);
		assertEquals("file:///android_asset/test.html", shadowOf(local).getLastLoadedUrl());
		main.findViewById(R.id.iv_cancel).performClick();
		assertEquals(View.GONE, overlay.getVisibility());
		client().onPageFinished(web, NEWS);
		client().onPageFinished(web, NEWS);
		assertEquals(View.GONE, overlay.getVisibility());

		// the three-minute timer is armed; its task (java.util.Timer, real time) is run here at once
		assertTrue(field("timer") != null);
		timerTask().run();
		waitUntil("interstitial", WebViewTest::interstitialShowing);
		Dialog ad = ShadowDialog.getLatestDialog();
		ad.dismiss();
		// leaving the web view stops the timer: a late task shows nothing
		back();
		assertEquals(View.GONE, web.getVisibility());
		timerTask().run();
		idleFor(1000);
		assertSame(ad, ShadowDialog.getLatestDialog());
		waitUntil("click statistics", () -> BackendServer.hits("/app/clickurl") >= 1);
	}

	private Object field(String name) throws Exception {
		// The lookup reads a private field of MainActivity by name.
		java.lang.reflect.Field f = MainActivity.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(main);
	}

	private TimerTask timerTask() throws Exception {
		// MyTask is an inner class, so its constructor takes the MainActivity instance it belongs
		// to.
		java.lang.reflect.Constructor<?> c = Class.forName(MainActivity.class.getName() + "$MyTask")
				.getDeclaredConstructor(MainActivity.class);
		c.setAccessible(true);
		return (TimerTask) c.newInstance(main);
	}

	// The game:91 item on the second page opens the game helper, whose back button closes it
	@Test
	public void gameLinkOpensGameHelper() {
		FlipView flip = main.findViewById(R.id.flip_view);
		// Selecting index 1 turns to the second page, whose third item is the game helper.
		flip.setSelection(1);
		View item = flip.getChildAt(0).findViewById(R.id.flip_item_3);
		assertEquals("游戏助手", ((TextView) item.findViewById(R.id.text)).getText().toString());
		item.performClick();
		GameHelperActivity game = startNext(GameHelperActivity.class);
		assertEquals("游戏助手", ((TextView) game.findViewById(R.id.title_text_tv)).getText().toString());
		assertEquals(View.VISIBLE, flip.getVisibility());
		// The title's back button finishes GameHelperActivity.
		game.findViewById(R.id.title_back_iv).performClick();
		assertTrue(game.isFinishing());
	}
}
