/*
 * Shows a login dialog where the user either picks a previously used account from a history list
 * or types an account and password. onCreate inflates the layout, wires every clickable view to
 * one onClick, loads saved login records into list and binds them to the ListView. switchView
 * toggles between the history panel and the input panel. A history entry marked "yes" or "visitor"
 * goes straight to auto-login; any other entry opens the input panel with the account locked.
 * onLogin runs the login, reports the result through the response held by QualelioLogin, and on
 * code 50001 refreshes the token and retries.
 */
package com.qualelio.pwdlogin.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.qualelio.android.intf.JSONHelper;
import com.qualelio.android.sdk.api.QualelioAPI;
import com.qualelio.android.sdk.api.QualelioApiParams;
import com.qualelio.android.stat.QualelioLog;
import com.qualelio.pwdlogin.common.Util;
import com.qualelio.pwdlogin.service.LoginManager;
import com.qualelio.pwdlogin.service.LoginRecordsManager;
import com.qualelio.pwdlogin.service.LoginResponse;
import com.qualelio.pwdlogin.service.QualelioAccountInit;
import com.qualelio.pwdlogin.service.QualelioLogin;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * One onClick serves every wired view and picks its action by comparing the clicked view's id with
 * each field's id.
 */
public class AccountSwitchDialog extends Dialog implements android.view.View.OnClickListener {

	private ListView historyLV;
	private RelativeLayout oldAccountLoginRT;
	private RelativeLayout otherAccountLoginRT;

	private TextView oldAccountLoginTV;
	private TextView otherAccountLoginTV;
	private TextView back;
	private RelativeLayout accountInputRL;
	private RelativeLayout pwdInputRL;
	private RelativeLayout pwdManagerRL;
	private RelativeLayout loginRegBtnRL;
	
	private Activity activity;
	private EditText accountEditText;
	private EditText pwdEditText;

	private ImageView removeImageView;

	private ImageView selectImageView;
	private TextView selectTextView;

	private TextView forgetPwdTextView;

	private TextView regTextView;
	
   private TextView thridLoginTextView;
	
	private ImageView loginImageView;
	
	
	/**
	 * Starts true to match the checked box; the select image and select text flip it, and the
	 * login click turns it into "yes" or "no".
	 */
	private boolean rememberPwdFlag = true;
	

	private SimpleAdapter simpleAdapter;
	
	/**
	 * The dialog to reshow when back is pressed; while null, the back button stays hidden.
	 */
	private Dialog fromDialog = null;

