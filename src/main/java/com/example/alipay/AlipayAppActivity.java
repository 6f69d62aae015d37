/*
 * Shows the order's subject and price, and on a tap builds an order string and passes it to the
 * payment SDK's PayTask on a new thread, because pay() blocks until payment ends. The result
 * reaches payHandler on the main thread, which toasts it and closes the screen. The intent must
 * carry a "bundle" extra holding money and order_no.
 */
package com.example.alipay;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.example.sschool.R;

/**
 * 支付宝支付：显示订单，点击支付后交给支付宝SDK，显示支付结果后关闭
 */
public class AlipayAppActivity extends Activity {

	private String subject;
	private String money;
	private String order_no;
	private Button pay;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.pay_main);

		Bundle bd = getIntent().getBundleExtra("bundle");
		money = bd.getString("money");
		order_no = bd.getString("order_no");
		subject = getString(R.string.app_name);
		((TextView) findViewById(R.id.product_subject)).setText(subject);
		((TextView) findViewById(R.id.product_price)).setText("￥" + money);

		pay = (Button) findViewById(R.id.pay);
		pay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Example: order_no A1 and money 9.90 give out_trade_no=A1&subject=<app
				// name>&total_fee=9.90, with values joined as they are.
				final String orderInfo = "out_trade_no=" + order_no + "&subject=" + subject
						+ "&total_fee=" + money;
				new Thread() {
					public void run() {
						String result = new PayTask(AlipayAppActivity.this).pay(orderInfo);
						// The handler treats every message alike, so only obj matters here; it
						// carries the result string to the toast.
						Message msg = payHandler.obtainMessage(0, result);
						payHandler.sendMessage(msg);
					}
				}.start();
			}
		});
	}

	Handler payHandler = new Handler() {
		public void handleMessage(Message msg) {
			Toast.makeText(AlipayAppActivity.this, "支付结果：" + msg.obj, Toast.LENGTH_SHORT).show();
			finish();
		}
	};
}
