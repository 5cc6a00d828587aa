package com.qualelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.junnet.heepay.service.HeepayServiceHelper;
import com.qualelio.android.sdk.api.QualelioAPI;
import com.qualelio.android.sdk.api.QualelioCallback;
import com.qualelio.android.sdk.api.QualelioInit;
import com.qualelio.example.Host;
import com.qualelio.stub.AccountServer;
import com.qualelio.stub.AccountServer.Account;
import com.shengpay.smc.sdk.pay.SMCPaymentClient;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** A game's activity with the stand-ins, and the steps a game takes before the job under test. */
@RunWith(RobolectricTestRunner.class)
public abstract class LoginTestBase {

	/** An adult's ID number (born 1990, valid check digit). */
	protected static final String ADULT_ID = "110101199003070011";

	protected Host host;
	protected Activity game;
	protected AccountServer server;
	/** What the game heard: "ok code response" or "fail code response". */
	protected final List<String> results = Collections.synchronizedList(new ArrayList<String>());
	protected final QualelioCallback callback = new QualelioCallback() {
		@Override
		public void onSuccess(int code, String response) {
			results.add("ok " + code + " " + response);
		}

		@Override
		public void onFailure(int code, String response) {
			results.add("fail " + code + " " + response);
		}
	};

	@Before
	public void setUp() throws Exception {
		host = new Host();
		server = host.stubs.account;
		server.appKeys.put("10001", "key-of-10001");
		game = host.start(Activity.class, new Intent());
	}

	@After
	public void tearDown() {
		QualelioAPI.getQualelioAPI().doExitQualelio();
		host.pump();
		PayTask.setResultStatus(null);
		SMCPaymentClient.setStatus(null);
		HeepayServiceHelper.setBillStatus(-1);
		WXAPIFactory.installed = true;
		host.close();
	}

	protected static QualelioInit init(String appId, String appKey, int version) {
		QualelioInit init = new QualelioInit();
		init.setAppId(appId);
		init.setAppKey(appKey);
		init.setVersion(version);
		return init;
	}

	/** Init as a game does it, the notice confirmed. */
	protected void initSdk() {
		QualelioAPI.getQualelioAPI().doInitQualelioSDK(game, init("10001", "key-of-10001", 3), callback);
		host.click(Host.dialog(), "btn_confirm");
		assertEquals("[ok 1010001 操作成功]", results.toString());
		results.clear();
	}

	protected Account account(String name, String plainPwd, boolean adult) throws Exception {
		Account a = server.register(name, AccountServer.md5(AccountServer.md5(plainPwd)));
		a.idNumber = adult ? ADULT_ID : "";
		return a;
	}

	/** Registers an account and logs it in through the login form, as a new player does. */
	protected Account loggedIn(String name, String pwd, boolean adult) throws Exception {
		Account a = account(name, pwd, adult);
		loginWith(loginForm(), name, pwd);
		results.clear();
		return a;
	}

	protected void login() {
		QualelioAPI.getQualelioAPI().doLoginQualelio(game, callback);
		host.pump();
	}

	/** The game's login, then the account form of the main login dialog. */
	protected Dialog loginForm() {
		login();
		host.click(Host.dialog(), "qualelio_account_login_normal");
		return Host.dialog();
	}

	protected void loginWith(Dialog dialog, String name, String pwd) {
		host.type(dialog, "qualelio_account_edittext", name);
		host.type(dialog, "qualelio_account_pwd_edittext", pwd);
		host.click(dialog, "qualelio_account_login");
	}

	/** The code the stand-in server would have texted to this phone. */
	protected String smsCode(String phone) {
		for (Map.Entry<String, String[]> e : server.smsCodes.entrySet()) {
			if (e.getValue()[0].equals(phone)) {
				return e.getValue()[1];
			}
		}
		return null;
	}

	/** Sends a wrong code, which the server refuses, then the one it texted to this phone. */
	protected void enterSmsCode(Dialog dialog, String codeField, String button, String phone) {
		String code = smsCode(phone);
		host.type(dialog, codeField, "x" + code);
		host.click(dialog, button);
		assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
		host.type(dialog, codeField, code);
		host.click(dialog, button);
	}

	protected static String text(Dialog dialog, String id) {
		return ((TextView) Host.view(dialog, id)).getText().toString();
	}

	/** The JSON that follows prefix in a result. */
	protected static JSONObject body(String result, String prefix) throws Exception {
		assertTrue(result, result.startsWith(prefix));
		return new JSONObject(result.substring(prefix.length()));
	}
}
