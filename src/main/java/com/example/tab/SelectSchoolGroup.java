/*
 * Tab host for the school-selection page: onCreate stores this instance in the static BROWSE_GROUP
 * and sets a new empty viewHistory. It then starts SelectSchoolActivity under the id "first" and
 * shows that activity's decor view as content.
 */
package com.example.tab;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;

/**
 * 选校Tab对应的ActivityGroup，承载SelectSchoolActivity页面
 */
public class SelectSchoolGroup extends AbstractActivityGroup {

	public static SelectSchoolGroup BROWSE_GROUP;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		viewHistory = new ArrayList<>();
		BROWSE_GROUP = this;
		View view = getLocalActivityManager().startActivity("first",new Intent(this,SelectSchoolActivity.class)).getDecorView();
		replaceContentView(view);
	}
}
