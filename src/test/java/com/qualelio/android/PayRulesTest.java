/*
 * Checks payment below the purchase screen. It calls each channel class's payForProduct directly
 * with a QualelioPurchaseInfo and reduces the callback strings to their codes. It also uses
 * reflection to reach IAPQualelio's static manager and check which channel items registration
 * keeps, and in what order. The account and session are opened straight on the server, so each
 * PayInfo carries the app id, key and session itself, because no SDK login fills them in. The
 * static outcomes on PayTask, SMCPaymentClient and HeepayServiceHelper pick each channel's result.
 */
package com.qualelio.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.telephony.TelephonyManager;

import com.alipay.sdk.app.PayTask;
import com.junnet.heepay.service.HeepayServiceHelper;
import com.qualelio.LoginTestBase;
import com.qualelio.android.intf.InterfaceIAP;
import com.qualelio.android.main.IAPQualelio;
import com.qualelio.android.pay.IAPAlipay;
import com.qualelio.android.pay.IAPPhonecardpay;
import com.qualelio.android.pay.IAPSftpay;
import com.qualelio.android.pay.IAPWxpay;
import com.qualelio.android.sdk.api.PayInfo;
import com.qualelio.android.sdk.api.QualelioPurchaseInfo;
import com.qualelio.stub.AccountServer;
import com.shengpay.smc.sdk.callback.AbstractPaymentCallback;
import com.shengpay.smc.sdk.pay.SMCPaymentClient;

import org.junit.Before;
import org.junit.Test;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/** The rules that payment rests on: which channels register, and what each channel reports. */
public class PayRulesTest extends LoginTestBase {

	/**
	 * Both fields are set before each test. A test may replace the session to make the server
	 * refuse orders.
	 */
	private String userId;
	private String session;

	/**
	 * This skips initSdk and the login form, so the SDK holds no session of its own and pay() must
	 * pass one in.
	 */
	@Before
	public void openSession() {
		AccountServer.Account account = server.register("player1", "pwd");
		userId = account.userId;
		session = server.openSession(account);
	}

	/** A channel's pay of one order; what it reports to the callback. */
	private List<Integer> pay(InterfaceIAP iap, String channel) {
		// The app id, key and session are set by hand because nothing else supplies them in these
		// tests.
		PayInfo p = new PayInfo();
		p.setAppId("10001");
		p.setAppKey("key-of-10001");
		p.setUserId(userId);
		p.setSessionId(session);
		p.setOrderId("g-2");
		p.setProductAmount("30");
		p.setProductNum("1");
		p.setProductName("gold");
		p.setCallbackUrl("http://game.example/notify");
		QualelioPurchaseInfo info = new QualelioPurchaseInfo();
		info.setPayInfo(p);
		info.setPayChannel(channel);
		// Clearing first keeps only this channel's reports.
		results.clear();
		iap.payForProduct(info, callback);
		host.pump();
		List<Integer> codes = new ArrayList<Integer>();
		for (String result : results) {
			// Each result reads "ok code text" or "fail code text". Token 1 is the code, so "fail
			// 1010002 操作失败" gives 1010002.
			codes.add(Integer.valueOf(result.split(" ")[1]));
		}
		return codes;
	}

	/** The outcomes the job test does not meet; the game is no PayListener, so codes come straight back. */
	@Test
	public void eachChannelMapsItsBillingOutcome() {
		// Alipay status 8000 maps to 1010010 (submitted), Shengpay FAILED to 1010002, and Heepay
		// bill status 2 to 1010002.
		List<Integer> heard = new ArrayList<Integer>();
		PayTask.setResultStatus("8000");
		heard.addAll(pay(new IAPAlipay(game), "alipay"));
		SMCPaymentClient.setStatus(AbstractPaymentCallback.FAILED);
		heard.addAll(pay(new IAPSftpay(game), "sftpay"));
		// The order amount reaches the Shengpay client as the string "30".
		assertEquals("30", SMCPaymentClient.lastOrder.optString("orderAmount"));
		HeepayServiceHelper.setBillStatus(2);
		heard.addAll(pay(new IAPPhonecardpay(game), "phonecardpay"));
		assertEquals(Arrays.asList(1010010, 1010002, 1010002), heard);
		// Heepay's bill number is the server's key for the order it paid, so that order must carry
		// the game's order id.
		String bill = HeepayServiceHelper.lastPayment.getString("bn");
		assertEquals("g-2", host.stubs.orders.orders.get(bill).get("cp_order_id"));
		// One order per channel: none of the three failures stopped an order from being made
		// first.
		assertEquals(3, host.stubs.orders.orders.size());
	}

