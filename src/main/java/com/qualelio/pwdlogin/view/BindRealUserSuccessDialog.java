/*
 * Shows a non-cancelable confirmation dialog after identity binding succeeds. The dialog offers
 * exactly one way out, chosen when onCreate runs: a return link when a source dialog was set
 * through setFromDialog, otherwise a close icon behind a yes/no confirmation. Unlike the
 * verification dialog, closing here reports nothing to the login response.
 */
package com.qualelio.pwdlogin.view;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualelio.pwdlogin.common.Util;

/**
 * @Description: 身份绑定成功
 */
public class BindRealUserSuccessDialog extends Dialog implements View.OnClickListener {
    private Activity activity;
    private Dialog fromDialog = null;
    private TextView returnView;
    private ImageView closeDialogView;

    public BindRealUserSuccessDialog(Activity activity) {
        super(activity, Util.getResId(activity, "qualelio_account_dialog_theme", "style"));
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Util.getResId(activity, "qualelio_account_bind_realuser_success", "layout"));
        setCancelable(false);

        returnView = (TextView) findViewById(Util.getResId(activity, "qualelio_back", "id"));
        closeDialogView = (ImageView) findViewById(Util.getResId(activity,
                "qualelio_visitor_bind_phone_close_button", "id"));

        // The two controls are mutually exclusive: exactly one of the return link and the close
        // icon is visible.
        if (fromDialog != null) {
            returnView.setVisibility(View.VISIBLE);
            closeDialogView.setVisibility(View.GONE);
        } else {
            returnView.setVisibility(View.GONE);
            closeDialogView.setVisibility(View.VISIBLE);
        }
        closeDialogView.setOnClickListener(this);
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
    }

    /**
     * 提示关闭对话框
     */
    private void closeDialog() {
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
                // Button 1 closes both the confirmation and this dialog; button 2 closes only the
                // confirmation and leaves this dialog open.
                if (btns == 1) {
                    vDialog.dismiss();
                    BindRealUserSuccessDialog.this.dismiss();
                } else if (btns == 2) {
                    vDialog.dismiss();
                }
            }
        });
        vDialog.show();
    }

    /**
     * Read only in onCreate, so it must be set before the dialog is first shown.
     */
    public void setFromDialog(Dialog from) {
        fromDialog = from;
    }
}
