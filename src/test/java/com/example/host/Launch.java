package com.example.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TabActivity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import backend.Backend;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start (start.sh, not part of the test run): with the backend's stand-in running, launches in
 * Robolectric the activity that the manifest marks MAIN/LAUNCHER, prints the texts its screen shows
 * and writes a PNG of it under target/. With -i (start.interactive) it then takes commands on
 * standard input and shows the screen after each, acting as the device: it starts the activities
 * that the app starts and goes back to the one below when one finishes. A showing dialog takes
 * every tap and the back key; the app's System.exit ends the app, not the device, and `launch`
 * opens it again with its stored data.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launch {

	public static void main(String[] args) {
		Result result = new JUnitCore().run(Launch.class);
		for (Failure failure : result.getFailures())
			System.err.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/** The app's System.exit, which on a phone ends the app's process and not the phone. */
	private static final class AppExit extends SecurityException {
	}

	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private final Context app = RuntimeEnvironment.getApplication();
	private int screens;
	private int toasts;
	/** Each notification's "title | text" when last shown, and the lines for the next screen. */
	private final Map<String, String> notified = new HashMap<>();
	private final StringBuilder notices = new StringBuilder();

	@Test
	public void start() throws Exception {
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				throw new AppExit();
			}
		});
		try {
			run();
		} finally {
			System.setSecurityManager(null);
		}
	}

	private void run() throws Exception {
		Backend backend = Host.backend();
		backend.printMessages();
		if (System.getProperty("backend.versionCode") != null)
			backend.setVersionCode(Integer.getInteger("backend.versionCode"));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		settle();
		show();
		if (!Boolean.getBoolean("start.interactive"))
			return;
		System.out.println("commands: type ID TEXT | click ID-or-TEXT | select ID POSITION | tab N | back | launch | quit;"
				+ " several on a line, split by ';', are quick taps");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null && !line.trim().equals("quit");) {
			for (String command : line.split(";")) {
				try {
					act(command.trim().split("\\s+", 3));
				} catch (AppExit e) {
					close();
				} catch (Exception e) {
					System.out.println("! " + e);
				}
				idleUi(Duration.ZERO);
			}
			settle();
			show();
		}
	}

	private void act(String[] w) throws Exception {
		if (w[0].equals("launch") != stack.isEmpty())
			throw new IllegalStateException(stack.isEmpty() ? "the app has closed: launch opens it" : "the app is open");
		Dialog dialog = dialog();
		switch (w[0]) {
		case "launch":
			open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
			break;
		case "type":
			((EditText) find(dialog, w[1])).setText(w.length > 2 ? w[2] : "");
			break;
		case "click":
			click(find(dialog, w.length > 2 ? w[1] + " " + w[2] : w[1]));
			break;
		case "select":
			((Spinner) find(dialog, w[1])).setSelection(Integer.parseInt(w[2]));
			break;
		case "tab":
			if (dialog != null)
				throw new IllegalStateException("a dialog shows: the tabs are behind it");
			((TabActivity) top()).getTabHost().setCurrentTab(Integer.parseInt(w[1]));
			break;
		case "back":
			Window.Callback window = dialog != null ? dialog : top();
			window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			break;
		default:
			System.out.println("! unknown command");
		}
	}

	/** A view by id name or by the text it shows: in the showing dialog, which takes every tap, else on the page. */
	private View find(Dialog dialog, String name) {
		View window = (dialog != null ? dialog.getWindow() : page().getWindow()).getDecorView();
		int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
		View found = id != 0 ? window.findViewById(id) : null;
		if (found == null)
			found = byText(window, name);
		if (found == null)
			throw new IllegalArgumentException(dialog != null ? "a dialog shows, without " + name : "no view " + name);
		return found;
	}

	/** The dialog on top: the latest shown that still shows, of the top activity, its pages or the system. */
	private Dialog dialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0 && !stack.isEmpty(); i--)
			if (shown.get(i).isShowing() && onTop(shown.get(i).getContext()))
				return shown.get(i);
		return null;
	}

	/** Whether a window of this context is on the screen: the top activity's, a page's in it, or none's. */
	private boolean onTop(Context owner) {
		while (owner instanceof ContextWrapper && !(owner instanceof Activity))
			owner = ((ContextWrapper) owner).getBaseContext();
		if (!(owner instanceof Activity))
			return true;
		for (Activity a = (Activity) owner; a != null; a = a.getParent())
			if (a == top())
				return true;
		return false;
	}

	private static View byText(View v, String text) {
		if (v.getVisibility() != View.VISIBLE)
			return null;
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text))
			return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = byText(((ViewGroup) v).getChildAt(i), text);
			if (found != null)
				return found;
		}
		return null;
	}

	/**
	 * A tap goes to the view, or the nearest one around it that is clickable, or the list row it is in;
	 * a disabled view takes it without a click.
	 */
	private static void click(View v) {
		while (!v.isClickable()) {
			if (v.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) v.getParent();
				int position = list.getPositionForView(v);
				list.performItemClick(v, position, list.getItemIdAtPosition(position));
				return;
			}
			if (!(v.getParent() instanceof View))
				throw new IllegalStateException("nothing there takes a click");
			v = (View) v.getParent();
		}
		if (!v.isEnabled())
			throw new IllegalStateException("it is disabled");
		v.performClick();
	}

	private Activity top() {
		return stack.get(stack.size() - 1).get();
	}

	/** The page the user sees: the top activity, or the current page of its tab and group. */
	private Activity page() {
		Activity page = top();
		while (page instanceof ActivityGroup
				&& ((ActivityGroup) page).getLocalActivityManager().getCurrentActivity() != null)
			page = ((ActivityGroup) page).getLocalActivityManager().getCurrentActivity();
		return page;
	}

	private void open(Intent intent) throws Exception {
		if (!stack.isEmpty())
			stack.get(stack.size() - 1).pause().stop();
		Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class);
		stack.add(Robolectric.buildActivity(screen, intent).setup());
	}

	/**
	 * Lets the app's threads and messages run, then shows the current tab's content, starts what the
	 * app started and closes what finished.
	 */
	private void settle() throws Exception {
		boolean changed = true;
		while (changed) {
			long end = System.currentTimeMillis() + 15000;
			for (int quiet = 0; quiet < 10 && System.currentTimeMillis() < end;) {
				idleUi(Duration.ofMillis(25));
				SystemClock.sleep(25);
				quiet = appThreadsBusy() ? 0 : quiet + 1;
			}
			changed = false;
			if (!stack.isEmpty() && top() instanceof TabActivity) {
				TabActivity tabs = (TabActivity) top();
				if (!tabs.getTabHost().getCurrentTabTag().equals(tabs.getLocalActivityManager().getCurrentId()))
					Host.startCurrentTab(tabs);
			}
			for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;) {
				if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
					open(next);
					changed = true;
				} else {
					System.out.println("(the system is asked: " + next.getAction() + " " + next.getExtras() + ")");
				}
			}
			for (int i = stack.size() - 1; i >= 0; i--)
				if (stack.get(i).get().isFinishing()) {
					boolean wasTop = i == stack.size() - 1;
					ActivityController<? extends Activity> finished = stack.remove(i);
					if (wasTop)
						finished.pause().stop();
					finished.destroy();
					if (wasTop && !stack.isEmpty())
						stack.get(stack.size() - 1).restart().resume();
					changed = true;
				}
		}
	}

	/**
	 * Runs what the UI threads have queued, the main looper's (for the time given) and that of each
	 * thread that shows dialogs, as a phone's UI threads handle a tap at once; then notes notifications.
	 */
	private void idleUi(Duration time) {
		try {
			shadowOf(Looper.getMainLooper()).idleFor(time);
			for (Dialog dialog : new ArrayList<>(ShadowDialog.getShownDialogs())) {
				Looper looper = ((Handler) ReflectionHelpers.getField(dialog, "mHandler")).getLooper();
				if (looper != Looper.getMainLooper())
					shadowOf(looper).idle();
			}
		} catch (AppExit e) {
			close();
		}
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (StatusBarNotification posted : manager.getActiveNotifications()) {
			Bundle extras = posted.getNotification().extras;
			String text = extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + extras.getCharSequence(Notification.EXTRA_TEXT);
			if (!text.equals(notified.put(posted.getKey(), text)))
				notices.append("(notification) ").append(text).append('\n');
		}
	}

	/** The app's process has ended: its activities go, its stored data stays. */
	private void close() {
		if (!stack.isEmpty())
			stack.get(stack.size() - 1).pause().stop();
		while (!stack.isEmpty())
			stack.remove(stack.size() - 1).destroy();
	}

	/** Whether one of the app's own threads is running (not sleeping or waiting for messages). */
	private static boolean appThreadsBusy() {
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().startsWith("Thread-") && t.getState() == Thread.State.RUNNABLE)
				return true;
		return false;
	}

	/**
	 * Prints the screen's texts, the toasts, notifications and dialog since the last screen, and writes
	 * its PNG; or that the app has closed.
	 */
	private void show() throws Exception {
		StringBuilder out = new StringBuilder();
		View content = stack.isEmpty() ? null : page().findViewById(android.R.id.content);
		if (content != null) {
			out.append("=== ").append(page().getClass().getSimpleName()).append('\n');
			if (top() instanceof TabActivity)
				out.append("  (tab ").append(((TabActivity) top()).getTabHost().getCurrentTab()).append(": ")
						.append(((TabActivity) top()).getTabHost().getCurrentTabTag()).append(")\n");
			texts(content, out);
		}
		List<Toast> shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
		for (; toasts < shown.size(); toasts++)
			out.append("(toast) ").append((String) ReflectionHelpers.getField(shadowOf(shown.get(toasts)), "text"))
					.append('\n');
		out.append(notices);
		notices.setLength(0);
		Dialog dialog = dialog();
		if (dialog != null) {
			if (dialog instanceof AlertDialog) {
				ShadowAlertDialog alert = shadowOf((AlertDialog) dialog);
				out.append("(dialog) ").append(alert.getTitle()).append(" | ").append(alert.getMessage());
				for (int which : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE })
					if (((AlertDialog) dialog).getButton(which).getVisibility() == View.VISIBLE)
						out.append(" <").append(((AlertDialog) dialog).getButton(which).getText()).append('>');
				out.append('\n');
			} else {
				out.append("(dialog) ").append(dialog.getClass().getSimpleName()).append('\n');
			}
		}
		if (content == null) {
			System.out.print(out.append("(the app has closed)\n"));
			return;
		}
		Bitmap bitmap = Bitmap.createBitmap(content.getWidth(), content.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		content.draw(canvas);
		String file = "target/screen-" + screens++ + ".png";
		try (FileOutputStream png = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		}
		System.out.print(out.append("(picture: ").append(file).append(")\n"));
	}

	private void texts(View v, StringBuilder out) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			String text = t.getText().toString();
			if (text.isEmpty() && t.getHint() != null)
				text = "(" + t.getHint() + ")";
			if (!text.isEmpty()) {
				String id = (v.getId() >>> 24) == 0x7f
						? "[" + app.getResources().getResourceEntryName(v.getId()) + "] " : "";
				out.append("  ").append(id).append(text.replace('\n', ' ')).append('\n');
			}
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			texts(((ViewGroup) v).getChildAt(i), out);
	}
}
