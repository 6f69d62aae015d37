/*
 * Lets the signed-in user change one account identifier (WeChat, QQ or Alipay, chosen by the
 * "type" extra) and submit it to the server. onCreate reads the extra and the shared UserInfo,
 * then labels the screen to match. The save button checks the field on the UI thread, shows a
 * spinner and runs save on a worker thread. save builds a JSON body, posts it, and always hands a
 * result code to modifyHandler, which runs on the main thread to close the spinner and then either
 * report failure or finish the screen.
 */
package com.example.sschool;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.example.list.UserInfo;
import com.example.method.Key;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class ModifyActivity extends Activity {	
	private ProgressDialog bar;
	SharedPreferences prefs;
	
	int type;				//微信0；QQ1；支付宝2
	int currentVersion;
	private Button btn_save;
	private TextView titleTextView;
	private EditText edit_number;
	
	private UserInfo userinfo;
	
	/**
	 * Result codes carried in Message.what from save to modifyHandler.
	 */
	public static final int MODIFY_FALSE = 0;
	public static final int MODIFY_TRUE = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.modify);
		
		initData();
		initDisplay();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event){
		// Touching the screen outside an input hides the soft keyboard; getCurrentFocus is null
		// when no view has focus, so the call is guarded.
		InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		View focus = getCurrentFocus();
		if(focus != null)
		im.hideSoftInputFromWindow(focus.getApplicationWindowToken(),  
                InputMethodManager.HIDE_NOT_ALWAYS);
		return super.onTouchEvent(event);
	}

	
	private void initData(){
		Bundle bundle=getIntent().getExtras();
		// Without extras type stays 0, and the branches in initDisplay and save then match only if
		// a Key constant equals 0.
		if(bundle != null){	
			type=bundle.getInt("type");
		}		
		// userinfo supplies the session id that save sends as "uid".
		userinfo=UserInfo.getInfo();
	}

	private void initDisplay(){
		titleTextView=(TextView)findViewById(R.id.titleTextView);
		edit_number=(EditText)findViewById(R.id.edit_number);
		btn_save=(Button)findViewById(R.id.btn_save);
		
		// Title and hint follow type; a type matching none of the three keeps the layout's
		// defaults.
		if(type == Key.ISWEIXIN){
			titleTextView.setText("微信");
			edit_number.setHint("请输入微信号");
		}else if(type == Key.ISQQ){
			titleTextView.setText("QQ");
			edit_number.setHint("请输入QQ号");
		}else if(type == Key.ISALIPAY){
			titleTextView.setText("支付宝");
			edit_number.setHint("请输入支付宝账号");
		}
		
		btn_save.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// An empty field is rejected here with a type-specific toast, so save is only
				// reached with non-empty text.
				if(edit_number.length() == 0){
					if(type == Key.ISWEIXIN){
						Toast.makeText(ModifyActivity.this, "请输入微信号！", Toast.LENGTH_SHORT).show();
					}else if(type == Key.ISQQ){
						Toast.makeText(ModifyActivity.this, "请输入QQ号！", Toast.LENGTH_SHORT).show();
					}else if(type == Key.ISALIPAY){
						Toast.makeText(ModifyActivity.this, "请输入支付宝账号！", Toast.LENGTH_SHORT).show();
					}					
				}else{		
					// The spinner is shown before the thread starts, and modifyHandler is what
					// closes it.
					showLoading();
					// Network I/O runs off the main thread; the outcome comes back as a message to
					// modifyHandler.
					new Thread(){
						public void run(){
							save(type);
						}
					}.start();
				}
			}			
		});
	}
	
	public void showLoading(){
		bar=new ProgressDialog(this);
		bar.setMessage("正在修改……");
		bar.setCanceledOnTouchOutside(false);
		bar.setProgressStyle(ProgressDialog.STYLE_SPINNER); 
		bar.show();
 	}

	public void destoryLoading(){
	    if(bar != null){
	    	bar.cancel();
	    }
	}
	
	/**
	 * Created during field initialisation on the main thread, so handleMessage runs there and may
	 * touch views.
	 */
	Handler modifyHandler = new Handler(){
    	public void handleMessage(Message msg){
    		switch(msg.what){
    		case MODIFY_FALSE://修改失败
    			destoryLoading();
    			Toast.makeText(ModifyActivity.this, "修改失败！请查看是否已连接网络！", Toast.LENGTH_SHORT).show();
    			break;
    		case MODIFY_TRUE://修改成功
    			destoryLoading();
    			// On success the screen closes; when it was opened from MoneyActivity, that
    			// screen's onResume then refetches the Alipay account.
    			finish();
    			Toast.makeText(ModifyActivity.this, "修改成功！", Toast.LENGTH_SHORT).show();
    			break;
    		}
    		
    	}
	};
	
	private void save(int type){	
		// msg starts as MODIFY_FALSE and becomes MODIFY_TRUE only on a 200 reply whose status is
		// "0"; an exception, another status code or any other status leaves it as failure.
		Message msg=modifyHandler.obtainMessage();
		msg.what=MODIFY_FALSE;
		
		HttpClient httpclient =new DefaultHttpClient();
		HttpResponse response;
		HttpPost httppost;
		String reuri;
		String uri=null;
		JSONObject obj=new JSONObject();
		
		try{
			obj.put("uid", userinfo.getSession());
			// Each type picks both the endpoint and the JSON key; for example Key.ISQQ posts
			// {"uid": session, "qq": text} to the editqq path.
			if(type == Key.ISWEIXIN){
				uri="http://www.campus-app.example/user/editweixin/";
				obj.put("weixin", edit_number.getText().toString());
			}else if(type == Key.ISQQ){
				uri="http://www.campus-app.example/user/editqq/";
				obj.put("qq", edit_number.getText().toString());
			}else if(type == Key.ISALIPAY){
				uri="http://www.campus-app.example/user/editalipay/";
				obj.put("alipay", edit_number.getText().toString());
			}			
			reuri=uri;		
			
			httppost=new HttpPost(reuri);		
			// The JSON text is sent as the raw request body.
			httppost.setEntity(new StringEntity(obj.toString()));
			response=httpclient.execute(httppost);
			if(response.getStatusLine().getStatusCode()==200){		
				String rev= EntityUtils.toString(response.getEntity());
				JSONObject obj1=new JSONObject(rev);
				// status is compared as a string; a missing "status" key throws into the catch,
				// which counts as failure.
				if(obj1.getString("status").equals("0")){				
					Log.d("TAGg","Modify Success");
					msg.what=MODIFY_TRUE;
				}
				// A missing "msg" key throws here after success was already recorded, so the
				// result stays MODIFY_TRUE.
				Log.d("TAGg", obj1.getString("msg"));
			}
		}catch(Exception e){	
			Log.d("TAGg", e.toString());
		}finally{
			// Done in finally so every path, exceptions included, releases the client and delivers
			// a message that dismisses the spinner.
			httpclient.getConnectionManager().shutdown();
			modifyHandler.sendMessage(msg);
		}
	}
	
}
