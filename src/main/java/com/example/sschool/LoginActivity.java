/*
 * Runs the phone-number login screen: when a stored user record already exists it rebuilds the
 * user info and jumps straight to InformationActivity, otherwise it wires up the form. The
 * send-code button generates a code locally and sends it on a worker thread. The login button
 * checks the typed code against that stored code, then posts the phone number and a device id to
 * the server on another worker thread. Both workers report only through loginHandler, whose codes
 * decide whether to navigate, show a toast or start the 60-second resend countdown.
 */
package com.example.sschool;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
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
import com.umeng.message.PushAgent;

import java.io.IOException;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class LoginActivity extends Activity {
		private EditText phoneNum;
		private EditText code;
		private Button codeBut;
		private Button login;
		private Button regesit;
		private TextView content;
		private TextView check;
		private TimeCount time;
		/**
		 * State of the disclaimer checkbox, starting checked; both login and register refuse to
		 * proceed while it is false.
		 */
		private boolean isCheck=true;
		/**
		 * Last generated code, written by the send thread; login needs a typed code of at least 6
		 * characters equal to this value.
		 */
		private String vcode="";

		private PushAgent mPushAgent;
		private ProgressDialog bar;
		
		/**
		 * Set at the end of initDisplay so other screens can reach this instance through
		 * getActivity; stays unset when onCreate takes the early exit.
		 */
		private static Activity act;
		/**
		 * Values for Message.what, each handled by one case in loginHandler.
		 */
		public static final int LOGIN_FALSE=0;
		public static final int LOGIN_TURE=1;
		public static final int VCODE_TRUE=2;
		public static final int VCODE_FALSE=3;
		
		private String exceptions="1、一切移动客户端用户在下载并激活本产品时均被视为已经仔细阅读本条款并完全同意。凡以任何方式登陆本产品，或直接、间接使用本产品资料者，均被视为自愿接受本网站相关声明和用户服务协议的约束。\n\n2、本产品信息为用户报考志愿提供参考资料，不替用户做出任何决策，用户应明确了解并同意；当预测结果较少时，您的报考策略有较大风险落榜，建议调整报考策略，选择更适合的批次。\n\n3、用户有义务向本产品提供真实准确的注册信息，包括但不限于真实姓名、学校、班级、手机号码等。保证本网站可以通过上述联系方式与用户进行联系。\n\n4、用户明确并同意其使用本产品网络服务所存在的风险将完全由其本人承担；因其使用本产品网络服务而产生的一切后果也由其本人承担，本产品对此不承担任何责任。\n\n5、除本产品注明之服务条款外，其它因不当使用本产品而导致的任何意外、疏忽、合约毁坏、诽谤、版权或其他知识产权侵犯及其所造成的任何损失，本产品概不负责，亦不承担任何法律责任。\n\n6、对于因不可抗力或因黑客攻击、通讯线路中断等本产品不能控制的原因造成的网络服务中断或其他缺陷，导致用户不能正常使用本产品，本产品不承担任何责任，但将尽力减少因此给用户造成的损失或影响。\n\n7、本声明未涉及的问题请参见国家有关法律法规，当本声明与国家有关法律法规冲突时，以国家法律法规为准。\n\n8、本产品相关声明版权及其修改权、更新权和最终解释权均属本产品及本产品开发公司所有。";
		/**
		 * Successful sends in this activity instance only; once it reaches 10 the send button
		 * refuses further requests.
		 */
		private int vcodeCount=0;
		/**
		 * Snapshot of the phone field taken on click; loginPost reads it from the worker thread.
		 */
		private String phoneNumS;
		private String codeS;
		

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.activity_login);
			
			mPushAgent = PushAgent.getInstance(this);
			mPushAgent.onAppStart();
			mPushAgent.enable();
			
			// The return skips initDisplay, so on this path no views, listeners or act are set.
			if(ToDatabase.checkUserDatabase(getApplicationContext())!=null){
				creatUserInfo();

				Intent in=new Intent();
				in.setClass(LoginActivity.this, InformationActivity.class);
				startActivity(in);
			
				finish();
				return;
			}
			
			initDisplay();
		}
		
		@Override
		protected void onDestroy() { 
			super.onDestroy(); 
			destoryThread();
		} 
		private void destoryThread(){

		}
		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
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
		 * The OK button has a null listener, so pressing it just closes the dialog.
		 */
		public void hasFail(){
			Dialog alertDialog = new AlertDialog.Builder(this). 
		            setMessage("手机号或验证码错误"). 
	                setPositiveButton("确定", null). 
		            create(); 
	        alertDialog.show();  
		}
		/**
		 * Builds a new spinner each call and keeps it in bar so destoryLoading can dismiss it;
		 * touches outside it do not close it.
		 */
		public void showLoading(){
			bar = new ProgressDialog(this);
			
			bar.setMessage("正在登陆……"); 
			bar.setCanceledOnTouchOutside(false);
			bar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			bar.show();
		}
		/**
		 * The null check covers calls made before any spinner exists.
		 */
		public void destoryLoading(){
			if(bar!=null)
			bar.cancel();
		}
		public static Activity getActivity(){
			return act;
		}
		/**
		 * Returns the current text of both fields under the keys phoneNum and code.
		 */
		public HashMap<String,String> getDate(){
			HashMap<String,String> hs=new HashMap<String,String>();
			hs.put("phoneNum",phoneNum.getText().toString());
			hs.put("code",code.getText().toString());
			return hs;
		}
		public void initDisplay(){
			
			phoneNum=(EditText)findViewById(R.id.phone);
			code=(EditText)findViewById(R.id.codetext);
			codeBut=(Button)findViewById(R.id.code);
			login=(Button)findViewById(R.id.login);
			regesit=(Button)findViewById(R.id.regesit);
			content=(TextView)findViewById(R.id.textView1); 
			// setFlags replaces the paint's existing flags with the underline flag, making the
			// disclaimer text look like a link.
			content.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
			content.setOnClickListener(new OnClickListener() {  
                @Override  
                public void onClick(View arg0) {  
                	// A non-cancelable dialog with the full disclaimer; its button has an empty
                	// listener, so it only closes the dialog.
                	Dialog alertDialog = new AlertDialog.Builder(LoginActivity.this).  
                            setCancelable(false).
                            setTitle("免责条款").
                            setMessage(exceptions).  
                            setPositiveButton("确定", new Dialog.OnClickListener() {  
                                @Override  
                                public void onClick(DialogInterface dialog, int which) {  
                                	
                                }  
                            }).  
                            create(); 
                        alertDialog.show();  
                }  
            });  
			check=(TextView)findViewById(R.id.textView2);
			 
			check.setOnClickListener(new OnClickListener() {  
				@Override  
				public void onClick(View arg0) {  
					// Flips the flag and swaps the drawable so the box shows the new state.
					isCheck=!isCheck;
					if(isCheck)
					check.setBackgroundResource(R.drawable.btn_check_on_normal);
					else
					check.setBackgroundResource(R.drawable.btn_check_off_normal);
				}  
			});  

			codeBut.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					phoneNumS=phoneNum.getText().toString();
					// An empty phone is checked before the limit; only when both pass is the
					// daily-limit notice shown and the send started.
					if(phoneNumS.equals("")){
						Toast.makeText(LoginActivity.this, "请输入手机号！", Toast.LENGTH_SHORT).show();
					}else if(vcodeCount>=10){
						Toast.makeText(LoginActivity.this, "该号码操作频繁！请换号码登录！", Toast.LENGTH_SHORT).show();
					}else{
					Toast.makeText(LoginActivity.this, "单个号码当天最多发10条验证码！", Toast.LENGTH_SHORT).show(); 
					
					// Generation and sending run on a new thread, and the result reaches the views
					// only through loginHandler; the number is read again from the field here, not
					// taken from phoneNumS.
					new Thread(){
						public void run(){
						 
						vcode=Method.createVcode();//生成验证码
						Message msg1=loginHandler.obtainMessage();
						if(!Method.sendVcode(phoneNum.getText().toString(),vcode)){
							msg1.what=VCODE_FALSE;
						}else{
							// Only successful sends count: after 10 of them, the 11th click gets
							// the frequent-use toast instead.
							vcodeCount++;
							msg1.what=VCODE_TRUE;	
						}
						loginHandler.sendMessage(msg1);
						}
						}.start();
					}
				}

			});
			 
			
			login.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					phoneNumS=phoneNum.getText().toString();
					// Checks run in order: phone present, code at least 6 characters, disclaimer
					// checked, code equal to vcode; for example "12345" gets the enter-code toast
					// even though it is not empty.
					if(!phoneNumS.equals("")){
					codeS=code.getText().toString();
					if(!codeS.equals("")&&codeS.length()>=6){
						if(!isCheck){
							Toast.makeText(LoginActivity.this, "请阅读免责条款！", Toast.LENGTH_SHORT).show();
						}else if(!vcode.equals(code.getText().toString())){
							Toast.makeText(LoginActivity.this, "验证码错误！", Toast.LENGTH_SHORT).show();
						}else{
							// The spinner is shown on the main thread before the worker starts;
							// loginHandler dismisses it on either result.
							showLoading();
							new Thread(){
								public void run(){
									loginPost();
								}
							}.start();
						}
					}else{
						Toast.makeText(LoginActivity.this, "请输入验证码！", Toast.LENGTH_SHORT).show(); 
					}
					}else{
						Toast.makeText(LoginActivity.this, "请输入手机号！", Toast.LENGTH_SHORT).show();
						
			        }
				}

			});
			
			regesit.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// Registering also requires the disclaimer to be checked.
					if(!isCheck){
						Toast.makeText(LoginActivity.this, "请阅读免责条款！", Toast.LENGTH_SHORT).show();
					}else{
					Intent intent=new Intent(LoginActivity.this, RegisterActivity.class);   
					startActivity(intent);
					}
				}

			});
			 
		    act=this;
		}
		/**
		 * A touch that reaches the activity hides the soft keyboard of the focused view, then is
		 * passed on as usual.
		 */
		public boolean onTouchEvent(MotionEvent event) {

			InputMethodManager im = (InputMethodManager)
		    getSystemService(INPUT_METHOD_SERVICE);
		    View focus = getCurrentFocus();
		    if (focus != null) {
		    im.hideSoftInputFromWindow (
		    focus.getApplicationWindowToken(), 
		    InputMethodManager.HIDE_NOT_ALWAYS);
		    }
		    
		    return super.onTouchEvent(event);
		    }
		
		
		
		/**
		 * Runs on a worker thread and posts a JSON body with name and imei; only HTTP 200 with
		 * status "0" gives LOGIN_TURE, and every other response or exception gives LOGIN_FALSE.
		 */
		private void loginPost(){
			HttpClient httpclient=null;
			HttpPost httppost;
	        HttpResponse response;
			try {
				httpclient=new DefaultHttpClient();
				
				
				String uri="http://www.login-service.example/passport/login";
				httppost=new HttpPost(uri);		
				
				JSONObject obj=new JSONObject();
				obj.put("name",phoneNumS);
				// Falls back to Method.getMac when no IMEI is returned.
				if(Method.getLocalIMEI(this)!=null){
				obj.put("imei", Method.getLocalIMEI(this));
				}else{
				obj.put("imei", Method.getMac());
				}
				
				httppost.setEntity(new StringEntity(obj.toString()));
				response=httpclient.execute(httppost);
				
				// A non-200 reply fails without its body being read.
				if(response.getStatusLine().getStatusCode()==200){
					
		        	String rev=EntityUtils.toString(response.getEntity()); 
		        	JSONObject obj1;
			        obj1=new JSONObject(rev);
			        Message msg1=loginHandler.obtainMessage();
					// getString throws when a key is missing, so a reply without status or session
					// reaches the catch-all and sends LOGIN_FALSE.
					if(obj1.getString("status").equals("0")){					
						@SuppressWarnings("unused")
						String info=obj1.getString("msg");
						String session=obj1.getString("session");
					
						msg1.what=LOGIN_TURE;
						HashMap<String,String> userMap=new HashMap<String,String>();
						userMap.put("session",session);
						userMap.put("phoneNum",phoneNumS);
						// The record is saved before the handler is told, so the next onCreate
						// finds it and skips this screen.
						ToDatabase.saveUser(userMap,getApplicationContext());
						creatUserInfo();
					}
					else{
						msg1.what=LOGIN_FALSE;
					}
					loginHandler.sendMessage(msg1);										
		        }else{
		        	loginHandler.sendEmptyMessage(LOGIN_FALSE);
		        }
		        
			} catch (ClientProtocolException e) {
				loginHandler.sendEmptyMessage(LOGIN_FALSE);
			} catch (IOException e) {
				loginHandler.sendEmptyMessage(LOGIN_FALSE);
			}catch (Exception e) {
				loginHandler.sendEmptyMessage(LOGIN_FALSE);
			}finally{
				// Releasing connections in finally covers success and every failure path.
				if(httpclient!=null)
				httpclient.getConnectionManager().shutdown();
			}
		
		}
		/**
		 * Expects a stored record to exist; callers reach it only after onCreate found one or
		 * loginPost has just saved one.
		 */
		public void creatUserInfo(){
			HashMap<String, String> map=ToDatabase.checkUserDatabase(getApplicationContext());
			String session=map.get("session");
			String phoneNum=map.get("phoneNum");
			UserInfo.getInfo(session,phoneNum);
		}
		/**
		 * Created during construction on the main thread, so handleMessage runs there and may
		 * touch views.
		 */
		Handler loginHandler=new Handler(){
			public void handleMessage(Message msg){
				switch(msg.what){
				// Success dismisses the spinner, opens InformationActivity and finishes this
				// screen so it is left out of the back stack.
				case LOGIN_TURE:
					destoryLoading();
					{
						Intent in=new Intent();
						in.setClass(LoginActivity.this, InformationActivity.class);
						startActivity(in);
						finish();
					}
					break;
				case LOGIN_FALSE:
					destoryLoading();
					Toast.makeText(LoginActivity.this, "登陆错误，请检查网络！", Toast.LENGTH_SHORT).show();
					break;
				// Each successful send starts a new 60-second countdown ticking once per second.
				case VCODE_TRUE:
					{time = new TimeCount(60000, 1000);	
					time.start();	
					Toast.makeText(LoginActivity.this, "验证码已发送", Toast.LENGTH_SHORT).show();
					}
					break;
				// No spinner is shown for sending, so failure only shows a toast.
				case VCODE_FALSE:
					Toast.makeText(LoginActivity.this, "发送验证码失败，请检查网络！", Toast.LENGTH_SHORT).show();
				}
			}
			
		};

		/**
		 * Keeps the send button locked and labelled with the remaining seconds until the countdown
		 * ends.
		 */
		class TimeCount extends CountDownTimer { 
		    public TimeCount(long millisInFuture, long countDownInterval) {
					super(millisInFuture, countDownInterval);

		    } 
		
		    @Override
			public void onFinish() {// 计时完毕时触发	
		    	// Restores the label, clickability and normal background so a new code can be
		    	// requested.
		    	codeBut.setText("获取验证码");
		    	codeBut.setClickable(true);
		    	codeBut.setBackgroundResource(R.drawable.login_btn_hdpi);
		    } 
		
		    @Override
			public void onTick(long millisUntilFinished) {// 计时过程显示
		    	// Integer division truncates the time left, so 45999 ms shows as 45 seconds.
		    	codeBut.setClickable(false);
		        codeBut.setText("已发送验证码（"+millisUntilFinished / 1000 +"秒）");
		        codeBut.setBackgroundResource(R.drawable.login_btn_pre_hdpi);
		    } 
		}
		

	}
