/*
 * Callback receiving a payment's numeric result code and message.
 */
package com.qualelio.android.intf;

public interface PayListener {
	void onPayResult(int code, String msg);
}
