/*
 * Static helpers behind the login screens. The three pars methods read `status_code` from a server
 * reply string via `Util.doJson`. On success they save a login record, show a name toast and fill
 * the shared `QualelioLogin` instance with user name, id and session. They then report a JSON
 * result to that instance's login response listener; status 50001 triggers a token refresh or a
 * failure report. The remaining methods check account names, phone numbers and passwords, showing
 * a toast with the first problem found, and choose a dialog theme by SDK level.
 */
package com.qualelio.pwdlogin.service;

import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.qualelio.android.intf.JSONHelper;
import com.qualelio.android.sdk.api.QualelioAPI;
import com.qualelio.android.sdk.api.QualelioApiParams;
import com.qualelio.pwdlogin.common.Util;
import com.qualelio.pwdlogin.data.LoginRecordsData;
import com.qualelio.pwdlogin.view.MainLoginDialog;

import java.util.Hashtable;
import java.util.regex.Pattern;

import org.json.JSONException;

public class QualelioAccountTool {

	/**
	 * The private constructor keeps the class from being instantiated, so every member is used
	 * statically.
	 */
	private QualelioAccountTool() {

	}

	/**
	 * 解析登陆返回结果
	 * @param layoutInflater
	 * @param context 上下文
	 * @param userName 登陆账户
	 * @param pwd 密码
	 * @param content 返回的内容
	 * @param isRemember 类型
	 * @param account
	 * @return 是否解析成功
	 */
	public static boolean parsLoginResult(LayoutInflater layoutInflater, Context context, String userName, String pwd, String content, String isRemember, QualelioAccountInit account) {
		// Stays false unless the success branch finishes, or a visitor login hits status 50001, so
		// callers treat false as "show the login UI again".
		boolean isSuc = false; // 登陆状态
		// An empty reply means the request got no answer, so the user sees a network message and
		// the method returns false.
		if ("".equals(content)) {
			Toast.makeText(context, "网络不给力，请再试一次", Toast.LENGTH_SHORT).show();
		} else {
			// 获取码
			String status_code = Util.doJson(content, "status_code");
			System.out.println("status_code: " + status_code);
			// Comparing with the literal first keeps a null status code out of this branch.
			if ("0".equals(status_code)) {
				String userid = Util.doJson(content, "userId");
				String session = Util.doJson(content, "session");

				// With no typed name, the server's user id is used as the name to store, display
				// and report.
				if (userName == null || userName.length() <= 0) {
					userName = userid;
				}

				LoginRecordsData loginRecordsData = new LoginRecordsData(context);
				// The login key "-1" is what `parsOnceLoginResult` also stores when the server
				// gives no usable key.
				loginRecordsData.addLoginRecord(userName, pwd, isRemember, "-1");

				// The toast comes before the singleton is updated; `showLoginSuccessDialog` does
				// nothing if `layoutInflater` is null.
				showLoginSuccessDialog(layoutInflater, context, userName);
				QualelioLogin.getInstance().setmIsRemember(isRemember);
				QualelioLogin.getInstance().setUserName(userName);
				QualelioLogin.getInstance().setUserId(userid);
				QualelioLogin.getInstance().setSession(session);

				// `Hashtable` rejects null values, so each field read from the reply must be
				// non-null to be put here.
				Hashtable<String, String> table = new Hashtable<String, String>();
				table.put("userId", userid);
				table.put("userName", userName);
				table.put("session", session);

				String age = Util.doJson(content, "age");
				String isAuth = Util.doJson(content, "isAuth");

				table.put("age", age);
				table.put("isAuth", isAuth);
				try {
					String temp_result = JSONHelper.toJSON(table).toString();
					// Age "0" hands the same login response to `dobindRealUserInfo` instead of
					// calling `onSuccess` directly, so that step owns the final report to the
					// listener.
					if(age.equals("0")){
						//未实名验证
			    		QualelioAPI.getQualelioAPI().dobindRealUserInfo(userid, QualelioLogin.getInstance().getmLoginResponse());
					}else{
						//通知登陆状态
						QualelioLogin.getInstance().getmLoginResponse().onSuccess(QualelioApiParams.TM_SDK_SUCCESS, temp_result);
					}
					// True in both branches, including when real-name binding is still pending.
					isSuc = true;
				} catch (JSONException e) {
					// A serialisation failure is reported as `TM_SDK_SYS_ERROR` with an empty
					// message, and the method returns false.
					e.printStackTrace();
					QualelioLogin.getInstance().getmLoginResponse().onFailure(QualelioApiParams.TM_SDK_SYS_ERROR, "");
				}

			} else if (status_code.equals("50001")) {
				System.out.println("-----------> token 失效： " + status_code);
				// The callback is registered before `refreshQualelioToken` starts, so a retry of
				// `visitorLogin` can run once the refresh calls back.
				if (isRemember.equals("visitor")) {
					account.setOnAccountInitCallback(new QualelioAccountInit.AccountInitCallback() {

						@Override
						public void callback() {
							MainLoginDialog.instance.visitorLogin();
						}
					});
					account.refreshQualelioToken(QualelioLogin.getInstance().getQualelio_appId(), QualelioLogin.getInstance().getQualelio_appKey());
				}

				// 只有游客登录会刷新token后重试；其它登录返回失败，由调用方重新显示登录界面
				isSuc = isRemember.equals("visitor");
			} else {
				// Unknown codes keep this default. Code 1103 means a wrong password, 1105 a
				// missing account and 1010 too many attempts.
				String errorMsg = "系统错误！";
				if (status_code.equals("1103")) {
					errorMsg = "密码不正确";
				} else if (status_code.equals("1105")) {
					errorMsg = "帐号不存在";
				} else if (status_code.equals("1010")) {
					errorMsg = "尝试次数过多，请稍后重试！";
				}

				// Failure codes only show a toast here and return false; the login listener is not
				// told.
				Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
			}
		}
		return isSuc;
	}

