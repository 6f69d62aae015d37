/*
 * Shows a web page for one specialty and school in a WebView. setDate reads id, schoolName and an
 * optional batch from the "bundle" extra. A thread then posts LOGIN_TURE to loginHandler, which
 * builds the path from the user session and those values and loads it on the main thread. The
 * WebViewClient reports page start and finish to loadingHandler, which opens and closes the
 * spinner.
 */
package com.example.sschool;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.example.list.UserInfo;

import java.util.HashMap;

public class ProInfo extends Activity {
	public static final int LOGIN_TURE=1;
	public static final int LOGIN_FALSE=0;
	private TextView t2012,t2013,t2014;
	private HashMap<String,String> map;
	private String id,schoolName,majorName;
	private ProgressDialog bar;
	WebView wv;
	/**
	 * batch stays null unless the bundle carries it, and a null batch is left out of the path.
	 */
	private String batch;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_pro_info);
		wv = (WebView) findViewById(R.id.webView1);
		wv.getSettings().setJavaScriptEnabled(true);
		// Must run before the thread below, since loginHandler reads id, schoolName and batch to
		// build the path.
		setDate();
		// The thread only posts a message; the load itself runs in loginHandler on the main
		// thread, where WebView calls belong.
		new Thread(){   
			public void run(){   
				Message msg=loginHandler.obtainMessage();
				msg.what=LOGIN_TURE;
				loginHandler.sendMessage(msg); 
				}}.start();
	}
	
	Handler loginHandler=new Handler(){        
		   @Override  
		   public void handleMessage(Message msg){    

		switch(msg.what){
			case LOGIN_TURE:
				try{
					// With no bundle, id and schoolName are null and string concatenation puts the
					// text "null" into the path.
					String uri = "http://www.school-app.example/index/kk/uid/"+UserInfo.getInfo().getSession()+"/specialtyname/"+id+"/schoolid/"+schoolName;
					if(batch!=null){
						uri+="/batch/"+batch;
					}
					// Page start and finish go through loadingHandler: each start replaces the
					// spinner and each finish closes it.
					wv.setWebViewClient(new WebViewClient(){  
							
							 @Override
							 public void onPageStarted(WebView view, String url, Bitmap favicon) {
								 Message msg=loadingHandler.obtainMessage();
									msg.what=1;
									loadingHandler.sendMessage(msg);	
							 }          
							 @Override            
							 public void onPageFinished(WebView view, String url) {                      
								 Message msg=loadingHandler.obtainMessage();
									msg.what=0;
									loadingHandler.sendMessage(msg);	                 
						
							 }  
						});  


					wv.loadUrl(uri);
				}catch(Exception e){
					Log.d("TAGg", e.toString());
					Toast.makeText(ProInfo.this,"请检查网络！", Toast.LENGTH_SHORT).show();
				}

				break;
		case LOGIN_FALSE:
			Toast.makeText(ProInfo.this,"暂无数据", Toast.LENGTH_SHORT).show();
			destoryLoading();
			break;
	   	}
	   }            
	}; 
	
	   Handler loadingHandler=new Handler(){        
		   @Override  
		   public void handleMessage(Message msg){    

			switch(msg.what){
				case 0:

					destoryLoading();
					break;
				case 1:
					showLoading();
					break;
				}
		   }};
	
	/**
	 * Back finishes the screen directly and returns false instead of passing the key on.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		   if (keyCode == KeyEvent.KEYCODE_BACK) { 
		        finish();
				return false;
		     }
			return super.onKeyDown(keyCode, event);
			}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	public void showLoading(){
		 // Closes any spinner still open before making a new one, so repeated onPageStarted calls
		 // never stack dialogs.
		 destoryLoading();
		 bar=new ProgressDialog(this);
		 bar.setMessage("正在加载……");
		 bar.setCanceledOnTouchOutside (false); 
		 bar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		 bar.show();
	}
	
	public void destoryLoading(){
		 if(bar!=null)
		 bar.cancel();
	}

	//添加数据
	public void setDate(){
		// Values come from a Bundle stored under the extra "bundle", not from the intent's
		// top-level extras.
		Bundle bd=getIntent().getBundleExtra("bundle");
		if(bd!=null){
			id=bd.getString("id");
			schoolName=bd.getString("schoolName");
			majorName=bd.getString("majorName");
			// batch is read through getSerializable and cast to String.
			if(bd.getSerializable("batch")!=null){
				batch=(String)bd.getSerializable("batch");
			}

		}

	}
}