	@Test
	public void refusedAndFailedOrdersReportEachChannelsCode() {
		// The server refuses this session, so every channel reports 1010009 and no order is
		// stored.
		session = "not-a-session";
		List<Integer> heard = new ArrayList<Integer>();
		heard.addAll(pay(new IAPAlipay(game), "alipay"));
		heard.addAll(pay(new IAPWxpay(game), "wxpay"));
		heard.addAll(pay(new IAPSftpay(game), "sftpay"));
		heard.addAll(pay(new IAPPhonecardpay(game), "phonecardpay"));
		assertEquals(Arrays.asList(1010009, 1010009, 1010009, 1010009), heard);
		assertEquals(0, host.stubs.orders.orders.size());

		// the order server fails (HTTP 500)
		host.stubs.handlers.put("order_process.php", (path, raw, q) -> {
			throw new IllegalStateException("down");
		});
		heard.clear();
		heard.addAll(pay(new IAPAlipay(game), "alipay"));
		heard.addAll(pay(new IAPWxpay(game), "wxpay"));
		heard.addAll(pay(new IAPSftpay(game), "sftpay"));
		heard.addAll(pay(new IAPPhonecardpay(game), "phonecardpay"));
		assertEquals(Arrays.asList(1010009, 1010002, 1010002, 1010002), heard);
	}

	/**
	 * The disable key is left out when null, to check that items without the key are kept.
	 */
	private static Hashtable<String, Object> item(String name, String impl, String priority, String disable) {
		Hashtable<String, Object> item = new Hashtable<String, Object>();
		item.put("name", name);
		item.put("title", name);
		item.put("icon", "qualelio_iap_item_alipay_icon1");
		item.put("class", impl);
		item.put("priority", priority);
		if (disable != null) item.put("disable", disable);
		return item;
	}

	/** Registers the items in a new IAPQualelio for the SIM given; the names kept, in order. */
	@SuppressWarnings("unchecked")
	private List<String> register(int simState, String operator, List<Hashtable<String, Object>> items) throws Exception {
		// The SIM state and operator must be set before IAPQualelio is built, because registration
		// reads them.
		TelephonyManager tm = (TelephonyManager) game.getSystemService(Activity.TELEPHONY_SERVICE);
		shadowOf(tm).setSimState(simState);
		shadowOf(tm).setSimOperator(operator);
		new IAPQualelio(game);
		// The manager is a static field, read with get(null). Renaming it or its methods makes
		// this helper throw.
		Field field = IAPQualelio.class.getDeclaredField("mIAPManager");
		field.setAccessible(true);
		Object manager = field.get(null);
		Method registerItem = manager.getClass().getDeclaredMethod("registerItem", List.class);
		registerItem.setAccessible(true);
		registerItem.invoke(manager, items);
		Method getItems = manager.getClass().getDeclaredMethod("getItems");
		getItems.setAccessible(true);
		List<String> names = new ArrayList<String>();
		for (Map<String, Object> kept : (List<Map<String, Object>>) getItems.invoke(manager)) {
			names.add((String) kept.get("name"));
		}
		return names;
	}

	@Test
	public void registrationKeepsUsableChannelsByPriorityAndSmsOfTheSimOperator() throws Exception {
		// The item "gone" names a class that does not exist and "off" is disabled, so neither is
		// kept. Items are ordered by priority, so a (read as 0) comes first, then paysms (1),
		// pay_Umsms (2) and b (3). paysms still comes before pay_Mmsms, which also has priority 1,
		// although it is listed later.
		String alipay = IAPAlipay.class.getName();
		List<Hashtable<String, Object>> items = Arrays.asList(item("b", alipay, "3", "false"),
				item("gone", "com.qualelio.android.pay.IAPNone", "1", "false"), item("off", alipay, "1", "true"),
				item("pay_Umsms", alipay, "2", null), item("pay_Mmsms", alipay, "1", null),
				item("paysms", alipay, "1", null), item("a", alipay, "x", "false"));
		// a China Unicom SIM keeps only the Unicom SMS channel; an unreadable priority counts as 0
		assertEquals("[a, paysms, pay_Umsms, b]",
				register(TelephonyManager.SIM_STATE_READY, "46001", items).toString());
		// This operator keeps pay_Mmsms in place of pay_Umsms.
		assertEquals("[a, paysms, pay_Mmsms, b]",
				register(TelephonyManager.SIM_STATE_READY, "46007", items).toString());
		// With no SIM, neither operator's SMS item is kept, but paysms stays.
		assertEquals("[a, paysms, b]", register(TelephonyManager.SIM_STATE_ABSENT, "46001", items).toString());
	}
}
