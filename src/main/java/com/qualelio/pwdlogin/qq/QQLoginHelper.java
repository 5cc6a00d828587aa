/*
 * Builds the signed query string that exchanges a QQ token and openid for an account login, adding
 * device, app and version values from the QualelioLogin singleton.
 */
package com.qualelio.pwdlogin.qq;

import com.qualelio.pwdlogin.common.Util;
import com.qualelio.pwdlogin.service.QualelioLogin;

public class QQLoginHelper {
	private QQLoginHelper() {
		
	}
	
	public static String getVerfiryAccessTokenUrl(String qq_token, String openId, String pwdMD5) {
		// Seconds since the epoch: 5,999 ms gives 5.
		long current_time = System.currentTimeMillis() / 1000;

		String params = "anti_robot_udid=" + QualelioLogin.getInstance().getTm_imei() + "&anti_robot_udid_type=3" + "&app_id="
				+ QualelioLogin.getInstance().getQualelio_appId() + "&game_version=" + QualelioLogin.getInstance().getGame_version() + "&passwd="
				+ pwdMD5 + "&" + "sdk_version=105&service=2033" + "&time=" + current_time + "&token="
				+ QualelioLogin.getInstance().getQualelio_Token() + "&udid=" + openId + "&udid_token=" + qq_token
				+ "&udid_type=22";

		// The MD5 covers the exact parameter text plus the appended key, so any change in field
		// order or values changes it; the key itself is never sent.
		String sign = Util.MD5(params + "&key=YOUR_SIGN_KEY"); // 计算MD5签名
		params += "&sign_type=MD5&sign=" + sign;
		return params;
	}

	
}
