/*
 * Stand-in services of the account server for login and password recovery: 2002 login,
 * 2022 auto-login, 2007 guest registration, 2013/2014/2015 SMS password reset, 2016 protection
 * type, 2017/2018/2019 web pages (served by page() on the same host; a page calls back through
 * the JavaScript interface named in the request).
 */
package com.qualelio.stub;

import com.qualelio.stub.AccountServer.Account;

import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

final class LoginServices {

	private final AccountServer s;
	/** Phones whose reset code was verified (2014) and may set a new password (2015). */
	private final Set<String> verifiedPhones = new HashSet<String>();
	private final Random random = new Random();

	private LoginServices(AccountServer s) {
		this.s = s;
	}

	static void install(AccountServer s) {
		LoginServices l = new LoginServices(s);
		s.services.put("2002", q -> l.login(q, false));
		s.services.put("2022", q -> l.login(q, true));
		s.services.put("2007", l::guest);
		s.services.put("2013", l::resetCode);
		s.services.put("2014", l::verifyResetCode);
		s.services.put("2015", l::resetPassword);
		s.services.put("2016", l::protectType);
		s.services.put("2017", q -> l.pageForSession(q, "bindphone"));
		s.services.put("2018", q -> l.pageForSession(q, "changepwd"));
		s.services.put("2019", l::forgetPage);
	}

	/** The account named by udid (name or phone) or, for ids and guests, by uid. */
	private Account find(String udid, String uid) {
		Account a = udid == null || udid.isEmpty() ? null : s.accountsByName.get(udid);
		if (a == null && uid != null && !uid.isEmpty()) {
			a = s.accountsById.get(uid);
		}
		return a == null ? byPhone(udid) : a;
	}

	private Account byPhone(String phone) {
		for (Account a : s.accountsByName.values()) {
			if (!a.phone.isEmpty() && a.phone.equals(phone)) {
				return a;
			}
		}
		return null;
	}

	private JSONObject loggedIn(Account a) throws Exception {
		return AccountServer.status("0").put("userId", a.userId).put("session", s.openSession(a))
				.put("age", AccountServer.ageOf(a.idNumber)).put("isAuth", a.idNumber.isEmpty() ? "0" : "1");
	}

	private JSONObject login(Map<String, String> q, boolean withKey) throws Exception {
		if (!s.tokens.contains(q.get("token"))) {
			return AccountServer.status("50001");
		}
		Account a = find(q.get("udid"), q.get("uid"));
		if (a == null) {
			return AccountServer.status("1105");
		}
		boolean keyOk = withKey && !a.loginKey.isEmpty() && a.loginKey.equals(q.get("loginKey"));
		if (!keyOk && !a.pwd.equals(q.get("passwd"))) {
			return AccountServer.status("1103");
		}
		return loggedIn(a);
	}

	/** 2007: a guest; later logins send MD5 of the password sent here, by userId. */
	private JSONObject guest(Map<String, String> q) throws Exception {
		if (!s.tokens.contains(q.get("token"))) {
			return AccountServer.status("50001");
		}
		Account a = s.register("", AccountServer.md5(q.get("passwd")));
		s.accountsByName.remove("");
		a.name = a.userId;
		a.guest = true;
		s.accountsByName.put(a.name, a);
		return loggedIn(a);
	}

	/** 2013: texts a reset code to a phone that protects an account. */
	private JSONObject resetCode(Map<String, String> q) throws Exception {
		String phone = q.get("phone");
		if (byPhone(phone) == null) {
			return AccountServer.status("4053");
		}
		String sid = UUID.randomUUID().toString().replace("-", "");
		s.smsCodes.put(sid, new String[] { phone, String.format("%06d", random.nextInt(1000000)) });
		return AccountServer.status("0").put("sid", sid);
	}

	/** 2014: checks the code of a reset text. */
	private JSONObject verifyResetCode(Map<String, String> q) throws Exception {
		String[] sms = s.smsCodes.get(q.get("sid"));
		if (sms == null || !sms[0].equals(q.get("phone")) || !sms[1].equals(q.get("sesscode"))) {
			return AccountServer.status("1014");
		}
		s.smsCodes.remove(q.get("sid"));
		verifiedPhones.add(sms[0]);
		return AccountServer.status("0");
	}

	/** 2015: the new password (MD5 of the plain one) of the account of a verified phone. */
	private JSONObject resetPassword(Map<String, String> q) throws Exception {
		String phone = q.get("phone");
		Account a = byPhone(phone);
		if (a == null || !verifiedPhones.remove(phone)) {
			return AccountServer.status("4061");
		}
		a.pwd = AccountServer.md5(q.get("newpwd"));
		return AccountServer.status("0");
	}

	/** 2016 */
	private JSONObject protectType(Map<String, String> q) throws Exception {
		Account a = find(q.get("udid"), "255".equals(q.get("udid_type")) ? q.get("udid") : null);
		if (a == null) {
			return AccountServer.status("1105");
		}
		// a bound phone protects an account that has no stronger protection
		int flag = a.protectFlag == 0 && !a.phone.isEmpty() ? 1 : a.protectFlag;
		return AccountServer.status("0").put("protect_flag", String.valueOf(flag));
	}

	/** 2017, 2018: pages for a logged-in user. */
	private JSONObject pageForSession(Map<String, String> q, String page) throws Exception {
		Account a = s.bySession(q.get("session"));
		if (a == null || !a.userId.equals(q.get("uid"))) {
			return AccountServer.status("20014");
		}
		return AccountServer.status("0").put("url", pageUrl(page, a, q));
	}

	/** 2019 */
	private JSONObject forgetPage(Map<String, String> q) throws Exception {
		Account a = find(q.get("udid"), "255".equals(q.get("udid_type")) ? q.get("udid") : null);
		if (a == null) {
			return AccountServer.status("1105");
		}
		return AccountServer.status("0").put("url", pageUrl("forgetpwd", a, q));
	}

	private static String pageUrl(String page, Account a, Map<String, String> q) throws Exception {
		return System.getProperty(StubHost.BASE_PROPERTY) + "/account_page.html?page=" + page + "&uid=" + a.userId
				+ "&notify=" + URLEncoder.encode(q.get("callback_notify"), "UTF-8")
				+ "&return=" + URLEncoder.encode(q.get("callback_return"), "UTF-8");
	}

	/** The tiny page: one button that reports the step done and closes the window. */
	static String page(String path, String rawQuery, Map<String, String> p) {
		return "<html><body><p>" + p.get("page") + " " + p.get("uid") + "</p><button onclick=\""
				+ p.get("notify") + "();" + p.get("return") + "();\">OK</button></body></html>";
	}
}
