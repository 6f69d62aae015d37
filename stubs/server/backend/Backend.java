package backend;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the servers the app calls, none of which can be had here: its backend under its
 * several host names, the SMS gateway (sms.chanzor.com:8001), the date source (www.baidu.com) and
 * the update server (downloads.example). stubs/hosts maps all those names to 127.0.0.1, where this
 * answers HTTP/1.1 on ports 80 and 8001, on plain sockets so that the Date header is its own clock's.
 * Users, sessions, invite codes, money, profiles, follows, searches, orders, exam seats and
 * admissions live in memory; provinces, cities and universities come from stubs/data.json. Every
 * answer is computed from those. Paying is billing and can't be had: nothing here marks a user paid
 * but a test's own call to {@link #markPaid}.
 */
public class Backend {

	private static final int TRIAL_SEARCHES = 3;
	private static final int PRICE = 98;
	private static final int INVITE_DISCOUNT = 10;
	private static final String YEAR = "2014";
	/** The update file goes out a chunk each 100 ms, as over a network, so that a download takes a moment. */
	private static final int CHUNK = 64 * 1024;

	private static Backend running;

	private final JSONArray provinces;
	private final JSONArray schools;
	private final Map<String, User> users = new LinkedHashMap<>();
	private final Map<String, List<String>> outbox = new HashMap<>();
	private final List<String[]> orders = new ArrayList<>();
	private final SecureRandom random = new SecureRandom();
	private Long clock;
	private int versionCode;
	private boolean printSms;
	private volatile String failing;

	static class User {
		String id, mobile, imei = "", yq, realName, province, city, schoolName, className, qq, weixin, alipay;
		String centre, room, seat, mockScore, admittedSchool, admittedMajor;
		long moneyCents;
		boolean paid;
		int searches;
		final LinkedHashSet<String> follows = new LinkedHashSet<>();
	}

	private Backend() throws IOException, JSONException {
		JSONObject data = new JSONObject(read("stubs/data.json"));
		provinces = data.getJSONArray("provinces");
		schools = data.getJSONArray("schools");
		Matcher m = Pattern.compile("android:versionCode=\"(\\d+)\"").matcher(read("src/main/AndroidManifest.xml"));
		versionCode = m.find() ? Integer.parseInt(m.group(1)) : 1;
	}

