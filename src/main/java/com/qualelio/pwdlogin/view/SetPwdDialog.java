/*
 * Lets a user whose phone was already verified type a new password, and sends it to the account
 * service together with that phone number. The password is validated locally first. The request
 * carries a single MD5 of it, while the local login record stores MD5 applied twice. On success
 * the dialog closes. When returnToForgetPwd is true and the origin is a ForgetPwdDialog, that
 * dialog's returnFromDialog also runs, so the flow goes back past the recovery screen to whatever
 * opened it. Close instead just reshows the origin.
 */
package com.qualelio.pwdlogin.view;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.qualelio.pwdlogin.common.Util;
import com.qualelio.pwdlogin.data.LoginRecordsData;
import com.qualelio.pwdlogin.service.DialogAsyncTaskManager;
import com.qualelio.pwdlogin.service.QualelioAccountTool;
import com.qualelio.pwdlogin.service.QualelioHttpParams;
import com.qualelio.pwdlogin.service.QualelioHttpResult;

/**
 * 手机验证通过后设置新密码(2015)。phone 为已验证的手机号；
 * returnToForgetPwd 为 true 时（找回密码）设置成功后回到打开找回密码的界面。
 */
public class SetPwdDialog extends Dialog implements View.OnClickListener {
	private Activity activity;
	private Dialog fromDialog;
	private String title, userName, phone;
	/**
	 * Has an effect only when fromDialog is a ForgetPwdDialog.
	 */
	private boolean returnToForgetPwd;
	private TextView closeView, setPwdBtn;
	private EditText pwdEditText;

	public SetPwdDialog(Activity context, Dialog fromDialog, String title, String userName, String phone, boolean returnToForgetPwd) {
		super(context, Util.getResId(context, "qualelio_account_dialog_theme", "style"));
		activity = context;
		this.fromDialog = fromDialog;
		this.title = title;
		this.userName = userName;
		this.phone = phone;
		this.returnToForgetPwd = returnToForgetPwd;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(Util.getResId(activity, "qualelio_account_setpwd", "layout"));
		setCancelable(false);
		((TextView) findViewById(Util.getResId(activity, "qualelio_account_setpwd_title", "id"))).setText(title);
		((TextView) findViewById(Util.getResId(activity, "qualelio_account_setpwd_user", "id"))).setText(userName);
		closeView = (TextView) findViewById(Util.getResId(activity, "qualelio_account_setpwd_close", "id"));
		pwdEditText = (EditText) findViewById(Util.getResId(activity, "qualelio_set_pwd_edittext", "id"));
		setPwdBtn = (TextView) findViewById(Util.getResId(activity, "qualelio_set_pwd_btn", "id"));
		closeView.setOnClickListener(this);
		setPwdBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == closeView) {
			dismiss();
			// Close unwinds only to the direct origin, unlike a successful save.
			if (fromDialog != null && !fromDialog.isShowing()) {
				fromDialog.show();
			}
		}
		if (v == setPwdBtn) {
			final String pwd = pwdEditText.getText().toString().trim();
			// An invalid password stops here without a request.
			if (!QualelioAccountTool.checkPwdValid(activity, pwd)) {
				return;
			}
			ProgressDialog mProgressDialog = new ProgressDialog(activity);
			mProgressDialog.setMessage("加载中...");
			DialogAsyncTaskManager asyncTask = new DialogAsyncTaskManager(mProgressDialog,
					new DialogAsyncTaskManager.AsyncTaskListener() {
				@Override
				public void result(String content) {
					if (QualelioHttpResult.parseHttpResult(activity, content)) {
						// For a password p the request below sends MD5(p), while the record gets
						// MD5 of that hex string, MD5(MD5(p)).
						new LoginRecordsData(activity).updateUserPwdRecord(userName, Util.MD5(Util.MD5(pwd)));
						Toast.makeText(activity, "密码设置成功", Toast.LENGTH_SHORT).show();
						dismiss();
						// The instanceof check keeps a plain origin from being cast; with any
						// other origin only this dialog closes.
						if (returnToForgetPwd && fromDialog instanceof ForgetPwdDialog) {
							((ForgetPwdDialog) fromDialog).returnFromDialog();
						}
					}
				}
			});
			asyncTask.getHttpRequest("https://maccount-sdk.example/account_service.php",
					QualelioHttpParams.generateChangePwdParams(phone, Util.MD5(pwd)));
		}
	}
}
