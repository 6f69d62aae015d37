/*
 * Lists the students who share an exam room with the student described by the launching intent.
 * onCreate copies name, room number, seat number, score and uid from the intent's "bundle" extra,
 * shows a spinner and starts a worker thread that posts these as JSON. The worker turns each
 * element of the JSON array reply into a Student and then sends one message to a main-thread
 * Handler that either shows a toast or binds the list. The adapter and the worker share the
 * students list, which getView reads by position.
 */
package com.example.sschool;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.list.Student;
import com.example.list.UserInfo;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ListSeatActivity extends Activity {

	/**
	 * Message.what values produced by sendPost and consumed by loginHandler's switch.
	 */
	public static final int LOGIN_TURE = 1;// 获取到数据
	public static final int LOGIN_FALSE = 0;// 没有数据
	public static final int NETWORK_FALSE = 2;// 无法通信

	private TextView titleTextView;
	private String name;
	private String roomnum;
	private String number;
	private String score;

	private String uid;
	/**
	 * Created by sendPost on the worker thread and read by the adapter only after LOGIN_TURE
	 * arrives on the main thread.
	 */
	private ArrayList<Student> students;

	ProgressDialog bar;
	/**
	 * Bound to the main thread because the activity is constructed there, so dialog and view
	 * changes in handleMessage happen on the UI thread.
	 */
	Handler loginHandler = new Handler() {

		public void handleMessage(Message msg) {

			switch (msg.what) {

			case LOGIN_FALSE:// 没有数据
				destoryLoading();
				Toast.makeText(ListSeatActivity.this, "学生数据正在收录中，请稍后再试。",
						Toast.LENGTH_SHORT).show();

				break;

			case LOGIN_TURE:// 获取到数据

				destoryLoading();
				ListView lv = (ListView) findViewById(R.id.listView1);

				// The adapter receives this same list instance, so the positions getView reads
				// match the adapter's count.
				lv.setAdapter(new SeatAdapter(students));
				break;

			case NETWORK_FALSE:// 通信或解析出错
				destoryLoading();
				Toast.makeText(ListSeatActivity.this, "请检查网络！", Toast.LENGTH_SHORT)
						.show();
				break;

			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Has to come before setContentView for the no-title feature to take effect.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_list_seat);
		titleTextView = (TextView) findViewById(R.id.titleTextView);
		titleTextView.setText("同一考场的学生");
		// Fills the fields the worker sends, so it must precede starting the thread.
		setDate();
		// Shown before the thread starts, so bar is already set when the handler cancels it.
		showLoading();
		new Thread() {

			@Override
			public void run() {
				sendPost();
			}

		}.start();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * A missing bundle or wrong value type is logged and swallowed, leaving the remaining fields
	 * null.
	 */
	public void setDate() {
		try {
			Bundle bd = getIntent().getBundleExtra("bundle");
			name = (String) bd.getSerializable("name");
			roomnum = (String) bd.getSerializable("roomnum");
			number = (String) bd.getSerializable("number");
			score = (String) bd.getSerializable("score");
			uid=(String) bd.getSerializable("uid");
			Log.d("TAGg", roomnum + "roomnum");
			Log.d("TAGg", number + "number");
			Log.d("TAGg", score + "score");
			Log.d("TAGg", uid + "uid");
			Log.d("TAGg", name + "name");

		} catch (Exception e) {
			Log.d("TAGg", e.toString());
		}
	}

	public void sendPost() {
		// Taken before the try so finally can always send it.
		Message msg = loginHandler.obtainMessage();
		HttpClient httpclient = new DefaultHttpClient();

		try {

			// A fresh list per call keeps repeated calls from accumulating students.
			students = new ArrayList<Student>();
			String uri = "http://www.school-data.example/school/classname/";
			HttpPost httppost = new HttpPost(uri);
			JSONObject obj = new JSONObject();
			obj.put("name", name);
			obj.put("score", score);
			obj.put("roomnum", roomnum);
			obj.put("number", number);
			// The uid sent is the session from UserInfo, not the uid field read in setDate.
			obj.put("uid", UserInfo.getInfo().getSession());
			StringEntity entity = new StringEntity(obj.toString(), "UTF-8");
			httppost.setEntity(entity);
			Log.d("TAGg", "XXX");
			HttpResponse response = httpclient.execute(httppost);
			int resopond = response.getStatusLine().getStatusCode();
			Log.d("TAGg", resopond + "");
			// Non-200 replies skip parsing; the empty list then yields LOGIN_FALSE.
			if (resopond == 200) {
				Log.d("TAGg", "yes");
				String rev = EntityUtils.toString(response.getEntity(), "UTF-8");
				Log.d("TAGg", rev);
				JSONArray jar = new JSONArray(rev);

				for (int i = 0; i < jar.length(); i++) { // 解析List
					JSONObject jb = jar.getJSONObject(i);
					String mName = jb.getString("name");
					// Drops the last two characters of the score, so "586.0" becomes "586"; a
					// score shorter than two characters throws, and the generic catch turns that
					// into NETWORK_FALSE.
					String mScore = jb.getString("score").substring(0,
							jb.getString("score").length() - 2);
					String mNumber = jb.getString("number");
					String mSchoolname = jb.getString("schoolName");
					String mClassname = jb.getString("className");

					String mQQ;
					// Only an empty "qq" string gets the placeholder; any other value, including
					// the text "null", is shown as received.
					if (jb.getString("qq").equals("")) {
						mQQ = "暂无";
					} else {
						mQQ = jb.getString("qq");
					}

					String mWeixin = jb.getString("weixin");
					// Constructor order is name, school, class, number, score, qq, weixin; the
					// adapter reads these back through Student's getters.
					students.add(new Student(mName, mSchoolname, mClassname,
							mNumber, mScore, mQQ, mWeixin));

				}

			}

			// An empty reply array or a skipped parse gives LOGIN_FALSE; at least one parsed
			// student gives LOGIN_TURE.
			if (students.size() > 0) {
				msg.what = LOGIN_TURE;
			} else {
				msg.what = LOGIN_FALSE;
			}
		} catch (ClientProtocolException e) {
			Log.d("TAGg", e.toString());
			msg.what = NETWORK_FALSE;
		} catch (IOException e) {
			Log.d("TAGg", e.toString());
			msg.what = NETWORK_FALSE;
		} catch (Exception e) {
			Log.d("TAGg", e.toString());
			msg.what = NETWORK_FALSE;

		} finally {
			// Always releases the connection and sends exactly one message, even after an
			// exception.
			httpclient.getConnectionManager().shutdown();
			// 收数线程响应的数据
			loginHandler.sendMessage(msg);// 收数线程结束
		}

	}

	public void showLoading() {

		bar = new ProgressDialog(this);
		bar.setMessage("正在加载……");
		bar.setCanceledOnTouchOutside(false);
		bar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		bar.show();
	}

	public void destoryLoading() {
		// Skips cancelling if no dialog was ever created.
		if (bar != null) {
			bar.cancel();
		}
	}

	private class SeatAdapter extends ArrayAdapter<Student> {
		public SeatAdapter(ArrayList<Student> list) {
			// The 0 resource is never inflated, because getView always builds its own row layout.
			super(ListSeatActivity.this, 0, list);
		}

		@Override
		public boolean areAllItemsEnabled() {
			// With isEnabled returning false, no row responds to taps.
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			return false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// if we weren't given a view, inflate one

			if (convertView == null) {
				// A recycled convertView is reused as is; a new row is inflated only when none is
				// given.
				convertView = getLayoutInflater().inflate(
						R.layout.list_seat__listview_item, null);
			}

			// Reads the activity's list directly; it is the list passed to the constructor, so
			// this equals getItem(position).
			Student student = students.get(position);

			// 根据该列表项对应的Student对象设置各文本框的显示内容
			TextView nameTextView = (TextView) convertView
					.findViewById(R.id.textnnme);
			nameTextView.setText(student.getName());

			TextView schoolTextView = (TextView) convertView
					.findViewById(R.id.textSchool);
			schoolTextView.setText(student.getSchool());

			TextView classTextView = (TextView) convertView
					.findViewById(R.id.textClass);
			classTextView.setText(student.getClassroom());
			TextView qqTextView = (TextView) convertView
					.findViewById(R.id.textQQ);
			qqTextView.setText(student.getQq());
			TextView seatTextView = (TextView) convertView
					.findViewById(R.id.textSeat);
			// The seat field comes from the reply's "number" value stored in Student.
			seatTextView.setText(student.getSeatnumber());

			TextView scoreTextView = (TextView) convertView
					.findViewById(R.id.textGrade);
			// Shows the score after its last two characters were trimmed in sendPost.
			scoreTextView.setText(student.getGrade());

			return convertView;
		}
	}

}
