/*
 * Checks under Robolectric that the package's launch intent resolves to LoginActivity, and that
 * this screen inflates with the expected phone hint and button labels. It also checks that
 * IdentifyActivity and DisplayActivity each set a layout whose root is a LinearLayout. Each test
 * builds its activities afresh, so the tests share no state.
 */
package com.example.sschool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void theLauncherOpensOnTheSignInScreen() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// The launch intent comes from the package manager's reading of the manifest, so this
		// fails if the launcher filter is moved to another activity.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());

		Activity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
		assertEquals("请输入手机号", ((EditText) login.findViewById(R.id.phone)).getHint().toString());
		assertEquals("获取验证码", ((Button) login.findViewById(R.id.code)).getText().toString());
		assertEquals("登录", ((Button) login.findViewById(R.id.login)).getText().toString());
		assertEquals("注册", ((Button) login.findViewById(R.id.regesit)).getText().toString());
	}

	@Test
	public void identifyAndDisplayOpenOnTheirLayouts() {
		for (Class<? extends Activity> screen : Arrays.asList(IdentifyActivity.class, DisplayActivity.class)) {
			// android.R.id.content is the frame that setContentView fills, so its child 0 is the
			// root of the screen's own layout.
			ViewGroup content = Robolectric.setupActivity(screen).findViewById(android.R.id.content);
			assertTrue(content.getChildAt(0) instanceof LinearLayout);
		}
	}
}
