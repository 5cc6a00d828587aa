/*
 * Runs a phone-card purchase. payForProduct asks the order server for an order over HTTP GET,
 * parses the reply's content object, and hands its token, agent and bill ids to
 * HeepayServiceHelper.pay. The payment outcome comes back later as a Message to the handler field,
 * which reads bill_status and reports it. Results from the order request and from the handler all
 * go through onPayResult. onPayResult prefers the context if it is a PayListener and otherwise
 * uses the QualelioCallback stored by the latest payForProduct. When the context is an Activity, a
 * progress dialog is shown during the order request and dismissed on either response path.
 */
package com.qualelio.android.pay;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.junnet.heepay.service.HeepayServiceHelper;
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

public class IAPPhonecardpay implements InterfaceIAP {

    private String mURL = null;
    /**
     * The dialog currently shown, or null. It is only read and written inside runnables that
     * showLoading and hideLoading post to the UI thread.
     */
    private Dialog mDialog = null;
    private Context mContext = null;
    /**
     * Set only when the constructor's context is an Activity. When it is null, showLoading and
     * hideLoading do nothing and the Heepay helper is built with null.
     */
    private Activity mActivity = null;
    /**
     * Each payForProduct call replaces this, so any later result reaches whichever callback was
     * stored last.
     */
    private QualelioCallback callback;


    /**
     * The helper and the bundle are rebuilt for each order the server accepts, replacing those of
     * the previous order.
     */
    private HeepayServiceHelper _heepayHelper;
    private Bundle _payInfoBundle;

