/*
 * Small UI helpers: a progress dialog, text extraction between two markers, and a confirm dialog
 * built from a loose argument array.
 */
package com.qualelio.android.intf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

public class UIHelper {

	public static Dialog showProgress(Context context, String title, String message,
			boolean indeterminate, boolean cancelable) {
		return ProgressDialog.show(context, title, message, indeterminate, cancelable);
	}

	/**
	 * 取 src 中 start 与其后第一个 end 之间的文字，找不到时返回 null
	 */
	public static String substring(String start, String end, String src) {
		if (src == null) {
			return null;
		}
		int from = src.indexOf(start);
		if (from < 0) {
			return null;
		}
		from += start.length();
		int to = src.indexOf(end, from);
		return to < 0 ? null : src.substring(from, to);
	}

	/**
	 * buttons: {取消文字, 取消监听, 确认文字, 确认监听}
	 */
	public static void showConfirmDialog(Context context, String title, String message,
			Object[] buttons) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title)
				.setMessage(message);
		// Two items set only the cancel button and four set both buttons. An element of the wrong
		// type fails with ClassCastException.
		if (buttons != null && buttons.length >= 2) {
			builder.setNegativeButton((String) buttons[0], (DialogInterface.OnClickListener) buttons[1]);
		}
		if (buttons != null && buttons.length >= 4) {
			builder.setPositiveButton((String) buttons[2], (DialogInterface.OnClickListener) buttons[3]);
		}
		builder.show();
	}
}
