package com.example.tab;

import static com.example.host.Host.nextStarted;
import static com.example.host.Host.text;
import static com.example.host.Host.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.example.host.Host;
import com.example.method.Method;
import com.example.sschool.DetailCollegeActivity;
import com.example.sschool.FocusSelectInput;
import com.example.sschool.ListCollege2;
import com.example.sschool.ListSeatActivity;
import com.example.sschool.R;

import java.time.ZonedDateTime;
import java.time.ZoneOffset;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The follow, exam-room and schoolmate tabs are a paid user's, so each test marks its user paid. */
@RunWith(RobolectricTestRunner.class)
public class FollowExamMatesTest {

	/**
	 * Backend user id returned by sign-in; it is passed as uid in the direct backend calls below.
	 */
	private String session;
	/**
	 * Set only by openTab, so it stays null in tests that build their activity some other way.
	 */
	private ActivityController<MainTabActivity> tabs;

	@Before
	public void signInAPaidUser() throws Exception {
		// A new mobile each time, so each test gets its own backend user with empty follows, exam
		// seat and admission.
		session = Host.signIn(Host.newMobile(), true);
		// markPaid looks the session up in the backend's users and sets its paid flag; a session
		// the backend never issued would fail here.
		Host.backend().markPaid(session);
	}

	@After
	public void close() {
		// The clock and the failing path are fields of the backend object, not of this test, so a
		// value left set would still apply to whatever calls that backend next.
		Host.backend().setClock(null);
		Host.backend().fail(null);
		// JUnit makes a new instance for each test, so tabs is null here unless this test called
		// openTab.
		if (tabs != null)
			tabs.pause().stop().destroy();
	}

	private Activity openTab(int tab) {
		// setup() runs the activity through create, start and resume before the tab is switched.
		tabs = Robolectric.buildActivity(MainTabActivity.class).setup();
		tabs.get().getTabHost().setCurrentTab(tab);
		// The activity hosted in the chosen tab is what the tests inspect, not MainTabActivity
		// itself.
		return Host.startCurrentTab(tabs.get());
	}

	private static void toast(Runnable click, String expected) {
		// Clearing first means the assertion sees only the toast raised by this click, not one
		// left from an earlier step.
		ShadowToast.reset();
		click.run();
		assertEquals(expected, ShadowToast.getTextOfLatestToast());
	}

	private static ListAdapter waitForList(ListView list) {
		// The list is filled only after the backend answers, so both a set adapter and a visible
		// list are awaited before rows are read.
		Host.waitFor(() -> list.getAdapter() != null && list.getVisibility() == View.VISIBLE);
		return list.getAdapter();
	}

	@Test
	public void theFollowTabListsFollowsWithTheirHeatAndDeletesThem() throws Exception {
		Activity follows = openTab(1);
		assertEquals(OptionalActivity.class, follows.getClass());
		TextView blank = follows.findViewById(R.id.blankTextView);
		// With no follows yet, the blank notice is what the tab shows once its load finishes.
		Host.waitFor(() -> blank.getVisibility() == View.VISIBLE);

		// Adds the follow straight on the backend (route school/collect, uid and schoolId from the
		// JSON body), bypassing the app's UI.
		Host.call("http://www.schoolapp.example/school/collect/", "{\"uid\":\"" + session + "\",\"schoolId\":\"3\"}");
		// Pausing and resuming is how the test gets the tab to load its list again, so the follow
		// added above shows.
		tabs.pause().resume();
		ListView list = follows.findViewById(R.id.listView);
		ListAdapter rows = waitForList(list);
		assertEquals(1, rows.getCount());
		View row = rows.getView(0, null, list);
		assertEquals("复旦大学", text(row, R.id.button1));
		// The heat value is 100 × followers / all backend users, in integer division, so it
		// depends on how many users earlier tests created; e.g. 1 follower among 4 users gives 25.
		// Only the shape is checked for that reason.
		assertTrue(text(row, R.id.baokaonandu).matches("\\(热度指数: \\d+\\)"));
		assertEquals(View.INVISIBLE, blank.getVisibility());

		row.findViewById(R.id.btnLiner).performClick();
		Intent detail = nextStarted();
		assertEquals(DetailCollegeActivity.class.getName(), detail.getComponent().getClassName());
		// The row's school id travels in a bundle extra named "bundle", under the key schoolID.
		assertEquals("3", detail.getBundleExtra("bundle").getString("schoolID"));

		row.findViewById(R.id.imageButton1).performClick();
		Host.waitForToast("删除成功！");
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(View.VISIBLE, blank.getVisibility());
		// An empty follow set comes back from the backend as the JSON text [].
		assertEquals("[]", Host.call("http://www.campus-guide.example/user/collect/uid?uid=" + session, null));
	}

