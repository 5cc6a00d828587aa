/*
 * Single shared entry point that a game calls to set up the SDK, log in, pay, manage accounts,
 * exit, and report age or real-name data. doInitQualelioSDK must run first. It stores the callback
 * as QualelioLogin's shared response and creates loginContext. It then either shows a one-time
 * notice dialog or directly starts login setup, pay setup and the permissions activity. Every
 * method except doInitQualelioSDK and doPayQualelio returns silently while loginContext is null.
 * Pay checks and completes PayInfo before handing it to IAPQualelio.
 */
package com.qualelio.android.sdk.api;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import com.qualelio.android.intf.JSONHelper;
import com.qualelio.android.main.IAPQualelio;
import com.qualelio.android.main.LoginQualelio;
import com.qualelio.android.stat.QualelioLog;
import com.qualelio.permissions.QualelioPermissionsActivity;
import com.qualelio.pwdlogin.common.GlobalVars;
import com.qualelio.pwdlogin.service.QualelioLogin;
import com.qualelio.pwdlogin.view.UsualDialogger;

import java.util.Hashtable;

import org.json.JSONException;

/**
 * QualelioSDK API类
 * 
 * 
 */
public class QualelioAPI {

	/**
	 * Single shared instance. doExitQualelio clears it, so the next getQualelioAPI call builds a fresh
	 * one with no loginContext, and init must run again.
	 */
	private static QualelioAPI instance = null;

	/**
	 * Created only by doInitQualelioSDK, and only after valid credentials. While it is null,
	 * login, account, exit, age and real-name calls do nothing.
	 */
	private LoginQualelio loginContext = null;
	/**
	 * Created lazily on both init paths and in doPayQualelio, so a pay call made before init still
	 * gets an instance.
	 */
	private IAPQualelio iapQualelio = null;
	/**
	 * Sent to QualelioPermissionsActivity under an Intent extra whose key is the same as this
	 * constant's name.
	 */
	static final String[] INIT_PERMISSIONS = {
		Manifest.permission.READ_PHONE_STATE,
		Manifest.permission.WRITE_EXTERNAL_STORAGE,
	};
	static final String[] LOGIN_PERMISSIONS = {
		Manifest.permission.WRITE_EXTERNAL_STORAGE,
	};
	/**
	 * Sent by doAccountManager under an Intent extra whose key is the same as this constant's
	 * name.
	 */
	static final String[] SWITCHACCOUNT_PERMISSIONS = {
		Manifest.permission.READ_PHONE_STATE,
		Manifest.permission.WRITE_EXTERNAL_STORAGE,
	};
	/**
	 * Reloaded from preferences on each valid init. It is false until the user presses the confirm
	 * button of the notice.
	 */
	private static Boolean usualDialogFlag;
	private UsualDialogger usualDialogger;
	private QualelioAPI() {
	}

	/**
	 * 获得TaomeeAPI实例
	 * 
	 * 
	 * @return QualelioAPI
	 */
	public static QualelioAPI getQualelioAPI() {
		if (null == instance) {
			instance = new QualelioAPI();
		}
		return instance;
	}
	
