/*
 * Runs GET, file-download and form POST requests on a shared thread pool and passes each outcome
 * to the caller's handler on the main thread. Every request opens its connection through open,
 * which rewrites the address and sets timeouts. Only status 200 counts as success; any other
 * status or exception goes to onFailure. Text and JSON bodies are read before the status is
 * judged, so a failing request still passes the server's error body on.
 */
package com.qualelio.android.intf;

import android.os.Handler;
import android.os.Looper;

import com.qualelio.pwdlogin.common.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * 异步HTTP请求，回调在主线程执行。地址按 Util.toServerUrl 改写。
 */
public class HttpClient {

	private static final int TIMEOUT = 15000;

	/**
	 * Threads are created as needed and reused, so requests run in parallel and callbacks may
	 * arrive in a different order from the calls.
	 */
	private static final ExecutorService executor = Executors.newCachedThreadPool();

	/**
	 * Bound to the main looper when the class loads, so every handler method runs on the UI
	 * thread, whatever thread started the request.
	 */
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	public static abstract class HttpResponseHandler {
		public abstract void onSuccess(String response);

		public abstract void onFailure(Throwable e, String errorResponse);
	}

	public static abstract class JsonHttpResponseHandler {
		public abstract void onSuccess(JSONObject response);

		public abstract void onFailure(Throwable e, JSONObject errorResponse);
	}

	public static abstract class FileHttpResponseHandler {
		private final String filePath;
		private final boolean overwrite;

		/**
		 * @param overwrite 为true时先删除已有文件
		 */
		public FileHttpResponseHandler(String filePath, boolean overwrite) {
			this.filePath = filePath;
			this.overwrite = overwrite;
		}

		public abstract void onSuccess(File file);

		public abstract void onFailure(Throwable e, File file);
	}

	/** 表单参数 */
	public static class HttpRequestParams {
		/**
		 * Insertion order is kept, so the body lists fields in put order. Putting a key again
		 * replaces its value but keeps its first position.
		 */
		private final Map<String, String> params = new LinkedHashMap<String, String>();

		public void put(String key, String value) {
			params.put(key, value);
		}

		/**
		 * Example: put("a", "x y") then put("b", null) gives a=x+y&b= .
		 */
		String encode() {
			StringBuilder sb = new StringBuilder();
			for (Map.Entry<String, String> e : params.entrySet()) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(urlEncode(e.getKey())).append('=').append(urlEncode(e.getValue()));
			}
			return sb.toString();
		}
	}

	/** 查询参数值的UTF-8表单编码，null 为空串 */
	public static String urlEncode(String value) {
		try {
			return URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void get(final String url, final HttpResponseHandler handler) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				String body = null;
				Throwable error = null;
				try {
					HttpURLConnection conn = open(url);
					// The body is read first, so on a 4xx or 5xx reply the error text still
					// reaches onFailure. If reading throws, the body stays null.
					body = readBody(conn);
					error = statusError(conn);
				} catch (Exception e) {
					error = e;
				}
				final String response = body;
				final Throwable failure = error;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (failure == null) {
							handler.onSuccess(response);
						} else {
							handler.onFailure(failure, response);
						}
					}
				});
			}
		});
	}

	public static void get(final String url, final FileHttpResponseHandler handler) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final File file = new File(handler.filePath);
				Throwable error = null;
				try {
					// An existing file is removed before connecting, so it is gone even if the
					// download then fails. Without overwrite, a 200 reply still replaces the
					// file's content, because FileOutputStream truncates.
					if (handler.overwrite && file.exists()) {
						file.delete();
					}
					HttpURLConnection conn = open(url);
					// The status is checked before the file is opened, so a non-200 reply writes
					// nothing.
					java.io.IOException status = statusError(conn);
					if (status != null) {
						throw status;
					}
					OutputStream out = new FileOutputStream(file);
					try {
						Util.copy(conn.getInputStream(), out);
					} finally {
						out.close();
					}
				} catch (Exception e) {
					error = e;
				}
				final Throwable failure = error;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (failure == null) {
							handler.onSuccess(file);
						} else {
							handler.onFailure(failure, file);
						}
					}
				});
			}
		});
	}

	public static void post(final String url, final HttpRequestParams params,
			final JsonHttpResponseHandler handler) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				JSONObject json = null;
				Throwable error = null;
				try {
					HttpURLConnection conn = open(url);
					conn.setRequestMethod("POST");
					conn.setDoOutput(true);
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					OutputStream out = conn.getOutputStream();
					out.write(params.encode().getBytes("UTF-8"));
					out.close();
					String body = readBody(conn);
					// A non-200 status is recorded but parsing still runs, so a JSON error body
					// can reach onFailure.
					error = statusError(conn);
					json = new JSONObject(body);
				} catch (Exception e) {
					// Keeps the status error ahead of a later parse failure: a 500 reply with an
					// HTML body reports HTTP 500, not the JSON exception.
					if (error == null) {
						error = e;
					}
				}
				final JSONObject response = json;
				final Throwable failure = error;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (failure == null) {
							handler.onSuccess(response);
						} else {
							handler.onFailure(failure, response);
						}
					}
				});
			}
		});
	}

	/** 响应正文（出错时为错误正文，没有时为空串） */
	private static String readBody(HttpURLConnection conn) throws java.io.IOException {
		// From 400 up the text is in the error stream. That stream may be null, which gives "".
		InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
		return in == null ? "" : Util.readAll(in);
	}

	/** 状态不是200时的异常，否则null */
	private static java.io.IOException statusError(HttpURLConnection conn) throws java.io.IOException {
		int code = conn.getResponseCode();
		// Only exactly 200 passes; a 201 or 204 reply becomes an "HTTP 201" or "HTTP 204" failure.
		return code == HttpURLConnection.HTTP_OK ? null : new java.io.IOException("HTTP " + code);
	}

	private static HttpURLConnection open(String url) throws java.io.IOException {
		// The caller's address is first rewritten by Util.toServerUrl, so the host contacted may
		// differ from url. Connect and read each wait up to 15 s before failing.
		HttpURLConnection conn = (HttpURLConnection) new URL(Util.toServerUrl(url)).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		if (conn instanceof javax.net.ssl.HttpsURLConnection) {
			((javax.net.ssl.HttpsURLConnection) conn).setHostnameVerifier(new MyHostnameVerifier());
		}
		return conn;
	}
}
