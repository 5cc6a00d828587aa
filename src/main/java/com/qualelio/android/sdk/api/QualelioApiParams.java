package com.qualelio.android.sdk.api;

/**
 * QualelioSDK 参数常量定义， 返回结果信息 errorcode 的值
 * 
 * 
 */
public class QualelioApiParams {
	/**
	 * Every errorCode passed to QualelioCallback comes from this list, running from 1010001 to
	 * 1010012. Each *_STR constant is the message for its code. TM_SDK_TIMEOUT has no message
	 * string.
	 */
	public static final String TM_SDK_SUCCESS_STR = "操作成功";
	public static final int TM_SDK_SUCCESS = 1010001; // 成功
	
	public static final String TM_SDK_FAILED_STR = "操作失败";
	public static final int TM_SDK_FAILED = 1010002; // 失败
	
	public static final String TM_SDK_CANCEL_STR = "操作取消";
	public static final int TM_SDK_CANCEL = 1010003; // 取消
	
	public static final int TM_SDK_TIMEOUT = 1010004; // 超时
	
	public static final String TM_SDK_ERR_NET_INFO = "网络不给力，请再试一次";
	public static final int TM_SDK_ERR_NET_CODE = 1010005; // 网络错误
	
	public static final String TM_SDK_SYS_ERROR_STR = "系统错误";
	public static final int TM_SDK_SYS_ERROR = 1010006; // 系统错误
	
	public static final String TM_SDK_NOT_LOGIN_STR = "请先登录游戏，再进行支付";
	public static final int TM_SDK_NOT_LOGIN = 1010007; // 未登录
	
	public static final String TM_SDK_NOT_PAY_CHANNEL_STR = "没有该支付方式";
	public static final int TM_SDK_NOT_PAY_CHANNEL = 1010008; // 没有该支付方式
	
	public static final String TM_SDK_ORDER_FAIL_STR = "创建订单失败";
	public static final int TM_SDK_ORDER_FAIL = 1010009; // 创建订单失败
	
	public static final String TM_SDK_ORDER_COMMIT_SUCCESS_STR = "订单提交成功";
	public static final int TM_SDK_ORDER_COMMIT_SUCCESS = 1010010; // 订单提交成功
	
	public static final String TM_SDK_IDENTITY_SUCCES_STR = "实名认证成功";
	public static final int TM_SDK_IDENTITY_SUCCESS = 1010011; // 实名认证成功
	
	public static final String TM_SDK_IDENTITY_FAILED_STR = "实名认证失败";
	public static final int TM_SDK_IDENTITY_FAILED = 1010012; // 实名认证失败
}
