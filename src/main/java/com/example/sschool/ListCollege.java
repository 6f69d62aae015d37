/*
 * Shows the list of universities matching the student type, score and province passed in the
 * launching intent's bundle, and opens a detail screen for the one tapped. onCreate reads the
 * extras with setDate, shows a loading dialog and runs sendPost on a worker thread. sendPost fills
 * a list of school names and three maps keyed by name (id, batch, score), then sends one message
 * to loginHandler. On the UI thread the handler closes the dialog and shows the list, a toast, or
 * a payment prompt. Each row's button passes that school's id, score and batch to
 * DetailCollegeActivity.
 */
package com.example.sschool;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.list.UserInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListCollege extends Activity {

	private TextView titleTextView;
	private String studenttype;
	private String score;
	private String province;
	private String school;
	/**
	 * Set only when the bundle has a status extra; sendPost adds it to the request only when it is
	 * not null.
	 */
	private String selectCode;
	/**
	 * Response order of school names; batch, scoreMap and schoolsID are keyed by the same names.
	 */
	private ArrayList<String> schools;
	private HashMap<String, String> schoolsID;
	private HashMap<String, String> batch;
	private HashMap<String, String> scoreMap;
	
	ProgressDialog bar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_list_college);
		titleTextView = (TextView) findViewById(R.id.titleTextView);
		titleTextView.setText("选择大学");
		// setDate must run first because sendPost reads the fields it sets, and the loading dialog
		// must exist before the worker's message arrives to close it.
		setDate();
		showLoading();
		@SuppressWarnings("unused")
		Thread t = new Thread() {
			public void run() {
				sendPost();
			}
		};
		t.start();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	public void setDate() {
		try {
			Intent it = this.getIntent();
			Bundle bd = it.getBundleExtra("bundle");
			// "1" becomes 文科; any other value becomes 理科.
			if (((String) bd.getSerializable("studenttype")).equals("1")) {
				studenttype = "文科";
			} else {
				studenttype = "理科";
			}
			Log.d("TAGg", studenttype);
			score = (String) bd.getSerializable("score");
			Log.d("TAGg", score);
			school = (String) bd.getSerializable("school");
			// Province values below 2 are sent as an empty string, and values of 2 or more are
			// shifted down by one, e.g. "5" becomes "4".
			if (Integer.valueOf((String) bd.getSerializable("province")) < 2) {
				province = "";
			}
			if (Integer.valueOf((String) bd.getSerializable("province")) >= 2) {
				province = Integer.valueOf((String) bd
						.getSerializable("province")) - 1 + "";
			}
			if (bd.getSerializable("status") != null) {
				selectCode = (String) bd.getSerializable("status");
			}

		} catch (Exception e) {
			Log.e("", e.toString());
		}

	}

	/**
	 * Result codes sent from sendPost to loginHandler.
	 */
	public static final int LOGIN_FALSE = 0;
	public static final int LOGIN_TURE = 1;
	public static final int NETWORK_FALSE = 2;
	public static final int PAY = 3;

	Handler loginHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Every case closes the loading dialog first, so it never outlives the request.
			switch (msg.what) {
			case LOGIN_FALSE:
				destoryLoading();
				Toast.makeText(ListCollege.this, "暂无数据",
						Toast.LENGTH_SHORT).show();
				break;
			case LOGIN_TURE:
				destoryLoading();
				ListView lv;
				lv = (ListView) findViewById(R.id.listView1);
				// The list is filled on the worker thread but shown only after this message, by
				// which time the worker has finished writing to it.
				lv.setAdapter(new schoolAdapter(schools));
				break;
			case NETWORK_FALSE:
				destoryLoading();
				Toast.makeText(ListCollege.this, "请检查网络！",
						Toast.LENGTH_SHORT).show();
				break;
			case PAY:
				destoryLoading();
				// The dialog cannot be dismissed by touch or Back; both of its buttons end this
				// activity, and one of them opens PayActivity first.
				Dialog alertDialog = new AlertDialog.Builder(ListCollege.this)
						.setCancelable(false)
						.setTitle("温馨提示")
						.setMessage("试用已结束，付费即可开启完整功能哦~")
						.setPositiveButton("去支付",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										Intent in_pay = new Intent();
										in_pay.setClass(ListCollege.this,
												PayActivity.class);
										startActivity(in_pay);
										finish();
									}
								})
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										finish();
									}
								}).create();
				alertDialog.show();
				break;
			}
		}
	};

	public void sendPost() {
		// An obtained message starts with what equal to 0, i.e. LOGIN_FALSE, which is what gets
		// sent if no branch below sets it.
		Message msg = loginHandler.obtainMessage();
		String rev = "";
		try {
			// All collections are recreated on each call, so a repeat call never mixes old and new
			// results.
			schools = new ArrayList<String>();
			schoolsID = new HashMap<String, String>();
			batch = new HashMap<String, String>();
			scoreMap = new HashMap<String, String>();
			HttpClient httpclient = new DefaultHttpClient();
			String uri = "http://api.school-service.example/school/s/";
			HttpPost httppost = new HttpPost(uri);
			UserInfo use = UserInfo.getInfo();
			JSONObject obj = new JSONObject();
			obj.put("score", score);
			obj.put("province", province);
			obj.put("studenttype", studenttype);
			obj.put("uid", use.getSession());
			if(selectCode!=null){
				obj.put("status", selectCode);
			}
			httppost.setEntity(new StringEntity(obj.toString(), "UTF-8"));
			Log.d("TAGg", "XXX");
			HttpResponse response = httpclient.execute(httppost);
			int code = response.getStatusLine().getStatusCode();
			Log.d("TAGg", code + "");
			// A non-200 status leaves schools empty and falls through to LOGIN_FALSE.
			if (code == 200) {
				Log.d("TAGg", "yes");
				rev = EntityUtils.toString(response.getEntity(),"UTF-8");
				Log.d("TAGg", rev);
				// If the body is a JSON object rather than an array, this throws JSONException,
				// and the body is then re-read below as an object.
				JSONArray jar = new JSONArray(rev);
				jar.toString();
				for (int i = 0; i < jar.length(); i++) {
					JSONObject jb = jar.getJSONObject(i);
					schools.add(jb.getString("schoolname"));
					schoolsID.put(jb.getString("schoolname"),
							jb.getString("id"));
					batch.put(jb.getString("schoolname"),
							jb.getString("batch"));
					scoreMap.put(jb.getString("schoolname"),
							jb.getString("score"));
				}
			}
			if (schools.size() > 0) {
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
		} catch (JSONException e) {
			// A status of "2" means PAY and any other status means no data; if the body is not an
			// object or has no status field, e2 is swallowed and what stays LOGIN_FALSE.
			try {
				JSONObject jb = new JSONObject(rev);
				if (jb.getString("status").equals("2")) {
					msg.what = PAY;
				} else {
					msg.what = LOGIN_FALSE;
				}

			} catch (Exception e2) {
			}
		} catch (Exception e) {
			Log.d("TAGg", e.toString());
			msg.what = NETWORK_FALSE;

		} finally {
			// Sent on every path, so the loading dialog is always closed.
			loginHandler.sendMessage(msg);
		}
	}

	public void showLoading() {
		bar = new ProgressDialog(this);
		bar.setMessage("正在加载……");
		//点击屏幕时不消失
		bar.setCanceledOnTouchOutside(false);
		bar.setProgressStyle(ProgressDialog.STYLE_SPINNER); //圆圈
		bar.show();
		
	}

	public void destoryLoading() {
		//判断是否为空
		if (bar != null) {
			bar.cancel();
		}
	}

	/**
	 * Holds one row's school id and name; score and batch are looked up by that name when the
	 * button is clicked.
	 */
	class BTlistener implements View.OnClickListener {

		private String schoolid;
		private String schoolName;

		public BTlistener(String id, String name) {
			schoolid = id;
			schoolName = name;
		}

		@Override
		public void onClick(View v) {
			Bundle b = new Bundle();
			b.putSerializable("schoolID", schoolid);
			b.putSerializable("sid", UserInfo.getInfo().getSession());
			b.putSerializable("score", scoreMap.get(schoolName));
			b.putSerializable("batch", batch.get(schoolName));
			b.putSerializable("studenttype", studenttype);
			b.putSerializable("msgClass", 0);
			Intent in = new Intent();	
			in.setClass(ListCollege.this, DetailCollegeActivity.class);
			in.putExtra("bundle", b);
			startActivity(in);
		}
	}

	/**
	 * Resource 0 is passed because getView inflates its own row layout and never uses the default
	 * one.
	 */
	private class schoolAdapter extends ArrayAdapter<String> {
		public schoolAdapter(ArrayList<String> s) {
			super(ListCollege.this, 0, s);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Recycled rows are reused, but the text and listener are set again on every bind, so
			// a reused button always targets its current school.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.list_college_listview_item, null);
			}
			Button bt = (Button) convertView.findViewById(R.id.button1);
			// Batches "1", "2" and "3" become Chinese numerals and other values are shown as they
			// are, e.g. batch "2" for school X gives "(二批次)X".
			String no = batch.get(schools.get(position));
			if (batch.get(schools.get(position)).equals("1")) {
				no = "一";
			}
			if (batch.get(schools.get(position)).equals("2")) {
				no = "二";
			}
			if (batch.get(schools.get(position)).equals("3")) {
				no = "三";
			}
			String str = "(" + no + "批次)" + schools.get(position);
			bt.setText(str);
			bt.setOnClickListener(new BTlistener(schoolsID.get(schools
					.get(position)), schools.get(position)));
			return convertView;
		}
	}

}
