/*
 * Drives the password-login SDK through its dialogs the way a game would, checking the dialog on
 * top, the latest toast, the strings collected in results, the account server and the local login
 * records. Each test starts from initSdk, seeds accounts or login records, starts a login through
 * QualelioAPI or the base-class helpers, then presses buttons and fills fields by resource name.
 * Covered here are a first login with refused inputs, remembered login and switching between
 * records, and password recovery under each protection type.
 */
package com.qualelio.pwdlogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.qualelio.LoginTestBase;
import com.qualelio.android.sdk.api.QualelioAPI;
import com.qualelio.android.tool.QualelioTools;
import com.qualelio.example.Host;
import com.qualelio.pwdlogin.service.LoginRecordObject;
import com.qualelio.pwdlogin.service.LoginRecordsManager;
import com.qualelio.pwdlogin.service.QualelioLogin;
import com.qualelio.pwdlogin.view.AccountSwitchDialog;
import com.qualelio.pwdlogin.view.BindRealUserDialog;
import com.qualelio.pwdlogin.view.CheckPhoneDialog;
import com.qualelio.pwdlogin.view.ForgetPwdDialog;
import com.qualelio.pwdlogin.view.LoginDialog;
import com.qualelio.pwdlogin.view.MainLoginDialog;
import com.qualelio.pwdlogin.view.NoticeLoginPcDialog;
import com.qualelio.pwdlogin.view.SetPwdDialog;
import com.qualelio.pwdlogin.view.VisitorLoadingDialog;
import com.qualelio.pwdlogin.view.WebViewDialog;
import com.qualelio.stub.AccountServer;
import com.qualelio.stub.AccountServer.Account;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Login jobs as a game runs them: account login, remembered login and switching, forgotten password. */
public class LoginJobsTest extends LoginTestBase {

	/**
	 * Runs before every test; ManagerTest shows that without init the API opens nothing, so no
	 * test here could start a login.
	 */
	@Before
	public void initGame() {
		initSdk();
	}

	@Test
	public void firstLoginGoesThroughMainAndLoginDialogsAndStoresTheRecord() throws Exception {
		// Seeds the server with this account; with the true flag, the success below reports isAuth
		// "1" and the age taken from its idNumber.
		Account adult = account("player01", "secret1", true);
		login();
		Dialog main = Host.dialog();
		assertTrue(main instanceof MainLoginDialog);
		// The main dialog offers account login; the click replaces it on top with the LoginDialog
		// that every attempt below reuses.
		host.click(main, "qualelio_account_login_normal");
		Dialog dialog = Host.dialog();
		assertTrue(dialog instanceof LoginDialog);

		// Each row holds the name, the password and the expected toast: empty fields, a wrong
		// password, then an unknown name. After each refusal the form must still be open so the
		// next row can use it.
		String[][] refused = { { "", "", "请输入帐号" }, { "player01", "wrong99", "密码不正确" },
				{ "nobody01", "secret1", "帐号不存在" } };
		for (String[] r : refused) {
			loginWith(dialog, r[0], r[1]);
			assertEquals(r[2], ShadowToast.getTextOfLatestToast());
			assertTrue(dialog.isShowing());
		}
		// No refusal reaches the game callback, so results is still empty.
		assertTrue(results.isEmpty());

		// a token the server never issued is refreshed and the login tried again; the name is trimmed, lower-cased
		QualelioLogin.getInstance().setQualelio_Token("never-issued");
		loginWith(dialog, " Player01", "secret1");
		assertFalse(dialog.isShowing());
		assertEquals(1, results.size());
		// "ok 1010001 " is 11 characters (two letters, a space, seven digits and a space), so
		// substring(11) leaves only the JSON user object.
		assertTrue(results.get(0).startsWith("ok 1010001 "));
		JSONObject user = new JSONObject(results.get(0).substring(11));
		assertEquals(adult.userId, user.getString("userId"));
		assertEquals("player01", user.getString("userName"));
		// The session handed to the game has to map, on the server, to this same account.
		assertEquals(adult, server.bySession(user.getString("session")));
		assertEquals(AccountServer.ageOf(adult.idNumber), user.getString("age"));
		assertEquals("1", user.getString("isAuth"));

		// The login history is kept in a file under the SDK root path. The record read back holds
		// the password exactly as adult.pwd, not the typed "secret1", and is remembered.
		assertTrue(new File(QualelioTools.getRootFilePathHeader(game), "qualelio/login.db").isFile());
		LoginRecordObject record = new LoginRecordsManager(game).getRecentLoginRecord();
		assertEquals("player01", record.getUserName());
		assertEquals(adult.pwd, record.getPwd());
		assertEquals("yes", record.getIsRemember());
	}

