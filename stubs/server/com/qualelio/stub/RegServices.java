/*
 * Account server stand-in, registration part: custom accounts (2031), phone accounts without a
 * code (2003) and by SMS code (2009, 2010), binding a phone (2011, 2012), third-party app ids
 * (2032) and QQ login (2033). Answers are computed from the request and what the server holds.
 */
package com.qualelio.stub;

import com.qualelio.stub.AccountServer.Account;

import org.json.JSONObject;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

/**
 * Registers the numbered services that create accounts or bind phones on the shared AccountServer,
 * using its token set, account maps and SMS-code table. Services 2031, 2003, 2032 and 2033 first
 * require a token issued by service 2001, while 2011 and 2012 require an open session that belongs
 * to uid. sendCode stores a six-digit code under a fresh sid. Services 2010 and 2012 check that
 * code with codeMatches and remove the sid once every other check passes. ManagerServices also
 * calls taken and validId, from services 2008 and 2030.
 */
class RegServices {

	private static final Random RANDOM = new Random();

	static void install(final AccountServer s) {
		s.services.put("2031", q -> {
			if (!s.tokens.contains(q.get("token"))) {
				return AccountServer.status("50001");
			}
			String name = q.get("udid").toLowerCase();
			if (name.length() < 6 || name.length() > 20) {
				return AccountServer.status("20007");
			} else if (!name.matches("[a-z0-9_]*")) {
				return AccountServer.status("20008");
			} else if (name.matches("[0-9]*")) {
				return AccountServer.status("1113");
			} else if (s.accountsByName.containsKey(name)) {
				return AccountServer.status("20006");
			} else if (!validId(q.get("identification"))) {
				return AccountServer.status("20016");
			}
			Account a = s.register(name, AccountServer.md5(q.get("passwd")));
			a.realName = q.get("real_name");
			a.idNumber = q.get("identification").toUpperCase();
			return AccountServer.status("0").put("userId", a.userId);
		});
		s.services.put("2003", q -> {
			if (!s.tokens.contains(q.get("token"))) {
				return AccountServer.status("50001");
			}
			String name = q.get("udid").toLowerCase();
			if (taken(s, name)) {
				return AccountServer.status("4048");
			}
			Account a = s.register(name, AccountServer.md5(q.get("passwd")));
			a.phone = name.matches("1[0-9]{10}") ? name : "";
			return AccountServer.status("0").put("userId", a.userId);
		});
		s.services.put("2009", q -> sendCode(s, q.get("phone")));
		s.services.put("2010", q -> {
			String phone = q.get("phone");
			String pwd = q.get("pwd");
			if (!codeMatches(s, q)) {
				return AccountServer.status("1014");
			} else if (!pwd.equals(q.get("cfmpwd"))) {
				return AccountServer.status("4010");
			} else if (!pwd.matches("[a-zA-Z0-9_]{6,36}")) {
				return AccountServer.status("4011");
			} else if (taken(s, phone)) {
				return AccountServer.status("4048");
			}
			s.smsCodes.remove(q.get("sid"));
			Account a = s.register(phone, AccountServer.md5(AccountServer.md5(pwd)));
			a.phone = phone;
			return AccountServer.status("0").put("userId", a.userId);
		});
		s.services.put("2011", q -> {
			Account a = s.bySession(q.get("session"));
			if (a == null || !a.userId.equals(q.get("uid"))) {
				return AccountServer.status("50002");
			} else if (!a.phone.isEmpty()) {
				return AccountServer.status("50004");
			}
			return sendCode(s, q.get("phone"));
		});
		s.services.put("2012", q -> {
			Account a = s.bySession(q.get("session"));
			if (a == null || !a.userId.equals(q.get("uid"))) {
				return AccountServer.status("50002");
			} else if (!codeMatches(s, q)) {
				return AccountServer.status("1014");
			} else if (taken(s, q.get("phone"))) {
				return AccountServer.status("50003");
			}
			s.smsCodes.remove(q.get("sid"));
			a.phone = q.get("phone");
			return AccountServer.status("0");
		});
		// app_id#udid_type -> the game's app id at WeChat (21) or QQ (22), issued when first asked
		final Map<String, String> thirdAppIds = new HashMap<String, String>();
		s.services.put("2032", q -> {
			if (!s.tokens.contains(q.get("token"))) {
				return AccountServer.status("50001");
			}
			String type = q.get("udid_type");
			if (!s.appKeys.containsKey(q.get("app_id")) || !("21".equals(type) || "22".equals(type))) {
				return AccountServer.status("1110");
			}
			String appid = thirdAppIds.computeIfAbsent(q.get("app_id") + "#" + type, k -> "21".equals(type)
					? "wx" + UUID.randomUUID().toString().replace("-", "").substring(0, 16)
					: String.valueOf(100000000 + RANDOM.nextInt(900000000)));
			return AccountServer.status("0").put("params", new JSONObject().put("appid", appid));
		});
		s.services.put("2033", q -> {
			if (!s.tokens.contains(q.get("token"))) {
				return AccountServer.status("50001");
			}
			String openid = q.get("udid");
			if (openid == null || openid.isEmpty() || q.get("udid_token") == null || q.get("udid_token").isEmpty()) {
				return AccountServer.status("1112");
			}
			Account a = s.accountsByName.get("qq:" + openid);
			if (a == null) {
				a = s.register("qq:" + openid, "");
			}
			// the latest device's random password is what its saved record logs in with
			a.pwd = AccountServer.md5(q.get("passwd"));
			a.loginKey = UUID.randomUUID().toString().replace("-", "");
			return AccountServer.status("0").put("userId", a.userId).put("session", s.openSession(a))
					.put("loginkey", a.loginKey).put("age", AccountServer.ageOf(a.idNumber))
					.put("isAuth", a.idNumber.isEmpty() ? "0" : "1");
		});
	}