	public AccountSwitchDialog(Activity context) {
		// The theme is passed as the id that Util.getResId returns for a style name, just as
		// layouts, views, colors and drawables are looked up by name below.
		super(context, Util.getResId(context , "qualelio_account_dialog_theme" , "style"));
		this.activity = context;

	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		setContentView(Util.getResId(activity , "qualelio_account_account_switch" , "layout"));
		
		// With cancel off, the system back key and outside touches do not close the dialog, so it
		// closes only through the back view or an action that calls dismiss.
		setCancelable(false);
		
		oldAccountLoginTV =  (TextView)findViewById(Util.getResId(activity , "qualelio_oldAccountLoginTV" , "id"));
		otherAccountLoginTV = (TextView)findViewById(Util.getResId(activity , "qualelio_otherAccountLoginTV" , "id"));
		
		oldAccountLoginRT = (RelativeLayout)findViewById(Util.getResId(activity , "qualelio_oldAccountLoginRT" , "id"));
		otherAccountLoginRT= (RelativeLayout)findViewById(Util.getResId(activity , "qualelio_otherAccountLoginRT" , "id"));
		
       historyLV = (ListView)findViewById(Util.getResId(activity , "qualelio_historyLV" , "id"));
		
		accountEditText = (EditText) findViewById(Util.getResId(activity , "qualelio_account_edittext" , "id"));
		pwdEditText = (EditText) findViewById(Util.getResId(activity , "qualelio_account_pwd_edittext" , "id"));
		
		removeImageView = (ImageView)findViewById(Util.getResId(activity , "qualelio_account_close_input" , "id"));
		
		selectImageView = (ImageView)findViewById(Util.getResId(activity , "qualelio_account_selected" , "id"));
		
		selectTextView = (TextView)findViewById(Util.getResId(activity , "qualelio_account_selected_text" , "id"));
		
		forgetPwdTextView = (TextView)findViewById(Util.getResId(activity , "qualelio_account_forget_pwd" , "id"));
		regTextView = (TextView)findViewById( Util.getResId(activity , "qualelio_account_reg" , "id"));
		
		loginImageView = (ImageView)findViewById(Util.getResId(activity , "qualelio_account_login" , "id"));
		
		oldAccountLoginRT.setOnClickListener(this);
		
		accountInputRL = (RelativeLayout)findViewById(Util.getResId(activity , "qualelio_accountInputRL" , "id"));
		pwdInputRL = (RelativeLayout)findViewById(Util.getResId(activity , "qualelio_pwdInputRL" , "id"));
		pwdManagerRL = (RelativeLayout)findViewById(Util.getResId(activity , "qualelio_pwdManagerRL" , "id"));
		loginRegBtnRL = (RelativeLayout)findViewById(Util.getResId(activity , "qualelio_loginRegBtnRL" , "id"));
		
		back= (TextView)findViewById( Util.getResId(activity , "qualelio_back" , "id"));
		back.setOnClickListener(this);
		
		
		//注册、忘记密码、第三方登录下划线
		regTextView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		forgetPwdTextView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		
		thridLoginTextView = (TextView)findViewById(Util.getResId(activity , "qualelio_account_thrid_login" , "id"));
		thridLoginTextView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		
		
		// Checked only once, when onCreate runs on the first show, so setfromDialog must be called
		// before that to show the back button.
		if(fromDialog != null)
			back.setVisibility(View.VISIBLE);
		else
			back.setVisibility(View.GONE);
		
		
		// This listener reads list, which is assigned further down in onCreate; that works because
		// item clicks can only come after onCreate returns.
		historyLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				
				// A SimpleAdapter returns the position as the item id, so id indexes list
				// directly.
				int idx = (int)id;
				
				String isRemember = list.get(idx).get("isRemember");
				String userName = list.get(idx).get("userName");
				String pwd = list.get(idx).get("pwd");
				String loginKey = list.get(idx).get("loginKey");
				
				QualelioLog.getQualelioLog().logd("AccountSwitchDialog onclick id--"+idx+"isRemember"+isRemember+"name"+userName);
				
				
				// Only "yes" and "visitor" log in at once; "no", any other value, or null opens
				// the input panel instead. For example, an entry with isRemember "no" shows that
				// userName in a locked account field and waits for a password.
				if(!"yes".equals(isRemember) && !"visitor".equals( isRemember)){
					//未记住密码：切换到账号密码输入界面
					oldAccountLoginTV.setBackgroundResource(Util.getResId(activity , "qualelio_title_text_color" , "color"));
					otherAccountLoginTV.setBackgroundResource(Util.getResId(activity , "qualelio_gray_img_color" , "color"));
					
					accountInputRL.setVisibility(View.VISIBLE);
					pwdInputRL.setVisibility(View.VISIBLE);
					pwdManagerRL.setVisibility(View.VISIBLE);
					loginRegBtnRL.setVisibility(View.VISIBLE);
					historyLV.setVisibility(View.GONE);

					// setText fires textWatcher, which shows the clear icon for a non-empty name;
					// the GONE call that follows must stay after it so the icon stays hidden on a
					// locked field.
					accountEditText.setText(userName);
					accountEditText.setEnabled(false);
					
					
					removeImageView.setVisibility(View.GONE);

					
				} else {
					//记住密码或游客：直接登陆
					dismiss();
					// The dialog is dismissed first, then the stored name, password, flag and
					// loginKey are handed to auto-login.
					QualelioLogin.getInstance().userAutoLogin(userName, pwd, isRemember, loginKey);
				}
			}
			
			

		});
		otherAccountLoginRT.setOnClickListener(this);
		loginImageView.setOnClickListener(this);
		regTextView.setOnClickListener(this);
		thridLoginTextView.setOnClickListener(this);
		forgetPwdTextView.setOnClickListener(this);
		selectTextView.setOnClickListener(this);
		selectImageView.setOnClickListener(this);
		removeImageView.setOnClickListener(this);
		accountEditText.addTextChangedListener(textWatcher);

		
		//添加点击事件，获得焦点。
		oldAccountLoginRT.setOnTouchListener(new View.OnTouchListener() {
	            @Override
	            public boolean onTouch(View v, MotionEvent event) {
	            	oldAccountLoginRT.setFocusable(true);
	            	oldAccountLoginRT.setFocusableInTouchMode(true);
	            	oldAccountLoginRT.requestFocus();

	                 InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
	                 imm.hideSoftInputFromWindow(oldAccountLoginRT.getWindowToken(), 0);
	                return false;
	            }
	        });

		
		LoginRecordsManager loginRecordsManager = new LoginRecordsManager(activity);
		// Fills the field shared by the adapter and the item listener above.
		list = loginRecordsManager.getAllLoginRecords2Map();

		// Each row shows only the "userName" value; the other keys stay in the map for the item
		// listener.
		simpleAdapter = new SimpleAdapter(activity , list ,Util.getResId(activity , "qualelio_account_history_cell" , "layout") ,new  String[] { "userName" } ,new int[] { Util.getResId(activity, "qualelio_usernameTV", "id")});   
		historyLV.setAdapter(simpleAdapter);
		
		// With no saved records the history panel would be empty, so the dialog opens on the input
		// panel.
		if(list.size() == 0)
		{
			switchView(otherAccountLoginRT.getId());
		}
	}
	
	/**
	 * An id that matches neither tab changes nothing. Choosing the other-account tab clears and
	 * re-enables the account field, which undoes the lock set by a history click.
	 */
	private void switchView(int id){
		if(oldAccountLoginRT.getId() == id){
			oldAccountLoginTV.setBackgroundResource(Util.getResId(activity , "qualelio_title_text_color" , "color"));
			otherAccountLoginTV.setBackgroundResource(Util.getResId(activity , "qualelio_gray_img_color" , "color"));

			accountInputRL.setVisibility(View.GONE);
			pwdInputRL.setVisibility(View.GONE);
			pwdManagerRL.setVisibility(View.GONE);
			loginRegBtnRL.setVisibility(View.GONE);
			historyLV.setVisibility(View.VISIBLE);
		}
		
		if(otherAccountLoginRT.getId() == id){
			otherAccountLoginTV.setBackgroundResource(Util.getResId(activity , "qualelio_title_text_color" , "color"));
			oldAccountLoginTV.setBackgroundResource(Util.getResId(activity , "qualelio_gray_img_color" , "color"));

			accountInputRL.setVisibility(View.VISIBLE);
			pwdInputRL.setVisibility(View.VISIBLE);
			pwdManagerRL.setVisibility(View.VISIBLE);
			loginRegBtnRL.setVisibility(View.VISIBLE);
			historyLV.setVisibility(View.GONE);
			
			accountEditText.setText("");
			accountEditText.setEnabled(true);
			removeImageView.setVisibility(View.GONE);
		}
	}
	


	@Override
	public void onClick(View v) {
		int id = v.getId();
		// The back view closes this dialog and reshows the caller only if it is not already on
		// screen.
		if (id == back.getId()) {
			dismiss();
			if(fromDialog != null && fromDialog.isShowing() == false){
				fromDialog.show();
			}
		} else
		{
			
			// The checks below are separate ifs rather than an else-if chain, so each clicked id
			// is tested against every action.
			if(id == oldAccountLoginRT.getId() || id == otherAccountLoginRT.getId()){
				
				switchView(id);
			}
		
				
			if (removeImageView.getId() == id) {
				accountEditText.setText("");
			}

			if (selectImageView.getId() == id || selectTextView.getId() == id) {

				// Each click flips the flag and its icon: true to false shows the unselected
				// image, and a second click brings back the selected image and true.
				if(rememberPwdFlag){
					selectImageView.setImageResource(Util.getResId(activity , "qualelio_btn_unselect" ,"drawable"));
					rememberPwdFlag = false;
					
				}else{
					selectImageView.setImageResource(Util.getResId(activity , "qualelio_btn_selected" ,"drawable"));
					rememberPwdFlag = true;
					
				}
			}

			if (forgetPwdTextView.getId() == id) {
				//点击忘记密码
				
				if (QualelioLogin.getInstance().getmIsRemember() != null
						&& QualelioLogin
								.getInstance()
								.getmIsRemember()
								.equals("visitor")) {
					Toast.makeText(activity, "你当前是游客状态，没有密码！", Toast.LENGTH_SHORT).show();
					
				} else {
					dismiss();
					
					String userName = accountEditText.getText().toString();
					// The typed account is passed on to prefill the forgot-password dialog, and
					// this dialog is set as its from-dialog.
					ForgetPwdDialog forgetDialog = new ForgetPwdDialog(activity,userName);
					forgetDialog.setFromDialog(this);
					forgetDialog.show();
					
				}
			}

			if(regTextView.getId() == id){
				//添加注册按钮点击
				
				dismiss();
				// Registration is opened with the FROM_SWITCH_DIALOG marker and no back reference
				// to this dialog.
				RegDialog regDialog = new RegDialog(activity, RegDialog.FROM_SWITCH_DIALOG);
				regDialog.show();
				
			}
			
			
			if (loginImageView.getId() == id) {
				
				// Empty fields are passed to onLogin as empty strings; nothing is checked here.
				String userName = accountEditText.getText().toString();
				String pwd = pwdEditText.getText().toString();
				String isRemember = "no";
				if(rememberPwdFlag){
					isRemember = "yes";
				}
				
				onLogin(userName , pwd ,isRemember);
			}
			
			if(thridLoginTextView.getId() == id){
				dismiss();
				SwitchThridManagerDialog switchManagerDialog = new SwitchThridManagerDialog(activity);
				switchManagerDialog.setfromDialog(this);
				switchManagerDialog.show();
			}
		}
		
	}
	
	/**
	 * 使用账号密码登陆，token失效时刷新token后重新登陆
	 * @param userName
	 * @param pwd
	 * @param isRemember
	 */
	public void onLogin(String userName , String pwd ,String isRemember){
		
		// Tries to log in with the given account. On success it closes the dialog, shows a toast
		// with the user name, stores name, id and session in QualelioLogin and reports to its
		// shared response. On code 50001 it refreshes the token and calls itself again with the
		// same arguments.
		LoginManager loginManager = new LoginManager(activity);
		
		//token刷新初始化
		final QualelioAccountInit account = new QualelioAccountInit(activity);
		loginManager.doLogin(userName , pwd ,isRemember, false ,new LoginResponse() {
			
		
			
			@Override
			public void loginSuc(String userName, String userId, String session , String age ,String isAuth) {
			
				// The dialog is closed before the success toast is built, and the toast uses its
				// own inflated layout stretched to full width.
				AccountSwitchDialog.this.dismiss();

				LayoutInflater inflater = getLayoutInflater();  
				
				
				View layout = inflater.inflate(Util.getResId(activity , "qualelio_account_login_suc" , "layout"),null);  
				TextView userNameTextView = (TextView)layout.findViewById(Util.getResId(activity , "qualelio_userNameTextView" , "id"));
				
				userNameTextView.setText(userName);         
				Toast toast = new Toast(getContext());  
				toast.setView(layout);  
				toast.setGravity(Gravity.FILL_HORIZONTAL, 0, 0);  
				toast.setDuration(Toast.LENGTH_LONG);  
				toast.show();
				
				QualelioLogin.getInstance().setUserName(userName);
				QualelioLogin.getInstance().setUserId(userId);
				QualelioLogin.getInstance().setSession(session);
				
				
				// These five values become the JSON string that the success callback receives.
				Hashtable<String, String> table = new Hashtable<String, String>();
				table.put("userId", userId);
				table.put("userName", userName);
				table.put("session", session);
				table.put("age", age);
				table.put("isAuth", isAuth);
				
				
				try {
					String temp_result = JSONHelper.toJSON(table).toString();
					// An age of "0" sends the user to dobindRealUserInfo with the shared response
					// instead of reporting success straight away.
					if(age.equals("0")){
						QualelioAPI.getQualelioAPI().dobindRealUserInfo(userId,QualelioLogin.getInstance().getmLoginResponse());
					}else{
						QualelioLogin.getInstance().getmLoginResponse().onSuccess(QualelioApiParams.TM_SDK_SUCCESS, temp_result);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// If the table cannot be turned into JSON, the shared response gets
					// TM_SDK_SYS_ERROR with an empty message.
					QualelioLogin.getInstance().getmLoginResponse().onFailure(QualelioApiParams.TM_SDK_SYS_ERROR, "");
				}
			}
			
			@Override
			public void loginFail(int errorCode, String errorInfo) {
				// token失效
				if(errorCode == 50001)
				{
					
					
					/**
					 * 这里需要做一次刷新token的操作，先传递appId和appKey
					 */
					account.setOnAccountInitCallback(new QualelioAccountInit.AccountInitCallback() {
						@Override
						public void callback() {
							// The retry uses the original arguments of onLogin, so each 50001
							// leads to one more token refresh and one more login attempt.
							onLogin(userName,pwd,isRemember);
						}
					});
					account.refreshQualelioToken(QualelioLogin.getInstance().getQualelio_appId(), QualelioLogin.getInstance().getQualelio_appKey());
				} else {
				// Any other error code is shown to the user as a toast with the server's text, and
				// the dialog stays open.
				Toast.makeText(getContext(), errorInfo , Toast.LENGTH_LONG).show();
				}
			}
		});
		
		
	}
	
	//添加文本变化的监听器。
	private TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// The field is read directly rather than using s. Any text shows the clear icon; empty
			// text makes it INVISIBLE, which keeps its space in the layout, while switchView uses
			// GONE.
			String current_text = accountEditText.getText().toString();			
			int len = current_text.length();
			if (len > 0) {
				removeImageView.setVisibility(View.VISIBLE);
			} else {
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
	 * Records the dialog that the back view returns to.
	 */
	public void setfromDialog(Dialog dialog){
		this.fromDialog = dialog;
	}


	/**
	 * Login records from LoginRecordsManager, keyed by userName, pwd, isRemember and loginKey. The
	 * field is null until onCreate fills it, and its row order is the row order of historyLV.
	 */
	private List<Map<String , String>> list;
}
