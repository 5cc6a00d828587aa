/*
 * Handles account login for the host app. One shared instance holds the activity, the app id and
 * key, the device id, the access token and the logged-in user, and every helper reads them back
 * through getInstance. onCheckUpdate's update callback starts onAutoLogin, which uses the most
 * recent saved login record to log in automatically, open a login dialog for that user, or open
 * the main login dialog. The login, age and real-name queries each build a signed query string and
 * send it through DialogAsyncTaskManager. Listeners parse each result and report it to the
 * callback stored by setmLoginResponse, so init and that setter must both run before any request.
 */
package com.qualelio.pwdlogin.service;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.qualelio.android.intf.JSONHelper;
import com.qualelio.android.sdk.api.QualelioApiParams;
import com.qualelio.android.sdk.api.QualelioCallback;
import com.qualelio.android.stat.QualelioLog;
import com.qualelio.pwdlogin.common.Util;
import com.qualelio.pwdlogin.view.AccountManagerDialog;
import com.qualelio.pwdlogin.view.AccountSwitchDialog;
import com.qualelio.pwdlogin.view.BindRealUserDialog;
import com.qualelio.pwdlogin.view.BindRealUserSuccessDialog;
import com.qualelio.pwdlogin.view.LoginDialog;
import com.qualelio.pwdlogin.view.MainLoginDialog;
import com.qualelio.pwdlogin.view.VisitorLoadingDialog;
import com.qualelio.pwdlogin.view.VisitorSetPwdDialog;

import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lazily created singleton: the constructor is private, so getInstance is the only way to obtain
 * it, and the nested listeners reach the same object through getInstance or QualelioLogin.this.
 */
public class QualelioLogin {

	/**
	 * The single shared instance, built by the first getInstance call and returned by every later
	 * one.
	 */
	private static QualelioLogin mQualelioLogin;

	private Activity activity;

	private int timeout;

	private boolean isDebugMode;

	/**
	 * Session string taken from the login response in userLogin; together with userName and userId
	 * it describes the current user.
	 */
	private String session;

	private String userName;

	/**
	 * User id that getAuthInfoHttpParams sends as the uid of the real-name query, so a login must
	 * set it before getIsAuthInfo runs.
	 */
	private String userId;

	/**
	 * Receives every success and failure this class reports; the result handlers call it without a
	 * null check.
	 */
	private QualelioCallback mLoginResponse;

	private LoginManager mLoginManager;

	/**
	 * Device identifier sent as anti_robot_udid in the signed queries; setTm_imei writes it only
	 * while it is still null or empty.
	 */
	private String tm_imei;

	private String qualelio_appId;

	private String qualelio_appKey;

	private String mIsRemember;

	private int game_version;

	private boolean isAccountSwitch = false;

	/**
	 * Time of the current token in seconds since the epoch, since getQualelio_Token subtracts it
	 * from System.currentTimeMillis() / 1000; while it is 0, any stored token counts as older than
	 * 7200 seconds.
	 */
	private long currentTime;

	/**
	 * Starts empty, so getQualelio_Token tries a refresh until setQualelio_Token stores a value.
	 */
	private String qualelio_Token = "";
	/**
	 * Shared by the result listener and the button listener in userAutoLogin: once the visitor
	 * taps set-password it becomes true, and the pending result is then parsed with a null
	 * inflater instead of the dismissed dialog's; as a field it is shared by every auto login on
	 * this instance.
	 */
	private boolean notShowResult = false;

	/**
	 * Lock limit in seconds, written by setMaxLockSec and only read back through getMaxLockSec in
	 * this class.
	 */
	private int max_lock_sec = 0;

	private QualelioLogin() {
	}

	public static QualelioLogin getInstance() {
		if (mQualelioLogin == null) {
			QualelioLog.getQualelioLog().logd("QualelioLogin getInstance = null");
			mQualelioLogin = new QualelioLogin();
		}
		return mQualelioLogin;
	}

	/**
	 * Stores the app id and key used to refresh tokens and build requests, the timeout returned by
	 * getTimeout, and the activity that every dialog and login-record lookup uses; call it before
	 * any login method.
	 */
	public void init(String appid, String appkey, int timeoutParam,
			final Activity activityParam) {
		this.timeout = timeoutParam;
		this.activity = activityParam;
		this.qualelio_appId = appid;
		this.qualelio_appKey = appkey;
	}

