package com.qualelio.mmcard.parse;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A row-major copy of a bitmap's pixels; the pixel at (x, y) is at y * width + x. BitmapParser2's
 * steps all read and mark this one array.
 */
public class BitMapInfo {
	/**
	 * Black limits by mean grey, one per ten levels from 50 to 189, as BitmapParser's
	 * getAvailStartPixelAndStep sets them.
	 */
	private static final int[] BLACK_LIMITS = {25, 30, 40, 50, 55, 65, 75, 80, 100, 105, 105, 105, 105, 105};

	public int width;

	public int height;

	public int[] pixels;

	public BitMapInfo(Bitmap bmp) {
		width = bmp.getWidth();
		height = bmp.getHeight();
		pixels = new int[width * height];
		bmp.getPixels(pixels, 0, width, 0, 0, width, height);
	}

	/**
	 * Binarises the pixels in place as BitmapParser.denoise does. Strongly coloured pixels
	 * turn white and stay out of the mean grey; the mean picks the black limit, and a mean outside
	 * 50..189 returns false. Pixels whose channel mean is at or below the limit become Color.BLACK,
	 * the rest Color.WHITE; then specks are removed and small holes filled.
	 */
	public boolean denoise() {
		int total = 0;
		int count = 0;
		for (int i = 0; i < pixels.length; i++) {
			int red = Color.red(pixels[i]), green = Color.green(pixels[i]), blue = Color.blue(pixels[i]);
			int avg = (red + green + blue) / 3;
			if ((red - avg) * (red - avg) + (green - avg) * (green - avg) + (blue - avg) * (blue - avg) > 500) {
				pixels[i] = Color.WHITE;
			} else {
				total += avg;
				count++;
			}
		}
		if (count == 0 || total / count < 50 || total / count > 189) {
			BitmapParser2.logd("invalid avg_pixel, " + count + " grey pixels");
			return false;
		}
		int limit = BLACK_LIMITS[total / count / 10 - 5];
		for (int i = 0; i < pixels.length; i++) {
			int avg = (Color.red(pixels[i]) + Color.green(pixels[i]) + Color.blue(pixels[i])) / 3;
			pixels[i] = avg > limit ? Color.WHITE : Color.BLACK;
		}
		// Same two 3x3 passes as BitmapParser.denoise7: a black pixel needs 4 blacks in its
		// window (itself included) to stay, then a white one with 4 blacks around turns black.
		int[] cleaned = new int[pixels.length];
		for (int i = 0; i < pixels.length; i++) {
			cleaned[i] = pixels[i] == Color.BLACK && blacks(pixels, i) >= 4 ? Color.BLACK : Color.WHITE;
		}
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] = cleaned[i] == Color.BLACK || blacks(cleaned, i) >= 4 ? Color.BLACK : Color.WHITE;
		}
		return true;
	}

	/** Black pixels in the 3x3 window around index i, clipped at the edges. */
	private int blacks(int[] src, int i) {
		int x = i % width, y = i / width, count = 0;
		for (int m = Math.max(0, y - 1); m <= Math.min(height - 1, y + 1); m++) {
			for (int n = Math.max(0, x - 1); n <= Math.min(width - 1, x + 1); n++) {
				if (src[m * width + n] == Color.BLACK) {
					count++;
				}
			}
		}
		return count;
	}

	/** Debug dump of the whole image; written only while BitmapParser2.showLog is on. */
	public void saveBitmap(String name) {
		save(name, new PixelArea(0, width - 1, 0, height - 1));
	}

	/** Debug dump of one area; written only while BitmapParser2.showLog is on. */
	public void saveAreaBitmap(String name, PixelArea area) {
		save(name, area);
	}

	private void save(String name, PixelArea area) {
		if (!BitmapParser2.showLog) {
			return;
		}
		int w = area.x_end - area.x_start + 1;
		int h = area.y_end - area.y_start + 1;
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bmp.setPixels(pixels, area.y_start * width + area.x_start, width, 0, 0, w, h);
		// The folder of BitmapParser2.saveFile.
		File dir = new File("/storage/sdcard0/scanimage/");
		dir.mkdirs();
		try {
			FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"));
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (IOException e) {
			BitmapParser2.logd("saveBitmap " + name + " failed: " + e);
		}
	}
}
