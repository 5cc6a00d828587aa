/*
 * Drives the account-and-password login dialog and routes the user to the other account dialogs.
 * onCreate looks up every widget by resource name and registers this dialog as their single click
 * handler. onClick tells the buttons apart by view id. The login button reads both fields and the
 * remember flag and passes them to onLogin. On success, onLogin stores the session in the
 * QualelioLogin singleton and reports to that singleton's login response listener; on error 50001
 * it refreshes the token and retries with the same input.
 */
package com.qualelio.pwdlogin.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.qualelio.android.intf.JSONHelper;
import com.qualelio.android.sdk.api.QualelioAPI;
import com.qualelio.android.sdk.api.QualelioApiParams;
import com.qualelio.android.stat.QualelioDownLog;
import com.qualelio.pwdlogin.common.Util;
import com.qualelio.pwdlogin.service.LoginManager;
import com.qualelio.pwdlogin.service.LoginResponse;
import com.qualelio.pwdlogin.service.QualelioAccountInit;
import com.qualelio.pwdlogin.service.QualelioLogin;

import java.util.Hashtable;

import org.json.JSONException;

/**
 * Every widget is looked up in onCreate, so the view fields are null until the dialog is first
 * shown.
 */
public class LoginDialog extends Dialog implements android.view.View.OnClickListener{
	private EditText accountEditText,  pwdEditText;
	private Activity activity;
	private ImageView removeImageView, selectImageView, loginImageView;
	private TextView forgetPwdTextView,loginBack, regTextView, selectTextView, thridLoginTextView;
	/**
	 * Starts true to match the checked state of the box, and each tap on the box image or its
	 * label flips it.
	 */
	private boolean rememberPwdFlag = true;
	/**
	 * onCreate reads this only once, so setmUserName must be called before the first show() to
	 * prefill the account field.
	 */
	private String mUserName;
	/**
	 * Replaced on every onLogin call, so a token-refresh callback is always attached to the
	 * instance created for that attempt.
	 */
	private QualelioAccountInit account;
	public LoginDialog(Activity context) {
		super(context, Util.getResId(context, 
								   "qualelio_account_dialog_theme", 
								   "style"));
		activity = context;
		
	}
	@SuppressLint("InflateParams")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(Util.getResId(activity, 
				   "qualelio_account_login", 
				   "layout"));
		// Turns off back-key dismissal, so the user can leave only through the buttons handled in
		// onClick.
		setCancelable(false);
		accountEditText = (EditText)findViewById(Util.getResId(activity, 
				   "qualelio_account_edittext", 
				   "id"));
		pwdEditText = (EditText)findViewById(Util.getResId(activity, 
				   "qualelio_account_pwd_edittext", 
				   "id"));
		removeImageView = (ImageView)findViewById(Util.getResId(activity, 
				   "qualelio_account_close_input", 
				   "id"));
		selectImageView = (ImageView)findViewById(Util.getResId(activity, 
				   "qualelio_account_selected", 
				   "id"));
		loginBack = (TextView)findViewById(Util.getResId(activity, 
				   "qualelio_loginBack", 
				   "id"));
		selectTextView = (TextView)findViewById(Util.getResId(activity, 
				   "qualelio_account_selected_text", 
				   "id"));
		forgetPwdTextView = (TextView)findViewById(Util.getResId(activity, 
				   "qualelio_account_forget_pwd", 
				   "id"));
		regTextView = (TextView)findViewById(Util.getResId(activity, 
				   "qualelio_account_reg", 
				   "id"));
		loginImageView = (ImageView)findViewById(Util.getResId(activity, 
				   "qualelio_account_login", 
				   "id"));
		loginBack.setOnClickListener(this);
		loginImageView.setOnClickListener(this);
		regTextView.setOnClickListener(this);
		forgetPwdTextView.setOnClickListener(this);
		selectTextView.setOnClickListener(this);
		selectImageView.setOnClickListener(this);
		removeImageView.setOnClickListener(this);
		accountEditText.addTextChangedListener(textWatcher);
		regTextView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		forgetPwdTextView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		
		// When a name is prefilled, the clear icon is shown here directly rather than left to the
		// text watcher.
		if(mUserName != null){
			accountEditText.setText(mUserName);
			removeImageView.setVisibility(View.VISIBLE);
		}
		thridLoginTextView = (TextView)findViewById(Util.getResId(activity, 
				   "qualelio_account_thrid_login", 
				   "id"));
		thridLoginTextView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		thridLoginTextView.setOnClickListener(this);
		
