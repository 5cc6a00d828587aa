/*
 * Calls the account manager, real-name binding, the age query and exit through QualelioAPI after
 * initSdk and a login. It then presses the manager's buttons while the test changes protectFlag,
 * phone or idNumber directly on the server's Account. manager() opens the manager dialog each time
 * it is needed. expect() presses a button, asserts a page, toast or dialog class, and dismisses
 * whatever opened. The server's pwd, phone, idNumber, sessions and tokens show whether each flow
 * reached it.
 */
package com.qualelio.pwdlogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;

import com.qualelio.LoginTestBase;
import com.qualelio.android.sdk.api.QualelioAPI;
import com.qualelio.example.Host;
import com.qualelio.pwdlogin.service.LoginRecordObject;
import com.qualelio.pwdlogin.service.LoginRecordsManager;
import com.qualelio.pwdlogin.service.QualelioLogin;
import com.qualelio.pwdlogin.view.AccountManagerDialog;
import com.qualelio.pwdlogin.view.AccountSwitchDialog;
import com.qualelio.pwdlogin.view.BindRealUserDialog;
import com.qualelio.pwdlogin.view.BindRealUserSuccessDialog;
import com.qualelio.pwdlogin.view.ChangePwdCustomDialog;
import com.qualelio.pwdlogin.view.CheckPhoneDialog;
import com.qualelio.pwdlogin.view.MainLoginDialog;
import com.qualelio.pwdlogin.view.NoticeLoginPcDialog;
import com.qualelio.pwdlogin.view.SetPwdDialog;
import com.qualelio.pwdlogin.view.VisitorBindPhoneDialog;
import com.qualelio.pwdlogin.view.VisitorSetPwdDialog;
import com.qualelio.pwdlogin.view.WebViewDialog;
import com.qualelio.stub.AccountServer;
import com.qualelio.stub.AccountServer.Account;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * Account manager, real name, age and exit, as a game calls them after init and a login; then the
 * branches they rest on: protection types, guests, binding by SIM number or SMS code, token retries.
 */
public class ManagerTest extends LoginTestBase {

	@Before
	public void initGame() {
		initSdk();
	}

	/**
	 * The manager is checked only after the pump. exitEndsTheSessionAndTheNextApiNeedsInitAgain
	 * relies on this helper failing when no init has run.
	 */
	Dialog manager() {
		QualelioAPI.getQualelioAPI().doAccountManager(game, callback);
		host.pump();
		assertTrue(Host.dialog() instanceof AccountManagerDialog);
		return Host.dialog();
	}

	@Test
	public void accountManagerChangesThePasswordThenLogsInSwitchesAndGoesBack() throws Exception {
		Account a = loggedIn("player11", "secret1", true);
		Dialog manager = manager();
		// With no phone and the default flag, changing the password opens the custom dialog, which
		// shows the account name.
		host.click(manager, "qualelio_changePwdRL");
		Dialog change = Host.dialog();
		assertTrue(change instanceof ChangePwdCustomDialog);
		assertEquals("帐号：player11", text(change, "qualelio_changepwd_user"));
		host.type(change, "qualelio_oldPwdEditText", "secret1");
		host.type(change, "qualelio_newPwdEditText", "newpwd1");
		// This button saves the new password and logs in. The server then holds md5 of md5 of
		// "newpwd1", the recent record holds the same value, and one success reports a session the
		// server maps to this account.
		host.click(change, "qualelio_changepwdAndLogin");

		assertFalse(change.isShowing());
		assertEquals(AccountServer.md5(AccountServer.md5("newpwd1")), a.pwd);
		assertEquals(a.pwd, new LoginRecordsManager(game).getRecentLoginRecord().getPwd());
		assertEquals(1, results.size());
		JSONObject user = body(results.get(0), "ok 1010001 ");
		assertEquals(a, server.bySession(user.getString("session")));
		assertEquals("player11", user.getString("userName"));

		// Switch closes the manager and shows the record list.
		host.click(manager, "qualelio_switchAccountRL");
		assertFalse(manager.isShowing());
		assertTrue(Host.dialog() instanceof AccountSwitchDialog);

		// Back on a fresh manager reports the second result as failure code 1010003, the cancel
		// outcome.
		host.click(manager(), "qualelio_accountManagerBack");
		assertEquals("fail 1010003 操作取消", results.get(1));
	}

