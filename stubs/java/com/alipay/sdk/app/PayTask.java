package com.alipay.sdk.app;

import android.app.Activity;

/**
 * Stand-in for the Alipay payment SDK. Billing can't be had here, so every order is answered
 * as unpaid and nobody is charged.
 */
public class PayTask {

	public PayTask(Activity activity) {
	}

	/** Takes the order and answers with its result: always unpaid. */
	public String pay(String orderInfo) {
		return "resultStatus=6001;memo=未支付";
	}
}
