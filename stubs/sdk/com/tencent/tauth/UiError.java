/*
 * Stand-in for the Tencent QQ SDK (com.tencent.tauth), which no registry serves: only the members
 * the SDK calls.
 */
package com.tencent.tauth;

public class UiError {

	public int errorCode;
	public String errorMessage;
	public String errorDetail;
}
