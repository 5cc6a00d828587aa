/*
 * Builds the signed query strings for the account HTTP requests. Each builder joins key=value
 * pairs, with the keys in ascending alphabetical order. Most builders pull the app id and other
 * shared values from the QualelioLogin singleton and add the current time in whole seconds. Each
 * then takes an MD5 over that text plus "&key=" and SIGN_KEY and appends sign_type and sign. The
 * short wrappers at the top only fix a service code and blank fields, then forward to one of the
 * three login builders. No value is URL-encoded, so the returned text is exactly what was signed.
 */
package com.qualelio.pwdlogin.service;

import com.qualelio.android.stat.QualelioLog;
import com.qualelio.android.tool.PrepareHttpData;
import com.qualelio.pwdlogin.common.Util;

import java.util.Locale;

public class QualelioHttpParams {

	// Signing key appended to every request before the MD5 sign is computed.
	private static final String SIGN_KEY = "YOUR_SIGN_KEY";

	/**
	 * Holds only static builders, so the private constructor keeps the class from being
	 * instantiated.
	 */
	private QualelioHttpParams() {

	}


	public static String getVisitorRegParams(String pwd) {
		// The password goes into passwd as given, and udid, udid_type and uid are all sent empty.
		return getLoginParams("2007", "", "", "", pwd);
	}

	public static String getOnceLoginQueryParams(String pwd) {
		return getOnceLoginParams("2021", "", "", "", pwd);
	}

	public static String getVisitorLoginParams(String uid, String pwd) {
		// Unlike getNormalLoginParams, this hashes the raw password with Util.MD5 before it
		// becomes passwd, so callers pass plain text here.
		return getLoginParams("2002", "", "", uid, Util.MD5(pwd));
	}

	public static String getNormalLoginParams(String udtype, String uid, String username, String pwd) {
		// The argument order differs from getLoginParams: username fills the udid slot and udtype
		// the udid_type slot, and pwd is sent unchanged.
		return getLoginParams("2002", username, udtype, uid, pwd);
	}

	public static String getAutoLoginParams(String udtype, String uid, String username, String pwd, String loginKey) {
		// Matches the normal login fields, plus loginKey, under a different service code.
		return getLoginParamsWithLoginKey("2022", username, udtype, uid, pwd, loginKey);

	}

	/**
	 * Collects the device id, app id, game version and token from QualelioLogin at call time, so
	 * they must already be set. A null getter result becomes the text "null" through string
	 * concatenation and is signed as such.
	 */
	public static String getLoginParams(String service, String udid, String udtype, String uid, String pwd) {

		// Converts milliseconds to whole seconds by integer division, so 1234567890 ms becomes
		// time=1234567.
		long time = System.currentTimeMillis() / 1000;
		// openudid is always sent empty, and anti_robot_udid_type and sdk_version are fixed; any
		// new field must be added before signing to be covered by sign.
		String params = "" + "anti_robot_udid=" + QualelioLogin.getInstance().getTm_imei() + "&anti_robot_udid_type=3"
				+ "&app_id=" + QualelioLogin.getInstance().getQualelio_appId() + "&game_version="
				+ QualelioLogin.getInstance().getGame_version() + "&openudid="
				+ "&passwd=" + pwd + "&sdk_version=105" + "&service=" + service + "&time=" + time + "&token="
				+ QualelioLogin.getInstance().getQualelio_Token() + "&udid=" + udid + "&udid_type=" + udtype + "&uid=" + uid;
		// Only the hash leaves the method; the key text itself never appears in the returned
		// string.
		String sign = Util.MD5(params + "&key=" + SIGN_KEY);
		// sign_type and sign are appended after hashing, so they are not part of the signed text.
		params = params + "&sign_type=MD5&sign=" + sign;

		QualelioLog.getQualelioLog().logd("QualelioAccountTool getVisitorParams service---" + service);
		return params;
	}

