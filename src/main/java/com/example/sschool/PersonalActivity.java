/*
 * Shows the signed-in user's profile screen. On create, and on each return after a pause, it shows
 * a spinner and runs getMsg on a worker thread. getMsg fetches the profile as JSON and posts
 * LOGIN_TURE or LOGIN_FALSE to getmsgHandler, which on the main thread closes the spinner and
 * writes the fields into the text views and the expandable list. The list has one group: its
 * header shows real_name, and its two children show province/city and schoolName/className, read
 * from the shared string fields when drawn. Other rows open further screens, start an update check
 * on its own looper thread, or log out after a confirm dialog.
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
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.list.ToDatabase;
import com.example.list.UserInfo;
import com.example.method.Key;
import com.example.method.Method;
import com.example.update.Config;
import com.example.update.UpdateApplication;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class PersonalActivity extends Activity {
	/**
	 * Message codes that getMsg posts to getmsgHandler: 1 when the profile was read and its status
	 * was "0", and 0 for every other outcome.
	 */
	public static final int LOGIN_TURE=1;
	public static final int LOGIN_FALSE=0;
	private TextView titleTextView;
	private RelativeLayout layout_user,layout_share,layout_update,layout_about,layout_money;
	private RelativeLayout layout_weixin,layout_qq;
	private Button btn_quit;
	private ExpandableListView expandableListView;
    private ArrayList<String> groupList;  
    private ArrayList<String> groupList2;
    private ArrayList<List<String>> childList;  
    private MyexpandableListAdapter adapter;  
    private ImageView share_icon_image;
    private TextView text_name,text_num2,text_num3,text_num4,text_num5,text_num6;
    private LinearLayout layout;
    private ProgressDialog bar;
    private ProgressDialog processDialog;
    private UserInfo userinfo;
    /**
     * The profile fields are written by getMsg on its worker thread and read on the main thread by
     * getmsgHandler, the adapter and the share click. They start empty so every reader has a value
     * before the first fetch ends.
     */
    private String id="";
    private String real_name="";
    private String mobile="";
    private String yq="";
    private String money="";
    private String province="";
    private String city="";
    private String schoolName="";
    private String className="";
    private String qq="";
    private String weixin="";
  	/**
  	 * Group titles for the expandable list; updateListView adds one group per entry, so this
  	 * single entry gives one group.
  	 */
  	private String groupStr[]={"姓名"};
  	/**
  	 * Decides whether the next group click adds (true) or removes (false) the layout_qq and
  	 * layout_weixin rows. It starts true because initDisplay detaches both rows.
  	 */
  	private Boolean isOpen= true;
  	/**
  	 * Set in onPause so that onResume refetches only when coming back to the screen. On the first
  	 * resume after onCreate it is false, because onCreate already started its own fetch.
  	 */
  	private boolean isPause=false;
  	private Dialog alertDialog = null;
	SharedPreferences prefs;
	int currentVersion;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Has to be called before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.personal);	
		
		// initDisplay must run before the fetch thread starts. It sets userinfo, which getMsg
		// reads, and it creates the views and adapter that getmsgHandler writes into.
		initDisplay();
		showLoading();
		// The network call runs off the main thread; getMsg reports back through getmsgHandler,
		// which closes the spinner shown just above.
		new Thread(){   
			public void run(){   
				try{   
					getMsg();
				}catch(Exception e){   
				}   
			}   
			}.start();
	}
	
	
	@Override
	protected void onResume(){
			super.onResume();
			if(isPause){
				isPause =false;
				showLoading();
				new Thread(){   
					public void run(){   
						getMsg();
						}}.start();
			}
	}
	

	@Override
	protected void onPause() {
		super.onPause();
		isPause=true;
	}
	

	
	@Override
	protected void onDestroy(){
		super.onDestroy();
	}
	
	
	private void initDisplay() {
		// getMsg builds its request path from this object's session, so it must be set before any
		// fetch.
		userinfo = UserInfo.getInfo();
	     //两侧按钮设置
		titleTextView = (TextView)findViewById(R.id.titleTextView);
		titleTextView.setText(R.string.personal);
		share_icon_image=(ImageView)findViewById(R.id.share_icon_image);
		share_icon_image.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent toShare = new Intent();
				toShare.setClass(PersonalActivity.this, ShareActivity.class);
				startActivity(toShare);
			}
		});
		layout=(LinearLayout)findViewById(R.id.layout);
		groupList = new ArrayList<String>();  
	    groupList2 = new ArrayList<String>();
	    childList = new ArrayList<List<String>>();  
        adapter = new MyexpandableListAdapter(this);  
        expandableListView = (ExpandableListView) findViewById(R.id.expandablelist);  
        // Fills groupList and childList before the adapter is attached, so the first layout
        // already has one group with two children.
        updateListView();
        expandableListView.setAdapter(adapter); 
        
        expandableListView.setOnChildClickListener(new OnChildClickListener() { 
			@Override 
			public boolean onChildClick(ExpandableListView arg0, View arg1,int arg2, int arg3, long arg4) { 
				// Returning false leaves child clicks to the list's default handling.
				return false; 
			} 
        });
        
        
        expandableListView.setOnGroupClickListener(new OnGroupClickListener() { 

			@Override 
			public boolean onGroupClick(ExpandableListView arg0, View arg1,int arg2,long arg3) { 
				
				//如果为true加上添加weixin
				if(isOpen){
			    layout.addView(layout_qq, 2);
			    layout.addView(layout_weixin, 2);

				}else{
				layout.removeView(layout_weixin);
			    layout.removeView(layout_qq);

				}
				isOpen = !isOpen;
			return false; 
			} 
        });
        
        
        layout_weixin=(RelativeLayout)findViewById(R.id.layout_weixin);
        layout_weixin.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent=new Intent(PersonalActivity.this, ModifyActivity.class);
				Bundle b=new Bundle();
				// ModifyActivity receives the field to edit as an int under "type": Key.ISWEIXIN
				// here, Key.ISQQ for the other row.
				b.putInt("type",Key.ISWEIXIN);
				intent.putExtras(b);
				startActivity(intent);
			}
		});
        
        layout_qq=(RelativeLayout)findViewById(R.id.layout_qq);
        layout_qq.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent=new Intent(PersonalActivity.this, ModifyActivity.class);
				Bundle b=new Bundle();
				b.putInt("type",Key.ISQQ);
				intent.putExtras(b);
				startActivity(intent);
			}
		});
        
	    
	    text_num6=(TextView)findViewById(R.id.text_num6);
	    text_num2=(TextView)findViewById(R.id.text_num2);
	    text_num4=(TextView)findViewById(R.id.text_num4);
	    text_num3=(TextView)findViewById(R.id.text_num3);
	    text_num5=(TextView)findViewById(R.id.text_num5);
	    // Shows the installed version name, taken from Method.getVerName.
	    text_num5.setText(Method.getVerName(this));
	  
	    // Both rows start detached, which matches isOpen being true. The fields keep the view
	    // references so a group click can add the rows back.
	    layout.removeView(layout_weixin);
	    layout.removeView(layout_qq);
	    

		layout_share=(RelativeLayout)findViewById(R.id.layout_share);
		layout_share.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent=new Intent(PersonalActivity.this, ShareActivity.class);
				Bundle b=new Bundle();
				// Passes yq as last fetched; before the first successful fetch it is the empty
				// string.
				b.putString("yq", yq);
				intent.putExtras(b);
				startActivity(intent);
			}
		});
		
		layout_money=(RelativeLayout)findViewById(R.id.layout_money);
		layout_money.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent=new Intent(PersonalActivity.this, MoneyActivity.class);
				Bundle b=new Bundle();
				
				intent.putExtras(b);
				startActivity(intent);
				
			}
		});
		layout_update=(RelativeLayout)findViewById(R.id.layout_update);
		layout_update.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				update();
			}
			
		});

		layout_user=(RelativeLayout)findViewById(R.id.layout_user);
		layout_user.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				Intent intent=new Intent(PersonalActivity.this, MainActivity.class);
				Bundle b=new Bundle();
				b.putBoolean("status", true);
				intent.putExtras(b);
				startActivity(intent);
				
			}
			
		});
		layout_about=(RelativeLayout)findViewById(R.id.layout_about);
		layout_about.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				Intent intent=new Intent(PersonalActivity.this, HelpActivity.class);
				startActivity(intent);
				
			}
			
		});
		//退出按钮
		btn_quit=(Button)findViewById(R.id.btn_quit);
		btn_quit.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				// setCancelable(false) means the back key does not close the dialog. Confirming
				// deletes the stored user record and the in-memory UserInfo, opens LoginActivity
				// and finishes this screen so back does not return to it. Cancelling only closes
				// the dialog.
				Dialog alertDialog = new AlertDialog.Builder(PersonalActivity.this).setCancelable(false).
						setTitle("提示").setMessage("将退出当前账号！").
						setPositiveButton("确定", new DialogInterface.OnClickListener() {  
						   
						  @Override 
						  public void onClick(DialogInterface dialog, int which) {
							  ToDatabase.delUserInfo(getApplicationContext());
							  UserInfo.deleInfo();
							  Intent intent=new Intent(PersonalActivity.this,LoginActivity.class);
							  startActivity(intent);
						  	  finish();
						}  
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
						 @Override 
							public void onClick(DialogInterface dialog, int which) {
								}  
							}).create();
							alertDialog.show();
							
							}
			
		});
		
	}

	/**
	 * Creates a new spinner on each call and keeps only the latest in bar, so destoryLoading
	 * closes that one.
	 */
	public void showLoading(){
			 bar=new ProgressDialog(this);
			 bar.setMessage("正在登陆……");
			 bar.setCanceledOnTouchOutside (false); 
			 bar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			 bar.show();
	}
		
	public void destoryLoading(){
			 if(bar!=null)
			 bar.cancel();
	}
	//绑定数据类
    class GroupHolder{  
        ImageView imageView;  
        TextView text_name;
        TextView text_num;
    }  
      
    //绘制group  
    public View getPartView(){  
        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
        return inflater.inflate(R.layout.main_group, null);  
    }  
    // 绘制和更新ListMap  
    void updateListView(){ 
        // Adds one group per groupStr entry and two placeholder child strings for each group.
        // getChildView ignores these strings and draws the children from the profile fields, so
        // only their counts matter. The lists are not cleared first, so each call appends to them.
        int i=0;
        for(i=0;i<groupStr.length;i++)  
            groupList.add(groupStr[i]);           	
        int j=0;  
          
        for(i=0;i<groupList.size();i++){  
            ArrayList<String> childTemp = new ArrayList<String>();  
            for(j=0; j<2; j++){  
                childTemp.add("Test"+String.valueOf(j+1));  
            }  
            childList.add(childTemp);  
        }  
    }
	///获取信息
   public void getMsg(){
	   // ok becomes true only after every field has been read. Any exception jumps to the finally
	   // block with ok still false. Such exceptions include a network error, a body that is not
	   // JSON, a missing key, or a money string shorter than three characters.
	   boolean ok=false;
	   HttpClient http=new DefaultHttpClient();
	   try
   	{ 
   		// The request path ends with the session value stored in UserInfo.
   		String uri="http://www.school-app.example/user/index/uid/"+userinfo.getSession();
   		HttpGet get=new HttpGet(uri);
   		HttpResponse res=http.execute(get);
   		if(res.getStatusLine().getStatusCode()==200){
   			String rev=EntityUtils.toString(res.getEntity(),"UTF-8");
			JSONObject jb=new JSONObject(rev);
			Log.d("TAGg", "个人信息为"+rev);
			// Fields are copied only when status is "0". Any other value keeps the earlier values
			// and reports LOGIN_FALSE.
			if(jb.getString("status").equals("0")){
				id=jb.getString("id");
				real_name=jb.getString("real_name");
				mobile=jb.getString("mobile");
				yq=jb.getString("yq");
				// Drops the last three characters of money. For example, "12.50" has length 5, so
				// substring(0, 2) gives "12".
				money=jb.getString("money").substring(0, jb.getString("money").length()-3);
				province=jb.getString("provinces_id");
				city=jb.getString("city");
				schoolName=jb.getString("schoolName");
				className=jb.getString("className");
				qq=jb.getString("qq");
				weixin=jb.getString("weixin");
				ok=true;
			}

   		} 
   	}catch(Exception e)
   	{

   	}
   	finally
   	{      
   	// The finally block releases the client and posts exactly one message on every path, so the
   	// spinner is closed after success and failure alike.
   	http.getConnectionManager().shutdown();
   	Message msg=getmsgHandler.obtainMessage();
   			if(ok){
   				msg.what=LOGIN_TURE;
   			}else{
   				msg.what=LOGIN_FALSE;
   			}
   			getmsgHandler.sendMessage(msg);
   	}
   }
   	
   
   /**
    * Created as a field on the main thread, so it is bound to the main looper and handleMessage
    * can touch views.
    */
   Handler getmsgHandler=new Handler(){        
	   @Override  
	   public void handleMessage(Message msg){    

		switch(msg.what){
			case LOGIN_TURE:
   				destoryLoading();
   				//绑定数据
   				if(weixin.length()!=0&&!weixin.equals("null")){
   					text_num4.setText(weixin);
   				}
   				if(qq.length()!=0&&!qq.equals("null")){
   					text_num2.setText(qq);
   				}
   				text_num6.setText(yq);
   				// Money is shown with a yen sign prefix only when it is non-empty.
   				if(money.length()!=0){
   				text_num3.setText("￥"+money);
   				}
   				// Redraws the group header and its children so they pick up real_name, province,
   				// city, schoolName and className.
   				adapter.notifyDataSetChanged();
   				break;
		case LOGIN_FALSE:
			destoryLoading();
			Toast.makeText(PersonalActivity.this,"请检查网络！", Toast.LENGTH_SHORT).show();
			break;
	   	}
	   }            
	};


	 /**
	  * expandableList适配器
	  * **/
	
    class MyexpandableListAdapter extends BaseExpandableListAdapter {  
        private Context context;  
        private LayoutInflater inflater;  
      
        public MyexpandableListAdapter(Context context) {  
            this.context = context;  
            inflater = LayoutInflater.from(this.context);  
  
        }  
  
  
 public int getGroupCount() {  
            return groupList.size();  
        }  
  
 public int getChildrenCount(int groupPosition) {  
            return childList.get(groupPosition).size();  
        }  
  
 public Object getGroup(int groupPosition) {  
            return groupList.get(groupPosition);  
        }  
  
 public Object getChild(int groupPosition, int childPosition) {  
            return childList.get(groupPosition).get(childPosition);  
        }  
  
 /**
  * Ids are the positions themselves; the lists are filled once in initDisplay, so positions do not
  * shift.
  */
 public long getGroupId(int groupPosition) {  
            return groupPosition;  
        }  
  
 public long getChildId(int groupPosition, int childPosition) {  
            return childPosition;  
        }  
  
 public boolean hasStableIds() {  
            return true;  
        }  
  
 public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {  
        	
            GroupHolder groupHolder = null;  
            if (convertView == null) {  
                groupHolder = new GroupHolder();  
                //获取布局对象  
                convertView = inflater.inflate(R.layout.main_group, null);  
                //拆分布局到各个子对象  
                groupHolder.imageView = (ImageView) convertView.findViewById(R.id.image_collapse);  
                groupHolder.text_name=(TextView)convertView.findViewById(R.id.text_name);  

                groupHolder.text_num=(TextView)convertView.findViewById(R.id.text_num);  

                convertView.setTag(groupHolder);  
            } else {  
                groupHolder = (GroupHolder) convertView.getTag();//如果已经存在了，则直接提取  
            }  

                groupHolder.text_name.setText(getGroup(groupPosition).toString());  
                // The header shows the group title next to real_name as fetched by getMsg.
                groupHolder.text_num.setText(real_name);  

            
            // An up arrow marks an expanded group and a down arrow a collapsed one.
            if (isExpanded) { 
                groupHolder.imageView.setImageResource(R.drawable.info_btn_arrow_up_hdpi);  
            } else {  
                groupHolder.imageView.setImageResource(R.drawable.info_btn_arrow_down_hdpi);  
            }  

            return convertView;  
        }  
  

        public View getChildView(int groupPosition, int childPosition,  
                boolean isLastChild, View convertView, ViewGroup parent) {  
            if (convertView == null) {  

				convertView = inflater.inflate(R.layout.main_item, null); 
       
            }  
              
            // Only group 0 children get text. Child 0 shows province and city, and child 1 shows
            // schoolName and className. Any other position returns the inflated or recycled view
            // unchanged.
            if(groupPosition==0&&childPosition==0){
            	ImageView imageView=(ImageView)convertView.findViewById(R.id.image_icon);
            	imageView.setImageResource(R.drawable.info_icon_pl_hdpi); 
            	 TextView textView = (TextView) convertView.findViewById(R.id.text1);    
                 textView.setText(province); 
                 
                 TextView textView2 = (TextView) convertView.findViewById(R.id.text2);    
                 textView2.setText(city); 
            }else if(groupPosition==0&&childPosition==1){
            	ImageView imageView=(ImageView)convertView.findViewById(R.id.image_icon);
            	imageView.setImageResource(R.drawable.info_icon_wl_hdpi); 
            	 TextView textView = (TextView) convertView.findViewById(R.id.text1);    
                 textView.setText(schoolName); 
                 
                 TextView textView2 = (TextView) convertView.findViewById(R.id.text2);    
                 textView2.setText(className); 
            }

            return convertView;
        }  
  
 public boolean isChildSelectable(int groupPosition, int childPosition) {  
            return true;  
        }  
  
    }

	
	/**
	 * Shows a wait dialog, then runs the version check on a new thread through run.
	 */
	public void update() {
		showWait("检查版本...");
			new Thread(run).start();
	}
	
	/**
	 * Can be called from any thread because it posts to the UI thread. The dialog is kept in
	 * processDialog so that waitClose can dismiss it.
	 */
	public void showWait(String message) {
        final String messagef = message;
        runOnUiThread(new Runnable() {
            public void run(){
                processDialog = new ProgressDialog(PersonalActivity.this);
                processDialog.setMessage(messagef);
                processDialog.setIndeterminate(true);
                processDialog.setCancelable(false);
                processDialog.show();
            }
        });
    }
	
	public void waitClose() {
		runOnUiThread(new Runnable() {
			public void run(){
					if (processDialog != null && processDialog.isShowing()) {
						processDialog.dismiss();
					}
				}
		});
	}

	/**
	 * Looper.prepare gives this worker thread a looper so Toast.makeText can be called here.
	 * Looper.loop at the end keeps the thread processing messages and blocks there.
	 */
	private Runnable run = new Runnable() {
		public void run() {
			Looper.prepare();
			try {
				// If getUpdateInfo returns true, newUpdate is called. Otherwise a nonzero
				// Config.newVerCode gives the up-to-date toast and zero gives the network-failure
				// toast. Each branch closes the wait dialog first.
				if(UpdateApplication.getUpdateInfo(PersonalActivity.this)){
					waitClose();
					UpdateApplication.newUpdate(PersonalActivity.this);
				}else if(Config.newVerCode!=0){
					waitClose();
					Toast.makeText(PersonalActivity.this,"已经是最新版本！", Toast.LENGTH_SHORT).show();
				}else {
					waitClose();
					Toast.makeText(PersonalActivity.this,"网络连接失败！", Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				waitClose();
				Toast.makeText(PersonalActivity.this,"连接超时！", Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}
			Looper.loop();
		}
	};
    
}