	/**
	 * sdk初始化
	 * 
	 * @param context
	 *            上下文，需为Activity
	 * @param qualelioInit
	 *            初始接口
	 * @param callback
	 *            初始化的回调接口
	 */
	public void doInitQualelioSDK(final Context context, QualelioInit qualelioInit, 
			QualelioCallback callback) {
		// A null context or callback returns with no callback fired and no state changed.
		if(null == context || null == callback) {
			return;
		}
		// Registered before the credential check, so the cancel button later reports to this
		// callback.
		QualelioLogin.getInstance().setmLoginResponse(callback);
		
		final String appId = qualelioInit.getAppId();
		final String appKey = qualelioInit.getAppKey();
		int version = qualelioInit.getVersion();
		GlobalVars.SDK_DEBUG_MODEL =qualelioInit.isDebug();
		// Both strings must be non-empty and version must be at least 1. If not, only the callback
		// and debug flag have been set, and no result is reported.
		if(null != appId && appId.length() > 0 && null != appKey && 
				appKey.length() > 0 && version > 0) {
			if (loginContext == null) {
				loginContext = new LoginQualelio(context);
			}
			// Private preferences hold whether the notice was accepted. The default of false means
			// the first init shows the dialog.
			final SharedPreferences sp = context.getSharedPreferences("dialog_flag", context.MODE_PRIVATE);
			usualDialogFlag = sp.getBoolean("usualDialogFlag", false);
			String notice = "欢迎使用，请您充分阅读并理解温馨提示信息: \n" +
					"1.为了实现自动登录，我们会申请使用您的手机存储，用于保存您的账号相关信息.\n" +
					"2.为了提高账号安全性，我们需要申请使用您的设备信息，用于防范账号登录异常情况.\n";
			if(!usualDialogFlag){
				usualDialogger = UsualDialogger.Builder(context)
					.setmTitile("温馨提示")
					.setmMessage(notice)
					.setmOnConfirmClickListener("已知晓", new UsualDialogger.onConfirmClickListener() {
						@Override
						public void onClick(View view) {
							// commit writes synchronously, so the next init skips the dialog even
							// if the app stops right after this.
							sp.edit().putBoolean("usualDialogFlag", true).commit();
							if(usualDialogger!= null) usualDialogger.dismiss();
							// The cast requires context to be an Activity, or a ClassCastException
							// is thrown here.
							QualelioLogin.getInstance().init(appId, appKey, 15000, (Activity) context);

							if (iapQualelio == null) {
								iapQualelio = new IAPQualelio(context);
							}
							iapQualelio.QualelioPayInit();

							// The same permissions launch as the no-dialog path, with version
							// passed along.
							Intent intent = new Intent(context, QualelioPermissionsActivity.class);
							intent.putExtra("INIT_PERMISSIONS", INIT_PERMISSIONS);
							intent.putExtra("version", version);
							context.startActivity(intent);
						}
					}).setmOnCancelClickListener("退出应用", new UsualDialogger.onCancelClickListener() {
						@Override
						public void onClick(View view) {
							// The flag stays false, so the notice appears again on the next init.
							sp.edit().putBoolean("usualDialogFlag", false).commit();
							if(usualDialogger!= null) usualDialogger.dismiss();
							Hashtable<String, String> table = new Hashtable<String, String>();
							table.put("TM_SDK_CANCEL",
									"用户操作取消");
							try {
								// Reports TM_SDK_CANCEL with the table as JSON, for example
								// {"TM_SDK_CANCEL":"用户操作取消"}, to the callback stored at the top of
								// this method.
								QualelioLogin.getInstance().getmLoginResponse()
										.onFailure(
												QualelioApiParams.TM_SDK_CANCEL,
												JSONHelper.toJSON(table).toString());
							} catch (JSONException e) {
								e.printStackTrace();
							}
							if (context != null) {
								((Activity) context).finish();
							}
						}
					}).build().shown();
			} else {
				// Path taken once the notice has been accepted: the same steps as the confirm
				// button, with no dialog.
				QualelioLogin.getInstance().init(appId, appKey, 15000, (Activity) context);

				if (iapQualelio == null) {
					iapQualelio = new IAPQualelio(context);
				}
				iapQualelio.QualelioPayInit();

				Intent intent = new Intent(context, QualelioPermissionsActivity.class);
				intent.putExtra("INIT_PERMISSIONS", INIT_PERMISSIONS);
				intent.putExtra("version", version);
				context.startActivity(intent);
			}
		}
	}
	
	/**
	 * 调用登录入口
	 * 
	 * @param callback
	 *            统一回调函数
	 */
	public void doLoginQualelio(Context context, QualelioCallback callback) {
		// This is a no-op until doInitQualelioSDK has created loginContext.
		if(null == loginContext || null == callback) {
			return;
		}
		QualelioLogin.getInstance().setmLoginResponse(callback);
		// Hands loginContext the callback just stored, read back from the shared QualelioLogin.
		loginContext.doLogin(QualelioLogin.getInstance().getmLoginResponse());
	}
	
