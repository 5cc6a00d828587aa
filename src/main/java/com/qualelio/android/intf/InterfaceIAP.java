/*
 * Payment channel contract: payInit receives setup pairs, then payForProduct starts a purchase and
 * reports through the callback.
 */
package com.qualelio.android.intf;

import com.qualelio.android.sdk.api.QualelioCallback;
import com.qualelio.android.sdk.api.QualelioPurchaseInfo;

import java.util.Hashtable;

public interface InterfaceIAP
{
	public void payInit(Hashtable<String, String> cpInfo);
	
	public void payForProduct(QualelioPurchaseInfo purchaseInfo, QualelioCallback response);
}
