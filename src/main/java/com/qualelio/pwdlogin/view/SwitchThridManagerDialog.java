/*
 * Shows a non-cancelable dialog where the user picks WeChat or QQ sign-in, or goes back to an
 * earlier dialog. Picking a method dismisses this dialog, builds a signed request for that
 * platform's app id and sends it through DialogAsyncTaskManager behind a loading dialog. The reply
 * listener then hands off to the WeChat SDK or QQLoginActivity. Every failure path calls show() to
 * bring this dialog back with a toast, and status 50001 refreshes the token and repeats the
 * request. visitorLogin runs a similar request with a random hashed password.
 */
package com.qualelio.pwdlogin.view;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.qualelio.android.stat.QualelioDownLog;
import com.qualelio.android.stat.QualelioLog;
import com.qualelio.android.tool.QualelioTools;
import com.qualelio.pwdlogin.common.Util;
import com.qualelio.pwdlogin.qq.QQLoginActivity;
import com.qualelio.pwdlogin.service.DialogAsyncTaskManager;
import com.qualelio.pwdlogin.service.QualelioAccountInit;
import com.qualelio.pwdlogin.service.QualelioAccountTool;
import com.qualelio.pwdlogin.service.QualelioHttpParams;
import com.qualelio.pwdlogin.service.QualelioLogin;
import com.qualelio.pwdlogin.weixin.ThridLoginType;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 第三方登录界面,用于用户选择微信,qq登录方式
 */
