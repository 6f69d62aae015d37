/*
 * Hosts ExamActivity as an embedded child view, shown through replaceContentView. The group keeps
 * itself in the static BROWSE_GROUP so other code can reach the running group, and it creates a
 * fresh viewHistory first.
 */
package com.example.tab;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;

public class ExamGroup extends AbstractActivityGroup{
	// 静态变量，用来在Activity的跳转过程中传递
		public static ExamGroup BROWSE_GROUP;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			
			super.onCreate(savedInstanceState);
			
			// 程序运行需要
			viewHistory = new ArrayList<View>();
			
			BROWSE_GROUP = this; // 保存到静态变量

			// 打开子页面Activity
			Intent i = new Intent(this, ExamActivity.class);
			View view = getLocalActivityManager().startActivity("message", i).getDecorView();
			replaceContentView(view);
		}
}
