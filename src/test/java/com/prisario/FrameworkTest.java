/*
 * Pins down three parts of the command framework. SimpleBaseCommand routes go()'s outcome to yes
 * or no. HttpTemplate picks an answer type for exchange, postForForm and download. BaseCmd reads a
 * response envelope into success or failure. Every callback appends a line to the one calls list,
 * tagged " OFF MAIN" when it runs away from the main looper, so the assertions check both the
 * order of calls and the thread they ran on. Each run waits for its own lines before the next
 * starts, which keeps list positions fixed.
 */
package com.prisario;

import static org.junit.Assert.*;

import android.os.Looper;

import com.galrania.core.rpc.Result;
import com.galrania.core.rpc.command.SimpleBaseCommand;
import com.galrania.core.rpc.http.HttpTemplate;
import com.galrania.core.rpc.http.client.cache.CacheKey;
import com.galrania.core.rpc.http.client.cache.HttpCacheDAO;
import com.galrania.core.rpc.http.client.cache.HttpCacheItem;
import com.prisario.rpc.base.BaseCmd;
import com.prisario.rpc.user.GetTodayJobCmd;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

/** Rules of the command framework, HttpTemplate and BaseCmd's envelope. */
public class FrameworkTest extends AppTest {
	/**
	 * A CopyOnWriteArrayList, so lines appended by callbacks on other threads are seen by the test
	 * thread's reads.
	 */
	private final List<String> calls = new CopyOnWriteArrayList<String>();

	/** Runs go() as given and records which of yes/no ran, with what, on which thread. */
	private void run(final Result answer, final RuntimeException failure) {
		new SimpleBaseCommand() {
			@Override
			public Result go() {
				// The failure is thrown before publishProgress, so a failing run records no update
				// line.
				if (failure != null)
					throw failure;
				// Reaches update as planSize 10 and curSize 4, recorded as "update 4/10".
				publishProgress(10, 4);
				return answer;
			}

			@Override
			protected void update(long planSize, long curSize) {
				calls.add("update " + curSize + "/" + planSize + main());
			}

			@Override
			public void yes(Result r) {
				calls.add("yes " + r.object + main());
			}

			@Override
			public void no(Result r) {
				calls.add("no " + (r == null ? "null" : r.message) + main());
			}
		}.execute();
		int before = calls.size();
		// A normal run adds two lines (update, then yes or no) and a failing run only one, hence
		// the extra 1 or 0 in the target size.
		waitUntil("yes or no", () -> calls.size() > before + (failure == null ? 1 : 0));
	}

	private static String main() {
		// Returns "" on the main looper, so a callback on any other thread makes the recorded line
		// differ from the expected text.
		return Looper.myLooper() == Looper.getMainLooper() ? "" : " OFF MAIN";
	}

	// Rule: yes only with a result and its object; no for null, no object, exception
	@Test
	public void simpleBaseCommandChoosesYesOrNoOnTheMainThread() {
		Result ok = new Result();
		ok.object = "body";
		run(ok, null);
		Result empty = new Result();
		empty.message = "HTTP 404";
		run(empty, null);
		// A null Result goes to no with a null argument, recorded as "no null".
		run(null, null);
		// The exception reaches no as a Result whose message is the exception's toString.
		run(null, new IllegalStateException("boom"));
		// Worked: positions 0 and 1 come from the ok run, 2 and 3 from the 404 run, 4 and 5 from
		// the null run, and 6 from the throwing run, which adds no update line; 7 in all. The
		// update lines at 2 and 4 are not asserted.
		assertEquals("update 4/10", calls.get(0));
		assertEquals("yes body", calls.get(1));
		assertEquals("no HTTP 404", calls.get(3));
		assertEquals("no null", calls.get(5));
		assertEquals("no java.lang.IllegalStateException: boom", calls.get(6));
		assertEquals(7, calls.size());
	}

