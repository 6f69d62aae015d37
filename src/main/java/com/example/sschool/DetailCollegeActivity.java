/*
 * Shows one school's details from a server and lets the user follow or unfollow it. onCreate reads
 * the intent extras through setDate, opens a spinner and runs sendGet on a worker thread. sendGet
 * fills the shared maps and lists, then posts UPDATE_TRUE or UPDATE_FALSE to loginHandler. On the
 * main thread, loginHandler closes the spinner, sets the follow icon and calls showAll, which
 * fills the views and adds one button per specialty. Tapping the title icon runs addFav or delFav
 * on another thread, and each posts its outcome to updateHandler; specialty buttons open ProInfo.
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
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.list.UserInfo;
import com.example.method.Method;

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
 * 显示院校详细信息
 * 
 */
public class DetailCollegeActivity extends Activity {

	/**
	 * Message codes shared by both handlers. sendGet posts UPDATE_TRUE or UPDATE_FALSE to
	 * loginHandler, and addFav posts either one to updateHandler. Only delFav posts DELE_TRUE.
	 */
	public static final int UPDATE_FALSE = 0x000;
	public static final int UPDATE_TRUE = 0x001;
	public static final int DELE_TRUE = 0x002;
	/**
	 * setDate always reads schoolID and sid from the intent. batch, score and studentType stay
	 * null unless the intent carries them, and sendGet adds its filter path only when all three
	 * are set.
	 */
	private String schoolID;
	private String sid;
	private String batch;
	private String score;
	private String studentType;
	private TextView daxuejianjie;
	private TextView yuanxiaoleixing;
	private TextView daxue985;
	private TextView daxue211;
	private TextView gonglisili;
	private TextView zonghepaiming;
	private TextView master;
	private TextView dr;
	private LinearLayout list;
	/**
	 * sendGet fills these from the pro array. profesList keeps specialty names in response order,
	 * proIdMap maps a name to its id, and batchList maps that id to its batch, so showAll reaches
	 * a batch through name and then id. A repeated name appears twice in profesList, but proIdMap
	 * keeps only the last id for it.
	 */
	private ArrayList<String> profesList;
	private HashMap<String, String> proIdMap;
	/**
	 * schoolIdList maps the school name to its id. hashMap holds the display strings that showAll
	 * puts into the TextViews, and sendGet reports success only when hashMap is non-empty.
	 */
	private HashMap<String, String> schoolIdList;
	private HashMap<String, String> batchList;
	private HashMap<String, String> hashMap;
	private String xuexiaomingcheng;
	private TextView titleTextView;
	private ImageView titleImageView;
	private ScrollView scrollView;
	private ImageView line;
	/**
	 * Static, so every instance of this activity in the process shares one value.
	 */
	private static int index = 3;
	/**
	 * 1 by default; setDate sets it to 0 when the intent carries any msgClass extra.
	 */
	private int msgClass = 1;
	private ProgressDialog bar;

