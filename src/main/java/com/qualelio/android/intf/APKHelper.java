/*
 * Static helpers for APK files and shell commands: they change a file's mode through a spawned
 * chmod process, look up installed packages, read the version name of an archive on disk, and copy
 * a bundled asset into a folder. The methods share no state. An installer uses them in sequence:
 * it copies an asset, then reads the copy's version or changes its mode by path.
 */
package com.qualelio.android.intf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class APKHelper {
	/**
	 * Runtime.exec splits the command string on whitespace, so permission and path must each be a
	 * single token. The method returns true only when the process exits with 0, and false after
	 * any I/O or interrupt failure.
	 */
	public static boolean chmod(String permission, String path) {
		try {
			String command = "chmod " + permission + " " + path;
			Runtime runtime = Runtime.getRuntime();
			Process process = runtime.exec(command);
			int exit = process.waitFor();
			process.destroy();
			return exit == 0;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return false;
	}

	public static boolean isPackageExists(Context context, String targetPackage) {
		PackageManager pm = context.getPackageManager();
		List<PackageInfo> pinfo = pm.getInstalledPackages(0);
		// The search scans the whole installed list with a case-insensitive compare. An empty
		// list, no match or a null target all give false.
		for (int i = 0, length = pinfo.size(); i < length; i++) {
			PackageInfo pi = pinfo.get(i);
			if (pi.packageName.equalsIgnoreCase(targetPackage)) {
				return true;
			}
		}
		return false;
	}

	public static String getAPKVersion(Context context, String apkPath) {
		PackageManager pm = context.getPackageManager();
		PackageInfo info = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_META_DATA);
		// The result is null when the archive cannot be parsed, so callers must handle a null
		// version.
		return info == null ? null : info.versionName;
	}

	public static boolean copyAssetToFolder(Context context, String fileName, String outFolder) {
		boolean copied = false;
		InputStream assetInput = null;
		FileOutputStream fileOutput = null;
		AssetManager assetManager = context.getAssets();
		// The asset name doubles as the output file name. outFolder must already exist, or
		// createNewFile throws and the method returns false.
		String filePath = outFolder + File.separator + fileName;
		try {
			assetInput = assetManager.open(fileName);
			File outFile = new File(filePath);
			// Deleting first makes any earlier copy get replaced rather than left stale.
			if (outFile.exists()) {
				outFile.delete();
			}
			outFile.createNewFile();
			fileOutput = new FileOutputStream(outFile);
			int length = -1;
			byte[] buff = new byte[1024];
			// The loop copies in 1024-byte chunks and stops when read returns -1 at end of stream,
			// or 0.
			while ((length = assetInput.read(buff)) > 0) {
				fileOutput.write(buff, 0, length);
			}
			fileOutput.flush();
			// Success is judged only by the file existing after the flush, not by the number of
			// bytes written.
			copied = outFile.exists();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (assetInput != null) {
				try {
					assetInput.close();
				} catch (IOException e) {
				}
			}
			if (fileOutput != null) {
				try {
					fileOutput.close();
				} catch (IOException e) {
				}
			}
		}
		return copied;
	}
}