	/**
	 * 解析自动登陆返回结果
	 * @param layoutInflater
	 * @param context
	 * @param userName
	 * @param pwd
	 * @param content
	 * @param isRemember
	 * @param account
	 * @return
	 */
	public static boolean parsAutoLoginResult(LayoutInflater layoutInflater, Context context, String userName, String pwd, String content, String isRemember, String loginKey, QualelioAccountInit account) {
		// Works like `parsLoginResult`, except that the record keeps the caller's `loginKey` and
		// status 50001 is handled for every login type.
		boolean isSuc = false; // 登陆状态
		if ("".equals(content)) {
			Toast.makeText(context, "网络不给力，请再试一次", Toast.LENGTH_SHORT).show();
		} else {
			// 获取码
			String status_code = Util.doJson(content, "status_code");
			if ("0".equals(status_code)) {
				String userid = Util.doJson(content, "userId");
				String session = Util.doJson(content, "session");

				if (userName == null || userName.length() <= 0) {
					userName = userid;
				}
				
				LoginRecordsData loginRecordsData = new LoginRecordsData(context);
				// Storing the passed key, not "-1", keeps the record usable for the next automatic
				// login.
				loginRecordsData.addLoginRecord(userName, pwd, isRemember, loginKey);

				showLoginSuccessDialog(layoutInflater, context, userName);
				QualelioLogin.getInstance().setmIsRemember(isRemember);
				QualelioLogin.getInstance().setUserName(userName);
				QualelioLogin.getInstance().setUserId(userid);
				QualelioLogin.getInstance().setSession(session);

				Hashtable<String, String> table = new Hashtable<String, String>();
				table.put("userId", userid);
				table.put("userName", userName);
				table.put("session", session);
				
				String age = Util.doJson(content, "age");
				String isAuth = Util.doJson(content, "isAuth");

				table.put("age", age);
				table.put("isAuth", isAuth); 
				
				try {
					String temp_result = JSONHelper.toJSON(table).toString();
					if(age.equals("0")){
						//未实名验证
			    		QualelioAPI.getQualelioAPI().dobindRealUserInfo(userid, QualelioLogin.getInstance().getmLoginResponse());
					}else{
						//通知登陆状态
						QualelioLogin.getInstance().getmLoginResponse().onSuccess(QualelioApiParams.TM_SDK_SUCCESS, temp_result);
					}
					isSuc = true;
				} catch (JSONException e) {
					e.printStackTrace();
					QualelioLogin.getInstance().getmLoginResponse().onFailure(QualelioApiParams.TM_SDK_SYS_ERROR, "");
				}
			} else if (status_code.equals("50001")) {
				// Whatever `isRemember` is, the token is refreshed and `onAutoLoginNoView` retries
				// the automatic login afterwards.
				account.setOnAccountInitCallback(new QualelioAccountInit.AccountInitCallback() {

					@Override
					public void callback() {
						QualelioLogin.getInstance().onAutoLoginNoView();
					}
				});
				account.refreshQualelioToken(QualelioLogin.getInstance().getQualelio_appId(), QualelioLogin.getInstance().getQualelio_appKey());
				// Returns true because the retry is already under way, so callers should not show
				// a login screen.
				isSuc = true;
			} else {
				String errorMsg = "系统错误！";
				if (status_code.equals("1103")) {
					errorMsg = "密码不正确";
				} else if (status_code.equals("1105")) {
					errorMsg = "帐号不存在";
				} else if (status_code.equals("1010")) {
					errorMsg = "尝试次数过多，请稍后重试！";
				}

				Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
			}
		}
		return isSuc;
	}