	/**
	 * 函数初始化
	 * 
	 * @param savedInstanceState
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 去掉标题栏
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// requestWindowFeature has to come before this call, because window features cannot be
		// requested once content is set.
		setContentView(R.layout.activity_detail_college);
		this.titleTextView = (TextView) this.findViewById(R.id.titleTextView);
		this.titleImageView = (ImageView) this.findViewById(R.id.titleImageView);
		this.titleImageView.setOnClickListener(new ImageView.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Network calls run on a new thread because Android refuses them on the main
				// thread. addFav and delFav report back through updateHandler, so the icon and
				// toasts change on the main thread.
				new Thread() {
					public void run() {
						// When checkSchool returns true the tap follows the school, otherwise it
						// unfollows. loginHandler shows, for a true result, the same icon that
						// updateHandler sets after an unfollow.
						if (Method.checkSchool(getApplicationContext(),
								xuexiaomingcheng)) {
							// The local list follows the server's: it changes only when the request went through.
							if (addFav(sid, schoolID))
								Method.saveSchool(getApplicationContext(),
										xuexiaomingcheng, schoolID);
						} else {
							if (delFav(schoolID, sid))
								Method.delFromDatabase(getApplicationContext(),
										xuexiaomingcheng);
						}
					}
				}.start();
			}
		});
		this.scrollView = (ScrollView) this.findViewById(R.id.scrollView);
		this.line = (ImageView) this.findViewById(R.id.imageView4);
		this.list = (LinearLayout) this.findViewById(R.id.ll);
		this.master = (TextView) this.findViewById(R.id.textView15);
		this.gonglisili = (TextView) this.findViewById(R.id.textView18);
		this.yuanxiaoleixing = (TextView) this.findViewById(R.id.textView5);
		this.daxue985 = (TextView) this.findViewById(R.id.textView6);
		this.dr = (TextView) this.findViewById(R.id.textView7);
		this.zonghepaiming = (TextView) this.findViewById(R.id.textView11);
		this.daxuejianjie = (TextView) this.findViewById(R.id.textView13);
		this.daxue211 = (TextView) this.findViewById(R.id.textsort);
		// setDate must run before showLoading and sendGet, since both read the fields it sets
		// (msgClass, batch, score, studentType).
		setDate();
		showLoading();
		new Thread() {
			public void run() {
				sendGet();
			}
		}.start();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		// The settings item is consumed here with no action of its own.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** 初始化获取数据 */
	public void setDate() {
		// Every extra is read from a Bundle stored under "bundle". schoolID and sid are required;
		// the rest are optional.
		Bundle bd = getIntent().getBundleExtra("bundle");
		this.schoolID = (String) bd.getSerializable("schoolID");
		this.sid = (String) bd.getSerializable("sid");
		if (bd.getSerializable("batch") != null) {
			this.batch = (String) bd.getSerializable("batch");
		}
		if (bd.getSerializable("score") != null) {
			this.score = (String) bd.getSerializable("score");
		}
		if (bd.getSerializable("studenttype") != null) {
			this.studentType = (String) bd.getSerializable("studenttype");
		}
		if (bd.getSerializable("msgClass") != null) {
			this.msgClass = 0;
		}
	}

