/*
 * Drives doPayQualelio the way a game does, after the base class has run init and logged in
 * through the login form. Each test pays, waits for the purchase activity to appear in
 * host.activities, clicks grid items or buttons, pumps the looper, and then checks the callback
 * strings in results and the orders that host.stubs.orders recorded. The static outcomes set on
 * PayTask, SMCPaymentClient and HeepayServiceHelper decide how each channel ends, and tearDown
 * resets them, so each test starts from failing payments.
 */
package com.qualelio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.junnet.heepay.service.HeepayServiceHelper;
import com.qualelio.LoginTestBase;
import com.qualelio.android.main.IAPQualelio;
import com.qualelio.android.sdk.api.PayInfo;
import com.qualelio.android.sdk.api.QualelioAPI;
import com.qualelio.example.Host;
import com.qualelio.pwdlogin.common.Util;
import com.qualelio.pwdlogin.service.QualelioLogin;
import com.qualelio.pwdlogin.service.LoginRecordsManager;
import com.qualelio.pwdlogin.view.VisitorPayNoticeDialog;
import com.qualelio.pwdlogin.view.VisitorSetPwdDialog;
import com.shengpay.smc.sdk.callback.AbstractPaymentCallback;
import com.shengpay.smc.sdk.pay.SMCPaymentClient;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The pay jobs, as a game calls them after init and login. */
public class PayJobsTest extends LoginTestBase {

	/**
	 * Set by logIn before every test and copied into each PayInfo, so orders belong to the
	 * logged-in player.
	 */
	private String userId;

	/**
	 * initSdk must run first, because the login dialog only opens on an initialised SDK. The adult
	 * account avoids any underage identity prompt during login.
	 */
	@Before
	public void logIn() throws Exception {
		// This also clears results, so each test starts with no callback reports from init.
		initSdk();
		userId = loggedIn("player1", "secret1", true).userId;
	}

	/**
	 * Fills every field that payInfoWithoutARequiredFieldStartsNothing blanks one at a time. The
	 * order id is the same for every payment, so the orders are told apart by their server key.
	 */
	private PayInfo payInfo(String amount) {
		PayInfo info = new PayInfo();
		info.setUserId(userId);
		info.setOrderId("g-1");
		info.setProductAmount(amount);
		info.setProductNum("1");
		info.setProductName("60 钻石");
		info.setCallbackUrl("http://game.example/notify");
		return info;
	}

	/** Pays as the game does and returns the purchase screen it opens. */
	private Activity open(PayInfo info) {
		// Counting activities first lets the new purchase screen be found at index before. The
		// check then asserts that exactly one activity opened.
		int before = host.activities.size();
		QualelioAPI.getQualelioAPI().doPayQualelio(game, info, callback);
		host.pump();
		assertEquals(before + 1, host.activities.size());
		Activity purchase = host.activities.get(before);
		assertTrue(purchase instanceof IAPQualelio.PurchaseActivity);
		return purchase;
	}