    public IAPPhonecardpay(Context context) {
        mContext = context;
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }
        mURL = "https://mpay-sdk.example/iap_order/order_process.php";
    }

    public void payInit(Hashtable<String, String> cpInfo) {
        if (cpInfo != null) {
            String debug = cpInfo.get("debug");
            if (debug != null && "true".equals(debug)) {
            }
        }
    }

    public void payForProduct(QualelioPurchaseInfo purchaseInfo, QualelioCallback callback) {

        // Stored before the request starts because onPayResult falls back to it, whether called
        // from the HTTP handlers or from the Heepay handler.
        this.callback = callback;

        String url = makeOrderUrl(purchaseInfo);
        // the full url carries the app key and session, so only the base is logged
        QualelioLog.getQualelioLog().logd("IAPPhonecard payForProduct url:" + mURL);
        // Posted before the request, so on the UI thread's queue the dialog is created before
        // hideLoading's dismiss runnable looks for it.
        showLoading("获取订单...");
        HttpClient.get(url, new HttpClient.HttpResponseHandler() {
            public void onSuccess(String result) {
                QualelioLog.getQualelioLog().logd("IAPPhonecard payForProduct result:" + result);

                hideLoading();
                /*
                 * { result: 0, content:
	    		  {   "token_id": xxxx, 
	    		      "agent_id": xxxx,
	    		      "agent_bill_id": "xxxxxx"
	    		  }
    		    }
                 */
                do {
                    // The do/while(false) lets each failed check report once and break out without
                    // nesting. A null body counts as a failed order.
                    if (result == null) {
                        onPayResult(1010009, "创建订单失败");
                        break;
                    }
                    try {

                        JSONObject resJson;
                        int hRet;
                        String tokenId = "";
                        String agentId = "";
                        String agentBillId = "";
                        resJson = new JSONObject(result);
                        // optInt gives 0 when result is missing, so a reply without that field
                        // passes this check. Any nonzero value is reported as a failed order.
                        hRet = resJson.optInt("result");
                        if (hRet != 0) {
                            onPayResult(1010009, "创建订单失败");
                            break;
                        }
                        // content holds a nested JSON object. optString returns its text, which is
                        // parsed a second time just below.
                        String strResult = resJson.optString("content");
                        if (strResult == null) {
                            onPayResult(1010009, "创建订单失败");
                            break;
                        } else {
                            JSONObject itemJson = new JSONObject(strResult);

                            tokenId = itemJson.optString("token_id");
                            agentId = itemJson.optString("agent_id");
                            agentBillId = itemJson.optString("agent_bill_id");

                            _heepayHelper = new HeepayServiceHelper(mActivity);

                            // Called with the same handler that pay uses. Nothing is read back
                            // from it, and pay below runs regardless.
                            _heepayHelper.isHeepayServiceInstalled(handler);
                            _payInfoBundle = new Bundle();

                            _payInfoBundle.putString("tid", tokenId);
                            // aid is stored as an int, so agent_id must be decimal digits, e.g.
                            // "1234" becomes 1234. tid and bn stay strings.
                            _payInfoBundle.putInt("aid", Integer.parseInt(agentId));
                            _payInfoBundle.putString("bn", agentBillId);
                            // The request code 1048578 goes out with the handler. Of the messages
                            // posted back to the handler, only those with what 1048579 are acted
                            // on.
                            _heepayHelper.pay(_payInfoBundle, handler, 1048578);

                        }


                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A malformed body or content object lands here and is reported as a
                        // failed order. The dialog was already hidden above.
                        onPayResult(1010009, "创建订单失败");
                    }


                } while (false);


            }

            public void onFailure(Throwable ex, String result) {
                // A transport failure hides the dialog and reports the generic code 1010002, not
                // the order-creation code 1010009.
                hideLoading();
                onPayResult(1010002, "操作失败");
            }
        });

    }

    /**
     * Builds the GET url by plain concatenation, each value appended as is (callback_url,
     * product_name, pd_info and extend_data URL-encoded), e.g.
     * "...?app_id=A&app_key=K&...&recommend_id=P&detail=". sdk_version is fixed at 105 and detail
     * is always empty.
     */
    String makeOrderUrl(QualelioPurchaseInfo purchaseInfo) {
        String strParam = mURL + "?app_id=" + purchaseInfo.getPayInfo().getAppId();
        strParam += "&app_key=" + purchaseInfo.getPayInfo().getAppKey();
        strParam += "&user_id=" + purchaseInfo.getPayInfo().getUserId();
        strParam += "&session=" + purchaseInfo.getPayInfo().getSessionId();
        strParam += "&pay_channel=" + purchaseInfo.getPayChannel();
        strParam += "&callback_url=" + HttpClient.urlEncode(purchaseInfo.getPayInfo().getCallbackUrl());
        strParam += "&product_name=" + HttpClient.urlEncode(purchaseInfo.getPayInfo().getProductName());
        strParam += "&pd_info=" + HttpClient.urlEncode(purchaseInfo.getPayInfo().getProductInfo());
        strParam += "&extend_data=" + HttpClient.urlEncode(purchaseInfo.getPayInfo().getExtend());
        strParam += "&amount=" + purchaseInfo.getPayInfo().getProductNum();
        strParam += "&total_fee=" + purchaseInfo.getPayInfo().getProductAmount();
        strParam += "&cp_order_id=" + purchaseInfo.getPayInfo().getOrderId();
        strParam += "&sdk_version=105";
        strParam += "&recommend_id=" + purchaseInfo.getPushPayId();
        strParam += "&detail=";

        return strParam;
    }

    /**
     * Does nothing without an Activity. Otherwise it builds the dialog on the UI thread, so
     * callers on any thread can use it.
     */
    private void showLoading(final String message) {
        if (mActivity != null) {
            mActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    mDialog =
                            UIHelper.showProgress(mContext, "", message,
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
        if (mActivity != null) {
            mActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (mDialog != null) {
                        mDialog.dismiss();
                        mDialog = null;
                    }
                }

            });

        }
    }

    /**
     * A context that implements PayListener receives every code. Otherwise only 1010001 goes to
     * callback.onSuccess and every other code goes to callback.onFailure, so on that path
     * payForProduct must already have set callback.
     */
    private void onPayResult(int code, String message) {
        if (mContext instanceof PayListener) {
            PayListener listener = (PayListener) mContext;
            listener.onPayResult(code, message);
        } else {
            if (code == 1010001) {
                callback.onSuccess(code, message);
            } else {
                callback.onFailure(code, message);
            }

        }
    }


    /**
     * Built during construction with Handler's no-argument constructor. It therefore binds to the
     * constructing thread's Looper, that thread must have one, and handleMessage runs there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                // Only this what value is handled; every other message falls to default and is
                // dropped.
                case 1048579:
                    QualelioLog.getQualelioLog().logd("IAPPhonecard handler:" + msg);

                    try {
                        // msg.obj's text must be a JSON object with a numeric bill_status. getInt
                        // throws JSONException when the key is missing or not a number.
                        JSONObject json = new JSONObject(msg.obj.toString());
                        int hBillStatus = json.getInt("bill_status");

                        QualelioLog.getQualelioLog().logd("IAPPhonecard handler bill_status:" + hBillStatus);
                        // Status 0 or 1 reports 1010010 with the order-submitted text. Since that
                        // is not 1010001, a QualelioCallback receives it through onFailure. Any
                        // other status, e.g. 2, reports 1010002.
                        if (hBillStatus == 0 || hBillStatus == 1) {
                            QualelioLog.getQualelioLog().logd("IAPPhonecard handler:success!");
                            onPayResult(1010010, "订单提交成功");
                        } else {
                            QualelioLog.getQualelioLog().logd("IAPPhonecard handler: failed!");
                            onPayResult(1010002, "操作失败");
                        }

                    } catch (JSONException e) {
                        // An unreadable message body is only printed, and no result is reported
                        // for it.
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
        }
    };

}
