/*
 * Runs a purchase through the SMC payment client. payForProduct fetches an order from the order
 * server over HTTP GET and passes the reply's content object unchanged to
 * SMCPaymentClient.performPay in the production stage. The client reports back through
 * sftcallback, whose onPaymentFinished maps success, failure, and any other state to result codes.
 * Every result goes through onPayResult, which prefers a PayListener context and otherwise uses
 * the callback stored by the latest payForProduct. When the context is an Activity, a progress
 * dialog covers the order request.
 */
package com.qualelio.android.pay;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

import com.shengpay.smc.sdk.callback.AbstractPaymentCallback;
import com.shengpay.smc.sdk.callback.IDispatcherCallback;
import com.shengpay.smc.sdk.common.enums.Stage;
import com.shengpay.smc.sdk.pay.SMCPaymentClient;
import com.qualelio.android.intf.HttpClient;
import com.qualelio.android.intf.InterfaceIAP;
import com.qualelio.android.intf.PayListener;
import com.qualelio.android.intf.UIHelper;
import com.qualelio.android.sdk.api.QualelioCallback;
import com.qualelio.android.sdk.api.QualelioPurchaseInfo;
import com.qualelio.android.stat.QualelioLog;

import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class IAPSftpay implements InterfaceIAP{

	private String mURL = null;
	private Dialog mDialog = null;
	private Context mContext = null;
	private Activity mActivity = null;
	/**
	 * Replaced by each payForProduct call, so sftcallback reports to whichever callback was stored
	 * last.
	 */
	private QualelioCallback callback;

	public IAPSftpay(Context context){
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

		// Stored first because onPayResult falls back to it, both from the HTTP handlers and from
		// sftcallback.
		this.callback = callback;

		String url = makeOrderUrl(purchaseInfo);
		// the full url carries the app key and session, so only the base is logged
		QualelioLog.getQualelioLog().logd("IAPSft payForProduct url:" + mURL);
		// Posted ahead of the request, so on the UI thread's queue the dialog exists before
		// hideLoading's dismiss runs.
		showLoading("获取订单...");
		HttpClient.get(url, new HttpClient.HttpResponseHandler(){
			public void onSuccess(String result) {
				QualelioLog.getQualelioLog().logd("IAPsft payForProduct result:"+result);

				hideLoading();

				// Each failed check reports once and breaks out of the do/while(false). A null
				// body is reported as a failed order.
				do {
					if (result == null) {
						onPayResult(1010009,"创建订单失败");				
						break;
					}
					try {

						JSONObject resJson;
						int hRet;
						resJson = new JSONObject(result);
						// optInt reads a missing result field as 0, so only an explicit nonzero
						// value fails here.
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

							// The parsed content object is handed over whole, together with
							// mActivity, which is null when the context is not an Activity.
							SMCPaymentClient.performPay(mActivity, sftcallback, itemJson, Stage.PROD);
						}


					} catch (JSONException e) {
						e.printStackTrace();
						// An unparsable body or content object is reported with the order-creation
						// failure code.
						onPayResult(1010009,"创建订单失败");
					}


				} while (false);


			}

			public void onFailure(Throwable ex, String result){
				// A transport failure reports the generic 1010002 rather than the order-creation
				// code.
				hideLoading();
				onPayResult(1010002,"操作失败");
			}
		});

	}


	/**
	 * Builds the GET query by plain concatenation: values are appended as is, the callback url and
	 * three game texts are URL-encoded, sdk_version is fixed at 105, and detail is left empty.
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
	 * Only 1010001 reaches callback.onSuccess and all other codes go to onFailure, unless the
	 * context is a PayListener, which takes every code.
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


	/**
	 * Created with the instance and passed to each performPay call. isSuccess and isFailed come
	 * from AbstractPaymentCallback, and a state that is neither reports 1010009.
	 */
	private IDispatcherCallback sftcallback = new AbstractPaymentCallback() {

		@Override
		protected void onPaymentFinished(String orderNo) {
			if (isSuccess()) {
				onPayResult(1010001, "操作成功");
			}else if(isFailed()){
				onPayResult(1010002,"操作失败");
			}else{
				onPayResult(1010009,"创建订单失败");
			}
		}
	};
}
