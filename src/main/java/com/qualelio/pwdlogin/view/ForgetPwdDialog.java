/*
 * Starts password recovery for a typed account. A tap on the button trims and validates the name,
 * then asks the account service which protection the account has and branches on the protect_flag
 * field of the reply. Flag 1 chains CheckPhoneDialog into SetPwdDialog, flag 2 fetches a page
 * address and opens it in WebViewDialog, and flag 3 shows NoticeLoginPcDialog. Any other value, a
 * missing one included, only shows a toast. Each chained dialog gets this dialog as its origin,
 * and returnFromDialog closes this one and brings back the dialog given to setFromDialog.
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
import com.qualelio.pwdlogin.service.DialogAsyncTaskManager;
import com.qualelio.pwdlogin.service.QualelioAccountTool;
import com.qualelio.pwdlogin.service.QualelioHttpParams;
import com.qualelio.pwdlogin.service.QualelioHttpResult;

/**
 * 找回密码：按帐号的密保类型(2016 protect_flag)走手机验证、网页或提示到电脑上操作
 */
public class ForgetPwdDialog extends Dialog implements View.OnClickListener {
	private Activity activity;
	/**
	 * Starts as the name given by the caller and is used only to prefill the field; each tap on
	 * the button replaces it with the trimmed field text.
	 */
	private String userName;
	private Dialog fromDialog;
	private TextView back, forgetBtn;
	private EditText userNameEditText;

	public ForgetPwdDialog(Activity context, String userName) {
		super(context, Util.getResId(context, "qualelio_account_dialog_theme", "style"));
		activity = context;
		this.userName = userName;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(Util.getResId(activity, "qualelio_account_forget_pwd", "layout"));
		setCancelable(false);
		back = (TextView) findViewById(Util.getResId(activity, "qualelio_loginBack", "id"));
		userNameEditText = (EditText) findViewById(Util.getResId(activity,
				"qualelio_account_forget_edit_text", "id"));
		forgetBtn = (TextView) findViewById(Util.getResId(activity,
				"qualelio_account_forget_pwd_btn", "id"));
		// A null name leaves the field as the layout has it.
		if (userName != null) {
			userNameEditText.setText(userName);
		}
		back.setOnClickListener(this);
		forgetBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Back closes this dialog and, through returnFromDialog, shows the origin again if one was
		// set.
		if (v == back) {
			returnFromDialog();
		}
		if (v == forgetBtn) {
			userName = userNameEditText.getText().toString().trim();
			// A name that fails the check ends the tap with no request and no further message from
			// this class.
			if (QualelioAccountTool.checkUserNameValid(activity, userName)) {
				checkProtectType(userName);
			}
		}
	}

	private void checkProtectType(final String name) {
		ProgressDialog mProgressDialog = new ProgressDialog(activity);
		mProgressDialog.setMessage("加载中...");
		DialogAsyncTaskManager asyncTask = new DialogAsyncTaskManager(mProgressDialog,
				new DialogAsyncTaskManager.AsyncTaskListener() {
			@Override
			public void result(String content) {
				// A reply that fails parsing ends the callback with no branch taken, so nothing
				// new opens.
				if (!QualelioHttpResult.parseHttpResult(activity, content)) {
					return;
				}
				String type = Util.doJson(content, "protect_flag");
				// The constant is compared first, so a null flag falls through every branch to the
				// final toast instead of throwing.
				if ("1".equals(type)) {
					new CheckPhoneDialog(activity, ForgetPwdDialog.this, "找回密码", name, "下一步",
							new CheckPhoneDialog.CheckPhoneResult() {
						@Override
						public void checkResult(int resultCode, String phone) {
							// Only result code 0 goes on to set a new password. The verified phone
							// is passed along, and true makes SetPwdDialog come back through this
							// dialog once the password is saved.
							if (0 == resultCode) {
								new SetPwdDialog(activity, ForgetPwdDialog.this, "找回密码", name, phone, true).show();
							}
						}
					}).show();
				} else if ("2".equals(type)) {
					// A second request is needed here because the page address comes only from its
					// own reply.
					openWebPage(name);
				} else if ("3".equals(type)) {
					new NoticeLoginPcDialog(activity, ForgetPwdDialog.this, "找回密码",
							"你绑定了邮箱或密保卡，请在电脑上访问http://account-portal.example通过验证后找回密码").show();
				} else {
					Toast.makeText(activity, "该帐号没有绑定手机或密保，无法找回密码", Toast.LENGTH_LONG).show();
				}
			}
		});
		asyncTask.getHttpRequest("https://account-service.example/account_service.php",
				QualelioHttpParams.generateCheckProtectTypeParams(name));
	}

	private void openWebPage(final String name) {
		ProgressDialog mProgressDialog = new ProgressDialog(activity);
		mProgressDialog.setMessage("加载中...");
		DialogAsyncTaskManager asyncTask = new DialogAsyncTaskManager(mProgressDialog,
				new DialogAsyncTaskManager.AsyncTaskListener() {
			@Override
			public void result(String content) {
				if (QualelioHttpResult.parseHttpResult(activity, content)) {
					String url = Util.doJson(content, "url");
					new WebViewDialog(activity, "找回密码", name, url,
							QualelioAccountTool.getDialogThemeByAndroidVersion(activity)).show();
				}
			}
		});
		asyncTask.getHttpRequest("https://account-service.example/account_service.php",
				QualelioHttpParams.generateForgetPwdWebParams(name));
	}

	/**
	 * Optional; without it returnFromDialog only dismisses this dialog.
	 */
	public void setFromDialog(Dialog dialog) {
		fromDialog = dialog;
	}

	/** 关闭找回密码，回到打开它的界面 */
	public void returnFromDialog() {
		dismiss();
		// An origin already on screen is left as it is.
		if (fromDialog != null && !fromDialog.isShowing()) {
			fromDialog.show();
		}
	}
}
