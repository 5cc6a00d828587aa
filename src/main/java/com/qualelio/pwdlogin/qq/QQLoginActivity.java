/*
 * Runs the QQ authorization and exchanges its result for an account session on the SDK server.
 * onCreate starts the Tencent login, and onActivityResult passes the QQ result back to the SDK.
 * BaseUiListener.onComplete then hands the JSON to initOpenidAndToken, which calls qqLogin once
 * token, expiry and openid are all non-empty. qqLogin sends a request built by QQLoginHelper.
 * parseQQLoginResult saves the record through LoginRecordsData, fills the QualelioLogin singleton
 * and reports to its login response. A cancel, or a server reply that does not count as success,
 * shows MainLoginDialog.instance again.
 */
package com.qualelio.pwdlogin.qq;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.alibaba.fastjson.JSONException;
import com.qualelio.android.intf.JSONHelper;
import com.qualelio.android.sdk.api.QualelioAPI;
import com.qualelio.android.sdk.api.QualelioApiParams;
import com.qualelio.android.stat.QualelioLog;
import com.qualelio.android.tool.QualelioTools;
import com.qualelio.pwdlogin.common.Util;
import com.qualelio.pwdlogin.data.LoginRecordsData;
import com.qualelio.pwdlogin.service.DialogAsyncTaskManager;
import com.qualelio.pwdlogin.service.QualelioAccountInit;
import com.qualelio.pwdlogin.service.QualelioAccountTool;
import com.qualelio.pwdlogin.service.QualelioLogin;
import com.qualelio.pwdlogin.view.MainLoginDialog;
import com.qualelio.pwdlogin.view.VisitorLoadingDialog;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.Hashtable;

import org.json.JSONObject;

public class QQLoginActivity extends Activity implements View.OnClickListener {

	/**
	 * Built in onCreate from the app id that actionStart passes; its session check decides whether
	 * login starts at all.
	 */
	private Tencent mTencent;

	/**
	 * 跳转至QQ授权登录页面
	 * 
	 * @param activity 当前父类窗口
	 * @param thridAppid 开发者QQ appid
	 */
	public static void actionStart(Activity activity,String thridAppid) {
		Intent intent = new Intent(activity,QQLoginActivity.class);
		// onCreate reads the app id back by this same key.
		intent.putExtra("thridAppid", thridAppid);
		activity.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(Util.getResId(this, "qualelio_account_qq_login", "layout"));

		mTencent = Tencent.createInstance(getIntent().getStringExtra("thridAppid"), getApplicationContext());

		BaseUiListener baseUiListener = new BaseUiListener();
		// With a session that is still valid, no login starts and no listener runs, so qqLogin is
		// not reached.
		if (!mTencent.isSessionValid()) {
			mTencent.login(this, "all", baseUiListener);
		}

	}

	@Override
	public void onClick(View view) {

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// The SDK delivers the authorization result to the listener given here, and a fresh
		// BaseUiListener handles it the same way as the one from onCreate.
		Tencent.onActivityResultData(requestCode, resultCode, intent, new BaseUiListener());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	public void initOpenidAndToken(JSONObject jsonObject) {
		try {
			// getString throws when a key is missing, which leads to the catch block and its
			// network toast instead of a login.
			String token = jsonObject.getString("access_token");
			String expires = jsonObject.getString("expires_in");
			String openId = jsonObject.getString("openid");
			// expires_in is only checked for being present; only the token and openid go on to
			// qqLogin.
			if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(expires) && !TextUtils.isEmpty(openId)) {
				QualelioLog.getQualelioLog().logd("openId"+openId);
				qqLogin(token, openId);
			}
		} catch (Exception e) {
			Toast.makeText(this, "网络不给力，请再试一次", Toast.LENGTH_SHORT).show();
		}
	}

	class BaseUiListener implements IUiListener {

		@Override
		public void onComplete(Object o) {
			try {
				// A parse failure from either JSON library is only printed, and no further step
				// runs.
				JSONObject jsonObject = new JSONObject(o.toString());
				initOpenidAndToken(jsonObject);
				QualelioLog.getQualelioLog().logd("qq login activity isClose:"+isFinishing());
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (org.json.JSONException e) {
				e.printStackTrace();
			}

		}

		@Override
		public void onError(UiError e) {
			// Logs the SDK's error code, message and detail, then finishes without calling the
			// login response.
			QualelioLog.getQualelioLog().logd("onError:code:" + e.errorCode + ", msg:" + e.errorMessage + ", detail:" + e.errorDetail);
			Toast.makeText(QQLoginActivity.this, "网络不给力，请再试一次", Toast.LENGTH_SHORT).show();
			finish();
		}

		@Override
		public void onCancel() {
			QualelioLog.getQualelioLog().logd("qq login onCancel");
			Toast.makeText(QQLoginActivity.this, "玩家取消QQ登录", Toast.LENGTH_SHORT).show();
			//回调
			QualelioLogin.getInstance().getmLoginResponse().onFailure(QualelioApiParams.TM_SDK_FAILED, "玩家取消qq登录");
			finish();
			if(MainLoginDialog.instance != null)
				MainLoginDialog.instance.show();
			
		}
	}