	@Test
	public void bindRealUserInfoBindsAnUnverifiedUserThenReportsHimVerified() throws Exception {
		QualelioAPI api = QualelioAPI.getQualelioAPI();
		// Before any login, an empty userId gets the "log in first" toast. A userId while the
		// session is empty gets the "login expired" toast.
		api.dobindRealUserInfo("", callback);
		assertEquals("请先登录帐号，再来绑定！", ShadowToast.getTextOfLatestToast());
		QualelioLogin.getInstance().setSession("");
		api.dobindRealUserInfo("100001", callback);
		assertEquals("登录已过期，请退出重新登录", ShadowToast.getTextOfLatestToast());

		// An account with no real-name data, so bindRealUserInfo opens the binding dialog.
		Account kid = loggedIn("player12", "secret2", false);
		api.dobindRealUserInfo(kid.userId, callback);
		host.pump();
		Dialog bind = Host.dialog();
		assertTrue(bind instanceof BindRealUserDialog);
		host.type(bind, "qualelio_visitor_bind_phone_edittext1", "张三");
		host.type(bind, "qualelio_visitor_bind_phone_edittext", "110101199003070012");
		host.click(bind, "qualelio_visitor_bind_phone_btn");
		// This ID number is refused locally with a toast; the server's idNumber stays empty and
		// nothing goes to the game.
		assertEquals("身份证号码输入错误，请重新输入", ShadowToast.getTextOfLatestToast());
		assertEquals("", kid.idNumber);
		assertTrue(results.isEmpty());

		host.type(bind, "qualelio_visitor_bind_phone_edittext", ADULT_ID);
		host.click(bind, "qualelio_visitor_bind_phone_btn");
		// ADULT_ID is accepted. The dialog closes, the name is stored on the server account, and
		// the game gets 1010001 with the age derived from ADULT_ID and isAuth "1".
		assertFalse(bind.isShowing());
		assertEquals("张三", kid.realName);
		JSONObject user = body(results.get(0), "ok 1010001 ");
		assertEquals(AccountServer.ageOf(ADULT_ID), user.getString("age"));
		assertEquals("1", user.getString("isAuth"));

		// Asking again for a user who is now verified shows the success dialog and reports 1010011
		// with the same age.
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
		// Because the token is not one the server issued, doUserAgeInfo must get a new token and
		// ask again. results holds exactly one answer, and the token in use afterwards is one the
		// server issued.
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
		// After exit and a pump, the server no longer knows the session.
		assertFalse(server.sessions.containsKey(session));

		QualelioAPI fresh = QualelioAPI.getQualelioAPI();
		// After exit the API object is new. Without init, doAccountManager starts no activity and
		// leaves the top dialog unchanged.
		assertNotSame(api, fresh);
		int started = host.activities.size();
		Dialog top = Host.dialog();
		fresh.doAccountManager(game, callback);
		host.pump();
		assertEquals(started, host.activities.size());
		assertEquals(top, Host.dialog());

		// After a fresh init succeeds, the same API opens the manager again.
		fresh.doInitQualelioSDK(game, init("10001", "key-of-10001", 3), callback);
		host.pump();
		assertEquals("[ok 1010001 操作成功]", results.toString());
		manager();
	}

	/** Clicks a manager button whose answer is a page (2017/2018), a PC notice or a toast, and closes what opened. */
	void expect(Dialog manager, String button, Object outcome) {
		host.click(manager, button);
		Dialog top = Host.dialog();
		// An outcome starting "page=" is a fragment the WebView's last URL must contain, any other
		// String is the expected toast, and anything else must be the Class of the top dialog.
		if (outcome instanceof String && ((String) outcome).startsWith("page=")) {
			assertTrue(top instanceof WebViewDialog);
			WebView page = Host.view(top, "qualelio_account_webview");
			assertTrue(shadowOf(page).getLastLoadedUrl().contains((String) outcome));
		} else if (outcome instanceof String) {
			assertEquals(outcome, ShadowToast.getTextOfLatestToast());
		} else {
			assertTrue(((Class<?>) outcome).isInstance(top));
		}
		// When a toast is expected the manager stays on top and is left open. Anything else is
		// dismissed so the next call starts from the manager.
		if (top != manager) {
			top.dismiss();
		}
	}

