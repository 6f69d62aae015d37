/*
 * Exercises the four-tab main screen and its pages. It covers pay prompts for unpaid users, the
 * device check on opening, the back key, score search and university lists, the trial limit,
 * detail pages with following, and a major's web page. Before each test, signIn signs in a new
 * number, and openTabs keeps the tab host in tabs so the @After can pause, stop and destroy it.
 * search fills the 择校 page's spinners and score, taps search and builds ListCollege from the
 * started intent; rows then waits for its adapter and reads each row's button label. detailOf
 * builds the intent a detail page is opened with, and openDetail waits until the page's majors
 * have arrived.
 */
package com.example.tab;

import static com.example.host.Host.nextStarted;
import static com.example.host.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.webkit.WebView;

import com.example.host.Host;
import com.example.list.ToDatabase;
import com.example.sschool.DetailCollegeActivity;
import com.example.sschool.ListCollege;
import com.example.sschool.PayActivity;
import com.example.sschool.ProInfo;
import com.example.sschool.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChooseTest {

	private final Context app = RuntimeEnvironment.getApplication();
	private final String mobile = Host.newMobile();
	private String session;
	private ActivityController<MainTabActivity> tabs;

	@Before
	public void signIn() throws Exception {
		session = Host.signIn(mobile, true);
	}

	@After
	public void closeTheTabs() {
		if (tabs != null)
			tabs.pause().stop().destroy();
	}

	private MainTabActivity openTabs() {
		tabs = Robolectric.buildActivity(MainTabActivity.class).setup();
		return tabs.get();
	}

	private static String title(Dialog dialog) {
		// getTitle gives a CharSequence that may be null; String.valueOf makes text of it either
		// way, "null" when absent.
		return String.valueOf(shadowOf((AlertDialog) dialog).getTitle());
	}

	private static List<String> payPrompts() {
		List<String> titles = new ArrayList<>();
		// getShownDialogs covers every dialog shown during the test, so an empty list proves no
		// tab switch raised the pay prompt.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog instanceof AlertDialog && title(dialog).contains("付费后即可开启哦~"))
				titles.add(title(dialog));
		return titles;
	}

	/** The rows of a university list, once the server has answered. */
	private static List<String> rows(ListCollege list) {
		ListView lv = list.findViewById(R.id.listView1);
		Host.waitFor(() -> lv.getAdapter() != null);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			rows.add(((Button) lv.getAdapter().getView(i, null, lv).findViewById(R.id.button1)).getText().toString());
		return rows;
	}

	/** Searches on the 择校 page and opens the list it starts. */
	private static ListCollege search(Activity select, int type, String score, int province) {
		((Spinner) select.findViewById(R.id.spinner_type)).setSelection(type);
		((EditText) select.findViewById(R.id.edit_lastscore)).setText(score);
		((Spinner) select.findViewById(R.id.spi_prov)).setSelection(province);
		select.findViewById(R.id.btn_search).performClick();
		return Robolectric.buildActivity(ListCollege.class, nextStarted()).setup().get();
	}

	@Test
	public void anUnpaidUserIsOfferedPayingOnEveryTabButTheFirst() {
		MainTabActivity main = openTabs();
		TabHost host = main.getTabHost();
		ShadowTabHost tabHost = Shadow.extract(host);
		for (String tag : new String[] { "择校", "关注", "考场", "校友" })
			assertEquals(tag, tabHost.getSpecByTag(tag).getTag());
		assertTrue(Host.startCurrentTab(main) instanceof SelectSchoolActivity);

		// Switching to a locked tab raises a prompt titled with the tab name and the pay text;
		// cancelling goes back to tab 0, and confirming starts PayActivity.
		host.setCurrentTab(1);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("关注(付费后即可开启哦~)", title(prompt));
		assertEquals("添加关注大学，可以通过大数据实时计算该大学的报考难度。", shadowOf(prompt).getMessage());
		prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.idle();
		assertEquals(0, host.getCurrentTab());

		host.setCurrentTab(3);
		prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("校友(付费后即可开启哦~)", title(prompt));
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertEquals(PayActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void aPaidUserMovesFreelyAndEachGroupStartsItsPage() {
		Host.backend().markPaid(session);
		MainTabActivity main = openTabs();
		Class<?>[] pages = { SelectSchoolActivity.class, OptionalActivity.class, ExamActivity.class, CollegeActivity.class };
		for (int i = 0; i < pages.length; i++) {
			main.getTabHost().setCurrentTab(i);
			// The order of pages is the tab order, and the activity each tab starts must be of the
			// matching class.
			assertEquals(pages[i], Host.startCurrentTab(main).getClass());
		}
		assertEquals(new ArrayList<String>(), payPrompts());
	}

	@Test
	public void withoutASavedUserTheTabsClose() {
		// Without a stored user, MainTabActivity finishes during its own setup.
		ToDatabase.delUserInfo(app);
		assertTrue(openTabs().isFinishing());
	}

	@Test
	public void signedInOnAnotherDeviceTheUserIsLoggedOut() throws Exception {
		// The device id is set to one value, and the backend is told that this number signed in
		// with a different imei, so opening the tabs deletes the stored user and shows the
		// message.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
		Host.call("http://www.login-service.example/passport/login",
				"{\"name\":\"" + mobile + "\",\"imei\":\"860000000000002\"}");
		openTabs();
		Host.waitFor(() -> ToDatabase.checkUserDatabase(app) == null && ShadowAlertDialog.getLatestAlertDialog() != null
				&& "您的账号已经在其他设备登录！".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
	}

	@Test
	public void theBackKeyAsksAgainAndConfirmsWhileAnUpdateDownloads() {
		MainTabActivity main = openTabs();
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The first back press only toasts; the screen stays open.
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());

		// With running_download true in the sschool preferences, back asks for confirmation
		// instead of toasting.
		app.getSharedPreferences("sschool", 0).edit().putBoolean("running_download", true).commit();
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("正在更新版本！退出将无法更新！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void theScoreIsCheckedBeforeSearching() {
		Activity select = Host.startCurrentTab(openTabs());
		Runnable searchButton = () -> select.findViewById(R.id.btn_search).performClick();
		searchButton.run();
		assertEquals("请选择文理科类型！", ShadowToast.getTextOfLatestToast());
		((Spinner) select.findViewById(R.id.spinner_type)).setSelection(1);
		searchButton.run();
		assertEquals("请输入高考分数！", ShadowToast.getTextOfLatestToast());
		// A negative number and non-digit text both give the same message; ShadowToast.reset makes
		// each assertion see that round's toast.
		for (String wrong : new String[] { "-5", "六百" }) {
			ShadowToast.reset();
			((EditText) select.findViewById(R.id.edit_lastscore)).setText(wrong);
			searchButton.run();
			assertEquals("请输入正确的高考分数！", ShadowToast.getTextOfLatestToast());
		}
		// No search passed its checks, so nothing was started.
		assertEquals(null, nextStarted());
	}

	@Test
	public void searchingListsRiskyOrSafeUniversitiesByBatchAndName() {
		Activity select = Host.startCurrentTab(openTabs());
		ListCollege risky = search(select, 2, "660", 1);
		Intent sent = risky.getIntent();
		// The bundle carries studenttype "2" and status "0", and each row puts the batch in
		// parentheses before the name.
		assertEquals("2", sent.getBundleExtra("bundle").getSerializable("studenttype"));
		assertEquals("0", sent.getBundleExtra("bundle").getSerializable("status"));
		List<String> expected = new ArrayList<>();
		expected.add("(一批次)北京大学");
		expected.add("(一批次)清华大学");
		assertEquals(expected, rows(risky));

		TextView safe = select.findViewById(R.id.tv_status_f);
		// Tapping tv_status_f swaps both backgrounds: safe shows its pressed drawable, and
		// tv_status_b falls back to the plain risk drawable.
		safe.performClick();
		assertEquals(R.drawable.select_btn_safe_pre_hdpi, shadowOf(safe.getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.select_btn_risk_hdpi,
				shadowOf(select.findViewById(R.id.tv_status_b).getBackground()).getCreatedFromResId());
		expected.clear();
		expected.add("(三批次)北京城市学院");
		assertEquals(expected, rows(search(select, 2, "660", 2)));
	}

	@Test
	public void theFourthSearchOfAnUnpaidUserEndsTheTrial() {
		Activity select = Host.startCurrentTab(openTabs());
		// Each of the first three searches by an unpaid user lists rows; the fourth shows the
		// trial-over alert, whose positive button starts PayActivity and closes that list.
		for (int i = 0; i < 3; i++)
			assertFalse(rows(search(select, 1, "600", 1)).isEmpty());
		ListCollege fourth = search(select, 1, "600", 1);
		Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog over = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("试用已结束，付费即可开启完整功能哦~", shadowOf(over).getMessage());
		assertEquals("取消", over.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		over.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertEquals(PayActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(fourth.isFinishing());
	}

	/** A university's page as the follow list and the school search open it: its id and the session. */
	private Intent detailOf(String schoolId) {
		Bundle bundle = new Bundle();
		bundle.putString("schoolID", schoolId);
		bundle.putString("sid", session);
		// The bundle holds schoolID and sid, the keys DetailCollegeActivity reads from the
		// "bundle" extra.
		return new Intent(app, DetailCollegeActivity.class).putExtra("bundle", bundle);
	}

	private static DetailCollegeActivity openDetail(Intent intent) {
		DetailCollegeActivity detail = Robolectric.buildActivity(DetailCollegeActivity.class, intent).setup().get();
		LinearLayout majors = detail.findViewById(R.id.ll);
		// Majors are added to ll only after the server answers, so a non-empty ll marks the page
		// as loaded.
		Host.waitFor(() -> majors.getChildCount() > 0);
		return detail;
	}

	@Test
	public void aUniversitysPageShowsItsFieldsAndMajorsAndIsFollowedAndUnfollowed() throws Exception {
		ListCollege list = search(Host.startCurrentTab(openTabs()), 2, "660", 1);
		ListView lv = list.findViewById(R.id.listView1);
		Host.waitFor(() -> lv.getAdapter() != null);
		// The first row's button opens the detail page of the first listed school.
		lv.getAdapter().getView(0, null, lv).findViewById(R.id.button1).performClick();
		DetailCollegeActivity detail = openDetail(nextStarted());

		assertEquals("北京大学", text(detail, R.id.titleTextView));
		assertEquals("综合类", text(detail, R.id.textView5));
		assertEquals("是", text(detail, R.id.textView6));
		assertEquals("是", text(detail, R.id.textsort));
		assertEquals("1", text(detail, R.id.textView11));
		assertEquals("公立", text(detail, R.id.textView18));
		assertEquals("硕士学位授权点251个", text(detail, R.id.textView15));
		assertEquals("博士学位授权点235个", text(detail, R.id.textView7));
		LinearLayout majors = detail.findViewById(R.id.ll);
		assertEquals(2, majors.getChildCount());
		assertEquals("(一批次)计算机科学与技术", ((Button) majors.getChildAt(0)).getText().toString());

		ImageView follow = detail.findViewById(R.id.titleImageView);
		// The follow icon shows the plain drawable while unfollowed and the pressed one while
		// followed.
		assertEquals(R.drawable.decol_nav_btn_focus_hdpi, shadowOf(follow.getDrawable()).getCreatedFromResId());
		String follows = "http://www.campus-guide.example/user/collect/uid?uid=" + session;
		follow.performClick();
		Host.waitForToast("关注成功！");
		assertEquals(R.drawable.decol_nav_btn_focus_pre_hdpi, shadowOf(follow.getDrawable()).getCreatedFromResId());
		// The server's follow list, read from the collect URL, holds the school after the first
		// tap and is "[]" after the second.
		assertTrue(Host.call(follows, null).contains("北京大学"));
		follow.performClick();
		Host.waitForToast("取消关注！");
		assertEquals(R.drawable.decol_nav_btn_focus_hdpi, shadowOf(follow.getDrawable()).getCreatedFromResId());
		assertEquals("[]", Host.call(follows, null));
	}

	@Test
	public void anUnrankedUniversityWithoutDegreesSaysSo() {
		// School 9 has no rank and no degree counts, so those fields show placeholders, and 否 and
		// 私立 are shown.
		DetailCollegeActivity detail = openDetail(detailOf("9"));
		assertEquals("暂无排名", text(detail, R.id.textView11));
		assertEquals("否", text(detail, R.id.textView6));
		assertEquals("私立", text(detail, R.id.textView18));
		assertEquals("暂无数据", text(detail, R.id.textView15));
		assertEquals("暂无数据", text(detail, R.id.textView7));
	}

	@Test
	public void aMajorsButtonOpensItsPageForThatSchoolAndBatch() throws Exception {
		// Child 1 of ll is the second major button; it starts ProInfo with that major's school and
		// batch.
		openDetail(detailOf("1")).<LinearLayout>findViewById(R.id.ll).getChildAt(1).performClick();
		ProInfo major = Robolectric.buildActivity(ProInfo.class, nextStarted()).setup().get();
		WebView page = major.findViewById(R.id.webView1);
		Host.waitFor(() -> shadowOf(page).getLastLoadedUrl() != null);
		String url = shadowOf(page).getLastLoadedUrl();
		// The web view loads a URL whose path carries the session, the specialty, school id 1 and
		// batch 1.
		assertEquals("http://www.school-app.example/index/kk/uid/" + session + "/specialtyname/102/schoolid/1/batch/1", url);
		String html = Host.call(url, null);
		// The served page must name the school and the major and contain 682.
		assertTrue(html.contains("北京大学 计算机科学与技术") && html.contains("682"));
	}
}
