/*
 * Holds one purchase request as strings that the game fills in and passes to the SDK's pay call.
 * Every field starts as "", so a getter returns null only after null was set. The class is
 * Serializable, so it can be put into an Intent or Bundle.
 */
package com.qualelio.android.sdk.api;

import java.io.Serializable;

/**
 * 游戏的支付参数
 */
public class PayInfo implements Serializable {

	/**
	 * Fixed at 1. Changing it makes instances serialized under the old value fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * A setter the game never calls leaves its value as "", never null.
	 */
	private String callbackUrl = "";
	private String productName = "";
	private String productInfo = "";
	private String extend = "";
	/** 金额（元），与支付渠道的档位比较 */
	private String productAmount = "";
	/** 商品个数 */
	private String productNum = "";
	/** 游戏订单号 */
	private String orderId = "";
	private String userId = "";
	private String appId = "";
	private String appKey = "";
	private String sessionId = "";

	public String getCallbackUrl() {
		return callbackUrl;
	}

	public void setCallbackUrl(String callbackUrl) {
		this.callbackUrl = callbackUrl;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public String getProductInfo() {
		return productInfo;
	}

	public void setProductInfo(String productInfo) {
		this.productInfo = productInfo;
	}

	public String getExtend() {
		return extend;
	}

	public void setExtend(String extend) {
		this.extend = extend;
	}

	public String getProductAmount() {
		return productAmount;
	}

	public void setProductAmount(String productAmount) {
		this.productAmount = productAmount;
	}

	public String getProductNum() {
		return productNum;
	}

	public void setProductNum(String productNum) {
		this.productNum = productNum;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getAppKey() {
		return appKey;
	}

	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	@Override
	public String toString() {
		// appKey and sessionId are left out, so a logged PayInfo does not show them.
		return "PayInfo [orderId=" + orderId + ", userId=" + userId + ", productName=" + productName
				+ ", productInfo=" + productInfo + ", productAmount=" + productAmount
				+ ", productNum=" + productNum + ", callbackUrl=" + callbackUrl + ", extend="
				+ extend + ", appId=" + appId + "]";
	}
}
