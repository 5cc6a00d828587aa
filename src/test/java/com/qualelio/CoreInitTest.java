/*
 * Drives SDK init the way a game does, through the public API and the LoginQualelio entry, against
 * the test host and account server from the base class. It checks the first-run notice, the token
 * fetch and its refresh, and the result strings delivered to the callback. It also checks the
 * preference that records the confirmed notice, and that bad arguments or a cancel start nothing
 * or end the game activity.
 */
package com.qualelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.qualelio.android.main.LoginQualelio;
import com.qualelio.android.sdk.api.QualelioAPI;
import com.qualelio.example.Host;
import com.qualelio.pwdlogin.service.QualelioLogin;

import org.json.JSONObject;
import org.junit.Test;

/** The init job, as a game calls it. */
public class CoreInitTest extends LoginTestBase {

	@Test
	public void initShowsNoticeThenFetchesTokenAndReportsSuccess() throws Exception {
		QualelioAPI.getQualelioAPI().doInitQualelioSDK(game, init("10001", "key-of-10001", 7), callback);
		Dialog notice = Host.dialog();
		assertEquals("温馨提示", text(notice, "tv_title"));
		host.click(notice, "btn_confirm");

		// Results are recorded as status, code and message; a single ok entry means the callback
		// ran once.
		assertEquals("[ok 1010001 操作成功]", results.toString());
		assertTrue(game.getSharedPreferences("dialog_flag", 0).getBoolean("usualDialogFlag", false));
		QualelioLogin login = QualelioLogin.getInstance();
		assertTrue(server.tokens.contains(login.getQualelio_Token()));
		assertFalse(login.getTm_imei().isEmpty());
		assertEquals(7, login.getGame_version());

		// a token two hours old is refreshed, also from a worker thread as the login and
		// registration requests ask for it
		final String[] fresh = new String[1];
		String first = login.getQualelio_Token();
		// 7201 seconds back is one second past two hours, enough to force a new token on the next
		// get.
		login.setCurrentTime(System.currentTimeMillis() / 1000 - 7201);
		// The getter is called off the main thread to check that the refresh also works there.
		Thread worker = new Thread(() -> fresh[0] = login.getQualelio_Token());
		worker.start();
		worker.join();
		assertTrue(server.tokens.contains(fresh[0]));
		assertFalse(first.equals(fresh[0]));

		// once confirmed, a second init skips the notice; a key the server refuses gives no token
		QualelioAPI.getQualelioAPI().doInitQualelioSDK(game, init("10001", "not-the-key", 8), callback);
		host.pump();
		// Host.dialog still returns the first notice, meaning the second init showed no new one.
		assertSame(notice, Host.dialog());
		assertEquals("fail 1010005 网络不给力，请再试一次", results.get(1));
		// The version is stored even though this init failed.
		assertEquals(8, login.getGame_version());

		// a reply that is no JSON (a Wi-Fi login page) gives no token either
		host.stubs.handlers.put("account_service.php", (path, raw, q) -> "<html>Wi-Fi login</html>");
		QualelioAPI.getQualelioAPI().doInitQualelioSDK(game, init("10001", "key-of-10001", 9), callback);
		host.pump();
		assertEquals("fail 1010005 网络不给力，请再试一次", results.get(2));
	}

	@Test
	public void initWithLocationButNotPhoneStatePermissionCompletes() {
		// the game holds location permissions, not the one the device id needs
		shadowOf(game.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		// Reading phone state is denied, so init has to succeed without that permission.
		shadowOf((TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
		QualelioLogin.getInstance().setmLoginResponse(callback);
		new LoginQualelio(game).init("10001", "key-of-10001", 7);
		host.pump();
		assertEquals("[ok 1010001 操作成功]", results.toString());
	}

	@Test
	public void cancelReportsAndFinishesWhileBadArgumentsStartNothing() throws Exception {
		QualelioAPI api = QualelioAPI.getQualelioAPI();
		// Each call is invalid on its own: an empty first argument, an empty key, then version 0.
		api.doInitQualelioSDK(game, init("", "key-of-10001", 7), callback);
		api.doInitQualelioSDK(game, init("10001", "", 7), callback);
		api.doInitQualelioSDK(game, init("10001", "key-of-10001", 0), callback);
		host.pump();
		assertNull(Host.dialog());
		assertEquals(1, host.activities.size());
		assertTrue(results.isEmpty());

		api.doInitQualelioSDK(game, init("10001", "key-of-10001", 7), callback);
		Dialog notice = Host.dialog();
		host.click(notice, "btn_cancel");
		assertEquals(1, results.size());
		// "fail 1010003 " is 13 characters long, so substring(13) leaves the JSON message.
		assertTrue(results.get(0).startsWith("fail 1010003 "));
		assertEquals("用户操作取消", new JSONObject(results.get(0).substring(13)).getString("TM_SDK_CANCEL"));
		assertTrue(game.isFinishing());
		// Cancelling leaves the confirmed flag unset, so the notice would show again on the next
		// init.
		assertFalse(game.getSharedPreferences("dialog_flag", 0).getBoolean("usualDialogFlag", false));
		assertEquals(1, host.activities.size());
	}
}