	/** 将页面所有内容显示出来 */
	public void showAll() {
		this.titleTextView.setText(this.xuexiaomingcheng);
		this.yuanxiaoleixing.setText(hashMap.get("yuanxiaoleixing"));
		this.daxue985.setText(hashMap.get("985"));
		this.zonghepaiming.setText(hashMap.get("zonghepaiming"));
		this.dr.setText(hashMap.get("dr"));
		this.daxue211.setText(hashMap.get("211"));
		this.daxuejianjie.setText(hashMap.get("daxuejianjie"));
		this.master.setText(hashMap.get("master"));
		this.gonglisili.setText(hashMap.get("gonglisili"));
		// 为每个专业添加一个按钮
		for (int i = 0; i < profesList.size(); i++) {
			View view = View.inflate(this, R.layout.do_bt, null);
			RelativeLayout rl = (RelativeLayout) view.findViewById(R.id.rl);
			Button bt = (Button) view.findViewById(R.id.button1);
			// Batch codes 1, 2 and 3 become Chinese numerals, and any other code is shown as sent.
			// For example, batch "2" for 计算机 gives the label (二批次)计算机.
			String no = batchList.get(proIdMap.get(profesList.get(i)));
			if (batchList.get(proIdMap.get(profesList.get(i))).equals("1")) {
				no = "一";
			}
			if (batchList.get(proIdMap.get(profesList.get(i))).equals("2")) {
				no = "二";
			}
			if (batchList.get(proIdMap.get(profesList.get(i))).equals("3")) {
				no = "三";
			}
			String str = "(" + no + "批次)" + profesList.get(i);
			bt.setText(str);
			// The button is detached from its inflated RelativeLayout because a view that has a
			// parent cannot be added to another layout; addView would throw otherwise.
			rl.removeView(bt);
			LinearLayout lay = (LinearLayout) this.findViewById(R.id.ll);
			// Each listener gets the loop index and looks the name up at click time. The school id
			// comes from schoolIdList, keyed by the current school name.
			bt.setOnClickListener(new proBtListener(i, schoolIdList
					.get(this.xuexiaomingcheng), batchList.get(proIdMap
					.get(profesList.get(i))), proIdMap.get(profesList.get(i))));
			lay.addView(bt);
		}
		DisplayMetrics metric = this.getApplicationContext().getResources()
				.getDisplayMetrics();
		int screen_width = metric.widthPixels; // 屏幕宽度（像素）
		int heightPixels = metric.heightPixels; // 屏幕高度（像素）
		ViewGroup.LayoutParams params = line.getLayoutParams();
		params.width = this.line.getWidth();
		int work = dip2px(40);
		// count estimates how many lines the intro takes by assuming each character is 16dp wide.
		// With 300 characters, density 2 (32px each) and a 1080px screen: 9600 / 1080 = 8, plus 1,
		// gives 9 lines.
		int count = (this.hashMap.get("daxuejianjie").length()
				* dip2px(16)) / screen_width + 1;
		params.height = this.daxuejianjie.getHeight();
		// The line image is stretched to roughly the page height: eleven rows the height of the
		// type field, count rows the height of the intro, and 40dp for each specialty button.
		params.height = ((this.yuanxiaoleixing.getHeight() * 11) + (this.daxuejianjie
				.getHeight() * count))
				+ this.profesList.size() * work;
		this.line.setLayoutParams(params);
	}

	/**
	 * dip to px
	 * 
	 * @param dpValue
	 * @return
	 */
	public int dip2px(float dpValue) {
		float scale = this.getApplicationContext().getResources()
				.getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds to the nearest pixel instead of truncating. 15dp
		// at density 1.5 is 22.5, plus 0.5 gives 23; 16dp is 24.0, plus 0.5 gives 24.
		return (int) (dpValue * scale + 0.5f);
	}

