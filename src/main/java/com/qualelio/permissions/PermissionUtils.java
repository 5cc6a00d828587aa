/*
 * Keeps one lazily created instance that asks a context whether a single permission has been
 * granted.
 */
package com.qualelio.permissions;

import android.content.Context;
import android.content.pm.PackageManager;

public class PermissionUtils {

	private static PermissionUtils mInstance;

	private PermissionUtils() {
	}

	/**
	 * Created on the first call without locking; later calls return that same object.
	 */
	public static PermissionUtils instance() {
		if (mInstance == null) {
			mInstance = new PermissionUtils();
		}
		return mInstance;
	}

	public boolean checkSelfPermission(Context context, String permission) {
		return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}
}