	// Rule: JSON answers are Strings, others bytes; failures have no object
	@Test
	public void httpTemplateAnswersStringForJsonBytesOtherwiseAndNullOnFailure() throws Exception {
		HttpTemplate http = new HttpTemplate();
		Object json = http.exchange("http://www.hotspot.example/app/channel/getChannelList").object;
		assertTrue(json instanceof String && ((String) json).contains("精选"));
		Object text = http.exchange("http://www.hotspot.example/app/AppVersion").object;
		// This answer is not JSON, so its body comes back as raw bytes rather than a String.
		assertArrayEquals("1.0".getBytes("UTF-8"), (byte[]) text);
		Object posted = http.postForForm("http://203.0.113.10:28080/app-mc/score/todayJob.action",
				Collections.singletonMap("memberId", "1001")).object;
		assertTrue(posted instanceof String && ((String) posted).contains("\"code\":\"OK\""));
		// An HTTP 404 gives no object, and the message carries the status.
		Result missing = http.exchange("http://www.hotspot.example/no/such/page");
		assertNull(missing.object);
		assertTrue(missing.message, missing.message.contains("404"));

		String url = "http://www.images.example/resource/eliteimg/item2.png";
		final long[] progress = new long[2];
		// download reports progress through the given command's update and returns the saved
		// file's path as its object.
		Result saved = http.download(url, new SimpleBaseCommand() {
			@Override
			protected void update(long planSize, long curSize) {
				progress[0] = planSize;
				progress[1] = curSize;
			}
		});
		File data = new File("stubs/backend/data/images/item2.png");
		assertArrayEquals(Files.readAllBytes(data.toPath()), Files.readAllBytes(new File((String) saved.object).toPath()));
		// The saved file is indexed in the HTTP cache under the URL's path, and a finished
		// download is not marked temporary.
		HttpCacheItem item = HttpCacheDAO.getInstance().getFileIndexItem(CacheKey.getCacheKey("/resource/eliteimg/item2.png"));
		assertEquals(saved.object, item.getPath());
		assertFalse(item.isTemp());
		// Progress arrives on another thread, so the test waits for the final curSize before
		// checking that planSize equals the file length.
		waitUntil("progress", () -> progress[1] == data.length());
		assertEquals(data.length(), progress[0]);
		// A missing image gives a Result with no object.
		assertNull(http.download("http://www.images.example/images/none.png", new SimpleBaseCommand()).object);
	}

	/** A BaseCmd that asks the given url and records its success or failure. */
	private BaseCmd envelope(final String url) {
		// Each run appends one line; the success line joins object and message with a space.
		return new BaseCmd() {
			@Override
			public Result go() {
				return new HttpTemplate().exchange(url);
			}

			@Override
			public void success(Result result) {
				calls.add("success " + result.object + " " + result.message);
			}

			@Override
			public void failure(String message) {
				calls.add("failure " + message);
			}
		};
	}

	// Rule: OK gives success with the body, ERROR failure with the message,
	// a body that is no envelope failure(""), an HTTP failure failure(why)
	@Test
	public void baseCmdReadsTheEnvelope() {
		// Member 9999 makes the backend answer with an ERROR envelope, whose message reaches
		// failure.
		new GetTodayJobCmd(app, 9999) {
			@Override
			public void failure(String message) {
				calls.add("failure " + message);
			}
		}.execute();
		waitUntil("ERROR", () -> calls.size() == 1);
		assertEquals("failure no such member", calls.get(0));
		envelope("http://203.0.113.10:28080/app-mc/activity/view.action").execute();
		waitUntil("OK", () -> calls.size() == 2);
		// The expected text ends in "] ", with nothing after the space, so an OK envelope's
		// success message is empty.
		assertTrue(calls.get(1), calls.get(1).matches("success \\[\\{\"id\":1,.*\\] "));
		// A body that is no envelope gives failure with an empty message, recorded as "failure ".
		envelope("http://www.hotspot.example/app/wrongpage").execute();
		waitUntil("not an envelope", () -> calls.size() == 3);
		assertEquals("failure ", calls.get(2));
		envelope("http://203.0.113.10:28080/app-mc/none").execute();
		waitUntil("404", () -> calls.size() == 4);
		assertTrue(calls.get(3), calls.get(3).startsWith("failure HTTP 404"));
	}
}
