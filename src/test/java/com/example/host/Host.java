package com.example.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import com.example.list.ToDatabase;
import com.example.list.UserInfo;

import backend.Backend;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

/**
 * The host's part that Robolectric lacks, shared by the tests and the start: the backend's
 * stand-in, waiting for the app's background threads, and starting a tab's content as a real
 * TabHost would.
 */
public final class Host {

	private Host() {
	}

	public static Backend backend() {
		try {
			return Backend.start();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Runs what the main looper has queued (a dialog's button click, for one). */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs the main looper, while the app's threads talk to the backend, until the condition holds.
	 * Robolectric instruments each class on its first use, which can take a thread many seconds.
	 */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for the app");
			SystemClock.sleep(20);
		}
	}

	/** Runs the main looper until the latest toast says the text. */
	public static void waitForToast(String text) {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The activity the app asked to start last, taken off the queue. */
	public static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	public static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	public static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	public static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	/**
	 * Does what a real TabHost does for the current tab: starts its content (the group) in the tab
	 * activity's LocalActivityManager and shows that window in the layout's tabcontent, the other
	 * tabs' hidden. Returns the page the group shows.
	 */
	public static Activity startCurrentTab(TabActivity tabs) {
		TabHost.TabSpec spec = ((ShadowTabHost) Shadow.extract(tabs.getTabHost())).getCurrentTabSpec();
		Intent intent = ((ShadowTabHost.ShadowTabSpec) Shadow.extract(spec)).getContentAsIntent();
		View window = tabs.getLocalActivityManager().startActivity(spec.getTag(), intent).getDecorView();
		ViewGroup content = tabs.findViewById(android.R.id.tabcontent);
		for (int i = 0; i < content.getChildCount(); i++)
			content.getChildAt(i).setVisibility(View.GONE);
		if (window.getParent() == null)
			content.addView(window, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		window.setVisibility(View.VISIBLE);
		idle();
		return ((ActivityGroup) tabs.getLocalActivityManager().getActivity(spec.getTag()))
				.getLocalActivityManager().getCurrentActivity();
	}

	/** A mobile number no test has used yet. */
	public static String newMobile() {
		return String.valueOf(13900000000L + mobiles.incrementAndGet());
	}

	private static final AtomicInteger mobiles = new AtomicInteger();

	/** The verification code of the last SMS the gateway sent to a mobile. */
	public static String smsCode(String mobile) {
		List<String> messages = backend().messagesTo(mobile);
		Matcher m = Pattern.compile("\\d{6}").matcher(messages.get(messages.size() - 1));
		m.find();
		return m.group();
	}

	/**
	 * Signs a mobile in on the backend as LoginActivity does, with a profile (a name, Beijing's first
	 * city, a school and a class) when asked. Returns the session.
	 */
	public static String serverUser(String mobile, boolean withProfile) throws Exception {
		backend();
		String session = new JSONObject(call("http://www.login-service.example/passport/login",
				new JSONObject().put("name", mobile).put("imei", "").toString())).getString("session");
		if (withProfile)
			call("http://api.school-service.example/user/editinfo/", new JSONObject().put("real_name", "用户" + mobile)
					.put("schoolName", "一中").put("provinces_id", "1").put("city", "101").put("className", "三班")
					.put("uid", session).toString());
		return session;
	}

	/** A user signed in on this device: on the backend, saved locally and in memory, as after LoginActivity. */
	public static String signIn(String mobile, boolean withProfile) throws Exception {
		String session = serverUser(mobile, withProfile);
		HashMap<String, String> user = new HashMap<>();
		user.put("session", session);
		user.put("phoneNum", mobile);
		ToDatabase.saveUser(user, RuntimeEnvironment.getApplication());
		UserInfo.getInfo(session, mobile);
		return session;
	}

	/** A request to the backend: a POST with the body, or a GET without one. */
	public static String call(String url, String body) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		if (body != null) {
			conn.setDoOutput(true);
			try (OutputStream out = conn.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		try (InputStream in = conn.getInputStream()) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			in.transferTo(bytes);
			return bytes.toString(StandardCharsets.UTF_8);
		}
	}
}
