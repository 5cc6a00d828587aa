/*
 * Shows an account-management dialog whose buttons switch account, change or set the password,
 * bind a phone, or check real-name verification. Each action reads the logged-in user name, user
 * id and session from the QualelioLogin singleton, and reports cancel, error or success back
 * through that singleton's login response. Changing the password and binding a phone both start by
 * asking the server for the account's protect_flag, then open a different follow-up dialog for
 * each flag value. Real-name checking sends a signed request and, on status 50001, refreshes the
 * token and repeats the request. Visitor accounts are recognised by getmIsRemember() equal to
 * "visitor".
 */
package com.qualelio.pwdlogin.view;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.qualelio.android.intf.JSONHelper;
import com.qualelio.android.sdk.api.QualelioApiParams;
import com.qualelio.android.stat.QualelioLog;
import com.qualelio.pwdlogin.common.Util;
import com.qualelio.pwdlogin.service.DialogAsyncTaskManager;
import com.qualelio.pwdlogin.service.LoginRecordObject;
import com.qualelio.pwdlogin.service.LoginRecordsManager;
import com.qualelio.pwdlogin.service.QualelioAccountInit;
import com.qualelio.pwdlogin.service.QualelioAccountTool;
import com.qualelio.pwdlogin.service.QualelioHttpParams;
import com.qualelio.pwdlogin.service.QualelioHttpResult;
import com.qualelio.pwdlogin.service.QualelioLogin;

import java.util.Hashtable;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * 描述：
 * 账户管理弹窗 包含 切换账号，改密码，绑定手机  设置游客密码
 */
public class AccountManagerDialog extends Dialog implements View.OnClickListener {
	/**
	 * Host activity, used for resource lookup by name, for building every child dialog and toast,
	 * and for posting work to the UI thread.
	 */
	private Activity activity;
	private Button switchAccountRL;
	private Button changePwdRL;
	private Button bindPhoneRL;
	private Button bindRealInfo;
	private ImageView closeManager;
	/**
	 * Created anew on each getIsAuthInfo call and kept so the response listener can refresh the
	 * token when the server answers 50001.
	 */
	private QualelioAccountInit account;
	