	private void qqLogin(String accessToken, String openId) {
		// The MD5 of a random 16-character string serves as the account password sent to the
		// server; parseQQLoginResult later stores the MD5 of this hash.
		final String pwd = Util.MD5(QualelioTools.getRandomCharAndNumr(16));
		final VisitorLoadingDialog vDialog = new VisitorLoadingDialog(this,
				Util.getResId(getApplicationContext(), "qualelio_account_dialog_theme", "style"),
				Util.getResId(getApplicationContext(), "qualelio_account_visitor_loading", "layout"));
		final QualelioAccountInit account = new QualelioAccountInit(getApplicationContext());

		vDialog.setDialogSize(350, 165);
		vDialog.setCanCancele(false);
		vDialog.setShowText(2, "正在玩命登录中...\n");
		vDialog.setBtnVisible(1, View.GONE);

		DialogAsyncTaskManager.AsyncTaskListener listener = new DialogAsyncTaskManager.AsyncTaskListener() {

			@Override
			public void result(String result) {

				QualelioLog.getQualelioLog().logd("qq accessToken content received");
				LayoutInflater layoutInflater = vDialog.getLayoutInflater();
				// 解析服务器回包
				if (!parseQQLoginResult(layoutInflater, "", pwd, result, "yes", account)) {
					MainLoginDialog.instance.show();
				}
				
				finish();
			}
		};
		DialogAsyncTaskManager mTaskManager = new DialogAsyncTaskManager(vDialog, listener);
		mTaskManager.setAfterSleep(2);
		mTaskManager.setProgressListener(new DialogAsyncTaskManager.AsyncTaskProgressListener() {

			@Override
			public boolean updateProgress(String content) {
				// Once the interim content carries a non-empty userId, the loading text names that
				// user.
				String userid = Util.doJson(content, "userId");
				if (userid != null && userid.length() > 0) {
					vDialog.setShowText(2, "QQ用户" + userid + "登录成功\n" + "正在进入游戏");
				}
				return true;
			}
		});
		// The query carries this pwd inside the signed fields, so the same value must be the one
		// that is stored later.
		final String urlParams = QQLoginHelper.getVerfiryAccessTokenUrl(accessToken, openId, pwd);
		QualelioLog.getQualelioLog().logd("qqLogin get url params");
		mTaskManager.getHttpRequest("https://sdk-host.example/account_service.php", urlParams);

	}

	/**
	 * 解析服务器回包
	 */
	private boolean parseQQLoginResult(LayoutInflater layoutInflater, String userName, String pwd, String content, String isRemember,
			QualelioAccountInit initInstance) {
		String userID = "";
		String session = "";
		String loginkey = "";
		boolean isLoginSuccess = false;

		// An empty reply is treated as a network failure: a toast only, and the result is false.
		if ("".equals(content)) {
			Toast.makeText(this, "网络不给力，请再试一次", Toast.LENGTH_SHORT).show();
		} else {
			String status_code = Util.doJson(content, "status_code");
			if ("0".equals(status_code)) {
				userID = Util.doJson(content, "userId");
				session = Util.doJson(content, "session");
				loginkey = Util.doJson(content, "loginkey");
				// The only caller, qqLogin, passes an empty name, so the userId becomes the stored
				// and reported name.
				if (userName == null || userName.length() <= 0) {
					userName = userID;
				}
				LoginRecordsData accountsFile = new LoginRecordsData(this);
				// Stores MD5(pwd) with pwd already a hash, and replaces any earlier row for the
				// same name.
				accountsFile.addLoginRecord(userName, Util.MD5(pwd), isRemember, loginkey);
				// 将用户信息存到单例当中
				QualelioLogin.getInstance().setmIsRemember(isRemember);
				QualelioLogin.getInstance().setUserName(userName);
				QualelioLogin.getInstance().setUserId(userID);
				QualelioLogin.getInstance().setSession(session);
				// 显示登录成功
				QualelioAccountTool.showLoginSuccessDialog(layoutInflater, this, userName);
				/**
				 * 成功登录回调
				 */
				Hashtable<String, String> htb = new Hashtable<String, String>();
				htb.put("userId", userID);
				htb.put("userName", userName);
				htb.put("session", session);
				String age = Util.doJson(content, "age");
				String isAuth = Util.doJson(content, "isAuth");
				htb.put("age", age);
				htb.put("isAuth", isAuth);
				String temp_result;
				try {
					temp_result = JSONHelper.toJSON(htb).toString();
					// An age of "0" sends the user to dobindRealUserInfo with the same login
					// response instead of an immediate onSuccess. Any other age reports success
					// with JSON built from userId, userName, session, age and isAuth.
					if (age.equals("0")) {
						QualelioAPI.getQualelioAPI().dobindRealUserInfo(userID, QualelioLogin.getInstance().getmLoginResponse());
					} else {
						// 回调
						QualelioLogin.getInstance().getmLoginResponse().onSuccess(QualelioApiParams.TM_SDK_SUCCESS, temp_result);
					}
					// Reached after either branch, so true means the result was handed on, not
					// that onSuccess ran.
					isLoginSuccess = true;
				} catch (JSONException e) {
					e.printStackTrace();
					// Only the fastjson exception reports a failure; an org.json exception is
					// printed and the method returns false.
					QualelioLogin.getInstance().getmLoginResponse().onFailure(QualelioApiParams.TM_SDK_SYS_ERROR, "");
				} catch (org.json.JSONException e) {
					e.printStackTrace();
				}
			} else {
				String errorMsg = "系统错误！";
				// Known codes pick a specific message, for example "1105" picks the
				// account-not-found text. Any other non-zero code keeps the generic system-error
				// message, and the method returns false.
				if (status_code.equals("1103")) {
					errorMsg = "密码不正确";
				} else if (status_code.equals("1105")) {
					errorMsg = "帐号不存在";
				} else if (status_code.equals("1010")) {
					errorMsg = "尝试次数过多，请稍后重试！";
				}
				QualelioLog.getQualelioLog().logd("qqLogin  error status_code:" + status_code);
				Toast.makeText(QQLoginActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
			}
		}
		return isLoginSuccess;
	}
}