	@Test
	public void rememberedAccountLogsInByItselfOrSwitchesAndForgottenOneFillsTheForm() throws Exception {
		// The false flag gives an account that has no real-name data yet, which is why its login
		// further down leads to BindRealUserDialog.
		Account adult = account("player01", "secret1", true);
		Account kid = account("player02", "secret2", false);
		LoginRecordsManager records = new LoginRecordsManager(game);
		// The remembered record is added last, so it becomes the recent record that the auto-login
		// picks; player02's record is kept but not remembered.
		records.addLoginRecord("player02", kid.pwd, "no", "-1");
		records.addLoginRecord("player01", adult.pwd, "yes", "-1");

		// With a remembered recent record, the login call shows a loading dialog that names the
		// user instead of the main dialog. Only btn2, the switch button, is visible. The pump lets
		// the auto-login finish and close the dialog.
		QualelioAPI.getQualelioAPI().doLoginQualelio(game, callback);
		Dialog loading = Host.dialog();
		assertTrue(loading instanceof VisitorLoadingDialog);
		assertEquals("淘米用户player01,欢迎你", text(loading, "qualelio_account_visitor_loading_text2"));
		assertEquals(View.GONE, Host.view(loading, "qualelio_account_visitor_loading_btn1").getVisibility());
		assertEquals(View.VISIBLE, Host.view(loading, "qualelio_account_visitor_loading_btn2").getVisibility());
		host.pump();
		assertFalse(loading.isShowing());
		assertEquals(1, results.size());
		assertEquals(adult.userId, new JSONObject(results.get(0).substring(11)).getString("userId"));

		// the switch button stops the auto-login and lists the records, newest first
		QualelioAPI.getQualelioAPI().doLoginQualelio(game, callback);
		// Switch is pressed before any pump, so the auto-login never completes and results stays
		// at one entry.
		host.click(Host.dialog(), "qualelio_account_visitor_loading_btn2");
		Dialog switcher = Host.dialog();
		assertTrue(switcher instanceof AccountSwitchDialog);
		assertEquals(1, results.size());
		ListView history = Host.view(switcher, "qualelio_historyLV");
		// Both records are listed. Position 0 is player01, added last, which matches newest first.
		assertEquals(2, history.getAdapter().getCount());

		// a remembered row logs in at once
		history.performItemClick(null, 0, 0);
		// Pumping lets the row's login complete; the switcher closes and a second result carries
		// the adult's userId.
		host.pump();
		assertFalse(switcher.isShowing());
		assertEquals(2, results.size());
		assertTrue(results.get(1).contains(adult.userId));

		// a row not remembered fills the form; logging in unremembered with age "0" starts real-name binding
		QualelioAPI.getQualelioAPI().doLoginQualelio(game, callback);
		host.click(Host.dialog(), "qualelio_account_visitor_loading_btn2");
		switcher = Host.dialog();
		history = Host.view(switcher, "qualelio_historyLV");
		// Position 1 is player02's unremembered record. It fills the name field and locks it
		// instead of logging in, so the password has to be typed.
		history.performItemClick(null, 1, 1);
		assertEquals("player02", text(switcher, "qualelio_account_edittext"));
		assertFalse(Host.view(switcher, "qualelio_account_edittext").isEnabled());
		host.click(switcher, "qualelio_account_selected");
		host.type(switcher, "qualelio_account_pwd_edittext", "secret2");
		host.click(switcher, "qualelio_account_login");
		// This account's login opens real-name binding instead of reporting to the game, so
		// results stays at two, and the stored record keeps remember "no".
		assertTrue(Host.dialog() instanceof BindRealUserDialog);
		assertEquals(2, results.size());
		assertEquals("no", records.getRecentLoginRecord().getIsRemember());

		// so the next login opens the form with the name filled in
		login();
		// Because the recent record is not remembered, what comes up is the LoginDialog with the
		// name, not the loading dialog.
		Dialog form = Host.dialog();
		assertTrue(form instanceof LoginDialog);
		assertEquals("player02", text(form, "qualelio_account_edittext"));
	}

