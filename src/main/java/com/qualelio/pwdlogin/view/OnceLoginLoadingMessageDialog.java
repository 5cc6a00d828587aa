/*
 * Shows a non-cancellable progress dialog while waiting for a message from QualelioMessageInfo,
 * and ends it either when the message arrives or when the time limit passes. A background thread
 * counts one tick per second and posts each count to loadHandler. The handler advances the
 * progress bar and treats the tick equal to the limit as a timeout. Both paths cancel the request,
 * send the result to the caller's callback (an empty string on timeout), and dismiss the dialog.
 * The isEnd flag, shared by both threads, keeps the timeout from firing after a message has
 * arrived.
 */
package com.qualelio.pwdlogin.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ProgressBar;

import com.qualelio.android.stat.QualelioLog;
import com.qualelio.android.tool.QualelioMessageInfo;
import com.qualelio.pwdlogin.common.Util;

public class OnceLoginLoadingMessageDialog extends Dialog {

	private Activity activity;
	private ProgressBar progress = null;
	/**
	 * The default of 15 is always replaced by livetime in the constructor. It sets both the bar's
	 * maximum and the number of ticks.
	 */
	private int seconds = 15;
	private boolean isEnd = false;
	/**
	 * Called without a null check on both the message path and the timeout path, so it must not be
	 * null.
	 */
	private QualelioMessageInfo.MessageCallback callback;
	private QualelioMessageInfo mesInfo = null;

	public OnceLoginLoadingMessageDialog(Activity context, int livetime,
			QualelioMessageInfo.MessageCallback callback) {
		super(context, Util.getResId(context,
				   "qualelio_account_dialog_theme", 
				   "style"));
		activity = context;
		this.callback = callback;
		seconds = livetime;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(Util.getResId(activity, 
				   "qualelio_account_once_login_loading_message", 
				   "layout"));
		this.setCancelable(false);
		isEnd = false;
		progress = (ProgressBar) findViewById(Util.getResId(activity, 
				   "qualelio_account_load_message_progress", 
				   "id"));
		// Each tick is one second, so the bar fills one step per second. Example: a livetime of 15
		// gives 15 steps.
		progress.setMax(seconds);
		mesInfo = new QualelioMessageInfo(activity);
		mesInfo.getMessageInfo(new QualelioMessageInfo.MessageCallback() {

			@Override
			public void getMessage(String content) {
				isEnd = true;
				mesInfo.cancelMessage();
				callback.getMessage(content);
				dismiss();
			}
		});
		// 每秒推进一次进度，直到超时或收到消息
		new Thread(new Runnable() {
			private int s = 0;

			@Override
			public void run() {
				// If seconds is 0 or less the loop never runs, so only an arriving message can end
				// the dialog.
				while (s < seconds && !isEnd) {
					QualelioLog.getQualelioLog().logv("thread runnable--- " + s);
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// Checked again after sleeping so that no tick is posted once the message has
					// arrived during that second.
					if (!isEnd) {
						s++;
						loadHandler.sendEmptyMessage(s);
					}
				}
			}
		}).start();
	}

	@SuppressLint("HandlerLeak")
	Handler loadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			QualelioLog.getQualelioLog().logv("mess--- " + msg.what);
			// Example: with seconds 15, the fifteenth tick arrives with what equal to 15 and
			// triggers the timeout, unless a message set isEnd first.
			if (msg.what == seconds && !isEnd) {
				mesInfo.cancelMessage();
				callback.getMessage("");
				dismiss();
			}
			

			// Runs after a timeout dismissal too, so the bar ends full.
			progress.setProgress(msg.what);
		}
	};

}
