/*
 * Lets the user search schools by name, open a school's details and follow a school. A tap on the
 * search label posts the typed name and session to the search endpoint on a background thread. The
 * parsed names and id maps go into shared fields, and loginHandler then fills the list on the main
 * thread. In each row, the button opens DetailCollegeActivity, and the image button runs a
 * background check before addFav posts a collect request and reports through addHandler. The
 * loading dialog opened by showLoading is closed by the handlers through destoryLoading.
 */
package com.example.sschool;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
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
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class FocusSelectInput extends Activity {
	
	/**
	 * Message codes shared by both handlers: LOGIN_TURE means success, LOGIN_FALSE means an empty
	 * or negative result, and NETWORK_TURE is used only by addHandler for a failed request.
	 */
	public final static int LOGIN_FALSE = 0;
	public final static int LOGIN_TURE = 1;
	public final static int NETWORK_TURE = 2;
	private EditText searchEdit;
	private ImageButton searchButton;
	private String searchEditS;
	private ProgressDialog bar;
	/**
	 * Filled by sendSearchPost off the main thread and read by SchoolAdapter; schoolsID maps name
	 * to id, so two results with the same name keep only the last id.
	 */
	private ArrayList<String> schools;
	private String schoolName;
	private UserInfo userinfo;
	private HashMap<String,String> schoolsID;
	/**
	 * Maps each result's id to "10"; the value is handed to IMlistener for its row.
	 */
	private HashMap<String,String> focus;
	private TextView tv_search;
	/**
	 * Set in initDisplay, so getActivity returns null until onCreate has reached it.
	 */
	private static Activity act;
	
	/**
	 * Created along with the activity, so its messages run on the main thread, where views may be
	 * changed.
	 */
	Handler loginHandler = new Handler(){
		public void handleMessage(Message msg){
			switch(msg.what){
				case LOGIN_TURE:{
					destoryLoading();
					ListView lv = (ListView) findViewById(R.id.listView1);
					lv.setAdapter(new SchoolAdapter(schools));
				}; break;
				case LOGIN_FALSE: {
					destoryLoading();
					Toast.makeText(FocusSelectInput.this, "暂无数据！", Toast.LENGTH_SHORT).show();
				} break;
			}
		}
	};

	Handler addHandler = new Handler(){
		public void handleMessage(Message msg){
			switch(msg.what){
				case LOGIN_TURE:{
					destoryLoading();
					Toast.makeText(FocusSelectInput.this, "关注成功！", Toast.LENGTH_SHORT).show();
				} break;
				case LOGIN_FALSE:{
					destoryLoading();
					Toast.makeText(FocusSelectInput.this, "已关注！", Toast.LENGTH_SHORT).show();
				} break;
				case NETWORK_TURE:{
					Toast.makeText(FocusSelectInput.this, "请检查网络！", Toast.LENGTH_SHORT).show();
				}; break;
			}
		}
	};
	
	@Override 
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState); 

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_focus_select_input); 
		
		userinfo = UserInfo.getInfo();
		try{
			// If userinfo is null, getSession throws, the toast is shown, and initDisplay still
			// runs.
			Log.d("TAGg",userinfo.getSession()+"x");
			Log.d("TAGg","?");
		}
		catch (Exception e)
		{
			Toast.makeText(this, "userinfo , NULL", Toast.LENGTH_SHORT).show();
		}
		
		initDisplay();
	}

	/** 
	 *点击空白位置隐藏键盘 
	 */  
	public boolean onTouchEvent(MotionEvent event) { 
	    // With no focused view there is no window token to pass, so the keyboard is left alone.
	    if (null != this.getCurrentFocus()) { 
	        /** 
	         * 点击空白位置 隐藏软键盘 
	         */  
	        InputMethodManager mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
	        mInputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS); 
	    } 
	    return super.onTouchEvent(event);  
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without inflating anything, so the menu has no items.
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
	
	public static Activity getActivity()
    {
            return act;
    }
	
	public void initDisplay(){

		searchEdit = (EditText) findViewById(R.id.editText1);
		tv_search = (TextView) findViewById(R.id.tv_search);
		tv_search.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Only fully empty text is rejected; whitespace-only input is still searched.
				if (searchEdit.getText().toString().equals(""))	
					Toast.makeText(FocusSelectInput.this, "请输入搜索内容", Toast.LENGTH_SHORT).show();
				else {
					searchEditS = searchEdit.getText().toString();
					schoolName = searchEditS;
					showLoading();
					// Network calls are not allowed on the Android main thread, so the post runs
					// on its own thread.
					new Thread (){
						public void run () {
							sendSearchPost();
						}
					}.start();
				}
			}
		});
		act = this;
	}
	
	public void sendSearchPost(){
		Message msg = loginHandler.obtainMessage();
	    try{
	    	// The collections are created first inside the try, so finally always sees a non-null
	    	// list, and each search drops the previous results.
	    	schools = new ArrayList<String>();
	    	schoolsID = new HashMap<String,String>();
			focus = new HashMap<String,String>();
		    HttpClient httpclient = new DefaultHttpClient();
		    String uri = "http://www.schoolapp.example/school/search_school/";
		    HttpPost httppost = new HttpPost(uri);	
	        JSONObject obj = new JSONObject();
	        Log.d("TAGg",schoolName);
	        obj.put("schoolname",schoolName);
	        obj.put("uid", UserInfo.getInfo().getSession());
	        httppost.setEntity(new StringEntity(obj.toString(),"UTF-8")); 
	        HttpResponse response = httpclient.execute(httppost);
	        int code = response.getStatusLine().getStatusCode();
	        Log.d("TAGg",""+code);
	        // Any status other than 200 leaves the lists empty, which finally reports as
	        // LOGIN_FALSE.
	        if (code == 200) {
		        String rev = EntityUtils.toString(response.getEntity(),"UTF-8");
		        Log.d("TAGg",rev+"ok?");
		        // Expects an array of objects with name and id; for example,
		        // [{"name":"A","id":"7"}] gives schools [A], schoolsID {A:7} and focus {7:"10"}.
		        JSONArray jar = new JSONArray(rev);
		        for (int i=0;i<jar.length();++i) {
		            JSONObject jb = jar.getJSONObject(i);
		            schools.add(jb.getString("name"));
		            schoolsID.put(jb.getString("name"), jb.getString("id"));
		            focus.put(jb.getString("id"), "10");
		        }
		        Log.d("TAGg",schools.toString()+"choolsArray");
	        }
	        
	    }
	    catch (ClientProtocolException e){
	    	Log.d("TAGg",e.toString());
	    }
	    catch (IOException e){
	    }
	    catch (Exception e){
	    }
	    finally{
		    // Exceptions are swallowed, so only the count decides; entries parsed before a failure
		    // still count as success.
		    if (schools.size() > 0)msg.what = LOGIN_TURE;
		    else msg.what = LOGIN_FALSE;
		    loginHandler.sendMessage(msg);
	    }
	}
	
	private class SchoolAdapter extends ArrayAdapter<String> {
		public SchoolAdapter(ArrayList<String> schoolNames) {
			super(FocusSelectInput.this, 0, schoolNames);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row when given one and inflates a new one only otherwise.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.focus_select_input_listview_item, null);
			}
			final String name = schools.get(position);
			final Button bt = (Button) convertView.findViewById(R.id.button1);			
			bt.setText(name);
			// Listeners are rebuilt on every bind, so a recycled row never keeps the previous
			// school's ids.
			bt.setOnClickListener(new BTlistener(schoolsID.get(name),userinfo.getSession()));
			final ImageButton bt1 = (ImageButton) convertView.findViewById(R.id.imageButton1);
			bt1.setOnClickListener(new IMlistener(userinfo.getSession(),schoolsID.get(name),name,focus.get(schoolsID.get(name))));
			return convertView;
		}
	}
	
	/**
	 * flag stays "2" when the response has no status 200; otherwise it becomes "0" when status is
	 * "0" and "1" for any other status, and exactly one message is sent on every path.
	 */
	public boolean addFav (String sid, String schoolID){
		String flag = "2";
	    HttpClient httpclient = new DefaultHttpClient();
	    String uri = "http://www.schoolapp.example/school/collect/";
	    Message msg = addHandler.obtainMessage();
	    try {
	    	HttpPost httppost = new HttpPost(uri);
	    	JSONObject obj = new JSONObject();
	        obj.put("uid",sid);
	        Log.d("TAGg",sid);
	        obj.put("schoolId",schoolID);
	        Log.d("TAGg",schoolID);
        	// Unlike the search request, no charset is given for this entity.
        	httppost.setEntity(new StringEntity(obj.toString()));
         	Log.d("TAGg","XXX");
        	HttpResponse response = httpclient.execute(httppost);
        	int code = response.getStatusLine().getStatusCode();
        	Log.d("TAGg",""+code);
        	if (code == 200){
            	Log.d("TAGg","yes");
            	String rev = EntityUtils.toString(response.getEntity(),"UTF-8");
             	Log.d("TAGg",rev);
             	JSONObject jb = new JSONObject(rev);
             	if (jb.getString("status").equals("0"))	flag = "0";
             	else flag = "1";
            }
	    	// Status "0" shows the followed toast; any other outcome without an exception shows
	    	// the already-followed toast.
	    	if (flag.equals("2")||flag.equals("1"))
	    		msg.what = LOGIN_FALSE;
	    	else msg.what = LOGIN_TURE;
	    }
	    catch(ClientProtocolException e){
	    	Log.d("TAGg",e.toString());
	    	// NETWORK_TURE only shows a toast; its handler case does not call destoryLoading.
	    	msg.what = NETWORK_TURE;
	    }
	    catch (IOException e){
	    	Log.d("TAGg",e.toString());
	    	msg.what = NETWORK_TURE;
	    }
	    catch (Exception e){
	    	Log.d("TAGg",e.toString());
	    	msg.what = NETWORK_TURE;
	    }
	    finally {
	    	addHandler.sendMessage(msg);
	    }
	    // "1": the server already follows it
	    return !flag.equals("2");
	}
	
	public void showLoading(){
		// Each call replaces bar, so destoryLoading cancels only the most recent dialog.
		bar = new ProgressDialog(this);
		bar.setMessage("正在加载……");
		bar.setCanceledOnTouchOutside(false);
		bar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		bar.show();
	}
	
	public void destoryLoading(){
		// Guards against the handlers firing before any dialog was shown.
		if(bar!=null)bar.cancel();
	}
	
	/**
	 * Holds the session, id, name and focus value taken when the row was bound, so later searches
	 * do not change them.
	 */
	private class IMlistener implements View.OnClickListener {
		private String schoolID;
		private String sid;
		private String focus;
		private String schoolName;
		public IMlistener (String sid,String schoolID,String schoolName,String focus){
			this.sid = sid;
			this.schoolID = schoolID;
			this.focus = focus;
			this.schoolName = schoolName;
		}
		
		@Override
		public void onClick(View v) {
			new Thread(){
				public void run(){
					// Only if Method.checkSchool returns true is the collect request sent;
					// otherwise LOGIN_FALSE is posted directly and shown as already followed.
					if (Method.checkSchool(FocusSelectInput.this, schoolName)){
						// The school is saved locally only when addFav returns true, which needs a
						// 200 reply with a readable status.
						if (addFav(sid,schoolID))
							Method.saveSchool(getApplicationContext(), schoolName, schoolID);
					}
					else {
						Message msg = addHandler.obtainMessage();
						msg.what = LOGIN_FALSE;
						addHandler.sendMessage(msg);
					}
				}
			}.start();
		}
	}
	
	private class BTlistener implements View.OnClickListener {
		private String sid;
		private String id;
		public BTlistener (String id,String sid){
			this.id = id;
			this.sid = sid;
		}

		@Override
		public void onClick(View v) {
			Bundle bundle = new Bundle();
			bundle.putString("schoolID",this.id);
			bundle.putString("sid",this.sid);
			Intent in = new Intent ();
			// The values travel inside a nested bundle under the "bundle" extra, not as top-level
			// extras.
			in.putExtra("bundle", bundle);
			in.setClass(FocusSelectInput.this, DetailCollegeActivity.class);
			startActivity (in);
		}
	}


}
