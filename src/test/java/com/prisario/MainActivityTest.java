/*
 * Exercises MainActivity's home screen under Robolectric. This covers the flip view of elite pages
 * with its self-advancing ad pager and dots, and the web view that items, channels and ads open
 * into. It also covers the sliding channel menu with about-us and key handling, the startup
 * version dialog, and how ad work stops on destroy. main() is the shared entry point. It loads the
 * stub content, starts the activity with an empty ad_url and creates the DownloadService the
 * activity asked for, so that later download clicks reach a live service. Images only show when
 * cache() has put the file in the files dir first.
 */
package com.prisario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import backend.BackendServer;

import com.prisario.activity.GameHelperActivity;
import com.prisario.activity.MainActivity;
import com.prisario.domain.DataCenter;
import com.prisario.util.DownloadService;
import com.prisario.util.SomeUtils;
import com.prisario.widget.ViewPagerPoint;
import com.prisario.widget.flip.FlipView;
import com.prisario.widget.slid.SlidingMenu;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTest {

	/** MainActivity as PlayAdActivity starts it, after its content is loaded; its DownloadService created. */
	private MainActivity main() {
		loadContent();
		MainActivity m = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("ad_url", "")).setup()
				.get();
		// getNextStartedService pops the start request the activity made. Robolectric does not
		// create services by itself, so the test builds DownloadService from that same intent.
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(DownloadService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildService(DownloadService.class, service).create();
		return m;
	}

	/**
	 * Copies an image from the stub backend's data into the app's files dir under the same name.
	 * The screens show cached images from there, and REPLACE_EXISTING lets several tests copy the
	 * same file.
	 */
	private void cache(String image) throws Exception {
		Files.copy(new File("stubs/backend/data/images", image).toPath(), app.getFileStreamPath(image).toPath(),
				StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Reads the file name the ImageView's bitmap was decoded from, via the shadow's recorded path.
	 * A non-bitmap drawable fails the cast, and a bitmap not made from a file gives a null path,
	 * which makes new File throw.
	 */
	private static String bitmapFile(ImageView iv) {
		return new File(shadowOf(((BitmapDrawable) iv.getDrawable()).getBitmap()).getCreatedFromPath()).getName();
	}

	private static boolean shown(MainActivity m, int id) {
		return m.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static String loaded(MainActivity m) {
		return shadowOf((WebView) m.findViewById(R.id.web_view)).getLastLoadedUrl();
	}

	/** The web view loads a page once its connectivity probe has answered. */
	private static void assertLoads(String url, MainActivity m) {
		waitUntil(url, () -> url.equals(loaded(m)));
	}

	/**
	 * A dot counts as selected only when its GradientDrawable is filled white; any other fill
	 * reads as unselected.
	 */
	private static boolean dotSelected(ViewPagerPoint dots, int i) {
		return ((GradientDrawable) dots.getChildAt(i).getBackground()).getColor().getDefaultColor() == Color.WHITE;
	}

	// Elite pages beside the self-advancing ad pager; items open in the web view or the game helper; ads open or download
	@Test
	public void mainScreenShowsElitePagesAndOpensItemsAndAds() throws Exception {
		cache("item1.png");
		MainActivity m = main();
		FlipView flip = m.findViewById(R.id.flip_view);
		// The first flip page holds four items: item 4 exists and item 5 does not.
		View page = flip.getChildAt(0);
		ViewPager pager = page.findViewById(R.id.flip_vp);
		ViewPagerPoint dots = page.findViewById(R.id.flip_vp_point);
		View item1 = page.findViewById(R.id.flip_item_1);
		assertEquals("本地新闻一", ((TextView) item1.findViewById(R.id.text)).getText().toString());
		assertEquals("item1.png", bitmapFile((ImageView) item1.findViewById(R.id.image)));
		assertEquals("本地新闻三", ((TextView) page.findViewById(R.id.flip_item_4).findViewById(R.id.text)).getText().toString());
		assertNull(page.findViewById(R.id.flip_item_5));
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(2, dots.getChildCount());
		assertTrue(dotSelected(dots, 0));
		// After 3100 ms the pager has advanced once, from ad 0 to ad 1, and the dots follow. With
		// only two ads, the next 3000 ms wraps it back to 0, so it cycles instead of stopping at
		// the last ad.
		idleFor(3100);
		assertEquals(1, pager.getCurrentItem());
		assertTrue(dotSelected(dots, 1));
		assertFalse(dotSelected(dots, 0));
		idleFor(3000);
		assertEquals(0, pager.getCurrentItem());

		item1.performClick();
		// Clicking an item hides the flip view and loads that item's page into the web view once
		// the connectivity probe answers.
		assertEquals(View.GONE, flip.getVisibility());
		assertTrue(shown(m, R.id.web_view));
		assertLoads("http://www.newsportal.example/pages/news.html?id=1", m);

		flip.setVisibility(View.VISIBLE);
		// The game helper item sits third on the second page; clicking it must start
		// GameHelperActivity rather than use the web view.
		flip.setSelection(1);
		View game = flip.getChildAt(0).findViewById(R.id.flip_item_3);
		assertEquals("游戏助手", ((TextView) game.findViewById(R.id.text)).getText().toString());
		game.performClick();
		startNext(GameHelperActivity.class);

		((View) pager.getAdapter().instantiateItem(pager, 0)).performClick();
		// The first ad page opens its link in the web view. The second starts an apk download,
		// registered in DownloadService.download under the absolute hashCode of the app name and
		// fetched once from the backend.
		assertLoads("http://www.newsportal.example/pages/ad.html", m);
		((View) pager.getAdapter().instantiateItem(pager, 1)).performClick();
		assertTrue(DownloadService.download.containsKey(Math.abs("app-client".hashCode())));
		waitUntil("apk download", () -> BackendServer.hits("/ROOT/app-client.apk") == 1);

		// from the home ad's detail button: its page shows in the web view; BACK builds the pages in its place
		String ad = "http://www.newsportal.example/pages/ad.html";
		// A non-empty ad_url makes the screen start on the web view with that page. BACK then
		// swaps in the flip view, which by then holds one page.
		MainActivity detail = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("ad_url", ad))
				.setup().get();
		assertTrue(shown(detail, R.id.web_view));
		assertLoads(ad, detail);
		detail.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(shown(detail, R.id.web_view));
		assertTrue(shown(detail, R.id.flip_view));
		assertEquals(1, ((FlipView) detail.findViewById(R.id.flip_view)).getChildCount());
	}

	/** Threads running MainActivity's ten-hour home ad loop. */
	private static long adThreads() {
		// Counts live JVM threads whose stack has a frame in MainActivity's MyThread. Because it
		// sees every thread, callers compare against a baseline rather than zero.
		return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
				.anyMatch(e -> e.getClassName().equals(MainActivity.class.getName() + "$MyThread"))).count();
	}

	// Rules: each resume shows one banner; a closed screen stops its ad pager and its home ad loop
	@Test
	public void resumesKeepOneBannerAndDestroyStopsAdWork() {
		loadContent();
		// Taking the baseline first keeps home ad loops left over from other tests from upsetting
		// the count.
		long before = adThreads();
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
				new Intent().putExtra("ad_url", "")).setup();
		waitUntil("home ad loop", () -> adThreads() == before + 1);
		// Two pause/resume cycles must still leave exactly one child in the banner container, so a
		// resume does not stack a second banner.
		c.pause().resume().pause().resume();
		assertEquals(1, ((ViewGroup) c.get().findViewById(R.id.bannercontainer)).getChildCount());
		ViewPager pager = ((FlipView) c.get().findViewById(R.id.flip_view)).getChildAt(0).findViewById(R.id.flip_vp);
		c.pause().stop().destroy();
		// After destroy, a full pager interval passes with no advance, showing the auto-scroll was
		// stopped; the home ad thread must also end.
		idleFor(3100);
		assertEquals(0, pager.getCurrentItem());
		waitUntil("home ad loop ended", () -> adThreads() == before);
	}

	private static SlidingMenu slidingMenu(View v) {
		// Walks up the parent chain to the enclosing SlidingMenu. If none exists, the walk reaches
		// a null parent and throws a NullPointerException.
		while (!(v instanceof SlidingMenu)) {
			v = (View) v.getParent();
		}
		return (SlidingMenu) v;
	}

	// Channel menu: grid of cached icons and titles, web / elite / game channels, about us, title back, MENU/BACK keys
	@Test
	public void channelMenuOpensChannelsAboutUsAndHandlesKeys() throws Exception {
		cache("channel_news.png");
		MainActivity m = main();
		GridView grid = m.findViewById(R.id.channel_gv);
		SlidingMenu menu = slidingMenu(grid);
		assertFalse(menu.isMenuShowing());
		m.findViewById(R.id.title_left_iv).performClick();
		assertTrue(menu.isMenuShowing());
		assertEquals(3, grid.getAdapter().getCount());
		View news = grid.getAdapter().getView(0, null, grid);
		assertEquals("新闻", ((TextView) news.findViewById(R.id.text)).getText().toString());
		assertEquals("channel_news.png", bitmapFile((ImageView) news.findViewById(R.id.image)));
		assertEquals("游戏", ((TextView) grid.getAdapter().getView(2, null, grid).findViewById(R.id.text)).getText().toString());

		// Position 0 loads the news page into the web view and closes the menu. Position 1 brings
		// back the flip view and hides the web view. Position 2 starts GameHelperActivity.
		grid.performItemClick(null, 0, 0);
		assertLoads("http://www.newsportal.example/pages/news.html", m);
		assertFalse(shown(m, R.id.flip_view));
		assertFalse(menu.isMenuShowing());
		grid.performItemClick(null, 1, 1);
		assertTrue(shown(m, R.id.flip_view));
		assertFalse(shown(m, R.id.web_view));
		grid.performItemClick(null, 2, 2);
		startNext(GameHelperActivity.class);

		menu.showMenu();
		m.findViewById(R.id.about_us_iv).performClick();
		// About us closes the menu and replaces the flip view. The title back button restores the
		// flip view.
		assertFalse(menu.isMenuShowing());
		assertTrue(shown(m, R.id.about_us_layout));
		assertFalse(shown(m, R.id.flip_view));
		// The expected label is built from the installed versionName, so it follows whatever
		// version the package declares.
		String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
		assertEquals("当前版本为V" + version, ((TextView) m.findViewById(R.id.version_tv)).getText().toString());
		m.findViewById(R.id.title_back_iv).performClick();
		assertTrue(shown(m, R.id.flip_view));
		assertFalse(shown(m, R.id.about_us_layout));

		// MENU opens the menu and the first BACK only closes it. The next BACK shows the
		// press-again-to-exit toast and leaves the activity running.
		m.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertTrue(menu.isMenuShowing());
		m.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(menu.isMenuShowing());
		m.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("再按一次退出快读", ShadowToast.getTextOfLatestToast());
		assertFalse(m.isFinishing());
	}

	private AlertDialog versionDialog(File data, String version, String forced) throws Exception {
		// Writes version-message.json into the backend's data copy with the given version and
		// forced flag, then starts a fresh main() so its startup check reads it.
		Files.write(new File(data, "version-message.json").toPath(), ("{\"version\":\"" + version
				+ "\",\"forcedUpdate\":\"" + forced + "\",\"updatedDescription\":\"修复\"}").getBytes("UTF-8"));
		// Clears the recorded dialog so the wait cannot match the dialog left by an earlier call.
		ShadowAlertDialog.reset();
		main();
		waitUntil("version dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(version + "版本更新提示", shadowOf(d).getTitle().toString());
		assertEquals("修复", shadowOf(d).getMessage().toString());
		return d;
	}

	// Forced or optional update dialog for a newer version; update downloads the apk through DownloadService
	@Test
	public void versionCheckOffersForcedOrOptionalUpdateAndDownloads() throws Exception {
		File data = dataCopy();
		// 1.1 is newer than the app's version, so the dialog appears. With forcedUpdate false it
		// offers the later-update button and can be cancelled.
		AlertDialog optional = versionDialog(data, "1.1", "false");
		assertEquals("下次更新", optional.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		assertTrue(shadowOf(optional).isCancelable());

		AlertDialog forced = versionDialog(data, "1.0.1", "true");
		// With forcedUpdate true the negative button is hidden and the dialog cannot be cancelled.
		// No apk request is made until update is clicked, and then exactly one.
		assertEquals(View.GONE, forced.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		assertFalse(shadowOf(forced).isCancelable());
		assertEquals(0, BackendServer.hits("/ROOT/app-client.apk"));
		forced.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil("apk download", () -> BackendServer.hits("/ROOT/app-client.apk") == 1);
	}

	// Rule: hasNewVersion compares the remote version with the current "V…" version
	@Test
	public void hasNewVersionOnlyForNewerVersions() {
		// The starting current version ranks below 1.0.1 and not below 1.0, so 1.1 and 1.0.1
		// report true while 1.0 and 0.9 report false.
		assertTrue(SomeUtils.hasNewVersion("1.1"));
		assertTrue(SomeUtils.hasNewVersion("1.0.1"));
		assertFalse(SomeUtils.hasNewVersion("1.0"));
		assertFalse(SomeUtils.hasNewVersion("0.9"));
		// The leading V of the stored version is not part of the number: with V1.2.7, 1.3 is newer
		// and 1.2 is not.
		DataCenter.getInstance().setCurrentAppVersion("V1.2.7");
		assertTrue(SomeUtils.hasNewVersion("1.3"));
		assertFalse(SomeUtils.hasNewVersion("1.2"));
		DataCenter.getInstance().setCurrentAppVersion("V1.9");
		// Parts compare as numbers: 10 is greater than 9, so 1.10 is newer than 1.9, although a
		// text comparison would rank it lower.
		assertTrue("parts compare as numbers", SomeUtils.hasNewVersion("1.10"));
		DataCenter.getInstance().setCurrentAppVersion(null);
		assertFalse("no current version", SomeUtils.hasNewVersion("1.1"));
	}
}
