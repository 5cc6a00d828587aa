/*
 * A lazily created shared logger that prints statistics events to logcat as pipe-separated lines.
 * Each line starts with the version, stidName and gameId set beforehand.
 */
package com.qualelio.android.stat;

import android.util.Log;

/**
 * 统计事件日志：每个事件记一行 版本|渠道|游戏|分类|事件|用户
 */
public class QualelioDownLog {

	private static final String TAG = "QualelioDownLog";

	private static QualelioDownLog mDownLog;

	private String version = "";
	private String stidName = "";
	private String gameId = "";

	private QualelioDownLog() {
	}

	public static QualelioDownLog getDownLog() {
		if (mDownLog == null) {
			mDownLog = new QualelioDownLog();
		}
		return mDownLog;
	}

	public void setDownLogVersion(String version) {
		this.version = version;
	}

	public void setStidName(String stidName) {
		this.stidName = stidName;
	}

	public void setDownLogGameId(String gameId) {
		this.gameId = gameId;
	}

	public void logcat(String category, String event, String userId) {
		// Unset prefixes print empty and a null user prints as "", so every line has six fields,
		// for example 1|ch|10001|login|ok|.
		Log.i(TAG, version + "|" + stidName + "|" + gameId + "|" + category + "|" + event + "|"
				+ (userId == null ? "" : userId));
	}
}
