package com.qualelio.mmcard.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.qualelio.android.tool.QualelioTools;
import com.qualelio.example.Host;
import com.qualelio.mmcard.parse.BitMapInfo;
import com.qualelio.mmcard.parse.BitmapParser2;
import com.qualelio.mmcard.parse.NumScanResult;
import com.qualelio.mmcard.parse.Recognizer;
import com.qualelio.mmcard.parse.TextPixelArea;
import com.qualelio.mmcard.parse.WordPixelArea;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {
	// Between them every digit, 1 narrow, 0 and 8 the closest pair by the trainer's features.
	private static final String NUMBER = "3141592653";
	private static final String PASSWORD = "271828182845904";

	private Application app;
	private String root;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		root = ScanTool.getRootFilePathHeader(app);
		BitmapParser2.recoginzer = null;
	}

	@Test
	public void scansNumberPasswordAndOneLineWithAndWithoutDictionary() throws Exception {
		assertEquals(NUMBER + "\n" + PASSWORD, scan("mmcard", CardFrame.nv21(NUMBER, PASSWORD)));
		assertEquals(NUMBER, scan("card", CardFrame.nv21(NUMBER)));
		// A speck above the line, reaching one column past the last digit, is cut away with its
		// rows but leaves that column in the text: the last digit is still read once.
		byte[] frame = CardFrame.nv21(NUMBER);
		fill(frame, 375, 170, 2, 2);
		assertEquals(NUMBER, scan("card", frame));
		assertNull(BitmapParser2.recoginzer);

		// What LoginQualelio.init copies; the scanner then reads with BitmapParser2.
		copyDictionary();
		assertEquals(NUMBER + "\n" + PASSWORD, scan(null, CardFrame.nv21(NUMBER, PASSWORD)));
		assertNotNull(BitmapParser2.recoginzer);
	}

	@Test
	public void marksThatLeaveNoDigitAreNotRead() throws Exception {
		// Thin bars as tall as a line hold up the text rows; between them, marks of two strokes
		// pass as digits until their rows are trimmed to one stroke, which is then too wide.
		byte[] frame = CardFrame.nv21();
		for (int x = 120; x < 285; x += 33) {
			fill(frame, x, 180, 3, 100);
			fill(frame, x + 8, 200, 20, 15);
			fill(frame, x + 8, 223, 20, 15);
		}
		fill(frame, 285, 180, 3, 100);
		assertNull(scan("card", frame));
		copyDictionary();
		assertNull(scan("card", frame));
	}

	@Test
	public void framesAreDecodedOneAtATimeUntilRead() throws Exception {
		ActivityController<CaptureActivity> controller = start("mmcard");
		CaptureActivity activity = controller.get();
		assertNotNull(CameraManager.get().previewHandler);

		// A card without digits: logged, not answered, and the next frame asked for; a frame
		// that comes before that is not decoded.
		shadowOf(CameraManager.get().camera).invokePreviewCallback(CardFrame.nv21());
		shadowOf(CameraManager.get().camera).invokePreviewCallback(CardFrame.nv21(NUMBER, PASSWORD));
		waitFor(() -> CameraManager.get().previewHandler != null);
		assertFalse(activity.isFinishing());
		String log = new String(Files.readAllBytes(new File(root, "tesseract_log.txt").toPath()), "UTF-8");
		assertEquals(1, log.split("over 3 times").length - 1);

		shadowOf(CameraManager.get().camera).invokePreviewCallback(CardFrame.nv21(NUMBER, PASSWORD));
		waitFor(activity::isFinishing);
		assertEquals(NUMBER + "\n" + PASSWORD, shadowOf(activity).getResultIntent().getStringExtra("result"));

		// Leaving closes the camera and ends the decode thread (170008).
		Thread decodeThread = activity.decodeHandler.getLooper().getThread();
		controller.pause().stop().destroy();
		assertNull(CameraManager.get().camera);
		decodeThread.join(30000);
		assertFalse(decodeThread.isAlive());

		// The close button cancels.
		controller = start("mmcard");
		Host.view(controller.get(), "qualelio_iap_scan_close_btn").performClick();
		assertTrue(controller.get().isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(controller.get()).getResultCode());
		controller.pause().stop().destroy();
	}

	@Test
	public void aFrameIsAnsweredWhenItsLogCannotBeWritten() throws Exception {
		assertTrue(new File(root, "tesseract_log.txt").mkdir());
		// The failed frame is still answered, so the next one is asked for.
		assertNull(scan("mmcard", CardFrame.nv21()));
	}

	@Test
	public void denoiseNeedsWideBandsOfItsOwnFrame() throws Exception {
		ActivityController<CaptureActivity> controller = start("mmcard");
		DecodeHandler decoder = controller.get().decodeHandler;
		assertNotNull(decoder.denoise(framed(CardFrame.nv21(NUMBER, PASSWORD)), false));
		// Five digits span less than half the frame.
		assertNull(decoder.denoise(framed(CardFrame.nv21("77777", PASSWORD)), false));
		// No band, whatever the frame before held.
		assertNull(decoder.denoise(framed(CardFrame.nv21()), false));
		controller.pause().stop().destroy();
	}

	@Test
	public void aWordOpenAtTheLastColumnOfTheTextIsTakenOnce() {
		// The text area ends one white column right of the ink.
		int[] pixels = greys(255);
		block(pixels, 2, 2, 6, Color.BLACK);
		List<WordPixelArea> words = new ArrayList<WordPixelArea>();
		new TextPixelArea(0, 8, 0, 19).get_words_from_text(info(pixels), words);
		assertEquals(1, words.size());
		assertEquals(7, words.get(0).x_end);
	}

	@Test
	public void denoiseBinarisesByMeanGrey() {
		// Mean grey 150 sets the black limit 105; a dark but coloured block turns white; a lone
		// dark pixel goes and a one-pixel hole in ink is filled.
		int[] pixels = greys(150);
		block(pixels, 2, 2, 2, grey(105));
		block(pixels, 6, 2, 2, grey(106));
		block(pixels, 10, 2, 2, Color.rgb(90, 0, 0));
		block(pixels, 14, 14, 1, grey(0));
		block(pixels, 2, 10, 3, grey(0));
		block(pixels, 3, 11, 1, grey(150));
		BitMapInfo info = info(pixels);
		assertTrue(info.denoise());
		assertEquals(Color.BLACK, info.pixels[2 * 20 + 2]);
		assertEquals(Color.WHITE, info.pixels[2 * 20 + 6]);
		assertEquals(Color.WHITE, info.pixels[2 * 20 + 10]);
		assertEquals(Color.WHITE, info.pixels[14 * 20 + 14]);
		assertEquals(Color.BLACK, info.pixels[11 * 20 + 3]);
		for (int p : info.pixels) {
			assertTrue(p == Color.BLACK || p == Color.WHITE);
		}

		// Mean grey 85 sets 50.
		pixels = greys(85);
		block(pixels, 2, 2, 2, grey(50));
		block(pixels, 6, 2, 2, grey(51));
		info = info(pixels);
		assertTrue(info.denoise());
		assertEquals(Color.BLACK, info.pixels[2 * 20 + 2]);
		assertEquals(Color.WHITE, info.pixels[2 * 20 + 6]);

		// Too dark, too light, or nothing grey: not read.
		assertFalse(info(greys(49)).denoise());
		assertFalse(info(greys(190)).denoise());
		pixels = greys(150);
		block(pixels, 0, 0, 20, Color.RED);
		assertFalse(info(pixels).denoise());
	}

	@Test
	public void recognizerTakesNearestDigitAndItsMargin() throws Exception {
		copyDictionary();
		String format = root + "/tessdata/dictionary.format";
		Recognizer recognizer = new Recognizer();
		assertTrue(recognizer.init(root + "/tessdata/dictionary.model", format));
		// Each digit of the card's font reads as itself, clear of the next digit by more than
		// BitmapParser2's 0.115; 0 and 8 are the closest, 0.283 apart.
		double least = Double.MAX_VALUE;
		for (int d = 0; d <= 9; d++) {
			NumScanResult result = new NumScanResult();
			assertTrue(recognizer.recognize(CardFrame.crop(d), CardFrame.glyph(d)[0].length(), 32, result));
			assertEquals(String.valueOf(d), result.value);
			least = Math.min(least, result.confidence);
		}
		assertEquals(0.283, least, 0.001);

		// Two digits with the same features: a tie, confidence 0.
		String tie = write("tie.model", "0 1 1 1 1 1 1 1 1\n8 1 1 1 1 1 1 1 1\n7 1 0.25 1 1 0.6 0.75 0.4 0.5\n");
		assertTrue(recognizer.init(tie, format));
		NumScanResult result = new NumScanResult();
		assertTrue(recognizer.recognize(CardFrame.crop(8), CardFrame.glyph(8)[0].length(), 32, result));
		assertEquals(0, result.confidence, 0);

		// Unreadable dictionaries: nothing is recognised.
		assertFalse(recognizer.init(root + "/none.model", format));
		assertFalse(recognizer.recognize(CardFrame.crop(8), CardFrame.glyph(8)[0].length(), 32, result));
		assertFalse(recognizer.init(tie, write("grid.format", "grid 9")));
		assertFalse(recognizer.init(tie, write("count.format", "shadow 9")));
		assertFalse(recognizer.init(write("short.model", "0 1 1 1\n"), format));
		assertFalse(recognizer.init(write("one.model", "0 1 1 1 1 1 1 1 1\n"), format));
	}

	private void copyDictionary() {
		QualelioTools.CopyAssetsFile(app, "dictionary.model", root + "/tessdata/");
		QualelioTools.CopyAssetsFile(app, "dictionary.format", root + "/tessdata/");
	}

	private ActivityController<CaptureActivity> start(String scanType) {
		Intent intent = new Intent(app, CaptureActivity.class);
		if (scanType != null) {
			intent.putExtra("scan_type", scanType);
		}
		ActivityController<CaptureActivity> controller = Robolectric.buildActivity(CaptureActivity.class, intent).setup();
		// The window system creates the preview surface.
		SurfaceView preview = Host.view(controller.get(), "qualelio_iap_mmcard_preview_view");
		ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(preview)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
			callback.surfaceCreated(holder);
		}
		return controller;
	}

	/**
	 * Starts the scanner, shows it one frame, and returns what it answered, null when it asked for
	 * the next frame instead.
	 */
	private String scan(String scanType, byte[] frame) throws Exception {
		ActivityController<CaptureActivity> controller = start(scanType);
		CaptureActivity activity = controller.get();
		shadowOf(CameraManager.get().camera).invokePreviewCallback(frame);
		waitFor(() -> activity.isFinishing() || CameraManager.get().previewHandler != null);
		controller.pause().stop().destroy();
		if (!activity.isFinishing()) {
			return null;
		}
		assertEquals("read", Activity.RESULT_OK, shadowOf(activity).getResultCode());
		return shadowOf(activity).getResultIntent().getStringExtra("result");
	}

	/** The part of a frame that DecodeHandler.decode reads. */
	private static Bitmap framed(byte[] frame) {
		Rect rect = CameraManager.get().getFramingRectInPreview();
		return Bitmap.createBitmap(CameraManager.get().bulidBitmap(frame, CardFrame.WIDTH, CardFrame.HEIGHT),
				rect.left, rect.top, rect.width(), rect.height());
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** A 20 x 20 image of one grey level. */
	private static int[] greys(int grey) {
		int[] pixels = new int[400];
		Arrays.fill(pixels, grey(grey));
		return pixels;
	}

	/** Paints a black w x h rectangle at (x, y) into a frame's luminance. */
	private static void fill(byte[] frame, int x, int y, int w, int h) {
		for (int i = 0; i < w * h; i++) {
			frame[(y + i / w) * CardFrame.WIDTH + x + i % w] = 0;
		}
	}

	private static int grey(int grey) {
		return Color.rgb(grey, grey, grey);
	}

	private static void block(int[] pixels, int x, int y, int size, int color) {
		for (int i = 0; i < size * size; i++) {
			pixels[(y + i / size) * 20 + x + i % size] = color;
		}
	}

	private static BitMapInfo info(int[] pixels) {
		return new BitMapInfo(Bitmap.createBitmap(pixels, 20, 20, Bitmap.Config.ARGB_8888));
	}

	private String write(String name, String content) throws IOException {
		File file = new File(root, name);
		FileWriter writer = new FileWriter(file);
		writer.write(content);
		writer.close();
		return file.getPath();
	}
}