	@Test
	public void aLostConnectionOnTheFollowTabIsToldAndDeletesNothing() throws Exception {
		Host.call("http://www.schoolapp.example/school/collect/", "{\"uid\":\"" + session + "\",\"schoolId\":\"3\"}");
		Activity follows = openTab(1);
		ListView list = follows.findViewById(R.id.listView);
		ListAdapter rows = waitForList(list);
		// Every request whose path contains this text is read and then left unanswered, so the
		// delete never reaches the backend.
		Host.backend().fail("/user/calcollect/");
		rows.getView(0, null, list).findViewById(R.id.imageButton1).performClick();
		Host.waitForToast("请检查网络！");
		// The pause and idle let any late callback run, so a row dropped after the toast would
		// still make the count check fail.
		Thread.sleep(200);
		Host.idle();
		assertEquals(1, rows.getCount());
		assertFalse(Method.checkSchool(follows, "复旦大学"));

		// Now the list request itself is dropped, so reloading the tab has to report the lost
		// connection too.
		Host.backend().fail("/user/collect/uid");
		ShadowToast.reset();
		tabs.pause().resume();
		Host.waitForToast("请检查网络！");
	}

	@Test
	public void theSearchFindsUniversitiesFollowsThemAndOpensThem() {
		openTab(1).findViewById(R.id.titleImageSearch).performClick();
		// Robolectric only records the started intent, so the search activity is built here from
		// that intent.
		FocusSelectInput search = Robolectric.buildActivity(FocusSelectInput.class, nextStarted()).setup().get();
		// An empty search box is rejected with a toast before any request is sent.
		toast(() -> search.findViewById(R.id.tv_search).performClick(), "请输入搜索内容");

		type(search, R.id.editText1, "北京");
		search.findViewById(R.id.tv_search).performClick();
		ListView list = search.findViewById(R.id.listView1);
		ListAdapter rows = waitForList(list);
		// Names are matched by containment, so every university whose name holds 北京 is listed.
		assertEquals(2, rows.getCount());
		View row = rows.getView(1, null, list);
		assertEquals("北京城市学院", text(row, R.id.button1));

		row.findViewById(R.id.imageButton1).performClick();
		Host.waitForToast("关注成功！");
		ShadowToast.reset();
		row.findViewById(R.id.imageButton1).performClick();
		// The backend keeps follows in a set, so a second follow of the same id is refused and the
		// app reports it as already followed.
		Host.waitForToast("已关注！");

		row.findViewById(R.id.button1).performClick();
		// Tapping the name opens the detail page with this row's id, 9.
		assertEquals("9", nextStarted().getBundleExtra("bundle").getString("schoolID"));
	}

	@Test
	public void aFollowThatDoesNotReachTheServerIsToldAndNotKept() throws Exception {
		FocusSelectInput search = Robolectric.setupActivity(FocusSelectInput.class);
		type(search, R.id.editText1, "北京");
		search.findViewById(R.id.tv_search).performClick();
		ListView list = search.findViewById(R.id.listView1);
		View row = waitForList(list).getView(1, null, list);
		// Only the follow request is dropped; the search that filled the list has already been
		// answered.
		Host.backend().fail("/school/collect/");
		row.findViewById(R.id.imageButton1).performClick();
		Host.waitForToast("请检查网络！");
		Thread.sleep(200);
		assertTrue(Method.checkSchool(search, "北京城市学院"));
	}

	private static long noonOn(int month, int day) {
		// Noon UTC stays on the same calendar day in every zone from UTC−12 to UTC+11, so the date
		// the app derives doesn't shift with the test machine's zone.
		return ZonedDateTime.of(2026, month, day, 12, 0, 0, 0, ZoneOffset.UTC).toInstant().toEpochMilli();
	}

	@Test
	public void outsideTheExamDaysOnlyTheNoticeShows() {
		// June 11 is the first day after the window the notice names (June 3 to June 10).
		Host.backend().setClock(noonOn(6, 11));
		Activity exam = openTab(2);
		assertEquals(View.INVISIBLE, exam.findViewById(R.id.layout_exam).getVisibility());
		assertEquals(View.VISIBLE, exam.findViewById(R.id.layout_time).getVisibility());
		toast(() -> exam.findViewById(R.id.btn_time).performClick(), "开放时间：6月3日-6月10日");
	}

