/*
 * A shared logger under one tag. Debug and verbose lines are written only while
 * GlobalVars.SDK_DEBUG_MODEL is true; error lines are always written.
 */
package com.qualelio.android.stat;

import android.util.Log;

import com.qualelio.pwdlogin.common.GlobalVars;

/**
 * SDK日志，debug/verbose 只在调试模式下输出
 */
public class QualelioLog {

	private static final String TAG = "QualelioSDK";

	private static QualelioLog mQualelioLog;

	private QualelioLog() {
	}

	public static QualelioLog getQualelioLog() {
		if (mQualelioLog == null) {
			mQualelioLog = new QualelioLog();
		}
		return mQualelioLog;
	}

	public void logd(String msg) {
		if (GlobalVars.SDK_DEBUG_MODEL) {
			// The flag is read on each call, so a change takes effect at once. String.valueOf
			// prints a null message as "null".
			Log.d(TAG, String.valueOf(msg));
		}
	}

	public void logv(String msg) {
		if (GlobalVars.SDK_DEBUG_MODEL) {
			Log.v(TAG, String.valueOf(msg));
		}
	}

	public void loge(String msg) {
		Log.e(TAG, String.valueOf(msg));
	}
}
