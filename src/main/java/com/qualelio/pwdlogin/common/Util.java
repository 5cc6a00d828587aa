/*
 * Shared helpers for the login code: resource lookup by name, HTTP GET, MD5 hex, JSON field
 * reading and telephony queries. httpGet chains toServerUrl, escapeUrl and readAll, which uses
 * copy. It turns any failure into "".
 */
package com.qualelio.pwdlogin.common;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

import org.json.JSONObject;

public class Util {

	/** 服务器地址设置：设置后所有请求发往该地址（协议、主机、端口），保留路径和参数 */
	public static final String SERVER_BASE_PROPERTY = "qualelio.server.base";

	private static final int TIMEOUT = 15000;

	/**
	 * Resources.getIdentifier returns 0 when the package has no resource of that name and type.
	 */
	public static int getResId(Context context, String name, String type) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	/**
	 * 按 qualelio.server.base 设置改写请求地址：设置时换成该地址的协议、主机和端口，保留路径和参数；
	 * 未设置时原样返回。
	 */
	public static String toServerUrl(String url) {
		String base = System.getProperty(SERVER_BASE_PROPERTY);
		if (base == null || base.length() == 0 || url == null) {
			return url;
		}
		// Trailing slashes are dropped because the kept tail of url already starts with "/", "?"
		// or "#".
		while (base.endsWith("/")) {
			base = base.substring(0, base.length() - 1);
		}
		int hostStart = url.indexOf("://");
		// Without "://" the host is taken to start at index 0, so everything before the first "/",
		// "?" or "#" is replaced.
		hostStart = hostStart < 0 ? 0 : hostStart + 3;
		int pathStart = hostStart;
		while (pathStart < url.length() && "/?#".indexOf(url.charAt(pathStart)) < 0) {
			pathStart++;
		}
		return base + url.substring(pathStart);
	}

	/**
	 * GET url?query，返回响应内容，失败时返回 ""
	 */
	public static String httpGet(String url, String query) {
		HttpURLConnection conn = null;
		try {
			// A null or empty query adds no "?".
			String full = query == null || query.length() == 0 ? url : url + "?" + query;
			conn = (HttpURLConnection) new URL(escapeUrl(toServerUrl(full))).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			// A status other than 200 returns "", just like a thrown exception, so callers cannot
			// tell the failures apart.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return "";
			}
			return readAll(conn.getInputStream());
		} catch (Exception e) {
			return "";
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/** 与 Android 的 HttpURLConnection 一样，地址中的非 ASCII 字符和空格按 UTF-8 百分号编码后发送 */
	static String escapeUrl(String url) {
		StringBuilder sb = new StringBuilder();
		for (byte b : url.getBytes(java.nio.charset.StandardCharsets.UTF_8)) {
			// Java bytes are signed, so every byte of a multi-byte UTF-8 character is negative.
			// For example, "é" becomes "%C3%A9" and a space becomes "%20"; other ASCII characters
			// pass through unchanged.
			if (b < 0 || b == ' ') {
				sb.append(String.format("%%%02X", b & 0xff));
			} else {
				sb.append((char) b);
			}
		}
		return sb.toString();
	}

	public static String readAll(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copy(in, out);
		return out.toString("UTF-8");
	}

	/** 把 in 全部写入 out，然后关闭 in */
	public static void copy(InputStream in, java.io.OutputStream out) throws java.io.IOException {
		try {
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
		} finally {
			in.close();
		}
	}

	/** 32位小写MD5 */
	public static String MD5(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking after the shift keeps each nibble in 0..15 even for negative bytes; for
				// example, byte 0xFA yields "fa".
				sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
			}
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * 取JSON第一层字段的字符串值；字段不存在、为null或JSON无效时返回 ""
	 */
	public static String doJson(String json, String key) {
		if (json == null || key == null) {
			return "";
		}
		try {
			Object value = new JSONObject(json).opt(key);
			// Values that are not strings come back through toString; for example, the number 2001
			// gives "2001".
			return value == null || value == JSONObject.NULL ? "" : value.toString();
		} catch (Exception e) {
			return "";
		}
	}

	public static boolean hasSimCard(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// Only the ready state counts, so absent, locked or unknown SIM states give false.
		return tm != null && tm.getSimState() == TelephonyManager.SIM_STATE_READY;
	}

	public static String getPhoneNumber(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			// A SecurityException from getLine1Number gives null, the same as a missing
			// TelephonyManager.
			return tm == null ? null : tm.getLine1Number();
		} catch (SecurityException e) {
			return null;
		}
	}
}
