/*
 * Small helpers that make random ids and strings, pick a writable storage folder and copy an asset
 * into it.
 */
package com.qualelio.android.tool;

import android.content.Context;

import com.qualelio.android.intf.APKHelper;
import com.qualelio.android.stat.QualelioLog;

import java.io.File;
import java.security.SecureRandom;
import java.util.UUID;

public class QualelioTools {

	private static final String CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

	private static final SecureRandom random = new SecureRandom();

	public static String getUUID() {
		return UUID.randomUUID().toString();
	}

	/**
	 * 可写的存储根目录（外部私有目录，不可用时为内部files目录），结尾不带 "/"
	 */
	public static String getRootFilePathHeader(Context context) {
		File dir = context.getExternalFilesDir(null);
		// External storage can be missing or not writable, and then the internal files folder is
		// used. The path has no trailing slash.
		if (dir == null || !(dir.isDirectory() || dir.mkdirs()) || !dir.canWrite()) {
			dir = context.getFilesDir();
		}
		return dir.getAbsolutePath();
	}

	/**
	 * 复制assets文件到目录 destDir（以 "/" 结尾），目录不存在时先创建
	 */
	public static void CopyAssetsFile(Context context, String assetName, String destDir) {
		new File(destDir).mkdirs();
		// A failed copy is only logged, so a caller learns of it only by checking for the file.
		if (!APKHelper.copyAssetToFolder(context, assetName, destDir)) {
			QualelioLog.getQualelioLog().loge("QualelioTools CopyAssetsFile " + assetName + " failed");
		}
	}

	/** 指定长度的随机字母数字串 */
	public static String getRandomCharAndNumr(int length) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++) {
			// SecureRandom picks evenly among the 62 letters and digits. A length of 0 or less
			// gives "".
			sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
		}
		return sb.toString();
	}
}
