package com.qualelio.mmcard.scan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.qualelio.android.stat.QualelioLog;
import com.qualelio.mmcard.parse.BitmapParser2;
import com.qualelio.pwdlogin.common.Util;

import java.io.File;
import java.util.concurrent.CountDownLatch;

/**
 * Reads a card through the camera. Start it for a result with the extra "scan_type": "mmcard"
 * (the default) reads two lines, number and password; any other type reads one line. The text
 * read comes back as the extra "result", lines joined by "\n"; the close button cancels.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback {
	private static String scanType = "mmcard";

	private Handler handler;

	private Thread decodeThread;

	DecodeHandler decodeHandler;

	private boolean hasSurface;

	public static String getScanType() {
		return scanType;
	}

	/** Receives DecodeHandler's answers on the main thread. */
	public Handler getHandler() {
		return handler;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String type = getIntent().getStringExtra("scan_type");
		scanType = type == null ? "mmcard" : type;
		setContentView(Util.getResId(this, "qualelio_iap_mmcard_scan_main", "layout"));
		findViewById(Util.getResId(this, "qualelio_iap_scan_close_btn", "id")).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						setResult(RESULT_CANCELED);
						finish();
					}
				});

		// The digits are read by BitmapParser2 once the dictionary that LoginQualelio.init copies is
		// there, else by BitmapParser.
		String tessdata = ScanTool.getRootFilePathHeader(this) + "/tessdata/";
		if (new File(tessdata + "dictionary.model").exists() && new File(tessdata + "dictionary.format").exists()
				&& !BitmapParser2.Init(tessdata + "dictionary.model", tessdata + "dictionary.format")) {
			BitmapParser2.recoginzer = null;
		}

		handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message message) {
				switch (message.what) {
				case 170003: // read
					setResult(RESULT_OK, new Intent().putExtra("result", (String) message.obj));
					finish();
					break;
				case 170004: // try again
				case 170005: // nothing read from this frame
					CameraManager.get().requestPreviewFrame(decodeHandler, 170007);
					break;
				default:
					break;
				}
			}
		};

		// DecodeHandler binds to the looper of the thread that builds it.
		final CountDownLatch ready = new CountDownLatch(1);
		decodeThread = new Thread("decode") {
			@Override
			public void run() {
				Looper.prepare();
				decodeHandler = new DecodeHandler(CaptureActivity.this);
				ready.countDown();
				Looper.loop();
			}
		};
		decodeThread.start();
		try {
			ready.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		SurfaceHolder holder = previewHolder();
		if (hasSurface) {
			initCamera(holder);
		} else {
			holder.addCallback(this);
		}
	}

	@Override
	protected void onPause() {
		CameraManager.get().closeDriver();
		if (!hasSurface) {
			previewHolder().removeCallback(this);
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		Message.obtain(decodeHandler, 170008).sendToTarget();
		try {
			decodeThread.join(500);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		super.onDestroy();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	private SurfaceHolder previewHolder() {
		return ((SurfaceView) findViewById(Util.getResId(this, "qualelio_iap_mmcard_preview_view", "id"))).getHolder();
	}

	private void initCamera(SurfaceHolder holder) {
		try {
			CameraManager.get().openDriver(holder);
		} catch (Exception e) {
			// IOException from the preview surface, RuntimeException when the camera is busy
			QualelioLog.getQualelioLog().loge("CaptureActivity camera failed: " + e);
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		CameraManager.get().requestPreviewFrame(decodeHandler, 170007);
	}
}
