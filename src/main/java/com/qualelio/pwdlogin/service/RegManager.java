/*
 * Validates registration input, then sends a signed registration request and reports the result
 * through a RegResponse callback. doReg runs fieldsValid, which checks the fields in a fixed order
 * and returns the first failing code. A non-zero code goes straight to regFail with a message.
 * Zero stores the normalized fields and starts RegAsyncTask. The task shows a progress dialog,
 * sends the query from getRegParams to a debug or production endpoint chosen by QualelioLogin, and
 * maps the server's status_code to regSuc or to regFail.
 */
package com.qualelio.pwdlogin.service;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.qualelio.android.stat.QualelioLog;
import com.qualelio.android.tool.IdcardValidator;
import com.qualelio.pwdlogin.common.Util;

import java.util.Locale;
import java.util.regex.Pattern;

public class RegManager {

	private Context mContext;
	private ProgressDialog mProgressDialog = null;
	/**
	 * Held in fields so that onPostExecute, which runs later on the main thread, can reach the
	 * callback and the normalized name and password it passes to regSuc.
	 */
	private RegResponse regResponse;
	private String userName;
	private String pwd;
	private String realName;
	private String realNameId;

	public RegManager(Context mContext) {
		super();
		this.mContext = mContext;
	}

	public void doReg(String userName, String pwd, String repeatPwd,
			String realName, String realNameId, RegResponse regResponse) {
		this.regResponse = regResponse;
		int resultCode = fieldsValid(userName, pwd, repeatPwd, realName,
				realNameId);
		switch (resultCode) {
		case 3001:
			regResponse.regFail(3001,
					"\u8bf7\u8f93\u5165\u5e10\u53f7");

			break;
		// 用户名长度6--20
		case 3003:
			regResponse.regFail(3003,
					"\u5e10\u53f7\u957f\u5ea6\u4e3a6-20\u4e2a\u5b57\u7b26");
			break;
		// 用户名 只能英语、数字等
		case 3004:
			regResponse.regFail(3004,
					"\u5e10\u53f7\u542b\u6709\u975e\u6cd5\u5b57\u7b26");
			break;
		case 3006:
			regResponse.regFail(3006,
					"\u5e10\u53f7\u4e0d\u80fd\u662f\u7eaf\u6570\u5b57");
			break;
		case 4001:
			regResponse.regFail(4001,
					"\u8bf7\u8f93\u5165\u5bc6\u7801");
			break;
		case 4002:
			regResponse.regFail(4002,
					"\u5bc6\u7801\u957f\u5ea6\u4e3a6-16\u4e2a\u5b57\u7b26");
			break;
		case 4003:
			regResponse.regFail(4003,
					"\u5bc6\u7801\u542b\u6709\u975e\u6cd5\u5b57\u7b26");
			break;
		case 4004:
			regResponse.regFail(4004,
					"\u8bf7\u518d\u6b21\u8f93\u5165\u5bc6\u7801");
			break;
		case 4005:
			regResponse.regFail(4005,
					"\u4e24\u6b21\u8f93\u5165\u7684\u5bc6\u7801\u4e0d\u4e00\u81f4");
			break;
		case 40000:
			regResponse.regFail(40000,
					"\u8eab\u4efd\u8bc1\u771f\u5b9e\u540d\u5b57\u4e2d\u6709\u975e\u6cd5\u5b57\u7b26");
			break;
		case 40001:
			regResponse.regFail(40001,
					"\u8eab\u4efd\u8bc1\u53f7\u7801\u8f93\u5165\u9519\u8bef");
			break;
		case 0:
			// fieldsValid trims only its own copies of the parameters, so the trimming is repeated
			// here. The name is lowercased only after validation, so "Player_01" passes and is
			// sent as "player_01".
			userName = userName.trim().toLowerCase(Locale.ENGLISH);
			pwd = pwd.trim();
			realName = realName.trim();
			realNameId = realNameId.trim();

			this.userName = userName;
			this.pwd = pwd;
			this.realName = realName;
			this.realNameId = realNameId;

			new RegAsyncTask().execute(this.userName, this.pwd, this.realName,
					this.realNameId);
			break;

		}
	}