	@Test
	public void theExamFormChecksEachFieldInOrder() {
		// June 3 is the first open day; the form is shown from it.
		Host.backend().setClock(noonOn(6, 3));
		Activity exam = openTab(2);
		assertEquals(View.VISIBLE, exam.findViewById(R.id.layout_exam).getVisibility());
		Runnable submit = () -> exam.findViewById(R.id.btn_vertify).performClick();
		// Each submit checks the fields in order and stops at the first failing one, so filling
		// one field at a time moves the toast on to the next field.
		toast(submit, "请输入考点名称！");
		type(exam, R.id.edit_centre, "青岛二中考点");
		toast(submit, "请输入考场号！");
		type(exam, R.id.edit_room, "12");
		toast(submit, "请输入座位号！");
		// Negative and non-numeric seats are both refused.
		for (String wrong : new String[] { "-1", "三" }) {
			type(exam, R.id.edit_number, wrong);
			toast(submit, "请输入正确的座位号！");
		}
		type(exam, R.id.edit_number, "7");
		toast(submit, "请输入模拟考试成绩！");
		// Negative and non-numeric scores are both refused.
		for (String wrong : new String[] { "-20", "高" }) {
			type(exam, R.id.edit_score, wrong);
			toast(submit, "请输入正确的模拟考试成绩！");
		}
		// No valid form was submitted, so no seat list was started.
		assertEquals(null, nextStarted());
	}

	@Test
	public void aGoodExamFormListsTheStudentsInTheSameRoom() throws Exception {
		String other = Host.serverUser(Host.newMobile(), true);
		// Seats another user in the same centre and room (seat 8, score 551) before this user
		// submits, so the room holds two students.
		Host.call("http://www.school-data.example/school/classname/", "{\"name\":\"青岛二中考点\",\"roomnum\":\"12\","
				+ "\"number\":\"8\",\"score\":\"551\",\"uid\":\"" + other + "\"}");
		// June 10 is the last day of the window and still lets the form through.
		Host.backend().setClock(noonOn(6, 10));
		Activity exam = openTab(2);
		type(exam, R.id.edit_centre, "青岛二中考点");
		type(exam, R.id.edit_room, "12");
		type(exam, R.id.edit_number, "7");
		type(exam, R.id.edit_score, "560");
		exam.findViewById(R.id.btn_vertify).performClick();
		ListSeatActivity seats = Robolectric.buildActivity(ListSeatActivity.class, nextStarted()).setup().get();
		ListView list = seats.findViewById(R.id.listView1);
		ListAdapter rows = waitForList(list);
		// The backend lists every user with the same centre and room, in the order users were
		// created; this test's user was created in setup before the other one, so it comes first.
		assertEquals(2, rows.getCount());
		assertEquals("560", text(rows.getView(0, null, list), R.id.textGrade));
		View row = rows.getView(1, null, list);
		assertTrue(text(row, R.id.textnnme).startsWith("用户"));
		assertEquals("一中", text(row, R.id.textSchool));
		assertEquals("三班", text(row, R.id.textClass));
		// The backend sends an empty qq for a user who never set one, and the row shows that as
		// 暂无.
		assertEquals("暂无", text(row, R.id.textQQ));
		assertEquals("8", text(row, R.id.textSeat));
		assertEquals("551", text(row, R.id.textGrade));
	}

	@Test
	public void aLostConnectionEndsTheWaitOnBothListsOfMates() {
		// One fragment drops both the exam-room and the schoolmate requests, since both paths
		// contain /school/.
		Host.backend().fail("/school/");
		Bundle bundle = new Bundle();
		// The same bundle serves both activities, so every listed key is filled with "1".
		for (String key : new String[] { "name", "roomnum", "number", "score", "schoolID", "proID", "uid" })
			bundle.putSerializable(key, "1");
		for (Class<? extends Activity> list : List.of(ListSeatActivity.class, ListCollege2.class)) {
			ShadowToast.reset();
			Robolectric.buildActivity(list, new Intent().putExtra("bundle", bundle)).setup();
			Host.waitForToast("请检查网络！");
			// The loading dialog must be gone after the failure; otherwise the screen would stay
			// blocked.
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		}
	}

