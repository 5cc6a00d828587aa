/*
 * Validates an account name and password, sends a signed login query on a background task, and
 * maps the server's status_code to LoginResponse callbacks. There are two paths. A manual login
 * trims and lowercases the name, checks the input, and hashes the password twice with MD5. A
 * remembered-record login skips the error checks, waits two seconds behind a loading dialog, and
 * sends the password as given. Both tasks build their query with getLoginParams, which reads the
 * udidType and userid that fiedsValid sets. Both save a login record on success. doLogin must run
 * on the UI thread, since AsyncTask.execute and the dialogs require it.
 */
package com.qualelio.pwdlogin.service;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.qualelio.android.stat.QualelioLog;
import com.qualelio.pwdlogin.common.Util;
import com.qualelio.pwdlogin.data.LoginRecordsData;
import com.qualelio.pwdlogin.view.LoadingDialog;

import java.util.Locale;
import java.util.regex.Pattern;

public class LoginManager {
	private String userName;
	private String pwd;
	private String isRemember;
	private LoginResponse loginResponse;
	private Activity mContext;
	private ProgressDialog mProgressDialog;
	private LoadingDialog loadingDialog;
	
	private LoginRecordsData loginRecordsData;
	//{0-邮箱，5-（6-36位英文数字下划线组成），7-手机号，255-Tm_UID}
    private int udidType;
    /**
     * Set only for names of 5 to 10 digits and sent as uid. Otherwise it keeps its earlier value,
     * starting at "".
     */
    private String userid="";
    
    /**
     * Also decides whether getLoginParams hashes the password or sends it unchanged.
     */
    private boolean isRecord;	//是否是记住中来的登录
    
    private AutoLoginASynTask mAutoLoginASynTask;
    
	public LoginManager(Activity context) {
		mContext = context;
		loginRecordsData = new LoginRecordsData(mContext);
	}
	
	public void doLogin(String userName, String pwd, String isRemember,
			boolean isRecord, LoginResponse loginResponse) {
		this.loginResponse = loginResponse;
		this.isRemember = isRemember;
		this.isRecord = isRecord;
		// Runs before the branch, so udidType and userid are set for record logins as well, even
		// though those logins ignore errorCode.
		int errorCode = fiedsValid(userName, pwd);
		if (isRecord) {
			this.userName = userName;
			this.pwd = pwd;
			mAutoLoginASynTask = new AutoLoginASynTask();
			// On the record path the name and password are used untrimmed and keep their case.
			mAutoLoginASynTask.execute(this.userName, this.pwd);
		} else {
			switch (errorCode) {
			case 3001:
				loginResponse.loginFail(3001, "请输入帐号");
				break;
			case 3005:
				loginResponse.loginFail(3005, "帐号不存在");
				break;
			case 4001:
				loginResponse.loginFail(4001, "请输入密码");
				break;
			case 4006:
				loginResponse.loginFail(4006, "密码不正确");
				break;
			case 0:
				this.userName = userName.trim().toLowerCase(Locale.ENGLISH);
				this.pwd = pwd.trim();
				new LoginASynTask().execute(this.userName, this.pwd);
				break;

			default:
				break;
			}
		}
	}
	
	/**
	 * Classifies the trimmed name in a fixed order: 5 to 10 digits gives type 255 and sets userid,
	 * exactly 11 digits gives 7, a name containing "@" with length 5 to 64 gives 0, and 6 to 36
	 * letters, digits or underscores gives 5. Example: "123456" matches the first pattern and gets
	 * 255, not 5. An empty name returns 3001. A name matching no pattern returns 4001 if the
	 * password is empty and 3005 otherwise. A classified name returns 4001 only for an empty
	 * password.
	 */
	private int fiedsValid(String username, String pwd) {
		int errorCode = 0;
		if (username != null && !"".equals(username)) {
			username = username.trim();
		}
		if (pwd != null && !"".equals(pwd)) {
			pwd = pwd.trim();
		}
		int userName_len = username.length();
		if ((username == null || "".equals(username))) {
			errorCode = 3001;
            return errorCode;
		} else if (Pattern.matches("[0-9]{5,10}", username)) {
            udidType = 255;
            userid = username;
        } else if (Pattern.matches("[0-9]{11}", username)) {
            udidType = 7;
        } else if (username.contains("@") && userName_len <= 64 && userName_len >= 5) {
            udidType = 0;
        } else if (Pattern.matches("[a-zA-Z0-9_]{6,36}", username)) {
            udidType = 5;
        } else if ((pwd == null || "".equals(pwd))) {
			errorCode = 4001;
			return errorCode;
		} else {
            errorCode = 3005;
            return errorCode;
        }
		if (pwd == null || "".equals(pwd)) {
			errorCode = 4001;
		}
		return errorCode;
	}
	
	public String getLoginParams(String username, String pwd){
		// Unix time in seconds, as sent in the time field.
		long currentTime = System.currentTimeMillis()/1000;
		String pwd_md5 = pwd;
		if (!isRecord) {
			// LoginASynTask stores MD5(MD5(pwd)) in the record, so a record login that passes that
			// stored value sends the same passwd as a manual login.
			pwd_md5 = Util.MD5(Util.MD5(pwd));
		}
		String anti_robot_udid = QualelioLogin.getInstance().getTm_imei();		//本机imei号码
		String openudid = "";
		// The keys are in alphabetical order, and the signature covers this exact string. Changing
		// any value or the order changes the sign.
		String temp = "anti_robot_udid=" + anti_robot_udid + "&anti_robot_udid_type=3&app_id=" 
					+ QualelioLogin.getInstance().getQualelio_appId() + "&game_version=" 
					+ QualelioLogin.getInstance().getGame_version() + "&openudid=" + openudid + "&passwd=" 
					+ pwd_md5 + "&sdk_version=105" + "&service=2002" +
					"&time=" + currentTime + "&token=" + QualelioLogin.getInstance().getQualelio_Token() + "&udid=" + username + "&udid_type=" 
					+ udidType + "&uid=" + userid ;
		// The signature is MD5 of the query plus "&key=" and the key. The key itself is not sent;
		// only sign_type and sign are appended.
		String sign = Util.MD5(temp + "&key=" + "YOUR_SIGN_KEY");
		String params = temp + "&sign_type=MD5&sign=" + sign;
		QualelioLog.getQualelioLog().logd("LoginManager getLoginParams udid---"+username);
		return params;
	}
	
