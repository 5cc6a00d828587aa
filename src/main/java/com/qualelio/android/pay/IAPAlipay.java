/*
 * Alipay payment channel. payForProduct builds a query URL from the purchase info and fetches an
 * order from the order server. A background thread then unwraps the order content, runs the Alipay
 * PayTask and maps its resultStatus to a result code. Results go to the context when it implements
 * PayListener, and otherwise to the callback stored by the latest payForProduct. An install path
 * copies a bundled service APK, asks the update endpoint whether a newer one exists, optionally
 * downloads it, and opens the installer. One progress-dialog field is shared by showLoading and
 * hideLoading and is only touched on the UI thread.
 */
package com.qualelio.android.pay;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.alipay.sdk.app.PayTask;
import com.qualelio.android.intf.APKHelper;
import com.qualelio.android.intf.HttpClient;
import com.qualelio.android.intf.InterfaceIAP;
import com.qualelio.android.intf.PayListener;
import com.qualelio.android.intf.UIHelper;
import com.qualelio.android.sdk.api.QualelioCallback;
import com.qualelio.android.sdk.api.QualelioPurchaseInfo;
import com.qualelio.android.stat.QualelioLog;

import java.io.File;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class IAPAlipay implements InterfaceIAP {
	private static final String ALIPAY_UPDATE_URL = "https://msp.alipay.com/x.htm";
	/**
	 * checkVersion fills %s with the version of the local service APK.
	 */
	private static final String ALIPAY_UPDATE_TPL = "{\"data\":{\"platform\":\"android\",\"partner\":\"\",\"version\":\"%s\"},\"action\":\"update\"}";

	/**
	 * These ids are indexes into text. getText maps each id to its message.
	 */
	private static final int ALIPAY_CHECK_SERVICE_ID = 0;
	private static final int ALIPAY_CHECK_VERSION_ID = 1;
	private static final int ALIPAY_DOWNLOAD_TEXT_ID = 2;
	private static final int ALIPAY_CREATE_ORDER_ID = 3;
	private static final int ALIPAY_INSTALL_TITLE_ID = 4;
	private static final int ALIPAY_INSTALL_MESSAGE_ID = 5;
	private static final int ALIPAY_INSTALL_CANCEL_ID = 6;
	private static final int ALIPAY_INSTALL_CONFIRM_ID = 7;

	/**
	 * Entries must stay in the order of the ALIPAY_*_ID constants, since those constants are the
	 * indexes.
	 */
	private static String[] text = new String[] { "检测服务...", "检查版本...", "下载支付宝组件...", "生成订单...", "安装提示",
			"为保证您的交易安全，需要您安装支付宝安全支付服务，才能进行付款。点击确定，立即安装。", "取消", "确认" };

	/**
	 * Replaced on every payForProduct, so overlapping purchases all report to the most recent
	 * callback. It is bypassed when the context is a PayListener.
	 */
	private QualelioCallback callback;

	private String mURL = null;

	private Dialog mDialog = null;
	private Context mContext = null;
	/**
	 * Stays null when the context is not an Activity. In that case showLoading, hideLoading and
	 * showInstallDialog do nothing.
	 */
	private Activity mActivity = null;

	public IAPAlipay(Context context) {
		mContext = context;
		if (context instanceof Activity) {// 强转
			mActivity = (Activity) mContext;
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

	// 创建阿里订单
	public void payForProduct(QualelioPurchaseInfo purchaseInfo,
			QualelioCallback callback) {
		// The callback is stored before the request so that the asynchronous handlers and the
		// worker thread can report to it.
		this.callback = callback;

		String req = makeRequest(purchaseInfo);
		QualelioLog.getQualelioLog().logd("IAPAlipay payForProduct request:" + req);
		// The dialog is shown before the request and hidden in both handlers, so every outcome
		// dismisses it.
		showLoading(getText(ALIPAY_CREATE_ORDER_ID));
		HttpClient.get(req, new HttpClient.HttpResponseHandler() {
			@Override
			public void onSuccess(String order) {
				hideLoading();
				// The raw response body is passed on unchecked; sendAliRequest validates it.
				sendAliRequest(order);
				QualelioLog.getQualelioLog().logd(
						"IAPAlipay payForProduct  Order:" + order);
			}

			@Override
			public void onFailure(Throwable e, String errorResponse) {
				hideLoading();
				// 1010009 is the order-creation failure code. It is also used when the returned
				// body fails validation.
				onPayResult(1010009, "创建订单失败");
			}
		});
	}

	// 创建订单
	private String makeRequest(QualelioPurchaseInfo purchaseInfo) {
		// Parameters are joined in a fixed order. Only callback URL, product name, product info
		// and extend data are URL-encoded, so the other values must not contain & or =. Example:
		// app id 7 and user 42 give ?app_id=7&app_key=...&user_id=42&...
		String url = mURL + "?app_id=" + purchaseInfo.getPayInfo().getAppId();
		String app_key = "&app_key="
				+ purchaseInfo.getPayInfo().getAppKey();
		String user_id = "&user_id="
				+ purchaseInfo.getPayInfo().getUserId();
		String session = "&session="
				+ purchaseInfo.getPayInfo().getSessionId();
		String pay_channel = "&pay_channel=" + purchaseInfo.getPayChannel();
		String callback_url = "&callback_url="
				+ HttpClient.urlEncode(purchaseInfo.getPayInfo().getCallbackUrl());

		String product_name = "&product_name="
				+ HttpClient.urlEncode(purchaseInfo.getPayInfo().getProductName());
		String pd_info = "&pd_info=" + HttpClient.urlEncode(purchaseInfo.getPayInfo().getProductInfo());
		String extend_data = "&extend_data="
				+ HttpClient.urlEncode(purchaseInfo.getPayInfo().getExtend());
		String amount = "&amount=" + purchaseInfo.getPayInfo().getProductNum(); // 商品个数
		String total_fee = "&total_fee="
				+ purchaseInfo.getPayInfo().getProductAmount(); // 商品价格
		String cp_order_id = "&cp_order_id="
				+ purchaseInfo.getPayInfo().getOrderId();
		String sdk_version = "&sdk_version=105";
		String recommend_id = "&recommend_id=" + purchaseInfo.getPushPayId();
		String detail = "&detail=" + "";

		String request = url + app_key + user_id + session + pay_channel
				+ callback_url + product_name + pd_info + extend_data + amount
				+ total_fee + cp_order_id + sdk_version + recommend_id + detail;

		return request;
	}

	// 发起阿里支付
	private void sendAliRequest(final String response) {

		// PayTask.pay is a blocking call, so each payment starts a fresh worker thread instead of
		// using the UI thread.
		Thread workThread = new Thread(new Runnable() {
			@Override
			public void run() {
				String aliResponse = null;
				String result = null;

				aliResponse = checkRequest(response);

				if (aliResponse != null) {
					result = processRequest(aliResponse);

					// Status 9000 maps to 1010001. Statuses 8000, 5000, 6002, 6004 and the literal
					// other-status marker map to 1010010, meaning the order was submitted but its
					// outcome is unsure. Any other status gives 1010002.
					if (checkResult(result)) {
						onPayResult(1010001, "操作成功");
					} else if (checkUnsureOrderResult(result)) {
						onPayResult(1010010, "订单提交成功");
					} else {
						onPayResult(1010002, "操作失败");
					}
				} else {
					onPayResult(1010009, "创建订单失败");
				}
			}
		});
		workThread.start();
	}

	// 支付alipay
	private String processRequest(String aliResponse) {
		String result = null;

		PayTask alipay = new PayTask(mActivity);
		// The returned string carries the resultStatus={...} part that checkResult and
		// checkUnsureOrderResult parse.
		result = alipay.pay(aliResponse, true);

		return result;
	}

	// 检查订单请求参数
	private String checkRequest(String response) {
		String aliResponse = null;
		String result = null;
		String content = null;

		// The body is expected to be JSON with result "0" and a content string. An empty body,
		// unparsable JSON or any other result returns null, which the caller reports as 1010009. A
		// missing content key yields an empty string from optString, so it still passes.
		if (response != null && response.length() != 0) {// 校验Json串完整性
			try {
				JSONObject aliObject = new JSONObject(response);

				result = aliObject.optString("result");
				content = aliObject.optString("content");

				if (result != null && result.equals("0") && content != null) {// 校验订单正确性
					aliResponse = content;
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return aliResponse;
	}

	// 校验支付结果
	private boolean checkResult(String result) {
		boolean ret = false;

		if (result != null && result.length() != 0) {
			String resultStatus = UIHelper.substring("resultStatus={", "}",
					result);

			// Only a status of exactly 9000 counts as success. A null or empty result is always
			// false.
			if (resultStatus != null && resultStatus.equals("9000")) {// {9000}:操作成功
				ret = true;
			}
		}

		return ret;
	}

	// 未知结果
	private boolean checkUnsureOrderResult(String result) {
		boolean ret = false;

		if (result != null && result.length() != 0) {
			String resultStatus = UIHelper.substring("resultStatus={", "}",
					result);

			// These statuses mark a payment whose outcome is still open, so the caller reports
			// 1010010 rather than a plain failure.
			if (resultStatus != null
					&& (resultStatus.equals("8000")
							|| resultStatus.equals("5000")
							|| resultStatus.equals("6002") // 网络连接出错
							|| resultStatus.equals("6004") // 支付结果未知(有可能已经支付成功),请查询商户订单列表中订单的支付状态
							|| resultStatus.equals("其它")
					)) {
				ret = true;
			}
		}

		return ret;
	}

	/**
	 * mDialog is overwritten without dismissing an existing dialog, so each show must be paired
	 * with a hideLoading.
	 */
	private void showLoading(final String text) {
		if (mActivity != null) {
			mActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					mDialog = UIHelper.showProgress(mContext, "", text, false,
							false);
				}
			});
		}
	}

	private void hideLoading() {
		if (mActivity != null) {
			mActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// The null check means a second hide does nothing.
					if (mDialog != null) {
						mDialog.dismiss();
						mDialog = null;
					}
				}
			});
		}
	}

	private void showInstallDialog() {
		if (mActivity != null) {
			mActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// The array alternates labels and their click listeners: cancel reports
					// 1010003, and confirm starts installService.
					Object[] buttons = new Object[] {
							getText(ALIPAY_INSTALL_CANCEL_ID),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									onPayResult(1010003, "操作取消");
								}
							},
							getText(ALIPAY_INSTALL_CONFIRM_ID),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									installService();
								}
							} };

					String title = getText(ALIPAY_INSTALL_TITLE_ID);
					String message = getText(ALIPAY_INSTALL_MESSAGE_ID);

					UIHelper.showConfirmDialog(mContext, title, message,
							buttons);
				}
			});
		}
	}

	private void installService() {
		// 1.0.0 stays as the reported version when the asset copy fails. After a successful copy,
		// the version read from the APK is used, and that version is null when the archive cannot
		// be parsed.
		String version = "1.0.0";
		String fileName = "android-alipay-msp.apk";
		String outFolder = mContext.getCacheDir().getAbsolutePath();
		String filePath = outFolder + File.separator + fileName;

		boolean copied = APKHelper.copyAssetToFolder(mContext, fileName,
				outFolder);

		if (copied) {
			version = APKHelper.getAPKVersion(mContext, filePath);
		}

		String msg = getText(ALIPAY_CHECK_VERSION_ID);
		// This dialog is hidden inside each checkVersion handler.
		showLoading(msg);
		checkVersion(version);
	}

	private void checkVersion(String version) {
		String requestText = String.format(ALIPAY_UPDATE_TPL, version);
		HttpClient.HttpRequestParams requestParams = new HttpClient.HttpRequestParams();
		requestParams.put("requestData", requestText);

		HttpClient.post(ALIPAY_UPDATE_URL, requestParams,
				new HttpClient.JsonHttpResponseHandler() {

					@Override
					public void onSuccess(JSONObject response) {
						try {
							hideLoading();
							// getString throws JSONException when a key is missing. The catch only
							// logs it, so no installer opens and no result is reported.
							String needUpdate = response
									.getString("needUpdate");
							if ("true".equalsIgnoreCase(needUpdate)) {
								String updateUrl = response
										.getString("updateUrl");
								// With an update URL, the newer APK is downloaded to its own cache
								// file and installation waits for downloadLast. Otherwise the
								// bundled copy is installed.
								if (updateUrl != null) {
									String fileName = "android-alipay-msp-last.apk";
									String outFolder = mContext
											.getCacheDir().getAbsolutePath();
									String filePath = outFolder
											+ File.separator + fileName;
									String msg = getText(ALIPAY_DOWNLOAD_TEXT_ID);
									showLoading(msg);
									downloadLast(updateUrl, filePath);
									return;
								}
							}
							installApk(false);

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(Throwable e, JSONObject errorResponse) {
						hideLoading();
						installApk(false);
						onPayResult(1010002, "操作失败");
					}
				});
	}

	private void downloadLast(String url, String filePath) {

		HttpClient.get(url, new HttpClient.FileHttpResponseHandler(filePath, true) {

			@Override
			public void onSuccess(File file) {
				hideLoading();
				installApk(file.exists());
				onPayResult(1010002, "操作失败");
			}

			@Override
			public void onFailure(Throwable e, File file) {
				hideLoading();
				installApk(false);
				onPayResult(1010002, "操作失败");
			}
		});

	}

	private boolean installApk(boolean isLast) {
		File file = null;
		String fileName = null;
		String outFolder = mContext.getCacheDir().getAbsolutePath();
		String filePath = null;

		if (isLast) {
			fileName = "android-alipay-msp-last.apk";
			filePath = outFolder + File.separator + fileName;
			file = new File(filePath);
			if (!file.exists()) {
				file = null;
			}
		}
		if (file == null) {
			fileName = "android-alipay-msp.apk";
			filePath = outFolder + File.separator + fileName;
			file = new File(filePath);
			if (!file.exists()) {
				return false;
			}
		}

		boolean chmod = APKHelper.chmod("777", filePath);
		if (chmod) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Uri data = Uri.parse("file://" + filePath);
			intent.setDataAndType(data, "application/vnd.android.package-archive");
			mContext.startActivity(intent);

			return true;
		} else {
			return false;
		}
	}

	private void onPayResult(int code, String msg) {
		// A context implementing PayListener receives every result and the stored callback is
		// bypassed. Otherwise 1010001 goes to onSuccess and every other code goes to onFailure.
		if (mContext instanceof PayListener) {
			PayListener listener = (PayListener) mContext;
			listener.onPayResult(code, msg);
		} else {
			if (code == 1010001) {
				callback.onSuccess(code, msg);
			} else {
				callback.onFailure(code, msg);
			}
		}
	}

	private static String getText(int id) {
		// Out-of-range ids give an empty string instead of throwing. For example, getText(8)
		// returns an empty string because text holds 8 entries.
		return (id >= text.length || id < 0) ? "" : text[id];
	}

}
