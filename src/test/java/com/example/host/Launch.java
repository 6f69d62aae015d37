package com.example.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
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
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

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
 * that the app starts and goes back to the one below when one finishes.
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

	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private final Context app = RuntimeEnvironment.getApplication();
	private int screens;
	private int toasts;

	@Test
	public void start() throws Exception {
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
		System.out.println("commands: type ID TEXT | click ID-or-TEXT | select ID POSITION | tab N | back | quit");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null && !line.trim().equals("quit");) {
			String[] words = line.trim().split("\\s+", 3);
			try {
				act(words);
			} catch (RuntimeException e) {
				System.out.println("! " + e);
			}
			settle();
			show();
		}
	}

	private void act(String[] w) {
		Activity page = page();
		switch (w[0]) {
		case "type":
			((EditText) find(page, w[1])).setText(w.length > 2 ? w[2] : "");
			break;
		case "click":
			click(find(page, w.length > 2 ? w[1] + " " + w[2] : w[1]));
			break;
		case "select":
			((Spinner) find(page, w[1])).setSelection(Integer.parseInt(w[2]));
			break;
		case "tab":
			((TabActivity) top()).getTabHost().setCurrentTab(Integer.parseInt(w[1]));
			break;
		case "back":
			top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			break;
		default:
			System.out.println("! unknown command");
		}
	}

	/** A view by id name or by the text it shows, in the showing dialog first. */
	private View find(Activity page, String name) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog instanceof AlertDialog && dialog.isShowing())
			for (int which : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE })
				if (((AlertDialog) dialog).getButton(which).getText().toString().equals(name))
					return ((AlertDialog) dialog).getButton(which);
		int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
		View found = id != 0 ? page.findViewById(id) : null;
		if (found == null)
			found = byText(page.findViewById(android.R.id.content), name);
		if (found == null)
			throw new IllegalArgumentException("no view " + name);
		return found;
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

	/** A click goes to the view, or the nearest one that takes it, or the list row it is in. */
	private static void click(View v) {
		while (!v.hasOnClickListeners()) {
			if (v.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) v.getParent();
				int position = list.getPositionForView(v);
				list.performItemClick(v, position, list.getItemIdAtPosition(position));
				return;
			}
			if (!(v.getParent() instanceof View))
				return;
			v = (View) v.getParent();
		}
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
				shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
				SystemClock.sleep(25);
				quiet = appThreadsBusy() ? 0 : quiet + 1;
			}
			changed = false;
			if (top() instanceof TabActivity) {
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
			if (stack.isEmpty()) {
				System.out.println("(the app has closed)");
				System.exit(0);
			}
		}
	}

	/** Whether one of the app's own threads is running (not sleeping or waiting for messages). */
	private static boolean appThreadsBusy() {
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().startsWith("Thread-") && t.getState() == Thread.State.RUNNABLE)
				return true;
		return false;
	}

	/** Prints the screen's texts, the toasts and dialog since the last screen, and writes its PNG. */
	private void show() throws Exception {
		Activity page = page();
		View content = page.findViewById(android.R.id.content);
		StringBuilder out = new StringBuilder("=== " + page.getClass().getSimpleName() + "\n");
		if (top() instanceof TabActivity)
			out.append("  (tab ").append(((TabActivity) top()).getTabHost().getCurrentTab()).append(": ")
					.append(((TabActivity) top()).getTabHost().getCurrentTabTag()).append(")\n");
		texts(content, out);
		List<Toast> shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
		for (; toasts < shown.size(); toasts++)
			out.append("(toast) ").append((String) ReflectionHelpers.getField(shadowOf(shown.get(toasts)), "text"))
					.append('\n');
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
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
