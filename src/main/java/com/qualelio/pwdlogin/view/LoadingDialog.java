/*
 * Shows a non-cancelable layout with the given user name while a remembered login runs. It sets no
 * click handlers and Back cannot close it, so the code that shows it must also dismiss it.
 */
package com.qualelio.pwdlogin.view;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.TextView;

import com.qualelio.pwdlogin.common.Util;

/**
 * 记住密码自动登录时的欢迎进度框
 */
public class LoadingDialog extends Dialog {
	private Activity activity;
	private String userName;

	public LoadingDialog(Activity context, String userName) {
		super(context, Util.getResId(context, "qualelio_account_dialog_theme", "style"));
		activity = context;
		this.userName = userName;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(Util.getResId(activity, "qualelio_account_login_loading", "layout"));
		setCancelable(false);
		TextView userNameTextView = (TextView) findViewById(Util.getResId(activity,
				"qualelio_userNameTextView", "id"));
		userNameTextView.setText(userName);
	}
}