	/**
	 * 根据参数调用支付，下单请求中对回调地址、商品名、商品信息和扩展数据进行UTF-8编码（payInfo 保持原样）
	 */
	public void doPayQualelio(Context context, PayInfo payInfo, QualelioCallback callback) {
		// Rejected input returns without calling the callback, so the game gets no failure result.
		if(null == payInfo || null == callback) {
			return;
		} else if(!checkPayInfo(payInfo)) {
			return;
		}

		if (iapQualelio == null) {
			iapQualelio = new IAPQualelio(context);
		}
		iapQualelio.payForProduct(payInfo, callback);
	}
	
	/**
	 * 离开游戏接口
	 * 
	 * @param callback
	 *            统一回调函数
	 */
	private void doReLoginQualelio(QualelioCallback callback) {
		if(null == loginContext || null == callback) {
			return;
		}
		loginContext.doLogout(callback);
	}
	
	/**
	 * 账号管理
	 * 
	 * @param callback
	 *            统一回调函数
	 */
	public void doAccountManager(Context context, QualelioCallback callback) {
		if(null == loginContext || null == callback) {
			return;
		}
		// Stored as the shared response so the account-switch flow reports through this callback.
		QualelioLogin.getInstance().setmLoginResponse(callback);

		// Unlike init, no version extra is sent.
		Intent intent = new Intent(context, QualelioPermissionsActivity.class);
		intent.putExtra("SWITCHACCOUNT_PERMISSIONS", SWITCHACCOUNT_PERMISSIONS);
		context.startActivity(intent);
	}
	
	/**
	 * SDK退出
	 * 
	 */
	public void doExitQualelio() {
		// Without a prior init, exit does nothing and the singleton is kept.
		if(null == loginContext) {
			return;
		}
		loginContext.doSdkExit();
		instance = null;
	}
	
	/**
	 * 上报防沉迷数据
	 * 
	 * @param callback
	 *            统一回调函数
	 */
	public void doUserAgeInfo(String user_id, QualelioCallback callback) {
		if(null == loginContext || null == callback) {
			return;
		}
		// The callback goes straight to loginContext and is not stored in QualelioLogin.
		loginContext.doUserAgeInfo(user_id, callback);
	}
	
	/**
	 * 实名认证
	 * 
	 * @param callback
	 *            统一回调函数
	 */
	public void dobindRealUserInfo(String user_id,QualelioCallback callback) {
		if(null == loginContext || null == callback) {
			return;
		}
		loginContext.dobindRealUserInfo(user_id, callback);
	}
	
	/**
	 * 检查支付参数，完整性，有效性
	 * 
	 * @param payInfo
	 *            支付参数
	 * @return 参数是否完整
	 */
	private boolean checkPayInfo(PayInfo payInfo) {
		// Mutates payInfo only to fill an empty appId, appKey or sessionId from the login state.
		// Its text fields stay as the game set them; each pay channel encodes them in its request.
		boolean result = true;
		String callbackurl = payInfo.getCallbackUrl();
		String productName = payInfo.getProductName();
		String price = payInfo.getProductAmount();
		String oid = payInfo.getOrderId();
		String uid = payInfo.getUserId();
		// These five fields are required. A missing one makes the result false, but defaults are
		// still applied.
		if (null == callbackurl || callbackurl.length() <= 0 
				|| null == productName || productName.length() <= 0
				|| null == price || price.length() <= 0 
				|| null == oid || oid.length() <= 0
				|| null == uid || uid.length() <= 0) {
			QualelioLog.getQualelioLog().logd("pay info error!");
			result = false;
		}
		
		String appId = payInfo.getAppId();
		String appKey = payInfo.getAppKey();
		String sessionId = payInfo.getSessionId();
		// The fallbacks come from the values QualelioLogin holds.
		if(null == appId || appId.length() <= 0) {
			appId = QualelioLogin.getInstance().getQualelio_appId();
			payInfo.setAppId(appId);
		}
		if(null == appKey || appKey.length() <= 0) {
			appKey = QualelioLogin.getInstance().getQualelio_appKey();
			payInfo.setAppKey(appKey);
		}
		if(null == sessionId || sessionId.length() <= 0) {
			sessionId = QualelioLogin.getInstance().getSession();
			payInfo.setSessionId(sessionId);
		}
		
		return result;
	}

}
