/*
 * Opens the default camera in onResume and decodes each preview frame with ZXing's QRCodeReader.
 * On the first success it releases the camera, returns the text in the "qrcode" extra with
 * RESULT_OK, and finishes. onPause also releases the camera, so the camera is held only while the
 * activity is in the foreground.
 */
package com.solvovex.rsmc;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

/**
 * 扫描二维码: 显示相机预览, 解码预览帧, 识别到第一个二维码后把内容放在 qrcode 中返回
 */
public class CaptureActivity extends Activity implements Camera.PreviewCallback {
	private SurfaceView previewView;
	private Camera camera;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qrcode);
		previewView = findViewById(R.id.preview_view);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Opened here and released in onPause, so each resume gets a fresh camera.
		camera = Camera.open();
		try {
			camera.setPreviewDisplay(previewView.getHolder());
		} catch (IOException e) {
			e.printStackTrace();
		}
		camera.setPreviewCallback(this);
		camera.startPreview();
	}

	@Override
	protected void onPause() {
		super.onPause();
		releaseCamera();
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// The preview size is read on every frame so the luminance source matches the buffer. The
		// first width*height bytes of an NV21 frame are luminance, which is all the decoder needs.
		Camera.Size size = camera.getParameters().getPreviewSize();
		// The crop covers the whole frame, and false means no horizontal mirroring.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false);
		try {
			Result result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
			// Releasing before finish clears the preview callback, so no later frame can set a
			// second result.
			releaseCamera();
			Intent intent = new Intent();
			intent.putExtra("qrcode", result.getText());
			setResult(RESULT_OK, intent);
			finish();
		} catch (Exception e) {
			// 这一帧中没有二维码, 等下一帧
		}
	}

	private void releaseCamera() {
		if (camera != null) {
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}
}
