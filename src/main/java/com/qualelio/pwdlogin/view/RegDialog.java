/*
 * Shows a registration dialog with two tabs: one for a username and password account, and one for
 * a phone number confirmed by an SMS code. There is also a third panel for phone registration
 * without a code. onCreate binds the views and picks the starting tab from whether a SIM card is
 * present, and onClick routes every button, tab and the back link. Phone registration needs
 * getPhoneCode first: its reply stores sid, which phoneReg later sends, and it starts a Timer
 * whose ticks reach the code button through vfcodeHandler as a countdown. A successful
 * registration dismisses the dialog, cancels any countdown and logs in with the new credentials.
 */
package com.qualelio.pwdlogin.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qualelio.android.intf.JSONHelper;
import com.qualelio.android.sdk.api.QualelioAPI;
import com.qualelio.android.sdk.api.QualelioApiParams;
import com.qualelio.android.stat.QualelioDownLog;
import com.qualelio.pwdlogin.common.Util;
import com.qualelio.pwdlogin.service.DialogAsyncTaskManager;
import com.qualelio.pwdlogin.service.LoginManager;
import com.qualelio.pwdlogin.service.LoginResponse;
import com.qualelio.pwdlogin.service.PhoneRegNovcManager;
import com.qualelio.pwdlogin.service.RegManager;
import com.qualelio.pwdlogin.service.RegResponse;
import com.qualelio.pwdlogin.service.QualelioAccountInit;
import com.qualelio.pwdlogin.service.QualelioAccountTool;
import com.qualelio.pwdlogin.service.QualelioHttpParams;
import com.qualelio.pwdlogin.service.QualelioHttpResult;
import com.qualelio.pwdlogin.service.QualelioLogin;

import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

/**
 * Builds its view tree in onCreate, so every view field is null until the dialog is first shown.
 * After that the same fields are shared by the click handler, the text watchers and the countdown
 * handler.
 */
public class RegDialog  extends Dialog implements View.OnClickListener {
	private EditText usernameEditText;
	private EditText pwdEditText;
	private TextView regBack;
	private ImageView regBtnImageView;
	private Activity activity;
	private RelativeLayout titleRl;
	/**
	 * Null until a code request succeeds; phoneCodeSuccess replaces it on each success, and the
	 * registration success, back and custom-tab paths cancel it when present.
	 */
	private Timer timer = null;
	/**
	 * Created anew on each register click and used only when the first attempt fails with code
	 * 50001, to refresh the token and rerun the registration.
	 */
	private QualelioAccountInit account;
	private ImageView customRegImageView;
	private TextView customRegTextView;
	private ImageView phoneRegImageView;
	private TextView phoneRegTextView;
	private RelativeLayout customRegRelativeLayout;
	private RelativeLayout phoneRegRelativeLayout;
	private RelativeLayout phoneNovcRegRelativeLayout;
	private EditText phoneNumberET;
	private ImageView phoneregBtn;
	private EditText vfcodeEditText;
	private ImageView removeImageView;
	private Button vfcodeView;
	/**
	 * SIM number after checkPhoneNum, set only in onCreate when a SIM is present; it is null
	 * otherwise or when the check rejects it. It refills the phone field whenever the phone tab is
	 * chosen.
	 */
	private String phoneNumber;
	/**
	 * Origin codes passed to the constructor; the back link reopens the dialog that matches the
	 * stored code.
	 */
	public static final int FROM_MAIN_DIALOG = 1;
	public static final int FROM_LOGIN_DIALOG = 2;
	public static final int FROM_SWITCH_DIALOG = 3;
	private int fromDialog= FROM_MAIN_DIALOG;
	private ImageView phoneNovcregBtn;
	private EditText phoneNovcEditText;
	private EditText pwdNovcEditText;
	private EditText phoneRegPwdET;
	/**
	 * Tag that vfcodeHandler matches so that only countdown ticks update the code button.
	 */
	private final int VFCODEMESSAGE = 231655451;
	/**
	 * Read from the code request's reply and sent with the phone registration; it stays null if no
	 * code request has succeeded.
	 */
	private String sid = null;
	/**
	 * Static, so it outlives the dialog; it is set to true only after a phone registration
	 * succeeds here and is never reset in this class.
	 */
	public static boolean phoneRegFlag = false;
	private EditText realNameText;
	private EditText readNameIdText;
	
	

