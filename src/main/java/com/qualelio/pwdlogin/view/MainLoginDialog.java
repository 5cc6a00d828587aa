/*
 * Shows the first login screen, which offers account login and also holds a visitor-login flow.
 * Tapping the account-login image closes this dialog and opens a LoginDialog. visitorLogin creates
 * a random password, hashes it, and sends a visitor registration request through
 * DialogAsyncTaskManager while a loading dialog is shown. The response is handed to
 * QualelioAccountTool.parsLoginResult, and this dialog is shown again if that parse reports
 * failure.
 */
package com.qualelio.pwdlogin.view;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.qualelio.android.stat.QualelioDownLog;
import com.qualelio.android.tool.QualelioTools;
import com.qualelio.pwdlogin.common.Util;
import com.qualelio.pwdlogin.service.DialogAsyncTaskManager;
import com.qualelio.pwdlogin.service.QualelioAccountInit;
import com.qualelio.pwdlogin.service.QualelioAccountTool;
import com.qualelio.pwdlogin.service.QualelioHttpParams;

public class MainLoginDialog extends Dialog implements android.view.View.OnClickListener{
	
	private ImageView normalImageView;
	private Activity activity;
	private ProgressDialog mProgressDialog;
	private QualelioAccountInit account;
	/**
	 * Set only by the first instance to run onCreate, and never cleared here, so later instances
	 * leave it pointing at the first.
	 */
	public static MainLoginDialog instance;
	public MainLoginDialog(Activity context) {
		super(context, Util.getResId(context, 
				   "qualelio_account_dialog_theme", 
				   "style"));
		activity = context;
		 // Created in the constructor so that visitorLogin can pass it to the result parser even
		 // if the dialog was never shown.
		 account = new QualelioAccountInit(activity);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(instance==null){
			instance = this;
		}
		setContentView(Util.getResId(activity, 
				   "qualelio_account_login_main", 
				   "layout"));
		// Back-key dismissal is off, so the user must pick a login path.
		setCancelable(false);
		normalImageView = (ImageView) this.findViewById(Util.getResId(activity, 
				   "qualelio_account_login_normal", 
				   "id"));
		normalImageView.setOnClickListener(this);
		QualelioDownLog.getDownLog().logcat("登录数据", "新用户弹出登录主界面", "-1");
	}
	
	private void createProgressDialog(){
		mProgressDialog = new ProgressDialog(activity);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setCancelable(false);
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.setTitle("温馨提示");
		mProgressDialog.setMessage("网络不太好, 缓慢登录中，请稍后");
		mProgressDialog.show();
	}

	@Override
	public void onClick(View v) {
		if(normalImageView.getId() == v.getId()){
			this.dismiss();
			// 点击进行账号登录
			QualelioDownLog.getDownLog().logcat("登录数据", "新用户点击帐号登录", "-1");
			LoginDialog loginDialog = new LoginDialog(activity);
			loginDialog.show();
		}
		
	}
	
	/**
	 * A field and not a local, so the result callback reads it when the response arrives. A second
	 * visitorLogin call before then would replace the value it sees.
	 */
	private String pwd = null;
	public void visitorLogin(){
		pwd = QualelioTools.getRandomCharAndNumr(16);
		// The 16-character random string is replaced by its MD5 hash, and that hash serves both as
		// the request password and as the value given to the parser.
		pwd = Util.MD5(pwd);
		final VisitorLoadingDialog vDialog = new VisitorLoadingDialog(activity, 
				Util.getResId(activity, 
				   "qualelio_account_dialog_theme", 
				   "style"), 
				Util.getResId(activity, 
				   "qualelio_account_visitor_loading", 
				   "layout"));
		vDialog.setDialogSize(350, 165);
		vDialog.setCanCancele(false);
		vDialog.setShowText(2, "正在玩命登录中...\n");
		vDialog.setBtnVisible(1, View.GONE);
		DialogAsyncTaskManager.AsyncTaskListener listener = new DialogAsyncTaskManager.AsyncTaskListener() {
			
			@Override
			public void result(String content) {
				LayoutInflater inflater = vDialog.getLayoutInflater();
				// The user name is passed as an empty string, and "visitor" is passed as the login
				// type.
				boolean ok = QualelioAccountTool.parsLoginResult(inflater, 
						activity, 
						"", 
						pwd, 
						content, 
						"visitor", 
						account);
				// On failure this main dialog is shown again so the user can choose a login path
				// once more.
				if(!ok){
					MainLoginDialog.this.show();
				}
			}
		};
		DialogAsyncTaskManager taskManager = new DialogAsyncTaskManager(vDialog, listener);
		taskManager.setAfterSleep(2);
		taskManager.setProgressListener(new DialogAsyncTaskManager.AsyncTaskProgressListener() {
			
			@Override
			public boolean updateProgress(String progress) {
				String userid = Util.doJson(progress, "userId");
				if(userid!=null && userid.length()>0){
					QualelioDownLog.getDownLog().logcat("游客数据", "新用户游客登录成功", userid);
					vDialog.setShowText(2, "游客"+userid+"登录成功\n正在进入游戏");
				}
				// Returns true for every progress update, including ones whose userId is missing
				// or empty, where the text is left unchanged.
				return true;
			}
		});
		taskManager.getHttpRequest("https://maccount-sdk.example/account_service.php", 
				QualelioHttpParams.getVisitorRegParams(pwd));
	}
}
