/*
 * Stand-in for the maker's order server (GET .../iap_order/order_process.php?...), which can't be
 * had here. In memory: it checks that the request names a known game (app_id, app_key) and a live
 * session of its user, and that it carries every field an order needs, then makes the order from
 * those fields and answers it in the form the chosen channel's class reads. A request that fails a
 * check is refused with a non-zero result.
 */
package com.qualelio.stub;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class OrderServer implements StubHost.Handler {

	static final String[] REQUIRED = { "app_id", "app_key", "user_id", "session", "pay_channel", "callback_url",
			"product_name", "amount", "total_fee", "cp_order_id" };

	private final AccountServer account;
	/** order number -> the request's fields */
	public final Map<String, Map<String, String>> orders = new LinkedHashMap<String, Map<String, String>>();
	private int nextOrder = 1;

	public OrderServer(AccountServer account) {
		this.account = account;
	}

	@Override
	public synchronized String answer(String path, String rawQuery, Map<String, String> q) throws Exception {
		for (String field : REQUIRED) {
			String value = q.get(field);
			if (value == null || value.isEmpty() || "null".equals(value)) {
				return refuse("missing " + field);
			}
		}
		String appKey = q.get("app_key");
		if (!appKey.equals(account.appKeyOf(q.get("app_id")))) {
			return refuse("unknown app");
		}
		AccountServer.Account user = account.bySession(q.get("session"));
		if (user == null || !user.userId.equals(q.get("user_id"))) {
			return refuse("session expired");
		}
		String orderNo = String.format("QO%08d", nextOrder++);
		String fee = q.get("total_fee");
		String sign = AccountServer.md5(orderNo + fee + appKey);
		String channel = q.get("pay_channel");
		Object content;
		if ("alipay".equals(channel)) {
			content = "out_trade_no=\"" + orderNo + "\"&subject=\"" + q.get("product_name") + "\"&total_fee=\"" + fee
					+ "\"&notify_url=\"" + q.get("callback_url") + "\"&sign=\"" + sign + "\"&sign_type=\"MD5\"";
		} else if ("wxpay".equals(channel)) {
			content = new JSONObject().put("appid", q.get("app_id")).put("partnerid", q.get("app_id"))
					.put("prepayid", orderNo).put("package", "Sign=WXPay")
					.put("noncestr", UUID.randomUUID().toString().replace("-", ""))
					.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000)).put("sign", sign);
		} else if ("sftpay".equals(channel)) {
			content = new JSONObject().put("merchantNo", q.get("app_id")).put("merchantOrderNo", orderNo)
					.put("orderAmount", fee).put("productName", q.get("product_name"))
					.put("notifyUrl", q.get("callback_url")).put("signMsg", sign);
		} else if ("phonecardpay".equals(channel)) {
			content = new JSONObject().put("token_id", sign).put("agent_id", Math.abs(q.get("app_id").hashCode() % 1000000))
					.put("agent_bill_id", orderNo);
		} else {
			return refuse("unknown channel");
		}
		orders.put(orderNo, new LinkedHashMap<String, String>(q));
		return new JSONObject().put("result", "0").put("content", content).toString();
	}

	private static String refuse(String why) throws Exception {
		return new JSONObject().put("result", "1").put("content", why).toString();
	}
}
