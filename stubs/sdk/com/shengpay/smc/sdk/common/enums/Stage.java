/*
 * Stand-in for the Shengpay SMC SDK (com.shengpay.smc.sdk), which no registry serves.
 */
package com.shengpay.smc.sdk.common.enums;

public enum Stage {
	PROD
}