	/**
	 * 判断校验
	 * 
	 * @return 0 表示全部通过校验，否则为错误码
	 */
	private int fieldsValid(String userName, String pwd, String repeatPwd,
			String realName, String realNameId) {
		// Checks stop at the first failure, so their order decides which code is reported. The
		// name comes first: empty gives 3001, outside 6-20 characters gives 3003, characters other
		// than letters, digits and underscore give 3004, and all digits give 3006. The password
		// follows with 4001-4003 (6-16 characters, same character set), then the repeat with 4004
		// and 4005, then the real name, then the id number.
		if (userName != null && !"".equals(userName)) {
			userName = userName.trim();
		}
		if (pwd != null && !"".equals(pwd)) {
			pwd = pwd.trim();
		}
		if (realName != null && !"".equals(realName)) {
			realName = realName.trim();
		}

		boolean judgeRealNameId = false;

		// A null or empty id number leaves judgeRealNameId false, which gives 40001 once every
		// earlier check passes.
		if (realNameId != null && !"".equals(realNameId)) {
			realNameId = realNameId.trim();
			IdcardValidator idCardValid = new IdcardValidator();
			judgeRealNameId = idCardValid.isValidatedAllIdcard(realNameId);
		}

		int resultJudge = 0;
		if (userName == null || userName.equals("")) {
			resultJudge = 3001;
			return resultJudge;
		} else if (userName.length() < 6 || userName.length() > 20) {
			resultJudge = 3003;
			return resultJudge;
		} else if (!(Pattern.matches("[a-zA-Z0-9_]*", userName))) {
			resultJudge = 3004;
			return resultJudge;
		} else if (Pattern.matches("[0-9]*", userName)) {
			resultJudge = 3006;
			return resultJudge;
		} else if (pwd == null || pwd.equals("")) {
			resultJudge = 4001;
			return resultJudge;
		} else if (pwd.length() < 6 || pwd.length() > 16) {
			resultJudge = 4002;
			return resultJudge;
		} else if (!(Pattern.matches("[a-zA-Z0-9_]*", pwd))) {
			resultJudge = 4003;
			return resultJudge;
		} else if (repeatPwd == null || repeatPwd.equals("")) {
			resultJudge = 4004;
			return resultJudge;
		}

		else if (!pwd.equals(repeatPwd.trim())) {
			resultJudge = 4005;
			return resultJudge;
		}
		// 真实名称校验
		else if (Pattern.matches("[a-zA-Z0-9_]*", realName)) {
			resultJudge = 40000;
			return resultJudge;
		} // 身份证校验
		else if (judgeRealNameId == false) {
			resultJudge = 40001;
			return resultJudge;
		}

		else {
			// 全部通过校验
			resultJudge = 0;
			return resultJudge;
		}
	}

	/**
	 * 拼接注册请求参数并签名
	 */
	public String getRegParams(String userName, String pwd, String realName,
			String realNameId) {

		// 对密码进行MD5编码
		String md5pwd = Util.MD5(pwd);
		// The password is sent only as its MD5 hash, alongside the token held by QualelioLogin.
		// The query is signed like the token request: keys in alphabetical order, and the sign is
		// the MD5 of the unsigned query plus "&key=" and the signing key.
		long currentTime = System.currentTimeMillis() / 1000;

		String temp = "anti_robot_udid=" + QualelioLogin.getInstance().getTm_imei()
				+ "&anti_robot_udid_type=3" + "&app_id="
				+ QualelioLogin.getInstance().getQualelio_appId()
				+ "&game_version=" + QualelioLogin.getInstance().getGame_version()
				+ "&identification=" + realNameId + "&passwd=" + md5pwd
				+ "&real_name=" + realName + "&sdk_version="
				+ "105" + "&seccode=0&seccode_type=0"
				+ "&service=" + "2031" + "&time="
				+ currentTime + "&token="
				+ QualelioLogin.getInstance().getQualelio_Token() + "&udid="
				+ userName + "&udid_type=5";


		String sign = Util.MD5(temp + "&key="
				+ "YOUR_SIGN_KEY");
		String params = "";
		// 最终地址
		params = temp + "&sign_type=MD5" + "&sign=" + sign;
		return params;
	}

