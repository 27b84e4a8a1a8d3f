/*
 * Checks small helpers one rule at a time. SomeUtils is tested for feedback HTML, a multipart
 * post, time formatting and going home. CommonUtil is tested for phone, mail, substring and
 * file-name checks. The rest covers TimeUtil durations, DeviceHelper's adaptive URLs and device
 * kind, ChannelAdResp's flags and EnumTodayJobType lookups. Most cases are tables of input against
 * expected output. The multipart post is sent to a local HTTP server, and its answer comes back
 * through a main-looper Handler, so the test waits for it.
 */
package com.prisario;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.galrania.core.util.CommonUtil;
import com.galrania.core.util.TimeUtil;
import com.galrania.core.util.json.JsonUtil;
import com.prisario.bean.FeedbackMessage;
import com.prisario.domain.EnumTodayJobType;
import com.prisario.rpc.resp.ChannelAdResp;
import com.prisario.util.DeviceHelper;
import com.prisario.util.SomeUtils;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class HelpersTest extends AppTest {

	// Helpers (play history: VideoPlayerActivityTest; version check: MainActivityTest): feedback HTML, multipart post, times, home
	@Test
	public void helpersDoTheirJobs() throws Exception {
		FeedbackMessage m = new FeedbackMessage();
		m.setMemberMessage("<b>慢</b>");
		m.setReplyMessage("已修复 & 更新");
		// Both messages are HTML-escaped, and the null entry is skipped, so one container is
		// written.
		String html = SomeUtils.convertMessages(Arrays.asList(m, null));
		assertTrue(html, html.contains("问题：&lt;b&gt;慢&lt;/b&gt;</div>") && html.contains("答案：已修复 &amp; 更新"));
		// Splitting on the class attribute gives one more piece than there are matches, so length
		// - 1 counts the containers.
		assertEquals(1, html.split("class=\"container\"").length - 1);
		// A list holding only null gives null rather than an empty page.
		assertNull(SomeUtils.convertMessages(Arrays.asList((FeedbackMessage) null)));

		// the multipart post sends its fields as UTF-8 and the file, and hands the answer on
		File image = new File(app.getFilesDir(), "shot.png");
		Files.write(image.toPath(), new byte[] { 1, 2, 3 });
		final byte[][] received = new byte[1][];
		// Port 0 lets the system pick a free port, read back later through getAddress().getPort().
		HttpServer receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		receiver.createContext("/", ex -> {
			received[0] = ex.getRequestBody().readAllBytes();
			// The declared length 2 matches the two bytes of "OK" written next.
			ex.sendResponseHeaders(200, 2);
			ex.getResponseBody().write("OK".getBytes());
			ex.close();
		});
		receiver.start();
		final Object[] answer = new Object[1];
		// doPost hands the server's answer to the given Handler as msg.obj, which the lambda
		// stores for the wait below.
		SomeUtils.doPost("http://127.0.0.1:" + receiver.getAddress().getPort() + "/app-mc/message/save.action",
				java.util.Collections.singletonMap("memberMessage", "反馈内容 abc"), image,
				new Handler(Looper.getMainLooper(), msg -> { answer[0] = msg.obj; return true; }));
		waitUntil("post answer", () -> answer[0] != null);
		receiver.stop(0);
		assertEquals("OK", answer[0]);
		// The body is decoded as UTF-8, so finding the Chinese field value also shows the field
		// was sent in that encoding.
		String body = new String(received[0], "UTF-8");
		assertTrue(body, body.contains("name=\"memberMessage\"") && body.contains("反馈内容 abc")
				&& body.contains("filename=\"shot.png\""));

		// Calendar months count from 0, so the month argument 1 comes out as 02 in the formatted
		// text.
		long t = new GregorianCalendar(2024, 1, 29, 13, 5, 9).getTimeInMillis();
		assertEquals("2024-02-29 13:05", SomeUtils.timeFormat(t, TimeUtil.STYLE_NO_SECOND));
		assertEquals("2024-02-29 13:05:09", TimeUtil.timeFormat(t));
		// A time on the current day is written with a "today" prefix instead of its date.
		assertTrue(TimeUtil.timeFormat(System.currentTimeMillis()).startsWith("今天"));

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SomeUtils.goHome(activity);
		Intent home = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_MAIN, home.getAction());
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
	}

	// Rules: phone, mail, substring and file-name checks
	@Test
	public void commonUtilChecks() {
		// Worked: 11 digits starting 138 or 159 pass; a 154 prefix, 10 digits, a country code,
		// spaces and null all fail.
		assertTrue(CommonUtil.isMobile("13800138000"));
		assertTrue(CommonUtil.isMobile("15912345678"));
		for (String bad : new String[] { "15412345678", "1380013800", "+8613800138000", "138 0013 8000", null })
			assertFalse(bad, CommonUtil.isMobile(bad));
		assertTrue(CommonUtil.isEmail("member.1001@mail.com"));
		assertFalse(CommonUtil.isEmail("member@mail"));
		assertFalse(CommonUtil.isEmail("mail me@mail.com"));
		// Returns the text between the first opening mark and the closing mark. Without a closing
		// mark it returns the rest of the string, and without an opening mark it returns "". A
		// closing mark that comes before the opening one gives the whole input back.
		assertEquals("b", CommonUtil.subString("a[b]c", "[", "]"));
		assertEquals("bc", CommonUtil.subString("a[bc", "[", "]"));
		assertEquals("", CommonUtil.subString("abc", "[", "]"));
		assertEquals("a]b[c", CommonUtil.subString("a]b[c", "[", "]"));
		// Only the last extension is taken, with its dot, in lower case; a name with no dot gives
		// "".
		assertEquals(".gz", CommonUtil.getFileExt("a.tar.GZ"));
		assertEquals("", CommonUtil.getFileExt("README"));
		assertEquals("v.mp4", CommonUtil.getFileName("/sdcard/movies/v.mp4"));
		// A path ending in a slash has no file name and gives "".
		assertEquals("", CommonUtil.getFileName("/sdcard/movies/"));
	}

	// Rules: durations as "05", "00:45", "1:05", "1:02:05" or in Chinese units
	@Test
	public void covert2TimeWritesDurations() {
		// Worked: 65000 ms is 1 min 5 s, giving "1:05". 3605000 ms is 1 h 0 min 5 s, giving
		// "1:00:05" in plain form, while the Chinese form drops the zero minutes. Note that 5000
		// gives "05" but 45000 gives "00:45".
		int[] ms = { 5000, 45000, 65000, 600000, 3725000, 3605000 };
		String[] plain = { "05", "00:45", "1:05", "10:00", "1:02:05", "1:00:05" };
		String[] zh = { "05秒", "45秒", "1分05秒", "10分00秒", "1时02分05秒", "1时05秒" };
		for (int i = 0; i < ms.length; i++) {
			assertEquals(plain[i], TimeUtil.covert2Time(ms[i], false));
			assertEquals(zh[i], TimeUtil.covert2Time(ms[i], true));
		}
	}

	// Rules: adaptive URLs and the device kind from the screen width
	@Test
	public void adaptiveUrlAndDeviceKind() {
		// From a "[@@]"-separated pair, the URL marked "[@phone]" is returned. A plain URL passes
		// unchanged, and null gives "".
		assertEquals("http://www.newsportal.example/pages/news.html", DeviceHelper.getAdaptiveUrl(
				"http://www.newsportal.example/pages/news-pad.html[@@]http://www.newsportal.example/pages/news.html[@phone]"));
		assertEquals("http://a.example/Page.html", DeviceHelper.getAdaptiveUrl("http://a.example/Page.html"));
		assertEquals("", DeviceHelper.getAdaptiveUrl(null));
		// Worked bounds: up to 600dp is android480, 601 to 799 is android720, and 800 is
		// android800.
		String[][] kinds = { { "480", "android480" }, { "600", "android480" }, { "601", "android720" },
				{ "799", "android720" }, { "800", "android800" } };
		for (String[] k : kinds) {
			// Each row changes the emulated screen width before asking for the device kind.
			RuntimeEnvironment.setQualifiers("w" + k[0] + "dp-h1000dp-mdpi");
			assertEquals(k[0], k[1], DeviceHelper.getDeviceKind(app));
		}
	}

	// Rule: a channel ad's play and close flags follow the server's "true"
	@Test
	public void channelAdFlagsReadTrue() {
		// "TRUE" in capitals also counts, so the flag test ignores case.
		ChannelAdResp ad = JsonUtil.jsonToObject("{\"allowedPlay\":\"true\",\"allowedClosed\":\"TRUE\"}", ChannelAdResp.class);
		assertTrue(ad.isAllowedPlay());
		assertTrue(ad.isAllowedClosed());
		assertFalse(JsonUtil.jsonToObject("{\"allowedPlay\":\"false\"}", ChannelAdResp.class).isAllowedPlay());
	}

	// Rules: today-job lookups by rule id and type
	@Test
	public void todayJobTypeLookups() {
		assertEquals(EnumTodayJobType.VIEW_NEWS, EnumTodayJobType.getById(5));
		// An unknown id, like a null type, falls back to UNKOWN, spelled as the constant is.
		assertEquals(EnumTodayJobType.UNKOWN, EnumTodayJobType.getById(99));
		assertEquals(EnumTodayJobType.VIEW_VIDEO, EnumTodayJobType.getByType("VIEWVIDEO"));
		assertEquals(EnumTodayJobType.UNKOWN, EnumTodayJobType.getByType(null));
		assertTrue(EnumTodayJobType.SHARE.equals(EnumTodayJobType.getByType("share")));
		// equals with a null argument returns false instead of throwing.
		assertFalse(EnumTodayJobType.SHARE.equals((EnumTodayJobType) null));
		assertEquals(4, EnumTodayJobType.getUnDoneJob().size());
	}
}
