/*
 * Verifies a phone number in two steps, and the field sid selects which step runs. The first press
 * validates the number and requests a code; a good reply stores sid, locks the number field, shows
 * the code field and relabels the button. Later presses send the number, sid and code, and success
 * closes the dialog and passes the phone to checkPhoneResult. Cancelling shows fromDialog again if
 * it is hidden.
 */
package com.qualelio.pwdlogin.view;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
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
 * 验证密保手机：先发验证码(2013)，再校验验证码(2014)，通过后以手机号回调 checkResult(0, 手机号)
 */
public class CheckPhoneDialog extends Dialog implements View.OnClickListener {
	private Activity activity;
	/**
	 * The dialog to return to on cancel; it may be null.
	 */
	private Dialog fromDialog;
	/**
	 * title and userName fill the two header texts. btnText replaces "get code" on the button once
	 * the code has been sent.
	 */
	private String title, userName, btnText;
	private CheckPhoneResult checkPhoneResult;
	private EditText phoneEditText, codeEditText;
	private TextView checkBtn;
	private String phone;
	/**
	 * sid stays null until the code request succeeds, and it serves as the step flag for both
	 * onClick and the reply handler.
	 */
	private String sid;

	public CheckPhoneDialog(Activity context, Dialog fromDialog, String title, String userName,
			String btnText, CheckPhoneResult checkPhoneResult) {
		super(context, Util.getResId(context, "qualelio_account_dialog_theme", "style"));
		activity = context;
		this.fromDialog = fromDialog;
		this.title = title;
		this.userName = userName;
		this.btnText = btnText;
		this.checkPhoneResult = checkPhoneResult;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(Util.getResId(activity, "qualelio_account_check_phone", "layout"));
		((TextView) findViewById(Util.getResId(activity, "qualelio_check_phone_title", "id"))).setText(title);
		((TextView) findViewById(Util.getResId(activity, "qualelio_check_phone_user", "id"))).setText(userName);
		phoneEditText = (EditText) findViewById(Util.getResId(activity, "qualelio_check_phone_edittext", "id"));
		codeEditText = (EditText) findViewById(Util.getResId(activity, "qualelio_check_phone_edittext1", "id"));
		checkBtn = (TextView) findViewById(Util.getResId(activity, "qualelio_check_phone_btn", "id"));
		codeEditText.setVisibility(View.GONE);
		checkBtn.setText("获取验证码");
		checkBtn.setOnClickListener(this);
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Only a cancel, such as the back key, runs this; the dismiss after success does
				// not bring fromDialog back.
				if (fromDialog != null && !fromDialog.isShowing()) {
					fromDialog.show();
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		if (v != checkBtn) {
			return;
		}
		if (sid == null) {
			// The value checkPhoneNum returns, not the raw text, is kept in phone and used in both
			// requests.
			phone = QualelioAccountTool.checkPhoneNum(phoneEditText.getText().toString().trim());
			if (phone == null) {
				Toast.makeText(activity, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
			} else {
				request(QualelioHttpParams.generateChangePwdPhoneCode(phone));
			}
		} else {
			String code = codeEditText.getText().toString().trim();
			// An empty code after trimming is refused on the device, without any request.
			if (code.length() <= 0) {
				Toast.makeText(activity, "验证码不能为空", Toast.LENGTH_SHORT).show();
			} else {
				request(QualelioHttpParams.generateValidPwdPhoneCode(phone, sid, code));
			}
		}
	}

	private void request(String params) {
		ProgressDialog mProgressDialog = new ProgressDialog(activity);
		mProgressDialog.setMessage("加载中...");
		DialogAsyncTaskManager asyncTask = new DialogAsyncTaskManager(mProgressDialog,
				new DialogAsyncTaskManager.AsyncTaskListener() {
			@Override
			public void result(String content) {
				if (!QualelioHttpResult.parseHttpResult(activity, content)) {
					return;
				}
				// One listener serves both steps; a null sid means this reply answers the code
				// request.
				if (sid == null) {
					// doJson gives "" when the reply has no sid. That is still not null, so the
					// next press goes to the verify step.
					sid = Util.doJson(content, "sid");
					phoneEditText.setEnabled(false);
					codeEditText.setVisibility(View.VISIBLE);
					checkBtn.setText(btnText);
					Toast.makeText(activity, "验证码已发送", Toast.LENGTH_SHORT).show();
				} else {
					dismiss();
					// Success reports code 0. No failure path here calls checkResult.
					checkPhoneResult.checkResult(0, phone);
				}
			}
		});
		asyncTask.getHttpRequest("https://maccount-sdk.example/account_service.php", params);
	}

	public interface CheckPhoneResult {
		void checkResult(int resultCode, String phone);
	}
}
