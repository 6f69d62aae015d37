/*
 * Drives the personal page, the contact and account editor, withdrawal, sharing, the guide, update
 * checks, sign-out and the paying screens against the backend reached through Host. Before each
 * test, signIn signs in the number from Host.newMobile and keeps the returned session. Most tests
 * reach the personal page through openPersonal, which builds the tab host, taps its title icon and
 * waits for the server's invite code (yq) to show. An activity that a click starts is built from
 * the intent Host.nextStarted returns, so each open must come right after the click that started
 * it. Both @After methods undo backend settings a test may have changed and destroy the tab host
 * if one was made.
 */
package com.example.sschool;

import static com.example.host.Host.nextStarted;
import static com.example.host.Host.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.alipay.AlipayAppActivity;
import com.example.host.Host;
import com.example.list.ToDatabase;
import com.example.list.UserInfo;
import com.example.method.Method;
import com.example.tab.MainTabActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PersonalPayTest {

	/**
	 * The session is what Host.signIn returned; tests pass it to backend calls and compare it with
	 * what the screens send.
	 */
	private final Context app = RuntimeEnvironment.getApplication();
	private final String mobile = Host.newMobile();
	private String session;
	private ActivityController<MainTabActivity> tabs;

	@Before
	public void signIn() throws Exception {
		session = Host.signIn(mobile, true);
	}

	@After
	public void backToTheManifestsVersionAndReconnect() {
		// Puts back version code 1, since the update test raises it to 2, and clears any path that
		// was made to fail.
		Host.backend().setVersionCode(1);
		Host.backend().fail(null);
	}

	@After
	public void closeTheTabs() {
		// Only tests that went through openPersonal have a tab host, and openPersonal already
		// paused and stopped it, so destroy is the next valid step for the controller.
		if (tabs != null)
			tabs.destroy();
	}

	private static <T extends Activity> T open(Class<T> screen) {
		// The intent from nextStarted carries the extras the previous screen put in, so the new
		// activity sees what the app would give it.
		return Robolectric.buildActivity(screen, nextStarted()).setup().get();
	}

	private static JSONObject profile(String session) throws Exception {
		// Reads the profile JSON straight from the server, so tests compare screens with the
		// server's own yq and money values.
		return new JSONObject(Host.call("http://www.app-backend.example/user/index/uid/" + session, null));
	}

	private static AlertDialog waitForDialog(String title) {
		// The latest dialog may still be an older one, so the wait also matches the title;
		// getTitle gives a CharSequence, hence String.valueOf.
		Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// Host.idle runs after the click so that work the button's handler posted has run before
		// the caller checks its effects.
		Host.idle();
	}

	/** The personal page, opened from the title icon of the 择校 tab, once the server's values show. */
	private ActivityController<PersonalActivity> openPersonal() throws Exception {
		tabs = Robolectric.buildActivity(MainTabActivity.class).setup();
		Host.startCurrentTab(tabs.get()).findViewById(R.id.titleImageView).performClick();
		ActivityController<PersonalActivity> personal = Robolectric.buildActivity(PersonalActivity.class, nextStarted()).setup();
		// The page fills text_num6 with the server's yq, so waiting for it means the profile load
		// has reached the page before callers read other fields.
		String yq = profile(session).getString("yq");
		Host.waitFor(() -> yq.equals(text(personal.get(), R.id.text_num6)));
		// Pausing and stopping the tab host matches it being covered by the new page, and leaves
		// it ready for the later destroy or restart.
		tabs.pause().stop();
		return personal;
	}

	@Test
	public void thePersonalPageShowsTheProfileAndTheNameGroupTogglesWeixinAndQq() throws Exception {
		// Puts a qq value on the server before the page opens, so text_num2 later shows 10001.
		Host.call("http://www.campus-app.example/user/editqq/", "{\"uid\":\"" + session + "\",\"qq\":\"10001\"}");
		PersonalActivity page = openPersonal().get();
		assertEquals("￥0", text(page, R.id.text_num3));
		assertEquals("1.0", text(page, R.id.text_num5));

		ExpandableListView list = page.findViewById(R.id.expandablelist);
		// Group 0 is the name group; its label is the mobile number with 用户 in front, which also
		// shows that the list's adapter received the profile.
		Host.waitFor(() -> list.getChildCount() > 0
				&& ("用户" + mobile).equals(((TextView) list.getChildAt(0).findViewById(R.id.text_num)).getText().toString()));
		LinearLayout rows = page.findViewById(R.id.layout);
		// While the group is collapsed the weixin row is not in the view tree at all, so
		// findViewById returns null rather than a hidden view.
		assertNull(page.findViewById(R.id.layout_weixin));

		expandTheNameGroup(page);
		// Expanding inserts the two rows at indexes 2 and 3 of layout, between existing rows
		// rather than at the end.
		assertEquals(2, rows.indexOfChild(page.findViewById(R.id.layout_weixin)));
		assertEquals(3, rows.indexOfChild(page.findViewById(R.id.layout_qq)));
		assertEquals("10001", text(page, R.id.text_num2));
		// No weixin value has been set, so text_num4 shows the placeholder; the modify test later
		// fills it.
		assertEquals("未填写", text(page, R.id.text_num4));
		// After expanding, list children 1 and 2 carry the profile's province and district, then
		// school and class.
		assertEquals("北京", ((TextView) list.getChildAt(1).findViewById(R.id.text1)).getText().toString());
		assertEquals("海淀区", ((TextView) list.getChildAt(1).findViewById(R.id.text2)).getText().toString());
		assertEquals("一中", ((TextView) list.getChildAt(2).findViewById(R.id.text1)).getText().toString());
		assertEquals("三班", ((TextView) list.getChildAt(2).findViewById(R.id.text2)).getText().toString());
		// While the group is expanded, its arrow icon is the up drawable.
		assertEquals(R.drawable.info_btn_arrow_up_hdpi, shadowOf(((ImageView) list.getChildAt(0)
				.findViewById(R.id.image_collapse)).getDrawable()).getCreatedFromResId());

		// A second tap on the same group collapses it and removes both rows again.
		expandTheNameGroup(page);
		assertNull(page.findViewById(R.id.layout_weixin));
	}

	@Test
	public void aLostConnectionOnThePersonalPageIsToldAndEndsTheWait() {
		// Only the profile request fails, so the page's load must end with the network-error
		// toast.
		Host.backend().fail("/user/index/uid/");
		Robolectric.setupActivity(PersonalActivity.class);
		Host.waitForToast("请检查网络！");
		// The latest dialog is the one shown while loading, and it must be closed after the
		// failure rather than left up.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/** Taps the name group, which shows (or hides) the WeChat and QQ rows. */
	private static void expandTheNameGroup(PersonalActivity page) {
		ExpandableListView list = page.findViewById(R.id.expandablelist);
		// performItemClick on child 0 at position 0 goes through the list's own group-click
		// handling, the same way a tap would.
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		Host.idle();
	}

	@Test
	public void modifyFollowsItsTypeRefusesEmptyAndSavesAValueThatShowsOnReturn() throws Exception {
		String[][] types = { { "微信", "请输入微信号" }, { "QQ", "请输入QQ号" }, { "支付宝", "请输入支付宝账号" } };
		// For type 0, 1 and 2 the title and hint come from the matching row of types, and saving
		// an empty field toasts that hint with ！ appended.
		for (int type = 0; type < 3; type++) {
			Intent intent = new Intent(app, ModifyActivity.class).putExtra("type", type);
			ModifyActivity modify = Robolectric.buildActivity(ModifyActivity.class, intent).setup().get();
			assertEquals(types[type][0], text(modify, R.id.titleTextView));
			assertEquals(types[type][1], ((EditText) modify.findViewById(R.id.edit_number)).getHint().toString());
			modify.findViewById(R.id.btn_save).performClick();
			assertEquals(types[type][1] + "！", ShadowToast.getTextOfLatestToast());
		}

		ActivityController<PersonalActivity> personal = openPersonal();
		expandTheNameGroup(personal.get());
		// Tapping the weixin row starts ModifyActivity, which open then builds from the started
		// intent.
		personal.get().findViewById(R.id.layout_weixin).performClick();
		ModifyActivity modify = open(ModifyActivity.class);
		((EditText) modify.findViewById(R.id.edit_number)).setText("leilei_wx");
		modify.findViewById(R.id.btn_save).performClick();
		// The editor finishes only once the save has gone through, and the success toast follows.
		Host.waitFor(modify::isFinishing);
		assertEquals("修改成功！", ShadowToast.getTextOfLatestToast());
		// After a pause and resume the page shows the saved value, which the test waits for in
		// text_num4.
		personal.pause().resume();
		Host.waitFor(() -> "leilei_wx".equals(text(personal.get(), R.id.text_num4)));
	}

	@Test
	public void aTouchWhereNoFieldHasFocusIsNoCrashOnPayOrModify() {
		for (Activity screen : new Activity[] { Robolectric.setupActivity(PayActivity.class),
				Robolectric.setupActivity(ModifyActivity.class) }) {
			assertNull(screen.getCurrentFocus());
			// The arguments are downTime 0, eventTime 0, ACTION_DOWN, x 1, y 1 and metaState 0;
			// the test passes as long as onTouchEvent throws nothing while getCurrentFocus is
			// null.
			screen.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		}
	}

	@Test
	public void moneyIsWithdrawnOnlyToABoundAccountAndOnlyWhenThereIsSome() throws Exception {
		openPersonal().get().findViewById(R.id.layout_money).performClick();
		// Host.idle lets MoneyActivity finish loading before btn_change is read.
		ActivityController<MoneyActivity> money = Robolectric.buildActivity(MoneyActivity.class, nextStarted()).setup();
		Host.idle();
		// With no account bound the button reads 绑定, and withdrawing only raises an alert asking
		// for an account.
		assertEquals("绑定", text(money.get(), R.id.btn_change));
		money.get().findViewById(R.id.btn_get).performClick();
		assertEquals("请绑定支付宝账号！", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));

		// The bind button opens the editor for the account type, whose title matches type 2 in the
		// modify test.
		money.get().findViewById(R.id.btn_change).performClick();
		ModifyActivity bind = open(ModifyActivity.class);
		assertEquals("支付宝", text(bind, R.id.titleTextView));
		((EditText) bind.findViewById(R.id.edit_number)).setText("leilei@example.com");
		bind.findViewById(R.id.btn_save).performClick();
		Host.waitFor(bind::isFinishing);
		money.pause().resume();
		Host.waitFor(() -> "leilei@example.com".equals(text(money.get(), R.id.textview_alipaynum)));

		// The account is bound but the balance is still zero, so the withdrawal is refused with
		// the failure dialog.
		money.get().findViewById(R.id.btn_get).performClick();
		waitForDialog("提现失败！");

		// A second server user submits this user's yq as its vcode, which gives this user a
		// balance; the withdrawal then succeeds and the server's money drops to 0.00.
		String other = Host.serverUser(Host.newMobile(), true);
		Host.call("http://www.campus-app.example/user/vcode/",
				"{\"uid\":\"" + other + "\",\"vcode\":\"" + profile(session).getString("yq") + "\"}");
		money.get().findViewById(R.id.btn_get).performClick();
		waitForDialog("将在3个工作日内返现到您的支付宝账号!");
		assertEquals("0.00", profile(session).getString("money"));
	}

	@Test
	public void sharingHandsTheInviteCodeToTheSystemsChooser() throws Exception {
		openPersonal().get().findViewById(R.id.layout_share).performClick();
		ShareActivity share = open(ShareActivity.class);
		String text = text(share, R.id.tv_share);
		// The share text must start with the product name and end with this user's yq.
		assertTrue(text.startsWith("高考分析师") && text.endsWith(profile(session).getString("yq")));

		share.findViewById(R.id.btn_share).performClick();
		// The share button starts the system chooser, and the ACTION_SEND text intent it wraps
		// travels as EXTRA_INTENT.
		Intent chooser = nextStarted();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals(text, send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void theGuideGoesPageByPageAndAboutShowsTheApp() throws Exception {
		PersonalActivity personal = openPersonal().get();
		personal.findViewById(R.id.layout_user).performClick();
		MainActivity guide = open(MainActivity.class);
		ImageView image = guide.findViewById(R.id.imageView1);
		// Each tap on imageView1 moves to the next guide drawable, and the tap on the third page
		// finishes the guide.
		for (int page : new int[] { R.drawable.lead01, R.drawable.lead02, R.drawable.lead03 }) {
			assertEquals(page, shadowOf(image.getDrawable()).getCreatedFromResId());
			image.performClick();
		}
		assertTrue(guide.isFinishing());

		personal.findViewById(R.id.layout_about).performClick();
		// layout_about opens HelpActivity, whose title reads 关于.
		assertEquals("关于", text(open(HelpActivity.class), R.id.titleTextView));
	}

	@Test
	public void withNoNewerVersionTheUpdateSaysSo() throws Exception {
		openPersonal().get().findViewById(R.id.layout_update).performClick();
		// The backend's version code is still 1 here, so the check finds nothing newer and only
		// toasts.
		Host.waitForToast("已经是最新版本！");
	}

	@Test
	public void aNewerVersionIsDownloadedInTheBackgroundButAnotherAppsApkIsNotInstalled() throws Exception {
		// The apk is saved under external storage, so the shadow environment must report storage
		// as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// With version 2 on the backend, the update check offers the update dialog.
		Host.backend().setVersionCode(2);
		openPersonal().get().findViewById(R.id.layout_update).performClick();
		click(waitForDialog("软件版本更新"), DialogInterface.BUTTON_POSITIVE);

		AlertDialog download = waitForDialog("下载最新版本");
		TextView percent = download.findViewById(R.id.tv_number);
		// The test waits for progress above 0% before pressing the positive button, which sends
		// the download to the background, where it is followed through a notification.
		Host.waitFor(() -> !"0%".equals(percent.getText().toString()));
		click(download, DialogInterface.BUTTON_POSITIVE);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification 0 must read 下载完成, and running_download in the sschool preferences must be
		// false; the default true means a missing key still counts as running.
		Host.waitFor(() -> shadowOf(notifications).getNotification(0) != null && "下载完成".equals(String.valueOf(
				shadowOf(notifications).getNotification(0).extras.getCharSequence(Notification.EXTRA_TEXT)))
				&& !app.getSharedPreferences("sschool", 0).getBoolean("running_download", true));
		File saved = new File(Environment.getExternalStorageDirectory(), "com.example.sschool/Update.apk");
		// The saved Update.apk must match stubs/update.apk byte for byte.
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/update.apk")), Files.readAllBytes(saved.toPath()));
		// No install intent is started, since the downloaded apk belongs to another app.
		assertNull(nextStarted());
	}

	@Test
	public void quittingDeletesTheSavedUserAndReturnsToSignIn() throws Exception {
		PersonalActivity personal = openPersonal().get();
		personal.findViewById(R.id.btn_quit).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("将退出当前账号！", shadowOf(confirm).getMessage());
		click(confirm, DialogInterface.BUTTON_POSITIVE);
		// Confirming must delete both the stored user row and the in-memory UserInfo before
		// LoginActivity starts.
		assertNull(ToDatabase.checkUserDatabase(app));
		assertNull(UserInfo.getInfo());
		Intent started = nextStarted();
		assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
		assertTrue(personal.isFinishing());

		// Back on the sign-in screen resumes the tabs below, which leave without a saved user.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, started).setup().get();
		login.onBackPressed();
		assertTrue(login.isFinishing());
		// The tab host was stopped in openPersonal, so restart then resume is the controller's
		// valid way to bring it back.
		tabs.restart().resume();
		assertTrue(tabs.get().isFinishing());
	}

	@Test
	public void aPaidUserGoesOnToTheProfileForm() {
		// markPaid makes the server report this session as paid, so PayActivity forwards to
		// InformationActivity and closes during setup.
		Host.backend().markPaid(session);
		PayActivity pay = Robolectric.setupActivity(PayActivity.class);
		assertEquals(InformationActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(pay.isFinishing());
	}

	/** Pays by Alipay with a code (or none) and returns the order screen it opens. */
	private AlipayAppActivity payByAlipay(Activity pay, String code) {
		((EditText) pay.findViewById(R.id.edit_key)).setText(code);
		pay.findViewById(R.id.btn_pay).performClick();
		// The positive button of the payment choice picks the in-app order screen; the negative
		// one picks the web page, as the web-payment test shows.
		click(waitForDialog("请选择支付方式"), DialogInterface.BUTTON_POSITIVE);
		// The order screen starts only after the code check answers, so the test waits for a
		// started intent before opening it.
		Host.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		return open(AlipayAppActivity.class);
	}

	@Test
	public void alipayAnswersUnpaidSoPayingFailsUntilATestMarksTheUserPaid() {
		ActivityController<PayActivity> pay = Robolectric.buildActivity(PayActivity.class).setup();
		AlipayAppActivity order = payByAlipay(pay.get(), "");
		// An empty code gives the wrong-code toast, yet payment still goes on at the full price of
		// ￥98.
		assertEquals("激活码错误", ShadowToast.getTextOfLatestToast());
		assertEquals("高考分析师", text(order, R.id.product_subject));
		assertEquals("￥98", text(order, R.id.product_price));
		order.findViewById(R.id.pay).performClick();
		Host.waitFor(order::isFinishing);
		// The order screen's result toast carries the status and memo it received, here the unpaid
		// answer.
		assertEquals("支付结果：resultStatus=6001;memo=未支付", ShadowToast.getTextOfLatestToast());

		// Each resume of PayActivity checks payment again: while unpaid it toasts a failure and
		// stays open, and after markPaid the next resume finishes it.
		pay.pause().resume();
		Host.waitForToast("支付失败！");
		assertFalse(pay.get().isFinishing());
		Host.backend().markPaid(session);
		pay.pause().resume();
		Host.waitFor(pay.get()::isFinishing);
	}

	@Test
	public void anotherUsersInviteCodeLowersThePriceAndCreditsThemAndAnUnknownOneIsRefused() throws Exception {
		String other = Host.serverUser(Host.newMobile(), true);
		PayActivity pay = Robolectric.setupActivity(PayActivity.class);
		// Another user's yq lowers the price from ￥98 to ￥88, and that user is credited the
		// difference: 98 − 88 = 10.00.
		assertEquals("￥88", text(payByAlipay(pay, profile(other).getString("yq")), R.id.product_price));
		assertEquals("10.00", profile(other).getString("money"));

		((EditText) pay.findViewById(R.id.edit_key)).setText("ABCDEF");
		pay.findViewById(R.id.btn_pay).performClick();
		click(waitForDialog("请选择支付方式"), DialogInterface.BUTTON_POSITIVE);
		// An unknown code is refused with a dialog only after the payment method has been chosen.
		waitForDialog("优惠激活码错误\n请核对优惠激活码重新输入");
	}

	@Test
	public void webPaymentOpensTheBackendsPageForTheUserAndCodeAndLeavesThemUnpaid() throws Exception {
		PayActivity pay = Robolectric.setupActivity(PayActivity.class);
		((EditText) pay.findViewById(R.id.edit_key)).setText("ABCDEF");
		pay.findViewById(R.id.btn_pay).performClick();
		click(waitForDialog("请选择支付方式"), DialogInterface.BUTTON_NEGATIVE);
		WebView page = open(AlipayActivity.class).findViewById(R.id.webView);
		String url = shadowOf(page).getLastLoadedUrl();
		// The web page URL carries the session as uid and the typed code as vcode.
		assertEquals("http://www.campus-app.example/user/webpay/?uid=" + session + "&vcode=ABCDEF", url);
		// Loading the page alone pays nothing: the page reads 未支付 and Method.checkPost stays false
		// for the session.
		assertTrue(Host.call(url, null).contains("未支付"));
		assertFalse(Method.checkPost(session));
	}
}
