package com.qualelio.pwdlogin.service;

public interface LoginResponse {

	/**
	 * 登录成功
	 * 
	 * @param username  登录成功的用户名
	 * @param userid    用户id
	 * @param session   用户session
	 * @param age	    用户年龄
	 * @param isAuth    用户实名认证状态
	 */
	public void loginSuc(String username, String userid, String session, String age, String isAuth);

	/**
	 * 登录失败
	 * 
	 * @param errorCode
	 * @param errorMessage
	 */
	public void loginFail(int errorCode, String errorMessage);
}
