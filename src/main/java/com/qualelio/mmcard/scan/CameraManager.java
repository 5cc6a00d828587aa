package com.qualelio.mmcard.scan;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * The camera of the scanner: opens it on a preview surface, hands single preview frames to a
 * handler on request, and turns a frame into a bitmap for DecodeHandler.
 */
public final class CameraManager {
	private static final CameraManager cameraManager = new CameraManager();

	Camera camera;

	private int previewWidth;

	private int previewHeight;

	Handler previewHandler;

	private int previewMessage;

	/**
	 * Sends the next frame, once, as message previewMessage to previewHandler: obj the NV21 data,
	 * arg1 the width and arg2 the height.
	 */
	private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			if (previewHandler != null) {
				previewHandler.obtainMessage(previewMessage, previewWidth, previewHeight, data)
						.sendToTarget();
				previewHandler = null;
			}
		}
	};

	public static CameraManager get() {
		return cameraManager;
	}

	void openDriver(SurfaceHolder holder) throws IOException {
		if (camera == null) {
			camera = Camera.open();
			if (camera == null) {
				throw new IOException("no back-facing camera");
			}
			camera.setPreviewDisplay(holder);
			Camera.Size size = camera.getParameters().getPreviewSize();
			previewWidth = size.width;
			previewHeight = size.height;
			camera.startPreview();
		}
	}

	void closeDriver() {
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
			previewHandler = null;
		}
	}

	void requestPreviewFrame(Handler handler, int message) {
		if (camera != null) {
			previewHandler = handler;
			previewMessage = message;
			camera.setOneShotPreviewCallback(previewCallback);
		}
	}

	/** The luminance (Y) plane of an NV21 frame as an opaque grey bitmap of width x height. */
	public Bitmap bulidBitmap(byte[] data, int width, int height) {
		int[] argb = new int[width * height];
		for (int i = 0; i < argb.length; i++) {
			int y = data[i] & 0xff;
			argb[i] = 0xff000000 | (y << 16) | (y << 8) | y;
		}
		return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
	}

	/**
	 * Where the card's lines are read, in preview coordinates: the middle three quarters of the
	 * frame's width and half of its height.
	 */
	public Rect getFramingRectInPreview() {
		int width = previewWidth * 3 / 4;
		int height = previewHeight / 2;
		int left = (previewWidth - width) / 2;
		int top = (previewHeight - height) / 2;
		return new Rect(left, top, left + width, top + height);
	}
}
