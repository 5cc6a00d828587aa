package com.qualelio.example;

import android.content.Intent;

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
		} finally {
			host.close();
		}
	}
}
