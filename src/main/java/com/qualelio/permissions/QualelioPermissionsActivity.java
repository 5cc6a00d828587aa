/*
 * Collects the permissions from the launching intent's extras and asks the system only for those
 * not yet granted. The presence of INIT_PERMISSIONS picks the mode, stored in isInit.
 * onPermissionsDone then either runs LoginQualelio.init with the app id, key and "version" extra,
 * or opens account management, and finishes.
 */
package com.qualelio.permissions;

import android.app.Activity;
import android.os.Bundle;

import com.qualelio.android.main.LoginQualelio;
import com.qualelio.pwdlogin.service.QualelioLogin;

import java.util.ArrayList;
import java.util.List;

/**
 * 申请尚未授予的权限，然后继续：INIT_PERMISSIONS 完成初始化，SWITCHACCOUNT_PERMISSIONS 打开账号管理
 */
public class QualelioPermissionsActivity extends Activity {

	private static final int REQUEST_CODE = 1001;

	private boolean isInit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String[] permissions = getIntent().getStringArrayExtra("INIT_PERMISSIONS");
		// INIT_PERMISSIONS wins whenever it is present, even as an empty array, and then the
		// switch-account extra is not read.
		isInit = permissions != null;
		if (!isInit) {
			permissions = getIntent().getStringArrayExtra("SWITCHACCOUNT_PERMISSIONS");
		}
		List<String> missing = new ArrayList<String>();
		if (permissions != null) {
			for (String permission : permissions) {
				if (!PermissionUtils.instance().checkSelfPermission(this, permission)) {
					missing.add(permission);
				}
			}
		}
		// With no extra or nothing missing, the activity continues at once and shows no system
		// dialog.
		if (missing.isEmpty()) {
			onPermissionsDone();
		} else {
			requestPermissions(missing.toArray(new String[missing.size()]), REQUEST_CODE);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == REQUEST_CODE) {
			// 拒绝的权限不影响继续：没有设备号时用UUID
			onPermissionsDone();
		}
	}

	private void onPermissionsDone() {
		QualelioLogin login = QualelioLogin.getInstance();
		if (isInit) {
			new LoginQualelio(login.getContext()).init(login.getQualelio_appId(),
					login.getQualelio_appKey(), getIntent().getIntExtra("version", 0));
		} else {
			login.onAccountManager();
		}
		// Both modes finish here, so the activity closes right after continuing.
		finish();
	}
}
