/*
 * Account-management services of the account server stand-in: 2004 change password, 2005 exit,
 * 2008 bind phone without code, 2030 real-name binding, 2034 age, 2035 real-name status.
 */
package com.qualelio.stub;

import org.json.JSONObject;

import java.util.Map;

final class ManagerServices {

	private ManagerServices() {
	}

	static void install(AccountServer s) {
		// Passwords travel in login form: old_passwd must be what a login sends now, new_passwd is
		// what the next login will send.
		s.services.put("2004", q -> {
			AccountServer.Account a = ownerOf(s, q);
			if (a == null) {
				return AccountServer.status("50002");
			}
			if (!a.pwd.equals(q.get("old_passwd"))) {
				return AccountServer.status("1012");
			}
			a.pwd = q.get("new_passwd");
			a.guest = false;
			return AccountServer.status("0");
		});
		s.services.put("2005", q -> {
			if (ownerOf(s, q) == null) {
				return AccountServer.status("50002");
			}
			s.sessions.remove(q.get("session"));
			return AccountServer.status("0");
		});
		// The seccode is MD5("phone=..&session=..&uid=..&key=<sign key>"), sent lower-case.
		s.services.put("2008", q -> {
			AccountServer.Account a = ownerOf(s, q);
			if (a == null) {
				return AccountServer.status("50002");
			}
			String phone = q.get("phone");
			String seccode = AccountServer.md5("phone=" + phone + "&session=" + q.get("session") + "&uid="
					+ q.get("uid") + "&key=" + AccountServer.SIGN_KEY);
			if (!seccode.equals(q.get("seccode"))) {
				return AccountServer.status("1002");
			}
			if (RegServices.taken(s, phone)) {
				return AccountServer.status("50003");
			}
			a.phone = phone;
			return AccountServer.status("0");
		});
		s.services.put("2030", q -> {
			AccountServer.Account a = ownerOf(s, q);
			if (a == null) {
				return AccountServer.status("20014");
			}
			String id = q.get("identity");
			String name = q.get("real_name");
			if (name == null || name.isEmpty() || !RegServices.validId(id)) {
				return AccountServer.status("20016");
			}
			a.realName = name;
			a.idNumber = id.toUpperCase();
			return AccountServer.status("0").put("age", AccountServer.ageOf(a.idNumber)).put("isAuth", "1");
		});
		s.services.put("2034", q -> ageInfo(s, q, false));
		s.services.put("2035", q -> ageInfo(s, q, true));
	}

	/** The account of uid when session is one of its open sessions, else null. */
	private static AccountServer.Account ownerOf(AccountServer s, Map<String, String> q) {
		AccountServer.Account a = s.bySession(q.get("session"));
		return a != null && a.userId.equals(q.get("uid")) ? a : null;
	}

	/** 2034, 2035: the age (and real-name state) of uid, asked with a token the server issued. */
	private static JSONObject ageInfo(AccountServer s, Map<String, String> q, boolean withAuth) throws Exception {
		if (!s.tokens.contains(q.get("token"))) {
			return AccountServer.status("50001");
		}
		AccountServer.Account a = s.accountsById.get(q.get("uid"));
		if (a == null) {
			return AccountServer.status("1105");
		}
		JSONObject answer = AccountServer.status("0").put("age", AccountServer.ageOf(a.idNumber));
		return withAuth ? answer.put("isAuth", a.idNumber.isEmpty() ? "0" : "1") : answer;
	}
}
