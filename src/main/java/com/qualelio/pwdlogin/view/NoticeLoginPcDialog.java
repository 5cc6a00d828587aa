/*
 * Shows a notice with a title and body text passed in by the caller, and keeps a reference to the
 * dialog that opened it. The OK button closes the notice and, only when that origin is a
 * ForgetPwdDialog, calls its returnFromDialog. The back button closes the notice and shows the
 * origin again if it is not already on screen.
 */
package com.qualelio.pwdlogin.view;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.qualelio.pwdlogin.common.Util;

public class NoticeLoginPcDialog extends Dialog implements android.view.View.OnClickListener {

	private Activity activity;
	private TextView back, titleview;
	private TextView accountWeb;
	/**
	 * May be null. Both buttons then simply close the notice.
	 */
	private Dialog fromDialog;
	private Button okBtn;
	private String title;
	private String spannableText;
	public NoticeLoginPcDialog(Activity context, 	Dialog fromDialog, 	String title, String spannableText) {
		super(context, Util.getResId(context, 
				   "qualelio_account_dialog_theme", 
				   "style"));
		activity = context;
		this.title = title;
		this.spannableText = spannableText;
		this.fromDialog = fromDialog;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(Util.getResId(activity, 
				   "qualelio_account_notice_pc", 
				   "layout"));
		back = (TextView) findViewById(Util.getResId(activity, 
				   "qualelio_back", 
				   "id"));
		titleview = (TextView) findViewById(Util.getResId(activity, 
				   "qualelio_notice_pc_title", 
				   "id"));
		back.setOnClickListener(this);
		okBtn = (Button) findViewById(Util.getResId(activity, 
				   "qualelio_okBtn", 
				   "id"));
		okBtn.setOnClickListener(this);
		accountWeb = (TextView) findViewById(Util.getResId(activity, 
				   "qualelio_notice_pc_text", 
				   "id"));
		titleview.setText(title);
		// The text is set as a plain String, so no spans or links are applied here.
		accountWeb.setText(spannableText);
	}

	@Override
	public void onClick(View v) {
		// Buttons are matched by reference to the fields found in onCreate, not by id.
		if (v == okBtn) {
			this.dismiss();
			if(fromDialog!=null){
				if(fromDialog instanceof ForgetPwdDialog){
					((ForgetPwdDialog)fromDialog).returnFromDialog();
				}
			}
		}
		if (v == back) {
			this.dismiss();
			// The isShowing check avoids calling show on an origin dialog that is already visible.
			if(fromDialog!=null && !fromDialog.isShowing()){
				fromDialog.show();
			}
		}

	}
}
