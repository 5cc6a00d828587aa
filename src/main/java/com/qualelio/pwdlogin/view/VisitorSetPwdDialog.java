/*
 * Turns a guest account into a regular one by changing its password; the request sends the stored
 * guest password along with an MD5 of the new one. On success the local login record gets the
 * double MD5 of the new password and its type flag set to yes. The remember flag of the login
 * singleton is set when the name matches its user id. The same dialog then switches to a success
 * layout that shows the account and the new password in clear. The close button reshows an
 * optional origin; the success button only dismisses.
 */
package com.qualelio.pwdlogin.view;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualelio.android.stat.QualelioDownLog;
import com.qualelio.pwdlogin.common.Util;
import com.qualelio.pwdlogin.data.LoginRecordsData;
import com.qualelio.pwdlogin.service.DialogAsyncTaskManager;
import com.qualelio.pwdlogin.service.QualelioAccountTool;
import com.qualelio.pwdlogin.service.QualelioHttpParams;
import com.qualelio.pwdlogin.service.QualelioHttpResult;
import com.qualelio.pwdlogin.service.QualelioLogin;

/**
 * 描述：
 * 游客设置密码，设置成功后游客帐号成为普通帐号
 */
public class VisitorSetPwdDialog extends Dialog implements View.OnClickListener {
	private Activity activity;
	private String userName;
	/**
	 * Sent as it is as the old password; it is not hashed again here.
	 */
	private String pwd;
	private Dialog fromDialog = null;
	private ImageView closeView;
	private EditText pwdEditText;
	private Button setPwdBtn;
	/**
	 * Null until showSuccess loads the success layout, so its branch in onClick cannot match
	 * before then.
	 */
	private Button successBtn;

	/**
	 * @param userName 游客帐号
	 * @param pwd 登录记录中的游客密码
	 */
	public VisitorSetPwdDialog(Activity activity, String userName, String pwd) {
		super(activity, Util.getResId(activity, "qualelio_account_dialog_theme", "style"));
		this.activity = activity;
		this.userName = userName;
		this.pwd = pwd;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(Util.getResId(activity, "qualelio_account_visitor_set_pwd", "layout"));
		setCancelable(false);

		closeView = (ImageView) findViewById(Util.getResId(activity, "qualelio_visitor_change_pwd_close_button", "id"));
		TextView userView = (TextView) findViewById(Util.getResId(activity, "qualelio_visitor_change_pwd_user", "id"));
		pwdEditText = (EditText) findViewById(Util.getResId(activity, "qualelio_visitor_change_pwd_edittext", "id"));
		setPwdBtn = (Button) findViewById(Util.getResId(activity, "qualelio_visitor_change_pwd_btn", "id"));

		userView.setText("游客帐号：" + userName);
		closeView.setOnClickListener(this);
		setPwdBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (closeView == v) {
			dismiss();
			if (fromDialog != null && !fromDialog.isShowing()) {
				fromDialog.show();
			}
		}
		if (setPwdBtn == v) {
			setPwd();
		}
		if (successBtn == v) {
			dismiss();
		}
	}

	/**
	 * 用游客原密码修改为新密码（2004）
	 */
	private void setPwd() {
		final String newPwd = pwdEditText.getText().toString().trim();
		// A password that fails validation stops here with no request.
		if (!QualelioAccountTool.checkPwdValid(activity, newPwd)) {
			return;
		}
		ProgressDialog mProgressDialog = new ProgressDialog(activity);
		mProgressDialog.setMessage("加载中...");
		DialogAsyncTaskManager asyncTask = new DialogAsyncTaskManager(mProgressDialog,
				new DialogAsyncTaskManager.AsyncTaskListener() {
			@Override
			public void result(String content) {
				if (QualelioHttpResult.parseHttpResult(activity, content)) {
					// 登录记录改为普通帐号
					LoginRecordsData loginRecordsData = new LoginRecordsData(activity);
					// The record keeps MD5 of the MD5 hex, while the request carries a single MD5
					// of the new password.
					loginRecordsData.updateUserPwdRecord(userName, Util.MD5(Util.MD5(newPwd)));
					loginRecordsData.updateUserTypeRecord(userName, "yes");
					// The remember flag changes only when the guest name equals the singleton's
					// user id; otherwise only the stored record changes.
					if (userName.equals(QualelioLogin.getInstance().getUserId())) {
						QualelioLogin.getInstance().setmIsRemember("yes");
					}
					QualelioDownLog.getDownLog().logcat("游客数据", "游客设置密码成功", userName);
					showSuccess(newPwd);
				}
			}
		});
		asyncTask.getHttpRequest("https://maccount-sdk.example/account_service.php",
				QualelioHttpParams.generateChangePwdCustomParams(pwd, Util.MD5(newPwd), userName));
	}

	private void showSuccess(String newPwd) {
		// Replacing the content view keeps this dialog open, but the first layout's views leave
		// the screen, the close button among them, so from then on only the success button closes
		// it.
		setContentView(Util.getResId(activity, "qualelio_account_visitor_setpwd_success", "layout"));
		TextView text1 = (TextView) findViewById(Util.getResId(activity, "qualelio_account_setpwd_success_text1", "id"));
		TextView text2 = (TextView) findViewById(Util.getResId(activity, "qualelio_account_setpwd_success_text2", "id"));
		successBtn = (Button) findViewById(Util.getResId(activity, "qualelio_account_setpwd_success_btn", "id"));
		text1.setText("帐号：" + userName);
		// The typed password is shown in plain text beside the account name.
		text2.setText("密码：" + newPwd + "\n请牢记您的帐号和密码");
		successBtn.setOnClickListener(this);
	}

	public void setFromDialog(Dialog from) {
		fromDialog = from;
	}
}
