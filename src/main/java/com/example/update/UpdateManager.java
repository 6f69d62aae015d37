/*
 * Runs the in-app update flow: a non-cancelable prompt, then a download dialog while a worker
 * thread streams the package from apkUrl to a file under the SD root, then the system installer.
 * The worker never touches views. It writes progress and posts DOWN_UPDATE, DOWN_OVER or
 * DOWN_ERROR to mHandler, which updates either the dialog's bar or, after the user picks
 * background download, the NotificationExtend. interceptFlag lets the cancel button stop the loop,
 * isFinish throttles progress messages, and the "running_download" preference records a background
 * download. Installation proceeds only for a file with this app's package name and signatures.
 */
package com.example.update;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.example.method.Method;
import com.example.sschool.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

/**
 * 提供软件更新服务类
 */
public class UpdateManager {

	/*
	 * 升级提示符状态
	 */
	private static final int DOWN_ERROR = 0;
	private static final int DOWN_UPDATE = 1;
	private static final int DOWN_OVER = 2;
	/*
	 * 更新描述
	 */
	private String updateMsg = "有最新的软件包哦，亲快下载吧~";
	/*
	 * apk更新链接
	 */
	private String apkUrl = "http://downloads.example/update/android/Sschool.apk";
	/*
	 * 提示对话框
	 */
	private Dialog noticeDialog; 
	private Dialog downloadDialog;
	/*
	 * 下载文件名称，下载停止标识
	 */
	private static final String fileName = "Update.apk";
	/**
	 * The cancel button sets this on the UI thread and the download thread reads it each pass,
	 * hence volatile. Once it is true, the loop ends after its current write and no DOWN_OVER is
	 * sent.
	 */
	private volatile boolean interceptFlag = false;
	/**
	 * Handshake with mHandler: the thread posts DOWN_UPDATE only while this is true and clears it
	 * when posting, and the handler sets it back after drawing. At most one progress message is
	 * therefore pending at a time.
	 */
	private volatile boolean isFinish=false;
	/*
	 * 下载进度条
	 */
	private ProgressBar mProgress;
	private TextView mNumber;
	/*
	 * 更新当前状态
	 */
	private int progress;
	/*上下文*/
	private Context mContext;
	/*
	 * 通知栏显示
	 */
	public NotificationExtend notification = null;
	private Thread downLoadThread;

	/**
	 * Created without a Looper argument, so it binds to the thread that constructs this
	 * UpdateManager, which must have a Looper, such as the main thread. All view and dialog work
	 * happens here.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWN_UPDATE:
				// A non-null notification means the user chose background download; otherwise the
				// dialog's bar and label are updated.
				if (notification != null) {
					notification.updateProgressBar(progress);
				} else {
					mProgress.setProgress(progress);
					mNumber.setText(String.valueOf(progress) + "%");
				}
				isFinish = true;
				break;
			case DOWN_OVER:
				if (notification != null)
					notification.updateProgressBar(100);
				installApk();
				// Clears the flag that was set when background download began; the error case
				// clears it too.
				SharedPreferences.Editor sharedataSave = mContext.getSharedPreferences("sschool", Context.MODE_PRIVATE).edit();
				sharedataSave.putBoolean("running_download", false);
				sharedataSave.commit();
				isFinish = true;
				break;
			case DOWN_ERROR:
				downloadDialog.dismiss();
				sharedataSave = mContext.getSharedPreferences("sschool", Context.MODE_PRIVATE).edit();
				sharedataSave.putBoolean("running_download", false);
				sharedataSave.commit();
				Toast.makeText(mContext, "更新异常！", Toast.LENGTH_SHORT).show();
				isFinish = true;
			default:
				break;
			}
		};
	};

	public UpdateManager(Context context) {
		this.mContext = context;
	}
	
	/**
	 * 检查软件是否有更新版本
	 */
	public void checkUpdateInfo() {
		// 显示提示对话框
		showNoticeDialog();
	}

