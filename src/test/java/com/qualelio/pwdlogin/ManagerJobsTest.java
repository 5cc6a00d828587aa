package com.qualelio.pwdlogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.qualelio.android.sdk.api.QualelioAPI;
import com.qualelio.android.sdk.api.QualelioInit;
import com.qualelio.example.Host;
import com.qualelio.pwdlogin.service.LoginRecordsManager;
import com.qualelio.pwdlogin.service.QualelioLogin;
import com.qualelio.pwdlogin.view.AccountManagerDialog;
import com.qualelio.pwdlogin.view.AccountSwitchDialog;
import com.qualelio.pwdlogin.view.BindRealUserDialog;
import com.qualelio.pwdlogin.view.BindRealUserSuccessDialog;
import com.qualelio.pwdlogin.view.ChangePwdCustomDialog;
import com.qualelio.stub.AccountServer;
import com.qualelio.stub.AccountServer.Account;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Account manager, real name, age and exit, as a game calls them after init and a login. */
public class ManagerJobsTest extends LoginTestBase {

	/** Registers an account and logs it in through the login form, as a new player does. */
	Account loggedIn(String name, String pwd, boolean adult) throws Exception {
		Account a = account(name, pwd, adult);
		login();
		host.click(Host.dialog(), "qualelio_account_login_normal");
		loginWith(Host.dialog(), name, pwd);
		results.clear();
		return a;
	}

	Dialog manager() {
		QualelioAPI.getQualelioAPI().doAccountManager(game, callback);
		host.pump();
		assertTrue(Host.dialog() instanceof AccountManagerDialog);
		return Host.dialog();
	}

	static JSONObject body(String result, String prefix) throws Exception {
		assertTrue(result, result.startsWith(prefix));
		return new JSONObject(result.substring(prefix.length()));
	}

	@Test
	public void accountManagerChangesThePasswordThenLogsInSwitchesAndGoesBack() throws Exception {
		Account a = loggedIn("player11", "secret1", true);
		Dialog manager = manager();
		host.click(manager, "qualelio_changePwdRL");
		Dialog change = Host.dialog();
		assertTrue(change instanceof ChangePwdCustomDialog);
		assertEquals("帐号：player11", text(change, "qualelio_changepwd_user"));
		host.type(change, "qualelio_oldPwdEditText", "secret1");
		host.type(change, "qualelio_newPwdEditText", "newpwd1");
		host.click(change, "qualelio_changepwdAndLogin");

		assertFalse(change.isShowing());
		assertEquals(AccountServer.md5(AccountServer.md5("newpwd1")), a.pwd);
		assertEquals(a.pwd, new LoginRecordsManager(game).getRecentLoginRecord().getPwd());
		assertEquals(1, results.size());
		JSONObject user = body(results.get(0), "ok 1010001 ");
		assertEquals(a, server.bySession(user.getString("session")));
		assertEquals("player11", user.getString("userName"));

		host.click(manager, "qualelio_switchAccountRL");
		assertFalse(manager.isShowing());
		assertTrue(Host.dialog() instanceof AccountSwitchDialog);

		host.click(manager(), "qualelio_accountManagerBack");
		assertEquals("fail 1010003 操作取消", results.get(1));
	}

	@Test
	public void bindRealUserInfoBindsAnUnverifiedUserThenReportsHimVerified() throws Exception {
		QualelioAPI api = QualelioAPI.getQualelioAPI();
		api.dobindRealUserInfo("", callback);
		assertEquals("请先登录帐号，再来绑定！", ShadowToast.getTextOfLatestToast());
		QualelioLogin.getInstance().setSession("");
		api.dobindRealUserInfo("100001", callback);
		assertEquals("登录已过期，请退出重新登录", ShadowToast.getTextOfLatestToast());

		Account kid = loggedIn("player12", "secret2", false);
		api.dobindRealUserInfo(kid.userId, callback);
		host.pump();
		Dialog bind = Host.dialog();
		assertTrue(bind instanceof BindRealUserDialog);
		host.type(bind, "qualelio_visitor_bind_phone_edittext1", "张三");
		host.type(bind, "qualelio_visitor_bind_phone_edittext", "110101199003070012");
		host.click(bind, "qualelio_visitor_bind_phone_btn");
		assertEquals("身份证号码输入错误，请重新输入", ShadowToast.getTextOfLatestToast());
		assertEquals("", kid.idNumber);
		assertTrue(results.isEmpty());

		host.type(bind, "qualelio_visitor_bind_phone_edittext", "110101199003070011");
		host.click(bind, "qualelio_visitor_bind_phone_btn");
		assertFalse(bind.isShowing());
		assertEquals("张三", kid.realName);
		JSONObject user = body(results.get(0), "ok 1010001 ");
		assertEquals(AccountServer.ageOf("110101199003070011"), user.getString("age"));
		assertEquals("1", user.getString("isAuth"));

		api.dobindRealUserInfo(kid.userId, callback);
		host.pump();
		assertTrue(Host.dialog() instanceof BindRealUserSuccessDialog);
		JSONObject auth = body(results.get(1), "ok 1010011 ");
		assertEquals(user.getString("age"), auth.getString("age"));
		assertEquals("1", auth.getString("isAuth"));
	}

	@Test
	public void userAgeInfoAsksAgainWithAFreshTokenWhenItsTokenExpired() throws Exception {
		Account a = loggedIn("player13", "secret3", true);
		QualelioLogin.getInstance().setQualelio_Token("never-issued");
		QualelioAPI.getQualelioAPI().doUserAgeInfo(a.userId, callback);
		host.pump();
		assertEquals("[ok 1010001 {\"age\":\"" + AccountServer.ageOf(a.idNumber) + "\"}]", results.toString());
		assertTrue(server.tokens.contains(QualelioLogin.getInstance().getQualelio_Token()));
	}

	@Test
	public void exitEndsTheSessionAndTheNextApiNeedsInitAgain() throws Exception {
		loggedIn("player14", "secret4", true);
		String session = QualelioLogin.getInstance().getSession();
		assertTrue(server.sessions.containsKey(session));
		QualelioAPI api = QualelioAPI.getQualelioAPI();
		api.doExitQualelio();
		host.pump();
		assertFalse(server.sessions.containsKey(session));

		QualelioAPI fresh = QualelioAPI.getQualelioAPI();
		assertNotSame(api, fresh);
		int started = host.activities.size();
		Dialog top = Host.dialog();
		fresh.doAccountManager(game, callback);
		host.pump();
		assertEquals(started, host.activities.size());
		assertEquals(top, Host.dialog());

		QualelioInit init = new QualelioInit();
		init.setAppId("10001");
		init.setAppKey("key-of-10001");
		init.setVersion(3);
		fresh.doInitQualelioSDK(game, init, callback);
		host.pump();
		assertEquals("[ok 1010001 操作成功]", results.toString());
		manager();
	}
}
