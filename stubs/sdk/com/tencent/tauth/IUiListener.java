/*
 * Stand-in for the Tencent QQ SDK (com.tencent.tauth), which no registry serves: only the members
 * the SDK calls.
 */
package com.tencent.tauth;

public interface IUiListener {

	/** A JSONObject with access_token, expires_in and openid. */
	void onComplete(Object response);

	void onError(UiError e);

	void onCancel();
}
