package com.qualelio.pwdlogin.common;

public class GlobalVars {

	/** 调试模式，由游戏初始化时的 QualelioInit.isDebug() 设置 */
	public static boolean SDK_DEBUG_MODEL = false;
}
