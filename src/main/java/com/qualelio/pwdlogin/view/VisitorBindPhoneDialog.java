/*
 * Binds a phone number to the current account in one of two ways, chosen by the SIM and by the
 * user. When the device has a SIM and its number passes checkPhoneNum, that number is shown and
 * the button binds it without a code. Otherwise, or after the user taps the re-enter link, the
 * button first requests a code for a typed number. Once a session id comes back, it sends the code
 * with that id. Both bind paths end in bind, which closes the dialog and rewrites the local login
 * record for userId to the phone number.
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
import android.widget.Toast;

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
 * 绑定手机：本机号码可读时直接绑定（2008），否则输入手机号获取验证码（2011）后验证绑定（2012）
 */
public class VisitorBindPhoneDialog extends Dialog implements View.OnClickListener {
	private Activity activity;
	private String userId;
	/**
	 * Shown again when the close button closes this dialog; set through setFromDialog.
	 */
	private Dialog fromDialog = null;
	private ImageView closeView;
	private View simPhoneLayout;
	private EditText phoneEditText, codeEditText;
	private TextView reputView;
	private Button bindBtn;
	/**
	 * Null when there is no SIM or the read number fails checkPhoneNum; a non-null value is what
	 * selects the no-code layout in onCreate.
	 */
	private String simPhone = null;
	private String phone = null;
	/**
	 * Set from the reply to the code request; null means no code has been requested yet, so the
	 * next button press requests one instead of binding.
	 */
	private String sid = null;

	public VisitorBindPhoneDialog(Activity activity, String userId) {
		super(activity, Util.getResId(activity, "qualelio_account_dialog_theme", "style"));
		this.activity = activity;
		this.userId = userId;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(Util.getResId(activity, "qualelio_account_visitor_bind_phone", "layout"));
		setCancelable(false);

		closeView = (ImageView) findViewById(Util.getResId(activity, "qualelio_visitor_bind_phone_close_button", "id"));
		TextView userView = (TextView) findViewById(Util.getResId(activity, "qualelio_visitor_bind_phone_user", "id"));
		phoneEditText = (EditText) findViewById(Util.getResId(activity, "qualelio_visitor_bind_phone_edittext", "id"));
		codeEditText = (EditText) findViewById(Util.getResId(activity, "qualelio_visitor_bind_phone_edittext1", "id"));
		simPhoneLayout = findViewById(Util.getResId(activity, "qualelio_account_bind_phone_layout3", "id"));
		TextView simPhoneView = (TextView) findViewById(Util.getResId(activity, "qualelio_account_phone_num", "id"));
		reputView = (TextView) findViewById(Util.getResId(activity, "qualelio_account_bind_phone_reput", "id"));
		bindBtn = (Button) findViewById(Util.getResId(activity, "qualelio_visitor_bind_phone_btn", "id"));

		// The header shows the user name from the login singleton, not the userId passed in.
		userView.setText("帐号：" + QualelioLogin.getInstance().getUserName());
		// 本机号码可读时直接绑定本机号码
		if (Util.hasSimCard(activity)) {
			simPhone = QualelioAccountTool.checkPhoneNum(Util.getPhoneNumber(activity));
		}
		// The code field stays hidden on both paths until a code request succeeds.
		codeEditText.setVisibility(View.GONE);
		if (simPhone != null) {
			simPhoneView.setText(simPhone);
			phoneEditText.setVisibility(View.GONE);
			simPhoneLayout.setVisibility(View.VISIBLE);
			bindBtn.setText("立即绑定");
		} else {
			phoneEditText.setVisibility(View.VISIBLE);
			simPhoneLayout.setVisibility(View.GONE);
			bindBtn.setText("获取验证码");
		}

		closeView.setOnClickListener(this);
		reputView.setOnClickListener(this);
		bindBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (closeView == v) {
			dismiss();
			if (fromDialog != null && !fromDialog.isShowing()) {
				fromDialog.show();
			}
		}
		// Switching away from the SIM number only changes views. simPhone is kept but no longer
		// used, because the button checks the layout's visibility, not simPhone.
		if (reputView == v) {
			// 重新输入其他手机号
			simPhoneLayout.setVisibility(View.GONE);
			phoneEditText.setVisibility(View.VISIBLE);
			bindBtn.setText("获取验证码");
		}
		if (bindBtn == v) {
			// The SIM layout is checked before sid. Example: with a SIM number shown, a press
			// binds it at once; after re-enter, the first press requests a code and the second,
			// with sid now set, binds with the typed code.
			if (simPhoneLayout.getVisibility() == View.VISIBLE) {
				bindNoCode(simPhone);
			} else if (sid == null) {
				getPhoneCode();
			} else {
				bindWithCode();
			}
		}
	}

