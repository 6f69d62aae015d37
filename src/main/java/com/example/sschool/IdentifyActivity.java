/*
 * Shows the identify layout under a custom title, with the keyboard hidden at start; its setup
 * methods have empty bodies.
 */
package com.example.sschool;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

public class IdentifyActivity extends Activity {

	private TextView titleText;
	private Button titleButtonBack;
	private Button titleButtonNext;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.identify);
		// Hide the soft keyboard at start and resize the layout for it.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
						| WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		initDatabase();
		initDisplay();
	}

	private void initDatabase() {

	}

	private void initDisplay() {

	}
}
