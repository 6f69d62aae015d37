package com.example.update;

import android.content.Context;

import com.example.method.Method;

/**
 * @parameter 在我们主activity中应用更新程序
 * @putpose 简化更新程序的调用
 */
public class UpdateApplication {

	/**
	 * 比较当前版本与服务器版本
	 * @return 服务器有更新版本时返回true
	 */
	public static boolean getUpdateInfo(Context activityContext){
		/**
		 * 获取当前软件信息和远程版本信息
		 */
		Config cof=new Config();
		// Runs before the comparison below, which reads the static Config.newVerCode.
		cof.getServerVerCode();
		//获取当前软件信息
		int verCode=Method.getVerCode(activityContext); 	
		//比较版本信息
		if (verCode < Config.newVerCode)
			return true;
		// An equal or lower server version means no update.
		return false;
	}
	
	/**
	 * 版本更新动作函数
	 * @putpose 在主程序，应用此函数，创建更新提示框
	 * @param activityContext 主活动上下文
	 */
	public static void newUpdate(Context activityContext){
		// A new manager per call. This only shows the prompt, and downloading starts only after
		// the user taps 下载.
		UpdateManager  mUpdateManager= new UpdateManager(activityContext);
		mUpdateManager.checkUpdateInfo();
	}
}
