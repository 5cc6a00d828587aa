/*
 * A sample game screen with one button per SDK entry point, stacked in a vertical column, that
 * writes every result the SDK reports to an on-screen log and to standard output. The user id
 * picked up from a successful JSON response is then passed to the age, real-name and pay requests.
 */
package com.qualelio.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualelio.android.sdk.api.PayInfo;
import com.qualelio.android.sdk.api.QualelioAPI;
import com.qualelio.android.sdk.api.QualelioCallback;
import com.qualelio.android.sdk.api.QualelioInit;

import org.json.JSONObject;

/**
 * A short example game: one button for each QualelioAPI call, and a line for each callback.
 */
public class GameActivity extends Activity implements QualelioCallback {

	/**
	 * These must match the id and key the server holds for this game; the runner registers exactly
	 * this pair before the activity starts.
	 */
	static final String APP_ID = "10001";
	static final String APP_KEY = "example-app-key";

	private TextView log;
	/**
	 * Starts empty, so age, real-name and pay taps made before a login succeeds send an empty user
	 * id.
	 */
	private String userId = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		addButton(layout, "初始化", v -> init());
		addButton(layout, "登录", v -> QualelioAPI.getQualelioAPI().doLoginQualelio(this, this));
		addButton(layout, "支付", v -> pay("6"));
		addButton(layout, "账号管理", v -> QualelioAPI.getQualelioAPI().doAccountManager(this, this));
		addButton(layout, "年龄", v -> QualelioAPI.getQualelioAPI().doUserAgeInfo(userId, this));
		addButton(layout, "实名认证", v -> QualelioAPI.getQualelioAPI().dobindRealUserInfo(userId, this));
		addButton(layout, "退出", v -> QualelioAPI.getQualelioAPI().doExitQualelio());
		log = new TextView(this);
		layout.addView(log);
		setContentView(layout);
	}

	private void addButton(LinearLayout layout, String text, View.OnClickListener listener) {
		Button button = new Button(this);
		button.setText(text);
		button.setOnClickListener(listener);
		layout.addView(button);
	}

	void init() {
		QualelioInit init = new QualelioInit();
		init.setAppId(APP_ID);
		init.setAppKey(APP_KEY);
		// QualelioInit asks for a version above 0, and 1 is the lowest such value.
		init.setVersion(1);
		QualelioAPI.getQualelioAPI().doInitQualelioSDK(this, init, this);
	}

	void pay(String amount) {
		PayInfo payInfo = new PayInfo();
		payInfo.setUserId(userId);
		// The current time in milliseconds gives a tap made in a new millisecond a new order id.
		payInfo.setOrderId("order-" + System.currentTimeMillis());
		payInfo.setProductAmount(amount);
		payInfo.setProductNum("1");
		payInfo.setProductName("60 钻石");
		payInfo.setProductInfo("example goods");
		payInfo.setCallbackUrl("http://game.example/pay_notify");
		QualelioAPI.getQualelioAPI().doPayQualelio(this, payInfo, this);
	}

	@Override
	public void onSuccess(int code, String response) {
		show("onSuccess", code, response);
		try {
			// optString gives "" when the key is missing, so a success without userId keeps the
			// last known id. A reply that is not a JSON object throws, and the catch ignores it.
			String id = new JSONObject(response).optString("userId");
			if (id.length() > 0) {
				userId = id;
			}
		} catch (Exception notJson) {
			// some results are plain text
		}
	}

	@Override
	public void onFailure(int code, String response) {
		show("onFailure", code, response);
	}

	private void show(String kind, int code, String response) {
		String line = kind + " " + code + " " + response;
		// log is created in onCreate before any button exists, so callbacks caused by taps find it
		// set.
		log.append(line + "\n");
		System.out.println("[game] " + line);
	}
}
