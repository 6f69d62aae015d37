/*
 * Opens the web payment page in a WebView with JavaScript on. It passes the current user's session
 * as uid and the encoded vcode from the intent's "bundle" extra.
 */
package com.example.sschool;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.example.list.UserInfo;

/**
 * 网页支付：打开当前用户与优惠激活码的支付页面
 */
public class AlipayActivity extends Activity {

	private WebView wv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.alipay);
		String vcode = getIntent().getBundleExtra("bundle").getString("vcode");
		wv = (WebView) findViewById(R.id.webView);
		wv.getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
		// a browser.
		wv.setWebViewClient(new WebViewClient());
		// Needs a signed-in user, since UserInfo.getInfo() returns null when none is set.
		wv.loadUrl("http://www.campus-app.example/user/webpay/?uid="
				+ UserInfo.getInfo().getSession() + "&vcode=" + Uri.encode(vcode));
	}
}