	/**
	 * Only applies the theme style and stores the arguments; views are not looked up until
	 * onCreate.
	 */
	public RegDialog(Activity context,int fromDialog) {
		super(context, Util.getResId(context, "qualelio_account_dialog_theme", "style"));
		this.activity = context;
		this.fromDialog = fromDialog;
	}
	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Layout, ids, colors, drawables and the style are all passed to Util.getResId as name and
		// type strings rather than R constants, so those strings must stay in step with the
		// resource names.
		this.setContentView(Util.getResId(activity, "qualelio_account_reg", "layout"));
		// Not cancelable, so the back key does not close it; leaving goes through the back link or
		// a completed registration.
		this.setCancelable(false);
		QualelioDownLog.getDownLog().logcat("注册数据", "弹出注册框", "-1");
		titleRl = (RelativeLayout) findViewById(Util.getResId(activity, "qualelio_account_title_rl", "id"));
		regBtnImageView = (ImageView) findViewById(Util.getResId(activity, "qualelio_regBtn", "id"));
		vfcodeView = (Button) findViewById(Util.getResId(activity, "qualelio_account_get_phone_code", "id"));
		customRegImageView = (ImageView) findViewById(Util.getResId(activity, "qualelio_customRegImageView", "id"));
		customRegTextView = (TextView) findViewById(Util.getResId(activity, "qualelio_customRegTextView", "id"));
		phoneregBtn = (ImageView) findViewById(Util.getResId(activity, "qualelio_phoneregBtn", "id"));
		removeImageView = (ImageView) findViewById(Util.getResId(activity, "qualelio_account_close_input", "id"));
		phoneNovcregBtn = (ImageView) findViewById(Util.getResId(activity, "qualelio_phoneNovcregBtn", "id"));
		phoneRegImageView = (ImageView) findViewById(Util.getResId(activity, "qualelio_phoneRegImageView", "id"));
		phoneRegTextView = (TextView) findViewById(Util.getResId(activity, "qualelio_phoneRegTextView", "id"));
		customRegRelativeLayout = (RelativeLayout) findViewById(Util.getResId(activity, "qualelio_customReg", "id"));
		phoneRegRelativeLayout = (RelativeLayout) findViewById(Util.getResId(activity, "qualelio_phoneReg", "id"));
		phoneNovcRegRelativeLayout = (RelativeLayout) findViewById(Util.getResId(activity, "qualelio_phoneRegNovc", "id"));
		phoneNumberET = (EditText) findViewById(Util.getResId(activity, "qualelio_phoneNumberET", "id"));
		vfcodeEditText = (EditText) findViewById(Util.getResId(activity, "qualelio_vfcodeEditText", "id"));
		phoneRegPwdET = (EditText) findViewById(Util.getResId(activity, "qualelio_phoneRegPwdET", "id"));
		
		usernameEditText = (EditText) findViewById(Util.getResId(activity, "qualelio_username", "id"));
		pwdEditText = (EditText) findViewById(Util.getResId(activity, "qualelio_pwd", "id"));
		