	/**
	 * 一次性登陆
	 * @param layoutInflater
	 * @param context
	 * @param userName
	 * @param pwd
	 * @param content
	 * @param isRemember
	 * @return
	 */
	public static boolean parsOnceLoginResult(LayoutInflater layoutInflater, Context context, String userName, String pwd, String content, String isRemember) {
		// Unlike the other parsers, the listener gets only userId, userName and session, and no
		// real-name step can intervene.
		boolean isSuc = false;
		if ("".equals(content)) {
			Toast.makeText(context, "网络不给力，请再试一次", Toast.LENGTH_SHORT).show();
		} else {
			// 获取码
			String status_code = Util.doJson(content, "status_code");
			if ("0".equals(status_code)) {
				String userid = Util.doJson(content, "userId");
				String session = Util.doJson(content, "session");
				String flag = Util.doJson(content, "flag");
				String loginkey = Util.doJson(content, "loginkey");

				if (userName == null || userName.length() <= 0) {
					userName = userid;
				}
				// 需要传入自动登陆相关参数
				String pwdMd5too = Util.MD5(pwd);
				
				LoginRecordsData loginRecordsData = new LoginRecordsData(context);
				// Only flag "0" keeps the server's `loginkey`; any other flag stores "-1".
				if("0".equals(flag)){
					loginRecordsData.addLoginRecord(userName, pwdMd5too, isRemember, loginkey);
				}else{
					loginRecordsData.addLoginRecord(userName, pwdMd5too, isRemember, "-1");
				}
				

				showLoginSuccessDialog(layoutInflater, context, userName);
				QualelioLogin.getInstance().setmIsRemember(isRemember);
				QualelioLogin.getInstance().setUserName(userName);
				QualelioLogin.getInstance().setUserId(userid);
				QualelioLogin.getInstance().setSession(session);

				Hashtable<String, String> table = new Hashtable<String, String>();
				table.put("userId", userid);
				table.put("userName", userName);
				table.put("session", session);
				try {
					String temp_result = JSONHelper.toJSON(table).toString();
					QualelioLogin.getInstance().getmLoginResponse().onSuccess(QualelioApiParams.TM_SDK_SUCCESS, temp_result);
					isSuc = true;
				} catch (JSONException e) {
					e.printStackTrace();
					QualelioLogin.getInstance().getmLoginResponse().onFailure(QualelioApiParams.TM_SDK_SYS_ERROR, "");
				}
			} else if (status_code.equals("50001")) {
				// An expired token is not retried here. The listener gets `TM_SDK_FAILED`, no
				// toast is shown and the method returns false.
				QualelioLogin.getInstance().getmLoginResponse().onFailure(QualelioApiParams.TM_SDK_FAILED, "token失效");
			} else {
				// The default suggests another login method instead of the system-error text the
				// other parsers use.
				String errorMsg = "网络不给力，请尝试其他登陆方式！";;
				if (status_code.equals("1103")) {
					errorMsg = "密码不正确";
				} else if (status_code.equals("1105")) {
					errorMsg = "帐号不存在";
				} else if (status_code.equals("1010")) {
					errorMsg = "尝试次数过多，请稍后重试！";
				}

				Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
			}
		}
		return isSuc;
	}

