/*
 * Stand-in host for the maker's servers (account server and order server), which can't be had here.
 * One JDK HttpServer on 127.0.0.1 and a free port; paths ending in account_service.php go to
 * AccountServer, paths ending in order_process.php to OrderServer. start() also sets the system
 * property "qualelio.server.base", the one setting that makes Util.httpGet and HttpClient send
 * each request to this host instead of the host written in the code.
 */
package com.qualelio.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class StubHost {

	public static final String BASE_PROPERTY = "qualelio.server.base";

	/** A stand-in server: answers one request's parameters with a body. */
	public interface Handler {
		String answer(String path, String rawQuery, Map<String, String> params) throws Exception;
	}

	public final AccountServer account = new AccountServer();
	public final OrderServer orders = new OrderServer(account);
	public final Map<String, Handler> handlers = new LinkedHashMap<String, Handler>();
	private HttpServer server;

	public static StubHost start() throws IOException {
		StubHost host = new StubHost();
		host.handlers.put("account_service.php", host.account);
		host.handlers.put("account_page.html", LoginServices::page);
		host.handlers.put("order_process.php", host.orders);
		host.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		host.server.createContext("/", host::serve);
		host.server.start();
		System.setProperty(BASE_PROPERTY, host.base());
		return host;
	}

	public String base() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		System.clearProperty(BASE_PROPERTY);
		server.stop(0);
	}

	private void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String raw = exchange.getRequestURI().getRawQuery();
		if ("POST".equals(exchange.getRequestMethod())) {
			raw = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		}
		int status = 404;
		String body = "";
		for (Map.Entry<String, Handler> e : handlers.entrySet()) {
			if (path.endsWith(e.getKey())) {
				try {
					body = e.getValue().answer(path, raw == null ? "" : raw, parse(raw));
					status = 200;
				} catch (Exception ex) {
					status = 500;
					body = String.valueOf(ex);
				}
				break;
			}
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** Splits a query into its fields; values are decoded (the client sends most of them raw). */
	static Map<String, String> parse(String raw) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (raw == null || raw.isEmpty()) {
			return map;
		}
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			try {
				value = URLDecoder.decode(value, "UTF-8");
			} catch (Exception ignored) {
				// a raw '%' that is no escape stays as sent
			}
			map.put(key, value);
		}
		return map;
	}
}
