/*
 * Checks a password, then sends a signed registration query on a background task, with the phone
 * number as udid. The outcome is reported through RegResponse. The password is trimmed before the
 * check. Only when the check passes are the number and trimmed password kept in public fields,
 * which onPostExecute later passes to regSuc. The phone number itself is not checked here.
 */
package com.qualelio.pwdlogin.service;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.qualelio.android.stat.QualelioLog;
import com.qualelio.pwdlogin.common.Util;

import java.util.regex.Pattern;

public class PhoneRegNovcManager {
	public String mPhoneNumber;
	public String mPwd;
	
	private RegResponse regResponse;
	private ProgressDialog mProgressDialog;
	private Context mContext;
	
	public PhoneRegNovcManager(Context mContext){
		this.mContext = mContext;
	}
	
	public void doRegNovc(String phoneNumber, String pwd, RegResponse regResponse){
		this.regResponse = regResponse;
		// Trims before validation, so surrounding spaces do not count toward the 6 to 36 length.
		if (pwd != null && !"".equals(pwd)) {
			pwd = pwd.trim();
		}
		
		int errorCode = fieldsValid(pwd);
		switch (errorCode) {
		case 4001:
			regResponse.regFail(4001, "请输入密码");
			break;
		case 4003:
			regResponse.regFail(4003, "密码含有非法字符");
			break;
		case 4002:
			regResponse.regFail(4002, "密码长度为6-36个字符");
			break;
		case 0:
			mPhoneNumber = phoneNumber;
			mPwd = pwd;
			new PhoneRegNovcAsyncTask().execute(phoneNumber, pwd);
			break;

		default:
			break;
		}
	}
	
	/**
	 * The checks run in order: empty gives 4001, length outside 6 to 36 gives 4002, and any
	 * character other than a letter, digit or underscore gives 4003. Example: "abc" gives 4002,
	 * "abc-def" gives 4003, and "abc_123" gives 0.
	 */
	private int fieldsValid(String pwd) {
		int errorCode = 0;
		if ((pwd == null || "".equals(pwd))) {
			errorCode = 4001;
			return errorCode;
		} else if (pwd.length() < 6 || pwd.length() > 36) {
			errorCode = 4002;
			return errorCode;
		} else {
			if (!Pattern.matches("[a-zA-Z0-9_]*", pwd)) {
				errorCode = 4003;
				return errorCode;
			}
		}
		return errorCode;
	}
	
	public String getRegParams(String username, String pwd){
		// Hashed once with MD5, unlike the double hash that LoginManager sends.
		String pwd_md5 = Util.MD5(pwd);
		long currentTime = System.currentTimeMillis()/1000;
		// The string starts with "&", and the signature is computed over it as written. The keys
		// are alphabetical, seccode and seccode_type are empty, and udid_type is fixed at 5.
		String temp = "&anti_robot_udid=" + QualelioLogin.getInstance().getTm_imei() + "&anti_robot_udid_type=3&app_id=" 
					+ QualelioLogin.getInstance().getQualelio_appId() + "&game_version=" 
					+ QualelioLogin.getInstance().getGame_version() + "&passwd=" 
					+ pwd_md5 + "&sdk_version=105" + "&seccode=&seccode_type=&service=2003" +
					"&time=" + currentTime + "&token=" 
					+ QualelioLogin.getInstance().getQualelio_Token() + "&udid=" + username + "&udid_type=5" ;
		// Same signing scheme as the login query: MD5 of the query plus "&key=" and the key. Only
		// sign_type and sign are sent.
		String sign = Util.MD5(temp + "&key=" + "YOUR_SIGN_KEY");
		String params = temp + "&sign_type=MD5&sign=" + sign;
		QualelioLog.getQualelioLog().logd("PhoneRegNovcManager udid---"+username);
		return params;
	}
	
	private class PhoneRegNovcAsyncTask extends AsyncTask<String, Object, String>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog = new ProgressDialog(mContext);
			mProgressDialog.setMessage("加载中...");
			mProgressDialog.show();
		}
		
		@Override
		protected String doInBackground(String... params) {
			// Any exception is swallowed and leaves "", which onPostExecute reports as 1001.
			String json = "";
			try {
				if (QualelioLogin.getInstance().isDebugMode()) {
					json = Util.httpGet("https://203.0.113.10/debug/account_service.php", getRegParams(params[0], params[1]));
				} else {
					json = Util.httpGet("https://account.example/account_service.php", getRegParams(params[0], params[1]));
				}
			} catch (Exception e) {
				
			}
			return json;
		}
		
		@Override
		protected void onPostExecute(String result) {
			QualelioLog.getQualelioLog().logd("phoneRegNoVC result---"+result);
			mProgressDialog.dismiss();
			if ("".equals(result)) {
				regResponse.regFail(1001, "网络不给力，请再试一次");
			} else {
				String status_code = Util.doJson(result, "status_code");
				// Only "0" counts as success; every other status becomes 2001.
				if ("0".equals(status_code)) {
					// These fields hold the values from the latest doRegNovc, so a second call
					// before this task finishes overwrites them.
					regResponse.regSuc(mPhoneNumber, mPwd);
				} else {
					regResponse.regFail(2001, "系统错误");
				}
			}
		}
	}
}
