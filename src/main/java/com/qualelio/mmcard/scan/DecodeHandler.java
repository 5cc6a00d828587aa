/*
 * Takes camera preview frames on this handler's looper thread, crops each to the preview framing
 * rectangle, and passes the crop to a text parser that reads one line or two, depending on the
 * scan type. A non-empty result is posted to the activity's handler with both bitmaps; an empty
 * one is logged and a failure message is posted. An image pipeline in the same class binarizes a
 * bitmap, finds the number and password row bands, trims the columns around each band, and checks
 * the bottom margin. The band rows are kept in fields, so the band finder must run before the
 * column trimmer. Helpers append logs and dump bitmaps as files under the activity's root path.
 */
package com.qualelio.mmcard.scan;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.qualelio.android.stat.QualelioLog;
import com.qualelio.mmcard.parse.BaseBitmapParser;
import com.qualelio.mmcard.parse.BitmapParser;
import com.qualelio.mmcard.parse.BitmapParser2;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Decode work and debug file helpers share one instance, so the band fields and the log indices
 * belong to whichever frame is being processed.
 */
final class DecodeHandler extends Handler {
	/**
	 * Supplies the handler that receives result messages and the root directory for every file
	 * this class writes.
	 */
	private final CaptureActivity activity;

	DecodeHandler(CaptureActivity activity) {
		this.activity = activity;
		num_dealer = new ResultsDealer();
		pwd_dealer = new ResultsDealer();
		// The flag is set only when both dealers initialize with their lengths and then report
		// valid; otherwise it keeps its false default.
		if (num_dealer.init(MIMI_NUM_LEN, MAX_RECO_TIMES)
				&& pwd_dealer.init(MIMI_PWD_LEN, MAX_RECO_TIMES)
				&& num_dealer.isValid() && pwd_dealer.isValid())
			useResultHandler = true;
	}

	@Override
	public void handleMessage(Message message) {
		switch (message.what) {
		case 170007: // decode request
			// A decode request must carry the frame bytes in obj, the width in arg1 and the height
			// in arg2.
			decode((byte[]) message.obj, message.arg1, message.arg2);
			break;
		case 170008: // quit request
			// Handlers run on their looper's thread, so this stops the looper of this handler, and
			// no further queued requests are handled.
			Looper.myLooper().quit();
			break;
		default:
			break;
		}
	}