	/**
	 * Types a name into the form, opens ForgetPwdDialog (which hides the form) and presses its
	 * submit button. What that button opens depends on the account, so the caller checks it.
	 */
	private Dialog forgetFrom(Dialog form, String name) {
		host.type(form, "qualelio_account_edittext", name);
		host.click(form, "qualelio_account_forget_pwd");
		Dialog forget = Host.dialog();
		assertTrue(forget instanceof ForgetPwdDialog);
		assertFalse(form.isShowing());
		host.click(forget, "qualelio_account_forget_pwd_btn");
		return forget;
	}

	@Test
	public void forgottenPasswordIsResetByPhoneThenTheLoginFormReturns() throws Exception {
		Account a = account("player03", "oldpwd1", true);
		// The bound phone is what sends this account's recovery through CheckPhoneDialog. player04
		// further down has no phone and gets a refusal instead.
		a.phone = "13800138003";
		Dialog form = loginForm();
		Dialog forget = forgetFrom(form, "player03");

		Dialog check = Host.dialog();
		assertTrue(check instanceof CheckPhoneDialog);
		host.type(check, "qualelio_check_phone_edittext", "13800138003");
		host.click(check, "qualelio_check_phone_btn");
		// The first click on the button sends a code to the typed number. enterSmsCode then fills
		// the code field and presses the same button again, as ManagerTest does by hand with
		// smsCode.
		enterSmsCode(check, "qualelio_check_phone_edittext1", "qualelio_check_phone_btn", "13800138003");

		Dialog set = Host.dialog();
		assertTrue(set instanceof SetPwdDialog);
		host.type(set, "qualelio_set_pwd_edittext", "newpwd1");
		// Saving the new password closes the recovery dialogs and shows the original form again.
		// That same form is used to log in with the new password.
		host.click(set, "qualelio_set_pwd_btn");
		assertFalse(forget.isShowing());
		assertTrue(form.isShowing());

		loginWith(form, "player03", "newpwd1");
		assertEquals(1, results.size());
		assertTrue(results.get(0).startsWith("ok 1010001 "));
	}

	@Test
	public void forgottenPasswordFollowsTheProtectType() throws Exception {
		account("player04", "secret4", true);
		// protectFlag 2 selects the web page and 3 the PC-only notice; player04 keeps the default
		// flag and has no phone.
		account("player05", "secret5", true).protectFlag = 2;
		account("player06", "secret6", true).protectFlag = 3;
		Dialog form = loginForm();

		// no protection, or no such account: a message, and back leads to the form
		String[][] refused = { { "player04", "该帐号没有绑定手机或密保，无法找回密码" }, { "nobody04", "帐号不存在" } };
		for (String[] r : refused) {
			Dialog forget = forgetFrom(form, r[0]);
			assertEquals(r[1], ShadowToast.getTextOfLatestToast());
			// The back button has to bring back the same form object, because the loop and the
			// cases after it keep using it.
			host.click(forget, "qualelio_loginBack");
			assertTrue(form.isShowing());
		}

		// web page (2019): served by the stand-in, calling back through "qualelio"
		Dialog forget = forgetFrom(form, "player05");
		Dialog web = Host.dialog();
		assertTrue(web instanceof WebViewDialog);
		WebView view = Host.view(web, "qualelio_account_webview");
		String url = shadowOf(view).getLastLoadedUrl();
		// The page is loaded from the test server's base URL, and its script calls the SDK through
		// the JavaScript interface registered as "qualelio".
		assertTrue(url.startsWith(host.stubs.base() + "/"));
		Object js = shadowOf(view).getJavascriptInterface("qualelio");
		// closeDialog is called by reflection, as the page's script would call it, because the
		// interface's class is not a type this test can name. The web dialog is only seen closed
		// after the pump.
		js.getClass().getMethod("closeDialog").invoke(js);
		host.pump();
		assertFalse(web.isShowing());
		// Closing the web page leaves ForgetPwdDialog open, so back is pressed to show the form
		// for the next case.
		host.click(forget, "qualelio_loginBack");

		// PC only: a notice whose button returns to the form
		forget = forgetFrom(form, "player06");
		Dialog notice = Host.dialog();
		assertTrue(notice instanceof NoticeLoginPcDialog);
		// The notice's button closes both the notice and the recovery dialog.
		host.click(notice, "qualelio_okBtn");
		assertFalse(forget.isShowing());
		assertTrue(form.isShowing());
	}
}
