/*
 * Builds a share text from the app name and, when the intent carries a "yq" extra, adds the
 * input-key label and that value. It shows the text, and a button tap offers it through the system
 * chooser to any app that accepts text/plain.
 */
package com.example.sschool;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

/**
 * 分享软件，有邀请码时一并分享
 */
public class ShareActivity extends Activity {

	private TextView tv_share;
	private Button btn_share;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.share);

		String text = getString(R.string.app_name);
		Bundle bundle = getIntent().getExtras();
		// The intent may have no extras at all, so the bundle is checked before yq is read.
		if (bundle != null && bundle.getString("yq") != null) {
			text += "\n" + getString(R.string.input_key) + "：" + bundle.getString("yq");
		}
		// Copied into a final local so the click listener can capture it.
		final String shareText = text;
		tv_share = (TextView) findViewById(R.id.tv_share);
		tv_share.setText(shareText);
		btn_share = (Button) findViewById(R.id.btn_share);
		btn_share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent send = new Intent(Intent.ACTION_SEND);
				send.setType("text/plain");
				send.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(Intent.createChooser(send, getString(R.string.share)));
			}
		});
	}
}