	public void saveMyBitmap(String bitName, Bitmap mBitmap) {
		File f;
		// The result of mkdirs is not checked; if the directory cannot be made, opening the stream
		// fails below and the method returns quietly.
		File file = new File(ScanTool.getRootFilePathHeader(activity) + "/scanimage/");
		if (!file.exists()) { // 不存在文件夹的话就创建
			file.mkdirs();
		}
		f = new File(ScanTool.getRootFilePathHeader(activity) + "/scanimage/" + bitName
				+ ".png");
		if (!f.exists()) {
			try {
				f.createNewFile();
			} catch (IOException e) {
			}
		}
		FileOutputStream fOut = null;
		try {
			fOut = new FileOutputStream(f);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		}
		// PNG is lossless, so the quality value of 100 has no effect on the output.
		mBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
		try {
			fOut.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			fOut.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	boolean isValidMargin(int pixel) {
		// The sum of the three channels ranges from 0 to 765, and alpha is ignored. For example,
		// (60,60,60) sums to exactly 180 and passes, while (59,60,60) fails.
		return ((pixel & 0x00ff0000) >> 16) + ((pixel & 0x0000ff00) >> 8)
				+ (pixel & 0x000000ff) >= 180;
	}

	private String margin_log = "";

	/**
	 * Same test with a lower bar, 150. It also logs channel triples into margin_log until it
	 * reaches 10000 chars. The length is checked before each append, so one more entry can push
	 * past it.
	 */
	boolean isValidMargin_test(int pixel) {
		int grey = ((pixel & 0x00ff0000) >> 16) + ((pixel & 0x0000ff00) >> 8)
				+ (pixel & 0x000000ff);
		if (margin_log.length() < 10000) {
			margin_log += "[";
			margin_log += ((pixel & 0x00ff0000) >> 16);
			margin_log += ",";
			margin_log += ((pixel & 0x0000ff00) >> 8);
			margin_log += ",";
			margin_log += ((pixel & 0x000000ff));
			margin_log += "]";
		}
		return grey >= 50 + 100;
	}

	/**
	 * Opens the file in append mode, so repeated calls add to the end of FileName.txt;
	 * createNewFile does nothing when the file already exists.
	 */
	public void saveFile(String FileName, String content) {
		File f;
		f = new File(ScanTool.getRootFilePathHeader(activity)+ "/"
				+ FileName + ".txt");
		try {
			f.createNewFile();
		} catch (IOException e) {
		}
		FileOutputStream fOut = null;

		try {
			fOut = new FileOutputStream(f, true);// 追加到文件尾部
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		}
		try {
			// getBytes uses the platform default charset.
			fOut.write(content.getBytes());
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			fOut.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			fOut.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds one string per column, with one RGB triple per line from top to bottom. Each finished
	 * column is appended to 123.txt, so the file holds the columns from left to right.
	 */
	void record_bitmap(Bitmap bmp) {
		int height = bmp.getHeight();
		int width = bmp.getWidth();
		int[] pixels = new int[width * height];
		String[] lines = new String[width];
		for (int k = 0; k < width; k++)
			lines[k] = "";

		// getPixels runs before the size check, so the pixel array is filled even when the loop
		// body is then skipped.
		bmp.getPixels(pixels, 0, width, 0, 0, width, height);

		if (height > 0 && width > 0) {
			for (int j = 0; j < width; ++j) {
				for (int i = 0; i < height; ++i) {
					int grey = pixels[width * i + j];
					int red = ((grey & 0x00ff0000) >> 16);
					int green = ((grey & 0x0000ff00) >> 8);
					int blue = ((grey & 0x000000ff));
					lines[j] += "[";
					lines[j] += red;
					lines[j] += ",";
					lines[j] += green;
					lines[j] += ",";
					lines[j] += blue;
					lines[j] += "]";
					lines[j] += "\n";
				}
				saveFile("123", lines[j]);
			}
		}

	}

	boolean isBottomClean(Bitmap bmp) {
		boolean clean = false;

		int height = bmp.getHeight();
		int width = bmp.getWidth();

		if (height > 0 && width > 0) {
			// The margin depth is the height times 0.03, truncated. At a height of 100 it is 3, so
			// rows 99, 98 and 97 are checked. A height under 34 gives 0, and the method returns
			// false.
			int save_margin = (int) (height * SAVE_MARGIN_RATIO);

			if (save_margin <= 0 || (save_margin * 2 > height)
					|| (save_margin * 2 > width))
				return clean;

			int pixels[] = new int[width * height];
			bmp.getPixels(pixels, 0, width, 0, 0, width, height);

			int invalid_cnt = 0;
			for (int i = height - 1; i > height - save_margin - 1; --i) {
				for (int j = 0; j < width; ++j) {
					if (!isValidMargin(pixels[width * i + j]))
						invalid_cnt++;
				}
			}
			// At most one dark pixel in the whole bottom strip is tolerated. For a 200-wide bitmap
			// that means one pixel out of 600.
			if (invalid_cnt <= 1)
				clean = true;
		}

		return clean;
	}

	boolean isValidBitmap(Bitmap bmp) {
		boolean valid = false;

		int height = bmp.getHeight();
		int width = bmp.getWidth();

		if (height > 0 && width > 0) {
			int save_margin = (int) (height * SAVE_MARGIN_RATIO);

			if (save_margin <= 0 || (save_margin * 2 > height)
					|| (save_margin * 2 > width))
				return valid;

			int pixels[] = new int[width * height];
			bmp.getPixels(pixels, 0, width, 0, 0, width, height);

			int invalid_cnt = 0, invalid_cnt1 = 0, invalid_cnt2 = 0, invalid_cnt3 = 0, invalid_cnt4 = 0;
			// margin_log is cleared so that its 10000-char log covers this bitmap only.
			margin_log = "";
			// The top strip uses the test variant, with its 150 threshold and its logging. The
			// bottom, left and right strips use the 180 threshold.
			for (int i = 0; i < save_margin; ++i) {
				for (int j = 0; j < width; ++j) {
					if (!isValidMargin_test(pixels[width * i + j]))
						invalid_cnt1++;
					// Each pixel is painted black after it is tested. The corner pixels are shared
					// by a row strip and a column strip, so the later column loops read them as
					// black.
					pixels[width * i + j] = Color.BLACK;
				}
			}
			for (int i = height - 1; i > height - save_margin - 1; --i) {
				for (int j = 0; j < width; ++j) {
					if (!isValidMargin(pixels[width * i + j]))
						invalid_cnt2++;
					pixels[width * i + j] = Color.BLACK;
				}
			}
			for (int i = 0; i < height; ++i) {
				for (int j = 0; j < save_margin; ++j) {
					if (!isValidMargin(pixels[width * i + j]))
						invalid_cnt3++;
					pixels[width * i + j] = Color.BLACK;
				}
			}
			for (int i = 0; i < height; ++i) {
				for (int j = width - 1; j > width - save_margin - 1; --j) {
					if (!isValidMargin(pixels[width * i + j]))
						invalid_cnt4++;
					pixels[width * i + j] = Color.BLACK;
				}
			}

			// Copy of the frame with all four margin strips painted black.
			Bitmap newBmp = Bitmap.createBitmap(width, height,
					Bitmap.Config.ARGB_8888);
			newBmp.setPixels(pixels, 0, width, 0, 0, width, height);

			invalid_cnt = invalid_cnt1 + invalid_cnt2 + invalid_cnt3
					+ invalid_cnt4;

			// any bitmap with a usable margin is accepted, whatever the count
			valid = true;
		}
		return valid;
	}

	@SuppressLint("SimpleDateFormat")
	void log_file(String Content) {
		// The hh pattern gives the 12-hour hour with no AM/PM field.
		SimpleDateFormat sDateFormat = new SimpleDateFormat(
				"yyyy-MM-dd   hh:mm:ss");
		String date = sDateFormat.format(new Date());

		// Each line goes to tesseract_log.txt and is prefixed with the time and the global-second
		// index pair.
		saveFile("tesseract_log", "[" + date + "]" + " [" + global_index + "-"
				+ second_index + "] " + Content + "\n");
	}

	void send_failed_msg() {

		// The failure message carries no payload; only the code 170005 tells the receiver what
		// happened.
		Message message = Message.obtain(activity.getHandler(),
				170005);

		message.sendToTarget();
	}

	void send_success_msg(Bitmap frame, Bitmap crop, String result) {
		// The recognized text travels as obj. The bundle carries the cropped region under
		// barcode_bitmap and the full frame under big_bitmap.
		Message message = Message.obtain(activity.getHandler(),
				170003, result);

		Bundle bundle = new Bundle();

		bundle.putParcelable("barcode_bitmap", crop);
		bundle.putParcelable("big_bitmap", frame);
		message.setData(bundle);

		message.sendToTarget();

	}

	void send_try_again_msg() {

		Message message = Message.obtain(activity.getHandler(),
				170004);

		message.sendToTarget();

	}

	private static final String TAG = DecodeHandler.class.getSimpleName();

	private static final int MAX_TRY_TIMES = 1;
	/**
	 * These fields are static, so every instance shares them. getAvailStartPixelAndStep sets them,
	 * denoise2 reads the limit, and denoise logs it.
	 */
	private static int BLACK_LIMIT = 80;
	private static int BLACK_REDUCE_STEP = 8;

	/**
	 * Buckets the average brightness by tens. For example, 87 gives 87 / 10 = 8, so the limit
	 * becomes 50 and the step 8. Values from 50 to 189 map to a pair. Anything else, including
	 * negatives, which also fall to the default, is logged and returns false, and the previous
	 * pair stays in place.
	 */
	Boolean getAvailStartPixelAndStep(int avg_pixel) {
		boolean isAvail = true;
		switch (avg_pixel / 10) {
		case 5:
			BLACK_LIMIT = 25;
			BLACK_REDUCE_STEP = 5;
			break;
		case 6:
			BLACK_LIMIT = 30;
			BLACK_REDUCE_STEP = 6;
			break;
		case 7:
			BLACK_LIMIT = 40;
			BLACK_REDUCE_STEP = 7;
			break;
		case 8:
			BLACK_LIMIT = 50;
			BLACK_REDUCE_STEP = 8;
			break;
		case 9:
			BLACK_LIMIT = 55;
			BLACK_REDUCE_STEP = 10;
			break;
		case 10:
			BLACK_LIMIT = 65;
			BLACK_REDUCE_STEP = 12;
			break;
		case 11:
			BLACK_LIMIT = 75;
			BLACK_REDUCE_STEP = 18;
			break;
		case 12:
			BLACK_LIMIT = 80;
			BLACK_REDUCE_STEP = 20;
			break;
		case 13:
			BLACK_LIMIT = 100;
			BLACK_REDUCE_STEP = 10;
			break;
		case 14:
			BLACK_LIMIT = 105;
			BLACK_REDUCE_STEP = 8;
			break;
		case 15:
		case 16:
		case 17:
		case 18:
			BLACK_LIMIT = 105;
			BLACK_REDUCE_STEP = 8;
			break;
		default:
			log_file("invalid avg_pixel:" + avg_pixel);
			isAvail = false;
			break;
		}

		return isAvail;
	}

	/**
	 * Runs binarize, then row bands, then column trimming, then the bottom check. Each stage after
	 * binarizing can fail, and any failure makes the method return null; otherwise the result is
	 * the trimmed bitmap.
	 */
	Bitmap denoise(Bitmap map, boolean isDebug) {
		Bitmap bitmap = null;
		boolean flag = true;

		log_file("black_limit: " + BLACK_LIMIT);

		// 二值化
		Bitmap bitmap2 = denoise2(map);
		if (isDebug) {
			saveMyBitmap("step2_" + global_index + "_" + second_index, bitmap2);
		}

		// 确定米米卡号和密码的坐标（raw, top, bottom）
		Bitmap bitmap3 = denoise3(bitmap2);
		if (bitmap3 == null) {
			log_file("invalid png when releaseSound3");
			flag = false;
		} else {
			if (isDebug) {
				saveMyBitmap("step3_" + global_index + "_" + second_index,
						bitmap3);
			}

			Bitmap bitmap4 = denoise4(bitmap3, mimi_num_start_y, mimi_num_end_y,
					MIN_MIMI_NUM_DIGITS_RATIO_X);
			if (bitmap4 == null) {
				log_file("invalid png when releaseSound4 mimi num");
				flag = false;
			} else if (CaptureActivity.getScanType().equals("mmcard")) {
				// The password pass works on the output of the number pass, so both column trims
				// end up in one bitmap.
				bitmap4 = denoise4(bitmap4, mimi_pwd_start_y,
						mimi_pwd_end_y, MIN_MIMI_PWD_DIGITS_RATIO_X);
				if (bitmap4 == null) {
					log_file("invalid png when releaseSound4 mimi pwd");
					flag = false;
				}
			}

			if (flag) {
				if (isDebug) {
					saveMyBitmap("step4_" + global_index + "_" + second_index,
							bitmap4);
				}

				// A result whose bottom 3% of rows is not almost entirely light is dropped, and
				// null is returned.
				if (!isBottomClean(bitmap4)) {
					Log.v("jeden", "isBottomClean === null");
				} else {
					bitmap = bitmap4;
				}
			}
		}
		return bitmap;
	}

	/**
	 * These are the minimum lengths isValidResult requires for the number and the password, and
	 * they are also passed to the two dealers.
	 */
	private static final int MIMI_NUM_LEN = 10;
	private static final int MIMI_PWD_LEN = 15;

	/**
	 * Column gaps no wider than this fraction of the width are bridged inside one run, and the
	 * same distance is kept as padding when trimming.
	 */
	private static final float MAX_WORD_INTERVAL_RATIO = 0.03f;
	/**
	 * This is the fraction of the width a row's black count must reach to seed the number band;
	 * the password band uses the lower 0.1.
	 */
	private static final float MIN_MIMI_NUM_BLACK_DIGITS_RATIO_X = 0.2f;
	private static final float MIN_MIMI_PWD_BLACK_DIGITS_RATIO_X = 0.1f;

	/**
	 * This is the minimum run width, as a fraction of the bitmap width, that denoise4 accepts for
	 * each band.
	 */
	private static final float MIN_MIMI_NUM_DIGITS_RATIO_X = 0.5f;
	private static final float MIN_MIMI_PWD_DIGITS_RATIO_X = 0.22f;

	/**
	 * global_index is incremented and second_index reset after each failed decode. Together they
	 * prefix log lines and debug file names.
	 */
	private int global_index = 0;
	private int second_index = 0;

	/**
	 * These are the inclusive row bounds of each band, set by denoise3. An end of 0 means the band
	 * was not found.
	 */
	private int mimi_num_start_y = 0;
	private int mimi_num_end_y = 0;
	private int mimi_pwd_start_y = 0;
	private int mimi_pwd_end_y = 0;

	private static final int MAX_RECO_TIMES = 1;
	private static final float SAVE_MARGIN_RATIO = 0.03f;

	private ResultsDealer num_dealer = null;
	private ResultsDealer pwd_dealer = null;

	boolean useResultHandler = false;

	private void decode(byte[] data, int width, int height) {

		long start = System.currentTimeMillis();

		// The frame bytes are turned into a bitmap by the camera manager using the given width and
		// height. The crop below then relies on the framing rectangle lying inside that bitmap, or
		// createBitmap throws.
		Bitmap source = CameraManager.get().bulidBitmap(data, width, height);

		Rect rect = CameraManager.get().getFramingRectInPreview();

		Bitmap raw_map = Bitmap.createBitmap(source, rect.left, rect.top,
				rect.width(), rect.height());

		boolean isDebug = false;
		String result = null;
		boolean isSuccess = false;

		if (isDebug)
			saveMyBitmap("raw_" + global_index, raw_map);

		BaseBitmapParser bParser;
		// The second parser is used only when its recognizer has been set; otherwise the first
		// parser is built with the activity.
		if (BitmapParser2.recoginzer == null) {
			QualelioLog.getQualelioLog().logd("DecodeHandle decode use bitmapParser");
			bParser = new BitmapParser(raw_map,activity);
		} else {
			QualelioLog.getQualelioLog().logd("DecodeHandle decode use bitmapParser2");
			bParser = new BitmapParser2(raw_map);
		}
		// Any scan type other than mmcard reads a single line; mmcard reads two lines.
		if(!CaptureActivity.getScanType().equals("mmcard")){
			QualelioLog.getQualelioLog().logd("get one line text");
			 result = bParser.getOneLineText();
			 
			 QualelioLog.getQualelioLog().logd("one line result---"+result);
			 // An empty string is treated as no result and falls through to the failure path
			 // below.
			 if (result.length() > 0) {
					isSuccess = true;
					
					send_success_msg(source, raw_map, result);
				}
		}else{
			QualelioLog.getQualelioLog().logd("get two line text");
			 result = bParser.getTwoLineText();
			 QualelioLog.getQualelioLog().logd("two line result---"+result);
			 if (result.length() > 0) {
					isSuccess = true;
					
					send_success_msg(source, raw_map, result);
				}
		}
		
		
		// On failure the second index restarts at 0 and the global index advances, so the next
		// frame's log lines and files get a new prefix.
		if (!isSuccess) {
			log_file("over 3 times");
			second_index = 0;
			global_index++;
			send_failed_msg();
		}
	}

	/**
	 * The array needs at least one element, or indexing [0] throws. The first entry must be longer
	 * than 5 characters. For mmcard there must also be a second entry, with at least 10 and 15
	 * characters respectively. For example, a 10-digit number with a 15-digit password passes.
	 */
	boolean isValidResult(String[] mimi_result) {
		boolean valid = false;
		String str = mimi_result[0];
		if (str != null && str.length() > 5) {
			if (CaptureActivity.getScanType().equals("mmcard")) {
				if (mimi_result.length < 2)
					return valid;
				str = mimi_result[1];
				if (str != null && str.length() > 0) {
					if (mimi_result[0].length() >= MIMI_NUM_LEN) {
						if (mimi_result[1].length() >= MIMI_PWD_LEN)
							valid = true;
					}
				}
			} else {
				valid = true;
			}
		}
		return valid;
	}

	/**
	 * This field is static and written by denoise1, and it holds the mean grey of the pixels that
	 * denoise1 kept.
	 */
	private static int avg_pixel = 0;

	private Bitmap denoise1(Bitmap bmp) {
		int total_pixels = 0, calc_cnt = 0;

		int height = bmp.getHeight();
		int width = bmp.getWidth();
		int pixels[] = new int[width * height];
		bmp.getPixels(pixels, 0, width, 0, 0, width, height);

		int alpha = 0xFF << 24;
		for (int i = 0; i < height; ++i) {
			for (int j = 0; j < width; ++j) {
				int grey = pixels[width * i + j];

				int red = ((grey & 0x00ff0000) >> 16);
				int green = ((grey & 0x0000ff00) >> 8);
				int blue = ((grey & 0x000000ff));

				int avg = (red + green + blue) / 3;

				// Pixels whose channels spread widely around their mean are treated as colour and
				// painted white. For example, (200,100,100) has a mean of 133 and a spread of
				// 4489+1089+1089 = 6667, which exceeds 500, so it turns white. The pixel
				// (120,110,100) has a spread of 200, so it is kept.
				if ((red - avg) * (red - avg) + (green - avg) * (green - avg)
						+ (blue - avg) * (blue - avg) > 500) {
					red = green = blue = 255;
				} else {
					total_pixels += avg;
					calc_cnt++;
				}

				grey = alpha | (red << 16) | (green << 8) | blue;
				pixels[width * i + j] = grey;
			}
		}

		// If every pixel was painted white as colour, nothing is averaged; null is returned and
		// avg_pixel keeps its previous value.
		if (calc_cnt == 0)
			bmp = null;
		else {
			avg_pixel = total_pixels / calc_cnt;
			bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			bmp.setPixels(pixels, 0, width, 0, 0, width, height);
		}

		return bmp;
	}

	private Bitmap denoise2(Bitmap bmp) {

		int height = bmp.getHeight();
		int width = bmp.getWidth();
		int pixels[] = new int[width * height];
		bmp.getPixels(pixels, 0, width, 0, 0, width, height);

		int alpha = 0xFF << 24;
		for (int i = 0; i < height; ++i) {
			for (int j = 0; j < width; ++j) {
				int grey = pixels[width * i + j];

				int red = ((grey & 0x00ff0000) >> 16);
				int green = ((grey & 0x0000ff00) >> 8);
				int blue = ((grey & 0x000000ff));

				int avg = (red + green + blue) / 3;
				// The output holds only 0xff000000 and 0xffffffff. denoise3 and denoise4
				// test for exact equality with these values.
				if (avg > BLACK_LIMIT) {
					red = green = blue = 255;
				} else {
					red = green = blue = 0;
				}

				grey = alpha | (red << 16) | (green << 8) | blue;
				pixels[width * i + j] = grey;
			}
		}

		bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bmp.setPixels(pixels, 0, width, 0, 0, width, height);

		return bmp;
	}

	private Bitmap denoise3(Bitmap bmp) {

		int height = bmp.getHeight();
		int width = bmp.getWidth();
		int pixels[] = new int[width * height];
		// Counts the exactly black pixels in each row; this works because the input holds only the
		// two values that denoise2 writes.
		int black_cnt[] = new int[height];

		bmp.getPixels(pixels, 0, width, 0, 0, width, height);
		for (int i = 0; i < height; ++i) {
			for (int j = 0; j < width; ++j) {
				if (pixels[width * i + j] == Color.BLACK)
					black_cnt[i]++;
			}
		}

		// No band of an earlier frame counts for this one.
		mimi_num_end_y = mimi_pwd_end_y = 0;
		for (int i = 0; i < height; ++i) {
			// The first row reaching the threshold seeds the band, for example 60 black pixels
			// when the width is 300. The band then grows up and down while the rows have any
			// black. Because the upward loop stops at k > 0, row 0 joins the band only if it is
			// the seed itself.
			if (black_cnt[i] >= width * MIN_MIMI_NUM_BLACK_DIGITS_RATIO_X) {
				mimi_num_start_y = i;
				for (int k = i - 1; k > 0 && black_cnt[k] > 0; --k)
					mimi_num_start_y = k;
				mimi_num_end_y = i;
				for (int k = i + 1; k < height && black_cnt[k] > 0; ++k)
					mimi_num_end_y = k;
				break;
			}
		}

		// A band that ends at row 0 is also treated as not found, because 0 is the sentinel.
		if (mimi_num_end_y == 0)
			bmp = null;
		else {
			if (CaptureActivity.getScanType().equals("mmcard")) {
				// The search starts two rows below the number band. The row just below it has no
				// black unless it is past the bottom edge, since that is where the band stopped
				// growing.
				for (int i = mimi_num_end_y + 2; i < height; ++i) {
					if (black_cnt[i] >= width
							* MIN_MIMI_PWD_BLACK_DIGITS_RATIO_X) {
						mimi_pwd_start_y = i;
						for (int k = i - 1; k > 0 && black_cnt[k] > 0; --k)
							mimi_pwd_start_y = k;
						mimi_pwd_end_y = i;
						for (int k = i + 1; k < height && black_cnt[k] > 0; ++k)
							mimi_pwd_end_y = k;
						break;
					}
				}

				if (mimi_pwd_end_y == 0)
					bmp = null;
				else {
					// top margin
					for (int i = 0; i < mimi_num_start_y; ++i) {
						for (int j = 0; j < width; ++j) {
							pixels[width * i + j] = Color.WHITE;
						}
					}

					// middle line
					for (int i = mimi_num_end_y + 1; i < mimi_pwd_start_y; ++i) {
						for (int j = 0; j < width; ++j) {
							pixels[width * i + j] = Color.WHITE;
						}
					}

					// bottom margin
					for (int i = mimi_pwd_end_y + 1; i < height; ++i) {
						for (int j = 0; j < width; ++j) {
							pixels[width * i + j] = Color.WHITE;
						}
					}
					// 获得新图片
					bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
					bmp.setPixels(pixels, 0, width, 0, 0, width, height);
				}
			} else {
				// top margin
				for (int i = 0; i < mimi_num_start_y; ++i) {
					for (int j = 0; j < width; ++j) {
						pixels[width * i + j] = Color.WHITE;
					}
				}

				// bottom margin
				for (int i = mimi_num_end_y + 1; i < height; ++i) {
					for (int j = 0; j < width; ++j) {
						pixels[width * i + j] = Color.WHITE;
					}
				}

				bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				bmp.setPixels(pixels, 0, width, 0, 0, width, height);
			}
		}

		return bmp;
	}

	/**
	 * Scans the columns within the rows from start_y to end_y and finds the widest run of columns
	 * that contain black, with short white gaps bridged. The run is rejected if it is narrower
	 * than min_ratio of the width. Otherwise the band's columns farther than the gap distance from
	 * the run are whitened.
	 */
	private Bitmap denoise4(Bitmap bmp, int start_y, int end_y,
			float min_ratio) {

		int height = bmp.getHeight();
		int width = bmp.getWidth();
		int pixels[] = new int[width * height];
		int black_flag[] = new int[width];

		// At a width of 100, gaps of up to 3 white columns are bridged. The number band then needs
		// a run of at least 50 columns, and the password band one of at least 22.
		int max_charactor_distance = (int) (MAX_WORD_INTERVAL_RATIO * width);
		int min_digits_distance = (int) (min_ratio * width);

		bmp.getPixels(pixels, 0, width, 0, 0, width, height);

		int max_word_start = -1;
		// Starting values of -1 and -2 give an initial length of -1, so the first run closed
		// always replaces it. Later runs replace it only when strictly longer, so the leftmost of
		// equally long runs is kept.
		int max_word_end = -2;
		int black_start = -1;
		int white_start = -1;

		for (int j = 0; j < width; ++j) {
			boolean has_black = false;

			for (int i = start_y; i <= end_y; ++i) {
				if (pixels[width * i + j] == Color.BLACK) {
					has_black = true;
					black_flag[j] = 1;
					break;
				}
			}

			if (has_black) {// 遍历到黑色像素
				// A run still open at the last column is closed here; otherwise it would never be
				// compared.
				if (j >= width - 1) {
					// 当前j已经是最后一列了，还有黑色，必须要结束；
					if (black_start != -1) {
						// 开始搜索了
						if (j - black_start > max_word_end - max_word_start) {
							max_word_end = j;
							max_word_start = black_start;
						}
					} else {
						// 没有开始搜索，j>max_word, 需要结束搜索
						if (1 > max_word_end - max_word_start) {
							max_word_end = j;
							max_word_start = j;
						}
					}
				}
				white_start = -1;
				if (black_start == -1) {
					if (white_start != -1) {
						log_file("inner error 1");
						return null;
					}
					black_start = j;
				}
			} else {// 遍历到白色像素
				// 需要退出了：
				if (j >= width - 1 && black_start != -1) {
					// 当前j已经是最后一列，必须要结束；
					if (white_start != -1) {
						if (white_start - black_start - 1 > max_word_end
								- max_word_start) {
							max_word_end = white_start - 1;
							max_word_start = black_start;
						}
					} else {
						if (j - black_start - 1 > max_word_end - max_word_start) {
							max_word_end = j - 1;
							max_word_start = black_start;
						}
					}
				}

				if (black_start != -1) {
					if (white_start != -1) {
						// A gap wider than the limit closes the run at the column before the gap.
						// For example, black in columns 10 to 40 and 43 to 70 at a width of 100:
						// the gap at 41 and 42 is bridged, and the white at 75 closes the run as
						// 10 to 70.
						if (j - white_start > max_charactor_distance) {
							if (white_start - black_start - 1 > max_word_end
									- max_word_start) {
								max_word_end = white_start - 1;
								max_word_start = black_start;
							}
							black_start = -1;
							white_start = -1;
						}
					} else
						white_start = j;
				} else {
					if (white_start != -1) {
						log_file("inner error 2");
						return null;
					}
				}
			}
		}

		// If no run was recorded, no column is whitened and no width check is made, and an
		// unchanged copy is returned.
		if (max_word_start > -1) {
			if (max_word_end < width
					&& max_word_end - max_word_start + 1 >= min_digits_distance) {
				// left_margin
				if (max_word_start > max_charactor_distance) {
					for (int i = start_y; i <= end_y; ++i) {
						for (int j = 0; j < max_word_start
								- max_charactor_distance; ++j) {
							pixels[width * i + j] = Color.WHITE;
						}
					}
				}
				// right_margin
				if (width - 1 - max_word_end > max_charactor_distance) {
					for (int i = start_y; i <= end_y; ++i) {
						for (int j = max_word_end + max_charactor_distance + 1; j < width; ++j) {
							pixels[width * i + j] = Color.WHITE;
						}
					}
				}
			} else
				return null;
		}

		bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bmp.setPixels(pixels, 0, width, 0, 0, width, height);

		return bmp;
	}

}