	/** 验证输入的帐号-密码是否合法 */
	public static int fiedsValid(Context context, String userName, String pwd) {
		String errorMsg = "系统错误";
		// -1 means invalid; the other values are account kinds set by the checks below.
		int udidType = -1;

		// 去首尾空字符
		if (userName != null && !"".equals(userName)) {
			// Trimming comes first so that the length and patterns below ignore leading and
			// trailing spaces.
			userName = userName.trim();
		}
		if (pwd != null && !"".equals(pwd)) {
			pwd = pwd.trim();
		}

		int userNameLen = userName == null ? 0 : userName.length();

		// 如果有用户名 输入
		if (userName != null && !"".equals(userName)) {
			if (Pattern.matches("[0-9]{5,10}", userName)) { //米米号
				udidType = 255;
			} else if (Pattern.matches("[0-9]{11}", userName)){ //手机号
				udidType = 7;
			} else if (userName.contains("@") && userNameLen <= 64 && userNameLen >= 5) {
				udidType = 0;
			} else if (Pattern.matches("[a-zA-Z0-9_]{6,36}", userName)) {
				udidType = 5;
			} else {
				// 根据是否输入密码给出提示
				if (pwd == null || "".equals(pwd)) {
					errorMsg = "请输入密码";
				} else {
					errorMsg = "帐号不存在";
				}
			}

		} else {
			errorMsg = "请输入帐号";
		}

		// A toast is shown only on failure; the caller gets the kind code either way.
		if (udidType == -1) {
			Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
		}
		return udidType;
	}

	public static void showLoginSuccessDialog(LayoutInflater layoutInflater, Context context, String userName) {
		if (layoutInflater != null) {
			// The layout and the text view are found by name through `Util.getResId`. The toast
			// stretches horizontally and stays up for `LENGTH_LONG`.
			View loginSucView = layoutInflater.inflate(Util.getResId(context, "qualelio_account_login_suc", "layout"), null);
			TextView userNameTextView = (TextView) loginSucView.findViewById(Util.getResId(context, "qualelio_userNameTextView", "id"));
			userNameTextView.setText(userName);

			Toast toast = new Toast(context);
			toast.setView(loginSucView);
			toast.setGravity(Gravity.FILL_HORIZONTAL, 0, 0);
			toast.setDuration(Toast.LENGTH_LONG);
			toast.show();
		}
	}

	/** 检查手机号码格式是否正确 */
	public static String checkPhoneNum(String phoneNumber) {
		// Returns the bare 11-digit number, or null when the input can't be one.
		String tmpPhoneNumber = phoneNumber;
		if (tmpPhoneNumber == null) {
			tmpPhoneNumber = null;
		} else {
			// Only a 14-character value with "+86" loses that prefix. For example,
			// "+8613800000000" becomes "13800000000", while a value with spaces is left as it is
			// and fails below.
			if (tmpPhoneNumber.length() == 14 && tmpPhoneNumber.startsWith("+86")) {
				tmpPhoneNumber = tmpPhoneNumber.substring(3, tmpPhoneNumber.length());
			}

			if (tmpPhoneNumber.length() != 11) {
				tmpPhoneNumber = null;
			} else if (!tmpPhoneNumber.startsWith("1")) {
				tmpPhoneNumber = null;
			} else if (!Pattern.matches("[0-9]*", tmpPhoneNumber)) {
				tmpPhoneNumber = null;
			}
		}
		return tmpPhoneNumber;
	}

