package com.qualelio.pwdlogin;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.qualelio.android.sdk.api.QualelioAPI;
import com.qualelio.android.sdk.api.QualelioCallback;
import com.qualelio.android.sdk.api.QualelioInit;
import com.qualelio.example.Host;
import com.qualelio.stub.AccountServer;
import com.qualelio.stub.AccountServer.Account;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Init as a game does it, with the stand-ins, for the login tests. */
@RunWith(RobolectricTestRunner.class)
public abstract class LoginTestBase {

	Host host;
	Activity game;
	AccountServer server;
	final List<String> results = new ArrayList<String>();
	final QualelioCallback callback = new QualelioCallback() {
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
		QualelioInit init = new QualelioInit();
		init.setAppId("10001");
		init.setAppKey("key-of-10001");
		init.setVersion(3);
		QualelioAPI.getQualelioAPI().doInitQualelioSDK(game, init, callback);
		host.click(Host.dialog(), "btn_confirm");
		assertEquals("[ok 1010001 操作成功]", results.toString());
		results.clear();
	}

	@After
	public void tearDown() {
		QualelioAPI.getQualelioAPI().doExitQualelio();
		host.pump();
		host.close();
	}

	Account account(String name, String plainPwd, boolean adult) throws Exception {
		Account a = server.register(name, AccountServer.md5(AccountServer.md5(plainPwd)));
		a.idNumber = adult ? "110101199003070011" : "";
		return a;
	}

	void login() {
		QualelioAPI.getQualelioAPI().doLoginQualelio(game, callback);
		host.pump();
	}

	static String text(Dialog dialog, String id) {
		return ((TextView) Host.view(dialog, id)).getText().toString();
	}

	void loginWith(Dialog dialog, String name, String pwd) {
		host.type(dialog, "qualelio_account_edittext", name);
		host.type(dialog, "qualelio_account_pwd_edittext", pwd);
		host.click(dialog, "qualelio_account_login");
	}
}