	@Test
	public void changePasswordFollowsTheProtectTypeAndTheServerChecksTheOldOne() throws Exception {
		Account a = loggedIn("player21", "secret1", true);
		Dialog manager = manager();
		// The flag is changed on the server between clicks and each click follows the new value,
		// so the protect type is read when the button is pressed.
		a.protectFlag = 2;
		expect(manager, "qualelio_changePwdRL", "page=changepwd&uid=" + a.userId);
		a.protectFlag = 3;
		expect(manager, "qualelio_changePwdRL", NoticeLoginPcDialog.class);

		// a bound phone: a code by SMS (2013, 2014), then the new password (2015)
		a.protectFlag = 0;
		a.phone = "13800138021";
		host.click(manager, "qualelio_changePwdRL");
		Dialog check = Host.dialog();
		assertTrue(check instanceof CheckPhoneDialog);
		host.type(check, "qualelio_check_phone_edittext", a.phone);
		host.click(check, "qualelio_check_phone_btn");
		// Typing the code from smsCode and pressing the same button a second time is what
		// enterSmsCode does in the other tests.
		host.type(check, "qualelio_check_phone_edittext1", smsCode(a.phone));
		host.click(check, "qualelio_check_phone_btn");
		Dialog set = Host.dialog();
		assertTrue(set instanceof SetPwdDialog);
		host.type(set, "qualelio_set_pwd_edittext", "newpwd2");
		host.click(set, "qualelio_set_pwd_btn");
		// The server stores md5 of md5 of the new password.
		String pwd = AccountServer.md5(AccountServer.md5("newpwd2"));
		assertEquals(pwd, a.pwd);

		// no protection: old and new password; the server refuses a wrong old one
		a.phone = "";
		host.click(manager, "qualelio_changePwdRL");
		Dialog change = Host.dialog();
		assertTrue(change instanceof ChangePwdCustomDialog);
		// "secret1" is no longer the password, because the SMS flow above set "newpwd2". The
		// server's refusal keeps the dialog open, leaves pwd unchanged and sends nothing to the
		// game.
		host.type(change, "qualelio_oldPwdEditText", "secret1");
		host.type(change, "qualelio_newPwdEditText", "newpwd3");
		host.click(change, "qualelio_changepwdAndLogin");
		assertEquals("旧密码错误", ShadowToast.getTextOfLatestToast());
		assertTrue(change.isShowing());
		assertEquals(pwd, a.pwd);
		assertTrue(results.isEmpty());
	}

	@Test
	public void guestSetsAPasswordAndIsAnOrdinaryAccountFromThen() throws Exception {
		login();
		MainLoginDialog main = (MainLoginDialog) Host.dialog();
		// The main dialog is dismissed and visitorLogin called directly. After the pump, the SDK's
		// userId and session belong to a server account flagged as a guest.
		main.dismiss();
		main.visitorLogin();
		host.pump();
		String guestId = QualelioLogin.getInstance().getUserId();
		String guestSession = QualelioLogin.getInstance().getSession();
		Account guest = server.accountsById.get(guestId);
		assertTrue(guest.guest);

		Dialog manager = manager();
		// A guest has no bind-phone row, and changing the password opens VisitorSetPwdDialog
		// titled with the guest id.
		assertEquals(View.GONE, Host.view(manager, "qualelio_bindPhoneRL").getVisibility());
		host.click(manager, "qualelio_changePwdRL");
		Dialog set = Host.dialog();
		assertTrue(set instanceof VisitorSetPwdDialog);
		assertEquals("游客帐号：" + guestId, text(set, "qualelio_visitor_change_pwd_user"));
		// "guest" is five characters, under the 6-36 range, so it is refused with a toast.
		// "guestpw1" then succeeds and switches the dialog to its success view.
		host.type(set, "qualelio_visitor_change_pwd_edittext", "guest");
		host.click(set, "qualelio_visitor_change_pwd_btn");
		assertEquals("密码长度为6-36个字符", ShadowToast.getTextOfLatestToast());
		host.type(set, "qualelio_visitor_change_pwd_edittext", "guestpw1");
		host.click(set, "qualelio_visitor_change_pwd_btn");
		assertEquals("帐号：" + guestId, text(set, "qualelio_account_setpwd_success_text1"));
		host.click(set, "qualelio_account_setpwd_success_btn");
		assertFalse(set.isShowing());

		// Setting a password stores the double md5, clears the guest flag and saves a remembered
		// record with that password.
		String pwd = AccountServer.md5(AccountServer.md5("guestpw1"));
		assertEquals(pwd, guest.pwd);
		assertFalse(guest.guest);
		LoginRecordObject record = new LoginRecordsManager(game).getRecentLoginRecord();
		assertEquals(pwd, record.getPwd());
		assertEquals("yes", record.getIsRemember());

		// the next start logs the record in as an ordinary account
		QualelioAPI.getQualelioAPI().doLoginQualelio(game, callback);
		// The welcome line names the guest id, since that is the account's user name.
		assertEquals("淘米用户" + guestId + ",欢迎你", text(Host.dialog(), "qualelio_account_visitor_loading_text2"));
		host.pump();
		// The auto-login produced a new session, which the server maps to the former guest
		// account.
		assertFalse(guestSession.equals(QualelioLogin.getInstance().getSession()));
		assertEquals(guest, server.bySession(QualelioLogin.getInstance().getSession()));
	}

