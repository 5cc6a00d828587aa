/*
 * Robolectric tests that play a game opening registration and third-party login from the SDK's
 * login form, fill the dialogs, and check the toasts, the stub server's accounts and the results
 * the game receives. Each test starts from initSdk with no SIM card, and sim() can change that
 * mid-test. State outlives a single call: the server's account and app-key maps, the static WeChat
 * stub flags, and the QualelioLogin singleton's token. Successful logins land in results as "ok
 * 1010001 " followed by the user's JSON.
 */
package com.qualelio.pwdlogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.View;

import com.qualelio.LoginTestBase;
import com.qualelio.example.Host;
import com.qualelio.pwdlogin.service.QualelioLogin;
import com.qualelio.pwdlogin.service.RegManager;
import com.qualelio.pwdlogin.service.RegResponse;
import com.qualelio.pwdlogin.view.BindPhoneAfterRegDialog;
import com.qualelio.pwdlogin.view.BindRealUserDialog;
import com.qualelio.pwdlogin.view.RegDialog;
import com.qualelio.pwdlogin.view.SwitchThridManagerDialog;
import com.qualelio.stub.AccountServer;
import com.qualelio.stub.AccountServer.Account;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Registration (job 3) and third-party login (job 5) as a game calls them, and their rules. */
public class RegTest extends LoginTestBase {

	static final String ID = "11010519491231002X";

	@Before
	public void initGameWithoutSimCard() {
		initSdk();
		// Without a SIM the registration dialog opens on the name-and-password panel, which the
		// first test fills directly; only the third test switches to a ready SIM.
		sim(TelephonyManager.SIM_STATE_ABSENT, null);
	}