	private class LoginASynTask extends AsyncTask<String, Object, String>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Created on the UI thread and kept in a field, so that onPostExecute can dismiss it.
			mProgressDialog = new ProgressDialog(mContext);
			mProgressDialog.setMessage("加载中...");
			mProgressDialog.show();
		}
		
		@Override
		protected String doInBackground(String... params) {
			// Any exception is swallowed and leaves "", which onPostExecute reports as 1001.
			String json = "";
			try {
				QualelioLog.getQualelioLog().logd("LoginManager LoginASynTask username---"+params[0]);
				if (QualelioLogin.getInstance().isDebugMode()) {
					json = Util.httpGet("https://203.0.113.10/debug/account_service.php", getLoginParams(params[0], params[1]));
				} else {
					json = Util.httpGet("https://account.example/account_service.php", getLoginParams(params[0], params[1]));
				}
			} catch (Exception e) {
				
			}
			return json;
		}
		
		@Override
		protected void onPostExecute(String result) {
			QualelioLog.getQualelioLog().logd("LoginManager LoginASynTask result---"+result);
			mProgressDialog.dismiss();
			if ("".equals(result)) {
				loginResponse.loginFail(1001, "网络不给力，请再试一次");
			} else {
				String status_code = Util.doJson(result, "status_code");
				if ("0".equals(status_code)) {
					// pwd here is the trimmed plain password. The record stores its double MD5,
					// the same value that getLoginParams sent.
					String pwdMD5 = Util.MD5(pwd);
					String pwd_md5 = Util.MD5(pwdMD5);
					QualelioLogin.getInstance().setmIsRemember(isRemember);
					
					loginRecordsData.addLoginRecord(userName, pwd_md5, isRemember, "-1");
					String userid = Util.doJson(result, "userId");
					String session = Util.doJson(result, "session");
					String age = Util.doJson(result, "age");
					String isAuth = Util.doJson(result, "isAuth");
					
					loginResponse.loginSuc(userName, userid, session, age, isAuth);
				} else if ("1103".equals(status_code)) {		//密码错误
					loginResponse.loginFail(4006, "密码不正确");
				} else if ("1105".equals(status_code)) {		//帐号不存在
					loginResponse.loginFail(3005, "帐号不存在");
				} else if ("50001".equals(status_code)) {		//token失效
					loginResponse.loginFail(50001, "token失效");
				} else {
					loginResponse.loginFail(2001, "系统错误");
				}
			}
		}
	}
	
	public class AutoLoginASynTask extends AsyncTask<String, Object, String>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadingDialog = new LoadingDialog(mContext, userName);
			loadingDialog.show();
		}
		
		@Override
		protected String doInBackground(String... params) {
			String json = "";
			try {
				//先休眠2秒再发起请求
				try {
					// A fixed 2000 ms wait before the request. If the thread is interrupted, the
					// wait ends early and the request still goes out.
					Thread.sleep(2000);	
				} catch (InterruptedException e) {
				}
				
				QualelioLog.getQualelioLog().logd("LoginManager AutoLoginASynTask username---"+params[0]);
				if (QualelioLogin.getInstance().isDebugMode()) {
					json = Util.httpGet("https://203.0.113.10/debug/account_service.php", getLoginParams(params[0], params[1]));
				} else {
					json = Util.httpGet("https://account.example/account_service.php", getLoginParams(params[0], params[1]));
				}
			} catch (Exception e) {
				
			}
			return json;
		}
		
		@Override
		protected void onPostExecute(String result) {
			QualelioLog.getQualelioLog().logd("LoginManager AutoLoginASynTask result---"+result);
			loadingDialog.dismiss();
			if ("".equals(result)) {
				loginResponse.loginFail(1001, "网络不给力，请再试一次");
			} else {
				String status_code = Util.doJson(result, "status_code");
				if ("0".equals(status_code)) {
					String userid = Util.doJson(result, "userId");
					String session = Util.doJson(result, "session");
					QualelioLogin.getInstance().setmIsRemember(isRemember);
					
					// pwd is stored as it was received, without hashing, so the record keeps the
					// same value it was loaded from.
					loginRecordsData.addLoginRecord(userName, pwd, isRemember, "-1");
					
					String age = Util.doJson(result, "age");
					String isAuth = Util.doJson(result, "isAuth");
					loginResponse.loginSuc(userName, userid, session, age, isAuth);
				} else if ("1103".equals(status_code)) {		//密码错误
					loginResponse.loginFail(4006, "密码不正确");
				} else if ("1105".equals(status_code)) {		//帐号不存在
					loginResponse.loginFail(3005, "帐号不存在");
				} else if ("50001".equals(status_code)) {		//token失效
					loginResponse.loginFail(50001, "token失效");
				} else {
					loginResponse.loginFail(2001, "系统错误");
				}
			}
		}
	}
	
	/**
	 * Null until doLogin runs with isRecord true; manual logins do not replace it.
	 */
	public AutoLoginASynTask getmAutoLoginASynTask() {
		return mAutoLoginASynTask;
	}
}