	/**
	 * Builds each grid item through the adapter, as the grid would, and reads its text view. The
	 * view id is looked up by resource name.
	 */
	private static List<String> titles(Activity purchase) {
		GridView grid = Host.view(purchase, "qualelio_iap_main_grid_list_view");
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			View item = grid.getAdapter().getView(i, null, grid);
			titles.add(((TextView) item.findViewById(Util.getResId(purchase, "qualelio_iap_main_item_text_view", "id"))).getText().toString());
		}
		return titles;
	}

	/** Chooses the channel at pos for an order of amount; returns what the game heard. */
	private String payWith(String amount, int pos) {
		// Clearing first leaves in results only the reports from this payment.
		results.clear();
		Activity purchase = open(payInfo(amount));
		GridView grid = Host.view(purchase, "qualelio_iap_main_grid_list_view");
		// The position is passed as both position and id. The view must come from the adapter so
		// the click has an item to act on.
		grid.performItemClick(grid.getAdapter().getView(pos, null, grid), pos, pos);
		host.pump();
		return results.toString();
	}

	@Test
	public void payOpensTheChannelsOfItsAmountWithHelp() {
		// Amount 6 shows three channels. The tests below use position 3 at amount 30, so the
		// channel list depends on the amount.
		Activity purchase = open(payInfo("6"));
		assertEquals("[支付宝, 微信支付, 盛付通]", titles(purchase).toString());

		// Opening help hides the channel list and shows a three-group FAQ in which group 1 is
		// WeChat Pay.
		Host.view(purchase, "qualelio_iap_main_hint_help_button").performClick();
		assertEquals(View.GONE, Host.view(purchase, "qualelio_iap_main_list_layout").getVisibility());
		ExpandableListView help = Host.view(purchase, "qualelio_iap_help_expandable_list_view");
		ExpandableListAdapter faq = help.getExpandableListAdapter();
		assertEquals(3, faq.getGroupCount());
		View group = faq.getGroupView(1, false, null, help);
		assertEquals("微信支付", ((TextView) group.findViewById(Util.getResId(purchase, "qualelio_iap_help_item1_text_view", "id"))).getText().toString());
		View answer = faq.getChildView(1, 0, true, null, help);
		assertEquals("微信支付提示未安装微信怎么办？", ((TextView) answer.findViewById(Util.getResId(purchase, "qualelio_iap_help_item2_text_view1", "id"))).getText().toString());

		// close leaves the help, then closes the screen
		Host.view(purchase, "qualelio_iap_main_title_close_button").performClick();
		// Pumping lets the close click finish before the views are checked.
		host.pump();
		assertNull(Host.view(purchase, "qualelio_iap_help_expandable_list_view"));
		assertEquals(View.VISIBLE, Host.view(purchase, "qualelio_iap_main_list_layout").getVisibility());
		// Leaving help does not count as leaving the purchase, so the game hears nothing yet.
		assertTrue(results.isEmpty());
		Host.view(purchase, "qualelio_iap_main_title_close_button").performClick();
		host.pump();
		assertTrue(purchase.isFinishing());
		// Only the second close ends the screen, and it reports cancel code 1010003.
		assertEquals("[fail 1010003 操作取消]", results.toString());

		// The back key cancels the same way, which gives two cancel reports in all.
		open(payInfo("6")).onBackPressed();
		host.pump();
		assertEquals("[fail 1010003 操作取消, fail 1010003 操作取消]", results.toString());
	}

	/**
	 * At amount 30, position 0 is Alipay, 1 is WeChat, 2 is Shengpay and 3 is Heepay, as the codes
	 * below show.
	 */
	@Test
	public void eachChannelPaysTheOrderTheServerMadeForIt() {
		// unpaid: Alipay and Heepay fail, Shengpay's closed cashier reads as an order failure
		assertEquals("[fail 1010002 操作失败]", payWith("30", 0));
		// Shengpay's failure arrives as 1010009, the order-creation code, not as the plain failure
		// 1010002.
		assertEquals("[fail 1010009 创建订单失败]", payWith("30", 2));
		assertEquals("[fail 1010002 操作失败]", payWith("30", 3));
		// WeChat gets the order's fields; nothing reports its outcome
		assertEquals("[]", payWith("30", 1));
		// WXAPIFactory.lastReq holds the last request sent to WeChat. Its prepayId is the key of
		// the order the server made.
		PayReq req = (PayReq) WXAPIFactory.lastReq;
		Map<String, String> order = host.stubs.orders.orders.get(req.prepayId);
		assertEquals("wxpay", order.get("pay_channel"));
		assertEquals("30", order.get("total_fee"));
		assertEquals("g-1", order.get("cp_order_id"));
		assertEquals("10001", req.appId);
		// Four payments made four orders: each channel creates its own order even when the payment
		// then fails.
		assertEquals(4, host.stubs.orders.orders.size());

		// With these success outcomes set, Shengpay reports 1010001 and Heepay reports 1010010,
		// submitted but not confirmed.
		PayTask.setResultStatus("9000");
		SMCPaymentClient.setStatus(AbstractPaymentCallback.SUCCESS);
		HeepayServiceHelper.setBillStatus(1);
		assertEquals("[ok 1010001 操作成功]", payWith("30", 2));
		// A player who is not a guest gets no visitor notice after a successful payment.
		assertTrue(!(Host.dialog() instanceof VisitorPayNoticeDialog));
		assertEquals("[ok 1010010 订单提交成功]", payWith("30", 3));
		// a guest who paid is asked to set a password (no game call logs in a guest: set the state)
		QualelioLogin.getInstance().setmIsRemember("visitor");
		new LoginRecordsManager(game).addLoginRecord("guest1", "gpwd", "visitor", "");
		// The Alipay success is reported first, and then the notice asks the guest to set a
		// password.
		assertEquals("[ok 1010001 操作成功]", payWith("30", 0));
		Dialog notice = Host.dialog();
		assertTrue(notice instanceof VisitorPayNoticeDialog && notice.isShowing());
		// The set-password button closes the notice and opens VisitorSetPwdDialog in its place.
		host.click(notice, "qualelio_iap_visitor_notice_setpwd");
		assertTrue(!notice.isShowing());
		assertTrue(Host.dialog() instanceof VisitorSetPwdDialog);
	}

	/**
	 * Each of the six calls leaves out one required field. Null is checked as well as the empty
	 * string.
	 */
	@Test
	public void payInfoWithoutARequiredFieldStartsNothing() {
		int before = host.activities.size();
		for (int field = 0; field < 6; field++) {
			PayInfo info = payInfo("6");
			if (field == 0) info.setCallbackUrl("");
			if (field == 1) info.setProductName("");
			if (field == 2) info.setProductAmount("");
			if (field == 3) info.setOrderId("");
			if (field == 4) info.setUserId("");
			if (field == 5) info.setProductName(null);
			QualelioAPI.getQualelioAPI().doPayQualelio(game, info, callback);
		}
		// One pump after all six calls is enough: no screen opened and no callback came, so
		// invalid input is dropped without an onFailure.
		host.pump();
		assertEquals(before, host.activities.size());
		assertTrue(results.isEmpty());
	}

	@Test
	public void payInfoTextReachesTheOrderServerIntactWithTheLoginFilledIn() {
		PayInfo info = payInfo("1");
		info.setProductName("礼包 a&b=c");
		info.setProductInfo("100% 加成+1");
		info.setExtend("k=v&x=y");
		info.setCallbackUrl("http://game.example/notify?a=1&b=2");
		Activity purchase = open(info);
		GridView grid = Host.view(purchase, "qualelio_iap_main_grid_list_view");
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		host.pump();
		// This test has made only one order so far, so the first value of the map is that order.
		Map<String, String> order = host.stubs.orders.orders.values().iterator().next();
		assertEquals("礼包 a&b=c", order.get("product_name"));
		assertEquals("100% 加成+1", order.get("pd_info"));
		assertEquals("k=v&x=y", order.get("extend_data"));
		assertEquals("http://game.example/notify?a=1&b=2", order.get("callback_url"));
		// The app key comes from init and the session from login. The game sets neither on
		// PayInfo.
		assertEquals("key-of-10001", order.get("app_key"));
		assertEquals(QualelioLogin.getInstance().getSession(), order.get("session"));
		assertEquals("alipay", order.get("pay_channel"));

		// the game pays again with the same PayInfo, this time through WeChat
		purchase = open(info);
		grid = Host.view(purchase, "qualelio_iap_main_grid_list_view");
		grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
		host.pump();
		order = host.stubs.orders.orders.get(((PayReq) WXAPIFactory.lastReq).prepayId);
		assertEquals("礼包 a&b=c", order.get("product_name"));
		assertEquals("100% 加成+1", order.get("pd_info"));
		assertEquals("k=v&x=y", order.get("extend_data"));
		assertEquals("http://game.example/notify?a=1&b=2", order.get("callback_url"));
	}
}
