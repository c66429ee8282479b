/*
 * Scans camera preview frames for a QR code and returns its text to the caller. onResume either
 * asks for the camera permission or opens the camera, and the permission reply either opens it or
 * closes the screen. Each frame is decoded in the preview callback, and the first successful
 * decode sets the result and finishes. onPause releases the camera so that the next onResume opens
 * it again.
 */
package com.welteren.module.scan;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.welteren.dingdingkan.Manifest;
import com.welteren.gcd10000.R;

/**
 * Reads a QR code from the camera's preview frames and returns its text (result 200, extra
 * "content").
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	private static final String TAG = CaptureActivity.class.getSimpleName();
	public static final int RESULT_SCANNED = 200;
	private static final int REQUEST_CAMERA = 1;
	private Camera camera;
	private SurfaceHolder holder;
	/**
	 * One reader serves every frame, and onPreviewFrame resets it after each attempt.
	 */
	private final MultiFormatReader reader = new MultiFormatReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_capture);
		holder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
		holder.addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Before Android 6.0 the permission is granted at install time, so only newer versions ask
		// here; returning leaves starting the preview to the permission reply.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[] {Manifest.permission.CAMERA}, REQUEST_CAMERA);
			return;
		}
		startPreview();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// An empty result array counts as a refusal and closes the screen.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			startPreview();
		} else {
			finish();
		}
	}

	private void startPreview() {
		// Keeps a second call from opening the camera again while one is already held.
		if (camera != null) {
			return;
		}
		try {
			camera = Camera.open();
			camera.setPreviewDisplay(holder);
			camera.setPreviewCallback(this);
			camera.startPreview();
		} catch (Exception e) {
			// If open succeeded and a later step threw, camera stays set, so onPause still
			// releases it.
			Log.e(TAG, e.toString(), e);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (camera != null) {
			// Detaching the callback first stops frames from arriving for a released camera.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		Camera.Size size = camera.getParameters().getPreviewSize();
		// Reads only the luminance plane at the start of the frame, at full preview size, with no
		// crop and no mirroring.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0,
				size.width, size.height, false);
		try {
			Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
			setResult(RESULT_SCANNED, new Intent().putExtra("content", result.getText()));
			finish();
		} catch (Exception e) {
			// A frame without a readable code makes the decoder throw, and the next frame simply
			// tries again.
			Log.i(TAG, "no code in this frame");
		} finally {
			reader.reset();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
}
