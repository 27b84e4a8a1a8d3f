/*
 * Tests LoadMainService, the preload that fills DataCenter with channels, elite content, flip ads
 * and home ads, and saves their images in the app's files dir. startPreload launches StartActivity
 * and takes the service intent it started. It checks that the intent resolves to LoadMainService
 * and then runs it; other tests build the service directly with the same action. cached counts an
 * image as saved only when its length equals the stub's. Files under dataCopy() hold backend
 * answers that some tests edit.
 */
package com.prisario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import backend.BackendServer;

import com.prisario.activity.StartActivity;
import com.prisario.domain.DataCenter;
import com.prisario.util.LoadMainService;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class LoadMainServiceTest extends AppTest {
	/**
	 * The images the preload must save. homead.png comes first so the showGDT test can skip it by
	 * starting at index 1.
	 */
	private static final String[] IMAGES = { "homead.png", "channel_news.png", "channel_elite.png",
			"channel_game.png", "elitead1.png", "elitead2.png", "item1.png", "item5.png", "item10.png" };

	/** Launches StartActivity and runs the service it starts as Android would resolve it. */
	private void startPreload() {
		Robolectric.buildActivity(StartActivity.class).setup();
		Intent intent = shadowOf(app).getNextStartedService();
		// The intent carries only an action, so resolveService checks that the manifest maps it to
		// LoadMainService.
		assertEquals("com.mainload.service", intent.getAction());
		assertEquals(LoadMainService.class.getName(),
				app.getPackageManager().resolveService(intent, 0).serviceInfo.name);
		Robolectric.buildService(LoadMainService.class, intent).create().startCommand(0, 1);
	}

	private boolean cached(String name) {
		File f = app.getFileStreamPath(name);
		// A missing or empty file has length 0 and fails; a cut-off file fails on the length
		// match.
		return f.length() > 0 && f.length() == new File("stubs/backend/data/images", name).length();
	}

	// Channels, elite content and home ads into DataCenter; their images in the files dir
	@Test
	public void preloadFillsDataCenterAndCachesImages() {
		startPreload();
		DataCenter dc = DataCenter.getInstance();
		waitUntil("preloaded data", () -> dc.getChannelList() != null && dc.getEliteContent() != null
				&& dc.getHomeAds() != null);
		assertEquals(3, dc.getChannelList().size());
		assertEquals(10, dc.getEliteContent().size());
		assertEquals(2, dc.getFlipAd().getAdList().size());
		assertEquals("homead.png", dc.getHomeAds().get(0).getPath());
		// The plain home ad here means the ad SDK is not chosen.
		assertFalse(dc.isGDT());
		for (String name : IMAGES) {
			waitUntil(name + " cached", () -> cached(name));
		}
		assertEquals("V1.0", dc.getCurrentAppVersion());
	}

	// Rules: an elite answer without its ad list is asked for again, and the service goes on
	@Test
	public void eliteAnswerWithoutAdListIsAskedAgain() throws Exception {
		File data = dataCopy();
		File elite = new File(data, "elite.json");
		String whole = new String(Files.readAllBytes(elite.toPath()), "UTF-8");
		// replaceFirst renames the first "adList" key, so the elite answer arrives without its ad
		// list.
		Files.write(elite.toPath(), whole.replaceFirst("\"adList\"", "\"noList\"").getBytes("UTF-8"));
		Robolectric.buildService(LoadMainService.class, new Intent("com.mainload.service")).create().startCommand(0, 1);
		// Two or more hits show the service asked again; the original answer is then restored so a
		// later try can succeed.
		waitUntil("elite asked again", () -> BackendServer.hits("/app/getElite") >= 2);
		Files.write(elite.toPath(), whole.getBytes("UTF-8"));
		waitUntil("elite ad cached", () -> cached("elitead1.png"));
		assertEquals(2, DataCenter.getInstance().getFlipAd().getAdList().size());
	}

	// Rules: an image cut off mid-download is not kept, so the next preload fetches it whole
	@Test
	public void imageCutOffIsFetchedWholeNextTime() throws Exception {
		// a proxy that passes the app's requests to the backend but cuts every image short
		Set<String> cut = ConcurrentHashMap.newKeySet();
		// Port 0 gives the proxy a free port, which is then handed to the app through
		// http.proxyPort.
		HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		proxy.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			String name = path.substring(path.lastIndexOf('/') + 1);
			byte[] body;
			// Image paths get half the file and then an exception, which aborts the exchange so
			// the client sees a body cut short.
			if (path.startsWith("/resource/")) {
				cut.add(name);
				body = Files.readAllBytes(new File("stubs/backend/data/images", name).toPath());
				// Length 0 means a chunked body, so no Content-Length tells the client up front
				// that the body is short.
				ex.sendResponseHeaders(200, 0);
				ex.getResponseBody().write(body, 0, body.length / 2);
				ex.getResponseBody().flush();
				throw new IOException("cut short"); // the server drops the connection mid-body
			} else {
				HttpURLConnection c = (HttpURLConnection) new URL(ex.getRequestURI().toString()
						.replaceFirst("^http://[^/]+", "http://127.0.0.1")).openConnection(Proxy.NO_PROXY);
				body = c.getInputStream().readAllBytes();
				// The content type is copied so the app can still tell JSON answers from bytes.
				ex.getResponseHeaders().set("Content-Type", c.getContentType());
				ex.sendResponseHeaders(c.getResponseCode(), body.length);
				ex.getResponseBody().write(body);
			}
			ex.close();
		});
		proxy.start();
		ServiceController<LoadMainService> service = Robolectric.buildService(LoadMainService.class,
				new Intent("com.mainload.service")).create();
		System.setProperty("http.proxyPort", String.valueOf(proxy.getAddress().getPort()));
		try {
			service.startCommand(0, 1);
			waitUntil("images cut off", () -> cut.containsAll(Arrays.asList(IMAGES)));
		} finally {
			// Reset in finally so later requests no longer go to a stopped proxy.
			System.setProperty("http.proxyPort", "80");
			proxy.stop(0);
		}
		// A second start on the same service, with start id 2, must fetch every image that was cut
		// short whole.
		service.startCommand(0, 2);
		for (String name : IMAGES) {
			waitUntil(name + " cached whole", () -> cached(name));
		}
	}

	// Rules: a showGDT home ad switches to the ad SDK and no home ad is kept or cached
	@Test
	public void showGdtHomeAdSwitchesToAdSdk() throws Exception {
		File data = dataCopy();
		// A single home ad of type showGDT, which should make the preload switch to the ad SDK.
		Files.write(new File(data, "homead.json").toPath(), ("[{\"adId\":\"1\",\"path\":\"homead.png\","
				+ "\"playTime\":\"5\",\"type\":\"showGDT\",\"isClick\":\"false\",\"linker\":\"\"}]")
				.getBytes("UTF-8"));
		startPreload();
		waitUntil("GDT", () -> DataCenter.getInstance().isGDT());
		for (int i = 1; i < IMAGES.length; i++) {
			String name = IMAGES[i];
			waitUntil(name + " cached", () -> cached(name));
		}
		assertNull(DataCenter.getInstance().getHomeAds());
		// One hit: the home ad is asked for once and not fetched again.
		assertEquals(1, BackendServer.hits("/app/ad/getHomeAd"));
		// homead.png must not be saved, because the showGDT ad is not kept.
		assertFalse(app.getFileStreamPath("homead.png").exists());
	}
}
