/*
 * Base for tab groups that show child pages as their own content. Subclasses must set viewHistory
 * before the first replaceContentView call.
 */
package com.example.tab;

import android.app.ActivityGroup;
import android.view.View;

import java.util.ArrayList;

/**
 * 各Tab页的ActivityGroup，把子Activity的窗口作为自己的内容显示
 */
public abstract class AbstractActivityGroup extends ActivityGroup {

	/** 显示过的页面 */
	protected ArrayList<View> viewHistory;

	/** 记录并显示新的页面 */
	public void replaceContentView(View view) {
		viewHistory.add(view);
		setContentView(view);
	}
}
