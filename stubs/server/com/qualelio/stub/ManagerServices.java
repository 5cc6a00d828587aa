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
			for (AccountServer.Account other : s.accountsById.values()) {
				if (other != a && phone.equals(other.phone)) {
					return AccountServer.status("50003");
				}
			}
			a.phone = phone;
			a.protectFlag = 1;
			return AccountServer.status("0");
		});
		s.services.put("2030", q -> {
			AccountServer.Account a = ownerOf(s, q);
			if (a == null) {
				return AccountServer.status("20014");
			}
			String id = q.get("identity");
			String name = q.get("real_name");
			if (name == null || name.isEmpty() || !validId(id)) {
				return AccountServer.status("20016");
			}
			a.realName = name;
			a.idNumber = id.toUpperCase();
			return AccountServer.status("0").put("age", AccountServer.ageOf(a.idNumber)).put("isAuth", "1");
		});
		s.services.put("2034", q -> {
			AccountServer.Account a = byToken(s, q);
			return a == null ? statusOf(s, q) : AccountServer.status("0").put("age", AccountServer.ageOf(a.idNumber));
		});
		s.services.put("2035", q -> {
			AccountServer.Account a = byToken(s, q);
			return a == null ? statusOf(s, q)
					: AccountServer.status("0").put("isAuth", a.idNumber.isEmpty() ? "0" : "1")
							.put("age", AccountServer.ageOf(a.idNumber));
		});
	}

	/** The account of uid when session is one of its open sessions, else null. */
	private static AccountServer.Account ownerOf(AccountServer s, Map<String, String> q) {
		AccountServer.Account a = s.bySession(q.get("session"));
		return a != null && a.userId.equals(q.get("uid")) ? a : null;
	}

	/** The account of uid when the token is one the server issued, else null. */
	private static AccountServer.Account byToken(AccountServer s, Map<String, String> q) {
		return s.tokens.contains(q.get("token")) ? s.accountsById.get(q.get("uid")) : null;
	}

	private static JSONObject statusOf(AccountServer s, Map<String, String> q) throws Exception {
		return AccountServer.status(s.tokens.contains(q.get("token")) ? "1105" : "50001");
	}

	/** An 18-character PRC resident ID: a real birth date, then the ISO 7064 MOD 11-2 check character. */
	static boolean validId(String id) {
		try {
			AccountServer.ageOf(id);
		} catch (RuntimeException e) {
			return false;
		}
		if (id == null || !id.matches("[0-9]{17}[0-9Xx]")) {
			return false;
		}
		int sum = 0;
		for (int i = 0; i < 17; i++) {
			sum += (id.charAt(i) - '0') * ((1 << (17 - i)) % 11);
		}
		return "10X98765432".charAt(sum % 11) == Character.toUpperCase(id.charAt(17));
	}
}
