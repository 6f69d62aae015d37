/*
 * Lets the user type the school they were admitted to, looks it up on a server, loads that
 * school's majors into a spinner, and on confirmation opens ListCollege2 with the school ID, major
 * ID and session. Each text change may start a background getschoolID. Its result goes to
 * loginHandler on the main thread, which either repeats the lookup for newer text or starts
 * getPros. The getPros result goes to proHandler, which fills the spinner. The fields thread,
 * schoolName, lastSchool, nowSchool, schoolID, real_schoolName, pros, prosID and proS are shared
 * between the UI thread and these worker threads.
 */
package com.example.tab;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.example.list.UserInfo;
import com.example.method.Method;
import com.example.sschool.ListCollege2;
import com.example.sschool.PersonalActivity;
import com.example.sschool.R;
import com.example.sschool.ShareActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as both the text watcher of the school field and the item listener of the major spinner.
 */
public class CollegeActivity extends Activity implements TextWatcher,
	OnItemSelectedListener{
	private ImageView titleImageView;
	private TextView titleTextView;
	private ImageView share_icon_college;
	private ListView mListView;
	private String[] contentStr = {"test1","test2"};
	private String mName,mTime,mContent;
	private int count = 0;
	private TextView title = null;
	private boolean isResume = false;
	private EditText edit_lastschool;
	private EditText edit_lastmajor;
	private Button btn_vertify;
	private Spinner proSpinner;
	private ProgressDialog processDialog;
	String[] ip = null;
	String[] mac = null;
	String[] name = null;
	String[] msg = null;
	String[] time = null;
	/**
	 * The running lookup thread. Null means no lookup is running, which onTextChanged checks
	 * before starting one. The handlers reset it on the main thread.
	 */
	private Thread thread;
	private String schoolName;//学校名称
	/**
	 * Text of the school field at the latest change, updated even when offline. It is compared
	 * with lastSchool to detect edits made while a lookup ran.
	 */
	private String nowSchool;
	private String real_schoolName;//真正存到服务器的名称
	private String schoolID;//学校ID
	/**
	 * Maps major name to major ID and is filled by getPros. Names are the keys, so two majors with
	 * the same name keep only the later ID.
	 */
	private HashMap<String,String> prosID;
	/**
	 * Spinner items: a placeholder made of the school name plus "的专业" comes first, then each
	 * accepted major name in server order.
	 */
	private ArrayList<String> pros;
	/**
	 * Name sent by the most recent getschoolID call.
	 */
	private String lastSchool;
	/**
	 * Item currently selected in the spinner. It is null before any selection and again whenever a
	 * new lookup or major load starts.
	 */
	private String proS=null;
	private TextView loading_tx;
	private static int lisint = 0;
	private int span_width = 0;
	private int span_height = 0;
	private ProgressDialog bar;
	
	/**
	 * Message codes posted to loginHandler and proHandler: 0 for failure, 1 for success.
	 */
	public static final int LOGIN_FALSE = 0;
	public static final int LOGIN_TURE = 1;

	/**
	 * Runs on the main thread after getschoolID. If the text changed while the lookup ran,
	 * nowSchool no longer matches lastSchool, so the new name is looked up again instead of
	 * loading majors. A failed lookup ends the chain, so the next text change starts a new one.
	 */
	Handler loginHandler = new Handler(){
		public void handleMessage(Message msg){
			switch(msg.what){
			case LOGIN_FALSE:
				thread = null;
				Toast.makeText(CollegeActivity.this, "请检查网络！", Toast.LENGTH_SHORT).show();
				break;
			case LOGIN_TURE:
				thread = null;
				if(!nowSchool.equals(lastSchool)){
					// The text as it is now, which may have changed while offline. The re-lookup is
					// the running one, so typing meanwhile starts no second lookup.
					schoolName = nowSchool;
					thread = new Thread(){
						public void run(){
							getschoolID();
						}
					};
					thread.start();
				}else
					new Thread(){
						public void run(){
							getPros();
						}
					}.start();
				break;
			}
		}
	};
	
	/**
	 * Runs on the main thread after getPros. On success it binds pros to the spinner and makes the
	 * spinner clickable again. On failure only a toast is shown, and the spinner stays unclickable
	 * from the last text change.
	 */
	Handler proHandler = new Handler(){
		public void handleMessage(Message msg){
			switch(msg.what){
			case LOGIN_FALSE:
				Toast.makeText(CollegeActivity.this, "请检查网络！", Toast.LENGTH_SHORT).show();
				break;
			case LOGIN_TURE:
				thread = null;
				ArrayAdapter<String> ada =new ArrayAdapter<String>(CollegeActivity.this, 
						android.R.layout.simple_list_item_1, pros);
				
				// Copies the spinner's current pixel size into fixed layout params, so swapping in
				// the new adapter does not let wrap-content resize it.
				span_width = proSpinner.getWidth();
				span_height = proSpinner.getHeight();
				LayoutParams sp_params = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
				sp_params.width = span_width;
				sp_params.height = span_height;
				proSpinner.setLayoutParams(sp_params);
				proSpinner.setClickable(true);
				proSpinner.setAdapter(ada);
				proSpinner.setOnItemSelectedListener(CollegeActivity.this);
				loading_tx.setText("数据加载完成。");
				break;
			}
		}
	};
	
	/**
	 * Handles code 0 with a toast that majors could not be loaded, and code 1 by making the
	 * spinner clickable.
	 */
	Handler hd = new Handler(){
		public void handleMessage(Message msg){
			switch(msg.what){
			case 0:
				Toast.makeText(CollegeActivity.this,"专业获取失败",Toast.LENGTH_SHORT).show();
				break;
			
			case 1:
				proSpinner.setClickable(true);
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Inflates with the parent activity's context, since CollegeGroup starts this activity
		// embedded in itself.
		View contentView = LayoutInflater.from(this.getParent()).inflate(R.layout.college, null);
        setContentView(contentView);
        
        initDisplay();		
	}
	
	
	/**
	 * Only touches that no child view consumed reach here, so tapping empty screen hides the
	 * keyboard of the focused field.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		 //点击屏幕后收起键盘
		InputMethodManager im = (InputMethodManager)
				 getSystemService(Context.INPUT_METHOD_SERVICE);
		View focus = getCurrentFocus();
		if(focus != null)
			im.hideSoftInputFromWindow(focus.getApplicationWindowToken(),
			InputMethodManager.HIDE_NOT_ALWAYS);
		return super.onTouchEvent(event);
	}
	@Override
	 protected void onResume() {
		  super.onResume();
		  
	}
	
	@Override
	   protected void onPause() {
	  super.onPause();
	  
	  isResume = true;
	}
	@Override
	protected void onDestroy() {
  super.onDestroy();
	}
	public void initDisplay()
	{
		titleImageView = (ImageView) findViewById(R.id.titleImageView);
        titleImageView.setOnClickListener(new OnClickListener() 
        {
				@Override
				public void onClick(View arg0) 
				{
					Intent intent = new Intent(CollegeActivity.this,
							PersonalActivity.class);
					CollegeActivity.this.startActivity(intent);
				}
		});
		titleTextView = (TextView) findViewById(R.id.titleTextView);
		titleTextView.setText(R.string.schoolmate);
		
		share_icon_college = (ImageView)findViewById(R.id.share_icon_college);
		share_icon_college.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent toShare = new Intent();
				toShare.setClass(CollegeActivity.this, ShareActivity.class);
				startActivity(toShare);
			}
		});
				
        // Every edit of this field goes to onTextChanged, which drives the lookups.
        edit_lastschool = (EditText) findViewById(R.id.edit_lastschool);
        edit_lastschool.addTextChangedListener(this);
        
        loading_tx = (TextView) findViewById(R.id.loading_text);
        proSpinner = (Spinner) findViewById(R.id.spinner222);
        // Stays unclickable until proHandler has filled it with majors.
        proSpinner.setClickable(false);
        
        btn_vertify = (Button) findViewById(R.id.btn_vertify);
        btn_vertify.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The checks run in order: a school name typed, a major selected, not the
				// placeholder, network up. When proS is null or the network is down, the click
				// does nothing.
				if(edit_lastschool.length() == 0)
					Toast.makeText(CollegeActivity.this, "请输入考取的学校名称！", Toast.LENGTH_SHORT).show();
				else if(proS != null){
					if(proS.equals(real_schoolName+"的专业"))
						Toast.makeText(CollegeActivity.this, "请选择考取的专业名称！", Toast.LENGTH_SHORT).show();
					else if(Method.isNetworkAvailable(getApplication())){
						Intent intent = new Intent(CollegeActivity.this, ListCollege2.class);
						Bundle b = new Bundle();
						UserInfo user = UserInfo.getInfo();
						b.putSerializable("schoolID", schoolID);
						// prosID is keyed by the displayed name, so the selected item maps
						// straight to its major ID.
						b.putSerializable("proID", prosID.get(proS));
						b.putSerializable("uid", user.getSession());
						intent.putExtra("bundle", b);
						startActivity(intent);				
					}
				}
			}
		});
        
	}
	
	
	/**
	 * Runs off the main thread. The typed name is appended to the URL encoded, and any failure to
	 * send the request ends in the catch.
	 */
	public void getschoolID(){
		HttpClient httpclient = new DefaultHttpClient();
		String uri = "http://www.schoolapp.example/school/ajax_school/name/";
		String reuri = "";
		String rev = "";
		reuri = uri + Uri.encode(schoolName);
		// Recorded before the request, so loginHandler can compare it with nowSchool.
		lastSchool = schoolName;
		// Only this lookup's answer counts, and no major of an earlier school is picked.
		schoolID = null;
		proS = null;
		try {
			HttpGet get = new HttpGet(reuri);
			HttpResponse res  = httpclient.execute(get);
			
			int code = res.getStatusLine().getStatusCode();
			// This return still runs finally, and because schoolID was cleared above it posts
			// LOGIN_FALSE.
			if(code!=200){
				return;
			}
			rev = EntityUtils.toString(res.getEntity(), "UTF-8");
			JSONArray jar = new JSONArray(rev);			
			// Only the first array element is read. An empty array throws here, and the catch
			// leads to LOGIN_FALSE.
			JSONObject obj = jar.getJSONObject(0);
			// Status "0" marks a match: for [{"status":"0","id":"12","name":"X"}], schoolID
			// becomes "12" and real_schoolName "X".
			if(obj.getString("status").equals("0")){
				schoolID = obj.getString("id");
				real_schoolName = obj.getString("name");
				
			}

		} catch (Exception e){
			Log.d("TAGg", e.toString());
		} finally{
			httpclient.getConnectionManager().shutdown();
			// Exactly one message is posted per call.
			Message msg = loginHandler.obtainMessage();
			if(schoolID != null)
				msg.what = LOGIN_TURE;
			else 
				msg.what = LOGIN_FALSE;
			loginHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Runs off the main thread after a successful school lookup. It rebuilds pros and prosID from
	 * scratch, so each call replaces the previous school's majors before proHandler reads them.
	 */
	public void getPros(){
		HttpClient httpclient = new DefaultHttpClient();
		String uri = "http://www.schoolapp.example/school/ajax_pro/id/";
		int i=0;
		pros = new ArrayList<String>();
		prosID = new HashMap<String, String>();
		// The placeholder is item 0, which the spinner selects first. The confirm button rejects
		// that item with a toast.
		pros.add(real_schoolName+"的专业");
		proS = null;
		String reuri = "";
		String rev = "";
		// schoolID is appended as it came from the server, unlike the encoded name in getschoolID.
		reuri = uri + schoolID;
		try {
			HttpGet get = new HttpGet(reuri);
			HttpResponse res  = httpclient.execute(get);
			int code = res.getStatusLine().getStatusCode();
			if(code!=200){
				return;
			}
			rev = EntityUtils.toString(res.getEntity(), "UTF-8");
			JSONArray jar = new JSONArray(rev);			
			for(i=0; i<jar.length(); i++){
				JSONObject jb = jar.getJSONObject(i);
				// Entries whose status is not "0" are skipped. For three entries with two at "0",
				// pros holds 3 items and prosID holds 2.
				if(jb.getString("status").equals("0")){
					pros.add(jb.getString("name"));
					prosID.put(jb.getString("name"), jb.getString("id"));
				}
			}

		} catch (Exception e){
			Log.d("TAGg", e.toString());
		} finally{
			Message msg = proHandler.obtainMessage();
			// Success needs at least one major. A non-200 status returns early and also lands here
			// with an empty map, so it counts as failure.
			if(prosID.size()>0)
				msg.what = LOGIN_TURE;
			else 
				msg.what = LOGIN_FALSE;
			proHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Item listener that restyles the selected view to 17sp text with left gravity, without
	 * recording the choice.
	 */
	class SpinnerSelectedListener implements OnItemSelectedListener
	{
		@Override
		public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) 
		{
			TextView tv = (TextView)arg1;  
			tv.setTextSize(17);  
			tv.setGravity(Gravity.LEFT);
		}
		@Override
		public void onNothingSelected(AdapterView<?> arg0) 
		{
			
		}
	}

	@Override
	public void afterTextChanged(Editable arg0) {
		
	}

	@Override
	public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
			int arg3) {
		
	}

	/**
	 * Called on each edit. It starts a lookup only when the network is up and none is running.
	 * Otherwise, because nowSchool is always updated, loginHandler picks up the newer text when
	 * the running lookup succeeds.
	 */
	@Override
	public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
		nowSchool = edit_lastschool.getText().toString();
		if(Method.isNetworkAvailable(getApplication())){
			schoolName = edit_lastschool.getText().toString();
			proSpinner.setClickable(false);
			if(thread==null)
			{
				loading_tx.setText("正在读取数据，请稍后……");
				thread = new Thread(){
					public void run(){
						getschoolID();
					}
				};
				thread.start();
			}
		}
	}

	 /**
	  * Records the chosen spinner item in proS and restyles its view. When the view is null, the
	  * choice is not recorded.
	  */
	 @Override  
	    public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,  
	            long arg3) {  
	         TextView tv = (TextView) arg1;  
	         if(tv!=null)
	         { 
	        	 tv.setTextSize(17);  
	        	 tv.setGravity(Gravity.LEFT);  
	        	 proS = (String) arg0.getItemAtPosition(arg2);
	        	 Log.d("tagG", proS);
	         }
	    }  
	  
	@Override  
	    public void onNothingSelected(AdapterView<?> arg0) {  
	  
	}  
	
	/**
	 * Shows a spinner-style progress dialog kept in bar. destoryLoading cancels it and does
	 * nothing if it was never shown.
	 */
	public void showLoading() {
		bar = new ProgressDialog(this);
		bar.setMessage("正在登陆……");
		bar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		bar.show();
	}
	
	public void destoryLoading() {
		if(bar != null)
			bar.cancel();
	}

}
