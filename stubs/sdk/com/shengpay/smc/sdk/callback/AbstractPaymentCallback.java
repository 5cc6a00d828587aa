/*
 * Stand-in for the Shengpay SMC SDK (com.shengpay.smc.sdk), which no registry serves: keeps the
 * status of the finished payment for isSuccess/isFailed, then calls onPaymentFinished.
 */
package com.shengpay.smc.sdk.callback;

public abstract class AbstractPaymentCallback implements IDispatcherCallback {

	public static final String SUCCESS = "SUCCESS";
	public static final String FAILED = "FAILED";
	public static final String CANCELLED = "CANCELLED";

	private String status;

	public AbstractPaymentCallback() {
	}

	@Override
	public void onFinished(String status, String orderNo) {
		this.status = status;
		onPaymentFinished(orderNo);
	}

	protected abstract void onPaymentFinished(String orderNo);

	public boolean isSuccess() {
		return SUCCESS.equals(status);
	}

	public boolean isFailed() {
		return FAILED.equals(status);
	}
}
