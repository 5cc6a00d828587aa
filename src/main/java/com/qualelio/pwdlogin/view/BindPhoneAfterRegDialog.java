/*
 * Shows a non-cancelable dialog that binds a phone number to the current account in two network
 * steps: requesting a verification code, then submitting that code. A successful code request
 * stores the returned sid and starts a Timer. The Timer counts down from 30 and sends each second
 * to vfcodeHandler, which relabels the code button and re-enables it at zero. phoneReg sends the
 * number, code, session, user id and stored sid; on success it updates the local login record and
 * closes. Every path that closes the dialog also cancels the Timer so no countdown messages
 * outlive it.
 */
package com.qualelio.pwdlogin.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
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

import java.util.Timer;
import java.util.TimerTask;

public class BindPhoneAfterRegDialog extends Dialog implements View.OnClickListener {

    private Activity activity;
    private RelativeLayout bindPhoneBtn;
    private RelativeLayout focusRL;
    private RelativeLayout bindlaterRL;
    private Button vfcodeView;
    private EditText vfcodeEditText;
    private EditText phoneNumberET;
    /**
     * Null until the first successful code request; the bind-later and bind-success paths check
     * for null before cancelling it.
     */
    private Timer timer = null;
    private TextView pwdProtectTip;
    /**
     * Only messages whose what equals this value are handled by vfcodeHandler; any other message
     * is ignored.
     */
    private final int VFCODEMESSAGE = 231655451;
    /**
     * Taken from the code-request response and sent back with the bind request, so it stays null
     * if phoneReg runs before any code request has succeeded.
     */
    private String sid = null;

    public BindPhoneAfterRegDialog(Activity activity) {
        super(activity, Util.getResId(activity, "qualelio_account_dialog_theme", "style"));
        this.activity = activity;
    }

