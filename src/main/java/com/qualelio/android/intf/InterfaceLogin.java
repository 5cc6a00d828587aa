/*
 * Contract a login plugin fulfils. Developer settings arrive as string maps, action methods drive
 * login, logout, account screens and a floating button, and getters expose the current user,
 * session and versions. PluginType is a constant 1 shared by every implementer.
 */
package com.qualelio.android.intf;

import java.util.Hashtable;

public interface InterfaceLogin
{
	public final static int PluginType = 1;
	
	public void configDeveloperInfo(Hashtable<String, String> cpInfo);

	public void doSdkExit();

	public void doLogin();

	public void doPause();

	public void doLogout();

	public void doUnregister();

	public void doFriendList();

	public void doAccountManager();

	public void doBBS();

	public void doReLogin();

	public void doSdkRealNameRegister(Hashtable<String, String> cpInfo);

	public void doSdkAntiAddictionQuery(Hashtable<String, String> cpInfo);

	public void submitExtendData(Hashtable<String, String> cpInfo);

	public void setDebugMode(boolean isDebug);

	public String getUserId();

	public String getSession();

	public String getNickName();

	public String getSDKVersion();

	public String getPluginVersion();
	
	public void createFloatButton(Hashtable<String, String> cpInfo);
	
	public void showFloatButton(Hashtable<String, String> cpInfo);
	
	public void destroyFloatButton();
}
