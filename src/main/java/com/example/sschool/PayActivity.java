/*
 * Starts a payment: the user may type a discount code, then chooses between in-app Alipay and web
 * payment. If Method.checkPost returns true for the session at creation, the user is sent straight
 * to InformationActivity instead. In-app payment runs sendGet on a worker thread, which posts the
 * uid and optional code, keeps order_no and money from the reply and signals checkVcodeHandler; on
 * success that handler opens AlipayAppActivity with both values. Web payment hands the code to
 * AlipayActivity directly. When the user returns, onResume reruns checkPost off the main thread,
 * and loginHandler closes the screen if it passes.
 */
package com.example.sschool;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.alipay.AlipayAppActivity;
import com.example.list.UserInfo;
import com.example.method.Method;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class PayActivity extends Activity {
	private ProgressDialog bar;
	SharedPreferences prefs;
	
	/**
	 * Set by onPause so the check in onResume runs only after the user has left and come back, for
	 * example from a payment screen.
	 */
	Boolean isPause=false;
	private boolean isCheck=false;
	
	int currentVersion;
	String title;
	private ImageView titleImageView;
	private TextView titleTextView;
	private Button btn_pay;
	private Button btn_change;


	private String order_no;
	private String vcode;
	private String money;
	
	private EditText edit_key;
	
	/**
	 * LOGIN codes go to loginHandler and PAY codes to checkVcodeHandler; the shared values 0 and 1
	 * don't clash because each handler only receives its own messages.
	 */
	public static final int LOGIN_FALSE = 0;
	public static final int LOGIN_TURE = 1;
	public static final int PAY_FALSE = 0;
	public static final int PAY_TRUE = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		UserInfo userinfo=UserInfo.getInfo();
		String sid = userinfo.getSession();
		// On true the user is sent to InformationActivity and this screen finishes; the rest of
		// onCreate still runs, because finish does not return early.
		isCheck = Method.checkPost(sid);
		if(isCheck){
			Intent intent =new Intent();
			intent.setClass(this, InformationActivity.class);
			startActivity(intent);
			PayActivity.this.finish();
		}
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.pay);
		
		initData();
		initDisplay();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event){
		// Touching outside an input hides the soft keyboard when a view has focus.
		InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		View focus = getCurrentFocus();
		if(focus != null)
		im.hideSoftInputFromWindow(focus.getApplicationWindowToken(),  
                InputMethodManager.HIDE_NOT_ALWAYS);
		return super.onTouchEvent(event);
	}
	
	public void showLoading(){
		bar=new ProgressDialog(this);
		bar.setMessage("正在连接……");
		bar.setCanceledOnTouchOutside(false);
		bar.setProgressStyle(ProgressDialog.STYLE_SPINNER); 
		bar.show();
 	}

	public void destoryLoading(){
	    if(bar != null){
	    	bar.cancel();
	    }
	}
		
	private void initData(){
	}
	
	private void initDisplay(){
		titleTextView=(TextView)findViewById(R.id.titleTextView);
		titleTextView.setText(R.string.pay);
	
		edit_key=(EditText)findViewById(R.id.edit_key);
				
		btn_pay=(Button)findViewById(R.id.btn_pay);
		btn_pay.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// The positive button starts the server check through sendGet; the negative button
				// skips it and passes the typed code to AlipayActivity.
				Dialog alertDialog = new AlertDialog.Builder(PayActivity.this).
		                setCancelable(true).
		                setTitle("请选择支付方式").
		                setPositiveButton("支付宝支付", new DialogInterface.OnClickListener() {	
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// sendGet does network I/O, so it runs off the main thread and
								// reports back through checkVcodeHandler.
								new Thread(){
									public void run(){
										sendGet();
									}
								}.start();
							}
		                }).
		                setNegativeButton("网页支付", new DialogInterface.OnClickListener() {	
		                    @Override
		                    public void onClick(DialogInterface dialog, int which) {
		                    	// The code is read at click time and carried under "vcode" inside
		                    	// a bundle stored as the "bundle" extra.
		                    	vcode=edit_key.getText().toString();
		                    	Intent in = new Intent();
		    					Bundle bd = new Bundle();		    						    					
		    					bd.putString("vcode", vcode);
		    					in.putExtra("bundle",bd);
		         	            in.setClass(PayActivity.this, AlipayActivity.class);
		         	            startActivity(in);		                    	
		                    }
		                }).
		                create();
		        alertDialog.show();
			}				
		});
	}
	
	private boolean sendKeyGet(){
		return false;
	}
	
	@Override
	protected void onResume(){
		super.onResume();

		if(isPause){
			// The spinner shown here is closed by loginHandler once the background checkPost
			// returns.
			showLoading();
			isPause=false;
			new Thread(){
				public void run(){
					Message msg=loginHandler.obtainMessage();
					String sid = UserInfo.getInfo().getSession();
					// True finishes the screen through loginHandler; false shows a payment-failed
					// toast and keeps the screen open.
					if(Method.checkPost(sid)){
						msg.what=LOGIN_TURE;
					}else{
						msg.what=LOGIN_FALSE;
					}
					loginHandler.sendMessage(msg);
				}
			}.start();
		}
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		isPause=true;
	}
	
	Handler checkVcodeHandler = new Handler(){
		public void handleMessage(Message msg){
			switch(msg.what){
	    	case PAY_FALSE:
	    		destoryLoading();
	    		// With an empty code the failure cannot be a bad code, so a network message is
	    		// shown; with a non-empty code the failure is reported as a wrong activation code.
	    		if(vcode.length()==0){
	    			Toast.makeText(PayActivity.this, "网络请求失败！", Toast.LENGTH_SHORT).show();
	    		}else{
	    			Dialog alertDialog = new AlertDialog.Builder(PayActivity.this).
			                setCancelable(false).
			                setTitle("优惠激活码错误\n请核对优惠激活码重新输入").
			                setPositiveButton("返回", new DialogInterface.OnClickListener() {	
			                    @Override
			                    public void onClick(DialogInterface dialog, int which) {
			                     
			                    }
			                }).
			                create();
			        alertDialog.show();
	    		}
	    		break;
	    	case PAY_TRUE:
	    		destoryLoading();
	    		
	    		Intent in = new Intent();
					Bundle bd = new Bundle();
					// money is the amount string from the server; the value "98" also raises a
					// toast, but the order still goes on to AlipayAppActivity.
					if(money.equals("98")){
						Toast.makeText(PayActivity.this, "激活码错误", Toast.LENGTH_SHORT).show();;
					}
					bd.putString("money", money);
					bd.putString("order_no", order_no);
					in.putExtra("bundle",bd);
		            in.setClass(PayActivity.this, AlipayAppActivity.class);//提交订单成功，进入AlipayAppActivity
		            startActivity(in);	
	    		break;
	    	}
		}
	};
	
	Handler loginHandler = new Handler(){
		public void handleMessage(Message msg){
			switch(msg.what){
	    	case LOGIN_FALSE:
	    		destoryLoading();
	    		Toast.makeText(PayActivity.this, "支付失败！", Toast.LENGTH_SHORT).show();
	    		break;
	    	case LOGIN_TURE:
	    		destoryLoading();	    		
	    		finish();
	    		break;
	    	}
		}
	};
	

	public void sendGet(){
        String uri="http://www.campus-app.example/user/vcode/";
        // vcode is captured before the request so that checkVcodeHandler can later tell an
        // empty-code failure from a wrong-code one.
        vcode=edit_key.getText().toString();
        Message msg=checkVcodeHandler.obtainMessage();
        msg.what=PAY_FALSE;
        
        HttpClient httpclient =new DefaultHttpClient();
		HttpPost httppost;
	
		try{
			httppost=new HttpPost(uri);
			JSONObject obj=new JSONObject();
			obj.put("uid", UserInfo.getInfo().getSession());
			// The "vcode" key is added only when a code was typed; an empty field posts just
			// {"uid": session}.
			if(vcode.length()!=0){
				obj.put("vcode", vcode);				
			}
			httppost.setEntity(new StringEntity(obj.toString()));
			HttpResponse response=httpclient.execute(httppost);
			
			if(response.getStatusLine().getStatusCode()==200){
				String rev=EntityUtils.toString(response.getEntity(),"UTF-8");
				JSONObject obj1=new JSONObject(rev);
				// order_no and money are stored only on status "0"; if either key is missing,
				// getString throws before PAY_TRUE is set, so the result stays PAY_FALSE.
				if(obj1.getString("status").equals("0")){
					order_no=obj1.getString("order_no");
					money=obj1.getString("money");
                    Log.d("TAGg","next!!");
                    msg.what=PAY_TRUE;
				}
			}
		}catch(Exception e){
			Log.d("TAGg",e.toString());
		}finally{
			// Because of finally, checkVcodeHandler receives a result on every path, including
			// exceptions.
			checkVcodeHandler.sendMessage(msg);
		}
    }
	
}
