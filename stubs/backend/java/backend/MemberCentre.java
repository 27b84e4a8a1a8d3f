// A stand-in for the app's member centre (/app-mc/...), written for this project as part of the
// backend stand-in: phone codes, verified members, scores and the envelope calls. Members come
// from members.properties, job scores from settings.properties; the rest lives in memory.
package backend;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

class MemberCentre {
	private static final Random random = new Random();
	private static final Map<String, String> codes = new ConcurrentHashMap<String, String>(); // code -> phone
	private static final Map<String, Member> verified = new ConcurrentHashMap<String, Member>(); // phone -> member
	private static final Map<Long, Member> members = new ConcurrentHashMap<Long, Member>();
	private static final Set<String> jobsDone = ConcurrentHashMap.newKeySet(); // memberId/type/day
	private static final Map<String, AtomicInteger> adClicks = new ConcurrentHashMap<String, AtomicInteger>();
	private static final AtomicInteger newMembers = new AtomicInteger();

	static class Member {
		long id;
		String email;
		String portrait;
		int totalScore;

		String toJson() {
			return "{\"id\":" + id + ",\"email\":" + BackendServer.q(email) + ",\"portrait\":"
					+ BackendServer.q(portrait) + ",\"totalScore\":" + totalScore + "}";
		}
	}

	static String pendingCode(String phone) {
		for (Map.Entry<String, String> e : codes.entrySet()) {
			if (e.getValue().equals(phone)) {
				return e.getKey();
			}
		}
		return null;
	}

	static void reset() {
		codes.clear();
		verified.clear();
		members.clear();
		jobsDone.clear();
		adClicks.clear();
		newMembers.set(0);
	}

	static void handle(HttpExchange ex, String path, Map<String, String> p) throws IOException {
		String last = path.substring(path.lastIndexOf('/') + 1);
		if (path.startsWith("/app-mc/mb/sendCode/")) {
			codes.values().remove(last);
			String code = String.format("%06d", random.nextInt(1000000));
			codes.put(code, last);
			System.out.println("[backend] verification code for " + last + ": " + code);
			BackendServer.text(ex, "ok");
		} else if (path.equals("/app-mc/mb/verifyPhoneCode")) {
			String phone = p.get("code") == null ? null : codes.remove(p.get("code"));
			if (phone != null) {
				verified.put(phone, member(phone));
			}
			BackendServer.text(ex, phone != null ? "ok" : "no");
		} else if (path.startsWith("/app-mc/mb/verify/")) {
			Member m = verified.get(last);
			if (m != null) {
				BackendServer.json(ex, m.toJson());
			} else {
				BackendServer.send(ex, 404, "text/plain; charset=utf-8", "no".getBytes(StandardCharsets.UTF_8));
			}
		} else if (path.equals("/app-mc/score/save.action")) {
			Member m = byId(p.get("memberId"));
			String[] job = job(p.get("type"));
			if (m == null || job == null) {
				error(ex, m == null ? "no such member" : "no such job");
				return;
			}
			if (jobsDone.add(m.id + "/" + p.get("type") + "/" + LocalDate.now())) {
				m.totalScore += Integer.parseInt(job[1].trim());
			}
			ok(ex, "{\"totalScore\":" + m.totalScore + "}");
		} else if (path.equals("/app-mc/score/todayJob.action")) {
			Member m = byId(p.get("memberId"));
			if (m == null) {
				error(ex, "no such member");
				return;
			}
			StringBuilder list = new StringBuilder("[");
			for (String type : BackendServer.settings().getProperty("jobs", "").split(",")) {
				String[] job = job(type.trim());
				if (job == null) {
					continue;
				}
				if (list.length() > 1) {
					list.append(',');
				}
				list.append("{\"email\":").append(BackendServer.q(m.email)).append(",\"memberId\":").append(m.id)
						.append(",\"type\":").append(BackendServer.q(type.trim())).append(",\"score\":")
						.append(job[1].trim()).append(",\"scoreRuleId\":").append(job[0].trim()).append(",\"done\":")
						.append(jobsDone.contains(m.id + "/" + type.trim() + "/" + LocalDate.now())).append('}');
			}
			ok(ex, list.append(']').toString());
		} else if (path.equals("/app-mc/activity/view.action")) {
			ok(ex, BackendServer.read("activities.json").trim());
		} else if (path.equals("/app-mc/ad/addOne.action")) {
			int n = adClicks.computeIfAbsent(String.valueOf(p.get("adId")), k -> new AtomicInteger()).incrementAndGet();
			ok(ex, "{\"adId\":" + BackendServer.q(p.get("adId")) + ",\"count\":" + n + "}");
		} else if (path.equals("/app-mc/message/save.action") || path.equals("/app-mc/ag/addActivityGift.action")
				|| path.equals("/app-mc/ag/giftSent.action")) {
			System.out.println("[backend] " + path + " " + p);
			ok(ex, "{}");
		} else {
			BackendServer.send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
		}
	}

	// the member of that phone: the one signed in before, the one in members.properties, or a new one
	private static Member member(String phone) throws IOException {
		if (verified.containsKey(phone)) {
			return verified.get(phone);
		}
		Properties props = BackendServer.properties("members.properties");
		Member m;
		if (props.containsKey(phone)) {
			m = parse(props.getProperty(phone));
		} else {
			m = parse(props.getProperty("new"));
			m.id += newMembers.getAndIncrement();
		}
		if (members.containsKey(m.id)) {
			return members.get(m.id);
		}
		members.put(m.id, m);
		return m;
	}

	// a member seen in this run, else the one of members.properties with that id, else null
	private static Member byId(String id) throws IOException {
		if (id == null) {
			return null;
		}
		Member m = members.get(Long.valueOf(id));
		if (m != null) {
			return m;
		}
		Properties props = BackendServer.properties("members.properties");
		for (String key : props.stringPropertyNames()) {
			if (!key.equals("new")) {
				m = parse(props.getProperty(key));
				if (m.id == Long.parseLong(id)) {
					members.put(m.id, m);
					return m;
				}
			}
		}
		return null;
	}

	// "id,email,portrait,totalScore"
	private static Member parse(String line) {
		String[] f = line.split(",", -1);
		Member m = new Member();
		m.id = Long.parseLong(f[0].trim());
		m.email = f[1].trim();
		m.portrait = f[2].trim();
		m.totalScore = Integer.parseInt(f[3].trim());
		return m;
	}

	// {scoreRuleId, score} of a job type from settings.properties (job.<type>=ruleId,score)
	private static String[] job(String type) throws IOException {
		String v = type == null ? null : BackendServer.settings().getProperty("job." + type);
		return v == null ? null : v.split(",");
	}

	private static void ok(HttpExchange ex, String body) throws IOException {
		BackendServer.json(ex, "{\"code\":\"OK\",\"message\":\"\",\"body\":" + body + "}");
	}

	private static void error(HttpExchange ex, String message) throws IOException {
		BackendServer.json(ex, "{\"code\":\"ERROR\",\"message\":" + BackendServer.q(message) + ",\"body\":null}");
	}
}
