package com.qualelio.example;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the example game under Robolectric against the stand-ins, and plays a user who taps
 * through the SDK: init, registration and login, age, real name, account manager, pay, exit. Each
 * callback the game receives is printed as a "[game]" line. Run it with the README's command; it is
 * not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {

	private Host host;
	private GameActivity game;

	private void step(String what) {
		System.out.println("[user] " + what);
	}

	private void tap(String label) {
		step("taps " + label);
		for (int i = 0; i < game.getWindow().getDecorView().getTouchables().size(); i++) {
			android.view.View v = game.getWindow().getDecorView().getTouchables().get(i);
			if (v instanceof android.widget.Button && label.equals(((android.widget.Button) v).getText().toString())) {
				v.performClick();
				host.pump();
				return;
			}
		}
		throw new IllegalStateException("no button " + label);
	}

	private void tapDialog(String idName) {
		step("taps " + idName);
		host.click(Host.dialog(), idName);
	}

	private void type(String idName, String text) {
		step("types " + text + " into " + idName);
		host.type(Host.dialog(), idName, text);
	}

	@Test
	public void run() throws Exception {
		host = new Host();
		try {
			host.stubs.account.appKeys.put(GameActivity.APP_ID, GameActivity.APP_KEY);
			game = host.start(GameActivity.class, new Intent());
			System.out.println("[host] stand-ins at " + host.stubs.base());

			tap("初始化");
			tapDialog("btn_confirm");

			tap("登录");
			tapDialog("qualelio_account_login_normal");
			tapDialog("qualelio_account_reg");
			type("qualelio_username", "example_player");
			type("qualelio_pwd", "secret1");
			type("qualelio_custom_realname", "张三");
			type("qualelio_custom_realname_id", "110101199003070011");
			tapDialog("qualelio_regBtn");
			tapDialog("qualelio_bindlaterRL");

			tap("年龄");
			tap("实名认证");
			tap("账号管理");
			tapDialog("qualelio_accountManagerBack");

			tap("支付");
			Activity purchase = host.activities.get(host.activities.size() - 1);
			GridView grid = Host.view(purchase, "qualelio_iap_main_grid_list_view");
			step("sees " + grid.getCount() + " pay channels and picks the first (支付宝); the Alipay stand-in answers unpaid");
			grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
			host.pump();

			tap("退出");
			step("the SDK needs init again: taps 登录");
			tap("登录");
		} finally {
			host.close();
		}
	}
}
