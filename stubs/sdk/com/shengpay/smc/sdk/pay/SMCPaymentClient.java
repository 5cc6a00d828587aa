/*
 * Stand-in for the Shengpay SMC SDK (com.shengpay.smc.sdk), which no registry serves: only the
 * members the SDK calls. performPay keeps the order it is given (lastOrder) and finishes, on the
 * main thread, as a user who closed the cashier without paying (CANCELLED), unless a test has set
 * another status (AbstractPaymentCallback.SUCCESS or FAILED) with setStatus.
 */
package com.shengpay.smc.sdk.pay;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.shengpay.smc.sdk.callback.AbstractPaymentCallback;
import com.shengpay.smc.sdk.callback.IDispatcherCallback;
import com.shengpay.smc.sdk.common.enums.Stage;

import org.json.JSONObject;

public class SMCPaymentClient {

	/** The last order handed to performPay. */
	public static volatile JSONObject lastOrder;
	private static volatile String status = AbstractPaymentCallback.CANCELLED;

	private SMCPaymentClient() {
	}

	/** Sets the status the next payments end with; null restores unpaid. */
	public static void setStatus(String s) {
		status = s == null ? AbstractPaymentCallback.CANCELLED : s;
	}

	public static void performPay(Activity activity, final IDispatcherCallback callback, final JSONObject order, Stage stage) {
		lastOrder = order;
		final String result = status;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onFinished(result, order.optString("merchantOrderNo"));
			}
		});
	}
}
