/*
 * Stand-in for Twilio Video's CameraCapturer (com.twilio:video-android). There is no camera here: a
 * picture is a plain grey 640x480 JPEG frame, handed to the listener on the calling thread's
 * looper as the SDK does. Only the members the app calls.
 */
package com.twilio.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;

public class CameraCapturer implements VideoCapturer {

	public enum CameraSource { FRONT_CAMERA, BACK_CAMERA }

	public interface PictureListener {
		void onShutter();
		void onPictureTaken(byte[] pictureData);
	}

	private CameraSource cameraSource;

	public CameraCapturer(Context context, CameraSource cameraSource) {
		this.cameraSource = cameraSource;
	}

	public synchronized CameraSource getCameraSource() {
		return cameraSource;
	}

	public synchronized void switchCamera() {
		cameraSource = cameraSource == CameraSource.FRONT_CAMERA ? CameraSource.BACK_CAMERA : CameraSource.FRONT_CAMERA;
	}

	public boolean takePicture(final PictureListener listener) {
		Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
		new Handler(looper).post(new Runnable() {
			@Override
			public void run() {
				listener.onShutter();
				Bitmap frame = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
				frame.eraseColor(Color.GRAY);
				ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
				frame.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
				frame.recycle();
				listener.onPictureTaken(jpeg.toByteArray());
			}
		});
		return true;
	}
}
