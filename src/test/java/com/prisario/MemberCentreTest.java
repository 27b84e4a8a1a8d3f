/*
 * Fires every member-centre and service RPC command at the stub backend at once, then checks each
 * answer and that each request reached its path. The commands run asynchronously and each writes
 * one key into the shared got map. got is a ConcurrentHashMap because the callbacks may run off
 * the test thread, and the test waits for all eight keys before asserting. There are two callback
 * styles. success/failure commands expose the envelope's object, while yes/no commands put the raw
 * body bytes in r.object, which the test turns into text. A failure lands as text under the same
 * key, so the assertion on that key shows it.
 */
package com.prisario;

import static org.junit.Assert.*;

import backend.BackendServer;

import com.galrania.core.rpc.Result;
import com.galrania.core.util.json.JsonUtil;
import com.prisario.bean.TodayJob;
import com.prisario.bean.User;
import com.prisario.domain.DataCenter;
import com.prisario.domain.EnumTodayJobType;
import com.prisario.rpc.CheckDerviceCmd;
import com.prisario.rpc.GetRemoteVersion;
import com.prisario.rpc.MonitorAdCmd;
import com.prisario.rpc.user.FeedbackCmd;
import com.prisario.rpc.user.GetActionCmd;
import com.prisario.rpc.user.GetTodayJobCmd;
import com.prisario.rpc.user.GiftDistributeCmd;
import com.prisario.rpc.user.JoinActionCmd;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;

public class MemberCentreTest extends AppTest {
	/**
	 * One key per command. A command that answers twice overwrites its entry rather than adding to
	 * the count.
	 */
	private final Map<String, String> got = new ConcurrentHashMap<String, String>();

	// The member-centre calls answer through the envelope; the others as text
	@Test
	public void memberCentreCallsReachTheServerAndAnswer() throws Exception {
		User user = JsonUtil.jsonToObject("{\"id\":1001,\"email\":\"member1001@mail.example\"}", User.class);
		// The member is installed in DataCenter before any call, and its id also feeds the
		// member-scoped commands.
		DataCenter.getInstance().setUser(user);
		new FeedbackCmd(app, "很好用") {
			public void success(Result r) { got.put("feedback", "" + r.object); }
			public void failure(String m) { got.put("feedback", "failure " + m); }
		}.execute();
		new GetTodayJobCmd(app, user.getId()) {
			public void success(Result r) { got.put("jobs", "" + r.object); }
			public void failure(String m) { got.put("jobs", "failure " + m); }
		}.execute();
		new GetActionCmd("score") {
			public void success(Result r) { got.put("actions", "" + r.object); }
			public void failure(String m) { got.put("actions", "failure " + m); }
		}.execute();
		new JoinActionCmd(user.getId(), 1, 2) {
			public void success(Result r) { got.put("join", "" + r.object); }
			public void failure(String m) { got.put("join", "failure " + m); }
		}.execute();
		new GiftDistributeCmd(1, "张三", "13800138000", "北京") {
			public void success(Result r) { got.put("gift", "" + r.object); }
			public void failure(String m) { got.put("gift", "failure " + m); }
		}.execute();
		new MonitorAdCmd(app, "101") {
			public void yes(Result r) { got.put("monitor", new String((byte[]) r.object)); }
			public void no(Result r) { got.put("monitor", "no " + r.message); }
		}.execute();
		new GetRemoteVersion(app) {
			public void yes(Result r) { got.put("version", new String((byte[]) r.object)); }
			public void no(Result r) { got.put("version", "no " + r.message); }
		}.execute();
		// A mac is saved in the drvice_address preferences before the device check. The expected
		// outcome is the no branch carrying the HTTP 404 status line.
		app.getSharedPreferences("drvice_address", 0).edit().putString("mac", "aa:bb:cc:dd:ee:01").commit();
		new CheckDerviceCmd("http://www.hotspot.example/app/checkDevice") {
			public void yes(Result r) { got.put("device", "yes"); }
			public void no(Result r) { got.put("device", "no " + r.message); }
		}.execute();
		// With eight commands, a callback that never fires keeps the count below eight and the
		// test waiting.
		waitUntil("all answers", () -> got.size() == 8);

		assertEquals("{}", got.get("feedback"));
		assertEquals("{}", got.get("join"));
		assertEquals("{}", got.get("gift"));
		assertEquals("OK", got.get("monitor"));
		assertEquals("1.0", got.get("version"));
		assertEquals("no HTTP 404 Not Found", got.get("device"));
		assertTrue(got.get("actions"), got.get("actions").contains("签到送积分"));
		// The jobs answer is JSON text, parsed back into TodayJob objects. Each of the four must
		// carry the score rule its type maps to in EnumTodayJobType, the member's id and a
		// not-done state.
		List<TodayJob> jobs = JsonUtil.jsonToList(got.get("jobs"), TodayJob.class);
		assertEquals(4, jobs.size());
		for (TodayJob job : jobs) {
			assertEquals(EnumTodayJobType.getByType(job.getType()).getScoreRuleId(), job.getScoreRuleId());
			assertEquals(1001, job.getMemberId());
			assertFalse(job.isDone());
		}
		// Each path must be hit exactly once, so no command sent its request twice.
		for (String path : new String[] { "/app-mc/message/save.action", "/app-mc/ag/addActivityGift.action",
				"/app-mc/ag/giftSent.action", "/ad/monitor.action", "/app/checkDevice" }) {
			assertEquals(path, 1, BackendServer.hits(path));
		}
	}
}
