package com.qualelio.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.alipay.sdk.app.PayTask;
import com.junnet.heepay.service.HeepayServiceHelper;
import com.qualelio.android.intf.InterfaceIAP;
import com.qualelio.android.main.IAPQualelio;
import com.qualelio.android.pay.IAPAlipay;
import com.qualelio.android.pay.IAPPhonecardpay;
import com.qualelio.android.pay.IAPSftpay;
import com.qualelio.android.pay.IAPWxpay;
import com.qualelio.android.sdk.api.PayInfo;
import com.qualelio.android.sdk.api.QualelioCallback;
import com.qualelio.android.sdk.api.QualelioPurchaseInfo;
import com.qualelio.example.Host;
import com.qualelio.stub.AccountServer;
import com.shengpay.smc.sdk.callback.AbstractPaymentCallback;
import com.shengpay.smc.sdk.pay.SMCPaymentClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/** The rules that payment rests on: which channels register, and what each channel reports. */
@RunWith(RobolectricTestRunner.class)
public class PayRulesTest {

	private Host host;
	private Activity game;
	private String userId;
	private String session;
	private final List<Integer> codes = Collections.synchronizedList(new ArrayList<Integer>());
	private final QualelioCallback callback = new QualelioCallback() {
		@Override
		public void onSuccess(int errorCode, String response) {
			codes.add(errorCode);
		}

		@Override
		public void onFailure(int errorCode, String response) {
			codes.add(errorCode);
		}
	};

	@Before
	public void setUp() throws Exception {
		host = new Host();
		host.stubs.account.appKeys.put("10001", "key-of-10001");
		AccountServer.Account account = host.stubs.account.register("player1", "pwd");
		userId = account.userId;
		session = host.stubs.account.openSession(account);
		game = host.start(Activity.class, new Intent());
	}

	@After
	public void tearDown() {
		PayTask.setResultStatus(null);
		SMCPaymentClient.setStatus(null);
		HeepayServiceHelper.setBillStatus(-1);
		host.close();
	}

	/** A channel's pay of one order; what it reports to the callback. */
	private List<Integer> pay(InterfaceIAP iap, String channel) {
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
		codes.clear();
		iap.payForProduct(info, callback);
		host.pump();
		return new ArrayList<Integer>(codes);
	}

	/** The outcomes the job test does not meet; the game is no PayListener, so codes come straight back. */
	@Test
	public void eachChannelMapsItsBillingOutcome() {
		List<Integer> heard = new ArrayList<Integer>();
		for (String status : new String[] { "8000", "6004", "4000" }) {
			PayTask.setResultStatus(status);
			heard.addAll(pay(new IAPAlipay(game), "alipay"));
		}
		SMCPaymentClient.setStatus(AbstractPaymentCallback.FAILED);
		heard.addAll(pay(new IAPSftpay(game), "sftpay"));
		assertEquals("30", SMCPaymentClient.lastOrder.optString("orderAmount"));
		for (int status : new int[] { 0, 2 }) {
			HeepayServiceHelper.setBillStatus(status);
			heard.addAll(pay(new IAPPhonecardpay(game), "phonecardpay"));
		}
		assertEquals(Arrays.asList(1010010, 1010010, 1010002, 1010002, 1010010, 1010002), heard);
		String bill = HeepayServiceHelper.lastPayment.getString("bn");
		assertEquals("g-2", host.stubs.orders.orders.get(bill).get("cp_order_id"));
		assertEquals(6, host.stubs.orders.orders.size());
	}

	@Test
	public void refusedAndFailedOrdersReportEachChannelsCode() {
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
		TelephonyManager tm = (TelephonyManager) game.getSystemService(Activity.TELEPHONY_SERVICE);
		shadowOf(tm).setSimState(simState);
		shadowOf(tm).setSimOperator(operator);
		new IAPQualelio(game);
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
		String alipay = IAPAlipay.class.getName();
		List<Hashtable<String, Object>> items = Arrays.asList(item("b", alipay, "3", "false"),
				item("gone", "com.qualelio.android.pay.IAPNone", "1", "false"), item("off", alipay, "1", "true"),
				item("pay_Umsms", alipay, "2", null), item("pay_Mmsms", alipay, "1", null),
				item("paysms", alipay, "1", null), item("a", alipay, "x", "false"));
		// a China Unicom SIM keeps only the Unicom SMS channel; an unreadable priority counts as 0
		assertEquals("[a, paysms, pay_Umsms, b]",
				register(TelephonyManager.SIM_STATE_READY, "46001", items).toString());
		assertEquals("[a, paysms, pay_Mmsms, b]",
				register(TelephonyManager.SIM_STATE_READY, "46007", items).toString());
		assertEquals("[a, paysms, b]", register(TelephonyManager.SIM_STATE_ABSENT, "46001", items).toString());
	}
}
