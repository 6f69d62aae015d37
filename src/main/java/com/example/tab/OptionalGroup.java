/*
 * Hosts OptionalActivity inside an activity group. On creation it starts that activity through the
 * local activity manager, shows its decor view, and publishes itself in a static field.
 */
package com.example.tab;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;

public class OptionalGroup extends AbstractActivityGroup {

	/** 用于Activity之间 */
	public static OptionalGroup BROWSE_GROUP;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		viewHistory = new ArrayList<View>();

		BROWSE_GROUP = this;
		View view = getLocalActivityManager().startActivity("message", new Intent(this, OptionalActivity.class)).getDecorView();
		replaceContentView(view);
	}
}
