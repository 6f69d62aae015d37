package com.example.host;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * Host side: an activity started in a group's LocalActivityManager has the group as its parent,
 * as on a device (Robolectric's own shadow returns only a parent that a test set).
 */
@Implements(Activity.class)
public class ShadowEmbeddedActivity extends ShadowActivity {

	@RealObject
	private Activity realActivity;

	@Implementation
	protected Activity getParent() {
		return ReflectionHelpers.getField(realActivity, "mParent");
	}
}