public class SwitchThridManagerDialog extends Dialog implements
		View.OnClickListener {
	private ImageView weixinLoginView,qqLoginView;
	private TextView back;
	/**
	 * Holds the MD5 of a random 16-character string, set by visitorLogin and read later by its
	 * result listener.
	 */
	private String pwd=null;
	/**
	 * Dialog reopened by the back link; when null the back link is hidden.
	 */
	private Dialog fromDialog=null;
    private Activity activity;
    
    private ProgressDialog mProgressDialog;
	/**
	 * Created only once the app id reply arrives, and weixinLogin relies on it having been set.
	 */
	public IWXAPI api;
	/**
	 * Used both to refresh the token on status 50001 and by the visitor login parser.
	 */
	private QualelioAccountInit account;

	public SwitchThridManagerDialog(Activity activity) {
		super(activity, Util.getResId(activity, "qualelio_account_dialog_theme", "style"));
		this.activity=activity;
		account=new QualelioAccountInit(this.activity);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(Util.getResId(activity, "qualelio_account_switch_identity_login", "layout"));
		// Without this the back key could close the dialog, so the buttons are the only way out.
		setCancelable(false);
		weixinLoginView = (ImageView)findViewById(Util.getResId(activity, "qualelio_account_weixin_login", "id"));
		weixinLoginView.setOnClickListener(this);
		qqLoginView = (ImageView)findViewById(Util.getResId(activity, "qualelio_account_qq_login", "id"));
		qqLoginView.setOnClickListener(this);
		back=(TextView)findViewById(Util.getResId(activity, "qualelio_back", "id"));
		back.setOnClickListener(this);
		// fromDialog is read only here, so setfromDialog must be called before the first show for
		// the back link to appear.
		if(fromDialog!=null){
			back.setVisibility(View.VISIBLE);
		}else{
			back.setVisibility(View.GONE);
		}
		
		QualelioDownLog.getDownLog().logcat("登录数据", "新用户弹出登录主界面", "-1");
	}
	
	/** 创建进度条 */
	private void createProgressDialog() {
		mProgressDialog = new ProgressDialog(activity);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setCancelable(false);
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.setTitle("温馨提示"); // 设置标题
		mProgressDialog.setMessage("网络不太好, 缓慢登录中，请稍后"); // 设置消息
		mProgressDialog.show();
	}
	/**
	 * 从服务端获取第三方登录的appid
	 * @param type
	 */
	private void getThridLoginAppid(final ThridLoginType type){
		// This loading dialog is handed to the task manager below, whose progress listener
		// rewrites its text.
		final VisitorLoadingDialog vDialog = new VisitorLoadingDialog(activity,Util.getResId(activity, "qualelio_account_dialog_theme", "style"), Util.getResId(activity, "qualelio_account_visitor_loading", "layout"));
		vDialog.setDialogSize(350, 165);
		vDialog.setCanCancele(false);
		vDialog.setShowText(2, "正在玩命登录中...\n");
		vDialog.setBtnVisible(1, View.GONE);
		
		DialogAsyncTaskManager.AsyncTaskListener listener=new DialogAsyncTaskManager.AsyncTaskListener() {
			
			@Override
			public void result(String content) {
				QualelioLog.getQualelioLog().logd(type+" get appid response:"+content);	
				
				// optInt returns 0 when the key is missing, so a reply without status_code is
				// treated as success.
				Integer status_code=Integer.valueOf(0);	
				// A null body means the request produced no reply; re-showing this dialog lets the
				// user pick again.
				if(content==null){
					show();
					Toast.makeText(activity, "网络不给力，请再试一次", Toast.LENGTH_SHORT).show();
					return;
				}		
				try {
					JSONObject resJson=new JSONObject(content);
					status_code=resJson.optInt("status_code");
					QualelioLog.getQualelioLog().logd(type+" get appid status_code:"+status_code);
					if(status_code==0){
						// params is a JSON string nested in the reply and parsed again below;
						// optString gives "" for a missing key, which this check catches.
						String params=resJson.optString("params");
						if(params==null||params.equals("")){
							show();
							Toast.makeText(activity, "网络不给力，请再试一次", Toast.LENGTH_SHORT).show();
							return;
						}
						JSONObject paramsJson=new JSONObject(params);
						String thridAppid=paramsJson.optString("appid");	
						QualelioLog.getQualelioLog().logd("thrid type: "+type);                                    
						if(type.equals(ThridLoginType.WEIXIN)){
							QualelioLog.getQualelioLog().logd("weixin======>"+thridAppid);
							if(thridAppid==null||thridAppid.equals("")){
								show();
								Toast.makeText(activity, "网络不给力，请再试一次", Toast.LENGTH_SHORT).show();
								return;
							}
							// The API object is created and registered with the server-supplied
							// app id before weixinLogin uses it.
							api = WXAPIFactory.createWXAPI(activity, thridAppid,true);
							api.registerApp(thridAppid);
							weixinLogin();
						}else if(type.equals(ThridLoginType.QQ)){
							QualelioLog.getQualelioLog().logd("qq==========>"+thridAppid);
							if(thridAppid==null||thridAppid.equals("")){
								show();
								Toast.makeText(activity, "网络不给力，请再试一次", Toast.LENGTH_SHORT).show();
								return;
							}
							QualelioLog.getQualelioLog().logd("qq登录开始==============");
							// QQ sign-in continues in QQLoginActivity with the app id, and this
							// dialog stays dismissed.
							QQLoginActivity.actionStart(activity, thridAppid);
						}
						
					}else if(status_code.equals(50001)){//token失效
						//token失效重新刷新token
						account.setOnAccountInitCallback(new QualelioAccountInit.AccountInitCallback() {
							
							@Override
							public void callback() {
								getThridLoginAppid(type);
							}
						});
						account.refreshQualelioToken(QualelioLogin.getInstance().getQualelio_appId(),QualelioLogin.getInstance().getQualelio_appKey());
						
					}else{
						show();
						Toast.makeText(activity, "网络不给力，请再试一次", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					show();
					Toast.makeText(activity, "网络不给力，请再试一次", Toast.LENGTH_SHORT).show();
					return;
				}
				
			}
		};
		
		
		DialogAsyncTaskManager taskManager=new DialogAsyncTaskManager(vDialog, listener);
		taskManager.setAfterSleep(2);
		taskManager.setProgressListener(new DialogAsyncTaskManager.AsyncTaskProgressListener() {
			@Override
			public boolean updateProgress(String progress) {
				// Progress strings are JSON; a non-empty userId swaps the loading text for a
				// success message naming the platform.
				String userid=Util.doJson(progress, "userId");
				if(userid!=null&&userid.length()>0){
					if(type.equals(ThridLoginType.WEIXIN)){
						vDialog.setShowText(2, "微信用户"+userid+"登录成功\n正在进入游戏");
					}else if(type.equals(ThridLoginType.QQ)){
						vDialog.setShowText(2, "QQ用户"+userid+"登录成功\n正在进入游戏");
					}
				}	
				return true;
			}
		});
		//获取网络访问token,timestamp参数
		String token=QualelioLogin.getInstance().getQualelio_Token();
		// An empty token gets one more fetch behind a spinner before the request is given up.
		if(token==null||token.equals("")){
			createProgressDialog();
			// getQualelio_Token 每次最多刷新5次；再取一次仍没有token时提示网络问题，不再一直等待
			token=QualelioLogin.getInstance().getQualelio_Token();	
		}
		QualelioLog.getQualelioLog().logd(type+" get token");
		// Needed because the spinner is created only when the first fetch came back empty; the
		// field may also hold one from an earlier call.
		if(mProgressDialog!=null){
			mProgressDialog.dismiss();
		}
		// With no token after the second fetch, no request is sent and the picker is shown again.
		if(token==null||token.equals("")){
			show();
			Toast.makeText(activity, "网络不给力，请再试一次", Toast.LENGTH_SHORT).show();
			return;
		}
		// Seconds, not milliseconds, as sent in the time parameter.
		long timeS=System.currentTimeMillis()/1000;
		// Keys run in alphabetical order, e.g. "app_id=A&service=2032&time=T&token=K&udid_type=U",
		// and the signature is computed over this exact string, so reordering or changing any
		// value changes the sign.
		String unsignedParams="anti_robot_udid="+QualelioLogin.getInstance().getTm_imei()+"&anti_robot_udid_type=3"+"&app_id="+QualelioLogin.getInstance().getQualelio_appId()+
				"&service=2032&time="+timeS+"&token="+token+"&udid_type="+type.getResult();
		String sign=Util.MD5(unsignedParams+"&key=YOUR_SIGN_KEY");
		// sign_type and sign are appended after hashing, so they are not part of the signed text.
		String params=unsignedParams+"&sign_type=MD5&sign="+sign;
		QualelioLog.getQualelioLog().logd(type+" get appid url params");
		taskManager.getHttpRequest("https://account-sdk.example/account_service.php",params);
	}
	
	@Override
	public void onClick(View v) {
		// Back closes this dialog and reopens the earlier one only if it is not already showing.
		if(v.getId()==back.getId()){
			this.dismiss();
			if(fromDialog!=null&&!fromDialog.isShowing()){
				fromDialog.show();
			}
			return;
		}
		
		// Each button dismisses this dialog before the request starts; the failure paths in
		// getThridLoginAppid show it again.
		if(weixinLoginView.getId()==v.getId()){
			this.dismiss();
			getThridLoginAppid(ThridLoginType.WEIXIN);
		}
		
		if(qqLoginView.getId()==v.getId()){
			this.dismiss();		
			getThridLoginAppid(ThridLoginType.QQ);
		}
	}
	
	/**
	 * 微信登录
	 */
	public void weixinLogin(){
		// Without the WeChat client installed, the picker comes back with a toast. Otherwise a
		// SendAuth request is sent, and its result is not handled in this class.
		if(!api.isWXAppInstalled()){
			show();
			Toast.makeText(activity, "您的设备未安装微信客户端", Toast.LENGTH_SHORT).show();
		}else{
			SendAuth.Req req=new SendAuth.Req();
			req.scope="snsapi_userinfo";
			req.state = "wechat_sdk_微信登录";
			boolean sent=api.sendReq(req);
			QualelioLog.getQualelioLog().logd("weixin login tag "+sent);
		}
	}
	
	
	/**
	 * 游客登陆
	 */
	public void visitorLogin() {
		// The password is stored in the field so the result listener can pass the same value to
		// the login parser.
		pwd=QualelioTools.getRandomCharAndNumr(16);
		pwd=Util.MD5(pwd);
		
		final VisitorLoadingDialog vDialog = new VisitorLoadingDialog(activity,Util.getResId(activity, "qualelio_account_dialog_theme", "style"), Util.getResId(activity, "qualelio_account_visitor_loading", "layout"));
		vDialog.setDialogSize(350, 165);
		vDialog.setCanCancele(false);
		vDialog.setShowText(2, "正在玩命登录中...\n");
		vDialog.setBtnVisible(1, View.GONE);
		
		
		DialogAsyncTaskManager.AsyncTaskListener listener=new DialogAsyncTaskManager.AsyncTaskListener() {
			
			@Override
			public void result(String content) {
				LayoutInflater inflater = vDialog.getLayoutInflater();
				// Passes an empty user name, the hashed password, the raw reply and the "visitor"
				// tag; a false result re-shows the picker.
				boolean ok=QualelioAccountTool.parsLoginResult(inflater,activity, "", pwd, content,"visitor",account);
				if(!ok){
					show();
				}	
			}
		};
		
		
		DialogAsyncTaskManager taskManager=new DialogAsyncTaskManager(vDialog, listener);
		taskManager.setAfterSleep(2);
		taskManager.setProgressListener(new DialogAsyncTaskManager.AsyncTaskProgressListener() {
			@Override
			public boolean updateProgress(String progress) {
				String userid=Util.doJson(progress, "userId");
				if(userid!=null&&userid.length()>0){
					//下载计数新用户游客登录成功日志
					QualelioDownLog.getDownLog().logcat("游客数据", "新用户游客登录成功", userid);
					vDialog.setShowText(2, "游客"+userid+"登录成功\n正在进入游戏");
				}	
				return true;
			}
		});

		// Uses the same endpoint as the app id request, with parameters built from the hashed
		// password.
		taskManager.getHttpRequest("https://account-sdk.example/account_service.php",QualelioHttpParams.getVisitorRegParams(pwd));
	}
	/**
	 * Call before the first show, since onCreate decides back-link visibility from this value.
	 */
	public void setfromDialog(Dialog dialog){
		fromDialog=dialog;
	}
	
}
