/*
 * Stand-in for the Heepay SDK (com.junnet.heepay.service), which no registry serves: only the
 * members the SDK calls. pay() keeps the payment it is given (lastPayment) and answers the handler
 * with message 1048579, obj = {"bill_status":-1} (not paid), unless a test has set another
 * bill_status with setBillStatus (1 paid).
 */
package com.junnet.heepay.service;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

public class HeepayServiceHelper {

	/** The last payment (tid, aid, bn) handed to pay(). */
	public static volatile Bundle lastPayment;
	private static volatile int billStatus = -1;

	public HeepayServiceHelper(Activity activity) {
	}

	/** Sets the bill_status the next payments answer; -1 is not paid. */
	public static void setBillStatus(int status) {
		billStatus = status;
	}

	/** The service counts as installed; nothing is sent to the handler. */
	public boolean isHeepayServiceInstalled(Handler handler) {
		return true;
	}

	public void pay(Bundle payInfo, Handler handler, int requestCode) {
		lastPayment = payInfo;
		handler.obtainMessage(1048579, "{\"bill_status\":" + billStatus + "}").sendToTarget();
	}
}
