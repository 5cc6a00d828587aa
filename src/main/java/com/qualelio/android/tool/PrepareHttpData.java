/*
 * Builds the seccode for binding a phone without a verification code, and checks that a session
 * can be used for it.
 */
package com.qualelio.android.tool;

import com.qualelio.pwdlogin.common.Util;

import java.util.Locale;

/**
 * 无验证码绑定手机（服务 2008）的安全码
 */
public class PrepareHttpData {

	private static final String SIGN_KEY = "YOUR_SIGN_KEY";

	/** 会话是否可用来生成安全码：非空，只含字母和数字 */
	public boolean checkSession(String session) {
		// Null, spaces, symbols and non-ASCII letters all fail.
		return session != null && session.length() > 0 && session.matches("[0-9A-Za-z]+");
	}

	/**
	 * 服务 2008 的 seccode（大写十六进制，调用方转小写）：
	 * MD5("phone=" + phone + "&session=" + session + "&uid=" + uid + "&key=YOUR_SIGN_KEY")
	 */
	public String generateBindPhoneDatas(String session, String uid, String phone) {
		// Locale.US keeps the upper-casing the same whatever the device locale is.
		return Util.MD5("phone=" + phone + "&session=" + session + "&uid=" + uid + "&key=" + SIGN_KEY)
				.toUpperCase(Locale.US);
	}
}
