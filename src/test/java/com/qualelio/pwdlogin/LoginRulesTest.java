/*
 * Checks the login rules under the dialogs: LoginManager's field checks and request parameters,
 * QualelioAccountTool's name, phone and password checks, the toast QualelioHttpResult gives each
 * status code, and the auto-login result parser. LoginManager outcomes go to a LoginResponse that
 * records each one as a string in answers, and the tests take them from the front. The other
 * checks are asserted through return values and the latest toast, reset between rows where absence
 * matters.
 */
package com.qualelio.pwdlogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.qualelio.LoginTestBase;
import com.qualelio.pwdlogin.service.LoginManager;
import com.qualelio.pwdlogin.service.LoginRecordsManager;
import com.qualelio.pwdlogin.service.LoginResponse;
import com.qualelio.pwdlogin.service.QualelioAccountInit;
import com.qualelio.pwdlogin.service.QualelioAccountTool;
import com.qualelio.pwdlogin.service.QualelioHttpResult;
import com.qualelio.stub.AccountServer.Account;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The account checks, status codes and login-result rules that the login jobs rest on. */
public class LoginRulesTest extends LoginTestBase {

	/**
	 * Filled only by response below. Tests call remove(0), so outcomes are matched in arrival
	 * order, and an empty list after a pump shows nothing else arrived.
	 */
	private final List<String> answers = new ArrayList<String>();
	private final LoginResponse response = new LoginResponse() {
		@Override
		public void loginSuc(String userName, String userId, String session, String age, String isAuth) {
			answers.add("suc " + userName + " " + userId);
		}

		@Override
		public void loginFail(int errorCode, String errorInfo) {
			answers.add(errorCode + " " + errorInfo);
		}
	};

	@Before
	public void initGame() {
		initSdk();
	}

	@Test
	public void loginManagerChecksFieldsThenSendsTheUdidTypeOfTheName() throws Exception {
		// Rows are name, password and expected answer. All of these are refused locally and
		// answered before any pump: blanks count as empty, and a name that fits no type gets 3005
		// without a request.
		String[][] refused = { { "", "secret1", "3001 请输入帐号" }, { "   ", "", "3001 请输入帐号" },
				{ "ab", "", "4001 请输入密码" }, { "a b c d e", "secret1", "3005 帐号不存在" } };
		for (String[] r : refused) {
			new LoginManager(game).doLogin(r[0], r[1], "yes", false, response);
			assertEquals(r[2], answers.remove(0));
		}
		// Pumping after the refusals proves that none of them left a request that answers later.
		host.pump();
		assertTrue(answers.isEmpty());

		// 5-10 digits are an id (sent as uid too), 11 digits a phone, then e-mail, then a plain name
		Account a = account("player_1", "secret1", true);
		// Rows are name, expected udid_type, expected uid and expected answer. A digit-only userId
		// is type 255 and is also sent as uid, 11 digits is 7, an e-mail is 0 and a plain name is
		// 5, and those last three send an empty uid.
		String[][] sent = { { a.userId, "255", a.userId, "suc " + a.userId + " " + a.userId },
				{ "13800138000", "7", "", "3005 帐号不存在" }, { "me@mail.cn", "0", "", "3005 帐号不存在" },
				{ "Player_1", "5", "", "suc player_1 " + a.userId }, { "player_1", "5", "", "4006 密码不正确" } };
		for (String[] s : sent) {
			LoginManager manager = new LoginManager(game);
			// Only the row expecting 4006 uses the wrong password "secret2".
			manager.doLogin(s[0], s[3].startsWith("4006") ? "secret2" : "secret1", "yes", false, response);
			host.pump();
			assertEquals(s[3], answers.remove(0));
			// getLoginParams is given an unrelated name, yet udid_type and uid match the name just
			// used. These two fields therefore come from the manager's last doLogin, not from the
			// arguments.
			assertTrue(manager.getLoginParams("x", "p").contains("&udid_type=" + s[1] + "&uid=" + s[2] + "&sign_type="));
		}
	}

