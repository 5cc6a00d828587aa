/*
 * Keeps one lazily created instance. checkUpdate logs the game version and then calls the callback
 * synchronously with result 0 and a no-update message, before checkUpdate returns.
 */
package com.qualelio.pwdlogin.service;

import android.app.Activity;

import com.qualelio.android.stat.QualelioLog;

/**
 * 登录前的版本检查。帐号服务没有版本更新的接口，所以检查结果总是"无需更新"，登录随后继续。
 */
public class QualelioUpdateManager {

	private static QualelioUpdateManager instance;

	private QualelioUpdateManager() {
	}

	public static QualelioUpdateManager getInstance() {
		if (instance == null) {
			instance = new QualelioUpdateManager();
		}
		return instance;
	}

	public void checkUpdate(Activity activity, QualelioUpdateCallback callback) {
		QualelioLog.getQualelioLog().logd("QualelioUpdateManager checkUpdate version:"
				+ QualelioLogin.getInstance().getGame_version());
		// A null callback is allowed, and then the check only logs.
		if (callback != null) {
			callback.callback(0, "无需更新");
		}
	}

	public interface QualelioUpdateCallback {
		void callback(int result, String message);
	}
}