	/** 获取院校信息 */
	public void sendGet() {
		HttpClient httpclient = new DefaultHttpClient();
		String uri = "http://www.school-server.example/school/content/id/";
		Log.d("TAGg", "schoolid=" + schoolID);
		String reuri;
		if ((this.batch != null) && (this.score != null)
				&& (this.studentType != null)) {
			// With all three filters present the URL gains batch, score and studenttype segments,
			// e.g. …/id/12/uid/S/batch/1/score/600/studenttype/2 for session S. Otherwise the URL
			// ends after the session.
			reuri = uri + this.schoolID + "/" + "uid/"
					+ UserInfo.getInfo().getSession() + "/" + "batch/"
					+ this.batch + "/" + "score/" + this.score + "/"
					+ "studenttype/" + this.studentType;
		} else {
			reuri = uri + this.schoolID + "/" + "uid/"
					+ UserInfo.getInfo().getSession();
		}
		Log.d("TAGtg", uri);
		try {
			HttpGet httpget = new HttpGet(reuri);
			// The collections are recreated before the request, so a failed fetch leaves them
			// empty instead of holding an earlier result.
			this.hashMap = new HashMap<String, String>();
			this.proIdMap = new HashMap<String, String>();
			this.batchList = new HashMap<String, String>();
			this.profesList = new ArrayList<String>();
			this.schoolIdList = new HashMap<String, String>();
			HttpResponse response = httpclient.execute(httpget);
			// 返回状态码200 表示请求成功
			if (response.getStatusLine().getStatusCode() == 200) {
				// 返回内容
				String rev = EntityUtils.toString(response.getEntity(), "UTF-8");
				Log.d("TAGg", rev);
				// 将返回的JOSN字符串解析为json类型
				JSONObject jo = (new JSONArray(rev)).getJSONObject(0);
				if (jo.getString("status").equals("0")) {
					/* gonglisili:公立/私立 zonghepaiming:综合排名 */
					this.xuexiaomingcheng = jo.getString("schoolname");
					this.schoolIdList.put(this.xuexiaomingcheng,
							jo.getString("id"));
					this.hashMap.put("gonglisili", jo.getString("schoolnature"));
					this.hashMap.put("yuanxiaoleixing", jo.getString("type"));
					// 排名为800表示暂无排名
					if (jo.getString("sort").equals("800")) {
						this.hashMap.put("zonghepaiming", "暂无排名");
					} else {
						this.hashMap.put("zonghepaiming", jo.getString("sort"));
					}
					if (jo.getString("f985").equals("1")) {
						this.hashMap.put("985", "是");
					} else {
						this.hashMap.put("985", "否");
					}
					if (jo.getString("f211").equals("1")) {
						this.hashMap.put("211", "是");
					} else {
						this.hashMap.put("211", "否");
					}
					this.hashMap.put("daxuejianjie", jo.getString("content"));
					// 硕士
					if (jo.getString("master").equals("")) {
						this.hashMap.put("master", "暂无数据");
					} else {
						this.hashMap.put("master", jo.getString("master"));
					}
					// 博士
					if (jo.getString("dr").equals("")) {
						this.hashMap.put("dr", "暂无数据");
					} else {
						this.hashMap.put("dr", jo.getString("dr"));
					}

					// A missing key in any specialty entry throws, which lands in the catch and
					// clears hashMap, so the page then reports no information.
					JSONArray ja = jo.getJSONArray("pro");
					for (int i = 0; i < ja.length(); i++) {
						JSONObject job = ja.getJSONObject(i);
						this.profesList.add(job.getString("specialtyname"));
						this.proIdMap.put(job.getString("specialtyname"),
								job.getString("id"));
						this.batchList.put(job.getString("id"),
								job.getString("batch"));
					}
				}
			}
		} catch (Exception e) {
			Log.d("TAGg", e.toString());
			// A reply that breaks off midway shows nothing rather than part of a page.
			this.hashMap.clear();
		} finally {
			// Runs on both success and error, so loginHandler receives one message per call and
			// the spinner gets closed.
			httpclient.getConnectionManager().shutdown();
			Message msg = loginHandler.obtainMessage();
			// showAll reads every hashMap key without checks. Because the catch clears the map, a
			// non-empty map only comes from a fully parsed reply.
			if (this.hashMap.size() > 0) {
				msg.what = UPDATE_TRUE;
			} else {
				msg.what = UPDATE_FALSE;
			}
			loginHandler.sendMessage(msg);
		}
	}

