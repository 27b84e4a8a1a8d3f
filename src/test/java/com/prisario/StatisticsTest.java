/*
 * Tests that ad clicks and daily jobs reach the backend. Home and elite ad clicks are sent through
 * SomeUtils, and the elite click is checked to carry the stored device address. A DoTodayJob run
 * by the user in DataCenter updates that user's score from the server's answer.
 */
package com.prisario;

import static org.junit.Assert.*;

import backend.BackendServer;

import com.galrania.core.rpc.http.HttpTemplate;
import com.galrania.core.util.json.JsonUtil;
import com.prisario.bean.User;
import com.prisario.domain.DataCenter;
import com.prisario.domain.EnumTodayJobType;
import com.prisario.rpc.user.DoTodayJob;
import com.prisario.util.SomeUtils;

import org.junit.Test;

public class StatisticsTest extends AppTest {

	// Home and elite ad clicks are counted; a job done by a logged-in user adds its score
	@Test
	public void adClicksAreCountedAndTodayJobUpdatesTheScore() throws Exception {
		// The stored mac and ip are what the elite click sends, as the getmac check below shows.
		app.getSharedPreferences("drvice_address", 0).edit().putString("mac", "aa:bb:cc:dd:ee:01")
				.putString("ip", "10.1.1.7").commit();
		SomeUtils.commitHomeAdStatistics("101");
		SomeUtils.commitEliteAdStatistics("201", app);
		// The two calls make two addOne hits and one clickEliteAd hit in all.
		waitUntil("ad clicks", () -> BackendServer.hits("/app-mc/ad/addOne.action") == 2
				&& BackendServer.hits("/app/clickEliteAd") == 1);
		// the elite click names this device
		String mac = (String) new HttpTemplate().exchange("http://www.hotspot.example/aite/getmac").object;
		assertTrue(mac, mac.contains("\"usermac\":\"aa:bb:cc:dd:ee:01\"") && mac.contains("10.1.1.7"));

		final User user = JsonUtil.jsonToObject("{\"id\":1001,\"totalScore\":120}", User.class);
		DataCenter.getInstance().setUser(user);
		new DoTodayJob(EnumTodayJobType.VIEW_NEWS.getType()).execute();
		// The job raises the score from 120 to 135, so it counts 15.
		waitUntil("score", () -> user.getTotalScore() == 135);
		// the server counts a job once a day; the app keeps the server's total
		user.setTotalScore(0);
		new DoTodayJob(EnumTodayJobType.VIEW_NEWS.getType()).execute();
		waitUntil("score again", () -> user.getTotalScore() == 135);
		assertEquals(2, BackendServer.hits("/app-mc/score/save.action"));
	}
}
