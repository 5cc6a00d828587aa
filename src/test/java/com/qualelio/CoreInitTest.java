package com.qualelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.qualelio.android.sdk.api.QualelioAPI;
import com.qualelio.android.sdk.api.QualelioCallback;
import com.qualelio.android.sdk.api.QualelioInit;
import com.qualelio.example.Host;
import com.qualelio.pwdlogin.service.QualelioLogin;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The init job, as a game calls it. */
@RunWith(RobolectricTestRunner.class)
public class CoreInitTest {

	private Host host;
	private Activity game;
	private final List<String> results = new ArrayList<String>();
	private final QualelioCallback callback = new QualelioCallback() {
		@Override
		public void onSuccess(int errorCode, String response) {
			results.add("ok " + errorCode + " " + response);
		}

		@Override
		public void onFailure(int errorCode, String response) {
			results.add("fail " + errorCode + " " + response);
		}
	};

	@Before
	public void setUp() throws Exception {
		host = new Host();
		host.stubs.account.appKeys.put("10001", "key-of-10001");
		game = host.start(Activity.class, new Intent());
	}

	@After
	public void tearDown() {
		host.close();
	}

	private static QualelioInit init(String appId, String appKey, int version) {
		QualelioInit init = new QualelioInit();
		init.setAppId(appId);
		init.setAppKey(appKey);
		init.setVersion(version);
		return init;
	}

	@Test
	public void initShowsNoticeThenFetchesTokenAndReportsSuccess() throws Exception {
		QualelioAPI.getQualelioAPI().doInitQualelioSDK(game, init("10001", "key-of-10001", 7), callback);
		Dialog notice = Host.dialog();
		assertEquals("温馨提示", ((TextView) Host.view(notice, "tv_title")).getText().toString());
		host.click(notice, "btn_confirm");

		assertEquals("[ok 1010001 操作成功]", results.toString());
		assertTrue(game.getSharedPreferences("dialog_flag", 0).getBoolean("usualDialogFlag", false));
		QualelioLogin login = QualelioLogin.getInstance();
		assertTrue(host.stubs.account.tokens.contains(login.getQualelio_Token()));
		assertFalse(login.getTm_imei().isEmpty());
		assertEquals(7, login.getGame_version());

		// a token two hours old is refreshed, also from a worker thread as the login and
		// registration requests ask for it
		final String[] fresh = new String[1];
		String first = login.getQualelio_Token();
		login.setCurrentTime(System.currentTimeMillis() / 1000 - 7201);
		Thread worker = new Thread(() -> fresh[0] = login.getQualelio_Token());
		worker.start();
		worker.join();
		assertTrue(host.stubs.account.tokens.contains(fresh[0]));
		assertFalse(first.equals(fresh[0]));

		// once confirmed, a second init skips the notice; a key the server refuses gives no token
		QualelioAPI.getQualelioAPI().doInitQualelioSDK(game, init("10001", "not-the-key", 8), callback);
		host.pump();
		assertSame(notice, Host.dialog());
		assertEquals("fail 1010005 网络不给力，请再试一次", results.get(1));
		assertEquals(8, login.getGame_version());
	}

	@Test
	public void cancelReportsAndFinishesWhileBadArgumentsStartNothing() throws Exception {
		QualelioAPI api = QualelioAPI.getQualelioAPI();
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
		assertTrue(results.get(0).startsWith("fail 1010003 "));
		assertEquals("用户操作取消", new JSONObject(results.get(0).substring(13)).getString("TM_SDK_CANCEL"));
		assertTrue(game.isFinishing());
		assertFalse(game.getSharedPreferences("dialog_flag", 0).getBoolean("usualDialogFlag", false));
		assertEquals(1, host.activities.size());
	}
}
