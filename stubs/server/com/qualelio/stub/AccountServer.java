/*
 * Stand-in for the maker's account server (GET .../account_service.php?...&service=NNNN).
 * In memory: it checks each request's MD5 sign, and computes every answer from what it is sent
 * and what it holds (accounts, password hashes, sessions, tokens, SMS codes, ages from ID numbers).
 * Services are registered by number in install(); each answers a JSON object whose status_code
 * "0" means success.
 */
package com.qualelio.stub;

import org.json.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class AccountServer implements StubHost.Handler {

	static final String SIGN_KEY = "YOUR_SIGN_KEY";

	/** One service: answers the decoded request fields. */
	public interface Service {
		JSONObject answer(Map<String, String> q) throws Exception;
	}

	public static class Account {
		public String userId;
		public String name;
		/** What a login must send as passwd. */
		public String pwd;
		public String realName = "";
		public String idNumber = "";
		public String phone = "";
		public String loginKey = "";
		/** 0 none, 1 phone, 2 web page, 3 PC only (service 2016). */
		public int protectFlag;
		public boolean guest;
	}

	public final Map<String, Account> accountsByName = new LinkedHashMap<String, Account>();
	public final Map<String, Account> accountsById = new HashMap<String, Account>();
	/** session -> userId */
	public final Map<String, String> sessions = new HashMap<String, String>();
	public final Set<String> tokens = new HashSet<String>();
	/** sid -> {phone, code}; the code is what the SMS would carry. */
	public final Map<String, String[]> smsCodes = new HashMap<String, String[]>();
	public final Map<String, Service> services = new HashMap<String, Service>();
	private int nextUserId = 100001;

	public AccountServer() {
		install();
	}

	private void install() {
		services.put("2001", q -> {
			String expected = md5(q.get("time") + "#qualelio#" + appKeyOf(q.get("app_id")));
			if (!expected.equalsIgnoreCase(q.get("private_key"))) {
				return status("1001");
			}
			String token = UUID.randomUUID().toString().replace("-", "");
			tokens.add(token);
			JSONObject extend = new JSONObject().put("max_lock_sec", "300");
			return status("0").put("token", token).put("extends", extend);
		});
		LoginServices.install(this);
		RegServices.install(this);
		ManagerServices.install(this);
	}

	/** app_id -> app key known to this server (the game's credentials). */
	public final Map<String, String> appKeys = new HashMap<String, String>();

	String appKeyOf(String appId) {
		String key = appKeys.get(appId);
		return key == null ? "" : key;
	}

	@Override
	public String answer(String path, String rawQuery, Map<String, String> q) throws Exception {
		int at = rawQuery.indexOf("&sign_type=");
		String sign = q.get("sign");
		// the client signs the text before the device's HTTP stack escapes non-ASCII characters
		String signed = at < 0 ? "" : rawQuery.substring(0, at);
		if (at < 0 || sign == null || !(md5(signed + "&key=" + SIGN_KEY).equalsIgnoreCase(sign)
				|| md5(unescape(signed) + "&key=" + SIGN_KEY).equalsIgnoreCase(sign))) {
			return status("1002").toString();
		}
		Service service = services.get(q.get("service"));
		if (service == null) {
			return status("1003").toString();
		}
		return service.answer(q).toString();
	}

	/** %XX escapes decoded as UTF-8; '+' stays as sent. */
	static String unescape(String raw) {
		try {
			return java.net.URLDecoder.decode(raw.replace("+", "%2B"), "UTF-8");
		} catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) {
			return raw;
		}
	}

	public Account register(String name, String pwd) {
		Account account = new Account();
		account.userId = String.valueOf(nextUserId++);
		account.name = name;
		account.pwd = pwd;
		accountsByName.put(name, account);
		accountsById.put(account.userId, account);
		return account;
	}

	public String openSession(Account account) {
		String session = UUID.randomUUID().toString().replace("-", "");
		sessions.put(session, account.userId);
		return session;
	}

	/** The account that holds this session, or null. */
	public Account bySession(String session) {
		String userId = session == null ? null : sessions.get(session);
		return userId == null ? null : accountsById.get(userId);
	}

	/** Age in whole years from an 18-digit ID number, "0" when there is none. */
	public static String ageOf(String idNumber) {
		if (idNumber == null || idNumber.length() != 18) {
			return "0";
		}
		LocalDate birth = LocalDate.of(Integer.parseInt(idNumber.substring(6, 10)),
				Integer.parseInt(idNumber.substring(10, 12)), Integer.parseInt(idNumber.substring(12, 14)));
		return String.valueOf(java.time.Period.between(birth, LocalDate.now()).getYears());
	}

	public static JSONObject status(String code) throws Exception {
		return new JSONObject().put("status_code", code);
	}

	public static String md5(String s) throws Exception {
		byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
		return String.format("%032x", new BigInteger(1, d));
	}
}
