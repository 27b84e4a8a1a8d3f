/*
 * Drives PlayAdActivity, the startup ad screen, through each kind of ad. It covers a preloaded
 * clickable image ad, a streamed video ad, two image ads sharing one countdown, the showGDT
 * splash, the no-ads fallback, and the isMain path that verifies and logs the device in first. Ads
 * come either from LoadMainService's preload against the stub backend or straight from homeAds
 * into DataCenter. An image ad only shows once its file is in the files dir, which the preload or
 * cache() provides. The countdown label, the shown image and the next started activity are read
 * through Robolectric shadows.
 */
package com.prisario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import backend.BackendServer;

import com.galrania.core.util.json.JsonUtil;
import com.prisario.activity.MainActivity;
import com.prisario.activity.PlayAdActivity;
import com.prisario.bean.HomeAd;
import com.prisario.domain.DataCenter;
import com.prisario.util.DeviceHelper;
import com.prisario.util.LoadMainService;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVideoView;

public class PlayAdActivityTest extends AppTest {

	private PlayAdActivity play(Intent intent) {
		return Robolectric.buildActivity(PlayAdActivity.class, intent).setup().get();
	}

	private static String time(PlayAdActivity a) {
		TextView tv = a.findViewById(R.id.play_time_chronometer);
		// A hidden countdown reads as an empty string, so "not started yet" can be checked with
		// isEmpty.
		return tv.getVisibility() == View.VISIBLE ? tv.getText().toString() : "";
	}