	@Test
	public void bindPhoneFollowsTheProtectTypeAndBindsByCode() throws Exception {
		Account a = loggedIn("player23", "secret3", true);
		Dialog manager = manager();
		a.protectFlag = 2;
		expect(manager, "qualelio_bindPhoneRL", "page=bindphone&uid=" + a.userId);
		a.protectFlag = 3;
		expect(manager, "qualelio_bindPhoneRL", NoticeLoginPcDialog.class);

		// no number from the SIM: the phone number, a code (2011), then the check (2012)
		a.protectFlag = 0;
		host.click(manager, "qualelio_bindPhoneRL");
		Dialog bind = Host.dialog();
		assertTrue(bind instanceof VisitorBindPhoneDialog);
		// With no SIM number, the SIM row and the code field start hidden. A 10-digit number is
		// refused with the phone-number toast.
		assertEquals(View.GONE, Host.view(bind, "qualelio_account_bind_phone_layout3").getVisibility());
		assertEquals(View.GONE, Host.view(bind, "qualelio_visitor_bind_phone_edittext1").getVisibility());
		host.type(bind, "qualelio_visitor_bind_phone_edittext", "2380013802");
		host.click(bind, "qualelio_visitor_bind_phone_btn");
		assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
		host.type(bind, "qualelio_visitor_bind_phone_edittext", "13800138023");
		host.click(bind, "qualelio_visitor_bind_phone_btn");
		// After a valid number the code field appears, and enterSmsCode finishes the binding,
		// which sets the server account's phone.
		assertEquals(View.VISIBLE, Host.view(bind, "qualelio_visitor_bind_phone_edittext1").getVisibility());
		enterSmsCode(bind, "qualelio_visitor_bind_phone_edittext1", "qualelio_visitor_bind_phone_btn", "13800138023");
		assertFalse(bind.isShowing());
		assertEquals("13800138023", a.phone);

		// A second bind is refused. When the SDK's stored user name is itself the phone number, a
		// different toast follows, so that check reads the local name set just above.
		expect(manager, "qualelio_bindPhoneRL", "你已经绑定了手机，不能重复绑定");
		QualelioLogin.getInstance().setUserName("13800138023");
		expect(manager, "qualelio_bindPhoneRL", "用手机号注册的用户，不能再绑定其它手机号");
	}

	@Test
	public void simNumberIsBoundWithoutCodeByTheSeccodeOfTheSession() throws Exception {
		TelephonyManager phone = game.getSystemService(TelephonyManager.class);
		// Robolectric's TelephonyManager shadow reports a ready SIM with a +86 number. The dialog
		// shows it cut to 11 digits, hides the typed-number field, and binds on one click with no
		// code.
		shadowOf(phone).setSimState(TelephonyManager.SIM_STATE_READY);
		shadowOf(phone).setLine1Number("+8613800138024");
		Account a = loggedIn("player24", "secret4", true);
		host.click(manager(), "qualelio_bindPhoneRL");
		Dialog bind = Host.dialog();
		assertEquals(View.VISIBLE, Host.view(bind, "qualelio_account_bind_phone_layout3").getVisibility());
		assertEquals(View.GONE, Host.view(bind, "qualelio_visitor_bind_phone_edittext").getVisibility());
		assertEquals("13800138024", text(bind, "qualelio_account_phone_num"));
		host.click(bind, "qualelio_visitor_bind_phone_btn");
		assertFalse(bind.isShowing());
		assertEquals("13800138024", a.phone);

		// another number: the phone field comes back
		a.phone = "";
		host.click(manager(), "qualelio_bindPhoneRL");
		bind = Host.dialog();
		// The re-enter button swaps back: the SIM row hides and the number field shows again.
		host.click(bind, "qualelio_account_bind_phone_reput");
		assertEquals(View.GONE, Host.view(bind, "qualelio_account_bind_phone_layout3").getVisibility());
		assertEquals(View.VISIBLE, Host.view(bind, "qualelio_visitor_bind_phone_edittext").getVisibility());
	}

	@Test
	public void realNameFromTheManagerRetriesAnExpiredTokenAndReturns() throws Exception {
		Account kid = loggedIn("player25", "secret5", false);
		Dialog manager = manager();
		// An expired token is set before the click, yet the binding dialog still opens, and its
		// back button returns to the manager, which is still showing.
		QualelioLogin.getInstance().setQualelio_Token("never-issued");
		host.click(manager, "qualelio_bindRealName");
		Dialog bind = Host.dialog();
		assertTrue(bind instanceof BindRealUserDialog);
		host.click(bind, "qualelio_back");
		assertFalse(bind.isShowing());
		assertTrue(manager.isShowing());

		// Giving the server account an idNumber makes it verified. The next click shows the
		// success dialog and reports 1010011 as results.get(0), so backing out of the earlier
		// binding dialog reported nothing.
		kid.idNumber = ADULT_ID;
		host.click(manager, "qualelio_bindRealName");
		assertTrue(Host.dialog() instanceof BindRealUserSuccessDialog);
		JSONObject auth = body(results.get(0), "ok 1010011 ");
		assertEquals(AccountServer.ageOf(kid.idNumber), auth.getString("age"));
		assertEquals("1", auth.getString("isAuth"));
	}
}