	/**
	 * 获取绑定验证码（2011）
	 */
	private void getPhoneCode() {
		// checkPhoneNum yields null for a number it rejects, and that stops the request.
		final String phoneNum = QualelioAccountTool.checkPhoneNum(phoneEditText.getText().toString().trim());
		if (phoneNum == null) {
			Toast.makeText(activity, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
			return;
		}
		ProgressDialog mProgressDialog = new ProgressDialog(activity);
		mProgressDialog.setMessage("加载中...");
		DialogAsyncTaskManager asyncTask = new DialogAsyncTaskManager(mProgressDialog,
				new DialogAsyncTaskManager.AsyncTaskListener() {
			@Override
			public void result(String content) {
				if (QualelioHttpResult.parseHttpResult(activity, content)) {
					// The phone is kept only on success, and the field is then locked, so the
					// number bound later is the one the code was sent to.
					phone = phoneNum;
					sid = Util.doJson(content, "sid");
					phoneEditText.setEnabled(false);
					codeEditText.setVisibility(View.VISIBLE);
					bindBtn.setText("立即绑定");
					Toast.makeText(activity, "验证码已发送", Toast.LENGTH_SHORT).show();
				}
			}
		});
		asyncTask.getHttpRequest("https://maccount-sdk.example/account_service.php",
				QualelioHttpParams.generateBindPhoneCode(phoneNum, QualelioLogin.getInstance().getSession(), userId));
	}

	/**
	 * 验证码绑定（2012）
	 */
	private void bindWithCode() {
		String code = codeEditText.getText().toString().trim();
		// Only an empty code is rejected locally; whether it is right is decided by the server
		// together with sid.
		if (code.length() <= 0) {
			Toast.makeText(activity, "验证码不能为空", Toast.LENGTH_SHORT).show();
			return;
		}
		bind(phone, QualelioHttpParams.generateValidBindPhoneCode(phone, QualelioLogin.getInstance().getSession(),
				userId, code, sid));
	}

	/**
	 * 本机号码免验证码绑定（2008）
	 */
	private void bindNoCode(String phoneNum) {
		String params = QualelioHttpParams.generateNoCodeBindParams(phoneNum, userId,
				QualelioLogin.getInstance().getSession());
		// A null parameter string is reported to the user as an expired login, and no request is
		// sent.
		if (params == null) {
			Toast.makeText(activity, "登录已过期，请退出重新登录", Toast.LENGTH_SHORT).show();
			return;
		}
		bind(phoneNum, params);
	}

	private void bind(final String phoneNum, String params) {
		ProgressDialog mProgressDialog = new ProgressDialog(activity);
		mProgressDialog.setMessage("加载中...");
		DialogAsyncTaskManager asyncTask = new DialogAsyncTaskManager(mProgressDialog,
				new DialogAsyncTaskManager.AsyncTaskListener() {
			@Override
			public void result(String content) {
				if (QualelioHttpResult.parseHttpResult(activity, content)) {
					// Closing on success does not reshow fromDialog, unlike the close button.
					dismiss();
					new LoginRecordsData(activity).updateUserNameRecord(userId, phoneNum);
					Toast.makeText(activity, "绑定成功", Toast.LENGTH_SHORT).show();
					QualelioDownLog.getDownLog().logcat("游客数据", "绑定手机成功", userId);
				}
			}
		});
		asyncTask.getHttpRequest("https://maccount-sdk.example/account_service.php", params);
	}

	public void setFromDialog(Dialog from) {
		fromDialog = from;
	}
}
