/*
 * Facade a game calls to drive account flows. init records a device id and the game version. It
 * also registers a callback that reports init success or failure through the response stored on
 * the QualelioLogin singleton, and starts SDK setup with the app id and key. The do methods then
 * hand work to that singleton or to the account initializer, mostly on the UI thread. Shared state
 * lives in the singleton, so doLogin checks that an app id and key have been stored before acting.
 */
package com.qualelio.android.main;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.qualelio.android.sdk.api.QualelioApiParams;
import com.qualelio.android.sdk.api.QualelioCallback;
import com.qualelio.android.stat.QualelioDownLog;
import com.qualelio.android.stat.QualelioLog;
import com.qualelio.android.tool.PrepareHttpData;
import com.qualelio.android.tool.QualelioTools;
import com.qualelio.permissions.PermissionUtils;
import com.qualelio.pwdlogin.service.QualelioAccountInit;
import com.qualelio.pwdlogin.service.QualelioLogin;

public class LoginQualelio {

	private Activity mContext; 
	private QualelioAccountInit account;
	
	public LoginQualelio(Context context) {
		// The cast throws ClassCastException for a context that is not an Activity. The
		// runOnUiThread calls and toasts below need the Activity.
		mContext = (Activity) context; 
		account = new QualelioAccountInit(mContext);
	}
	
	public void init(String appId, String appKey, int versionCode) {
		QualelioDownLog.getDownLog().setDownLogVersion("105"); 
		QualelioDownLog.getDownLog().setStidName(appId);
		QualelioDownLog.getDownLog().setDownLogGameId("10001");
		
		TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);		

		String imei = "";
		// The device id is read only when phone-state permission is granted. Without the
		// permission, or when the platform refuses or returns an empty id, a generated UUID is
		// stored instead.
		if(PermissionUtils.instance().checkSelfPermission(mContext, "android.permission.READ_PHONE_STATE")){
			try {
				imei = tm.getDeviceId();
			} catch (SecurityException e) {
				// Android 10 起设备号只对系统应用开放，此时同样用UUID
			}
		}
		if (imei == null || imei.equals("")) {
			imei = QualelioTools.getUUID();
			QualelioLog.getQualelioLog().logd("LoginQualelio  init imei imei->" + imei);
		}
		QualelioLogin.getInstance().setTm_imei(imei);  
		
		// token获取结束后通知游戏初始化结果
		account.setOnAccountInitCallback(new QualelioAccountInit.AccountInitCallback() {
			@Override
			public void callback() {
				if (account.getInitResult()) {
					QualelioLogin.getInstance().getmLoginResponse().onSuccess(QualelioApiParams.TM_SDK_SUCCESS, QualelioApiParams.TM_SDK_SUCCESS_STR);
				} else {
					QualelioLogin.getInstance().getmLoginResponse().onFailure(QualelioApiParams.TM_SDK_ERR_NET_CODE, QualelioApiParams.TM_SDK_ERR_NET_INFO);
				}
			}
		});
		// The callback is registered before this call so that it is in place when the initializer
		// reports its result.
		account.initQualelioSDK(appId, appKey);
		//测试调用本地库
		String downLogData = new PrepareHttpData().generateBindPhoneDatas("15dsf3","513","1313");
		QualelioLog.getQualelioLog().logd("LoginQualelio  init libtaomee" + downLogData);
		
		QualelioLogin.getInstance().setGame_version(versionCode);

		//复制识别字典到tessdata目录
		String tessPath = QualelioTools.getRootFilePathHeader(mContext); 
		// Both dictionary assets are copied into a tessdata folder beneath the root path returned
		// for this context.
		QualelioTools.CopyAssetsFile(mContext, "dictionary.model", tessPath+"/tessdata/");
		QualelioTools.CopyAssetsFile(mContext, "dictionary.format", tessPath+"/tessdata/");
	}
	
	public void doLogin(QualelioCallback loginResponse) {
		// The method only proceeds when init has stored both an app id and a key. Otherwise
		// checkInitSuccess shows a toast and nothing else happens.
		if (checkInitSuccess()) {
			mContext.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Login continues from an update check that runs on the UI thread.
					QualelioLogin.getInstance().onCheckUpdate();
				}
			});
		}
	}
	
	public void doLogout(QualelioCallback loginResponse) {
		// The new response is stored first, then logout is carried out as a token refresh on the
		// UI thread, using the app id and key stored by init.
		QualelioLogin.getInstance().setmLoginResponse(loginResponse);
		mContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				account.refreshQualelioToken(QualelioLogin.getInstance().getQualelio_appId(), QualelioLogin.getInstance().getQualelio_appKey());
			}
		});
	}
	
	public void doManager(QualelioCallback loginResponse) {
		// This runs on the calling thread and leaves the stored response unchanged, unlike the
		// other do methods.
		QualelioLogin.getInstance().onAccountManager();
	}

	/**
	 * userId is final so that the UI-thread runnable can capture it.
	 */
	public void doUserAgeInfo(final String userId,QualelioCallback loginResponse) {
		//用户身份信息接口
		QualelioLogin.getInstance().setmLoginResponse(loginResponse);
		mContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				QualelioLogin.getInstance().getUserAgeInfo(userId);
			}
		});
	}

	public void dobindRealUserInfo(String userId, QualelioCallback loginResponse) {
		//用户身份认证绑定接口
		if(userId == null || userId.length() <= 0){
			Toast.makeText(mContext, "请先登录帐号，再来绑定！", Toast.LENGTH_LONG).show();
			return;
		}
		String session = QualelioLogin.getInstance().getSession();
		if(session == null || session.length() <=0){
			Toast.makeText(mContext, "登录已过期，请退出重新登录", Toast.LENGTH_SHORT).show();
			return;
		}
		QualelioLogin.getInstance().setmLoginResponse(loginResponse);
		mContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				QualelioLogin.getInstance().getIsAuthInfo();
			}
		});
	}
	
	public void doSdkExit() {
		account.exitQualelioSDK();
	}
	
	private boolean checkInitSuccess() {
		String appId = QualelioLogin.getInstance().getQualelio_appId();
		String appKey = QualelioLogin.getInstance().getQualelio_appKey();
		// Both values must be non-null and non-empty. For example, appId "x" with an empty appKey
		// fails and shows the init-first toast.
		if (appId != null && appId.length() > 0 && appKey != null && appKey.length() > 0) {
			return true;
		}
		Toast.makeText(mContext, "请先初始化再进行登录", Toast.LENGTH_SHORT).show();
		return false;
	}
}
