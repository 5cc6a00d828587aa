/*
 * A generic dialog over a caller-given layout with up to two texts and two buttons, indexed 1 and
 * 2; slot 0 of each array is unused. Text, button visibility and size set before the first show
 * are stored and applied in onCreate, where the views are looked up. Once the views exist, the
 * setters also update them directly. Button taps go to one listener together with the button's
 * index.
 */
package com.qualelio.pwdlogin.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.qualelio.pwdlogin.common.Util;

/**
 * 进度/确认提示框：标题行(1)、消息行(2)、两个按钮(1、2)。
 * 布局由调用者给出（qualelio_account_visitor_loading 或 qualelio_account_close_notice）。
 * show() 之前的设置先保存，在 onCreate 中应用；之后的设置直接改界面。
 */
public class VisitorLoadingDialog extends Dialog implements View.OnClickListener {

	private Context context;
	private int layoutResId;
	/**
	 * Size in dp. Both values must be positive for onCreate to resize the window; otherwise the
	 * theme's size stays.
	 */
	private int width = -1;
	private int height = -1;
	private String[] texts = new String[3];
	/** -1: as the layout has it */
	private int[] btnVisible = { -1, -1, -1 };
	private TextView[] textViews = new TextView[3];
	private View[] btns = new View[3];
	private VisitorLoadingOnClickListener listener;

	public VisitorLoadingDialog(Context context, int themeResId, int layoutResId) {
		super(context, themeResId);
		this.context = context;
		this.layoutResId = layoutResId;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(layoutResId);
		for (int i = 1; i <= 2; i++) {
			textViews[i] = (TextView) findViewById(Util.getResId(context,
					"qualelio_account_visitor_loading_text" + i, "id"));
			btns[i] = findViewById(Util.getResId(context,
					"qualelio_account_visitor_loading_btn" + i, "id"));
			setShowText(i, texts[i]);
			setBtnVisible(i, btnVisible[i]);
			// A layout without a given button leaves its slot null, and onCreate and setBtnVisible
			// skip a null slot.
			if (btns[i] != null) {
				btns[i].setOnClickListener(this);
			}
		}
		if (width > 0 && height > 0) {
			getWindow().setLayout(dp(width), dp(height));
		}
	}

	/**
	 * Converts dp to pixels and truncates; for example, 300 dp at density 2.0 gives 600 px.
	 */
	private int dp(int value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
				context.getResources().getDisplayMetrics());
	}

	public void setDialogSize(int w, int h) {
		width = w;
		height = h;
	}

	public void setCanCancele(boolean flag) {
		setCancelable(flag);
	}

	/**
	 * which must be 0 to 2 or the array access throws. A null text is stored but leaves the view
	 * unchanged.
	 */
	public void setShowText(int which, String text) {
		texts[which] = text;
		if (textViews[which] != null && text != null) {
			textViews[which].setText(text);
		}
	}

	public void setBtnVisible(int which, int visibility) {
		btnVisible[which] = visibility;
		// A negative value, such as the default -1, keeps the layout's visibility.
		if (btns[which] != null && visibility >= 0) {
			btns[which].setVisibility(visibility);
		}
	}

	public void setOnClickListener(VisitorLoadingOnClickListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(View v) {
		// Without a listener the buttons do nothing, not even dismiss.
		if (listener == null) {
			return;
		}
		for (int i = 1; i <= 2; i++) {
			if (btns[i] == v) {
				listener.onClick(i, v);
			}
		}
	}

	public interface VisitorLoadingOnClickListener {
		void onClick(int btns, View v);
	}
}