	@Test
	public void accountToolChecksNamesPhonesAndPasswords() {
		// Pairs of name and udid type, where -1 means invalid: four digits, three letters or
		// empty. checkUdidType, fiedsValid on the padded name, and checkUserNameValid must agree
		// on every row.
		String[][] names = { { "12345", "255" }, { "1234567890", "255" }, { "13800138000", "7" },
				{ "a@b.c", "0" }, { "abc_12", "5" }, { "1234", "-1" }, { "abc", "-1" }, { "", "-1" } };
		for (String[] n : names) {
			assertEquals(n[0], Integer.parseInt(n[1]), QualelioAccountTool.checkUdidType(n[0]));
			assertEquals(n[0], Integer.parseInt(n[1]), QualelioAccountTool.fiedsValid(game, " " + n[0] + " ", "pwd"));
			assertEquals(n[0], !"-1".equals(n[1]), QualelioAccountTool.checkUserNameValid(game, n[0]));
		}
		// An empty password is refused with its toast even though "abc" is also invalid; with a
		// password present, the name check gives the not-exist toast.
		QualelioAccountTool.fiedsValid(game, "abc", "");
		assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
		QualelioAccountTool.fiedsValid(game, "abc", "x");
		assertEquals("帐号不存在", ShadowToast.getTextOfLatestToast());

		// checkPhoneNum drops a +86 prefix and returns the 11 digits. It returns null for a
		// leading digit other than 1, for 10 digits, for a letter and for null.
		assertEquals("13800138000", QualelioAccountTool.checkPhoneNum("+8613800138000"));
		assertEquals("13800138000", QualelioAccountTool.checkPhoneNum("13800138000"));
		assertNull(QualelioAccountTool.checkPhoneNum("23800138000"));
		assertNull(QualelioAccountTool.checkPhoneNum("1380013800"));
		assertNull(QualelioAccountTool.checkPhoneNum("1380013800a"));
		assertNull(QualelioAccountTool.checkPhoneNum(null));

		// Rows are password and expected toast, where empty means valid with no toast. " abc_12 "
		// passes, five characters is under the 6-36 range, '-' is refused, and empty asks for a
		// new password.
		String[][] pwds = { { "abc_12", "" }, { " abc_12 ", "" }, { "abc12", "密码长度为6-36个字符" },
				{ "abc-123", "密码含有非法字符" }, { "", "请输入新密码" } };
		for (String[] p : pwds) {
			ShadowToast.reset();
			assertEquals(p[0], p[1].isEmpty(), QualelioAccountTool.checkPwdValid(game, p[0]));
			assertEquals(p[1].isEmpty() ? null : p[1], ShadowToast.getTextOfLatestToast());
		}
		// The two-argument form fails with these toasts for "abc" and for an empty second value,
		// and passes for "old_12".
		assertFalse(QualelioAccountTool.checkPwdValid(game, "abc_12", "abc"));
		assertEquals("密码不正确", ShadowToast.getTextOfLatestToast());
		assertFalse(QualelioAccountTool.checkPwdValid(game, "abc_12", ""));
		assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
		assertTrue(QualelioAccountTool.checkPwdValid(game, "abc_12", "old_12"));
	}

	@Test
	public void httpResultToastsTheMessageOfEachStatusCode() {
		// no message for success, nor for an expired token, which the caller refreshes
		String[][] codes = { { "0", null }, { "1103", "密码错误" }, { "50001", null }, { "99999", "系统错误" } };
		for (String[] c : codes) {
			ShadowToast.reset();
			assertEquals(c[0], "0".equals(c[0]),
					QualelioHttpResult.parseHttpResult(game, "{\"status_code\":\"" + c[0] + "\",\"sid\":\"1\"}"));
			assertEquals(c[0], c[1], ShadowToast.getTextOfLatestToast());
		}
		// A numeric 0 counts as success as well. An empty body fails and shows the network toast.
		assertTrue(QualelioHttpResult.parseHttpResult(game, "{\"status_code\":0}"));
		assertFalse(QualelioHttpResult.parseHttpResult(game, ""));
		assertEquals("网络不给力，请再试一次", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void autoLoginResultShowsRefusalsAndRetriesAnExpiredToken() throws Exception {
		QualelioAccountInit init = new QualelioAccountInit(game);
		// Rows are the raw server answer and the toast it gets: an empty body, then 1103, 1105,
		// 1010 and 1002. None of them reaches the game callback.
		String[][] refused = { { "", "网络不给力，请再试一次" }, { "{\"status_code\":\"1103\"}", "密码不正确" },
				{ "{\"status_code\":\"1105\"}", "帐号不存在" }, { "{\"status_code\":\"1010\"}", "尝试次数过多，请稍后重试！" },
				{ "{\"status_code\":\"1002\"}", "系统错误！" } };
		for (String[] r : refused) {
			assertFalse(QualelioAccountTool.parsAutoLoginResult(null, game, "player01", "p", r[0], "yes", "-1", init));
			assertEquals(r[1], ShadowToast.getTextOfLatestToast());
		}
		assertTrue(results.isEmpty());

		// 50001: a new token, then the newest record logs in again without a view
		Account a = account("player01", "secret1", true);
		new LoginRecordsManager(game).addLoginRecord("player01", a.pwd, "yes", "-1");
		// For 50001 the parser returns true. After the pump, the record added just above logs in,
		// and one success with this account's userId reaches results.
		assertTrue(QualelioAccountTool.parsAutoLoginResult(null, game, "player01", a.pwd,
				"{\"status_code\":\"50001\"}", "yes", "-1", init));
		host.pump();
		assertEquals(1, results.size());
		assertTrue(results.get(0).startsWith("ok 1010001 ") && results.get(0).contains(a.userId));
	}
}