    @SuppressLint("HandlerLeak")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Util.getResId(activity, "qualelio_account_bind_afterreg", "layout"));
        // With back-press cancelling disabled, the dialog closes only through the bind-later
        // button or a successful bind, and both of those stop the countdown timer.
        setCancelable(false);

        bindPhoneBtn = (RelativeLayout) findViewById(Util.getResId(activity, "qualelio_bindPhoneBtn", "id"));
        focusRL = (RelativeLayout) findViewById(Util.getResId(activity, "qualelio_focusRL", "id"));
        bindlaterRL = (RelativeLayout) findViewById(Util.getResId(activity, "qualelio_bindlaterRL", "id"));
        vfcodeView = (Button) findViewById(Util.getResId(activity, "qualelio_account_get_phone_code", "id"));

        vfcodeEditText = (EditText) findViewById(Util.getResId(activity, "qualelio_vfcodeEditText", "id"));
        pwdProtectTip = (TextView) findViewById(Util.getResId(activity, "qualelio_pwdProtectTip", "id"));
        phoneNumberET = (EditText) findViewById(Util.getResId(activity, "qualelio_phoneNumberET", "id"));
        bindlaterRL.setOnClickListener(this);
        bindPhoneBtn.setOnClickListener(this);
        vfcodeView.setOnClickListener(this);
        // Making this container focusable and giving it focus keeps the initial focus off the
        // phone and code input fields.
        focusRL.setFocusable(true);
        focusRL.setFocusableInTouchMode(true);
        focusRL.requestFocus();

        // 因为该TextView中有超链接，所以需要为他设置方法。
        pwdProtectTip.setMovementMethod(new LinkMovementMethod());
    }

    @Override
    public void onClick(View v) {
        if (vfcodeView == v) {
            String phoneNumber = phoneNumberET.getText().toString();
            // checkPhoneNum signals a rejected number with null; otherwise the value it returns,
            // not the raw field text, is what gets sent.
            phoneNumber = QualelioAccountTool.checkPhoneNum(phoneNumber);
            if (phoneNumber == null) {
                Toast.makeText(activity, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
                return;
            }
            getPhoneCode(phoneNumber);
        }

        if (bindPhoneBtn == v) {
            phoneReg();
        }

        if (bindlaterRL == v) {
            dismiss();
            // Cancelling stops the background countdown so it does not keep posting button updates
            // after the dialog is gone.
            if (timer != null) {
                timer.cancel();
            }
        }
    }

    public void getPhoneCode(final String phone) {
        // The button stays disabled while the request is in flight to block duplicate requests; it
        // is re-enabled only by the failure branch below or when the countdown reaches zero.
        vfcodeView.setEnabled(false);
        vfcodeView.setBackgroundResource(Util.getResId(activity, "qualelio_button_cancel_n", "drawable"));
        ProgressDialog mProgressDialog = new ProgressDialog(activity);
        mProgressDialog.setMessage("加载中...");
        DialogAsyncTaskManager asyncTask = new DialogAsyncTaskManager(mProgressDialog,
                new DialogAsyncTaskManager.AsyncTaskListener() {
            @Override
            public void result(String content) {
                if (QualelioHttpResult.parseHttpResult(activity, content)) {
                    // The sid must be stored before the countdown starts, because phoneReg later
                    // sends it with the entered code.
                    sid = Util.doJson(content, "sid");
                    phoneCodeSuccess(phone);
                } else {
                    vfcodeView.setEnabled(true);
                    vfcodeView.setBackgroundResource(Util.getResId(activity, "qualelio_vfcode_selector", "drawable"));
                }
            }
        });
        asyncTask.getHttpRequest("https://maccount-sdk.example/account_service.php",
                QualelioHttpParams.generateRegPhoneCode(phone));


    }


    @SuppressLint("HandlerLeak")
    private Handler vfcodeHandler = new Handler() {

        public void handleMessage(Message msg) {

            if (msg.what == VFCODEMESSAGE) {
                int seconds = msg.getData().getInt("seconds");
                // Positive values show the remaining seconds in a smaller font; zero restores the
                // label, the font size and the background, and enables the button.
                if (seconds > 0) {
                    vfcodeView.setText(seconds + "秒后重新获取");
                    vfcodeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                } else {
                    vfcodeView.setText("获取验证码");
                    vfcodeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    vfcodeView.setBackgroundResource(Util.getResId(activity, "qualelio_vfcode_selector", "drawable"));

                    vfcodeView.setEnabled(true);
                }
            }
        }
    };

    private void phoneCodeSuccess(final String phone) {
        timer = new Timer();

        // First run after 100 ms, then once a second.
        timer.schedule(new TimerTask() {

            // The value is posted and then decremented: runs send 30, 29, …, 1, 0, and after
            // sending 0 time becomes -1, so the Timer is cancelled after 31 messages.
            private int time = 30;

            @Override
            public void run() {

                Message msg = new Message();
                msg.what = VFCODEMESSAGE;
                Bundle bd = new Bundle();
                bd.putInt("seconds", time--);
                msg.setData(bd);
                vfcodeHandler.sendMessage(msg);
                if (time < 0) {
                    timer.cancel();
                }
            }
        }, 100, 1000);
    }

    public void phoneReg() {
        // userId is read now, before the request, so the login record is updated for the account
        // that made the request.
        final String phoneNum = phoneNumberET.getText().toString();
        String phoneCode = vfcodeEditText.getText().toString();
        final String userId = QualelioLogin.getInstance().getUserId();
        // Only emptiness is checked here; the number is not passed through checkPhoneNum as it is
        // in the code-request path.
        if (phoneNum == null || phoneNum.length() <= 0) {
            Toast.makeText(activity, "手机号不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        if (phoneCode == null || phoneCode.length() <= 0) {
            Toast.makeText(activity, "验证码不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        ProgressDialog mProgressDialog = new ProgressDialog(activity);
        mProgressDialog.setMessage("加载中...");
        DialogAsyncTaskManager asyncTask = new DialogAsyncTaskManager(mProgressDialog,
                new DialogAsyncTaskManager.AsyncTaskListener() {
            @Override
            public void result(String content) {
                if (QualelioHttpResult.parseHttpResult(activity, content)) {
                    // Failure needs no handling here because parseHttpResult receives the activity
                    // and the raw response.
                    dismiss();
                    if (timer != null) {
                        timer.cancel();
                    }
                    LoginRecordsData loginRecordsData = new LoginRecordsData(activity);
                    // Maps the stored user id to the newly bound phone number in the local login
                    // records.
                    loginRecordsData.updateUserNameRecord(userId, phoneNum);

                    Toast.makeText(activity, "绑定成功", Toast.LENGTH_SHORT).show();
                    QualelioDownLog.getDownLog().logcat("游客数据", "绑定手机成功", "-1");
                }
            }
        });
        // The sid from the latest successful code request pairs this code with that request.
        String bindParams = QualelioHttpParams.generateValidBindPhoneCode(phoneNum, QualelioLogin
                .getInstance().getSession(), userId, phoneCode, sid);
        asyncTask.getHttpRequest("https://maccount-sdk.example/account_service.php", bindParams);
    }

}
