/*
 * Listens for incoming SMS broadcasts through the given activity and passes each message's full
 * text to a callback. getMessageInfo replaces any earlier listener. The new listener stays
 * registered, firing on every SMS, until cancelMessage is called.
 */
package com.qualelio.android.tool;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.telephony.SmsMessage;

/**
 * 等待收到的短信，把内容交给回调
 */
public class QualelioMessageInfo {

	private static final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";

	public interface MessageCallback {
		void getMessage(String content);
	}

	private Activity activity;
	private BroadcastReceiver receiver;

	public QualelioMessageInfo(Activity activity) {
		this.activity = activity;
	}

	public void getMessageInfo(final MessageCallback callback) {
		// Unregistering first keeps at most one receiver per instance, so a second call does not
		// deliver each SMS twice.
		cancelMessage();
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Bundle extras = intent.getExtras();
				Object[] pdus = extras == null ? null : (Object[]) extras.get("pdus");
				if (pdus == null) {
					return;
				}
				StringBuilder content = new StringBuilder();
				// A long SMS arrives as several PDUs, and their bodies are joined in order into
				// one text.
				for (Object pdu : pdus) {
					SmsMessage sms = SmsMessage.createFromPdu((byte[]) pdu, extras.getString("format"));
					if (sms != null) {
						content.append(sms.getMessageBody());
					}
				}
				callback.getMessage(content.toString());
			}
		};
		// The SMS broadcast is sent by the system from outside the app, so the receiver is
		// registered as exported.
		activity.registerReceiver(receiver, new IntentFilter(SMS_RECEIVED), Context.RECEIVER_EXPORTED);
	}

	public void cancelMessage() {
		if (receiver != null) {
			activity.unregisterReceiver(receiver);
			receiver = null;
		}
	}
}
