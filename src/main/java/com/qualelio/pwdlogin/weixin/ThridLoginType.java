package com.qualelio.pwdlogin.weixin;

/**
 * 第三方登录类型, getResult() 作为 udid_type 发给服务端
 */
public enum ThridLoginType {
	WEIXIN(21), QQ(22);

	private final int result;

	ThridLoginType(int result) {
		this.result = result;
	}

	public int getResult() {
		return result;
	}
}