	public AccountManagerDialog(Activity activity) {
		super(activity, Util.getResId(activity, "qualelio_account_dialog_theme", "style"));
		this.activity=activity;
	}
	/**
	 * Views are looked up only after setContentView, because findViewById searches the inflated
	 * layout.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(Util.getResId(activity, "qualelio_account_manager", "layout"));

		// Back-key cancel is off, so the close icon is the only exit here, and it reports
		// TM_SDK_CANCEL before dismissing.
		this.setCancelable(false);
		
		switchAccountRL=(Button) this.findViewById(Util.getResId(activity, "qualelio_switchAccountRL", "id"));
		changePwdRL=(Button) this.findViewById(Util.getResId(activity, "qualelio_changePwdRL", "id"));
		bindPhoneRL=(Button) this.findViewById(Util.getResId(activity, "qualelio_bindPhoneRL", "id"));
		bindRealInfo=(Button) this.findViewById(Util.getResId(activity, "qualelio_bindRealName", "id"));
		closeManager=(ImageView) this.findViewById(Util.getResId(activity, "qualelio_accountManagerBack", "id"));
		// For visitors the bind-phone button is hidden and the password button gets a set-password
		// icon; changePwd runs the same visitor test to pick its branch.
		if(QualelioLogin.getInstance().getmIsRemember()!=null&&QualelioLogin.getInstance().getmIsRemember().equals("visitor"))
		{
			bindPhoneRL.setVisibility(View.GONE);
			changePwdRL.setBackgroundResource(Util.getResId(activity, "qualelio_account_setpwd_icon_selector", "drawable"));
		}
		
		switchAccountRL.setOnClickListener(this);
		changePwdRL.setOnClickListener(this);
		bindPhoneRL.setOnClickListener(this);
		bindRealInfo.setOnClickListener(this);
		closeManager.setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		// The click is matched by id against each button in turn; the branches are separate ifs,
		// not else-ifs.
		int id = v.getId();
		if(switchAccountRL.getId() == id){
			// This dialog is dismissed first, and the switch dialog opens only from the
			// token-refresh callback, with this dialog passed as its origin.
			dismiss();
			QualelioAccountInit accountinit=new QualelioAccountInit(activity);
			accountinit.setOnAccountInitCallback(new QualelioAccountInit.AccountInitCallback() {
				@Override
				public void callback() {
					AccountSwitchDialog switchDialog=new AccountSwitchDialog(activity);
					switchDialog.setfromDialog(AccountManagerDialog.this);
					switchDialog.show();
				}
			});
			accountinit.refreshQualelioToken(QualelioLogin.getInstance().getQualelio_appId(),QualelioLogin.getInstance().getQualelio_appKey());
		}
		if(changePwdRL.getId()==id)
		{
			changePwd();
		}
		if(bindPhoneRL.getId()==id)
		{
			bindPhone();
		}
		if(closeManager.getId()==id)
		{
			// The close icon counts as a user cancel for the waiting login caller.
			QualelioLogin.getInstance().getmLoginResponse().onFailure(QualelioApiParams.TM_SDK_CANCEL, "操作取消");
			dismiss();
		}
		if(bindRealInfo.getId()==id)
		{
			bindRealUserInfo();
		}
	
	
	}
	public void changePwd()
	{
		//游客
		if(QualelioLogin.getInstance().getmIsRemember()!=null&&QualelioLogin.getInstance().getmIsRemember().equals("visitor"))
		{
			// A visitor's password is set from the most recent stored login record, with its user
			// name and password passed in; if no record exists, nothing is shown.
			LoginRecordsManager loginRecordsManager=new LoginRecordsManager(activity);
			LoginRecordObject loginRecordObject=loginRecordsManager.getRecentLoginRecord();
			if(loginRecordObject!=null)
			{
				String userName=loginRecordObject.getUserName();
				String pwd=loginRecordObject.getPwd();
				VisitorSetPwdDialog setPwdDialog=new VisitorSetPwdDialog(activity,userName,pwd);
				setPwdDialog.setFromDialog(AccountManagerDialog.this);
				setPwdDialog.show();
			}
			
		}else{ //非游客
			final String userName = QualelioLogin.getInstance().getUserName();
			System.out.println("test username: "+userName);
			// A non-visitor needs both a non-empty user name and a non-empty session; otherwise
			// only a toast explains why nothing opened.
			if (userName != null && userName.length() > 0) {
				final String session = QualelioLogin.getInstance().getSession();
				if (session != null && session.length() > 0) {
					ProgressDialog mProgressDialog=new ProgressDialog(activity);
					mProgressDialog.setMessage("加载中...");
					// The progress dialog is handed to DialogAsyncTaskManager, and result receives
					// the raw response body; parseHttpResult must accept it before protect_flag is
					// read.
					DialogAsyncTaskManager asyncTask=new DialogAsyncTaskManager(mProgressDialog, new DialogAsyncTaskManager.AsyncTaskListener() {
						@Override
						public void result(String content) {
							if (QualelioHttpResult.parseHttpResult(activity, content)) {
								// protect_flag picks the flow: "0" opens the change dialog
								// directly, "1" verifies the phone first, "2" loads a web page
								// URL, and "3" tells the user to use a PC; any other value does
								// nothing.
								String type = Util.doJson(content, "protect_flag");
										if ("0".equals(type)) {
											ChangePwdCustomDialog changePwdCustomDialog = new ChangePwdCustomDialog(
													activity);
											changePwdCustomDialog.show();
										} else if ("1".equals(type)) {
											CheckPhoneDialog phoneDIalog = new CheckPhoneDialog(
													activity, AccountManagerDialog.this, "修改密码", userName, "下一步",
													new CheckPhoneDialog.CheckPhoneResult() {
														@Override
														public void checkResult(int resultCode, String phone) {
															// Only result code 0 from the phone check opens
															// SetPwdDialog, which receives the verified phone
															// number.
															if (0 == resultCode) {
																SetPwdDialog dialog = new SetPwdDialog(activity,
																		AccountManagerDialog.this, "修改密码",
																		userName, phone, false);
																dialog.show();
															}
														}
													});
											phoneDIalog.show();
										} else if ("2".equals(type)) {
											ProgressDialog mProgressDialog=new ProgressDialog(activity);
											mProgressDialog.setMessage("加载中...");
											DialogAsyncTaskManager asyncTask=new DialogAsyncTaskManager(mProgressDialog, new DialogAsyncTaskManager.AsyncTaskListener() {
												@Override
												public void result(String content) {
													if (QualelioHttpResult.parseHttpResult(activity, content)) {
														String url = Util.doJson(content, "url");
														int theme=QualelioAccountTool.getDialogThemeByAndroidVersion(activity);
														WebViewDialog webViewDialog = new WebViewDialog(
																activity, "修改密码", userName, url,theme);
														webViewDialog.show();
													}
													
												}
											});
											// This second request sends the user id and session,
											// while the first protect-type query sends only the
											// user name.
											asyncTask.getHttpRequest("https://account-service.example/account_service.php", QualelioHttpParams.generateChangePwdWebParams(QualelioLogin.getInstance().getUserId(), session));
										} else if ("3".equals(type)) {
											NoticeLoginPcDialog noticeLoginPc=new NoticeLoginPcDialog(activity, AccountManagerDialog.this, 
													"找回密码", "你绑定了邮箱或密保卡，请在电脑上访问http://account-portal.example通过验证后修改密码");
											noticeLoginPc.show();
										}
									}
								}
							});
					asyncTask.getHttpRequest("https://account-service.example/account_service.php", QualelioHttpParams.generateCheckProtectTypeParams(userName));
				}else{
					Toast.makeText(activity, "登录已过期，请退出重新登录", Toast.LENGTH_SHORT).show();
				}
		}else{
			Toast.makeText(activity,"还未登录，不能修改密码！", Toast.LENGTH_LONG).show();
			}
		  }
		}
		public void bindRealUserInfo()
		{
			// Real-name checking needs a non-empty user id and session; the request itself is
			// started on the UI thread through runOnUiThread.
			final String userId=QualelioLogin.getInstance().getUserId();
			if (userId != null && userId.length() > 0) {
				String session = QualelioLogin.getInstance().getSession();
				if (session != null && session.length() > 0) {
					activity.runOnUiThread(new Runnable() {
						public void run() {
							getIsAuthInfo();
						}
					});
				}else{
					Toast.makeText(activity, "登录已过期，请退出重新登录", Toast.LENGTH_SHORT).show();
				}
			}else{
				Toast.makeText(activity, "请先登录帐号，再来绑定！", Toast.LENGTH_LONG).show();
			}
		}
	public void bindPhone()
	{
		final String userName = QualelioLogin.getInstance().getUserName();
		if (userName != null && userName.length() > 0) {
			final String session = QualelioLogin.getInstance().getSession();
			if (session != null && session.length() > 0) {
				//判断 是否通过手机号注册的
				if(userName.length()==11&&Pattern.matches("[0-9]*", userName)){
					Toast.makeText(activity, "用手机号注册的用户，不能再绑定其它手机号", Toast.LENGTH_LONG).show();
				}else{
					ProgressDialog mProgressDialog=new ProgressDialog(activity);
					mProgressDialog.setMessage("加载中...");
					DialogAsyncTaskManager asyncTask=new DialogAsyncTaskManager(mProgressDialog, new DialogAsyncTaskManager.AsyncTaskListener() {
						@Override
						public void result(String content) {
							if(QualelioHttpResult.parseHttpResult(activity,content)){
								// Same protect_flag query as changePwd, but "0" opens the
								// bind-phone dialog for the user id, and "1" means a phone is
								// already bound.
								String type=Util.doJson(content, "protect_flag");
								if("0".equals(type)){
									//绑定手机号弹窗
									VisitorBindPhoneDialog phoneDialog=new VisitorBindPhoneDialog(activity,QualelioLogin.getInstance().getUserId());
									phoneDialog.setFromDialog(AccountManagerDialog.this);
									phoneDialog.show();
								}else if("1".equals(type)){
									Toast.makeText(activity, "你已经绑定了手机，不能重复绑定", Toast.LENGTH_SHORT).show();
								}else if ("2".equals(type)) {
									ProgressDialog mProgressDialog=new ProgressDialog(activity);
									mProgressDialog.setMessage("加载中...");
									DialogAsyncTaskManager asyncTask=new DialogAsyncTaskManager(mProgressDialog, new DialogAsyncTaskManager.AsyncTaskListener() {
										@Override
										public void result(String content) {
											if (QualelioHttpResult.parseHttpResult(activity, content)) {
												String url = Util.doJson(content, "url");
												int theme=QualelioAccountTool.getDialogThemeByAndroidVersion(activity);
												WebViewDialog webViewDialog = new WebViewDialog(
														activity, "绑定手机", userName, url,theme);
												webViewDialog.show();
											}

										}
									});
									// For flag "2" a bind-phone web URL is fetched with the user
									// id and session, then shown in a WebViewDialog themed for the
									// Android version.
									asyncTask.getHttpRequest("https://account-service.example/account_service.php", QualelioHttpParams.generateBindPwdWebParams(QualelioLogin.getInstance().getUserId(), session));
								}else if("3".equals(type)){
									NoticeLoginPcDialog noticeLoginPc=new NoticeLoginPcDialog(activity, AccountManagerDialog.this, 
											"绑定手机", "你绑定了邮箱或密保卡，请在电脑上访问http://account-portal.example通过验证后绑定手机");
									noticeLoginPc.show();
								}
							}
						}
					});
					asyncTask.getHttpRequest("https://account-service.example/account_service.php", QualelioHttpParams.generateCheckProtectTypeParams(userName));
				}
			}else{
				Toast.makeText(activity, "登录已过期，请退出重新登录", Toast.LENGTH_SHORT).show();
			}
		}else{
			Toast.makeText(activity, "请先登录帐号，再来绑定！", Toast.LENGTH_LONG).show();
		}
	}
	public void getIsAuthInfo()
	{
		// A non-cancelable loading dialog, 200 by 100 with its button hidden, is used as the
		// task's progress dialog while verification runs.
		VisitorLoadingDialog  vDialog=new VisitorLoadingDialog(activity,Util.getResId(activity, "qualelio_account_dialog_theme", "style"),Util.getResId(activity, "qualelio_account_visitor_loading", "layout"));
		vDialog.setDialogSize(200, 100);
		vDialog.setCanCancele(false);
		vDialog.setShowText(2, "正在验证实名信息中...\n");
		vDialog.setBtnVisible(1, View.GONE);
		account=new QualelioAccountInit(activity);
		DialogAsyncTaskManager.AsyncTaskListener listener=new DialogAsyncTaskManager.AsyncTaskListener() {
			@Override
			public void result(String content) {
				try {
					QualelioLog.getQualelioLog().logd("Acme get UserInfo response:："+ content);
					// An empty body is treated as a system error and is reported to the login
					// response before any JSON parsing is tried.
					if("".equals(content)){
						Toast.makeText(activity, "系统错误", Toast.LENGTH_LONG).show();
						QualelioLogin.getInstance().getmLoginResponse().onFailure(QualelioApiParams.TM_SDK_SYS_ERROR, "");
						return;
					}
					JSONObject jsonObject = new JSONObject(content);
					String code = jsonObject.optString("status_code");
					// Only status_code "0" carries isAuth: "1" shows the success dialog and passes
					// age and isAuth as JSON to onSuccess, for example {"age":"20","isAuth":"1"};
					// "0" opens the binding dialog; any other isAuth value does nothing.
					if ("0".equals(code)) {
						//是否实名认证
						String isAuth = Util.doJson(content, "isAuth");
						QualelioLog.getQualelioLog().logd("get user isAuth :："+ isAuth);
						if(isAuth.equals("1"))
						{
							BindRealUserSuccessDialog bindSuccessDialog=new BindRealUserSuccessDialog(activity);
							bindSuccessDialog.setFromDialog(AccountManagerDialog.this);
							bindSuccessDialog.show();
							Hashtable<String, String> table = new Hashtable<String,String>();
							String age = Util.doJson(content, "age");
							table.put("age", age);
							table.put("isAuth", isAuth);
							String temp_result = JSONHelper.toJSON(table).toString();
							QualelioLogin.getInstance().getmLoginResponse().onSuccess(QualelioApiParams.TM_SDK_IDENTITY_SUCCESS, temp_result);
						}else if(isAuth.equals("0"))
						{
							BindRealUserDialog bindRealUserDialog=new BindRealUserDialog(activity,QualelioLogin.getInstance().getUserId());
							bindRealUserDialog.setFromDialog(AccountManagerDialog.this);
							bindRealUserDialog.show();
						}
					} else if ("50001".equals(code)) {
						// On status 50001 the token is refreshed, and the callback calls this
						// method again, so each 50001 reply brings one more refresh and one more
						// request.
						account.setOnAccountInitCallback(new QualelioAccountInit.AccountInitCallback() {
							@Override
							public void callback() {
								getIsAuthInfo();
							}
						});
						account.refreshQualelioToken(QualelioLogin.getInstance().getQualelio_appId(),QualelioLogin.getInstance().getQualelio_appKey());
					} else {
						Toast.makeText(activity, "系统错误", Toast.LENGTH_LONG).show();
						QualelioLogin.getInstance().getmLoginResponse().onFailure(QualelioApiParams.TM_SDK_SYS_ERROR, "");
					}
				}catch(Exception e)
				{
					Toast.makeText(activity, "系统错误", Toast.LENGTH_LONG).show();
					QualelioLogin.getInstance().getmLoginResponse().onFailure(QualelioApiParams.TM_SDK_SYS_ERROR, "");
				}
			}
		};
		DialogAsyncTaskManager taskManager=new DialogAsyncTaskManager(vDialog, listener);
		taskManager.setAfterSleep(2);
		// The progress listener returns true for every update it receives.
		taskManager.setProgressListener(new DialogAsyncTaskManager.AsyncTaskProgressListener() {
			@Override
			public boolean updateProgress(String pram) {
				return true;
			}
		});
		taskManager.getHttpRequest("https://account-service.example/account_service.php", getAuthInfoHttpParams());
	}
	//获取是否实名认证参数
	private String getAuthInfoHttpParams()
	{
		// The signed string holds the keys in alphabetical order, with time in whole seconds
		// (1700000000123 ms becomes 1700000000). The MD5 is taken over that string plus the key
		// suffix, and sign_type and sign are appended after signing, so they are not part of the
		// signed text.
		long time = System.currentTimeMillis() / 1000;
		String temp = "anti_robot_udid=" + QualelioLogin.getInstance().getTm_imei()
				+ "&anti_robot_udid_type=3"
				+ "&app_id=" + QualelioLogin.getInstance().getQualelio_appId()
				+ "&service=2035"
				+ "&time=" + time
				+ "&token=" + QualelioLogin.getInstance().getQualelio_Token()
				+ "&uid=" + QualelioLogin.getInstance().getUserId();
		String sign = Util.MD5(temp + "&key=YOUR_SIGN_KEY");
		temp += "&sign_type=MD5&sign=" + sign;
		return temp;
	}

}
