/*
 * Shows the signed-in user's collected schools as a list. A background thread fetches them as a
 * JSON array over HTTP, fills the shared list and maps, and copies each school into a local SQLite
 * table. It then posts a result code to loginHandler, which builds the adapter or shows the blank
 * view. Tapping a row opens the school's detail screen, and the row's image button removes the
 * collection on the server, after which delHandler drops the row. The shared preference flag
 * optional_clear records that the list went empty, so the next non-empty load shows an explanatory
 * dialog once.
 */
package com.example.tab;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.list.UserInfo;
import com.example.method.Method;
import com.example.sschool.DetailCollegeActivity;
import com.example.sschool.FocusSelectInput;
import com.example.sschool.PersonalActivity;
import com.example.sschool.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OptionalActivity extends Activity {
	public static final boolean setLayoutParamsProgrammatically = false;
	
	private ImageView titleImagePersonal;
	private TextView titleTextView;
	private ImageView titleImageSearch;
	
	/**
	 * School names in display order, without duplicates; the adapter wraps this same list, so a
	 * removal here shows after notifyDataSetChanged.
	 */
	private ArrayList<String> schools ;
	/**
	 * Maps each school name to its id; when a name repeats in the response, the id of its last
	 * entry wins.
	 */
	private HashMap<String,String> schoolsID;
	/**
	 * Keyed by school id, holding focusCount, which is handed to each row's delete listener.
	 */
	private HashMap<String,String> focus;
	/**
	 * Keyed by school id, holding the xs value shown in parentheses on each row.
	 */
	private HashMap<String,String> xs;
	private ListView mListView;
	private SchoolAdapter adp;
	private TextView blankTextView;
	private ProgressDialog processDialog;
	private ProgressDialog bar;
	
	private Handler mHandler;
	
	/**
	 * Result codes shared by loginHandler and delHandler through Message.what.
	 */
	public static final int UPDATE_TURE = 1;
	public static final int UPDATE_FALSE = 0;
	public static final int NETWORK_FALSE =2;
	private String mName;
	
	String[] ip = null;
	String[] mac = null;
	String[] name= null;
	String[] msg = null;
	String[] time = null;	

	ArrayList<String> tmp = new ArrayList<String>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Inflated through the parent activity, since this activity runs embedded in the
		// OptionalGroup activity group.
		View view = LayoutInflater.from(getParent()).inflate(R.layout.optional,null);
		setContentView(view);
		initDisplay();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Loaded off the UI thread, and the list or the blank view is shown once it has arrived.
		new Thread(){
			public void run(){
				sendSchoolGet();
				runOnUiThread(new Runnable(){
					public void run(){
						// An empty result sets the flag, so that a later non-empty load can show
						// the explanation dialog.
						if(schools != null && schools.isEmpty()){
							SharedPreferences.Editor sharedataSave= getSharedPreferences("sschool", MODE_PRIVATE).edit();  
							sharedataSave.putBoolean("optional_clear", true);  
							sharedataSave.commit();
			
							blankTextView.setVisibility(View.VISIBLE);
							mListView.setVisibility((View.INVISIBLE));
						}else{
							blankTextView.setVisibility(View.INVISIBLE);
							mListView.setVisibility(View.VISIBLE);
							SharedPreferences shareDataInit= getSharedPreferences("sschool", MODE_PRIVATE);  
							// The dialog appears only on the first non-empty load after an empty
							// one, because the flag is cleared right away.
							if(shareDataInit.getBoolean("optional_clear", false)){
								SharedPreferences.Editor sharedataSave= getSharedPreferences("sschool", MODE_PRIVATE).edit();  
								sharedataSave.putBoolean("optional_clear", false);  
								sharedataSave.commit();
								showBox(getApplicationContext());		
							}
						}
					}
				});
			}
		}.start();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	private void initDisplay(){
		titleImagePersonal = (ImageView)this.findViewById(R.id.titleImagePersonal);
		titleImagePersonal.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(OptionalActivity.this, PersonalActivity.class);
				startActivity(intent);
			}
		});
		titleTextView = (TextView)this.findViewById(R.id.titleTextView);
		titleTextView.setText(R.string.optional);
		titleImageSearch = (ImageView)this.findViewById(R.id.titleImageSearch);
		titleImageSearch.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				if(!Method.isNetworkAvailable(getApplication())){
					Toast.makeText(OptionalActivity.this,"请检查网络！",Toast.LENGTH_SHORT).show();
				}else{
					Intent intent = new Intent(OptionalActivity.this, FocusSelectInput.class);
					startActivity(intent);
				}
			}
		});
		mListView = (ListView)this.findViewById(R.id.listView);
		blankTextView  = (TextView)this.findViewById(R.id.blankTextView);
		showLoading();
		// The first load; onResume, which follows onCreate, starts a second one, and the
		// synchronized sendSchoolGet makes them run one after the other.
		new Thread(){
			public void run(){
				sendSchoolGet();
			}
		}.start();
	}
	// One load at a time, since each rebuilds the same lists.
	public synchronized void sendSchoolGet(){	
		// Obtained before the request so the finally block can send a result whatever fails.
		Message msg=loginHandler.obtainMessage();
		
		HttpClient httpclient =new DefaultHttpClient();
		// Fresh collections on each load, so an adapter built earlier keeps wrapping the old list
		// until loginHandler builds a new one.
		schools = new ArrayList<String>();
		schoolsID = new HashMap<String,String>();
		focus  = new HashMap<String,String>();
		xs = new HashMap<String,String>();
		String uri="http://www.campus-guide.example/user/collect/uid";
		// The session value is sent as the uid query parameter.
		String param="uid="+UserInfo.getInfo().getSession();
		String	reuri=uri+"?"+param;
		Log.d("TAGg", uri);
		try {
			HttpGet get = new HttpGet(reuri);

			HttpResponse res = httpclient.execute(get);

			if (res.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
				String rev = EntityUtils.toString(res.getEntity());
				Log.d("TAGg", rev);
				JSONArray jar = new JSONArray(rev);
				for(int i = 0; i < jar.length(); i++)
				{
					JSONObject jb = jar.getJSONObject(i);
					// A name seen twice stays in the list once, while the maps take the later
					// entry's values.
					if(!schools.contains(jb.getString("name"))){
						schools.add(jb.getString("name"));
					}
					schoolsID.put(jb.getString("name"), jb.getString("id"));
					focus.put(jb.getString("id"), jb.getString("focusCount"));
					xs.put(jb.getString("id"), jb.getString("xs"));
					// Each school is also written to the local schoolinfo table; saveSchool
					// swallows failures, such as a name that is already stored.
					saveSchool(jb.getString("name"),jb.getString("id"));
				}
			}
			
		}catch(JSONException e){
			// The code set here can still be overridden in finally if earlier entries were parsed.
			msg.what= UPDATE_FALSE;
		}catch (Exception e) {
			Log.d("TAGg", e.toString());
			msg.what = NETWORK_FALSE;
		}finally{
			httpclient.getConnectionManager().shutdown();
			// The outcome depends only on whether any school was parsed. For example, two good
			// entries followed by a bad one still give UPDATE_TURE. Zero entries after an I/O
			// failure keep NETWORK_FALSE, and any other empty case, including a non-200 status,
			// gives UPDATE_FALSE.
			if(schoolsID.size() > 0)
				msg.what=UPDATE_TURE;
			else if(msg.what != NETWORK_FALSE)
				msg.what=UPDATE_FALSE;
			loginHandler.sendMessage(msg);
		}
	}
	/**
	 * Asks the server to remove one collected school, which is addressed by path segments, then
	 * reports to delHandler with the school name in obj.
	 */
	public void delFav(String schoolID,String uid,String schoolName){	
		Message msg=delHandler.obtainMessage();
		// Stays 2 unless the JSON status is the string 0, so any error or other status reports
		// UPDATE_FALSE.
		String flag = "2";
		
		HttpClient httpclient =new DefaultHttpClient();
		String uri="http://www.campus-guide.example/user/calcollect/";
		String param1="schoolid/"+schoolID+"/";
		String param2="uid/"+uid;
		String	reuri=uri+param1+param2;
		Log.d("TAGg", uri+param1);
		try {
			HttpGet get = new HttpGet(reuri);

			HttpResponse res = httpclient.execute(get);

			if (res.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
				String rev = EntityUtils.toString(res.getEntity());
				Log.d("TAGg", rev);
				JSONObject jb = new JSONObject(rev);
				if(jb.getString("status").equals("0")){
					flag = "0";
					// The local copy is removed only after the server confirms the removal.
					delFromDatabase(schoolName);
				}
			}
			
		}catch (Exception e) {
			Log.d("TAGg", e.toString());
		}finally{
			httpclient.getConnectionManager().shutdown();
			// The UI thread takes the school off its list, and only once the server has.
			msg.obj = schoolName;
			if(flag.equals("0"))
				msg.what=UPDATE_TURE;
			else
				msg.what=UPDATE_FALSE;
			delHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Runs on the UI thread and turns the result code from sendSchoolGet into the list, the blank
	 * view or a toast.
	 */
	Handler loginHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
				case UPDATE_TURE:
					// A new adapter is needed because sendSchoolGet replaced the collection the
					// old one wrapped.
					adp = new SchoolAdapter(schools);
					mListView.setAdapter(adp);
					blankTextView.setVisibility(View.INVISIBLE);
					mListView.setVisibility((View.VISIBLE));
					break;
				case UPDATE_FALSE:
					// This is the same flag onResume sets, so the explanation dialog appears after
					// the next non-empty load.
					SharedPreferences.Editor sharedataSave= getSharedPreferences("sschool", MODE_PRIVATE).edit();  
					sharedataSave.putBoolean("optional_clear", true);  
					sharedataSave.commit();
					
					blankTextView.setVisibility(View.VISIBLE);
					mListView.setVisibility((View.INVISIBLE));
					break;
				case NETWORK_FALSE:
					Toast.makeText(OptionalActivity.this,"请检查网络！",Toast.LENGTH_SHORT).show();
					break;
			}
		};
	};
	
	
	Handler delHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
				case UPDATE_TURE:
					// Removes the school by name from the list the adapter wraps; the maps keep
					// their entries until the next load.
					schools.remove(msg.obj);
					Toast.makeText(OptionalActivity.this,"删除成功！",Toast.LENGTH_SHORT).show();
					adp.notifyDataSetChanged();
					if(schools.isEmpty()){
						SharedPreferences.Editor sharedataSave= getSharedPreferences("sschool", MODE_PRIVATE).edit();  
						sharedataSave.putBoolean("optional_clear", true);  
						sharedataSave.commit();
						
						blankTextView.setVisibility(View.VISIBLE);
						mListView.setVisibility((View.INVISIBLE));
					}else{
						blankTextView.setVisibility(View.INVISIBLE);
						mListView.setVisibility((View.VISIBLE));
					}
					break;
				case UPDATE_FALSE:
					Toast.makeText(OptionalActivity.this,"请检查网络！",Toast.LENGTH_SHORT).show();
					break;
				case NETWORK_FALSE:

					break;
			}
		};
	};
	public void showLoading() {
		bar = new ProgressDialog(this);
		bar.setMessage("正在登陆……");
		bar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	}
	public void destoryLoading(){
		if(bar != null)
			bar.cancel();
	}
	
	/**
	 * Rows read the activity's schools list by position rather than the adapter's own items, so
	 * the two must be the same list.
	 */
	private class SchoolAdapter extends ArrayAdapter<String>{
		public SchoolAdapter(ArrayList<String> s) {
			super(OptionalActivity.this, 0, s);
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			try{
				// Recycled rows are reused, and their listeners are replaced on every bind so they
				// match the current position.
				if(convertView ==null){
					convertView =getLayoutInflater().inflate(R.layout.optional_listview_item, null);
				}
				String name = schools.get(position); 
				// Finds xs through the name-to-id map; if an id is missing, the text shows null.
				String f = "(热度指数: " + xs.get(schoolsID.get(name))+")";
				LinearLayout lay = (LinearLayout)convertView.findViewById(R.id.btnLiner);
				Button bt = (Button)convertView.findViewById(R.id.button1);
				TextView tv = (TextView)convertView.findViewById(R.id.baokaonandu);
				tv.setText(f);
				bt.setText(name);
				lay.setOnClickListener(new BTlistener(schoolsID.get(name),UserInfo.getInfo().getSession()));
				
				ImageButton bt1 = (ImageButton)convertView.findViewById(R.id.imageButton1);
				bt1.setOnClickListener(new IMlistener(UserInfo.getInfo().getSession(),schoolsID.get(name),name,focus.get(schoolsID.get(name))));

			}
			catch(Exception e){
				// A failure while binding leaves the row as it was inflated or recycled, instead
				// of stopping the whole list.
				Log.d("TAGg", e.toString());
			}
			return convertView;
		}
	}
	
	/**
	 * Captures one row's values so that a click deletes that school on a background thread, off
	 * the UI thread.
	 */
	private class IMlistener implements OnClickListener{
		private String  sid ;
		private String  schoolID;
		private String  schoolName;
		private String focus;
		
		public IMlistener(String sid,String schoolID,String schoolName,String focus){
			this.sid = sid;
			this.schoolID = schoolID;
			this.focus = focus;
			this.schoolName = schoolName;
		}
		
		@Override
		public void onClick(View arg0) {
			new Thread(){
				public void run(){
					delFav(schoolID,sid,schoolName);
				}
			}.start();
		}
	}
	
	/**
	 * Opens the detail screen, passing the school id and session in a Bundle stored under the
	 * extra key bundle.
	 */
	private class BTlistener implements OnClickListener{
		private String  id ;
		private String  sid;
		
		public BTlistener(String id,String sid){
			this.id = id;
			this.sid = sid;
		}
		
		@Override
		public void onClick(View arg0) {
			Bundle bundle = new Bundle();   
			bundle.putString("schoolID", id); 
			bundle.putString("sid", sid);
			Intent in = new Intent();
			in.putExtra("bundle", bundle);
			in.setClass(OptionalActivity.this, DetailCollegeActivity.class);

			startActivity(in);
			}
	} 
	
	public void delFromDatabase(String schoolName){
		// Resolves the directory of the default database location, so the path built below names
		// the same downlog.db file that saveSchool writes.
		File f = getApplication().getDatabasePath("downlog.db").getParentFile(); 
		
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase( f.getPath()+"/downlog.db", null);
		String sql = "delete from schoolinfo where schoolName=?";
		try{
			db.execSQL(sql, new Object[]{schoolName});	
		}catch(Exception e){	
			Log.d("TAGg", e.toString());
		}
		db.close();
	}
	
	/**
	 * Creates the table on first use. Since the name is the primary key, storing a school that is
	 * already known throws, the exception is swallowed, and the first id stays.
	 */
	public void saveSchool(String schoolName,String schoolId){
		SQLiteDatabase db = null;
		try{
			File f = getApplication().getDatabasePath("downlog.db").getParentFile(); 
			
			db = SQLiteDatabase.openOrCreateDatabase( f.getPath()+"/downlog.db", null);
			String sql="create table if not exists schoolinfo(schoolName varchar(255) primary key,schoolId varchar(255))";
			
			db.execSQL(sql);
			db.execSQL("insert into schoolinfo values(?,?)", new Object[]{schoolName, schoolId});	
		}catch(Exception e){	
			
		}finally{
			if(db != null)
				db.close();
		}
	}
	/**
	 * Built on the context passed in, which onResume gives as the application context, and made
	 * non-cancelable, so only the confirm button closes it.
	 */
	private void showBox(Context context){
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setTitle("提示");    
		dialog.setCancelable(false);
		dialog.setIcon(android.R.drawable.ic_dialog_info);
		dialog.setMessage("报考难度根据各考生考分或模拟分数、各大学对考生所在地的招生人数、大学关注热度、大学历年招生分数等真实数据，根据特定大数据算法得出分数。分数越高，报考难度越大。");
		dialog.setPositiveButton("确认", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
  
			}
		});
		
		AlertDialog mDialog = dialog.create();  
		// The window is given the system alert type before it is shown.
		mDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT); 
		mDialog.show();  
	}
}
