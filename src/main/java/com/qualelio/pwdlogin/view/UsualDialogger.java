/*
 * Builds a two-button notice dialog. The static Builder method returns a Builder whose setters
 * record the title, message, button texts and listeners. build wraps that builder in a dialog that
 * keeps a reference to it. onCreate copies the texts into the layout on first show, while the
 * click handlers read the listeners from the builder only at click time.
 */
package com.qualelio.pwdlogin.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.qualelio.pwdlogin.common.Util;

/**
 * 通用提示框：标题、内容、取消和确认按钮
 */
public class UsualDialogger extends Dialog {

	public interface onConfirmClickListener {
		void onClick(View view);
	}

	public interface onCancelClickListener {
		void onClick(View view);
	}

	private final Builder mBuilder;

	private UsualDialogger(Builder builder) {
		super(builder.mContext, Util.getResId(builder.mContext, "MyUsualDialog", "style"));
		mBuilder = builder;
	}

	/**
	 * The Builder constructor is private, so this method is the way to get one from outside the
	 * class.
	 */
	public static Builder Builder(Context context) {
		return new Builder(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Context context = getContext();
		setContentView(Util.getResId(context, "qualelio_login_usual_dialog", "layout"));
		// Back cannot close it, so one of the two buttons has to.
		setCancelable(false);
		((TextView) findViewById(Util.getResId(context, "tv_title", "id"))).setText(mBuilder.mTitle);
		((TextView) findViewById(Util.getResId(context, "tv_message", "id"))).setText(mBuilder.mMessage);
		Button cancel = (Button) findViewById(Util.getResId(context, "btn_cancel", "id"));
		Button confirm = (Button) findViewById(Util.getResId(context, "btn_confirm", "id"));
		// A null button text keeps the label from the layout.
		if (mBuilder.mCancelText != null) {
			cancel.setText(mBuilder.mCancelText);
		}
		if (mBuilder.mConfirmText != null) {
			confirm.setText(mBuilder.mConfirmText);
		}
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A set listener replaces the default dismiss, so it must close the dialog itself
				// if the dialog should go away; with no listener the button just dismisses.
				if (mBuilder.mCancelListener != null) {
					mBuilder.mCancelListener.onClick(v);
				} else {
					dismiss();
				}
			}
		});
		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mBuilder.mConfirmListener != null) {
					mBuilder.mConfirmListener.onClick(v);
				} else {
					dismiss();
				}
			}
		});
	}

	/**
	 * Shows the dialog and returns it, so a chain can end with build().shown() and still keep the
	 * reference.
	 */
	public UsualDialogger shown() {
		show();
		return this;
	}

	public static class Builder {
		private final Context mContext;
		private String mTitle;
		private String mMessage;
		private String mConfirmText;
		private String mCancelText;
		private onConfirmClickListener mConfirmListener;
		private onCancelClickListener mCancelListener;

		private Builder(Context context) {
			mContext = context;
		}

		public Builder setmTitile(String title) {
			mTitle = title;
			return this;
		}

		public Builder setmMessage(String message) {
			mMessage = message;
			return this;
		}

		/**
		 * Null text with a listener keeps the layout's label but still routes clicks to the
		 * listener.
		 */
		public Builder setmOnConfirmClickListener(String text, onConfirmClickListener listener) {
			mConfirmText = text;
			mConfirmListener = listener;
			return this;
		}

		public Builder setmOnCancelClickListener(String text, onCancelClickListener listener) {
			mCancelText = text;
			mCancelListener = listener;
			return this;
		}

		public UsualDialogger build() {
			return new UsualDialogger(this);
		}
	}
}