	private void sim(int state, String number) {
		TelephonyManager tm = (TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSimState(state);
		shadowOf(tm).setLine1Number(number);
	}

	/** The game's login, then the login dialog's link linkId. */
	private Dialog openFromLoginDialog(String linkId) {
		// Host.dialog() is taken as the dialog that the click opened.
		host.click(loginForm(), linkId);
		return Host.dialog();
	}

	@Test
	public void registerAnAccountThenLoginAndBindAPhone() throws Exception {
		Dialog reg = openFromLoginDialog("qualelio_account_reg");
		assertTrue(reg instanceof RegDialog);
		host.type(reg, "qualelio_username", "Player_One");
		host.type(reg, "qualelio_pwd", "secret1");
		host.type(reg, "qualelio_custom_realname", "张三");
		host.type(reg, "qualelio_custom_realname_id", "110105194912310021");
		host.click(reg, "qualelio_regBtn");
		// This ID differs from ID only in its last character, so the form's check character test
		// refuses it before registration goes through.
		assertEquals("身份证号码输入错误", ShadowToast.getTextOfLatestToast());
		host.type(reg, "qualelio_custom_realname_id", ID);
		host.click(reg, "qualelio_regBtn");

		// The account is keyed in lower case: "Player_One" was typed, "player_one" is stored and
		// returned as userName.
		Account account = server.accountsByName.get("player_one");
		assertEquals("张三", account.realName);
		assertEquals(1, results.size());
		// Drops the 11-character "ok 1010001 " prefix so the rest parses as the user JSON.
		JSONObject user = new JSONObject(results.get(0).substring("ok 1010001 ".length()));
		assertEquals(account.userId, user.getString("userId"));
		assertEquals("player_one", user.getString("userName"));
		assertEquals(AccountServer.ageOf(ID), user.getString("age"));

		// Registration is followed by the bind-phone dialog rather than ending the flow.
		Dialog bind = Host.dialog();
		assertTrue(bind instanceof BindPhoneAfterRegDialog);
		host.type(bind, "qualelio_phoneNumberET", "13800138000");
		host.click(bind, "qualelio_account_get_phone_code");
		// smsCode gives the code the stub server issued for that number after the get-code click.
		host.type(bind, "qualelio_vfcodeEditText", smsCode("13800138000"));
		host.click(bind, "qualelio_bindPhoneBtn");
		assertEquals("绑定成功", ShadowToast.getTextOfLatestToast());
		assertEquals("13800138000", account.phone);
		assertFalse(bind.isShowing());
	}

	@Test
	public void thirdPartyLoginByWeixinThenQq() throws Exception {
		Dialog thrid = openFromLoginDialog("qualelio_account_thrid_login");
		assertTrue(thrid instanceof SwitchThridManagerDialog);
		// without the WeChat client, or with no token to be had, the choice comes back
		WXAPIFactory.installed = false;
		host.click(thrid, "qualelio_account_weixin_login");
		assertEquals("您的设备未安装微信客户端", ShadowToast.getTextOfLatestToast());
		assertTrue(thrid.isShowing());
		WXAPIFactory.installed = true;
		// An empty token plus a wrong app key for game 10001 leaves the QQ login no token to
		// obtain.
		QualelioLogin.getInstance().setQualelio_Token("");
		server.appKeys.put("10001", "not-the-key");
		// a watchdog gives the key back after 20 s, so a login that waits for a token ends
		new Thread(() -> {
			try {
				Thread.sleep(20000);
			} catch (InterruptedException e) {
			}
			server.appKeys.put("10001", "key-of-10001");
		}).start();
		host.click(thrid, "qualelio_account_qq_login");
		// The failed attempt leaves the choice dialog open for another try.
		assertEquals("网络不给力，请再试一次", ShadowToast.getTextOfLatestToast());
		assertTrue(thrid.isShowing());
		// Restores the key at once; the watchdog later writes the same value, which changes
		// nothing.
		server.appKeys.put("10001", "key-of-10001");

		host.click(thrid, "qualelio_account_weixin_login");
		SendAuth.Req req = (SendAuth.Req) WXAPIFactory.lastReq;
		assertEquals("snsapi_userinfo", req.scope);
		assertTrue(results.isEmpty());

		thrid = openFromLoginDialog("qualelio_account_thrid_login");
		host.click(thrid, "qualelio_account_qq_login");
		// a new QQ user has no age yet: the real-name form comes before the game hears success
		Dialog realName = Host.dialog();
		assertTrue(realName instanceof BindRealUserDialog);
		// Despite their phone-style ids, the first field takes the ID number and the second the
		// real name.
		host.type(realName, "qualelio_visitor_bind_phone_edittext", ID);
		host.type(realName, "qualelio_visitor_bind_phone_edittext1", "李四");
		host.click(realName, "qualelio_visitor_bind_phone_btn");
		assertEquals(1, results.size());
		JSONObject user = new JSONObject(results.get(0).substring("ok 1010001 ".length()));
		Account account = server.accountsById.get(user.getString("userId"));
		// Accounts made by QQ login are named with a "qq:" prefix.
		assertTrue(account.name.startsWith("qq:"));
		assertEquals(AccountServer.ageOf(ID), user.getString("age"));
	}

	@Test
	public void withASimCardThePhoneFormRegistersByCode() throws Exception {
		sim(TelephonyManager.SIM_STATE_READY, "+8613912345678");
		Dialog reg = openFromLoginDialog("qualelio_account_reg");
		// With a SIM number the name-and-password panel is hidden and the phone panel is used.
		assertEquals(View.GONE, Host.view(reg, "qualelio_customReg").getVisibility());
		assertEquals("13912345678", text(reg, "qualelio_phoneNumberET"));
		host.click(reg, "qualelio_phoneregBtn");
		assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());
		host.click(reg, "qualelio_account_get_phone_code");
		// Asking for a code disables the button while its countdown runs.
		assertFalse(Host.view(reg, "qualelio_account_get_phone_code").isEnabled());
		// The leading "x" makes the code wrong while keeping its digits.
		host.type(reg, "qualelio_vfcodeEditText", "x" + smsCode("13912345678"));
		host.type(reg, "qualelio_phoneRegPwdET", "phonepass");
		host.click(reg, "qualelio_phoneregBtn");
		assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
		host.type(reg, "qualelio_vfcodeEditText", smsCode("13912345678"));
		host.click(reg, "qualelio_phoneregBtn");

		// registered, then logged in by phone number: no age yet, so the real-name form follows
		Account account = server.accountsByName.get("13912345678");
		assertEquals("13912345678", account.phone);
		assertTrue(Host.dialog() instanceof BindRealUserDialog);
		assertFalse(reg.isShowing());

		// the custom tab switches panels, and without a usable SIM number it stops a countdown and
		// lets a code be asked for again; a taken name comes back from the server as its message
		sim(TelephonyManager.SIM_STATE_READY, null);
		// Built directly, because the SIM state changed after the first dialog was shown.
		reg = new RegDialog(game, RegDialog.FROM_LOGIN_DIALOG);
		reg.show();
		host.type(reg, "qualelio_phoneNumberET", "13912345679");
		host.click(reg, "qualelio_account_get_phone_code");
		assertFalse(Host.view(reg, "qualelio_account_get_phone_code").isEnabled());
		host.click(reg, "qualelio_customRegTextView");
		// Switching to the custom tab ends the countdown, so the button works again.
		assertTrue(Host.view(reg, "qualelio_account_get_phone_code").isEnabled());
		assertEquals(View.VISIBLE, Host.view(reg, "qualelio_customReg").getVisibility());
		// Pre-registers the name so the server, not the form, refuses it.
		server.register("taken_name", "");
		host.type(reg, "qualelio_username", "taken_name");
		host.type(reg, "qualelio_pwd", "secret1");
		host.type(reg, "qualelio_custom_realname", "张三");
		host.type(reg, "qualelio_custom_realname_id", ID);
		host.click(reg, "qualelio_regBtn");
		assertEquals("帐号已被注册", ShadowToast.getTextOfLatestToast());
		// a 15-digit ID passes the form's check but the server wants the 18-digit one
		host.type(reg, "qualelio_username", "new_name");
		host.type(reg, "qualelio_custom_realname_id", "110105491231002");
		host.click(reg, "qualelio_regBtn");
		assertEquals("非有效身份证信息", ShadowToast.getTextOfLatestToast());
		assertTrue(reg.isShowing());
	}