	/**
	 * 显示软件更新对话框
	 */
	private void showNoticeDialog() {
		// 构造对话框
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext).setCancelable(false);
		builder.setTitle("软件版本更新");
		builder.setMessage(updateMsg);
		// 更新
		builder.setPositiveButton("下载", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// 显示下载对话框
				showDownloadDialog();
			}
		});
		// 稍后更新
		builder.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		noticeDialog = builder.create();
		noticeDialog.show();
	}

	/**
	 * 显示软件下载对话框
	 */
	private void showDownloadDialog() {
		// 构造软件下载对话框
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext).setCancelable(false);
		builder.setTitle("下载最新版本");
		// 给下载对话框增加进度条
		LayoutInflater inflater = LayoutInflater.from(mContext);
		View v = inflater.inflate(R.layout.progress, null);
		mProgress = (ProgressBar) v.findViewById(R.id.progress);
		mNumber = (TextView) v.findViewById(R.id.tv_number);
		mNumber.setTextColor(Color.GRAY);
		mNumber.setText("0%");
		builder.setView(v);
		// 在后台下载
		builder.setPositiveButton("后台下载", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Like any AlertDialog button, this one also closes the dialog, while the download
				// thread keeps running. From here on, progress goes to the notification.
				notification = new NotificationExtend(mContext);
				notification.showNotification();
				SharedPreferences.Editor sharedataSave = mContext.getSharedPreferences("sschool", Context.MODE_PRIVATE).edit();
				sharedataSave.putBoolean("running_download", true);
				sharedataSave.commit();
			}
		});
		// 取消下载
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				interceptFlag = true;
			}
		});
		// The download thread starts as soon as this dialog appears, before either button is
		// pressed.
		downloadDialog = builder.create();
		downloadDialog.show();
		// 下载apk
		downloadApk();
	}

	private Runnable mdownApkRunnable = new Runnable() {

		@Override
		public void run() {
			try {
				URL url = new URL(apkUrl);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.connect();
				int length = conn.getContentLength(); // 获取长度
				InputStream is = conn.getInputStream();
				// installApk reads the same folder and name, so both places must change together.
				File file = Method.getFilePath(Method.getSDRootPath() + "/com.example.sschool/", fileName);
				FileOutputStream fos = new FileOutputStream(file);

				int count = 0;
				int times = 0;
				byte buf[] = new byte[1024];
				isFinish = true;
				do {
					int numread = is.read(buf);
					count += numread;
					long tempFileLength = file.length();
					// Integer percent of the reported length. For example, 3,145,728 of 10,485,760
					// bytes gives 30.
					progress = (int) (((float) count / length) * 100);//计算百分比，int类型
					if (numread <= 0) {
						// 下载完成通知安装
						mHandler.sendEmptyMessage(DOWN_OVER);
						break;
					} 
					else {
						// Posts at most once per 512 reads, about 512 KB with 1024-byte reads, and
						// only when isFinish shows that the previous update was handled.
						if (((times >= 512) || (tempFileLength == length))&& isFinish) {	//每读取512次或下载好了则刷新
							isFinish = false;
							mHandler.sendEmptyMessage(DOWN_UPDATE);
							times = 0;
						}
						times++;
					}
					fos.write(buf, 0, numread);
				} while (!interceptFlag);// 点击取消就停止下载.
				fos.close();
				is.close();
			} catch (MalformedURLException e) {
				// Both failure paths post DOWN_ERROR, which dismisses the dialog, clears
				// "running_download" and shows a toast.
				mHandler.sendEmptyMessage(DOWN_ERROR);
				e.printStackTrace();
			} catch (IOException e) {
				mHandler.sendEmptyMessage(DOWN_ERROR);
				e.printStackTrace();
			}

		}
	};

	/**
	 * 下载apk
	 */
	private void downloadApk() {
		downLoadThread = new Thread(mdownApkRunnable);
		downLoadThread.start();
	}

	/**
	 * 安装apk
	 */
	private void installApk() {
		if (downloadDialog.isShowing()) {
			//关闭提示
			downloadDialog.dismiss();
		}
		File file = Method.getFilePath(
				Method.getSDRootPath() + "/com.example.sschool/", fileName);
		// If the file is missing or fails the package and signature check, nothing is installed
		// and no message is shown.
		if (!file.exists() || !hasSameSignature(file)) 
			return;
		
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(Uri.parse("file://" + file.toString()),
				"application/vnd.android.package-archive");
		mContext.startActivity(i);
	}

	/**
	 * 校验安装包与当前应用的包名和签名是否一致
	 */
	private boolean hasSameSignature(File apk) {
		try {
			PackageManager pm = mContext.getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null || archive.signatures.length == 0)
				return false;
			if (!mContext.getPackageName().equals(archive.packageName))
				return false;
			PackageInfo installed = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES);
			// Arrays.equals requires the same signatures in the same order, compared element by
			// element.
			return Arrays.equals(archive.signatures, installed.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
