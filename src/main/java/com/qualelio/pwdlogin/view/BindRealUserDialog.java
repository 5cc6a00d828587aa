/*
 * Shows a non-cancelable real-name verification dialog that collects an identity number and a real
 * name, checks them locally, and sends them in a signed request. The outcome goes to the login
 * response held by QualelioLogin. Success passes a JSON string with user id, name, session, age
 * and isAuth; an IP-limit reply, a failed parse, a JSON error and the close-confirmation path each
 * report a failure code. setFromDialog must be called before the dialog is first shown, because
 * onCreate reads fromDialog only once to decide whether the return link appears.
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

import com.qualelio.android.intf.JSONHelper;
import com.qualelio.android.sdk.api.QualelioApiParams;
import com.qualelio.android.tool.IdcardValidator;
import com.qualelio.pwdlogin.common.Util;
import com.qualelio.pwdlogin.service.DialogAsyncTaskManager;
import com.qualelio.pwdlogin.service.QualelioHttpResult;
import com.qualelio.pwdlogin.service.QualelioLogin;

import java.util.Hashtable;

import org.json.JSONException;

/**
 * @Description: 实名认证界面
 */
public class BindRealUserDialog extends Dialog implements View.OnClickListener {
    private TextView userNameView;
    private EditText identityIdEdit, realNameEdit;
    private Activity activity;
    private Button bindBtn;
    private String userId = null;
    /**
     * Only its nullness matters: when non-null, a return link is shown that simply dismisses this
     * dialog.
     */
    private Dialog fromDialog = null;
    private TextView returnView;
    private ImageView closeDialogView;

    public BindRealUserDialog(Activity activity, String userId) {
        super(activity, Util.getResId(activity, "qualelio_account_dialog_theme", "style"));
        this.activity = activity;
        this.userId = userId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Util.getResId(activity, "qualelio_account_bind_realuser", "layout"));
        setCancelable(false);

        closeDialogView = (ImageView) findViewById(Util.getResId(activity,
                "qualelio_visitor_bind_phone_close_button", "id"));

        bindBtn = (Button) findViewById(Util.getResId(activity, "qualelio_visitor_bind_phone_btn", "id"));
        identityIdEdit = (EditText) findViewById(Util.getResId(activity, "qualelio_visitor_bind_phone_edittext", "id"));
        realNameEdit = (EditText) findViewById(Util.getResId(activity, "qualelio_visitor_bind_phone_edittext1", "id"));
        userNameView = (TextView) findViewById(Util.getResId(activity, "qualelio_visitor_bind_phone_user", "id"));
        returnView = (TextView) findViewById(Util.getResId(activity, "qualelio_back", "id"));

        // The close icon is set GONE in both branches; only the return link's visibility depends
        // on fromDialog.
        if (fromDialog != null) {
            returnView.setVisibility(View.VISIBLE);
            closeDialogView.setVisibility(View.GONE);
        } else {
            returnView.setVisibility(View.GONE);
            closeDialogView.setVisibility(View.GONE);
        }
        userNameView.setText("淘米帐号：" + QualelioLogin.getInstance().getUserName());

