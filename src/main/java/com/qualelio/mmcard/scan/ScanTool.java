package com.qualelio.mmcard.scan;

import android.content.Context;

import com.qualelio.android.tool.QualelioTools;

/**
 * Files of the scanner: its log (tesseract_log.txt) and debug images live in the SDK's root
 * folder, where LoginQualelio.init also puts the recognition dictionary (tessdata/).
 */
public class ScanTool {

	/** An existing writable folder, without a trailing "/". */
	public static String getRootFilePathHeader(Context context) {
		return QualelioTools.getRootFilePathHeader(context);
	}
}