	/**
	 * Same layout as getLoginParams, with loginKey inserted between game_version and openudid to
	 * keep the key order.
	 */
	public static String getLoginParamsWithLoginKey(String service, String udid, String udtype, String uid, String pwd,
			String loginKey) {

		long time = System.currentTimeMillis() / 1000;
		String params = "" + "anti_robot_udid=" + QualelioLogin.getInstance().getTm_imei() + "&anti_robot_udid_type=3"
				+ "&app_id=" + QualelioLogin.getInstance().getQualelio_appId() + "&game_version="
				+ QualelioLogin.getInstance().getGame_version() + "&loginKey=" + loginKey + "&openudid="
				+ "&passwd=" + pwd + "&sdk_version=105" + "&service="
				+ service + "&time=" + time + "&token=" + QualelioLogin.getInstance().getQualelio_Token() + "&udid=" + udid
				+ "&udid_type=" + udtype + "&uid=" + uid;
		String sign = Util.MD5(params + "&key=" + SIGN_KEY);
		params = params + "&sign_type=MD5&sign=" + sign;

		QualelioLog.getQualelioLog().logd("QualelioAccountTool getVisitorParams service---" + service);
		return params;
	}

	/**
	 * Builds exactly the same fields as getLoginParams; only the entry point differs.
	 */
	public static String getOnceLoginParams(String service, String udid, String udtype, String uid, String pwd) {

		long time = System.currentTimeMillis() / 1000;
		String params = "" + "anti_robot_udid=" + QualelioLogin.getInstance().getTm_imei() + "&anti_robot_udid_type=3"
				+ "&app_id=" + QualelioLogin.getInstance().getQualelio_appId() + "&game_version="
				+ QualelioLogin.getInstance().getGame_version() + "&openudid="
				+ "&passwd=" + pwd + "&sdk_version=105" + "&service=" + service + "&time=" + time + "&token="
				+ QualelioLogin.getInstance().getQualelio_Token() + "&udid=" + udid + "&udid_type=" + udtype + "&uid=" + uid;
		String sign = Util.MD5(params + "&key=" + SIGN_KEY);
		params = params + "&sign_type=MD5&sign=" + sign;

		QualelioLog.getQualelioLog().logd("QualelioAccountTool getVisitorParams service---" + service);
		return params;
	}

	/**
	 * Carries no device or token fields; udid_type is worked out from the udid itself by
	 * QualelioAccountTool.checkUdidType.
	 */
	public static String generateCheckProtectTypeParams(String udid) {

		long time = System.currentTimeMillis() / 1000;
		String params = "" + "app_id=" + QualelioLogin.getInstance().getQualelio_appId() + "&service="
				+ "2016" + "&time=" + time + "&udid=" + udid + "&udid_type="
				+ QualelioAccountTool.checkUdidType(udid);
		String sign = Util.MD5(params + "&key=" + SIGN_KEY);
		params = params + "&sign_type=MD5&sign=" + sign;

		QualelioLog.getQualelioLog().logd("QualelioHttpParams generateCheckProtectTypeParams params---" + params);
		return params;
	}

	/**
	 * The fixed callback_notify, callback_return and callback_type values are inside the signed
	 * text, so changing any of them changes sign.
	 */
	public static String generateForgetPwdWebParams(String udid) {

		long time = System.currentTimeMillis() / 1000;
		String params = "" + "app_id=" + QualelioLogin.getInstance().getQualelio_appId()
				+ "&callback_notify=qualelio.forgetPwd&callback_return=qualelio.closeDialog&callback_type=java"
				+ "&service=" + "2019" + "&time=" + time + "&udid=" + udid + "&udid_type="
				+ QualelioAccountTool.checkUdidType(udid);
		String sign = Util.MD5(params + "&key=" + SIGN_KEY);
		params = params + "&sign_type=MD5&sign=" + sign;

		QualelioLog.getQualelioLog().logd("QualelioHttpParams generateForgetPwdWebParams params---" + params);
		return params;
	}

	/**
	 * Takes the session from the caller rather than from QualelioLogin.
	 */
	public static String generateChangePwdWebParams(String uid, String session) {

		long time = System.currentTimeMillis() / 1000;
		String params = "" + "app_id=" + QualelioLogin.getInstance().getQualelio_appId()
				+ "&callback_notify=qualelio.changePwd&callback_return=qualelio.closeDialog&callback_type=java"
				+ "&service=" + "2018" + "&session=" + session + "&time=" + time + "&uid="
				+ uid;
		String sign = Util.MD5(params + "&key=" + SIGN_KEY);
		params = params + "&sign_type=MD5&sign=" + sign;

		QualelioLog.getQualelioLog().logd("QualelioHttpParams generateForgetPwdWebParams params---" + params);
		return params;
	}

