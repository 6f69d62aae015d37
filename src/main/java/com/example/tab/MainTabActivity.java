/*
 * Hosts a four-tab main screen where each tab runs its own activity, and guards it with three
 * pieces of logic. On creation it checks for updates on a worker thread behind a progress dialog,
 * then starts a thread that compares the stored IMEI with the device's IMEI or MAC every ten
 * seconds. A mismatch deletes the stored user info and posts QUIT to mHandler, whose dialog ends
 * the process. Each resume finishes the activity when no session is stored, and installs this
 * class as the tab listener unless Method.checkPost returns true; as the listener, it prompts
 * payment on every tab except the first.
 */
package com.example.tab;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TabHost;
import android.widget.Toast;

import com.example.list.ToDatabase;
import com.example.list.UserInfo;
import com.example.method.Method;
import com.example.sschool.LoginActivity;
import com.example.sschool.PayActivity;
import com.example.sschool.R;
import com.example.update.Config;
import com.example.update.UpdateApplication;

public class MainTabActivity extends TabActivity implements
		TabHost.OnTabChangeListener {
	
	private TabHost tabHost = null;
	/**
	 * These tags must match the literals compared in onTabChanged, which picks each tab's prompt
	 * by tag.
	 */
	private static String contentStr[] = {"择校","关注","考场","校友"};
	public static final int MAX_TAB_SIZE=4;
	private int tabId;
	
	Thread mThread = null;
	private ProgressDialog processDialog;
	//是否开通新功能
	private boolean  payMoney = false;
	private volatile boolean isRuning = true;
	/**
	 * Volatile because destoryThread writes it on the UI thread while the polling thread reads it;
	 * it is never reset to false.
	 */
	private volatile boolean isQuit = false;
	/**
	 * Stays true for two seconds after the first back press, until mHandlerExit clears it.
	 */
	boolean isExit;
	/** 弹出提示替代的文字 */
	private static final String optMsg = "添加关注大学，可以通过大数据实时计算该大学的报考难度。";
	private static final String examMsg = "考场功能可以在考前第一时间帮你发现“谁”和你在一个考场，还有“TA”的模拟分数";
	private static final String collegeMsg = "第一时间发现身边的“TA”和你考入同一大学，可以结伴而行哦~";
	
	/**
	 * Built during construction on the main thread, so it binds to the main looper and the delayed
	 * reset runs there.
	 */
	Handler mHandlerExit = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			isExit = false;
		}
	};

	private static int QUIT = 0;
	private Runnable mRunnableIMEI = new Runnable() {
		@Override
		public void run() {
			// The flag is only read between ten-second sleeps, so stopping can take up to ten
			// seconds after destoryThread.
			while (!isQuit) {
				try {
					// 10秒查询一次
					Thread.sleep(10000);
					// 检测本地数据库IMEI
					String dbIMEI = Method.getUserIMEI();
					// 获取本地IMEI，取不到时使用MAC地址
					String imei_mac;
					String imei = Method.getLocalIMEI(MainTabActivity.this);
					// Falls back to the MAC address when no IMEI is available.
					if(imei == null){
						 imei_mac = Method.getMac();
					}else{
						 imei_mac = imei;
					}
					// An empty stored IMEI skips the comparison; any exception, including a null
					// dbIMEI, is logged by the catch below and the loop keeps polling.
					if (dbIMEI.length() != 0) {
						// 与本机不一致，视为账号已在其他设备登录
						if (!dbIMEI.equals(imei_mac)) {
							// 清除数据库
							ToDatabase.delUserInfo(getApplicationContext());
							// 传送退出消息
							Message msg = new Message();
							msg.what = QUIT;
							// The dialog must be shown from the UI thread, so the worker only
							// posts a message here.
							mHandler.sendMessage(msg);
							// Setting the flag ends the loop, so at most one QUIT message is sent.
							isQuit = true;
						}
					}
				} catch (Exception e) {
					Log.e("", e.toString());
				}
			}
		}
	};

	Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == QUIT) {
				try {
					// The dialog is built with the application context, which is why showBox gives
					// its window a system alert type.
					showBox(getApplicationContext());
				} catch (Exception e) {
					Log.e("", e.toString());
				}
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		//去掉标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_tab);
		// The update check starts before the tabs exist; the check's worker thread touches only
		// the progress dialog and toasts.
		update();
		initDisplay();
		initThread();
	}
	@Override
	protected void onNewIntent(Intent i) {
		super.onNewIntent(i);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// 判断用户session是否过期
		java.util.HashMap<String, String> session = ToDatabase.checkUserDatabase(getApplicationContext());
		// A null map means no stored session, so the screen closes instead of showing tabs.
		if (session == null) {
			finish();
			return;
		}
		//是否已经开通新功能
		if(!Method.checkPost(UserInfo.getInfo().getSession())){
			// In this branch onTabChanged prompts payment; in the other branch a no-op listener
			// leaves every tab open.
			tabHost.setOnTabChangedListener(MainTabActivity.this);
		}else{
			payMoney = true;
			tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
				@Override
				public void onTabChanged(String tabId) {
					
				}
			});
		}
		// Without the feature, each resume returns to the first tab, e.g. after leaving
		// PayActivity without paying.
		if(!payMoney){
			tabHost.setCurrentTab(0);
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 停止检测线程
		destoryThread();
	}
	// 停止IMEI检测线程
	private void destoryThread() {
		isQuit = true;
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean ret = true;
		// A back-key down event, including key repeats from holding it, goes to exit and is
		// consumed; the matching up event still takes the default path.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& (event.getAction() != KeyEvent.ACTION_UP)) {
			this.exit();
		} else {
			ret = super.dispatchKeyEvent(event);
		}
		return ret;
	}
	
	public void exit() {
		if (!isExit) {
			isExit = true;
			Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT)
					.show();
			// 利用handler延迟发送更改状态信息
			mHandlerExit.sendEmptyMessageDelayed(0, 2000);
		} else {
			// "running_download" in the "sschool" preferences tells whether an update download is
			// in progress.
			SharedPreferences share = getSharedPreferences("sschool", Activity.MODE_PRIVATE);
			
			boolean isDownload = share.getBoolean("running_download", false);
			if(isDownload){
				AlertDialog.Builder a = new AlertDialog.Builder(MainTabActivity.this)
				.setCancelable(false).setMessage("正在更新版本！退出将无法更新！")
				.setTitle("提示")
				.setPositiveButton("确认", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
						// Sends the user to the home screen before System.exit kills the process.
						Intent intent = new Intent(
								Intent.ACTION_MAIN);
						intent.addCategory(Intent.CATEGORY_HOME);
						startActivity(intent);
						System.exit(0);
					}
				})
				.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog,
									int whichButton) {
							}
				});
				a.create().show();
			}else{
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_HOME);
				startActivity(intent);
				System.exit(0);
			}
			
			
		}
	}
	
	private void initDisplay(){
		tabHost = this.getTabHost();
		TabHost.TabSpec spec;
        Intent intent;
        //择校
        intent = new Intent(MainTabActivity.this, SelectSchoolGroup.class);
        // Each tab's content is an activity started from its intent, and its tag comes from
        // contentStr.
        spec = tabHost.newTabSpec(contentStr[0]).setIndicator(null,
                getResources().getDrawable(R.drawable.select_tabbar_btn_sel_pre_hdpi)).setContent(intent);
        tabHost.addTab(spec);
        
        //关注
        intent = new Intent(MainTabActivity.this, OptionalGroup.class);
        spec = tabHost.newTabSpec(contentStr[1]).setIndicator(null,
                getResources().getDrawable(R.drawable.select_tabbar_btn_focus_pre_hdpi)).setContent(intent);
        tabHost.addTab(spec);
        
        //考场
        intent = new Intent(MainTabActivity.this, ExamGroup.class);
        spec = tabHost.newTabSpec(contentStr[2]).setIndicator(null,
                getResources().getDrawable(R.drawable.select_tabbar_btn_seat_pre_hdpi)).setContent(intent);
        tabHost.addTab(spec);
        
        //校友
        intent = new Intent(MainTabActivity.this, CollegeGroup.class);
        spec = tabHost.newTabSpec(contentStr[3]).setIndicator(null,
                getResources().getDrawable(R.drawable.select_tabbar_btn_col_pre_hdpi)).setContent(intent);
        tabHost.addTab(spec);
        tabHost.setCurrentTab(0);
	}
	
	/**
	 * 账号在其他设备登录
	 * */
	protected void quitDialog() {
		// Confirming opens LoginActivity and finishes this screen, so back does not return here.
		AlertDialog.Builder a = new AlertDialog.Builder(MainTabActivity.this)
		.setCancelable(false).setMessage("您的账号已经在其他设备登录！")
		.setTitle("提示")
		.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,
					int whichButton) {
				dialog.dismiss();
				Intent in = new Intent();
				in.setClass(MainTabActivity.this, LoginActivity.class);
				startActivity(in);
				// 回到登陆页面
				MainTabActivity.this.finish();
			}
		});
		a.create().show();
		return;
	}
	
	private void showBox(Context context) {  
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);  
        dialog.setTitle("提示");  
        dialog.setCancelable(false);  
        dialog.setIcon(android.R.drawable.ic_dialog_info);  
        dialog.setMessage("您的账号已经在其他设备登录！");  
        dialog.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				// The polling thread already deleted the stored user info before this dialog
				// appears, so confirming just ends the process.
				System.exit(0);
			}
		});
        AlertDialog mDialog = dialog.create();
        mDialog.getWindow().setType(
				WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		mDialog.show();
	}
	
	public void initThread() {
		mThread = new Thread(mRunnableIMEI);
		mThread.start();
	}

	@Override
	public void onTabChanged(String tabId) {
		// Stays empty if the tag matches none of the three tab names.
		String msgClass = "";
		// Any tab other than the first shows the pay dialog, e.g. selecting "考场" shows examMsg
		// with the pay-to-unlock title.
		if(!tabId.equals("择校")){
			if(tabId.equals("关注")){
				msgClass = optMsg;
			}if(tabId.equals("校友")){
				msgClass = collegeMsg;
			}if(tabId.equals("考场")){
				msgClass = examMsg;
			}
		    Dialog alertDialog = new AlertDialog.Builder(MainTabActivity.this).
		              setCancelable(false).
		              setTitle(tabId+"("+"付费后即可开启哦~"+")").
		              setMessage(msgClass).
		              setPositiveButton("去支付", new DialogInterface.OnClickListener() {
		                  public void onClick(DialogInterface dialog, int which) {
		                	  Intent intent = new Intent();
	                          intent.setClass(MainTabActivity.this, PayActivity.class);
	                          startActivity(intent);
		                  }
		              }).
		              setNegativeButton("取消", new DialogInterface.OnClickListener() {
		                  public void onClick(DialogInterface dialog, int which) {
		                            //回到择校页
		                            tabHost.setCurrentTab(0);
		                  }
		              }).
		              create();
		    alertDialog.show();
		}
		
	}
	public void showWait(final String message) {
		// Runs synchronously when called from the UI thread, as update does, so the dialog exists
		// before the worker thread starts.
		runOnUiThread(new Runnable() {
			public void run() {
				processDialog = new ProgressDialog(MainTabActivity.this);
				processDialog.setMessage(message);
				// setIndeterminate用于确定进度条是否不明确
				processDialog.setIndeterminate(true);
				processDialog.setCancelable(false);
				processDialog.show();// 显示
			}
		});
	}
	//释放等待的旋转框
	public void waitClose() {
		runOnUiThread(new Runnable() {
			public void run() {
				// processDialog is null if showWait was never called.
				if (processDialog != null && processDialog.isShowing()) {
					// 取消进度条
					processDialog.dismiss();
				}
			}
		});
	}
	//版本更新相关
	private Runnable run = new Runnable(){
		public void run( ) {
			// Gives this worker thread a looper so Toasts and UpdateApplication can use handlers
			// here; the final Looper.loop blocks, so the thread never ends.
			Looper.prepare();
			// 获取服务器的版本信息
			try {
				if (UpdateApplication.getUpdateInfo(MainTabActivity.this)) {
					waitClose(); 
					 UpdateApplication.newUpdate(MainTabActivity.this);
				} else if(Config.newVerCode != 0){
					waitClose();
					Toast.makeText(MainTabActivity.this, "已经是最新版本！", Toast.LENGTH_SHORT).show();
				}else {
					waitClose(); 
					Toast.makeText(MainTabActivity.this, "网络连接失败！", Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				waitClose(); 
				Toast.makeText(MainTabActivity.this, "连接超时！", Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}

			Looper.loop();
		}
	};
	// 检测软件更新
	public void update() {
		showWait("检查版本...");
		new Thread(run).start();
	}
}