	/* 直接注册 */
	private class RegAsyncTask extends AsyncTask<String, Object, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog = new ProgressDialog(mContext);
			mProgressDialog.setMessage("加载中...");
			mProgressDialog.show();
		}

		@Override
		protected String doInBackground(String... reg) {
			String result = "";
			// Any exception leaves result as "", which onPostExecute reports as 1001, the same as
			// an empty reply.
			try {
				if (QualelioLogin.getInstance().isDebugMode()) {
					result = Util.httpGet(
							"https://203.0.113.10/dev_project/new_wire/account_service.php",
							getRegParams(reg[0], reg[1], reg[2], reg[3]));
				} else {
					result = Util.httpGet("https://account-sdk.example/account_service.php",
							getRegParams(reg[0], reg[1], reg[2], reg[3]));
				}
			} catch (Exception e) {
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			QualelioLog.getQualelioLog().logd("RegManager AsynTask REGResult---" + result);
			mProgressDialog.dismiss();
			if ("".equals(result)) {
				regResponse
						.regFail(
								1001,
								"\u7f51\u7edc\u4e0d\u7ed9\u529b\uff0c\u8bf7\u518d\u8bd5\u4e00\u6b21");
			} else {
				// Server codes 20006, 20007, 20008 and 1113 become 3002, 3003, 3004 and 3006; the
				// last three are the same codes local validation reports. 20016, 20014 and 50001
				// pass through unchanged, and every other status becomes 2001.
				String resultCode = Util.doJson(result, "status_code");
				if ("0".equals(resultCode)) {
					// The user id is stored in QualelioLogin before regSuc is called. regSuc
					// receives the trimmed, lowercased name and the unhashed password.
					String userId = Util.doJson(result, "userId");
					QualelioLogin.getInstance().setUserId(userId);
					regResponse.regSuc(userName, pwd);
				} else if ("20006".equals(resultCode)) {
					regResponse
							.regFail(
									3002,
									"\u5e10\u53f7\u5df2\u88ab\u6ce8\u518c");
				} else if ("20007".equals(resultCode)) {
					regResponse
							.regFail(
									3003,
									"\u5e10\u53f7\u957f\u5ea6\u4e3a6-20\u4e2a\u5b57\u7b26");
				} else if ("20008".equals(resultCode)) {
					regResponse
							.regFail(
									3004,
									"\u5e10\u53f7\u542b\u6709\u975e\u6cd5\u5b57\u7b26");
				} else if ("1113".equals(resultCode)) {
					regResponse
							.regFail(
									3006,
									"\u5e10\u53f7\u4e0d\u80fd\u662f\u7eaf\u6570\u5b57");
				}else if ("20016".equals(resultCode)) {
					regResponse
							.regFail(
									20016,
									"\u975e\u6709\u6548\u8eab\u4efd\u8bc1\u4fe1\u606f");
				}else if ("20014".equals(resultCode)) {
					regResponse
							.regFail(
									20014,
									"\u8bbf\u95eeIP\u88ab\u9650\u5236\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5");
				}else if("50001".equals(resultCode)){
				    regResponse.regFail(50001,
				            "token\u5931\u6548");
				} else {
					regResponse.regFail(2001,
							"\u7cfb\u7edf\u9519\u8bef");
				}
			}

		}
	}
}
