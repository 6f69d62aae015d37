/*
 * Shows and updates a single status-bar notification, id 0, that tracks a download.
 * showNotification must run first: it creates the Notification, assigns downloadNM and
 * notificationIntent, and installs a custom RemoteViews layout with a 0% progress bar.
 * updateProgressBar then re-posts that same notification with new values and switches to a
 * completed state at 100. cancelNotification removes it.
 */
package com.example.update;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.widget.RemoteViews;

import com.example.sschool.R;

public class NotificationExtend {
	/**
	 * Built in showNotification and reused by updateProgressBar for the completion PendingIntent.
	 */
	Intent notificationIntent;
	public Notification notification;
	
	CharSequence contentTitle = "高考分析师";
	CharSequence contentText  = "正在更新……";
	private Context context;

	public NotificationExtend(Context mContext){
		context = mContext;
	}

	public void showNotification(){
		 	NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		 	notification = new Notification(R.drawable.ic_launcher, "高考分析师",  System.currentTimeMillis());//参数：图标，状态栏提示文字，时间
  	 	    notification.flags |= Notification.FLAG_AUTO_CANCEL; //点击通知后自动清除
  	 	    notification.flags |= Notification.FLAG_SHOW_LIGHTS; //显示呼吸灯
  	 	    notification.defaults = Notification.DEFAULT_LIGHTS; //呼吸灯
			notification.ledARGB = Color.BLUE;
			notification.ledOnMS = 5000; //闪光时间，毫秒
			// 定义Notification的各种属性 
			downloadNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// Targets the class of the context passed to the constructor, so a tap on the
			// notification opens that activity as a launcher entry.
			notificationIntent= new Intent(context, context.getClass());
			notificationIntent.setAction(Intent.ACTION_MAIN);//点击进度条就进入应用中
			notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			// FLAG_UPDATE_CURRENT reuses any matching PendingIntent with request code 0 and
			// refreshes its extras.
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0,notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
			
			
			// The package string must match the package that holds R.layout.notification for these
			// views to inflate. This custom layout replaces the content set just above.
			notification.contentView = new RemoteViews("com.example.sschool",R.layout.notification);
			notification.contentView.setProgressBar(R.id.pb, 100, 0, false);
			notification.contentView.setTextViewText(R.id.down_tv, "高考分析师  更新中...");
			notification.contentView.setTextViewText(R.id.down_rate, "0%");
			
			// cancelNotification and updateProgressBar use the same id 0, so each later notify
			// replaces this entry instead of adding another.
			notificationManager.notify(0, notification); 
	}
	
	public void cancelNotification(){
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(0);
	}
	
	public NotificationManager downloadNM;
	
	/**
	 * Returns true only for exactly 100. Any other value is drawn as progress; for example, 37
	 * sets the bar to 37 of 100 and the label to "37%".
	 */
	public boolean updateProgressBar(int progressCount){
		boolean found=false;
		if(progressCount!=100){
			notification.contentView.setProgressBar(R.id.pb, 100, progressCount, false);
	      	notification.contentView.setTextViewText(R.id.down_rate, progressCount+"%");			
			downloadNM.notify(0, notification);
		}
		else{ 
		    notification.contentView.removeAllViews(R.id.progress_lay);	//下载完成时，清除进度条模块		
		    PendingIntent contentIntent = PendingIntent.getActivity(//重新加载PendingIntent函数
					context,0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);	
			notification.setLatestEventInfo(context, contentTitle, "下载完成", contentIntent);
			downloadNM.notify(0, notification);
			found = true;
		}
		return found;
	}
}
