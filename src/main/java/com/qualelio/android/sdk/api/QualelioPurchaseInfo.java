/*
 * Serializable record of a successful purchase. It holds the original PayInfo, the pay channel
 * code and display name, the order number, and push channel data. Plain getters and setters fill
 * and read it, and toString prints all six fields for logging.
 */
package com.qualelio.android.sdk.api;

import java.io.Serializable;

/**
 * 成功购买信息
 * 
 * 
 */
public class QualelioPurchaseInfo implements Serializable {

	/**
	 * A fixed value keeps serialized copies readable as long as it stays unchanged.
	 */
	private static final long serialVersionUID = -8369358406244722313L;
	private PayInfo payInfo = null;
	private String payChannel = null;
	private String payChannelName = null;
	private String qualelioOrder = null;
	private String pushPayChannel = null;
	/**
	 * Starts as "0", not null like the other fields, so it always prints a value unless a caller
	 * sets it to null.
	 */
	private String pushPayId = "0";
	
	public PayInfo getPayInfo() {
		return payInfo;
	}
	public void setPayInfo(PayInfo payInfo) {
		this.payInfo = payInfo;
	}
	public String getPayChannel() {
		return payChannel;
	}
	public void setPayChannel(String payChannel) {
		this.payChannel = payChannel;
	}
	public String getPayChannelName() {
		return payChannelName;
	}
	public void setPayChannelName(String payChannelName) {
		this.payChannelName = payChannelName;
	}
	public String getQualelioOrder() {
		return qualelioOrder;
	}
	public void setQualelioOrder(String qualelioOrder) {
		this.qualelioOrder = qualelioOrder;
	}
	public String getPushPayId() {
		return pushPayId;
	}
	public void setPushPayId(String pushPayId) {
		this.pushPayId = pushPayId;
	}
	public String getPushPayChannel() {
		return pushPayChannel;
	}
	public void setPushPayChannel(String pushPayChannel) {
		this.pushPayChannel = pushPayChannel;
	}
	@Override
	public String toString() {
		// payInfo is printed through its own toString.
		return "QualelioPurchaseInfo [payInfo=" + payInfo + ", payChannel="
				+ payChannel + ", payChannelName=" + payChannelName
				+ ", qualelioOrder=" + qualelioOrder + ", pushPayChannel="
				+ pushPayChannel + ", pushPayId=" + pushPayId + "]";
	}	
}
