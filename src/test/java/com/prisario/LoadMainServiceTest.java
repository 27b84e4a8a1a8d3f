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

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoadMainServiceTest extends AppTest {
	private static final String[] IMAGES = { "homead.png", "channel_news.png", "channel_elite.png",
			"channel_game.png", "elitead1.png", "elitead2.png", "item1.png", "item5.png", "item10.png" };

	/** Launches StartActivity and runs the service it starts as Android would resolve it. */
	private void startPreload() {
		Robolectric.buildActivity(StartActivity.class).setup();
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals("com.mainload.service", intent.getAction());
		assertEquals(LoadMainService.class.getName(),
				app.getPackageManager().resolveService(intent, 0).serviceInfo.name);
		Robolectric.buildService(LoadMainService.class, intent).create().startCommand(0, 1);
	}

	private boolean cached(String name) {
		File f = app.getFileStreamPath(name);
		return f.length() > 0 && f.length() == new File("stubs/backend/data/images", name).length();
	}

	// Job 4: channels, elite content and home ads into DataCenter; their images in the files dir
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
		assertFalse(dc.isGDT());
		for (String name : IMAGES) {
			waitUntil(name + " cached", () -> cached(name));
		}
		assertEquals("V1.0", dc.getCurrentAppVersion());
	}

	// Job 4 rules: a showGDT home ad switches to the ad SDK and no home ad is kept or cached
	@Test
	public void showGdtHomeAdSwitchesToAdSdk() throws Exception {
		File data = dataCopy();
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
		assertEquals(1, BackendServer.hits("/app/ad/getHomeAd"));
		assertFalse(app.getFileStreamPath("homead.png").exists());
	}
}