	/** Starts the stand-in once, on 127.0.0.1 ports 80 and 8001, and returns it. */
	public static synchronized Backend start() throws Exception {
		if (running == null) {
			Backend backend = new Backend();
			ExecutorService threads = Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "backend");
				t.setDaemon(true);
				return t;
			});
			for (int port : new int[] { 80, 8001 }) {
				ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
				threads.execute(() -> {
					while (true) {
						try {
							Socket connection = server.accept();
							threads.execute(() -> backend.serve(connection));
						} catch (IOException e) {
							return;
						}
					}
				});
			}
			running = backend;
		}
		return running;
	}

	// What a test (or the start) may do to the stand-in

	/** The messages the SMS gateway has sent to a mobile, oldest first. */
	public synchronized List<String> messagesTo(String mobile) {
		return new ArrayList<>(outbox.getOrDefault(mobile, Collections.emptyList()));
	}

	/** Prints each SMS as it is sent, so that a person can sign in. */
	public synchronized void printMessages() {
		printSms = true;
	}

	/** Billing can't be had: only a test marks a user paid. */
	public synchronized void markPaid(String session) {
		users.get(session).paid = true;
	}

	/** Sets the clock that the Date header tells; null goes back to the real time. */
	public synchronized void setClock(Long millis) {
		clock = millis;
	}

	/** Sets the newest version code that the update server offers. */
	public synchronized void setVersionCode(int code) {
		versionCode = code;
	}

	/** Drops each request whose path holds this text, unanswered, as a lost network would; null ends it. */
	public void fail(String path) {
		failing = path;
	}

	// HTTP

	/** Answers one request, then closes the connection. */
	private void serve(Socket connection) {
		try (Socket c = connection) {
			DataInputStream in = new DataInputStream(new BufferedInputStream(c.getInputStream()));
			String[] request = line(in).split(" ");
			Map<String, String> headers = new HashMap<>();
			for (String h; !(h = line(in)).isEmpty();) {
				int colon = h.indexOf(':');
				headers.put(h.substring(0, colon).trim().toLowerCase(Locale.ROOT), h.substring(colon + 1).trim());
			}
			byte[] body = new byte[Integer.parseInt(headers.getOrDefault("content-length", "0"))];
			in.readFully(body);
			String failing = this.failing;
			// Unlike a reachable server, a request whose path contains the failing text gets no
			// status line at all; the connection just closes after its body is read.
			if (failing != null && request[1].contains(failing))
				return;
			Object answer = answer(URI.create(request[1]), headers.getOrDefault("host", ""),
					new String(body, StandardCharsets.UTF_8));
			byte[] bytes;
			String type;
			if (answer instanceof byte[]) {
				bytes = (byte[]) answer;
				type = "application/vnd.android.package-archive";
			} else {
				String text = answer == null ? "not found" : answer.toString();
				bytes = text.getBytes(StandardCharsets.UTF_8);
				type = (text.startsWith("<") ? "text/html" : "application/json") + "; charset=utf-8";
			}
			// The Date header carries the clock set by setClock when one is set, where a real HTTP
			// server sends its own current time.
			String head = "HTTP/1.1 " + (answer == null ? "404 Not Found" : "200 OK") + "\r\nDate: "
					+ DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US)
							.format(Instant.ofEpochMilli(now()).atZone(ZoneOffset.UTC))
					+ "\r\nContent-Type: " + type + "\r\nContent-Length: " + bytes.length
					+ "\r\nConnection: close\r\n\r\n";
			OutputStream out = c.getOutputStream();
			out.write(head.getBytes(StandardCharsets.ISO_8859_1));
			for (int at = 0; at < bytes.length; at += CHUNK) {
				out.write(bytes, at, Math.min(CHUNK, bytes.length - at));
				out.flush();
				if (answer instanceof byte[])
					Thread.sleep(100);
			}
		} catch (IOException | RuntimeException | InterruptedException e) {
			// the client went away, or sent no HTTP
		}
	}

	private static String line(DataInputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int b; (b = in.read()) != '\n';) {
			if (b < 0)
				throw new IOException("closed");
			if (b != '\r')
				line.write(b);
		}
		return line.toString(StandardCharsets.ISO_8859_1);
	}

	private Object answer(URI uri, String host, String body) {
		Map<String, String> p = new HashMap<>();
		String[] seg = uri.getPath().replaceAll("^/+|/+$", "").split("/");
		for (int i = 2; i + 1 < seg.length; i += 2)
			p.put(seg[i], seg[i + 1]);
		if (uri.getRawQuery() != null)
			for (String pair : uri.getRawQuery().split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					p.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		try {
			if (body.trim().startsWith("{")) {
				JSONObject json = new JSONObject(body.trim());
				for (Iterator<String> it = json.keys(); it.hasNext();) {
					String key = it.next();
					p.put(key, json.getString(key));
				}
			}
			synchronized (this) {
				return host.replaceAll(":\\d+$", "").equals("www.baidu.com") ? "<html><body>baidu</body></html>"
						: route(seg.length > 1 ? seg[0] + "/" + seg[1] : seg[0], seg, p);
			}
		} catch (JSONException | RuntimeException e) {
			return "{\"status\":\"1\",\"msg\":\"请求错误\"}";
		}
	}

	private Object route(String route, String[] seg, Map<String, String> p) throws JSONException {
		User u = users.get(p.get("uid"));
		switch (route) {
		case "sms.aspx":
			return sms(p.get("mobile"), p.get("content"));
		case "passport/login":
			return login(p.get("name"), p.get("imei"));
		case "update/android":
			if (seg.length > 2 && seg[2].equals("version.html"))
				return "<html><body><p>" + versionCode + "</p></body></html>";
			if (seg.length > 2 && seg[2].equals("Sschool.apk"))
				return readBytes("stubs/update.apk");
			return null;
		case "school/ajax_city":
			return cities(p.get("id"));
		case "school/ajax_school":
			return schoolByName(p.get("name"));
		case "school/ajax_pro":
			return majorsOf(p.get("id"));
		case "school/search_school":
			return searchByName(p.get("schoolname"));
		case "index/kk":
			return majorPage(p);
		}
		if (u == null)
			return status("1", "未登录");
		switch (route) {
		case "passport/imei":
			return status("0", "").put("imei", u.imei);
		case "user/index":
			return profile(u);
		case "user/editinfo":
			u.realName = p.get("real_name");
			u.schoolName = p.get("schoolName");
			u.province = p.get("provinces_id");
			u.city = p.get("city");
			u.className = p.get("className");
			return status("0", "修改成功");
		case "school/s":
			return choose(u, p);
		case "school/content":
			return detail(p);
		case "school/collect":
			if (school(p.get("schoolId")) == null)
				return status("1", "没有这所大学");
			return u.follows.add(p.get("schoolId")) ? status("0", "关注成功") : status("1", "已关注");
		case "user/calcollect":
			return u.follows.remove(p.get("schoolid")) ? status("0", "取消关注") : status("1", "未关注");
		case "user/collect":
			return follows(u);
		case "school/classname":
			return examRoom(u, p);
		case "school/find":
			return schoolmates(u, p);
		case "user/shell":
			return u.paid ? status("0", "已付费") : status("1", "未付费");
		case "user/vcode":
			return order(u, p.get("vcode"));
		case "user/webpay":
			return webPayPage(u, p.get("vcode"));
		case "user/alipay":
			return status("0", "").put("alipay", text(u.alipay));
		case "user/editweixin":
			u.weixin = p.get("weixin");
			return status("0", "修改成功");
		case "user/editqq":
			u.qq = p.get("qq");
			return status("0", "修改成功");
		case "user/editalipay":
			u.alipay = p.get("alipay");
			return status("0", "修改成功");
		case "user/pay":
			return withdraw(u);
		}
		return null;
	}

	// Sign-in and profile

	private String sms(String mobile, String content) {
		// No SMS reaches a phone as it would through a real gateway: the text is only stored per
		// mobile, and printed when printMessages was called.
		boolean sent = mobile != null && !mobile.isEmpty() && content != null;
		if (sent) {
			outbox.computeIfAbsent(mobile, k -> new ArrayList<>()).add(content);
			if (printSms)
				System.out.println("[SMS to " + mobile + "] " + content);
		}
		return "<?xml version=\"1.0\" encoding=\"utf-8\" ?><returnsms><returnstatus>"
				+ (sent ? "Success" : "Faild") + "</returnstatus></returnsms>";
	}

	private JSONObject login(String mobile, String imei) throws JSONException {
		if (mobile == null || mobile.isEmpty())
			return status("1", "手机号为空");
		User u = null;
		for (User each : users.values())
			if (each.mobile.equals(mobile))
				u = each;
		if (u == null) {
			u = new User();
			u.id = String.valueOf(users.size() + 1);
			u.mobile = mobile;
			u.yq = newInviteCode();
			users.put(u.id, u);
		}
		u.imei = imei == null ? "" : imei;
		return status("0", "登录成功").put("session", u.id);
	}

	private String newInviteCode() {
		String code;
		boolean taken;
		do {
			code = String.format("%06d", random.nextInt(1000000));
			taken = false;
			for (User each : users.values())
				taken |= each.yq.equals(code);
		} while (taken);
		return code;
	}

	private JSONObject profile(User u) throws JSONException {
		JSONObject province = u.province == null ? null : provinces.optJSONObject(Integer.parseInt(u.province) - 1);
		String city = null;
		if (province != null && u.city != null)
			city = province.getJSONArray("cities").optString(Integer.parseInt(u.city) % 100 - 1, null);
		return status("0", "").put("id", u.id).put("real_name", text(u.realName)).put("mobile", u.mobile)
				.put("yq", u.yq).put("money", String.format("%d.%02d", u.moneyCents / 100, u.moneyCents % 100))
				.put("provinces_id", province == null ? "null" : province.getString("name")).put("city", text(city))
				.put("schoolName", text(u.schoolName)).put("className", text(u.className))
				.put("qq", text(u.qq)).put("weixin", text(u.weixin));
	}

	/** City ids are the province id times 100 plus the city's place in its list. */
	private JSONArray cities(String provinceId) throws JSONException {
		JSONArray answer = new JSONArray();
		int id = Integer.parseInt(provinceId);
		JSONArray names = provinces.getJSONObject(id - 1).getJSONArray("cities");
		for (int i = 0; i < names.length(); i++)
			answer.put(new JSONObject().put("name", names.getString(i)).put("id", String.valueOf(id * 100 + i + 1)));
		return answer;
	}

	// Choosing, following, details

	/** A university's admission score for a student type: its lowest major's score of the newest year. */
	private JSONObject lowestMajor(JSONObject school, String type) throws JSONException {
		JSONObject lowest = null;
		JSONArray majors = school.getJSONArray("majors");
		for (int i = 0; i < majors.length(); i++) {
			JSONObject major = majors.getJSONObject(i);
			JSONObject scores = major.getJSONObject("scores").optJSONObject(type);
			if (scores != null && (lowest == null || scores.getInt(YEAR) < lowest.getJSONObject("scores")
					.getJSONObject(type).getInt(YEAR)))
				lowest = major;
		}
		return lowest;
	}

	/** Status 0 is the risky choice (scores up to 30 above the student's), 1 the safe one (at or below). */
	private Object choose(User u, Map<String, String> p) throws JSONException {
		if (!u.paid && u.searches >= TRIAL_SEARCHES)
			return status("2", "试用已结束");
		u.searches++;
		int score = Integer.parseInt(p.get("score").trim());
		String type = p.get("studenttype");
		String province = p.getOrDefault("province", "");
		boolean safe = "1".equals(p.get("status"));
		List<JSONObject> found = new ArrayList<>();
		for (int i = 0; i < schools.length(); i++) {
			JSONObject school = schools.getJSONObject(i);
			JSONObject major = lowestMajor(school, type);
			if (major == null || !(province.isEmpty() || province.equals(school.getString("province"))))
				continue;
			int admission = major.getJSONObject("scores").getJSONObject(type).getInt(YEAR);
			if (safe ? admission <= score : admission > score && admission <= score + 30)
				found.add(new JSONObject().put("schoolname", school.getString("name")).put("id", school.getString("id"))
						.put("batch", major.getString("batch")).put("score", String.valueOf(admission)));
		}
		found.sort((a, b) -> b.optInt("score") - a.optInt("score"));
		return new JSONArray(found);
	}

	private JSONObject school(String id) throws JSONException {
		for (int i = 0; i < schools.length(); i++)
			if (schools.getJSONObject(i).getString("id").equals(id))
				return schools.getJSONObject(i);
		return null;
	}

	/** With a batch and student type, only the majors of that batch open to that type are listed. */
	private JSONArray detail(Map<String, String> p) throws JSONException {
		JSONObject school = school(p.get("id"));
		if (school == null)
			return new JSONArray().put(status("1", "没有这所大学"));
		JSONArray pro = new JSONArray();
		JSONArray majors = school.getJSONArray("majors");
		for (int i = 0; i < majors.length(); i++) {
			JSONObject major = majors.getJSONObject(i);
			if (p.containsKey("batch") && !major.getString("batch").equals(p.get("batch"))
					|| p.containsKey("studenttype") && !major.getJSONObject("scores").has(p.get("studenttype")))
				continue;
			pro.put(new JSONObject().put("specialtyname", major.getString("name")).put("id", major.getString("id"))
					.put("batch", major.getString("batch")));
		}
		return new JSONArray().put(status("0", "").put("schoolname", school.getString("name"))
				.put("id", school.getString("id")).put("schoolnature", school.getString("nature"))
				.put("type", school.getString("type")).put("sort", school.getString("sort"))
				.put("f985", school.getString("f985")).put("f211", school.getString("f211"))
				.put("content", school.getString("content")).put("master", school.getString("master"))
				.put("dr", school.getString("dr")).put("pro", pro));
	}

	/** The heat index is the share, in percent, of all users who follow the university. */
	private JSONArray follows(User u) throws JSONException {
		JSONArray answer = new JSONArray();
		for (String id : u.follows) {
			int count = 0;
			for (User each : users.values())
				count += each.follows.contains(id) ? 1 : 0;
			answer.put(new JSONObject().put("name", school(id).getString("name")).put("id", id)
					.put("focusCount", String.valueOf(count)).put("xs", String.valueOf(100 * count / users.size())));
		}
		return answer;
	}

	private JSONArray searchByName(String text) throws JSONException {
		JSONArray answer = new JSONArray();
		for (int i = 0; i < schools.length(); i++) {
			JSONObject school = schools.getJSONObject(i);
			if (text != null && !text.isEmpty() && school.getString("name").contains(text))
				answer.put(new JSONObject().put("name", school.getString("name")).put("id", school.getString("id")));
		}
		return answer;
	}

	private String majorPage(Map<String, String> p) throws JSONException {
		JSONObject school = school(p.get("schoolid"));
		JSONObject major = null;
		JSONArray majors = school == null ? new JSONArray() : school.getJSONArray("majors");
		for (int i = 0; i < majors.length(); i++)
			if (majors.getJSONObject(i).getString("id").equals(p.get("specialtyname")))
				major = majors.getJSONObject(i);
		if (major == null)
			return "<html><body><p>暂无数据</p></body></html>";
		StringBuilder page = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>")
				.append(major.getString("name")).append("</title></head><body><h3>").append(school.getString("name"))
				.append(" ").append(major.getString("name")).append("（").append(major.getString("batch"))
				.append("批次）</h3><table><tr><th>年份</th><th>文科</th><th>理科</th></tr>");
		JSONObject scores = major.getJSONObject("scores");
		for (String year : new String[] { "2012", "2013", "2014" }) {
			page.append("<tr><td>").append(year).append("</td>");
			for (String type : new String[] { "文科", "理科" }) {
				JSONObject byYear = scores.optJSONObject(type);
				page.append("<td>").append(byYear == null ? "-" : byYear.getString(year)).append("</td>");
			}
			page.append("</tr>");
		}
		return page.append("</table></body></html>").toString();
	}

	// Exam room and schoolmates

	private JSONArray examRoom(User u, Map<String, String> p) throws JSONException {
		u.centre = p.get("name");
		u.room = p.get("roomnum");
		u.seat = p.get("number");
		u.mockScore = String.format("%.1f", Double.parseDouble(p.get("score")));
		JSONArray answer = new JSONArray();
		for (User each : users.values())
			if (u.centre.equals(each.centre) && u.room.equals(each.room))
				answer.put(new JSONObject().put("name", text(each.realName)).put("score", each.mockScore)
						.put("number", each.seat).put("schoolName", text(each.schoolName))
						.put("className", text(each.className)).put("qq", each.qq == null ? "" : each.qq)
						.put("weixin", text(each.weixin)));
		return answer;
	}

	private JSONArray schoolByName(String name) throws JSONException {
		JSONArray answer = new JSONArray();
		for (int i = 0; i < schools.length(); i++) {
			JSONObject school = schools.getJSONObject(i);
			if (school.getString("name").equals(name))
				answer.put(status("0", "").put("id", school.getString("id")).put("name", name));
		}
		return answer;
	}

	private JSONArray majorsOf(String schoolId) throws JSONException {
		JSONArray answer = new JSONArray();
		JSONObject school = school(schoolId);
		JSONArray majors = school == null ? new JSONArray() : school.getJSONArray("majors");
		for (int i = 0; i < majors.length(); i++)
			answer.put(status("0", "").put("name", majors.getJSONObject(i).getString("name"))
					.put("id", majors.getJSONObject(i).getString("id")));
		return answer;
	}

	private JSONArray schoolmates(User u, Map<String, String> p) throws JSONException {
		u.admittedSchool = p.get("name");
		u.admittedMajor = p.get("pro");
		JSONArray answer = new JSONArray();
		for (User each : users.values())
			if (u.admittedSchool.equals(each.admittedSchool) && u.admittedMajor.equals(each.admittedMajor))
				answer.put(new JSONObject().put("real_name", text(each.realName)).put("qq", text(each.qq))
						.put("schoolName", text(each.schoolName)).put("className", text(each.className)));
		return answer;
	}

	// Paying and money

	private User inviter(User u, String vcode) {
		for (User each : users.values())
			if (each != u && each.yq.equals(vcode))
				return each;
		return null;
	}

	/** Another user's invite code lowers the price and credits that user; an order is never paid here. */
	private JSONObject order(User u, String vcode) throws JSONException {
		int price = PRICE;
		if (vcode != null) {
			User inviter = inviter(u, vcode);
			if (inviter == null)
				return status("1", "优惠激活码错误");
			price -= INVITE_DISCOUNT;
			inviter.moneyCents += INVITE_DISCOUNT * 100;
		}
		String orderNo = String.format("%tY%<tm%<td%06d", now(), orders.size() + 1);
		orders.add(new String[] { orderNo, u.id, String.valueOf(price), vcode });
		return status("0", "").put("order_no", orderNo).put("money", String.valueOf(price));
	}

	private String webPayPage(User u, String vcode) {
		boolean discounted = vcode != null && inviter(u, vcode) != null;
		return "<html><head><meta charset=\"utf-8\"><title>网页支付</title></head><body><h3>高考分析师</h3><p>手机号："
				+ u.mobile + "</p><p>优惠激活码：" + (vcode == null || vcode.isEmpty() ? "无" : vcode)
				+ (discounted || vcode == null || vcode.isEmpty() ? "" : "（无效）") + "</p><p>应付：￥"
				+ (discounted ? PRICE - INVITE_DISCOUNT : PRICE) + "</p><p>网页支付暂不可用，订单未支付。</p></body></html>";
	}

	private JSONObject withdraw(User u) throws JSONException {
		if (u.alipay == null)
			return status("1", "请绑定支付宝账号");
		if (u.moneyCents <= 0)
			return status("1", "没有可提现的金额");
		u.moneyCents = 0;
		return status("0", "提现成功");
	}

	// Helpers

	private synchronized long now() {
		return clock != null ? clock : System.currentTimeMillis();
	}

	private static JSONObject status(String status, String msg) throws JSONException {
		return new JSONObject().put("status", status).put("msg", msg);
	}

	/** Unset values are the text null. */
	private static String text(String value) {
		return value == null ? "null" : value;
	}

	private static String read(String file) throws IOException {
		return new String(readBytes(file), StandardCharsets.UTF_8);
	}

	private static byte[] readBytes(String file) {
		try {
			return Files.readAllBytes(Paths.get(file));
		} catch (IOException e) {
			return null;
		}
	}
}
