/*
 * Stand-in for the Shengpay SMC SDK (com.shengpay.smc.sdk), which no registry serves: what the
 * client calls when a payment ends.
 */
package com.shengpay.smc.sdk.callback;

public interface IDispatcherCallback {

	void onFinished(String status, String orderNo);
}
