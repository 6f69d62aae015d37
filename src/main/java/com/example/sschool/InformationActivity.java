/*
 * Collects the user's name, province, city, school and class, sends them to the server once, then
 * opens the main tabs. On start it asks Method.informationGet with the session id, and a true
 * result skips the form and goes straight to MainTabActivity. The province spinner is filled from
 * a fixed list whose positions serve as province ids. Picking a province fetches its cities on a
 * worker thread, and cityHandler hands them back to the UI thread for the city spinner. sp1 and
 * sp2 hold the current province and city labels, which the submit check, the confirmation text and
 * the id lookups in sendInfor all read.
 */
package com.example.sschool;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.example.list.UserInfo;
import com.example.method.Method;
import com.example.tab.MainTabActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is itself the province spinner's selection listener; the city spinner gets its own
 * anonymous listener each time cities arrive.
 */
public class InformationActivity extends Activity implements
		AdapterView.OnItemSelectedListener {

	private EditText name;
	private EditText schoolName;
	private EditText classroom;
	private Spinner province;
	private Spinner city;
	private Button next;
	private TextView titleTextView;
	private ArrayList<String> provinceList;
	private ArrayList<String> cityList;
	private HashMap<String, String> provinceMap;
	private HashMap<String, String> cityMap;
	private SQLiteDatabase db;

	/**
	 * Labels of the selected province and city, written by the spinner listeners; the ids sent to
	 * the server are looked up from them through provinceMap and cityMap.
	 */
	private String sp1 = "";
	private String sp2 = "";

	ArrayAdapter<String> adapter;
	ArrayAdapter<String> adapter2;

	/**
	 * Result of Method.informationGet; when true the form is never built.
	 */
	private boolean isCheck = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UserInfo userinfo = UserInfo.getInfo();
		String sid = userinfo.getSession();
		isCheck = Method.informationGet(sid);
		if (isCheck) {
			Intent intent = new Intent(InformationActivity.this,
					MainTabActivity.class);
			startActivity(intent);
			// finish removes this activity, so Back from the main tabs does not return to the
			// form.
			finish();
		} else {
			// Must come before setContentView, or the window feature request is rejected.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.activity_information);

			titleTextView = (TextView) findViewById(R.id.titleTextView);
			titleTextView.setText(R.string.information);
			name = (EditText) findViewById(R.id.editText1);
			schoolName = (EditText) findViewById(R.id.editText2);
			classroom = (EditText) findViewById(R.id.editText3);
			province = (Spinner) findViewById(R.id.spinner1);
			city = (Spinner) findViewById(R.id.spinner2);
			next = (Button) findViewById(R.id.button1);

			// 设置下一步按钮的触发事件
			next.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.d("TAGg", sp1);
					Log.d("TAGg", sp2);
					// Fields are checked in order (name, province, city, school, class), and only
					// the first failure is shown as a toast.
					if (name.length() == 0) {
						Toast.makeText(InformationActivity.this, "请输入姓名！",
								Toast.LENGTH_SHORT).show();
					} else if (sp1.equals("省份")) {
						Toast.makeText(InformationActivity.this, "请输入省份！",
								Toast.LENGTH_SHORT).show();
					} else if (sp2.equals("城市")) {
						Toast.makeText(InformationActivity.this, "请输入城市！",
								Toast.LENGTH_SHORT).show();
					} else if (schoolName.length() == 0) {
						Toast.makeText(InformationActivity.this, "请输入所在学校名称！",
								Toast.LENGTH_SHORT).show();
					} else if (classroom.length() == 0) {

						Toast.makeText(InformationActivity.this, "请输入所在班级！",
								Toast.LENGTH_SHORT).show();
					} else {
						// The dialog cannot be dismissed by touch or Back, so only the two buttons
						// close it; it echoes every value that will be sent.
						Dialog alertDialog = new AlertDialog.Builder(
								InformationActivity.this)
								.setCancelable(false)
								.setTitle("请再次确认，提交将无法修改。")
								.setMessage(
										"姓名：" + name.getText().toString() + "\n"
												+ "省份：" + sp1 + "\n" + "城市："
												+ sp2 + "\n" + "学校：" + schoolName
												.getText().toString() + "\n"
												+ "班级：" + classroom.getText().toString())
								.setPositiveButton("确认", new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												// The request runs off the UI thread, and the next step shows only once it is sent.
												new Thread() {
													public void run() {
														// The network call must stay off the UI thread; the
														// toast and dialogs that depend on its result are
														// posted back with runOnUiThread.
														final boolean sent = sendInfor();
														runOnUiThread(new Runnable() {
															public void run() {
																if (!sent) {
																	Toast.makeText(InformationActivity.this, "请检查网络！",
																			Toast.LENGTH_SHORT).show();
																	return;
																}
																// Shown only after a successful send; its single
																// button is the only way on to the main tabs.
																Dialog alertDialog = new AlertDialog.Builder(
																		InformationActivity.this)
																		.setCancelable(false)
																		.setTitle("温馨提示")
																		.setMessage(
																				"软件现为试用版，择校功能可使用三次，付费后开启全部功能。")
																		.setPositiveButton(
																				"我知道了",
																				new DialogInterface.OnClickListener() {
																					public void onClick(
																							DialogInterface dialog,
																							int which) {
																						Intent intent = new Intent();
																						intent.setClass(
																								InformationActivity.this,
																								MainTabActivity.class);
																						startActivity(intent);
																						finish();
																					}
																				}).create();
																alertDialog.show();
															}
														});
													}
												}.start();

											}
										})
								.setNegativeButton("取消",
										new DialogInterface.OnClickListener() {
											// Cancel only closes the dialog, leaving the form as
											// it was for editing.
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
											}
										}).create();

						alertDialog.show();
					}
				}
			});
			// Also fills provinceMap, which getcityInfo and sendInfor read later, so it must run
			// before any province can be selected.
			setprovinceList();
			adapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_list_item_1, provinceList);
			province.setAdapter(adapter);
			province.setOnItemSelectedListener(this);
		}

	}

	/**
	 * Touches that no child view consumes land here; hiding the keyboard of the focused field lets
	 * a tap on empty space close it.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		View focus = getCurrentFocus();
		if (focus != null)
			im.hideSoftInputFromWindow(focus.getApplicationWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);

		return super.onTouchEvent(event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true without inflating anything means no option items are added.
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

	/**
	 * Codes for cityHandler: LOGIN_FALSE means no cities arrived, LOGIN_TURE means msg.obj carries
	 * them.
	 */
	public static final int LOGIN_FALSE = 0;
	public static final int LOGIN_TURE = 1;

	/**
	 * Created as a field while the activity is constructed on the main thread, so handleMessage
	 * runs there and may touch the spinner.
	 */
	Handler cityHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LOGIN_FALSE:
				Toast.makeText(InformationActivity.this, "请检查网络！",
						Toast.LENGTH_SHORT).show();
				break;
			case LOGIN_TURE:
				// msg.obj is the two-element array built in getcityInfo: index 0 the ordered city
				// names, index 1 the name-to-id map.
				cityList = (ArrayList<String>) ((Object[]) msg.obj)[0];
				cityMap = (HashMap<String, String>) ((Object[]) msg.obj)[1];
				adapter2 = new ArrayAdapter<String>(InformationActivity.this,
						android.R.layout.simple_list_item_1, cityList);
				city.setAdapter(adapter2);
				// Each successful fetch replaces both the adapter and the listener, so only the
				// latest province's cities are selectable.
				city.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						TextView tv = (TextView) view; // 设置字体
						tv.setTextSize(14.0f); // 设置字体大小
						tv.setGravity(android.view.Gravity.CENTER);
						// Row 0 is the placeholder, so choosing it leaves sp2 on the placeholder
						// and the submit check still fails.
						sp2 = cityList.get(position);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
				break;
			}
		}
	};

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// The cast holds because simple_list_item_1 rows are TextViews.
		TextView tv = (TextView) view; // 设置字体
		tv.setTextSize(14.0f); // 设置字体大小
		tv.setGravity(android.view.Gravity.CENTER);
		// Copied into a final local so the worker thread can read it.
		final String name = provinceList.get(position);
		sp1 = provinceList.get(position);
		// No city of the new province is chosen yet.
		sp2 = "城市";
		// Row 0 is the placeholder and has no id in provinceMap, so no city request is made for
		// it.
		if(position!=0){
		new Thread() {
			public void run() {
				getcityInfo(name);
			}
		}.start();
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	/**
	 * Runs on a worker thread; returns true only for HTTP 200, and any other status or any
	 * exception gives false.
	 */
	private boolean sendInfor() {
		try {

			HttpClient httpclient = new DefaultHttpClient();
			String uri = "http://api.school-service.example/user/editinfo/";
			HttpPost httppost = new HttpPost(uri);
			UserInfo use = UserInfo.getInfo();
			JSONObject obj = new JSONObject();
			obj.put("real_name", name.getText().toString());
			obj.put("schoolName", schoolName.getText().toString());
			// Example: sp1 "上海" is row 2 of the province list, so provinceMap gives "2".
			obj.put("provinces_id", provinceMap.get(sp1));
			obj.put("city", cityMap.get(sp2));
			obj.put("className", classroom.getText().toString());
			obj.put("uid", use.getSession());
			// The JSON body is encoded as UTF-8 so the Chinese text reaches the server intact.
			httppost.setEntity(new StringEntity(obj.toString(), "UTF-8"));
			Log.d("TAGg", "XXX");
			HttpResponse response = httpclient.execute(httppost);
			int code = response.getStatusLine().getStatusCode();
			Log.d("TAGg", code + "");
			if (code == 200) {
				Log.d("TAGg", "yes");
				// The body is read and logged but not parsed; status 200 alone counts as success.
				String rev = EntityUtils.toString(response.getEntity());
				Log.d("TAGg", rev);
				return true;
			}

		} catch (ClientProtocolException e) {
			Log.d("TAGg", e.toString());
		} catch (IOException e) {
			Log.d("TAGg", e.toString());
		} catch (Exception e) {
			Log.d("TAGg", e.toString());
		}
		return false;
	}

	/**
	 * Called on a worker thread; issues a GET with the province id as the id query parameter and
	 * expects a JSON array of objects with name and id.
	 */
	public void getcityInfo(String provinceName) {
		// Filled here and handed to the UI thread whole, so the city spinner's listener never reads
		// a list that this thread is still building.
		ArrayList<String> cities = new ArrayList<String>();
		HashMap<String, String> cityIds = new HashMap<String, String>();
		try {
			String provinceID = provinceMap.get(provinceName);

			HttpClient httpclient = new DefaultHttpClient();
			String uri = "http://api.school-service.example/school/ajax_city/id";
			HttpGet get;
			HttpResponse res;
			// The placeholder goes first so that row 0 of the city spinner matches the "城市" check
			// used on submit.
			cities.add("城市");

			// Example: "北京" maps to "1", giving the URI plus "?id=1".
			String reuri = uri + "?" + "id=" + provinceID;
			Log.d("TAGg", reuri);
			get = new HttpGet(reuri);
			res = httpclient.execute(get);
			String rev;
			int code = res.getStatusLine().getStatusCode();
			// 如果状态码为200,就是正确返回
			if (code == 200) {
				rev = EntityUtils.toString(res.getEntity(), "UTF-8");
				JSONArray jar = new JSONArray(rev);
				Log.d("TAGg", jar.toString());
				for (int i = 0; i < jar.length(); i++) {
					JSONObject jb = jar.getJSONObject(i);
					String name = jb.getString("name");
					cities.add(name);
					// If two entries share a name, the list shows both but the map keeps only the
					// later id.
					cityIds.put(name, jb.getString("id"));
				}
			}

		} catch (Exception e) {
			Log.d("TAGg", e.toString());
		} finally {
			Message msg = cityHandler.obtainMessage();
			if (cityIds.size() > 0) {
				msg.what = LOGIN_TURE;
				msg.obj = new Object[] { cities, cityIds };
			} else {
				msg.what = LOGIN_FALSE;
			}
			cityHandler.sendMessage(msg);
		}
	}

	/**
	 * Row 0 is the placeholder; each province's id is its position as a string, so "北京" gets "1"
	 * and "福建" gets "31".
	 */
	public void setprovinceList() {
		provinceList = new ArrayList<String>();
		provinceMap = new HashMap<String, String>();
		provinceList.add("省份");
		provinceList.add("北京");
		provinceList.add("上海");
		provinceList.add("天津");
		provinceList.add("重庆");
		provinceList.add("黑龙江");
		provinceList.add("吉林");
		provinceList.add("辽宁");
		provinceList.add("山东");
		provinceList.add("山西");
		provinceList.add("陕西");
		provinceList.add("河北");
		provinceList.add("河南");
		provinceList.add("湖北");
		provinceList.add("湖南");
		provinceList.add("海南");
		provinceList.add("江苏");
		provinceList.add("江西");
		provinceList.add("广东");
		provinceList.add("广西");
		provinceList.add("云南");
		provinceList.add("贵州");
		provinceList.add("四川");
		provinceList.add("内蒙古");
		provinceList.add("宁夏");
		provinceList.add("甘肃");
		provinceList.add("青海");
		provinceList.add("西藏");
		provinceList.add("新疆");
		provinceList.add("安徽");
		provinceList.add("浙江");
		provinceList.add("福建");

		// Starting at 1 leaves the placeholder without an id.
		for (int i = 1; i < provinceList.size(); i++) {
			provinceMap.put(provinceList.get(i), i + "");
		}
	}
}
