/*
 * Shows a camera's preview on this SurfaceView. It registers itself as its holder's callback, so
 * the preview starts, turned 90 degrees, once the surface exists. It is stopped and started again
 * on each change of size or format. Both callbacks do nothing while mCamera is null.
 */
package com.pellaria.chrysler.camera;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

/**
 * Shows the camera's preview, turned for the portrait screen. The owner releases the camera and
 * then sets mCamera to null.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

	public Camera mCamera;

	public CameraPreview(Context context, Camera camera, View cameraView) {
		super(context);
		mCamera = camera;
		getHolder().addCallback(this);
	}

	public void startCameraPreview() {
		try {
			mCamera.setDisplayOrientation(90);
			mCamera.setPreviewDisplay(getHolder());
			mCamera.startPreview();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (mCamera != null) {
			startCameraPreview();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (mCamera != null) {
			mCamera.stopPreview();
			startCameraPreview();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
}
