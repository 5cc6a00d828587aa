/*
 * Stand-in for the old WeChat SDK (com.tencent.mm.sdk), which no registry serves: only the members
 * the SDK calls. WeChat counts as installed (unless a test sets installed false) and supporting the
 * API; sendReq only keeps the request (lastReq), as nothing here can answer it.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class WXAPIFactory {

	/** The last request that any api sent to WeChat. */
	public static BaseReq lastReq;
	/** Whether the device has the WeChat client. */
	public static boolean installed = true;

	private WXAPIFactory() {
	}

	public static IWXAPI createWXAPI(Context context, String appId) {
		return createWXAPI(context, appId, false);
	}

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new IWXAPI() {
			@Override
			public boolean registerApp(String id) {
				return id != null && id.length() > 0;
			}

			@Override
			public boolean isWXAppInstalled() {
				return installed;
			}

			@Override
			public boolean isWXAppSupportAPI() {
				return true;
			}

			@Override
			public boolean sendReq(BaseReq req) {
				lastReq = req;
				return req != null;
			}
		};
	}
}