	public void onCheckUpdate() {
		// The update result and message are ignored, so auto login starts after the update check
		// whatever its outcome.
		QualelioUpdateManager.getInstance().checkUpdate(this.activity,
				new QualelioUpdateManager.QualelioUpdateCallback() {

					@Override
					public void callback(int result, String message) {
						onAutoLogin();
					}
				});
	}

	public void onAutoLogin() {
		// 获取最后登陆的记录
		LoginRecordsManager loginRecordsManager = new LoginRecordsManager(
				activity);
		LoginRecordObject loginRecordObject = loginRecordsManager
				.getRecentLoginRecord();

		if (loginRecordObject != null) {
			String userName = loginRecordObject.getUserName();
			String pwd = loginRecordObject.getPwd();
			String isRemember = loginRecordObject.getIsRemember();
			String loginKey = loginRecordObject.getLoginKey();
			QualelioLog.getQualelioLog().logd(
					"onAutoLogin userName:" + userName
							+ "isRemember:" + isRemember);
			// "yes" or "visitor" logs in at once with the stored password and login key; any other
			// value only pre-fills the user name in LoginDialog for manual entry, and with no
			// record at all MainLoginDialog is shown.
			if ("yes".equals(isRemember) || "visitor".equals(isRemember)) {
				userAutoLogin(userName, pwd, isRemember, loginKey);
			} else {
				LoginDialog loginDialog = new LoginDialog(activity);
				loginDialog.setmUserName(userName);
				loginDialog.show();
			}
		} else {
			// 弹出登陆注册选择的页面 MainLoginDialog
			MainLoginDialog mainLoginDialog = new MainLoginDialog(activity);
			mainLoginDialog.show();
		}
	}

	/**
	 * Makes the same record choice as onAutoLogin but opens no dialog: with no record, or a record
	 * that is neither "yes" nor "visitor", nothing happens and the callback is never invoked.
	 */
	public void onAutoLoginNoView() {
		// 获取最后登陆的记录
		LoginRecordsManager loginRecordsManager = new LoginRecordsManager(
				activity);
		LoginRecordObject loginRecordObject = loginRecordsManager
				.getRecentLoginRecord();

		if (loginRecordObject != null) {
			String userName = loginRecordObject.getUserName();
			String pwd = loginRecordObject.getPwd();
			String isRemember = loginRecordObject.getIsRemember();
			String loginKey = loginRecordObject.getLoginKey();
			QualelioLog.getQualelioLog().logd(
					"onAutoLoginNoView userName:" + userName
							+ "isRemember:" + isRemember);
			if ("yes".equals(isRemember) || "visitor".equals(isRemember)) {
				userLoginNoView(userName, pwd, isRemember, loginKey);
			}
		}
	}