	@Test
	public void theSchoolmateFinderChecksItsInputs() {
		Activity mates = openTab(3);
		// The school name is checked before the major.
		toast(() -> mates.findViewById(R.id.btn_vertify).performClick(), "请输入考取的学校名称！");
		type(mates, R.id.edit_lastschool, "山东大学");
		// The loading text changes once the typed name's majors have loaded; only then is the
		// missing major choice the reason for the next toast.
		Host.waitFor(() -> "数据加载完成。".equals(text(mates.findViewById(android.R.id.content), R.id.loading_text)));
		Host.idle();
		toast(() -> mates.findViewById(R.id.btn_vertify).performClick(), "请选择考取的专业名称！");
	}

	@Test
	public void aNameThatFindsNoUniversityIsToldAndClearsTheChoiceAndTheNextNameIsLookedUp() {
		Activity mates = openTab(3);
		Spinner majors = mates.findViewById(R.id.spinner222);
		// A name the backend doesn't know gives an empty answer, which the app reports with the
		// same toast as a lost connection.
		type(mates, R.id.edit_lastschool, "火星大学");
		Host.waitForToast("请检查网络！");
		type(mates, R.id.edit_lastschool, "山东大学");
		Host.waitFor(() -> majors.getAdapter() != null);
		// Item 0 is the placeholder naming the university, so index 1 is the first real major.
		majors.setSelection(1);
		Host.idle();
		ShadowToast.reset();
		// A second unknown name must clear the major chosen for 山东大学, so the final verify starts
		// nothing.
		type(mates, R.id.edit_lastschool, "月球大学");
		Host.waitForToast("请检查网络！");
		mates.findViewById(R.id.btn_vertify).performClick();
		assertEquals(null, nextStarted());
	}

	@Test
	public void withNoMajorsLoadedVerifyDoesNothing() {
		Activity mates = openTab(3);
		// With the majors request dropped, the spinner never gets a list to choose from.
		Host.backend().fail("/ajax_pro/");
		type(mates, R.id.edit_lastschool, "山东大学");
		Host.waitForToast("请检查网络！");
		mates.findViewById(R.id.btn_vertify).performClick();
		assertEquals(null, nextStarted());
	}

	private static void online(boolean on) {
		// Marks every network the shadow ConnectivityManager knows as connected or disconnected,
		// so the app's connectivity checks see the change.
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		for (NetworkInfo network : manager.getAllNetworkInfo())
			shadowOf(network).setConnectionStatus(on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
	}

	@Test
	public void aNameChangedOfflineDuringALookupIsTheOneLookedUpNext() {
		Activity mates = openTab(3);
		Spinner majors = mates.findViewById(R.id.spinner222);
		type(mates, R.id.edit_lastschool, "山东大学");
		online(false);
		// The name is changed while offline, during the lookup of the first name.
		type(mates, R.id.edit_lastschool, "复旦大学");
		online(true);
		Host.waitFor(() -> majors.getAdapter() != null);
		// The first item names the university whose majors were loaded, so it shows which name was
		// looked up last.
		assertEquals("复旦大学的专业", majors.getAdapter().getItem(0));
	}

	@Test
	public void aChosenMajorListsTheUsersAdmittedToTheSameUniversityAndMajor() throws Exception {
		String other = Host.serverUser(Host.newMobile(), true);
		// Admits another user to school 5 and major 501; the test expects 山东大学 and its major 法学 to
		// carry those ids in the data, since only a match on both lists that user.
		Host.call("http://www.school-data.example/school/find/", "{\"name\":\"5\",\"pro\":\"501\",\"uid\":\"" + other + "\"}");
		Activity mates = openTab(3);
		type(mates, R.id.edit_lastschool, "山东大学");
		Spinner majors = mates.findViewById(R.id.spinner222);
		Host.waitFor(() -> majors.getAdapter() != null);
		assertEquals("山东大学的专业", majors.getAdapter().getItem(0));
		assertEquals("法学", majors.getAdapter().getItem(1));
		majors.setSelection(1);
		Host.idle();
		mates.findViewById(R.id.btn_vertify).performClick();
		ListCollege2 found = Robolectric.buildActivity(ListCollege2.class, nextStarted()).setup().get();
		ListView list = found.findViewById(R.id.listView1);
		ListAdapter rows = waitForList(list);
		// The backend lists every user admitted to the same school and major, this user included,
		// so there are two rows.
		assertEquals(2, rows.getCount());
		View row = rows.getView(1, null, list);
		assertTrue(text(row, R.id.name).startsWith("姓名：用户"));
		assertEquals("QQ:暂无", text(row, R.id.phoneNum));
		assertEquals("学校：一中", text(row, R.id.schoolName));
		assertEquals("班级：三班", text(row, R.id.classNum));
		// Row 0 can't be tapped.
		assertFalse(rows.isEnabled(0));
	}
}
