/*
 * Runs a WeChat payment. payForProduct fetches a prepaid order from the order server over HTTP GET
 * and checks that the reply's content object holds all seven payment fields. It then copies them
 * into a PayReq, registers the reply's app id with the WeChat API, and sends the request. If
 * WeChat is not found, a toast asks the user to install it instead. Order failures go through
 * onPayResult, which prefers a PayListener context and otherwise uses the callback stored by the
 * latest payForProduct.
 */
package com.qualelio.android.pay;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.widget.Toast;

import com.qualelio.android.intf.HttpClient;
import com.qualelio.android.intf.InterfaceIAP;
import com.qualelio.android.intf.PayListener;
import com.qualelio.android.intf.UIHelper;
import com.qualelio.android.sdk.api.QualelioCallback;
import com.qualelio.android.sdk.api.QualelioPurchaseInfo;
import com.qualelio.android.stat.QualelioLog;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.Hashtable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class IAPWxpay implements InterfaceIAP {

	private String mURL = null;
	/**
	 * The dialog currently shown, or null. It is touched only inside runnables posted to the UI
	 * thread.
	 */
	private Dialog mDialog = null;
	private Context mContext = null;
	/**
	 * Null unless the constructor's context is an Activity. In that case there is no dialog, and
	 * the WeChat API and install check receive null.
	 */
	private Activity mActivity = null;
	private QualelioCallback callback;


	public IAPWxpay(Context context){
		mContext = context;
		if (context instanceof Activity){
			mActivity = (Activity)context;
		}

		mURL = "https://mpay-sdk.example/iap_order/order_process.php";
	}

	public void payInit(Hashtable<String, String> cpInfo){
		if (cpInfo!=null){
			String debug = cpInfo.get("debug");
			if (debug!=null && "true".equals(debug)){
			}
		}
	}

	public void payForProduct(QualelioPurchaseInfo purchaseInfo, QualelioCallback callback){

		// Stored first because onPayResult falls back to it from both HTTP handlers.
		this.callback = callback;

		String url = makeOrderUrl(purchaseInfo);
		// the full url carries the app key and session, so only the base is logged
		QualelioLog.getQualelioLog().logd("IAPwx payForProduct url:" + mURL);
		// Posted before the request, so on the UI thread's queue the dialog exists when
		// hideLoading's dismiss runs.
		showLoading("获取订单...");
		HttpClient.get(url, new HttpClient.HttpResponseHandler(){
			public void onSuccess(String result) {
				QualelioLog.getQualelioLog().logd("IAPwx payForProduct result:"+result);

				hideLoading();
				/*
				 * { result: 0, content:
				 *   { "appid": xxxx, "partnerid": xxxx, "prepayid": xxxx,
				 *     "package": xxxx, "noncestr": xxxx, "timestamp": xxxx,
				 *     "sign": xxxx }
				 * }
				 */

				do {
					// The do/while(false) lets each failed check report once and break out. A null
					// body counts as a failed order.
					if (result == null) {
						onPayResult(1010009,"创建订单失败");

						break;
					}
					try {

						JSONObject resJson;
						int hRet;
						resJson = new JSONObject(result);
						// optInt reads a missing result field as 0, so only an explicit nonzero
						// value is reported as a failure.
						hRet = resJson.optInt("result");
						if (hRet != 0)
						{

							onPayResult(1010009,"创建订单失败");

							break;
						}
						String strResult = resJson.optString("content");
						if (strResult == null)
						{
							onPayResult(1010009,"创建订单失败");

							break;
						}
						else
						{
							JSONObject itemJson = new JSONObject(strResult);

							QualelioLog.getQualelioLog().logd("IAPwx payForProduct content:"+itemJson);

							// optString gives an empty string for a missing key, so an absent
							// field reads as "" and fails the check below.
							String appId = itemJson.optString("appid");
							String partnerId = itemJson.optString("partnerid");
							String prepayId = itemJson.optString("prepayid");
							String packageValue = itemJson.optString("package");
							String nonceStr = itemJson.optString("noncestr");
							String timeStamp = itemJson.optString("timestamp");
							String sign = itemJson.optString("sign");
							
							// Any single empty field, e.g. a reply without prepayid, reports a
							// failed order and nothing is sent to WeChat.
							if(appId.length()==0 ||partnerId.length()==0 ||prepayId.length()==0 ||packageValue.length()==0 ||nonceStr.length()==0 ||timeStamp.length()==0 ||sign.length()==0){
								onPayResult(1010009,"创建订单失败");
							}else{
								PayReq req = new PayReq();
								req.appId = appId;
								req.partnerId = partnerId;
								req.prepayId = prepayId;
								req.packageValue = packageValue;
								req.nonceStr = nonceStr;
								req.timeStamp = timeStamp;
								req.sign = sign;
								// Exceptions from the WeChat calls are only printed. No result is
								// reported for them.
								try {

									// A new API object is made for each payment, and the app id it
									// registers comes from the server reply.
									IWXAPI msgApi = WXAPIFactory.createWXAPI(mActivity, null);
									// 将应用的appId注册到微信
									msgApi.registerApp(req.appId);

									// The request is sent only when the check passes. Otherwise
									// only the toast appears and onPayResult is not called.
									if(isWeChatAppInstalled(mActivity, msgApi)) {
										msgApi.sendReq(req);
									}else {
										// 提示用户安装微信
										Toast.makeText(mContext,
												"请安装最新版本微信",
												Toast.LENGTH_LONG).show();
									}

								}catch(Exception e2) {	e2.printStackTrace();}

							}


						}
					} catch (JSONException e) {
						e.printStackTrace();
						// A malformed body or content object is reported with the order-creation
						// failure code.
						onPayResult(1010009,"创建订单失败");
					}


				} while (false);


			}

			public void onFailure(Throwable ex, String result){
				hideLoading();
				// A transport failure reports the generic code 1010002 rather than the
				// order-creation code.
				onPayResult(1010002,"操作失败");
			}
		});

	}
	
	
	 /**
	  * First relies on the SDK's check, which needs both an installed app and API support. Failing
	  * that, it scans the installed packages for com.tencent.mm, ignoring case, so an installed
	  * WeChat counts even when the API-support check failed. It returns false when the list is
	  * null or lacks that package.
	  */
	 private static boolean isWeChatAppInstalled(Context context, IWXAPI msgApi) {
		    if (msgApi.isWXAppInstalled() && msgApi.isWXAppSupportAPI()) {
		      return true;
		    } else {
		        PackageManager pm = context.getPackageManager();
		        List<PackageInfo> pinfo = pm.getInstalledPackages(0);
		        if (pinfo != null) {
		            for (int i = 0; i < pinfo.size(); i++) {
		                String pn = pinfo.get(i).packageName;
		                if (pn.equalsIgnoreCase("com.tencent.mm")) {
		                    return true;
		                }
		            }
		        }
		        return false;
		    }
		}

	/**
	 * Same url as the other payment classes, with values appended as is (the four game texts
	 * URL-encoded), sdk_version fixed at 105 and detail left empty.
	 */
	String makeOrderUrl(QualelioPurchaseInfo purchaseInfo){
		String strParam = mURL + "?app_id="+purchaseInfo.getPayInfo().getAppId();
		strParam += "&app_key="+purchaseInfo.getPayInfo().getAppKey();
		strParam += "&user_id="+purchaseInfo.getPayInfo().getUserId();
		strParam += "&session="+purchaseInfo.getPayInfo().getSessionId();
		strParam += "&pay_channel="+purchaseInfo.getPayChannel();
		strParam += "&callback_url="+HttpClient.urlEncode(purchaseInfo.getPayInfo().getCallbackUrl());
		strParam += "&product_name="+HttpClient.urlEncode(purchaseInfo.getPayInfo().getProductName());
		strParam += "&pd_info="+HttpClient.urlEncode(purchaseInfo.getPayInfo().getProductInfo());
		strParam += "&extend_data="+HttpClient.urlEncode(purchaseInfo.getPayInfo().getExtend());
		strParam += "&amount="+purchaseInfo.getPayInfo().getProductNum();
		strParam += "&total_fee="+purchaseInfo.getPayInfo().getProductAmount();
		strParam += "&cp_order_id="+purchaseInfo.getPayInfo().getOrderId();
		strParam += "&sdk_version=105";
		strParam += "&recommend_id="+purchaseInfo.getPushPayId();
		strParam += "&detail=";

		return strParam;
	}

	/**
	 * Does nothing without an Activity. Otherwise it builds the dialog on the UI thread, so any
	 * thread may call it.
	 */
	private void showLoading(final String message) {
		if (mActivity != null){
			mActivity.runOnUiThread(new Runnable(){

				@Override
				public void run() {
					mDialog = UIHelper.showProgress(mContext, "", message,
							false, false);
				}

			});
		}
	}

	/**
	 * Dismisses and clears the dialog on the UI thread. The null check makes a repeated call
	 * harmless.
	 */
	private void hideLoading() {
		if (mActivity != null){
			mActivity.runOnUiThread(new Runnable(){

				@Override
				public void run() {
					if (mDialog != null){
						mDialog.dismiss();
						mDialog = null;
					}
				}
				
			});

		}
	}

	/**
	 * A PayListener context receives every code. Otherwise only 1010001 goes to onSuccess and all
	 * other codes go to onFailure, which needs callback set by payForProduct.
	 */
	private void onPayResult(int code, String message) {
		if (mContext instanceof PayListener) {
			PayListener listener = (PayListener) mContext;
			listener.onPayResult(code, message);
		}else{
			if(code==1010001){
				callback.onSuccess(code, message);
			}else{
				callback.onFailure(code, message);
			}

		}
	}

}