	/**
	 * Same shape as generateChangePwdWebParams, with a different callback_notify value and service
	 * code.
	 */
	public static String generateBindPwdWebParams(String uid, String session) {

		long time = System.currentTimeMillis() / 1000;
		String params = "" + "app_id=" + QualelioLogin.getInstance().getQualelio_appId()
				+ "&callback_notify=qualelio.test&callback_return=qualelio.closeDialog&callback_type=java" + "&service="
				+ "2017" + "&session=" + session + "&time=" + time + "&uid=" + uid;
		String sign = Util.MD5(params + "&key=" + SIGN_KEY);
		params = params + "&sign_type=MD5&sign=" + sign;

		QualelioLog.getQualelioLog().logd("QualelioHttpParams generateForgetPwdWebParams params---" + params);
		return params;
	}

	/**
	 * Both passwords are hashed before sending, and userName is sent as uid. The session comes
	 * from QualelioLogin, not from an argument.
	 */
	public static String generateChangePwdCustomParams(String oldPwd, String newPwd, String userName) {
		String oldPwdMd5 = Util.MD5(oldPwd);
		String newPwdMd5 = Util.MD5(newPwd);

		long time = System.currentTimeMillis() / 1000;
		String temp = "" + "app_id=" + QualelioLogin.getInstance().getQualelio_appId() + "&new_passwd=" + newPwdMd5
				+ "&old_passwd=" + oldPwdMd5 + "&service=" + "2004" + "&session="
				+ QualelioLogin.getInstance().getSession() + "&time=" + time + "&uid=" + userName;
		String sign = Util.MD5(temp + "&key=" + SIGN_KEY);
		String params = temp + "&sign_type=MD5&sign=" + sign;

		QualelioLog.getQualelioLog().logd("QualelioHttpParams generateChangePwdCustomParams uid---" + userName);
		return params;
	}

	public static String generateChangePwdPhoneCode(String phone) {

		long time = System.currentTimeMillis() / 1000;
		// Sends only the phone and time besides app_id and service, with no session or uid.
		String temp = "" + "app_id=" + QualelioLogin.getInstance().getQualelio_appId() + "&phone=" + phone + "&service="
				+ "2013" + "&time=" + time;
		String sign = Util.MD5(temp + "&key=" + SIGN_KEY);
		String params = temp + "&sign_type=MD5&sign=" + sign;

		QualelioLog.getQualelioLog().logd("QualelioHttpParams generateChangePwdPhoneCode params---" + params);
		return params;
	}

	/**
	 * 绑定发送验证码.
	 */
	public static String generateBindPhoneCode(String phone, String session, String uid) {

		long time = System.currentTimeMillis() / 1000;
		// Unlike generateChangePwdPhoneCode, this one carries the caller's session and uid.
		String temp = "" + "app_id=" + QualelioLogin.getInstance().getQualelio_appId() + "&phone=" + phone + "&service="
				+ "2011" + "&session=" + session + "&time=" + time + "&uid=" + uid;
		String sign = Util.MD5(temp + "&key=" + SIGN_KEY);
		String params = temp + "&sign_type=MD5&sign=" + sign;

		QualelioLog.getQualelioLog().logd("QualelioHttpParams generateBindPhoneCode params---" + params);
		return params;
	}

	/**
	 * 绑定手机验证.
	 */
	public static String generateValidBindPhoneCode(String phone, String session, String uid, String sesscode,
			String sid) {

		long time = System.currentTimeMillis() / 1000;
		// sesscode and sid come from the caller, presumably from the answer to the earlier code
		// request.
		String temp = "" + "app_id=" + QualelioLogin.getInstance().getQualelio_appId() + "&phone=" + phone + "&service="
				+ "2012" + "&sesscode=" + sesscode + "&session=" + session + "&sid=" + sid
				+ "&time=" + time + "&uid=" + uid;
		String sign = Util.MD5(temp + "&key=" + SIGN_KEY);
		String params = temp + "&sign_type=MD5&sign=" + sign;

		QualelioLog.getQualelioLog().logd("QualelioHttpParams generateValidBindPhoneCode params---" + params);
		return params;
	}