		realNameText=(EditText)findViewById(Util.getResId(activity, "qualelio_custom_realname", "id"));
		readNameIdText=(EditText)findViewById(Util.getResId(activity, "qualelio_custom_realname_id", "id"));
		// Each of the three watchers drives the same clear icon from the length of its own field,
		// so whichever field was edited last decides whether the icon shows.
		realNameText.addTextChangedListener(textWatcherRealName);
		readNameIdText.addTextChangedListener(textWatcherRealNameId);
		phoneNovcEditText = (EditText) findViewById(Util.getResId(activity, "qualelio_phoneNovcEditText", "id"));
		pwdNovcEditText = (EditText) findViewById(Util.getResId(activity, "qualelio_pwdNovcEditText", "id"));
		regBack = (TextView) findViewById(Util.getResId(activity, "qualelio_RegBack", "id"));
		regBack.setOnClickListener(this);
		phoneregBtn.setOnClickListener(this);
		removeImageView.setOnClickListener(this);
		phoneNovcregBtn.setOnClickListener(this);
		vfcodeView.setOnClickListener(this);
		customRegTextView.setOnClickListener(this);
		phoneRegTextView.setOnClickListener(this);
		regBtnImageView.setOnClickListener(this);
		// Making the title focusable and requesting focus lets it take the initial focus instead
		// of the first input field.
		titleRl.setFocusable(true);
		titleRl.setFocusableInTouchMode(true);
		titleRl.requestFocus();
		TextView accountTextView = (TextView) findViewById(Util.getResId(activity, "qualelio_accountTextView", "id"));
		// Html.fromHtml keeps the run of non-breaking spaces between the two characters instead of
		// collapsing them.
		accountTextView.setText(Html.fromHtml("<html>帐&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;号</html>"));
		TextView pwdTextView = (TextView) findViewById(Util.getResId(activity, "qualelio_pwdTextView", "id"));
		pwdTextView.setText(Html.fromHtml("<html>密&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;码</html>"));
		usernameEditText.addTextChangedListener(textWatcher);
		// The starting tab depends on the SIM. With one, the phone tab is highlighted and shown
		// and its number field is prefilled; without one, the custom tab is.
		if(Util.hasSimCard(activity)){
			customRegImageView.setImageResource(Util.getResId(activity, "qualelio_gray_img_color", "color"));
			customRegTextView.setTextColor(Color.parseColor("#999999"));
			phoneRegImageView.setImageResource(Util.getResId(activity, "qualelio_title_text_color", "color"));
			phoneRegTextView.setTextColor(Color.parseColor("#0666BC"));
			phoneNumber = Util.getPhoneNumber(activity);
			phoneRegRelativeLayout.setVisibility(View.VISIBLE);
			customRegRelativeLayout.setVisibility(View.GONE);
			phoneNovcRegRelativeLayout.setVisibility(View.GONE);
			// checkPhoneNum gives null for a number it rejects, so the field is filled only with a
			// number that passed.
			phoneNumber = QualelioAccountTool.checkPhoneNum(phoneNumber);
			if(phoneNumber != null) {
				phoneNumberET.setText(phoneNumber);					
			}
		}else{
			phoneNovcRegRelativeLayout.setVisibility(View.GONE);
			phoneRegRelativeLayout.setVisibility(View.GONE);
			customRegRelativeLayout.setVisibility(View.VISIBLE);
			phoneRegImageView.setImageResource(Util.getResId(activity, "qualelio_gray_img_color", "color"));
			phoneRegTextView.setTextColor(Color.parseColor("#999999"));
			customRegTextView.setTextColor(Color.parseColor("#0666BC"));
			customRegImageView.setImageResource(Util.getResId(activity, "qualelio_title_text_color", "color"));
		}
		CheckBox check = (CheckBox) findViewById(Util.getResId(activity, "qualelio_account_show_pwd", "id"));
		check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Only the custom-tab password field is toggled; the phone password fields keep
				// their own input type.
				if(isChecked){
					pwdEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				}else{
					pwdEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
				// Changing the input type moves the cursor, so the selection is set back to the
				// end of the text.
				Editable etable = pwdEditText.getText();
				Selection.setSelection(etable, etable.length());
				
			}
			
		});
	}
	
	/**
	 * Tests each handled view with separate ifs rather than else-if, so a click runs every branch
	 * whose view matches. The register, clear, tab and phone buttons are compared by id, while the
	 * back link and code button are compared by reference.
	 */
	@Override
	public void onClick(View v) {
		if(regBtnImageView.getId() == v.getId()){
			final String userName = usernameEditText.getText().toString();
			final String pwd = pwdEditText.getText().toString();
			
			final String realName=realNameText.getText().toString();
			final String realNameId=readNameIdText.getText().toString();
			account = new QualelioAccountInit(activity);
			final RegManager regManager = new RegManager(getContext());
			// The same password is passed twice along with the real name and its id; RegManager
			// runs the request and reports through RegResponse.
			regManager.doReg(userName, pwd, pwd,realName,realNameId, new RegResponse() {
				
				@Override
				public void regSuc(String userName, String pwd) {
					// Dismisses first, then cancels any countdown, then starts the login with
					// remember set to yes.
					dismiss();
					if(null != timer){
						timer.cancel();
					}
					QualelioDownLog.getDownLog().logcat("注册数据", "自定义注册成功", "-1");
					afterRegLogin(userName, pwd,"yes");
				}
				@Override
				public void regFail(int errorCode, String errorInfo) {
					// For 50001 the token is refreshed with the app id and key, and the callback
					// repeats the same registration once; a second failure of any code only shows
					// a toast. Any other code shows the server message.
					if (errorCode == 50001) {
						account.setOnAccountInitCallback(new QualelioAccountInit.AccountInitCallback() {

							@Override
							public void callback() {
								regManager.doReg(userName, pwd, pwd,realName,realNameId, new RegResponse() {
									
									@Override
									public void regSuc(String userName, String pwd) {
										dismiss();
										if(null != timer){
											timer.cancel();
										}
										QualelioDownLog.getDownLog().logcat("注册数据", "自定义注册成功", "-1");
										afterRegLogin(userName, pwd,"yes");
									}

									@Override
									public void regFail(int errorCode, String errorInfo) {
										Toast.makeText(getContext(), errorInfo,
												Toast.LENGTH_LONG).show();

									}
								});
							}
						});
						account.refreshQualelioToken(QualelioLogin.getInstance().getQualelio_appId(), QualelioLogin.getInstance().getQualelio_appKey());
					} else {
						Toast.makeText(getContext(), errorInfo,Toast.LENGTH_LONG).show();
					}					
				}
			});
		}
		// Closes this dialog and opens the one named by fromDialog; a value other than the three
		// codes opens nothing.
		if(regBack == v){
			this.dismiss();
			if(null != timer){
				timer.cancel();
			}
			if(fromDialog == FROM_MAIN_DIALOG){
				new MainLoginDialog(activity).show();
			}else if(fromDialog == FROM_LOGIN_DIALOG){
				new LoginDialog(activity).show();
			}else if(fromDialog == FROM_SWITCH_DIALOG){
				new AccountSwitchDialog(activity).show();
			}
		}
		// The clear icon empties only the username field.
		if(removeImageView.getId() == v.getId()){
			this.usernameEditText.setText("");
		}
		// Switches the highlight and the visible panel to the custom tab.
		if(customRegTextView.getId() == v.getId()){
			phoneRegImageView.setImageResource(Util.getResId(activity, "qualelio_gray_img_color", "color"));
			phoneRegTextView.setTextColor(Color.parseColor("#999999"));
			customRegTextView.setTextColor(Color.parseColor("#0666BC"));
			customRegImageView.setImageResource(Util.getResId(activity, "qualelio_title_text_color", "color"));
			phoneRegRelativeLayout.setVisibility(View.GONE);
			customRegRelativeLayout.setVisibility(View.VISIBLE);
			phoneNovcRegRelativeLayout.setVisibility(View.GONE);
			// With no usable 11-character SIM number, the phone panel is reset: countdown stopped,
			// button text, size and state restored, fields cleared.
			if(phoneNumber == null || phoneNumber.length() != 11){
				if(null != timer){
					timer.cancel();
				}
				vfcodeView.setText("获取验证码");
				vfcodeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				vfcodeView.setBackgroundResource(Util.getResId(activity, "qualelio_vfcode_selector", "drawable"));
				vfcodeView.setEnabled(true);
				phoneNumberET.setText("");
				vfcodeEditText.setText("");
				phoneRegPwdET.setText("");
			}
		}		
		// Refills the phone field from the SIM number, which shows as empty when null because
		// TextView treats null text as empty. The custom-tab username and password are cleared,
		// but the real-name fields are kept.
		if(phoneRegTextView.getId() == v.getId()){
			customRegImageView.setImageResource(Util.getResId(activity, "qualelio_gray_img_color", "color"));
			customRegTextView.setTextColor(Color.parseColor("#999999"));
			phoneRegTextView.setTextColor(Color.parseColor("#0666BC"));
			phoneRegImageView.setImageResource(Util.getResId(activity, "qualelio_title_text_color", "color"));
			phoneRegRelativeLayout.setVisibility(View.VISIBLE);
			customRegRelativeLayout.setVisibility(View.GONE);
			phoneNovcRegRelativeLayout.setVisibility(View.GONE);
			phoneNumberET.setText(phoneNumber);
			this.usernameEditText.setText("");
			this.pwdEditText.setText("");
		}
		// The local phoneNumber shadows the field, and only the number accepted by checkPhoneNum
		// is sent. A rejection returns before the button is disabled.
		if(this.vfcodeView == v){
			String phoneNumber = QualelioAccountTool.checkPhoneNum(phoneNumberET.getText().toString());
			if(phoneNumber == null){
				Toast.makeText(activity, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
				return;
			}
			getPhoneCode(phoneNumber);
		}
		if(phoneregBtn.getId() == v.getId()){
			phoneReg();
		}
		// This path sends the raw field values, so any checks happen in PhoneRegNovcManager. On
		// success the login runs through a LoginDialog that is created but never shown, unlike the
		// custom path, which uses afterRegLogin.
		if(phoneNovcregBtn.getId() == v.getId()){
			PhoneRegNovcManager phoneRegNovcManager = new PhoneRegNovcManager(activity);
			final String phoneNumber = phoneNovcEditText.getText().toString();
			final String pwd = pwdNovcEditText.getText().toString();
			phoneRegNovcManager.doRegNovc(phoneNumber, pwd, new RegResponse() {
				
				@Override
				public void regSuc(String userName, String pwd) {
					dismiss();
					if(null != timer){
						timer.cancel();
					}
					QualelioDownLog.getDownLog().logcat("注册数据", "手机号注册成功", "-1");
					LoginDialog loginDialog = new LoginDialog(activity);
					loginDialog.onLogin(userName, pwd, "yes");
				}
				@Override
				public void regFail(int errorCode, String errorInfo) {
					Toast.makeText(getContext(), errorInfo,Toast.LENGTH_LONG).show();
				}
			});
		}
	}
	
	/**
	 * Only onTextChanged acts; it reads the field itself rather than s, and the other two
	 * callbacks are empty.
	 */
	private TextWatcher textWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			int len = usernameEditText.getText().toString().length();
			if(len > 0 ){
				removeImageView.setVisibility(View.VISIBLE);
			}else {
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
	//监听输入框（真实姓名）
	private TextWatcher textWatcherRealName = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			int len = realNameText.getText().toString().length();
			if(len > 0 ){
				removeImageView.setVisibility(View.VISIBLE);
			}else {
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
	//监听输入框（真实姓名id）
	private TextWatcher textWatcherRealNameId = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			int len = readNameIdText.getText().toString().length();
			if(len > 0 ){
				removeImageView.setVisibility(View.VISIBLE);
			}else {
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
	 * Disables and greys the code button before the request so it cannot be pressed again while
	 * waiting. On failure the button comes back; on success sid is stored and the countdown
	 * starts, and the button stays disabled until the countdown reaches zero.
	 */
	public void getPhoneCode(final String phone){
		vfcodeView.setEnabled(false);
		vfcodeView.setBackgroundResource(Util.getResId(activity, "qualelio_button_cancel_n", "drawable"));
		
		// Hands the progress dialog to DialogAsyncTaskManager together with a listener that
		// receives the raw reply string.
		ProgressDialog mProgressDialog = new ProgressDialog(activity);
		mProgressDialog.setMessage("加载中...");
		DialogAsyncTaskManager asyncTask = new DialogAsyncTaskManager(
				mProgressDialog, new DialogAsyncTaskManager.AsyncTaskListener() {

					@Override
					public void result(String result) {
						// parseHttpResult decides success from the reply text, and sid is read
						// from the same reply with Util.doJson.
						if(QualelioHttpResult.parseHttpResult(activity, result)){
							sid = Util.doJson(result, "sid");
							phoneCodeSuccess(phone);
						}else{
							vfcodeView.setEnabled(true);
							vfcodeView.setBackgroundResource(Util.getResId(activity, "qualelio_vfcode_selector", "drawable"));							
						}
					}
				});
		asyncTask.getHttpRequest("https://account-service.example/account_service.php",
				QualelioHttpParams.generateRegPhoneCode(phone));
	}

	/**
	 * After 100 ms and then every second, posts the remaining seconds to vfcodeHandler. time
	 * starts at 30 and is sent before it is decremented, so the values are 30, 29 … 0: 31 messages
	 * over about 30 seconds. After sending 0, time becomes -1 and the timer cancels itself.
	 */
	private void phoneCodeSuccess(final String phone) {
		timer = new Timer();
		timer.schedule(new TimerTask() {
			private int time = 30;
			@Override
			public void run() {
				// run executes on the Timer's own thread, so it touches no views; the Message
				// carries the count to the handler instead.
				Message msg = new Message();
				msg.what = VFCODEMESSAGE;
				Bundle bd = new Bundle();
				bd.putInt("seconds", time--);
				msg.setData(bd);
				vfcodeHandler.sendMessage(msg);
				if(time<0){
					timer.cancel();
				}
			}
		}, 100, 1000);
	}
	
	/**
	 * Reads the three phone-tab fields and checks them in order: the phone number, then a
	 * non-empty code, then checkPwdValid on the password. Only the first failing check stops it
	 * and no request is sent; the request carries whatever sid is stored.
	 */
	public void phoneReg(){
		final String phoneNumber = phoneNumberET.getText().toString();
		String vfcode = vfcodeEditText.getText().toString();
		final String phoneRegPwd = phoneRegPwdET.getText().toString();
		if(QualelioAccountTool.checkPhoneNum(phoneNumber) == null){
			Toast.makeText(activity, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
		} else if(vfcode != null && vfcode.length()> 0){
			// When checkPwdValid returns false, nothing further happens in this method.
			if(QualelioAccountTool.checkPwdValid(activity, phoneRegPwd)){
				ProgressDialog mProgressDialog = new ProgressDialog(activity);
				mProgressDialog.setMessage("加载中...");
				DialogAsyncTaskManager asyncTask = new DialogAsyncTaskManager(
						mProgressDialog, new DialogAsyncTaskManager.AsyncTaskListener() {

							@Override
							public void result(String result) {
								if(QualelioHttpResult.parseHttpResult(activity, result)){
									dismiss();
									QualelioDownLog.getDownLog().logcat("注册数据", "手机号注册成功", "-1");
									if(null != timer){
										timer.cancel();
									}
									// Runs after the dismiss, the log and the countdown cancel;
									// the login then uses the phone number as the username.
									phoneRegFlag = true;
									LoginDialog loginDialog = new LoginDialog(activity);
									loginDialog.onLogin(phoneNumber, phoneRegPwd, "yes");
								}else{
									// On failure, only status code 50001 resubmits, by calling
									// phoneReg again, which rereads the fields and the current
									// sid; any other failure ends here.
									if(Util.doJson(result, "status_code").equals("50001")){
										phoneReg();
									}
								}
							}
						});
				asyncTask.getHttpRequest("https://account-service.example/account_service.php",
						QualelioHttpParams.generateRegPhone(phoneNumber, vfcode,sid,phoneRegPwd));
			}
		} else {
			Toast.makeText(activity, "请输入验证码", Toast.LENGTH_SHORT).show();
		}
		
	
	}
	
	/**
	 * Created as a field while the dialog is constructed, so it binds to that thread's looper and
	 * runs handleMessage there; this is how the Timer's ticks reach the button.
	 */
	@SuppressLint("HandlerLeak")
	private Handler vfcodeHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			if(msg.what == VFCODEMESSAGE){
				int seconds = msg.getData().getInt("seconds");
				// A positive count shows the remaining seconds in smaller text. The final 0
				// restores the label, size and background and enables the button again.
				if(seconds > 0){
					vfcodeView.setText(seconds+"秒后重新获取");
					vfcodeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				}else{
					vfcodeView.setText("获取验证码");
					vfcodeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
					vfcodeView.setBackgroundResource(Util.getResId(activity, "qualelio_vfcode_selector", "drawable"));
					vfcodeView.setEnabled(true);
				}
			}
		}
		
	};
		
	/**
	 * Logs in with the newly registered credentials and stores the session in QualelioLogin. The
	 * bind-phone dialog opens after any successful login; a failed login opens the account switch
	 * dialog instead.
	 */
	public void afterRegLogin(final String userName, String pwd,final String isRemember){
		// 调用登录接口
		LoginManager loginManager = new LoginManager(activity);
		
		loginManager.doLogin(userName, pwd,isRemember,false, new LoginResponse() {
			@Override
			public void loginSuc(String userName,String userId, String session, String age, String isAuth) {
				QualelioDownLog.getDownLog().logcat("登录数据", "登录界面登录成功", userId);
				// Name, id and session are stored on the QualelioLogin singleton first, so they
				// are already set when the caller's response listener runs.
				QualelioLogin.getInstance().setUserName(userName);
				QualelioLogin.getInstance().setUserId(userId);
				QualelioLogin.getInstance().setSession(session);
				// Hashtable rejects null values, so all five values must be non-null or put throws
				// NullPointerException before any listener is called.
				Hashtable<String, String> table = new Hashtable<String, String>();
				table.put("userId", userId);
				table.put("userName", userName);
				table.put("session", session);
				table.put("age", age);
				table.put("isAuth",isAuth);
				try {
					String temp_result = JSONHelper.toJSON(table).toString();
					// An age of "0" sends the user to real-name binding with the caller's listener
					// instead of reporting success; any other age reports success with the JSON
					// text.
					if (age.equals("0")) {
						QualelioAPI.getQualelioAPI().dobindRealUserInfo(userId, QualelioLogin.getInstance().getmLoginResponse());
					}else {
						QualelioLogin.getInstance().getmLoginResponse().onSuccess(QualelioApiParams.TM_SDK_SUCCESS, temp_result);
					}
				} catch (JSONException e) {
					// If the JSON cannot be built, the caller still gets a result: failure 1010006
					// with an empty string.
					e.printStackTrace();
					QualelioLogin.getInstance().getmLoginResponse().onFailure(QualelioApiParams.TM_SDK_SYS_ERROR,"");
				}
			
				BindPhoneAfterRegDialog bindPhoneAfterRegDialog = new BindPhoneAfterRegDialog(activity);
				bindPhoneAfterRegDialog.show();
			}

			@Override
			public void loginFail(int errorCode, String errorInfo) {
				QualelioDownLog.getDownLog().logcat("登录数据", "登录界面登录失败", "-1");
				Toast.makeText(activity, errorInfo,Toast.LENGTH_LONG).show();
				// After the failure toast, the account switch dialog opens, whichever dialog the
				// registration started from.
				new AccountSwitchDialog(activity).show();
			}
		});
	
			
	}
	
	
}
