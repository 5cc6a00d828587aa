/*
 * A registration outcome: success with name and password, or failure with code and text.
 */
package com.qualelio.pwdlogin.service;

/**
 * 注册结果回调
 */
public interface RegResponse {

	void regSuc(String userName, String pwd);

	void regFail(int errorCode, String errorInfo);
}
