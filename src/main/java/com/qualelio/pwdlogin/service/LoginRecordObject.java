/*
 * A plain holder for one saved login: user name, password, remember flag and login key. Its
 * accessors do no checking.
 */
package com.qualelio.pwdlogin.service;

/**
 * 一条登录记录（login.db 中 login_records 的一行）
 */
public class LoginRecordObject {
	private String userName;
	private String pwd;
	/**
	 * The remember flag is kept as a string, not as a boolean.
	 */
	private String isRemember;
	private String loginKey;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPwd() {
		return pwd;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	public String getIsRemember() {
		return isRemember;
	}

	public void setIsRemember(String isRemember) {
		this.isRemember = isRemember;
	}

	public String getLoginKey() {
		return loginKey;
	}

	public void setLoginKey(String loginKey) {
		this.loginKey = loginKey;
	}
}