	private static boolean shown(PlayAdActivity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static String imageFile(PlayAdActivity a) {
		ImageView iv = a.findViewById(R.id.ad_image);
		String path = shadowOf(((BitmapDrawable) iv.getDrawable()).getBitmap()).getCreatedFromPath();
		return new File(path).getName();
	}

	/** Caches an image of the backend's data in the files dir, as LoadMainService does. */
	private void cache(String image) throws Exception {
		Files.copy(new File("stubs/backend/data/images", image).toPath(), app.getFileStreamPath(image).toPath(),
				StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Builds a HomeAd from string fields, as the backend's JSON carries them. In these tests type
	 * 1 is an image and 2 a video, and play time is in seconds. click is true or false, and an
	 * empty link means no detail button.
	 */
	private static HomeAd ad(String id, String path, String type, String time, String click, String linker) {
		HomeAd a = new HomeAd();
		a.setAdId(id);
		a.setPath(path);
		a.setType(type);
		a.setPlayTime(time);
		a.setIsClick(click);
		a.setLinker(linker);
		return a;
	}

	private static void homeAds(HomeAd... ads) {
		// Replaces DataCenter's home ad list with a fresh mutable list of the given ads.
		DataCenter.getInstance().setHomeAds(new ArrayList<HomeAd>(Arrays.asList(ads)));
	}

	// The preloaded image ad counts down, waits for the user; the detail button opens MainActivity with the ad link
	@Test
	public void imageAdCountsDownThenDetailOpensMainWithAdUrl() throws Exception {
		// startCommand runs the preload. The wait needs the ad list, the background flag and a
		// cached image as long as the source, so the copy is complete before the screen opens.
		Robolectric.buildService(LoadMainService.class, new Intent("com.mainload.service")).create().startCommand(0, 1);
		final File file = app.getFileStreamPath("homead.png");
		final long size = new File("stubs/backend/data/images/homead.png").length();
		waitUntil("preload", () -> DataCenter.getInstance().getHomeAds() != null
				&& DataCenter.getInstance().isBackgroundRunning() && file.length() == size);

		PlayAdActivity a = play(new Intent());
		assertEquals("homead.png", imageFile(a));
		// A five-second ad: 1.5 s in, the label reads 4. The enter button only appears once the
		// count has run out, about 5.5 s in.
		assertEquals("5秒", time(a));
		idleFor(1500);
		assertEquals("4秒", time(a));
		assertFalse(shown(a, R.id.enter_bt));
		idleFor(4000);
		assertTrue(shown(a, R.id.enter_bt));
		assertTrue(shown(a, R.id.enter_detail));
		idleFor(3000);
		// A clickable ad does not move on by itself after its count ends; only a button press
		// leaves the screen.
		assertNull("a clickable ad waits", shadowOf(app).peekNextStartedActivity());

		a.findViewById(R.id.enter_detail).performClick();
		MainActivity main = startNext(MainActivity.class);
		assertEquals("http://www.newsportal.example/pages/ad.html", main.getIntent().getStringExtra("ad_url"));
		WebView web = main.findViewById(R.id.web_view);
		waitUntil("ad page after the probe", () -> "http://www.newsportal.example/pages/ad.html"
				.equals(shadowOf(web).getLastLoadedUrl()));
	}

	// A video ad streams from the ad server, counts down from the playback position; enter opens MainActivity without ad_url
	@Test
	public void videoAdCountsDownFromPlaybackPositionAndEnterOpensMain() {
		homeAds(ad("102", "ad.mp4", "2", "15", "true", ""));
		PlayAdActivity a = play(new Intent());
		VideoView video = a.findViewById(R.id.ad_video);
		ShadowVideoView sv = shadowOf(video);
		// The video URL is the ad server's homead path joined with the ad's file name. Nothing
		// counts until onPrepared fires.
		assertEquals("http://www.app-server.example/resource/homead/ad.mp4", sv.getVideoURIString());
		assertEquals("", time(a));
		sv.getOnPreparedListener().onPrepared(null);
		idleFor(200);
		assertEquals("15秒", time(a));
		video.seekTo(4200);
		idleFor(200);
		// The count follows the playback position: 15 s total minus 4.2 s played leaves 10.8 s,
		// shown as 11.
		assertEquals("11秒", time(a));
		sv.getOnCompletionListener().onCompletion(null);
		assertTrue(shown(a, R.id.enter_bt));
		assertFalse("no link, no detail button", shown(a, R.id.enter_detail));
		assertNull(shadowOf(app).peekNextStartedActivity());

		a.findViewById(R.id.enter_bt).performClick();
		waitUntil("main", () -> shadowOf(app).peekNextStartedActivity() != null);
		Intent main = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		// Enter passes an empty ad_url and the ad's id, and sets the background-running flag
		// before MainActivity takes over.
		assertEquals("", main.getStringExtra("ad_url"));
		assertEquals("102", main.getStringExtra("ad_id"));
		assertTrue(DataCenter.getInstance().isBackgroundRunning());
	}

	// Rule: the preload caches every image ad, on each start of the service; image ads share one countdown,
	// each cached image shown in its own slot; a non-clickable ad goes straight on
	@Test
	public void imageAdsSwitchPerSlotAndNonClickableGoesStraightOn() throws Exception {
		// The data copy's homead.json now holds two non-clickable three-second image ads. Two
		// service starts must fetch each image twice, so the preload downloads again on every
		// start.
		Files.write(new File(dataCopy(), "homead.json").toPath(), JsonUtil.objectToJsonStr(Arrays.asList(
				ad("101", "homead.png", "1", "3", "false", ""), ad("103", "elitead1.png", "1", "3", "false", "")))
				.getBytes("UTF-8"));
		ServiceController<LoadMainService> service = Robolectric.buildService(LoadMainService.class,
				new Intent("com.mainload.service")).create();
		service.startCommand(0, 1);
		service.startCommand(0, 2);
		// Images come from a folder per device kind, so the expected path includes
		// DeviceHelper.getDeviceKind.
		String root = "/resource/homead/" + DeviceHelper.getDeviceKind(app) + "/";
		waitUntil("each image ad fetched on both starts", () -> BackendServer.hits(root + "homead.png") == 2
				&& BackendServer.hits(root + "elitead1.png") == 2);
		for (String image : new String[] { "homead.png", "elitead1.png" }) {
			long size = new File("stubs/backend/data/images", image).length();
			waitUntil(image + " cached", () -> app.getFileStreamPath(image).length() == size);
		}
		PlayAdActivity a = play(new Intent());
		// The two 3 s ads add up to one 6 s count. The first image holds while more than 3 s
		// remain, and the second takes over at 3 s.
		assertEquals("6秒", time(a));
		assertEquals("homead.png", imageFile(a));
		idleFor(2500);
		assertEquals("4秒", time(a));
		assertEquals("homead.png", imageFile(a));
		idleFor(1000);
		assertEquals("3秒", time(a));
		assertEquals("elitead1.png", imageFile(a));
		idleFor(2000);
		assertNull(shadowOf(app).peekNextStartedActivity());
		idleFor(1000);
		// Non-clickable: when the count ends, the enter button stays hidden and MainActivity opens
		// by itself with an empty ad_url.
		assertFalse(shown(a, R.id.enter_bt));
		waitUntil("main", () -> shadowOf(app).peekNextStartedActivity() != null);
		assertEquals("", startNext(MainActivity.class).getIntent().getStringExtra("ad_url"));
		assertTrue(DataCenter.getInstance().isBackgroundRunning());
	}

	// A showGDT home ad: splash countdown, then MainActivity
	@Test
	public void gdtSplashCountsDownThenOpensMain() {
		DataCenter.getInstance().setGDT(true);
		PlayAdActivity a = play(new Intent());
		// With showGDT set, the splash container gets one child and counts five seconds.
		// MainActivity starts at the end, with no ad_url, and the ad screen finishes.
		assertEquals(1, ((ViewGroup) a.findViewById(R.id.fl_splash)).getChildCount());
		assertEquals("5秒", time(a));
		idleFor(2500);
		assertEquals("3秒", time(a));
		assertNull(shadowOf(app).peekNextStartedActivity());
		idleFor(2500);
		Intent main = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals("", main.getStringExtra("ad_url"));
		assertTrue(a.isFinishing());
	}

	// No home ads: the ad SDK's splash counts down, then the error tip (no ad data)
	@Test
	public void noHomeAdsShowSplashThenErrorTip() {
		PlayAdActivity a = play(new Intent());
		assertEquals(1, ((ViewGroup) a.findViewById(R.id.fl_splash)).getChildCount());
		assertEquals("5秒", time(a));
		idleFor(5500);
		// With no home ads the splash still counts down. About half a second after the count ends,
		// the error dialog asking for a restart is showing.
		AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(tip.isShowing());
		assertEquals("抱歉！网络访问开小差了，请点击重新启动应用！", shadowOf(tip).getMessage().toString());
	}

	// With isMain, verification and device login come first, then the ad
	@Test
	public void isMainVerifiesAndLogsInBeforeTheAd() throws Exception {
		cache("homead.png");
		homeAds(ad("101", "homead.png", "1", "5", "true", ""));
		PlayAdActivity a = play(new Intent().putExtra("isMain", true));
		waitUntil("device login", () -> !time(a).isEmpty());
		// Verification, auth login and device login are each hit exactly once before the countdown
		// starts, and an sn is stored in the aiter preferences.
		assertEquals(1, BackendServer.hits("/aite/getmac"));
		assertEquals(1, BackendServer.hits("/authserver/appConnect!appLogin.action"));
		assertEquals(1, BackendServer.hits("/app/login.action"));
		assertFalse(app.getSharedPreferences("aiter", 0).getString("sn", "").isEmpty());
		assertEquals("5秒", time(a));

		// a failed login (no network on the way) still plays the ad
		String proxy = System.getProperty("http.proxyHost");
		// Pointing http.proxyHost at an unresolvable host makes the second run's requests fail.
		// The ad still plays, and the login path count stays at one. The finally restores the
		// previous proxy for later tests.
		System.setProperty("http.proxyHost", "offline.invalid");
		try {
			PlayAdActivity offline = play(new Intent().putExtra("isMain", true));
			waitUntil("ad after the failed login", () -> !time(offline).isEmpty());
			assertEquals("5秒", time(offline));
		} finally {
			System.setProperty("http.proxyHost", proxy);
		}
		assertEquals(1, BackendServer.hits("/app/login.action"));
	}
}
