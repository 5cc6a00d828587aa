/*
 * Carries the game's id, key, version and debug flag into the SDK's init call. They start as
 * empty, 0 and false.
 */
package com.qualelio.android.sdk.api;

/**
 * 游戏初始化参数
 */
public class QualelioInit {

	private String appId = "";
	private String appKey = "";
	/**
	 * 0 is not above 0, so a caller must set a version; the example sets 1.
	 */
	private int version = 0;
	private boolean debug = false;

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getAppKey() {
		return appKey;
	}

	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	/** 游戏版本号，需大于0 */
	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public boolean isDebug() {
		return debug;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}
}
