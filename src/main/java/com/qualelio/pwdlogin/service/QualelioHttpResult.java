/*
 * Turns a server reply into a success flag and a user-facing message. A status_code of 0 is
 * success, each known code maps to a fixed message, and any other code gets a generic one. The
 * message is either appended to the caller's StringBuilder or shown as a short Toast.
 */
package com.qualelio.pwdlogin.service;

import android.content.Context;
import android.widget.Toast;

import com.qualelio.pwdlogin.common.Util;

public class QualelioHttpResult {
	
	public static boolean parseHttpResult(Context context, String result) {
		return parseHttpResult(context, result, null);
	}

	public static boolean parseHttpResult(String result, StringBuilder msg) {
		return parseHttpResult(null, result, msg);
	}

	public static boolean parseHttpResult(Context context, String result, StringBuilder msg) {
		boolean isSuccess = false;
		String errorMsg = null;
		// This only sets the network message; parsing still goes on. If Util.doJson then yields an
		// empty string, that message stands and false is returned.
		if (result == null || "".equals(result) || "NET_ERROR".equals(result)) {
			errorMsg = "网络不给力，请再试一次";
		}
		String errorCodeString = Util.doJson(result, "status_code");// 返回码
		if(!"".equals(errorCodeString)){
			// A non-numeric status_code makes Integer.parseInt throw a NumberFormatException,
			// which is not caught here.
			int errorCode = Integer.parseInt(errorCodeString);
			// A code not listed, such as 1003, falls to default and gets the same generic text as
			// 1018 and 4001.
			switch (errorCode) {
			case 0:
				isSuccess = true;
				break;
			case 1001:
				errorMsg = "系统处理错误";
				break;
			case 1002:
				errorMsg = "无效的参数";
				break;
			case 1004:
				errorMsg = "系统繁忙";
				break;
			case 1010:
				errorMsg = "尝试次数过多，请稍后重试！";
				break;
			case 1011:
				errorMsg = "密码已经被设置过了";
				break;
			case 1012:
				errorMsg = "旧密码错误";
				break;
			case 1014:
				errorMsg = "验证码错误";
				break;
			case 1015:
				errorMsg = "米米号没有绑定邮箱";
				break;
			case 1016:
				errorMsg = "输入的邮箱与米米号不对应";
				break;
			case 1017:
				errorMsg = "邮箱格式不正确";
				break;
			case 1018:
				errorMsg = "系统错误";
				break;	
			case 1019:
				errorMsg = "邮箱已经存在，不能绑定";
				break;
			case 1020:
				errorMsg = "邮箱绑定失败";
				break;
			case 1021:
				errorMsg = "邮件发送失败";
				break;
			case 1103:
				errorMsg = "密码错误";
				break;
			case 1105: 
				errorMsg = "帐号不存在";
				break;
			case 1108: 
				errorMsg = "设备被冻结无法登录";
				break;
			case 1109:
				errorMsg = "绑定第三方账号失败";
				break;
			case 1110:
				errorMsg = "获取第三方账号失败";
				break;	
			case 1111:
				errorMsg = "已经绑定不能重复绑定";
				break;	
			case 1112:
				errorMsg = "第三方登录验证失败";
				break;
			case 1113:
				errorMsg = "自定义注册用户名不能全为数字";
				break;
			case 4001: 
				errorMsg = "系统错误";
				break;
			case 4010:
				errorMsg = "两次密码不相等";
				break;
			case 4011:
				errorMsg = "密码不符合规范或密码太过简单";
				break;
			case 4012:
				errorMsg = "验证码位数不足或不全是数字";
				break;
			case 4047:
				errorMsg = "30秒内只能发送一次验证码";
				break;
			case 4048:
				errorMsg = "手机号已经存在";
				break;
			case 4049:
				errorMsg = "手机号错误";
				break;
			case 4050:
				errorMsg = "获取手机验证码失败";
				break;
			case 4051:
				errorMsg = "给用户发送短信失败";
				break;
			case 4052:
				errorMsg = "发送手机短信条数达到上限（每天10条）";
				break;
			case 4053:
				errorMsg = "所提交的手机未绑定米米号";
				break;
			case 4057:
				errorMsg = "用户已经绑定过密保不能继续手机绑定";
				break;
			case 4061:
				errorMsg = "未单独验证过手机验证码或验证信息已失效";
				break;
			case 20006:
				errorMsg = "自定义账号已存在";
				break;
			case 20010:
				errorMsg = "注册邮箱不合法或手机验证码有误";
				break;
			case 20011: 
				errorMsg = "验证手机不一致";
				break;
			case 20014:
				errorMsg = "登录已过期";
				break;
			case 20016:
				errorMsg = "身份证信息错误";
				break;
			case 50000:
				errorMsg = "有密保时，修改密码需要验证密保";
				break;
			case 50001: 
				errorMsg = "网络异常，请重试";
				break;
			case 50002:
				errorMsg = "请重新登录";
				break;
			case 50003:
				errorMsg = "手机号已经绑定，不能重复绑定";
				break;
			case 50004:
				errorMsg = "米米号已经绑定，不能重复绑定";
				break;
			default:
				errorMsg = "系统错误";
				break;
			}
		}
		// A supplied StringBuilder takes priority, so no Toast is shown in that case, even on
		// failure.
		if (msg != null && errorMsg != null) {
			msg.append(errorMsg);
		}else if(errorMsg != null && !errorCodeString.equals("50001")){
			Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
		}
		// Only status_code 0 returns true; any other or missing code returns false.
		return isSuccess;
	}
}
