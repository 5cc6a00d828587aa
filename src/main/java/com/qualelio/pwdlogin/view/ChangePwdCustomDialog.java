/*
 * A dialog that changes the logged-in user's password from the old and new ones. It validates the
 * input, sends MD5 hashes of both passwords with the user id, and on a successful reply stores the
 * double-hashed new password and logs in with it. The eye toggle switches both fields between
 * plain and masked text.
 */
package com.qualelio.pwdlogin.view;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.qualelio.pwdlogin.common.Util;
import com.qualelio.pwdlogin.data.LoginRecordsData;
import com.qualelio.pwdlogin.service.DialogAsyncTaskManager;
import com.qualelio.pwdlogin.service.QualelioAccountTool;
import com.qualelio.pwdlogin.service.QualelioHttpParams;
import com.qualelio.pwdlogin.service.QualelioHttpResult;
import com.qualelio.pwdlogin.service.QualelioLogin;

/**
 * 描述：
 * 无密保帐号修改密码（旧密码 + 新密码），修改成功后用新密码登录
 */
public class ChangePwdCustomDialog extends Dialog implements View.OnClickListener {
	private Activity activity;
	private TextView userNameView;
	private EditText oldPwdEditText;
	private EditText newPwdEditText;
	private ImageView showPwdView;
	private Button changePwdBtn;

	/**
	 * The dialog style is looked up by name in the activity's resources.
	 */
	public ChangePwdCustomDialog(Activity activity) {
		super(activity, Util.getResId(activity, "qualelio_account_dialog_theme", "style"));
		this.activity = activity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(Util.getResId(activity, "qualelio_account_changepwd_custom", "layout"));

		userNameView = (TextView) findViewById(Util.getResId(activity, "qualelio_changepwd_user", "id"));
		oldPwdEditText = (EditText) findViewById(Util.getResId(activity, "qualelio_oldPwdEditText", "id"));
		newPwdEditText = (EditText) findViewById(Util.getResId(activity, "qualelio_newPwdEditText", "id"));
		showPwdView = (ImageView) findViewById(Util.getResId(activity, "qualelio_account_show_pwd", "id"));
		changePwdBtn = (Button) findViewById(Util.getResId(activity, "qualelio_changepwdAndLogin", "id"));

		// The shown name is read from QualelioLogin once, when the dialog is created.
		userNameView.setText("帐号：" + QualelioLogin.getInstance().getUserName());
		showPwdView.setOnClickListener(this);
		changePwdBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// These are two separate checks, and a view can match at most one of them.
		if (showPwdView == v) {
			// 显示/隐藏密码
			showPwdView.setSelected(!showPwdView.isSelected());
			if (showPwdView.isSelected()) {
				oldPwdEditText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				newPwdEditText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
			} else {
				oldPwdEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
				newPwdEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
			}
		}
		if (changePwdBtn == v) {
			changePwd();
		}
	}

	/**
	 * 修改密码（2004），成功后用新密码登录
	 */
	private void changePwd() {
		String oldPwd = oldPwdEditText.getText().toString();
		String newPwd = newPwdEditText.getText().toString();
		// The new password is passed before the old one. A false result ends the change without
		// any request.
		if (!QualelioAccountTool.checkPwdValid(activity, newPwd, oldPwd)) {
			return;
		}
		final String userName = QualelioLogin.getInstance().getUserName();
		// Storage and login use MD5 applied twice to the trimmed new password, while the request
		// carries single hashes. For example, "abc" is hashed once to send, and that hash is
		// hashed again to store.
		final String newPwdMd5 = Util.MD5(Util.MD5(newPwd.trim()));
		ProgressDialog mProgressDialog = new ProgressDialog(activity);
		mProgressDialog.setMessage("加载中...");
		DialogAsyncTaskManager asyncTask = new DialogAsyncTaskManager(mProgressDialog,
				new DialogAsyncTaskManager.AsyncTaskListener() {
			@Override
			public void result(String content) {
				// If parseHttpResult is false, nothing more happens here and the dialog stays open
				// so the user can try again.
				if (QualelioHttpResult.parseHttpResult(activity, content)) {
					dismiss();
					Toast.makeText(activity, "密码修改成功", Toast.LENGTH_SHORT).show();
					// The record is updated before userLogin, with the same double hash that
					// userLogin receives.
					new LoginRecordsData(activity).updateUserPwdRecord(userName, newPwdMd5);
					QualelioLogin.getInstance().userLogin(userName, newPwdMd5, "yes");
				}
			}
		});
		// Both passwords are trimmed before hashing, like newPwdMd5. The user id is read when the
		// request is built.
		asyncTask.getHttpRequest("https://maccount-sdk.example/account_service.php",
				QualelioHttpParams.generateChangePwdCustomParams(Util.MD5(oldPwd.trim()), Util.MD5(newPwd.trim()),
						QualelioLogin.getInstance().getUserId()));
	}
}
