package com.umeng.message;

import android.content.Context;

/**
 * Stand-in for the Umeng push service, which can't be had here: it only records that the app
 * started and asked for push, and receives no messages.
 */
public class PushAgent {

	private static PushAgent instance;

	private boolean started;
	private boolean enabled;

	public static synchronized PushAgent getInstance(Context context) {
		if (instance == null)
			instance = new PushAgent();
		return instance;
	}

	public void onAppStart() {
		started = true;
	}

	public void enable() {
		enabled = true;
	}
}
