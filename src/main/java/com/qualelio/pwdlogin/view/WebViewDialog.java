/*
 * Loads a given account-service page in a WebView with JavaScript on, and exposes JsInterface to
 * the page under the name qualelio. The page reports finished operations by calling methods that
 * toast a message, and it can also close the dialog. The close button dismisses it too.
 */
package com.qualelio.pwdlogin.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.qualelio.android.stat.QualelioLog;
import com.qualelio.pwdlogin.common.Util;

/**
 * 帐号服务网页（修改密码、找回密码、绑定手机）。网页通过名为 qualelio 的 JavaScript 接口回调：
 * changePwd / forgetPwd / test 告知操作完成，closeDialog 关闭窗口。
 */
public class WebViewDialog extends Dialog implements View.OnClickListener {
	private Activity activity;
	private String title;
	private String userName;
	private String url;
	private TextView closeView;

	public WebViewDialog(Activity context, String title, String userName, String url, int themeResId) {
		super(context, themeResId);
		activity = context;
		this.title = title;
		this.userName = userName;
		this.url = url;
	}

	@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(Util.getResId(activity, "qualelio_account_webview", "layout"));
		// Back cannot close it, so either the close button or the page's closeDialog call has to.
		setCancelable(false);
		((TextView) findViewById(Util.getResId(activity, "qualelio_account_webview_title", "id"))).setText(title);
		closeView = (TextView) findViewById(Util.getResId(activity, "qualelio_account_webview_close", "id"));
		closeView.setOnClickListener(this);
		WebView webView = (WebView) findViewById(Util.getResId(activity, "qualelio_account_webview", "id"));
		webView.getSettings().setJavaScriptEnabled(true);
		// A set WebViewClient keeps links and redirects inside this WebView instead of handing
		// them to a browser.
		webView.setWebViewClient(new WebViewClient());
		// On current Android versions only methods marked @JavascriptInterface can be called from
		// the page.
		webView.addJavascriptInterface(new JsInterface(), "qualelio");
		QualelioLog.getQualelioLog().logd("WebViewDialog " + userName + " url:" + url);
		webView.loadUrl(url);
	}

	@Override
	public void onClick(View v) {
		if (v == closeView) {
			dismiss();
		}
	}

	private void notice(final String msg) {
		// Bridge calls arrive on a WebView thread rather than the main thread, so the toast is
		// posted to the UI thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/** 网页回调接口 */
	public class JsInterface {
		@JavascriptInterface
		public void changePwd() {
			notice("密码修改成功");
		}

		@JavascriptInterface
		public void forgetPwd() {
			notice("密码找回成功，请使用新密码登录");
		}

		@JavascriptInterface
		public void test() {
			notice("手机绑定成功");
		}

		@JavascriptInterface
		public void closeDialog() {
			// dismiss is posted to the UI thread for the same reason as the toasts.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dismiss();
				}
			});
		}
	}
}