	/**
	 * 获取本人的age
	 * 
	 * @param userid
	 */
	public void getUserAgeInfo(final String userid) {
		// 显示进度条
		final VisitorLoadingDialog vDialog = new VisitorLoadingDialog(activity,
				Util.getResId(activity, "qualelio_account_dialog_theme", "style"),
				Util.getResId(activity, "qualelio_account_visitor_loading",
						"layout"));
		vDialog.setDialogSize(200, 100);
		vDialog.setCanCancele(false);
		vDialog.setShowText(2, "正在获取玩家信息中...\n");
		vDialog.setBtnVisible(1, View.GONE);

		// Used only when the server answers status 50001, to refresh the token and then run this
		// query again.
		final QualelioAccountInit account = new QualelioAccountInit(activity);

		// 处理后台返回的用户信息
		DialogAsyncTaskManager.AsyncTaskListener listener = new DialogAsyncTaskManager.AsyncTaskListener() {

			@Override
			public void result(String result) {
				try {
					QualelioLog.getQualelioLog().logd("Qualelio get UserInfo response：" + result);
					// An empty response is reported with code 4, while the other failures here use
					// TM_SDK_SYS_ERROR.
					if ("".equals(result)) {
						QualelioLogin.getInstance().getmLoginResponse()
								.onFailure(4, "获取age时 后台请求出现问题");
					} else {
						JSONObject reJSON = new JSONObject(result);
						String status_code = reJSON.optString("status_code");

						if ("0".equals(status_code)) {
							// On status "0" only the age is passed on, wrapped as a one-key JSON
							// object, for example {"age":"18"}.
							String age = Util.doJson(result, "age");
							Hashtable<String, String> temp = new Hashtable<String, String>();
							temp.put("age", age);
							String temp_result = JSONHelper.toJSON(temp)
									.toString();
							QualelioLog.getQualelioLog().logd(
									"Qualelio get UserInfo age：" + age);
							QualelioLogin.getInstance().getmLoginResponse()
									.onSuccess(QualelioApiParams.TM_SDK_SUCCESS, temp_result);
						} else {
							// The refresh callback reruns getUserAgeInfo from the start, new
							// dialog included; no retry count is kept, so each further 50001
							// answer starts another refresh.
							if (status_code.equals("50001")) {
								// token 失效，刷新后重新获取
								account.setOnAccountInitCallback(new QualelioAccountInit.AccountInitCallback() {

									@Override
									public void callback() {
                                             getUserAgeInfo(userid);
									}
								});
								account.refreshQualelioToken(QualelioLogin
										.getInstance().getQualelio_appId(),
										QualelioLogin.getInstance()
												.getQualelio_appKey());
							} else {
								QualelioLogin.getInstance().getmLoginResponse()
										.onFailure(QualelioApiParams.TM_SDK_SYS_ERROR,
												"获取age时 后台请求出现问题");
							}
						}
					}
				} catch (Exception e) {
					// Any exception while parsing, including malformed JSON, ends in a
					// TM_SDK_SYS_ERROR failure.
					QualelioLogin.getInstance().getmLoginResponse()
							.onFailure(QualelioApiParams.TM_SDK_SYS_ERROR, "获取age时 后台请求出现问题");
				}
			}
		};
		DialogAsyncTaskManager mgr = new DialogAsyncTaskManager(vDialog,
				listener);
		mgr.setAfterSleep(2);
		mgr.setProgressListener(new DialogAsyncTaskManager.AsyncTaskProgressListener() {

			@Override
			public boolean updateProgress(String progress) {
				return true;
			}
		});
		// Building the parameters calls getQualelio_Token, which can block this thread for about
		// five seconds before the request is even sent.
		mgr.getHttpRequest("https://maccount-sdk.example/account_service.php",
				getUserInfoHttpParams(userid));
	}

	private String getUserInfoHttpParams(String userid) {
		long time = System.currentTimeMillis() / 1000;
		// Keys are joined in alphabetical order (anti_robot_udid, anti_robot_udid_type, app_id,
		// service, time, token, uid) without URL encoding; service 2034 selects the age query and
		// time is in whole seconds.
		String temp = "anti_robot_udid=" + getInstance().getTm_imei()
				+ "&anti_robot_udid_type=3" + "&app_id="
				+ getInstance().getQualelio_appId() + "&service="
				+ "2034" + "&time=" + time
				+ "&token=" + getInstance().getQualelio_Token() + "&uid="
				+ userid;
		// The MD5 covers the query built so far plus "&key=" and the signing key, so sign_type and
		// sign are appended after signing and are not part of the signed text.
		String sign = Util.MD5(temp + "&key" + "=" + "YOUR_SIGN_KEY");
		temp += "&sign_type=MD5&sign=" + sign;
		return temp;
	}

	/**
	 * 删除登陆记录
	 */
	public void deleteLoginRecords() {
		// Goes through LoginRecordsManager, the same store from which onAutoLogin and
		// onAutoLoginNoView read the most recent record.
		LoginRecordsManager loginRecordsManager = new LoginRecordsManager(
				activity);
		loginRecordsManager.deleteLoginRecords();
	}

	public int getTimeout() {
		return timeout;
	}

	public boolean isDebugMode() {
		return isDebugMode;
	}

	public Context getContext() {
		return activity;
	}

	public static QualelioLogin getmQualelioLogin() {
		return mQualelioLogin;
	}

	public String getUserName() {
		return userName;
	}

	public String getUserId() {
		return userId;
	}

