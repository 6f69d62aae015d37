/*
 * Shows the user's bound Alipay account and lets them request a withdrawal to it. On creation a
 * worker thread runs getAlipayData, which stores the account in alipayNum and posts a code to
 * alipayHandler; on the main thread that handler either fills in the account label or prompts the
 * user to bind one. The change button opens ModifyActivity with the Alipay type, and when the user
 * returns, onResume fetches the account again. The withdraw button requires a bound account, then
 * runs getAlipayMoney, whose outcome alipayHandler shows as a dialog. alipayNum is written by
 * worker threads and read by the UI thread.
 */
package com.example.sschool;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.example.list.UserInfo;
import com.example.method.Key;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class MoneyActivity extends Activity {
	private ProgressDialog bar;
	SharedPreferences prefs;
	
	/**
	 * Empty means no account is bound; this gates withdrawal and sets the change button's label.
	 */
	private String alipayNum="";				//用户支付宝号
	/**
	 * Set in onPause so onResume refetches only on a return to this screen, not on the first
	 * resume after onCreate, which already starts a fetch.
	 */
	private boolean isPause=false;
	
	int currentVersion;
	String title;
	private Button btn_get;
	private Button btn_change;
	private Button btn_binding;
	private TextView textview_alipaynum;
	private TextView titleTextView;
		
	private UserInfo userinfo;
	
	/**
	 * Four codes share alipayHandler: the DATA pair answers getAlipayData and the MONEY pair
	 * answers getAlipayMoney.
	 */
	public static final int ALIPAYDATA_FALSE = 0;
	public static final int ALIPAYDATA_TRUE = 1;
	public static final int ALIPAYMONEY_FALSE = 2;
	public static final int ALIPAYMONEY_TRUE = 3;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.money);
		
		initData();
		initDisplay();
	}
	
	@Override
	protected void onResume(){
		super.onResume();

		// For example, after ModifyActivity closes, isPause is true, so the label is reset and a
		// new fetch runs without showing a spinner.
		if(isPause){
			isPause=false;
			
			// The label reflects the value held before this refetch; the reply updates only the
			// account text, not this button.
			if(alipayNum.length()==0){
				btn_change.setText("绑定");
			}else{
				btn_change.setText("修改");
			}
			
			new Thread(){
				public void run(){
					getAlipayData();
				}
			}.start();
		}
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		isPause=true;
	}
	
	private void initData(){
		getIntent().getExtras();
		userinfo=UserInfo.getInfo();
	}

	private void initDisplay(){
		titleTextView=(TextView)findViewById(R.id.titleTextView);
		titleTextView.setText(R.string.get);
		textview_alipaynum=(TextView)findViewById(R.id.textview_alipaynum);
		btn_change=(Button)findViewById(R.id.btn_change);
		// On creation alipayNum is still empty, so this always sets the bind label.
		if(alipayNum.length()==0){
			btn_change.setText("绑定");
		}
		// Binding and changing both go to ModifyActivity with type Key.ISALIPAY; the new account
		// is only picked up by the onResume refetch.
		btn_change.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				Intent intent =new Intent();
				intent.setClass(MoneyActivity.this, ModifyActivity.class);
				Bundle b = new Bundle();
				b.putInt("type", Key.ISALIPAY);
				intent.putExtras(b);
				startActivity(intent);
			}		
		});
		
		
		btn_get=(Button)findViewById(R.id.btn_get);
		btn_get.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// With no bound account no request is sent; a non-cancelable dialog asks the user
				// to bind first.
				if(alipayNum.length()==0){
					Dialog alertDialog = new AlertDialog.Builder(MoneyActivity.this).
			                setCancelable(false).
			                setTitle("请绑定支付宝账号！").
			                setPositiveButton("返回", new DialogInterface.OnClickListener() {
			                    @Override
			                    public void onClick(DialogInterface dialog, int which) {			                     
			                    }
			                }).
			                create();
			        alertDialog.show();
				}else{
					showLoading();
					
					new Thread(){
						public void run(){
							getAlipayMoney();
						}
					}.start();
				}
			}		
		});
		
		// The initial load shows the spinner that the DATA cases of alipayHandler close.
		showLoading();
		new Thread(){
			public void run(){
				getAlipayData();
			}
		}.start();
	}
	
	public void showLoading(){
		bar=new ProgressDialog(this);
		bar.setMessage("正在加载...");
		bar.setCanceledOnTouchOutside(false);
		bar.setProgressStyle(ProgressDialog.STYLE_SPINNER); 
		bar.show();
 	}

	public void destoryLoading(){
	    if(bar != null){
	    	bar.cancel();
	    }
	}
	
	Handler alipayHandler = new Handler(){
    	public void handleMessage(Message msg){
    		switch(msg.what){
    		// Any failed fetch (network error, non-200 reply or a status other than "0") shows
    		// this same bind prompt, not only the case where no account exists.
    		case ALIPAYDATA_FALSE:
    			destoryLoading();
    			Dialog alertDialog = new AlertDialog.Builder(MoneyActivity.this).
		                setCancelable(false).
		                setTitle("请绑定支付宝账号！").
		                setPositiveButton("返回", new DialogInterface.OnClickListener() {
		                    @Override
		                    public void onClick(DialogInterface dialog, int which) {				                    	
		                    }
		                }).
		                create();
		        alertDialog.show();
    			break;
    		case ALIPAYDATA_TRUE:
    			destoryLoading();
    			// A successful reply whose "alipay" value read as "null" leaves alipayNum
    			// unchanged, so the label keeps its layout text.
    			if(alipayNum.length()!=0){
    				textview_alipaynum.setText(alipayNum);
    			}  
    			break;  			
    		case ALIPAYMONEY_FALSE:
    			destoryLoading();
    			Dialog alertDialog2 = new AlertDialog.Builder(MoneyActivity.this).
		                setCancelable(false).
		                setTitle("提现失败！").
		                setPositiveButton("返回", new DialogInterface.OnClickListener() {
		                    @Override
		                    public void onClick(DialogInterface dialog, int which) {				                     
		                    }
		                }).
		                create();
		        alertDialog2.show();
    			break;     			
    		case ALIPAYMONEY_TRUE:
    			destoryLoading();
    			Dialog alertDialog3 = new AlertDialog.Builder(MoneyActivity.this).
		                setCancelable(false).
		                setTitle("将在3个工作日内返现到您的支付宝账号!").
		                setPositiveButton("返回", new DialogInterface.OnClickListener() {
		                    @Override
		                    public void onClick(DialogInterface dialog, int which) {

		                    }
		                }).
		                create();
		        alertDialog3.show();
    			break;  
    		}
    		
    	}
	};
	
	private void getAlipayMoney(){
		// Defaulting to ALIPAYMONEY_FALSE means only a 200 reply with status "0" counts as a
		// successful withdrawal request.
		Message msg=alipayHandler.obtainMessage();
		msg.what=ALIPAYMONEY_FALSE;	
		
		HttpClient httpclient =new DefaultHttpClient();
		String uri="http://www.campus-app.example/user/pay/";
		// The session id becomes the uid query parameter; for example session abc yields the pay
		// path followed by ?uid=abc.
		String param="uid="+userinfo.getSession();
		String reuri=uri+"?"+param;
		
		HttpGet get;
		HttpResponse res;
		
		try{
			get=new HttpGet(reuri);
			res=httpclient.execute(get);
			if(res.getStatusLine().getStatusCode()==200){
				// The body is decoded as UTF-8 here, whereas getAlipayData uses the entity's
				// default charset.
				String rev=EntityUtils.toString(res.getEntity(), HTTP.UTF_8);
				Log.d("TAGg",rev);
				JSONObject obj=new JSONObject(rev);
				if(obj.getString("status").equals("0")){
					Log.d("TAGg","Get money success");
					msg.what=ALIPAYMONEY_TRUE;
				}
				Log.d("TAGg", obj.getString("msg"));
			}			
		}catch(Exception e){
			Log.d("TAGg",e.toString());
		}finally{
			httpclient.getConnectionManager().shutdown();
			alipayHandler.sendMessage(msg);
		}
	}
	
	
	private void getAlipayData(){
		Message msg=alipayHandler.obtainMessage();
		msg.what=ALIPAYDATA_FALSE;
		
		HttpClient httpclient =new DefaultHttpClient();
		String uri="http://www.campus-app.example/user/alipay/uid/";
		String param="uid="+userinfo.getSession();
		String reuri=uri+"?"+param;
		HttpGet get;
		HttpResponse res;
			
		try{
			get=new HttpGet(reuri);
			res=httpclient.execute(get);
			if(res.getStatusLine().getStatusCode()==200){
				String rev=EntityUtils.toString(res.getEntity());
				Log.d("TAGg",rev);
				JSONObject obj=new JSONObject(rev);
				if(obj.getString("status").equals("0")){
					// A JSON null comes back from getString as the text "null"; skipping it keeps
					// alipayNum empty instead of showing that text.
					if(!obj.getString("alipay").equals("null")){
						// Written on this worker thread and read on the main thread once
						// alipayHandler handles the message.
						alipayNum=obj.getString("alipay");
					}					
					Log.d("TAGg","Get data success");
					msg.what=ALIPAYDATA_TRUE;
				}
				Log.d("TAGg", obj.getString("msg"));
			}			
		}catch(Exception e){
			Log.d("TAGg",e.toString());
		}finally{
			// Because of finally, alipayHandler receives a code on every path, so the spinner is
			// always dismissed.
			httpclient.getConnectionManager().shutdown();
			alipayHandler.sendMessage(msg);
		}
	}
}