        closeDialogView.setOnClickListener(this);
        bindBtn.setOnClickListener(this);
        returnView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (returnView == v) {
            dismiss();
        }
        if (closeDialogView == v) {
            closeDialog();
        }
        if (bindBtn == v) {
            bindUserIdentity();
        }
    }

    /**
     * 提示关闭对话框
     */
    private void closeDialog() {
        // Confirmation dialog: button 1 confirms leaving, button 2 goes back to the form.
        final VisitorLoadingDialog vDialog = new VisitorLoadingDialog(activity, Util.getResId(
                activity, "qualelio_account_dialog_theme", "style"), Util.getResId(activity,
                "qualelio_account_close_notice", "layout"));
        vDialog.setDialogSize(320, 150);
        vDialog.setCanCancele(false);
        vDialog.setShowText(1, "实名认证");
        vDialog.setShowText(2, "确认退出？");
        vDialog.setBtnVisible(1, View.VISIBLE);
        vDialog.setBtnVisible(2, View.VISIBLE);
        vDialog.setOnClickListener(new VisitorLoadingDialog.VisitorLoadingOnClickListener() {

            @Override
            public void onClick(int btns, View v) {
                if (btns == 1) {
                    // Leaving verification counts as an identity failure, so the login response is
                    // notified before both dialogs close.
                    QualelioLogin.getInstance().getmLoginResponse().onFailure(QualelioApiParams.TM_SDK_IDENTITY_FAILED, "实名认证失败");
                    vDialog.dismiss();
                    BindRealUserDialog.this.dismiss();
                } else if (btns == 2) {
                    vDialog.dismiss();
                }
            }
        });
        vDialog.show();
    }

    /**
     * 绑定用户身份信息
     */
    public void bindUserIdentity() {
        String identityId = identityIdEdit.getText().toString();
        String userRealName = realNameEdit.getText().toString();

        // Emptiness is checked before trimming, so input made only of spaces passes here and
        // reaches the validator trimmed to an empty string.
        if (identityId == null || identityId.length() <= 0) {
            Toast.makeText(activity, "身份证号码不能为空", Toast.LENGTH_SHORT)
                    .show();
            return;
        }

        if (userRealName == null || userRealName.length() <= 0) {
            Toast.makeText(activity, "姓名不能为空", Toast.LENGTH_SHORT).show();
            return;
        }

		if (identityId != null && !"".equals(identityId)) {
			// Only the identity number is trimmed; the real name is sent exactly as typed.
			identityId = identityId.trim();
			IdcardValidator iv = new IdcardValidator();
			if (!iv.isValidatedAllIdcard(identityId)) {
				Toast.makeText(activity, "身份证号码输入错误，请重新输入", Toast.LENGTH_SHORT).show();
				return;
			}
		}

        ProgressDialog mProgressDialog = new ProgressDialog(activity);
        mProgressDialog.setMessage("加载中...");

        DialogAsyncTaskManager asyncTask = new DialogAsyncTaskManager(mProgressDialog,
                new DialogAsyncTaskManager.AsyncTaskListener() {
            @Override
            public void result(String content) {
                // This status code is tested before parseHttpResult, so an IP-limit reply gets its
                // own message and a system-error failure instead of the generic handling.
                String status_code = Util.doJson(content, "status_code");
                if (status_code.equals("20014")) {
                    Toast.makeText(activity, "访问IP被限制，请稍后再试", Toast.LENGTH_SHORT)
                            .show();
                    QualelioLogin.getInstance().getmLoginResponse().onFailure(QualelioApiParams.TM_SDK_SYS_ERROR, "实名认证失败");
                } else if (QualelioHttpResult.parseHttpResult(activity, content)) {
                    String age = Util.doJson(content, "age");
                    String isAuth = Util.doJson(content, "isAuth");
                    // The success payload combines identity values taken from QualelioLogin with
                    // the age and isAuth fields read from the response.
                    Hashtable<String, String> table = new Hashtable<String, String>();
                    table.put("userId", QualelioLogin.getInstance().getUserId());
                    table.put("userName", QualelioLogin.getInstance().getUserName());
                    table.put("session", QualelioLogin.getInstance().getSession());
                    table.put("age", age);
                    table.put("isAuth", isAuth);
                    try {
                        // If JSON conversion fails, the dialog stays open and the caller receives
                        // a system-error failure instead of success.
                        String temp_result = JSONHelper.toJSON(table).toString();
                        QualelioLogin.getInstance().getmLoginResponse()
                                .onSuccess(QualelioApiParams.TM_SDK_SUCCESS, temp_result);
                        dismiss();
                        Toast.makeText(activity, "实名认证成功", Toast.LENGTH_SHORT).show();
                    } catch (JSONException e) {
                        Toast.makeText(activity, "实名认证失败", Toast.LENGTH_SHORT).show();
                        QualelioLogin.getInstance().getmLoginResponse().onFailure(QualelioApiParams.TM_SDK_SYS_ERROR, "实名认证失败");
                    }
                } else {
                    QualelioLogin.getInstance().getmLoginResponse()
                            .onFailure(QualelioApiParams.TM_SDK_SYS_ERROR, "实名认证失败");
                }
            }
        });
        asyncTask.getHttpRequest("https://maccount-sdk.example/account_service.php", getIdCardParams(identityId, userRealName));
    }

    /**
     * Builds the request body as key=value pairs in alphabetical key order; the MD5 signature is
     * taken over that string plus the secret key, and only the signature, not the key, is appended
     * to the result.
     */
    private static String getIdCardParams(String identity, String realName) {
        String sign = "";
        String session = QualelioLogin.getInstance().getSession();
        String userId = QualelioLogin.getInstance().getUserId();
        // Unix time in whole seconds, e.g. 12345678 ms becomes 12345.
        long time = System.currentTimeMillis() / 1000L;
        String key = "YOUR_SIGN_KEY";
        // The service field is fixed at 2030 for this call, and the values are concatenated
        // without URL encoding.
        String temp = "app_id=" + QualelioLogin.getInstance().getQualelio_appId() + "&identity=" + identity
                + "&real_name=" + realName + "" +
                "&service=2030" + "&session=" + session + "&time=" + time + "&uid=" + userId;
        sign = Util.MD5(temp + "&key=" + key);
        return temp + "&sign_type=MD5&sign=" + sign;
    }

    /**
     * Must be called before show(), since onCreate is the only place that reads fromDialog.
     */
    public void setFromDialog(Dialog from) {
        fromDialog = from;
    }
}
