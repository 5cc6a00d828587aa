/*
 * Stand-in for the Alipay SDK (com.alipay.sdk.app), which no registry serves: only the members the
 * SDK calls. pay() answers as a user who did not pay ("resultStatus={6001}", cancelled), unless a
 * test has set another status with setResultStatus.
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

	private static volatile String resultStatus = "6001";

	public PayTask(Activity activity) {
	}

	/** Sets the status the next payments answer, e.g. "9000" paid; null restores unpaid. */
	public static void setResultStatus(String status) {
		resultStatus = status == null ? "6001" : status;
	}

	public String pay(String orderInfo, boolean showLoading) {
		return "resultStatus={" + resultStatus + "};memo={};result={}";
	}
}
