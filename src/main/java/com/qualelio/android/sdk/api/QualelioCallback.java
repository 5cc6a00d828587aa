package com.qualelio.android.sdk.api;

/**
 * 回调接口定义
 * 
 * 
 */
public interface QualelioCallback {

	/**
	 * 成功回调
	 * 
	 * @param errorCode 错误码
	 * @param response  json格式结果字符串
	 */
	public void onSuccess(int errorCode, String response);
	
	/**
	 * 失败回调
	 * 
	 * @param errorCode 错误码
	 * @param response  json格式结果字符串
	 */
	public void onFailure(int errorCode, String response);
}