	/**
	 * Created on the main thread with the default constructor, so it handles messages on the main
	 * looper even though sendGet posts from a worker thread.
	 */
	Handler loginHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATE_FALSE:
				destoryLoading();
				// 显示提示消息
				if (index <= 2) {
					showMsg();
					index++;
				}
				Toast.makeText(DetailCollegeActivity.this, "暂无信息",
						Toast.LENGTH_SHORT).show();
				break;
			case UPDATE_TRUE:
				destoryLoading();
				// 显示提示消息
				if (index <= 2) {
					showMsg();
					index++;
				}
				// 检查是否被收藏，若收藏则改变图片样式
				if (Method.checkSchool(DetailCollegeActivity.this.getApplicationContext(),
						xuexiaomingcheng)) {
					// xuexiaomingcheng is set only once sendGet has parsed the reply, so the icon
					// reflects the school that was just loaded.
					titleImageView
							.setImageResource(R.drawable.decol_nav_btn_focus_hdpi);
				} else {
					titleImageView
							.setImageResource(R.drawable.decol_nav_btn_focus_pre_hdpi);
				}
				showAll();
				break;
			}
		}
	};

	/** 显示进度条 */
	public void showLoading() {
		// msgClass is only ever 0 or 1, and both branches build the same spinner, so the spinner
		// opens on every load.
		if (this.msgClass == 0) {
			this.bar = new ProgressDialog(this);
			this.bar.setMessage("高考分析师已为您隐藏对您所在地不招生的专业");
			this.bar.setCanceledOnTouchOutside(false);
			this.bar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			this.bar.show();
		}
		if (this.msgClass == 1) {
			this.bar = new ProgressDialog(this);
			this.bar.setMessage("高考分析师已为您隐藏对您所在地不招生的专业");
			this.bar.setCanceledOnTouchOutside(false);
			this.bar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			this.bar.show();
		}
	}

	/** 取消进度条 */
	public void destoryLoading() {
		// bar stays null only until showLoading runs. Both handlers call this method, so the
		// spinner closes whichever result arrives.
		if (this.bar != null) {
			this.bar.cancel();
		}
	}

	/** 添加收藏 */
	public boolean addFav(String sid, String schoolID) {
		// flag values: "2" means no usable reply (an error or a non-200 code), "1" a 200 reply
		// with a non-zero status, and "0" a followed school. Only "0" leads to UPDATE_TRUE, so a
		// "1" reply still shows the network toast.
		String flag = "2";
		HttpClient httpclient = new DefaultHttpClient();
		String uri = "http://www.school-server.example/school/collect/";
		try {
			HttpPost httppost = new HttpPost(uri);
			JSONObject jo = new JSONObject();
			jo.put("uid", sid);
			Log.d("TAGg", sid);
			jo.put("schoolId", schoolID);
			Log.d("TAGg", schoolID);
			// The JSON object is sent as a plain string body; no content type is set on the
			// request.
			StringEntity entity = new StringEntity(jo.toString());
			httppost.setEntity(entity);
			Log.d("TAGg", "XXX");
			HttpResponse response = httpclient.execute(httppost);
			int code = response.getStatusLine().getStatusCode();
			Log.d("TAGg", code+"");
			// 返回状态码200 表示请求成功
			if (code == 200) {
				Log.d("TAGg", "yes");
				// 返回内容
				String rev = EntityUtils.toString(response.getEntity(), "UTF-8");
				Log.d("TAGg", rev);
				// 将返回的JOSN字符串解析为json类型
				JSONObject back = new JSONObject(rev);
				if (back.getString("status").equals("0")) {
					// 标识为0，收藏成功
					flag = "0";
				} else {
					flag = "1";
				}
			}
		} catch (ClientProtocolException e) {
			Log.d("TAGg", e.toString());
		} catch (IOException e) {
			Log.d("TAGg", e.toString());
		} catch (Exception e) {
			Log.d("TAGg", e.toString());
		} finally {
			httpclient.getConnectionManager().shutdown();
			Message msg = this.updateHandler.obtainMessage();
			if (flag.equals("2") || flag.equals("1")) {
				msg.what = UPDATE_FALSE;
			} else {
				msg.what = UPDATE_TRUE;
			}
			this.updateHandler.sendMessage(msg);
		}
		// "1": the server already follows it
		return !flag.equals("2");
	}

	/** 取消收藏 */
	public boolean delFav(String schoolID, String uid) {
		// flag becomes "0" only on a 200 reply whose status is "0". Every other outcome, including
		// a thrown exception, posts UPDATE_FALSE and returns false.
		String flag = "2";
		HttpClient httpclient = new DefaultHttpClient();
		String uri = "http://www.school-server.example/user/calcollect/";
		// Both ids go into the path: school 12 and user 7 give …/calcollect/schoolid/12/uid/7.
		String param1 = "schoolid/" + schoolID + "/";
		String param2 = "uid/" + uid;
		uri += param1 + param2;
		Log.d("TAGg", uri);
		try {
			HttpGet httpget = new HttpGet(uri);
			HttpResponse response = httpclient.execute(httpget);
			// 返回状态码200
			if (response.getStatusLine().getStatusCode() == 200) {
				// 返回内容
				String rev = EntityUtils.toString(response.getEntity(), "UTF-8");
				Log.d("TAGg", rev);
				JSONObject back = new JSONObject(rev);
				if (back.getString("status").equals("0")) {
					// 标识为0，删除收藏成功
					flag = "0";
				}
			}
		} catch (Exception e) {
			Log.d("TAGg", e.toString());
		} finally {
			httpclient.getConnectionManager().shutdown();
			Message msg = updateHandler.obtainMessage();
			if (flag.equals("0")) {
				msg.what = DELE_TRUE;
			} else {
				msg.what = UPDATE_FALSE;
			}
			updateHandler.sendMessage(msg);
		}
		return flag.equals("0");
	}

	/**
	 * 用于显示状态显示
	 */
	Handler updateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Every failed follow or unfollow ends here with the same toast, whatever the cause.
			case UPDATE_FALSE:
				destoryLoading();
				Toast.makeText(DetailCollegeActivity.this, "请检查网络！",
						Toast.LENGTH_SHORT).show();
				break;
			case UPDATE_TRUE:
				destoryLoading();
				// After a follow the icon switches to the focus_pre image; after an unfollow
				// (DELE_TRUE) it switches to the focus image.
				titleImageView
						.setImageResource(R.drawable.decol_nav_btn_focus_pre_hdpi);
				Toast.makeText(DetailCollegeActivity.this, "关注成功！",
						Toast.LENGTH_SHORT).show();
				break;
			case DELE_TRUE:
				destoryLoading();
				titleImageView
						.setImageResource(R.drawable.decol_nav_btn_focus_hdpi);
				Toast.makeText(DetailCollegeActivity.this, "取消关注！",
						Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	/** 专业列表按钮监听器 */
	private class BTlistener implements View.OnClickListener {
		private String id = null;

		public BTlistener(String id) {
			this.id = id;
		}

		@Override
		public void onClick(View v) {
			// 将专业id传走
			Bundle bundle = new Bundle();
			bundle.putString("id", this.id);
			Intent intent = new Intent();
			intent.putExtra("bundle", bundle);
			intent.setClass(DetailCollegeActivity.this, ProInfo.class);
			startActivity(intent);// 进入到详情界面
		}
	}

	/** 专业列表按钮监听器 */
	class proBtListener implements View.OnClickListener {

		private int focus = 0;
		private String myschoolId;
		private String myproID;
		private String myBatch;

		public proBtListener(int no, String schoolId, String batch, String proId) {
			this.focus = no;
			this.myschoolId = schoolId;
			this.myBatch = batch;
			this.myproID = proId;
		}

		@Override
		public void onClick(View v) {
			Bundle b = new Bundle();
			// The extras go into a Bundle stored under "bundle", the same layout setDate reads.
			// schoolName carries the school id taken from schoolIdList, and majorName is read from
			// profesList by index at click time.
			b.putSerializable("id", this.myproID);
			b.putSerializable("schoolName", this.myschoolId);
			b.putSerializable("majorName", profesList.get(focus));
			b.putSerializable("batch", this.myBatch);
			Intent intent = new Intent();
			intent.setClass(DetailCollegeActivity.this, ProInfo.class);
			intent.putExtra("bundle", b);
			startActivity(intent);
		}
	}

	/** 弹出提示信息 */
	public void showMsg() {
		// The alert cannot be cancelled with back. Its one button has an empty listener and simply
		// closes the dialog, since AlertDialog buttons dismiss it by default.
		Dialog alertDialog = new AlertDialog.Builder(this)
				.setCancelable(false)
				.setTitle("温馨提示")
				.setMessage("高考分析师已为您隐藏对您所在地不招生的专业")
				.setPositiveButton("我知道了",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {

							}
						}).create();
		alertDialog.show();
	}
}