	/**
	 * 注册手机验证码
	 */
	public static String generateRegPhoneCode(String phone) {

		long time = System.currentTimeMillis() / 1000;
		String temp = "" + "app_id=" + QualelioLogin.getInstance().getQualelio_appId() + "&phone=" + phone + "&service="
				+ "2009" + "&time=" + time;
		String sign = Util.MD5(temp + "&key=" + SIGN_KEY);
		String params = temp + "&sign_type=MD5&sign=" + sign;

		QualelioLog.getQualelioLog().logd("QualelioHttpParams generateRegPhoneCode params---" + params);
		return params;
	}

	/**
	 * 注册手机验证.
	 */
	public static String generateRegPhone(String phone, String sesscode, String sid, String pwd) {

		long time = System.currentTimeMillis() / 1000;
		// The same pwd fills both cfmpwd and pwd, so the two always match.
		String temp = "" + "app_id=" + QualelioLogin.getInstance().getQualelio_appId() + "&cfmpwd=" + pwd + "&phone="
				+ phone + "&pwd=" + pwd + "&service=" + "2010" + "&sesscode=" + sesscode + "&sid="
				+ sid + "&time=" + time;
		String sign = Util.MD5(temp + "&key=" + SIGN_KEY);
		String params = temp + "&sign_type=MD5&sign=" + sign;

		QualelioLog.getQualelioLog().logd("QualelioHttpParams generateRegPhoneCode phone---" + phone);
		return params;
	}

	public static String generateNoCodeBindParams(String phoneNum, String userid, String session) {
		// Stays null unless a non-empty session is given, so callers must handle a null result.
		String params = null;

		String seccode = "";
		if (session != null && session.length() > 0) {
			PrepareHttpData prepareData = new PrepareHttpData();

			long time = System.currentTimeMillis() / 1000;

			// When checkSession rejects the session, seccode stays empty, but the request is still
			// built and signed with seccode= blank.
			if (prepareData.checkSession(session)) {
				seccode = prepareData.generateBindPhoneDatas(session, userid, phoneNum);
				// The seccode is lower-cased with the default locale before it is signed.
				seccode = seccode.toLowerCase(Locale.getDefault());
			}
			params = "" + "app_id=" + QualelioLogin.getInstance().getQualelio_appId() + "&phone=" + phoneNum + "&seccode="
					+ seccode + "&service=" + "2008" + "&session=" + session + "&time=" + time
					+ "&uid=" + userid;
			String sign = Util.MD5(params + "&key=" + SIGN_KEY);
			params = params + "&sign_type=MD5&sign=" + sign;
			QualelioLog.getQualelioLog().logd("VisitorBindPhoneDialog generateNoCodeBindParams params---" + params);
		}

		return params;
	}

	public static String generateValidPwdPhoneCode(String phone, String sid, String sesscode) {
		long time = System.currentTimeMillis() / 1000;
		// Same fields as the phone-code request, plus the sid and sesscode the user got back.
		String temp = "" + "app_id=" + QualelioLogin.getInstance().getQualelio_appId() + "&phone=" + phone + "&service="
				+ "2014" + "&sesscode=" + sesscode + "&sid=" + sid + "&time=" + time;

		String sign = Util.MD5(temp + "&key=" + SIGN_KEY);
		String params = temp + "&sign_type=MD5&sign=" + sign;

		QualelioLog.getQualelioLog().logd("QualelioHttpParams generateValidPwdPhoneCode params---" + params);
		return params;
	}

	/**
	 * 更换密码
	 */
	public static String generateChangePwdParams(String phone, String newPwd) {

		long time = System.currentTimeMillis() / 1000;
		// The new password is sent as given under newpwd, with only the phone to identify the
		// account.
		String temp = "" + "app_id=" + QualelioLogin.getInstance().getQualelio_appId() + "&newpwd=" + newPwd + "&phone="
				+ phone + "&service=" + "2015" + "&time=" + time;
		String sign = Util.MD5(temp + "&key=" + SIGN_KEY);
		String params = temp + "&sign_type=MD5&sign=" + sign;

		QualelioLog.getQualelioLog().logd("QualelioHttpParams generateChangePwdParams phone---" + phone);
		return params;
	}
}
