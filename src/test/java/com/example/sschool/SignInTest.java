/*
 * Covers the sign-in, registration and profile-form screens against the backend reached through
 * Host. The @Before opens a fresh LoginActivity for each test, and the @After clears any failing
 * path; each test instance also gets its own number from Host.newMobile. getCode types the number,
 * asks for a code, waits for the sent toast and reads the code Host.smsCode holds for that number,
 * so any test that needs a code must call it first. started reads the next intent a given screen
 * started, which is how the tests check where each screen went.
 */
package com.example.sschool;

import static com.example.host.Host.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.widget.Spinner;
import android.widget.TextView;

import com.example.host.Host;
import com.example.list.ToDatabase;
import com.example.list.UserInfo;
import com.example.method.Method;
import com.example.tab.MainTabActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	private LoginActivity login;
	private final String mobile = Host.newMobile();

	@Before
	public void openTheSignInScreen() {
		Host.backend();
		login = Robolectric.setupActivity(LoginActivity.class);
	}

	@After
	public void reconnect() {
		Host.backend().fail(null);
	}

	private static String started(Activity screen) {
		Intent next = shadowOf(screen).getNextStartedActivity();
		// Null means nothing was started, which lets tests assert that a screen stayed put.
		return next == null ? null : next.getComponent().getClassName();
	}

	/** Asks for a code on the screen and returns the one the SMS gateway sent. */
	private String getCode(Activity screen, int phone, int button) {
		type(screen, phone, mobile);
		screen.findViewById(button).performClick();
		Host.waitForToast("验证码已发送");
		return Host.smsCode(mobile);
	}

	private static String otherCode(String code) {
		// Changes only the first digit, so a code starting with 1 gets 2 and any other first digit
		// becomes 1; for example 483920 gives 183920 and 123456 gives 223456, keeping six digits
		// so only the value is wrong.
		return (code.charAt(0) == '1' ? "2" : "1") + code.substring(1);
	}

	@Test
	public void aSavedUserGoesStraightToTheProfileForm() throws Exception {
		String session = Host.signIn(mobile, false);
		// signIn with false gives a user whom the form still asks to fill in. deleInfo clears the
		// in-memory user, so the new LoginActivity must restore the same session from the stored
		// database.
		UserInfo.deleInfo();
		LoginActivity again = Robolectric.setupActivity(LoginActivity.class);
		assertEquals(InformationActivity.class.getName(), started(again));
		assertTrue(again.isFinishing());
		assertEquals(session, UserInfo.getInfo().getSession());
	}

	@Test
	public void theDisclaimerOpensAndUncheckedItStopsLoginAndRegister() {
		login.findViewById(R.id.textView1).performClick();
		// textView1 opens the disclaimer; textView2 is the consent toggle, and its background
		// drawable shows whether consent is checked.
		assertEquals("免责条款", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

		TextView check = login.findViewById(R.id.textView2);
		check.performClick();
		assertEquals(R.drawable.btn_check_off_normal, shadowOf(check.getBackground()).getCreatedFromResId());
		type(login, R.id.phone, mobile);
		type(login, R.id.codetext, "123456");
		login.findViewById(R.id.login).performClick();
		assertEquals("请阅读免责条款！", ShadowToast.getTextOfLatestToast());
		// Resetting between the two clicks makes the second assertion see a toast from the
		// register button, not the one left over from login.
		ShadowToast.reset();
		login.findViewById(R.id.regesit).performClick();
		assertEquals("请阅读免责条款！", ShadowToast.getTextOfLatestToast());
		assertNull(started(login));

		check.performClick();
		assertEquals(R.drawable.btn_check_on_normal, shadowOf(check.getBackground()).getCreatedFromResId());
	}

	@Test
	public void aCodeGoesOutBySmsAndTheButtonCountsDown() {
		login.findViewById(R.id.code).performClick();
		// With no number typed, the code button only toasts and sends nothing.
		assertEquals("请输入手机号！", ShadowToast.getTextOfLatestToast());

		String code = getCode(login, R.id.phone, R.id.code);
		assertEquals(6, code.length());
		// Once the code is sent, the button label becomes a countdown starting 已发送验证码（.
		assertTrue(((TextView) login.findViewById(R.id.code)).getText().toString().startsWith("已发送验证码（"));
	}

	@Test
	public void theRightCodeSignsInAndOpensTheProfileForm() {
		String code = getCode(login, R.id.phone, R.id.code);
		type(login, R.id.codetext, code);
		login.findViewById(R.id.login).performClick();
		Host.waitFor(login::isFinishing);
		assertEquals(InformationActivity.class.getName(), started(login));
		// After sign-in the stored user row must hold the typed number and a session equal to the
		// one in UserInfo.
		assertEquals(mobile, ToDatabase.checkUserDatabase(RuntimeEnvironment.getApplication()).get("phoneNum"));
		assertEquals(ToDatabase.checkUserDatabase(RuntimeEnvironment.getApplication()).get("session"),
				UserInfo.getInfo().getSession());
	}

	@Test
	public void aLostConnectionAtSignInEndsTheWaitWithAMessage() {
		type(login, R.id.codetext, getCode(login, R.id.phone, R.id.code));
		// The code is fetched before the failure is set, so only the login request fails.
		Host.backend().fail("/passport/login");
		login.findViewById(R.id.login).performClick();
		Host.waitForToast("登陆错误，请检查网络！");
		// The waiting dialog must be closed and the screen left open for another try.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(login.isFinishing());
	}

	@Test
	public void wrongInputsAreRefusedOnBothScreens() {
		login.findViewById(R.id.login).performClick();
		assertEquals("请输入手机号！", ShadowToast.getTextOfLatestToast());
		type(login, R.id.phone, mobile);
		// A five-digit code is refused as missing; a six-digit wrong one gets a different message.
		type(login, R.id.codetext, "12345");
		login.findViewById(R.id.login).performClick();
		assertEquals("请输入验证码！", ShadowToast.getTextOfLatestToast());
		type(login, R.id.codetext, otherCode(getCode(login, R.id.phone, R.id.code)));
		login.findViewById(R.id.login).performClick();
		assertEquals("验证码错误！", ShadowToast.getTextOfLatestToast());

		// On the register screen, an empty number gives 请输入手机号！ on the code button but 请输入正确手机！ on
		// submit, and the code is checked only after the number.
		RegisterActivity register = Robolectric.setupActivity(RegisterActivity.class);
		register.findViewById(R.id.button1).performClick();
		assertEquals("请输入手机号！", ShadowToast.getTextOfLatestToast());
		register.findViewById(R.id.button2).performClick();
		assertEquals("请输入正确手机！", ShadowToast.getTextOfLatestToast());
		type(register, R.id.editText1, mobile);
		register.findViewById(R.id.button2).performClick();
		assertEquals("请输入验证码！", ShadowToast.getTextOfLatestToast());
		type(register, R.id.editText2, otherCode(getCode(register, R.id.editText1, R.id.button1)));
		register.findViewById(R.id.button2).performClick();
		assertEquals("验证码错误！", ShadowToast.getTextOfLatestToast());
		assertNull(started(login));
		assertNull(started(register));
	}

	@Test
	public void registeringSignsInOpensPayingAndClosesBothScreens() {
		login.findViewById(R.id.regesit).performClick();
		// Register is opened from login's own intent so that a finished registration can also
		// close the login screen.
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class,
				shadowOf(login).getNextStartedActivity()).setup().get();
		type(register, R.id.editText2, getCode(register, R.id.editText1, R.id.button1));
		register.findViewById(R.id.button2).performClick();
		Host.waitFor(register::isFinishing);
		assertEquals(PayActivity.class.getName(), started(register));
		assertTrue(login.isFinishing());
		// The session saved in the user database must be the same one UserInfo holds in memory.
		String saved = ToDatabase.checkUserDatabase(RuntimeEnvironment.getApplication()).get("session");
		assertEquals(saved, UserInfo.getInfo().getSession());
	}

	@Test
	public void aUserWithAProfileGoesStraightToTheMainTabs() throws Exception {
		// signIn with true gives a user whose profile is done, so the form forwards to the main
		// tabs during setup.
		Host.signIn(mobile, true);
		InformationActivity form = Robolectric.setupActivity(InformationActivity.class);
		assertEquals(MainTabActivity.class.getName(), started(form));
		assertTrue(form.isFinishing());
	}

	@Test
	public void theProfileFormChecksEachFieldThenSendsItAndOpensTheMainTabs() throws Exception {
		String session = Host.signIn(mobile, false);
		InformationActivity form = Robolectric.setupActivity(InformationActivity.class);
		Runnable next = () -> form.findViewById(R.id.button1).performClick();
		next.run();
		assertEquals("请输入姓名！", ShadowToast.getTextOfLatestToast());
		type(form, R.id.editText1, "李雷");
		next.run();
		assertEquals("请输入省份！", ShadowToast.getTextOfLatestToast());

		Spinner province = form.findViewById(R.id.spinner1);
		Spinner city = form.findViewById(R.id.spinner2);
		// Choosing province 1 loads its cities in the background; index 0 of the city spinner
		// counts as no city, which is why the next click still asks for one.
		province.setSelection(1);
		Host.waitFor(() -> city.getAdapter() != null);
		assertEquals(3, city.getAdapter().getCount());
		assertEquals("海淀区", city.getAdapter().getItem(1));
		// Host.idle lets the spinner's selection listener run before the button reads the choices.
		Host.idle();
		next.run();
		assertEquals("请输入城市！", ShadowToast.getTextOfLatestToast());
		city.setSelection(1);
		Host.idle();
		next.run();
		assertEquals("请输入所在学校名称！", ShadowToast.getTextOfLatestToast());
		type(form, R.id.editText2, "第一中学");
		next.run();
		assertEquals("请输入所在班级！", ShadowToast.getTextOfLatestToast());
		type(form, R.id.editText3, "三班");
		next.run();

		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// The confirm message lists each field on its own line, in the form's order.
		assertEquals("姓名：李雷\n省份：北京\n城市：海淀区\n学校：第一中学\n班级：三班", shadowOf(confirm).getMessage());
		// informationGet reads the server's profile flag for the session: false before confirming
		// and true after the form is sent.
		assertFalse(Method.informationGet(session));
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The confirm dialog is replaced by the notice only after the server has answered.
		Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != confirm);
		assertTrue(Method.informationGet(session));
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(notice).getMessage().toString().contains("择校功能可使用三次"));
		notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertEquals(MainTabActivity.class.getName(), started(form));
	}

	/** A form with a name and Beijing chosen, its cities loaded. */
	private InformationActivity formInBeijing() throws Exception {
		Host.signIn(mobile, false);
		InformationActivity form = Robolectric.setupActivity(InformationActivity.class);
		type(form, R.id.editText1, "李雷");
		((Spinner) form.findViewById(R.id.spinner1)).setSelection(1);
		// The city spinner's adapter is set only once the cities for the province arrive.
		Host.waitFor(() -> ((Spinner) form.findViewById(R.id.spinner2)).getAdapter() != null);
		return form;
	}

	@Test
	public void aProfileThatCannotBeSentStaysOnTheForm() throws Exception {
		InformationActivity form = formInBeijing();
		((Spinner) form.findViewById(R.id.spinner2)).setSelection(1);
		type(form, R.id.editText2, "第一中学");
		type(form, R.id.editText3, "三班");
		Host.idle();
		form.findViewById(R.id.button1).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// The failure is set after the confirm dialog is up, so only the save request fails.
		Host.backend().fail("/user/editinfo/");
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.waitForToast("请检查网络！");
		// With the save failed, no notice follows, so the confirm dialog is still the latest one
		// and the form starts nothing.
		assertSame(confirm, ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(Method.informationGet(UserInfo.getInfo().getSession()));
		assertNull(started(form));
	}

	@Test
	public void aTouchWhereNoFieldHasFocusIsNoCrashOnTheProfileForm() throws Exception {
		InformationActivity form = formInBeijing();
		assertNull(form.getCurrentFocus());
		form.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
	}

	@Test
	public void aCityCanStillBePickedWhenAnotherProvincesCitiesFailToLoad() throws Exception {
		InformationActivity form = formInBeijing();
		Spinner city = form.findViewById(R.id.spinner2);
		// The city request for province 2 fails after Beijing's cities loaded; picking a city
		// afterwards must still not throw.
		Host.backend().fail("/school/ajax_city/");
		((Spinner) form.findViewById(R.id.spinner1)).setSelection(2);
		Host.waitForToast("请检查网络！");
		city.setSelection(1);
		Host.idle();
	}
}