	@Test
	public void registrationFieldChecksInOrder() {
		// Records 0 for each success and the error code for each failure, in call order.
		final List<Integer> codes = new ArrayList<Integer>();
		RegResponse collect = new RegResponse() {
			@Override
			public void regSuc(String userName, String pwd) {
				codes.add(0);
			}

			@Override
			public void regFail(int errorCode, String errorInfo) {
				codes.add(errorCode);
			}
		};
		RegManager reg = new RegManager(game);
		// Each row is name, password, password again, real name, ID, and breaks one rule. Expected
		// codes row by row: empty name 3001; 5 and 21 letters 3003; '-' in the name 3004; digits
		// only 3006; empty password 4001; 5-character password 4002; '-' in the password 4003;
		// empty repeat 4004; mismatch 4005; Latin real name 40000; wrong check character 40001.
		String[][] forms = {
				{ "", "secret1", "secret1", "张三", ID },
				{ "short", "secret1", "secret1", "张三", ID },
				{ "a_name_of_21_letters_", "secret1", "secret1", "张三", ID },
				{ "bad-name", "secret1", "secret1", "张三", ID },
				{ "1234567", "secret1", "secret1", "张三", ID },
				{ "good_name", "", "secret1", "张三", ID },
				{ "good_name", "12345", "12345", "张三", ID },
				{ "good_name", "secret-1", "secret-1", "张三", ID },
				{ "good_name", "secret1", "", "张三", ID },
				{ "good_name", "secret1", "secret2", "张三", ID },
				{ "good_name", "secret1", "secret1", "Tom", ID },
				{ "good_name", "secret1", "secret1", "张三", "110105194912310029" },
		};
		for (String[] f : forms) {
			reg.doReg(f[0], f[1], f[2], f[3], f[4], collect);
		}
		// No pump is needed here, so every failure is reported before anything reaches the server;
		// only the success below needs host.pump.
		assertEquals("[3001, 3003, 3003, 3004, 3006, 4001, 4002, 4003, 4004, 4005, 40000, 40001]", codes.toString());

		// a lower-case check letter and spaces around the fields pass; the name goes lower-case
		codes.clear();
		reg.doReg(" Good_Name ", "secret1 ", "secret1", " 张三", ID.toLowerCase() + " ", collect);
		host.pump();
		assertEquals("[0]", codes.toString());
		assertNotNull(server.accountsByName.get("good_name"));
		assertEquals(ID, server.accountsByName.get("good_name").idNumber);
	}

	@Test
	public void fieldWatchersAndBindPhoneAfterRegErrors() throws Exception {
		RegDialog reg = new RegDialog(game, RegDialog.FROM_MAIN_DIALOG);
		reg.show();
		// One clear button serves both the real-name and ID fields, showing while the edited field
		// has text and hiding when it is emptied.
		View clear = Host.view(reg, "qualelio_account_close_input");
		host.type(reg, "qualelio_custom_realname", "张三");
		assertEquals(View.VISIBLE, clear.getVisibility());
		host.type(reg, "qualelio_custom_realname", "");
		assertEquals(View.INVISIBLE, clear.getVisibility());
		host.type(reg, "qualelio_custom_realname_id", ID);
		assertEquals(View.VISIBLE, clear.getVisibility());
		host.type(reg, "qualelio_custom_realname_id", "");
		assertEquals(View.INVISIBLE, clear.getVisibility());

		BindPhoneAfterRegDialog bind = new BindPhoneAfterRegDialog(game);
		bind.show();
		host.click(bind, "qualelio_bindPhoneBtn");
		assertEquals("手机号不能为空", ShadowToast.getTextOfLatestToast());
		// Ten digits starting with 2 fail the phone-number check, so no code is requested.
		host.type(bind, "qualelio_phoneNumberET", "2380013800");
		host.click(bind, "qualelio_account_get_phone_code");
		assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
		// With a number present, the next check is the empty code.
		host.click(bind, "qualelio_bindPhoneBtn");
		assertEquals("验证码不能为空", ShadowToast.getTextOfLatestToast());
		// a phone that an account already has gets no code, and the button is usable again
		server.register("13700137000", "").phone = "13700137000";
		host.type(bind, "qualelio_phoneNumberET", "13700137000");
		host.click(bind, "qualelio_account_get_phone_code");
		assertEquals("手机号已经存在", ShadowToast.getTextOfLatestToast());
		assertTrue(Host.view(bind, "qualelio_account_get_phone_code").isEnabled());
		// The later option closes the dialog without binding.
		host.click(bind, "qualelio_bindlaterRL");
		assertFalse(bind.isShowing());
	}
}
