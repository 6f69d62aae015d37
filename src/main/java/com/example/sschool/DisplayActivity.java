/*
 * Opens a screen with a custom title, which is requested before setContentView, and the display
 * layout. It then runs initialization, which calls the empty initWidget followed by initData,
 * which reads the screen height in pixels into a local.
 */
package com.example.sschool;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Window;

public class DisplayActivity extends Activity {
	/**
	 * 函数初始化
	 * 
	 * @param savedInstanceState
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 设置自定义标题
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		// 设置布局
		setContentView(R.layout.display);
		initialization();
	}

	/**
	 * 初始化控件
	 */
	private void initialization() {
		// 初始化控件
		initWidget();
		// 初始化数据
		initData();
	}

	private void initWidget() {
	}

	private void initData() {
		DisplayMetrics metric = this.getApplicationContext().getResources().getDisplayMetrics();
		int heightPixels = metric.heightPixels; // 屏幕高度（像素）
	}
}
