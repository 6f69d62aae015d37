/*
 * Registers a user by phone number with a locally generated verification code, then logs in
 * against a remote API and opens the payment screen. The code button makes a code, sends it on a
 * background thread and reports back through regHandler, which starts a 60-second countdown that
 * keeps the button disabled. The next button checks the typed code against that stored vcode
 * before regPost runs off the main thread. regPost saves the returned session, and its result goes
 * back through regHandler, which opens PayActivity and finishes both this and the login activity.
 */
package com.example.sschool;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.example.list.ToDatabase;
import com.example.list.UserInfo;
import com.example.method.Method;

import java.io.IOException;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class RegisterActivity extends Activity {
	private TextView titleTextView;
	EditText phoneNum;
	EditText codeEdit;
	Button code;
	Button next;
	/**
	 * Set at the end of initDisplay and returned by getActivity, so other classes can reach this
	 * instance; it holds null until onCreate has run.
	 */
	private static Activity act;
	private String phoneNumS ,codeEditS ;
	private TimeCount time ;
	/**
	 * Values for Message.what that both background threads send to regHandler; each one picks a
	 * case in handleMessage.
	 */
	public static final  int VCODE_TRUE = 2;
	public static final  int VCODE_FALSE = 3;
	
	public static final  int LOGIN_TURE = 1 ;
	public static final  int LOGIN_FALSE = 0 ;
	private ProgressDialog bar;
	/**
	 * vcode starts empty and is replaced by each code request; because the next button first
	 * requires at least six typed characters, an empty vcode can never match.
	 */
	private String vcode = "",session ;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_register);
		initDisplay();
	}
	@Override
	public boolean onTouchEvent(MotionEvent event){

		/*隐藏软键盘*/
		InputMethodManager im = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		View focus = getCurrentFocus();
		if (focus != null) {
			im.hideSoftInputFromWindow(focus.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}

		return super.onTouchEvent(event);
	}
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	public static Activity getActivity(){
		return act;
	}
	/**
	 * Builds a map of the current text in both input fields under the keys phoneNum and codeEdit.
	 */
	public HashMap<String, String> getDate(){
		HashMap<String, String> map = new HashMap<String, String>() ;
		map.put("phoneNum", phoneNum.getText().toString());
		map.put("codeEdit", codeEdit.getText().toString());
		return map;
	}
	public void initDisplay(){
		titleTextView=(TextView)findViewById(R.id.titleTextView);
		titleTextView.setText(R.string.sign);
		code = (Button)findViewById(R.id.button1);
		next = (Button)findViewById(R.id.button2);
		phoneNum = (EditText)findViewById(R.id.editText1);
		codeEdit = (EditText)findViewById(R.id.editText2);
		// The checks run in order (phone present, code at least six characters, code equals
		// vcode), and each failure shows a toast and returns before the loading dialog appears.
		next.setOnClickListener(new OnClickListener(){
			public void onClick(View arg0) {
				phoneNumS = phoneNum.getText().toString();
				if(phoneNumS.equals("")){
					Toast.makeText(RegisterActivity.this, "请输入正确手机！", Toast.LENGTH_SHORT).show();return;
				}
				if(codeEdit.getText().toString().length()<6){
					Toast.makeText(RegisterActivity.this, "请输入验证码！", Toast.LENGTH_SHORT).show();return;
				}
				if(! vcode.equals( codeEdit.getText().toString())){
					Toast.makeText(RegisterActivity.this, "验证码错误！", Toast.LENGTH_SHORT).show();return;
				}
				showLoading();
				// The login request does network I/O, which Android does not allow on the main
				// thread, so it runs in its own thread and reports back through regHandler.
				new Thread(){
					public void run(){
						regPost();
					}
				}.start();
			}
		});
		// Each tap makes a fresh code and overwrites vcode, so only the most recently requested
		// code passes the check in the next button.
		code.setOnClickListener(new OnClickListener(){
			public void onClick(View arg0) {
		            phoneNumS = phoneNum.getText().toString();
		            if(phoneNumS.equals("")){
		                Toast.makeText(RegisterActivity.this, "请输入手机号！", Toast.LENGTH_SHORT).show();return;
		            }
		            new Thread(){
		                public void run(){
		                    vcode = Method.createVcode();
		                    Message msg = regHandler.obtainMessage();
		                    if(! Method.sendVcode(phoneNum.getText().toString(), vcode)){
		                        msg.what = VCODE_FALSE;
		                    }else{
		                        msg.what = VCODE_TRUE;
		                    }
		                    regHandler.sendMessage(msg);
		                }
		            }.start();
			}
		});
		act = this;
	}
	/**
	 * Sends {"name", "imei"} as JSON, using the MAC from Method.getMac when no IMEI is available.
	 * Only HTTP 200 with status "0" counts as success. Every exception is caught, and the finally
	 * block always posts exactly one message, so the loading dialog is always closed.
	 */
	private void regPost() {
		// "2": no valid response, "1": rejected by server, "0": logged in
		String errMsg = "2";
		try {
            HttpClient httpclient = new DefaultHttpClient();
            String uri = "http://api.host.example/passport/login";
            HttpPost httppost = new HttpPost(uri);
            JSONObject param = new JSONObject();
            param.put("name", phoneNumS);
            if(Method.getLocalIMEI(this)!=null){
                param.put("imei", Method.getLocalIMEI(this));
            }else{
                param.put("imei", Method.getMac());
            }
            StringEntity se = new StringEntity(param.toString());
            httppost.setEntity(se);
            HttpResponse response = httpclient.execute(httppost);

            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                String rev = EntityUtils.toString(response.getEntity());
                JSONObject obj = new JSONObject(rev);
                if(obj.getString("status").equals("0")){
                    obj.getString("msg");
                    // Kept in a field because regHandler passes it to UserInfo.getInfo after the
                    // thread finishes.
                    session = obj.getString("session");
                    HashMap<String , String> userMap = new HashMap<String , String>();
                    userMap.put("session", session);
                    userMap.put("phoneNum", phoneNumS);
                    ToDatabase.saveUser(userMap,getApplicationContext());
                    // Reads the session and phone back from the database just written, rather than
                    // from the local values.
                    creatUserInfo();
                    errMsg = "0";
                }else{
                    errMsg = "1";
                }
            }
        }catch (ClientProtocolException e) {
        }catch (IOException e) {
        }catch (Exception e){
        }finally{
            Message msg = regHandler.obtainMessage();
            // Both "2" (no usable reply) and "1" (server status other than "0") lead to the same
            // failure toast.
            if(errMsg.equals("2")||errMsg.equals("1")){
                msg.what = LOGIN_FALSE;
                
            }else{
                msg.what = LOGIN_TURE;
            }
            regHandler.sendMessage(msg);
        }
	}
	/**
	 * Created while the activity is being constructed on the main thread, so handleMessage runs on
	 * the UI thread and can update views and start activities.
	 */
	Handler regHandler = new Handler(){
		public void handleMessage(Message msg){
			switch(msg.what){
				case LOGIN_TURE:
					destoryLoading();
					UserInfo.getInfo(session, phoneNumS);
					Intent in = new Intent();
					in.setClass(RegisterActivity.this, PayActivity.class);
					startActivity(in);
					LoginActivity.getActivity().finish();
					RegisterActivity.this.finish();

					break;
				case LOGIN_FALSE:
					destoryLoading();
					Toast.makeText(RegisterActivity.this, "登陆错误，请检查网络！", Toast.LENGTH_SHORT).show();
					break;
				case VCODE_TRUE:
					// 60000 ms in 1000 ms steps, so the button counts down about once a second
					// until onFinish enables it again.
					time = new TimeCount(60000, 1000);
					time.start();
					Toast.makeText(RegisterActivity.this, "验证码已发送", Toast.LENGTH_SHORT).show();
					break;
				case VCODE_FALSE:
					Toast.makeText(RegisterActivity.this, "发送验证码失败！", Toast.LENGTH_SHORT).show();break;
					
			}
			
		}
	};
	/**
	 * Drives the code button during the resend wait: onTick disables it and shows the remaining
	 * seconds, for example 59400 ms / 1000 = 59 by integer division.
	 */
	class TimeCount extends CountDownTimer{
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}
		public void onFinish() {
			code.setText("验证码");
			code.setClickable(true);
		}
		
		public void onTick(long millisUntilFinished) {
			code.setClickable(false);
			code.setText(millisUntilFinished / 1000+"秒");
			
		}
	}
	/**
	 * Loads the stored session and phone number and passes them to UserInfo.getInfo.
	 */
	public void creatUserInfo(){
	    HashMap<String , String> map = ToDatabase.checkUserDatabase(getApplicationContext());
	    String session = map.get("session");
        String phoneNum = map.get("phoneNum");
        UserInfo.getInfo(session, phoneNum);
	}
	public void showLoading() {
		// A new dialog on each call; it cannot be dismissed by touching outside it, so the user
		// waits for regPost to finish.
		bar = new ProgressDialog(this);
		bar.setMessage("正在登陆……");
		bar.setCanceledOnTouchOutside(false);
		bar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		bar.show();
		
	}
	public void destoryLoading() {
		// bar is null until showLoading has run at least once.
		if (bar != null)
			bar.cancel();
	}

}