	/** 检查用户名格式是否正确 */
	public static int checkUdidType(String udid) {
		int udidType = -1;
		if (udid != null && udid.length() > 0) {
			String userName = udid.trim();
			int userNameLen = userName.length();
			if (Pattern.matches("[0-9]{5,10}", userName)) { //米米号
				udidType = 255;
			} else if (Pattern.matches("[0-9]{11}", userName)) { //手机号
				udidType = 7;
			} else if (userName.contains("@") && userNameLen <= 64 && userNameLen >= 5) {
				udidType = 0;
			} else if (Pattern.matches("[a-zA-Z0-9_]{6,36}", userName)) {
				udidType = 5;
			}
		}
		return udidType;
	}

	/**
	 * 旧密码和新密码都必填的验证
	 */
	public static boolean checkPwdValid(Context context, String newPwd, String oldPwd) {
		// An empty `errorMsg` marks success, so each failing check must set a non-empty message.
		boolean isValid = true;
		String errorMsg = "";

		// 去空格
		if (oldPwd != null && !"".equals(oldPwd)) {
			oldPwd = oldPwd.trim();
		}

		if (newPwd != null && !"".equals(newPwd)) {
			newPwd = newPwd.trim();
		}

		// 效验输入框密码长度
		if (oldPwd != null && !"".equals(oldPwd)) {
			// The old password is checked only for length, 6 to 36 characters. The new one must
			// also use only letters, digits and underscores.
			if (oldPwd.length() < 6 || oldPwd.length() > 36) {
				errorMsg = "密码不正确";
			} else if (newPwd != null && !"".equals(newPwd)) {
				if (newPwd.length() < 6 || newPwd.length() > 36) {
					errorMsg = "密码长度为6-36个字符";
				} else if (!Pattern.matches("[a-zA-Z0-9_]*", newPwd)) {
					errorMsg = "密码含有非法字符";
				}
			} else {
				// Checks run in order, so only the first problem found is shown.
				errorMsg = "请输入新密码";
			}
		} else {
			errorMsg = "请输入密码";
		}

		if (!"".equals(errorMsg)) {
			Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
			isValid = false;
		}

		return isValid;
	}

	/**
	 * 判断新密码的验证
	 */
	public static boolean checkPwdValid(Context context, String newPwd) {
		// The same rules as the two-password variant, applied to the new password alone.
		boolean isValid = true;
		String errorMsg = "";

		if (newPwd != null && !"".equals(newPwd)) {
			newPwd = newPwd.trim();
		}

		if (newPwd != null && !"".equals(newPwd)) {
			if (newPwd.length() < 6 || newPwd.length() > 36) {
				errorMsg = "密码长度为6-36个字符";
			} else if (!Pattern.matches("[a-zA-Z0-9_]*", newPwd)) {
				errorMsg = "密码含有非法字符";
			}
		} else {
			errorMsg = "请输入新密码";
		}

		if (!"".equals(errorMsg)) {
			Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
			isValid = false;
		}

		return isValid;
	}

	/**
	 * 判断新账号的验证
	 */
	public static boolean checkUserNameValid(Context context, String userName) {
		boolean isValid = false;
		String errorMsg = null;

		// Unlike `fiedsValid`, the name is not trimmed, so " abc123" fails the patterns.
		if (userName != null && userName.length() > 0) {
			if (Pattern.matches("[0-9]{5,10}", userName)) { //米米号
				isValid = true;
			} else if (Pattern.matches("[0-9]{11}", userName)) { //手机号
				isValid = true;
			} else if (userName.contains("@") && userName.length() <= 64 && userName.length() >= 5) {
				isValid = true;
			} else if (Pattern.matches("[a-zA-Z0-9_]{6,36}", userName)) {
				isValid = true;
			} else {
				errorMsg = "帐号不存在";
			}
		} else {
			errorMsg = "请输入帐号";
		}

		// A null context gives a silent check that only returns the result.
		if (context != null && errorMsg != null) {
			Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
		}

		return isValid;
	}

	/**
	 * 根据android系统版本获取dialog theme
	 * @param context
	 */
	public static int getDialogThemeByAndroidVersion(Context context) {
		int theme = Util.getResId(context, "qualelio_account_dialog_theme", "style");
		// From API level 16 (JELLY_BEAN) up, the unfull theme replaces the account dialog theme.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			theme = Util.getResId(context, "qualelio_unfull_dialog_theme", "style");
		}
		return theme;
	}
}
