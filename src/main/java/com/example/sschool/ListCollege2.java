/*
 * Shows a read-only list of people returned by a remote lookup keyed by three identifiers from the
 * launching intent. onCreate reads the identifiers, shows a spinner and starts a worker thread
 * that posts them as JSON and parses the JSON array reply into four parallel string lists. The
 * worker finishes by sending one message to a main-thread Handler, whose code either shows a toast
 * or binds the list view; each branch first cancels the spinner. The adapter reads all four lists
 * at the same position, so they must keep equal length and order.
 */
package com.example.sschool;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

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

public class ListCollege2 extends Activity {

	/**
	 * These three codes are the Message.what values that sendPost sets and loginHandler switches
	 * on.
	 */
	public static final int LOGIN_TURE = 1;// 获取到数据
	public static final int LOGIN_FALSE = 0;// 没有数据
	public static final int NETWORK_FALSE = 2;// 无法通信
	private TextView titleTextView;
	private String schoolID;
	private String proID;
	private String uid;
	/**
	 * Filled by sendPost with one entry per reply element, in reply order; getView indexes all
	 * four lists with the same position.
	 */
	private ArrayList<String> names;
	private ArrayList<String> qqNums;
	private ArrayList<String> schoolNames;
	private ArrayList<String> clssNumbers;
	ProgressDialog bar;
	/**
	 * Created as a field while the activity is built on the main thread, so handleMessage runs
	 * there and may touch views the worker thread must not.
	 */
	Handler loginHandler = new Handler() {

		public void handleMessage(Message msg) {

			switch (msg.what) {

			case LOGIN_FALSE:// 没有数据
				destoryLoading();
				Toast.makeText(ListCollege2.this, "暂无数据！", Toast.LENGTH_SHORT)
						.show();

				break;

			case LOGIN_TURE:// 获取到数据

				destoryLoading();
				ListView lv = (ListView) findViewById(R.id.listView1);

				// The adapter wraps names, so the row count is the number of names; the other
				// three lists are read alongside by index.
				lv.setAdapter(new schoolAdapter(names));
				break;

			case NETWORK_FALSE:// 通信或解析出错
				destoryLoading();
				Toast.makeText(ListCollege2.this, "请检查网络！", Toast.LENGTH_SHORT)
						.show();
				break;

			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this call has to stay first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_list_college2);
		titleTextView = (TextView) findViewById(R.id.titleTextView);
		titleTextView.setText("校友");
		// Must run before the worker starts, because sendPost reads the three fields it sets.
		setDate();
		showLoading();
		new Thread() {

			@Override
			public void run() {
				sendPost();
			}

		}.start();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without adding any items, so no menu entries are inflated.
		return true;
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
	 * Any exception, such as a missing "bundle" extra, is only logged; fields not yet assigned
	 * stay null and are then sent as they are.
	 */
	public void setDate() {
		try {
			Bundle bd = getIntent().getBundleExtra("bundle");
			schoolID = (String) bd.getSerializable("schoolID");
			proID = (String) bd.getSerializable("proID");
			uid = (String) bd.getSerializable("uid");
			Log.d("TAGg", schoolID);
			Log.d("TAGg", proID);
			Log.d("TAGg", uid);

		} catch (Exception e) {
			Log.d("TAGg", e.toString());
		}
	}

	public void sendPost() {
		int resopond;
		// Obtained before the try so the finally block can send it on every path.
		Message msg = loginHandler.obtainMessage();
		HttpClient httpclient = new DefaultHttpClient();

		try {

			// Lists are rebuilt on each call, so a repeated call replaces earlier results instead
			// of appending.
			names = new ArrayList<String>();
			qqNums = new ArrayList<String>();
			schoolNames = new ArrayList<String>();
			clssNumbers = new ArrayList<String>();
			String uri = "http://www.school-data.example/school/find/";
			HttpPost httppost = new HttpPost(uri);
			// The body is {"name":schoolID,"pro":proID,"uid":uid}; the school identifier goes
			// under the key "name".
			JSONObject obj = new JSONObject();
			obj.put("name", schoolID);
			obj.put("pro", proID);
			obj.put("uid", uid);
			StringEntity entity = new StringEntity(obj.toString(), "UTF-8");
			httppost.setEntity(entity);
			Log.d("TAGg", "XXX");
			HttpResponse response = httpclient.execute(httppost);
			resopond = response.getStatusLine().getStatusCode();
			Log.d("TAGg", resopond + "");
			// Any status other than 200 skips parsing, leaves the lists empty and so reports
			// LOGIN_FALSE, not NETWORK_FALSE.
			if (resopond == 200) {
				Log.d("TAGg", "yes");

				String rev = EntityUtils.toString(response.getEntity(), "UTF-8");
				Log.d("TAGg", rev + "requst");

				JSONArray jar = new JSONArray(rev);

				for (int i = 0; i < jar.length(); i++) { // 解析List
					JSONObject jb = jar.getJSONObject(i);

					String mName = jb.getString("real_name");
					names.add(mName);
					// A JSON null in "qq" comes back from getString as the text "null" and is
					// shown as the placeholder instead.
					if (jb.getString("qq").equals("null")) {
						qqNums.add("暂无");
					} else {
						qqNums.add(jb.getString("qq"));
					}
					schoolNames.add(jb.getString("schoolName"));
					clssNumbers.add(jb.getString("className"));

				}

			}
			// A 200 reply of "[]" leaves names empty and gives LOGIN_FALSE.
			if (names.size() > 0) {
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
			// The connection is shut down and exactly one message is sent per call, whether
			// parsing succeeded or threw.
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
		// Guards against a dialog that was never created.
		if (bar != null) {
			bar.cancel();
		}
	}

	/**
	 * Passes 0 as the layout resource because getView always supplies its own inflated row, so the
	 * ArrayAdapter default view is never built.
	 */
	private class schoolAdapter extends ArrayAdapter<String> {
		public schoolAdapter(ArrayList<String> s) {
			super(ListCollege2.this, 0, s);
		}

		@Override
		public boolean areAllItemsEnabled() {
			// Together with isEnabled this makes every row display-only and not clickable.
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
				convertView = getLayoutInflater().inflate(
						R.layout.list_college2_listview_item, null);
			}

			// 在此处设置动态内容

			TextView nameTextView = (TextView) convertView
					.findViewById(R.id.name);
			nameTextView.setText("姓名：" + names.get(position));

			TextView qqTextView = (TextView) convertView
					.findViewById(R.id.phoneNum);
			qqTextView.setText("QQ:" + qqNums.get(position));

			TextView classNumTextView = (TextView) convertView
					.findViewById(R.id.classNum);
			classNumTextView.setText("班级：" + clssNumbers.get(position));

			TextView schoolNameTextView = (TextView) convertView
					.findViewById(R.id.schoolName);
			schoolNameTextView.setText("学校：" + schoolNames.get(position));

			Drawable btnDrawable = getContext().getResources().getDrawable(
					R.drawable.college2_list_item);
			// The background is reapplied on every bind, including recycled rows.
			convertView.setBackgroundDrawable(btnDrawable);

			return convertView;
		}
	}

}