		QualelioDownLog.getDownLog().logcat("登录数据", "弹出帐号登录界面", "-1");
		
		
	}

	@Override
	public void onClick(View v) {
		// The checks are separate ifs, not else-if, so every one is tested, but only one id can
		// match a given view.
		if(loginBack.getId() == v.getId()){
			this.dismiss();
			// Going back builds a fresh main dialog rather than reshowing an earlier one.
			MainLoginDialog mainLoginDialog = new MainLoginDialog(activity);
			mainLoginDialog.show();
		}
		if(removeImageView.getId() == v.getId()){
			// Setting empty text fires the text watcher, which hides this clear icon again.
			accountEditText.setText("");
		}
		
		if(selectImageView.getId() == v.getId() || selectTextView.getId() == v.getId()){
			// Example: the first tap shows the unselected image and sets the flag to false, and a
			// second tap sets it back to true.
			if(rememberPwdFlag){
				selectImageView.setImageResource(Util.getResId(activity, 
																				 "qualelio_btn_unselect", 
																				 "drawable"));
				rememberPwdFlag = false;
			}else{
				selectImageView.setImageResource(Util.getResId(activity, 
                 									"qualelio_btn_selected", 
                 									"drawable"));
				rememberPwdFlag = true;
			}
		}
		
		if(forgetPwdTextView.getId() == v.getId()){
			String userName = accountEditText.getText().toString();
			this.dismiss();
			// The typed name is passed on, and this dialog is handed over as the origin so the
			// next dialog can come back to it.
			ForgetPwdDialog forgetDialog = new ForgetPwdDialog(activity, userName);
			forgetDialog.setFromDialog(this);
			forgetDialog.show();
			
		}
		if(regTextView.getId() == v.getId()){
			this.dismiss();
			QualelioDownLog.getDownLog().logcat("登录数据", "登录界面点击注册", "-1");
			RegDialog regDialog = new RegDialog(activity, RegDialog.FROM_LOGIN_DIALOG);
			regDialog.show();
			
		}
		if(loginImageView.getId() == v.getId()){
			String userName = accountEditText.getText().toString();
			String pwd = pwdEditText.getText().toString();
			// The flag becomes the string "yes" or "no" because that is the form doLogin takes.
			String isRemember = "no";
			if(rememberPwdFlag){
				isRemember = "yes";
			}
			onLogin(userName, pwd, isRemember);
		}
		if(thridLoginTextView.getId() == v.getId()){
			this.dismiss();
			// This dialog is handed over as the origin, as in the forgot-password branch.
			SwitchThridManagerDialog switchManagerDialog = new SwitchThridManagerDialog(activity);
			switchManagerDialog.setfromDialog(this);
			switchManagerDialog.show();
		}
	}
	
	/**
	 * Links the clear icon to the account field: it is visible only while the field holds at least
	 * one character.
	 */
	private TextWatcher textWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			int len = accountEditText.getText().toString().length();
			if(len > 0){
				removeImageView.setVisibility(View.VISIBLE);
			}else{
				// INVISIBLE rather than GONE keeps the icon's space, so the layout does not shift
				// while typing.
				removeImageView.setVisibility(View.INVISIBLE);
			}
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			
		}
	};
	/**
	 * Public, and it calls itself again to retry after a token refresh. Each call makes a new
	 * LoginManager and a new account initialiser.
	 */
	public void onLogin(String userName, String pwd, String isRemember){
		LoginManager loginManager = new LoginManager(activity);
		account = new QualelioAccountInit(activity);
		loginManager.doLogin(userName, pwd, isRemember, false, new LoginResponse() {
			
			@SuppressLint("ShowToast")
			@Override
			public void loginSuc(String userName, final String userId, final String session, final String age, final String isAuth) {
				// The dialog closes before the toast is built, and the toast uses the application
				// context returned by getContext.
				LoginDialog.this.dismiss();
				QualelioDownLog.getDownLog().logcat("登录数据", "登录界面登录成功", userId);
				LayoutInflater layoutInflater = getLayoutInflater();
				View loginSucView = layoutInflater.inflate(Util.getResId(activity, 
						"qualelio_account_login_suc", 
						"layout"), null);
				TextView userNameTextView = (TextView)loginSucView.findViewById(Util.getResId(activity, 
						"qualelio_userNameTextView", 
						"id"));
				userNameTextView.setText(userName);
				Toast toast = new Toast(getContext());
				toast.setView(loginSucView);
				// FILL_HORIZONTAL stretches the custom success view across the screen width.
				toast.setGravity(Gravity.FILL_HORIZONTAL, 0, 0);
				toast.setDuration(Toast.LENGTH_LONG);
				toast.show();
				
				// The singleton is filled before the game is notified, so the name, id and session
				// can be read from it during the callback.
				QualelioLogin.getInstance().setUserName(userName);
				QualelioLogin.getInstance().setUserId(userId);
				QualelioLogin.getInstance().setSession(session);
			   	Hashtable<String, String> table = new Hashtable<String, String>();
				table.put("userId", userId);// 米米号
				table.put("userName", userName);// 玩家昵称
				table.put("session", session);
				table.put("age", age); //年龄
				table.put("isAuth", isAuth); //是否实名认证
				try {
					// The JSON is built before the age check, so a JSONException reports failure
					// even on the path that would have called dobindRealUserInfo.
					String temp_result = JSONHelper.toJSON(table).toString();
					// An age of "0" sends the user through dobindRealUserInfo, with the game's own
					// response listener passed along, instead of reporting success directly.
					if(age.equals("0")){
						QualelioAPI.getQualelioAPI().dobindRealUserInfo(userId, QualelioLogin.getInstance().getmLoginResponse());
					}else{
						QualelioLogin.getInstance().getmLoginResponse().onSuccess(QualelioApiParams.TM_SDK_SUCCESS, temp_result);
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
					// The failure goes out with SYS_ERROR and an empty message, and the session
					// fields set above stay in the singleton.
					QualelioLogin.getInstance().getmLoginResponse().onFailure(QualelioApiParams.TM_SDK_SYS_ERROR, "");
				}
				
			}
			
			@Override
			public void loginFail(int errorCode, String errorInfo) {
				QualelioDownLog.getDownLog().logcat("登录数据", "登录界面登录失败", "-1");
				
				// For 50001 no toast is shown: the callback is registered first, then the token
				// refresh starts, and the callback repeats the login with the same name, password
				// and remember value.
				if(errorCode == 50001){
					// 刷新令牌后重试登录
					account.setOnAccountInitCallback(new QualelioAccountInit.AccountInitCallback() {
						
						@Override
						public void callback() {
							onLogin(userName, pwd, isRemember);
						}
					});
					account.refreshQualelioToken(QualelioLogin.getInstance().getQualelio_appId(),
											   QualelioLogin.getInstance().getQualelio_appKey());
				}else{
					// For any other code the dialog stays open so the user can correct the input
					// and try again.
					Toast.makeText(getContext(), errorInfo, Toast.LENGTH_LONG).show();
					
				}
			}
		});
	}
	/**
	 * The new value takes effect only if set before onCreate runs.
	 */
	public void setmUserName(String mUserName) {
		this.mUserName = mUserName;
	}
}