	public String getSession() {
		return session;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setSession(String session) {
		this.session = session;
	}

	public QualelioCallback getmLoginResponse() {
		return mLoginResponse;
	}

	public void setmLoginResponse(QualelioCallback mLoginResponse) {
		this.mLoginResponse = mLoginResponse;
	}

	public LoginManager getmLoginManager() {
		return mLoginManager;
	}

	public String getQualelio_Token() {
		// A refresh runs while the token is null or empty, or more than 7200 seconds old, for at
		// most five passes one second apart, so a call can block for about five seconds. Each pass
		// re-reads qualelio_Token and currentTime, so the loop ends early only if both were
		// updated in the meantime; after five passes whatever token is held is returned, possibly
		// still empty. Example: currentTime 1000 and a current time of 8300 give 7300 > 7200, so a
		// refresh runs.
		long beforeTokenTime = getInstance().getCurrentTime();
		long diffTokenTime = (System.currentTimeMillis() / 1000)
				- beforeTokenTime;
		final QualelioAccountInit accountinit = new QualelioAccountInit(
				activity);

		// token 为空或已超过 7200 秒时刷新，最多尝试 5 次
		int countDownNum = 5;
		while (countDownNum > 0
				&& (qualelio_Token == null
						|| qualelio_Token.equals("")
						|| (qualelio_Token != null && !qualelio_Token.equals("") && diffTokenTime > 7200L))) {
			accountinit.refreshQualelioToken(getInstance().getQualelio_appId(),
					getInstance().getQualelio_appKey());

			beforeTokenTime = getInstance().getCurrentTime();
			diffTokenTime = (System.currentTimeMillis() / 1000)
					- beforeTokenTime;

			try {
				// The pause spaces the refresh attempts one second apart; an interruption is
				// ignored and the pass still counts.
				Thread.sleep(1000);
			} catch (Exception e) {
			}
			countDownNum--;
		}
		return qualelio_Token;
	}

	public void setQualelio_Token(String qualelio_Token) {
		this.qualelio_Token = qualelio_Token;
	}

	public String getTm_imei() {
		return tm_imei;
	}

	public void setTm_imei(String tm_imei) {
		// Only the first non-empty id is kept: with "abc" stored, setTm_imei("xyz") leaves "abc",
		// while a null or empty value stored first leaves the field open for a later call.
		if (this.tm_imei == null || this.tm_imei.equals(""))
			this.tm_imei = tm_imei;
	}

	public String getQualelio_appId() {
		return qualelio_appId;
	}

	public void setQualelio_appId(String qualelio_appId) {
		this.qualelio_appId = qualelio_appId;
	}

	public String getQualelio_appKey() {
		return qualelio_appKey;
	}

	public void setQualelio_appKey(String qualelio_appKey) {
		this.qualelio_appKey = qualelio_appKey;
	}

	public int getGame_version() {
		return game_version;
	}

	public long getCurrentTime() {
		return currentTime;
	}

	public void setCurrentTime(long currentTime) {
		this.currentTime = currentTime;
	}

	public void setGame_version(int game_version) {
		this.game_version = game_version;
	}

	public boolean isAccountSwitch() {
		return isAccountSwitch;
	}

	public void setAccountSwitch(boolean isAccountSwitch) {
		this.isAccountSwitch = isAccountSwitch;
	}

	// 账号管理
	public void onAccountManager() {
		AccountManagerDialog accountManagerDialog = new AccountManagerDialog(activity);
		accountManagerDialog.show();
	}

	public String getmIsRemember() {
		return mIsRemember;
	}

	public void setDebugMode(boolean isDebugMode) {
		this.isDebugMode = isDebugMode;
	}

	public void setmIsRemember(String mIsRemember) {
		this.mIsRemember = mIsRemember;
	}
	
	
	/**
	 * 设置最大锁定时间
	 * <p>
	 * 设置方法：实例化完毕TaomeeLogin后, QualelioLogin.getInstance().setMaxLockSec(3600);//1小时
	 * 
	 * @param timelimit
	 *            秒
	 */
	public void setMaxLockSec(int timelimit){
		this.max_lock_sec = timelimit;
	}
	
	public int  getMaxLockSec(){
		return max_lock_sec;
	}
	
	
	/**
	 * 用户登录
	 * @param name
	 * @param pwd
	 * @param isRemember
	 */
	public void userLogin(final String name,final String pwd ,final String isRemember){
		DialogAsyncTaskManager.AsyncTaskListener listener = new DialogAsyncTaskManager.AsyncTaskListener() {
			
			@Override
			public void result(String result) {
				// The result is reported only when parseHttpResult accepts the response; otherwise
				// nothing from this method reaches mLoginResponse.
				if(QualelioHttpResult.parseHttpResult(activity, result)){
					String uid = Util.doJson(result, "userId"); 						
	                
					String session = Util.doJson(result, "session");
					
					// The user fields are stored before the callback fires, so later calls such as
					// getIsAuthInfo already see the new user id.
					setUserName(name);
					setUserId(uid);
					setSession(session);
					String isAuth = Util.doJson(result, "isAuth"); 
					String age = Util.doJson(result, "age");
					
					// Hashtable rejects null values, so each value read by Util.doJson must be
					// non-null; otherwise put throws a NullPointerException, which the
					// JSONException handler below does not catch.
					Hashtable<String,String> temp = new Hashtable<String, String>();
					temp.put("userId", uid);
					temp.put("userName", name);
					temp.put("session", session);
				    temp.put("age", age);
				    temp.put("isAuth", isAuth);

					try {
						String temp_result = JSONHelper.toJSON(temp).toString();
						mLoginResponse.onSuccess(QualelioApiParams.TM_SDK_SUCCESS, temp_result);
					} catch (JSONException e) {
						e.printStackTrace();
						mLoginResponse.onFailure(QualelioApiParams.TM_SDK_SYS_ERROR,"");
					}
					
				}
			}
		}; 
		
		// With no dialog, this login shows no progress view; getLoginParams can return null for an
		// unrecognised isRemember or rejected fields.
		DialogAsyncTaskManager asyncTask = new DialogAsyncTaskManager(null, listener);		
		asyncTask.getHttpRequest("https://maccount-sdk.example/account_service.php", getLoginParams(activity,name, pwd, isRemember));		
	}
	
	
	public void userAutoLogin(final String name,final String pwd ,final String isRemember,final String loginKey){
		final QualelioAccountInit account = new QualelioAccountInit(activity);
		// Reset for each auto login, so a set-password choice made in an earlier dialog does not
		// change how this result is parsed.
		notShowResult = false;
		//显示进度条
		final VisitorLoadingDialog visitorDialog = new VisitorLoadingDialog(activity, Util.getResId(activity, "qualelio_account_dialog_theme", "style"),Util.getResId(activity, "qualelio_account_visitor_loading", "layout"));
		visitorDialog.setDialogSize(350, 210);
		visitorDialog.setCanCancele(false);
		visitorDialog.setShowText(1,"玩命登录中...");
		// isRemember must be non-null. The visitor text shows button 1 (set password) and the
		// remembered-user text hides it; button 2 (cancel and switch account) is shown in every
		// case.
		if(isRemember.equals("visitor")){
			visitorDialog.setShowText(2,"你现在是游客,帐号不安全,赶快设置密码!");
			visitorDialog.setBtnVisible(1, View.VISIBLE);
			
		}else if(isRemember.equals("yes")){
			visitorDialog.setShowText(2,"淘米用户"+name+",欢迎你");
			visitorDialog.setBtnVisible(1, View.GONE);
		}
		visitorDialog.setBtnVisible(2, View.VISIBLE);
		
		final DialogAsyncTaskManager.AsyncTaskListener listener = new DialogAsyncTaskManager.AsyncTaskListener(){
			
			
			@Override
			public void result(String result) {
				LayoutInflater inflater = null;
				
				if(!notShowResult){
					inflater = visitorDialog.getLayoutInflater();
				}
				// When parsAutoLoginResult returns false, AccountSwitchDialog is opened so another
				// account can be chosen.
				if(!QualelioAccountTool.parsAutoLoginResult(inflater,activity, name, pwd, result,isRemember,loginKey,account)){
					
					AccountSwitchDialog accountSwitchDialog = new AccountSwitchDialog(activity);
					accountSwitchDialog.show();
					
				}
			}

		};     

		//自动登陆
		final DialogAsyncTaskManager taskManager = new DialogAsyncTaskManager(visitorDialog,listener);
		taskManager.setBeforeSleep(2);
		
		
		visitorDialog.setOnClickListener(new VisitorLoadingDialog.VisitorLoadingOnClickListener(){

			@Override
			public void onClick(int btns, View v) {
				// Button 1 dismisses the dialog but leaves the request running, so its result is
				// still parsed later with the null inflater chosen through notShowResult; button 2
				// cancels the request before switching account.
				if(btns == 1){
					//设置密码
					notShowResult = true;
					visitorDialog.dismiss();

					new VisitorSetPwdDialog(activity,name,pwd).show();
					
				}else if(btns == 2){
					//取消登陆，切换帐号
					
					taskManager.cancelAsyncTask();
					visitorDialog.dismiss();
					AccountSwitchDialog accountSwitchDialog = new AccountSwitchDialog(activity);
					accountSwitchDialog.show();
					
				}
				
			}
			
		});
		
		String params = getAutoLoginParams(activity,name, pwd, isRemember,loginKey);
		// Null parameters, from an isRemember other than "visitor" or "yes" or from a failed field
		// check, mean no request is sent.
		if(params != null ){
		    taskManager.getHttpRequest("https://maccount-sdk.example/account_service.php", params);
		}
		
	}
	
	public void userLoginNoView(final String name,final String pwd ,final String isRemember,final String loginKey){
		final QualelioAccountInit account = new QualelioAccountInit(activity);
		
		DialogAsyncTaskManager.AsyncTaskListener listener = new DialogAsyncTaskManager.AsyncTaskListener() {
			
			@Override
			public void result(String result) {
				
					LayoutInflater inflater = null;					
					// The inflater is always null here because there is no dialog, yet a false
					// parse result still opens AccountSwitchDialog.
					if(!QualelioAccountTool.parsAutoLoginResult(inflater,activity, name, pwd, result,isRemember,loginKey,account)){
						AccountSwitchDialog accountSwitchDialog = new AccountSwitchDialog(activity);
						accountSwitchDialog.show();
					}

			}
		}; 
		
		DialogAsyncTaskManager asyncTask = new DialogAsyncTaskManager(null, listener);	
		String params = getAutoLoginParams(activity,name, pwd, isRemember,loginKey);
		if(params != null ){
			asyncTask.getHttpRequest("https://maccount-sdk.example/account_service.php", params);
	
		}	
	}
	
	public String getLoginParams(Context mcontext,String name, String pwd,String isRemember){
		
		String params = null;
		// Any isRemember other than "visitor" or "yes" leaves params null.
		if(isRemember.equals("visitor")){
            params = QualelioHttpParams.getVisitorLoginParams(name, pwd);
        }else if (isRemember.equals("yes")){
        	
        	String uid = "";
    		// fiedsValid returning -1 rejects the name and password and leaves params null; for
    		// 255 the name is also sent as the uid, and for any other type the uid is empty. The
    		// type is sent as text, so 255 becomes "255".
    		int signType = QualelioAccountTool.fiedsValid(activity,name,pwd);
    		if(signType != -1){
	            if(signType == 255){
	                uid = name;
	            }	
	            params = QualelioHttpParams.getNormalLoginParams(signType + "", uid, name, pwd);
				
    		}
        }
		return params;
	}
/**
 * Makes the same choice as getLoginParams, but the remembered-user branch also sends the stored
 * loginKey, while visitors log in with name and password alone.
 */
public String getAutoLoginParams(Context mcontext,String name, String pwd,String isRemember,String loginKey){
		
		String params = null;
		if(isRemember.equals("visitor")){
            params = QualelioHttpParams.getVisitorLoginParams(name, pwd);
        }else if (isRemember.equals("yes")){
        	
        	String uid = "";
    		int signType = QualelioAccountTool.fiedsValid(activity,name,pwd);
    		if(signType != -1){
    			if(signType == 255){
                    uid = name;
                }
                params = QualelioHttpParams.getAutoLoginParams(signType+"" ,uid,name,pwd,loginKey);
    		}
        }
		return params;
	}
	
	
	
	// 获取用户实名认证信息
	public void getIsAuthInfo() {
		// 显示进度条
		final VisitorLoadingDialog vDialog = new VisitorLoadingDialog(activity,
				Util.getResId(activity, "qualelio_account_dialog_theme", "style"),
				Util.getResId(activity, "qualelio_account_visitor_loading",
						"layout"));
		vDialog.setDialogSize(200, 100);
		vDialog.setCanCancele(false);
		vDialog.setShowText(2, "正在验证实名信息中...\n");
		vDialog.setBtnVisible(1, View.GONE);

		final QualelioAccountInit account = new QualelioAccountInit(activity);

		// 处理后台返回的实名信息
		DialogAsyncTaskManager.AsyncTaskListener listener = new DialogAsyncTaskManager.AsyncTaskListener() {

			@Override
			public void result(String result) {
				try {
					QualelioLog.getQualelioLog().logd(
							"Qualelio get UserInfo response：" + result);
					// Every failure path in this handler shows a toast and reports
					// TM_SDK_SYS_ERROR with an empty message.
					if ("".equals(result)) {
						Toast.makeText(QualelioLogin.this.activity, "系统错误",
								Toast.LENGTH_LONG).show();
						QualelioLogin.getInstance().getmLoginResponse()
								.onFailure(QualelioApiParams.TM_SDK_SYS_ERROR, "");
					} else {

						JSONObject reJSON = new JSONObject(result);
						String status_code = reJSON.optString("status_code");

						if ("0".equals(status_code)) {
							String isAuth = Util.doJson(result, "isAuth");
							QualelioLog.getQualelioLog().logd(
									"get user isAuth ：" + isAuth);

							// Only isAuth "1" reports success, as TM_SDK_IDENTITY_SUCCESS with a
							// JSON of age and isAuth, after the success dialog is shown; "0" opens
							// BindRealUserDialog for the current user id and reports nothing, and
							// any other value does nothing.
							if (isAuth.equals("1")) {    // 已实名验证
								BindRealUserSuccessDialog bindSuccessDialog = new BindRealUserSuccessDialog(
										QualelioLogin.this.activity);
								bindSuccessDialog.show();
								Hashtable<String, String> temp = new Hashtable<String, String>();
								String age = Util.doJson(result, "age");
								temp.put("age", age);
								temp.put("isAuth", isAuth);
								String temp_result = JSONHelper.toJSON(temp)
										.toString();

								QualelioLogin.getInstance().getmLoginResponse()
										.onSuccess(QualelioApiParams.TM_SDK_IDENTITY_SUCCESS,
												temp_result);

							} else if (isAuth.equals("0")) {
                                 // 未实名验证
								BindRealUserDialog bindRealUserDialog = new BindRealUserDialog(
										QualelioLogin.this.activity, QualelioLogin
												.getInstance().getUserId());
								bindRealUserDialog.show();
							}

						} else {
							// As in getUserAgeInfo, 50001 refreshes the token and reruns
							// getIsAuthInfo from the start, with no limit on repeats.
							if (status_code
									.equals("50001")) {
								// token 失效，刷新后重新获取
								account.setOnAccountInitCallback(new QualelioAccountInit.AccountInitCallback() {

									@Override
									public void callback() {
										getIsAuthInfo();
									}
								});
								account.refreshQualelioToken(QualelioLogin
										.getInstance().getQualelio_appId(),
										QualelioLogin.getInstance()
												.getQualelio_appKey());
							} else {
								Toast.makeText(QualelioLogin.this.activity,
										"系统错误", Toast.LENGTH_LONG).show();
								QualelioLogin.getInstance().getmLoginResponse()
										.onFailure(QualelioApiParams.TM_SDK_SYS_ERROR, "");
							}
						}
					}

				} catch (Exception e) {
					Toast.makeText(QualelioLogin.this.activity, "系统错误",
							Toast.LENGTH_LONG).show();
					QualelioLogin.getInstance().getmLoginResponse()
							.onFailure(QualelioApiParams.TM_SDK_SYS_ERROR, "");
				}
			}
		};

		DialogAsyncTaskManager mgr = new DialogAsyncTaskManager(vDialog,
				listener);
		mgr.setAfterSleep(2);
		mgr.setProgressListener(new DialogAsyncTaskManager.AsyncTaskProgressListener() {

			@Override
			public boolean updateProgress(String progress) {
				return true;
			}
		});

		// Building the parameters calls getQualelio_Token and can block for about five seconds
		// before the request starts.
		mgr.getHttpRequest("https://maccount-sdk.example/account_service.php",
				getAuthInfoHttpParams());
	}

	// 用户实名信息验证 --- 网络请求参数 --------------------------------
	private String getAuthInfoHttpParams() {
		long time = System.currentTimeMillis() / 1000;
		// Uses the same signed layout as getUserInfoHttpParams, but with service 2035 and the uid
		// taken from the stored user id; if no login has set it, Java string concatenation sends
		// the text "null".
		String temp = "anti_robot_udid=" + getInstance().getTm_imei()
				+ "&anti_robot_udid_type=3" + "&app_id="
				+ getInstance().getQualelio_appId() + "&service="
				+ "2035" + "&time=" + time
				+ "&token=" + getInstance().getQualelio_Token() + "&uid="
				+ getInstance().getUserId();

		String sign = Util.MD5(temp + "&key" + "=" + "YOUR_SIGN_KEY");
		temp += "&sign_type=MD5&sign=" + sign;
		return temp;
	}

}
