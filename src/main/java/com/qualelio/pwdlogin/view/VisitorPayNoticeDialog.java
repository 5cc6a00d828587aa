/*
 * Shown to a guest after a payment to offer setting a password. Any tap on its two views first
 * closes it. The set-password view then opens VisitorSetPwdDialog with the name and stored
 * password from the most recent login record.
 */
package com.qualelio.pwdlogin.view;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import com.qualelio.pwdlogin.common.Util;
import com.qualelio.pwdlogin.service.LoginRecordObject;
import com.qualelio.pwdlogin.service.LoginRecordsManager;

/**
 * @Description: 游客支付成功后提示设置密码
 */
public class VisitorPayNoticeDialog extends Dialog implements View.OnClickListener {
	private Activity activity;
	private View closeView;
	private View setPwdView;

	public VisitorPayNoticeDialog(Activity activity) {
		super(activity, Util.getResId(activity, "qualelio_account_dialog_theme", "style"));
		this.activity = activity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// There is no setCancelable(false) here, so the Dialog default leaves it closable with
		// Back.
		setContentView(Util.getResId(activity, "qualelio_iap_visitor_notice", "layout"));
		closeView = findViewById(Util.getResId(activity, "qualelio_iap_visitor_notice_close", "id"));
		setPwdView = findViewById(Util.getResId(activity, "qualelio_iap_visitor_notice_setpwd", "id"));
		closeView.setOnClickListener(this);
		setPwdView.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		dismiss();
		if (v == setPwdView) {
			// 游客帐号设置密码
			LoginRecordObject record = new LoginRecordsManager(activity).getRecentLoginRecord();
			// With no recent record, nothing further opens after the dismiss.
			if (record != null) {
				new VisitorSetPwdDialog(activity, record.getUserName(), record.getPwd()).show();
			}
		}
	}
}