	/** Registration or bind code for a phone that no account uses yet; the SMS would carry the code. */
	private static JSONObject sendCode(AccountServer s, String phone) throws Exception {
		if (phone == null || !phone.matches("1[0-9]{10}")) {
			return AccountServer.status("4049");
		} else if (taken(s, phone)) {
			return AccountServer.status("4048");
		}
		String sid = UUID.randomUUID().toString().replace("-", "");
		s.smsCodes.put(sid, new String[] { phone, String.format("%06d", RANDOM.nextInt(1000000)) });
		return AccountServer.status("0").put("sid", sid);
	}

	private static boolean codeMatches(AccountServer s, Map<String, String> q) {
		String[] sent = s.smsCodes.get(q.get("sid"));
		return sent != null && sent[0].equals(q.get("phone")) && sent[1].equals(q.get("sesscode"));
	}

	/** Whether an account already has this name or phone. */
	static boolean taken(AccountServer s, String phoneOrName) {
		if (s.accountsByName.containsKey(phoneOrName)) {
			return true;
		}
		for (Account a : s.accountsById.values()) {
			if (phoneOrName.equals(a.phone)) {
				return true;
			}
		}
		return false;
	}

	/** An 18-character resident ID: region, a real birth date, sequence and the check character. */
	static boolean validId(String id) {
		if (id == null || !id.matches("[1-9][0-9]{16}[0-9Xx]")) {
			return false;
		}
		try {
			LocalDate birth = LocalDate.of(Integer.parseInt(id.substring(6, 10)),
					Integer.parseInt(id.substring(10, 12)), Integer.parseInt(id.substring(12, 14)));
			if (birth.isAfter(LocalDate.now())) {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
		int sum = 0;
		for (int i = 0; i < 17; i++) {
			sum += (id.charAt(i) - '0') * ((1 << (17 - i)) % 11);
		}
		return "10X98765432".charAt(sum % 11) == Character.toUpperCase(id.charAt(17));
	}
}
