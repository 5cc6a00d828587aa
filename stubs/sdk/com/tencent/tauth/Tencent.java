/*
 * Stand-in for the Tencent QQ SDK (com.tencent.tauth), which no registry serves: only the members
 * the SDK calls. There is no QQ app here, so login() signs in at once on the main thread as one
 * QQ user of this process (an openid made once) with a fresh access token.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.UUID;

public class Tencent {

	private static final long EXPIRES_IN = 7776000;
	private static final String OPENID = UUID.randomUUID().toString().replace("-", "").toUpperCase();

	private final String appId;
	private String accessToken;
	private long expiresAt;

	private Tencent(String appId) {
		this.appId = appId;
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(appId);
	}

	public boolean isSessionValid() {
		return accessToken != null && System.currentTimeMillis() < expiresAt;
	}

	public int login(Activity activity, String scope, final IUiListener listener) {
		accessToken = UUID.randomUUID().toString().replace("-", "").toUpperCase();
		expiresAt = System.currentTimeMillis() + EXPIRES_IN * 1000;
		final JSONObject response = new JSONObject();
		try {
			response.put("ret", 0).put("openid", OPENID).put("access_token", accessToken)
					.put("expires_in", String.valueOf(EXPIRES_IN)).put("appid", appId);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(response);
			}
		});
		return 0;
	}

	/** login() answers directly, so no activity result is ever pending. */
	public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
		return false;
	}
}
