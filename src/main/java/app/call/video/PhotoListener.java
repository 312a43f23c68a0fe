/*
 * Handles a captured camera picture. It decodes the bytes, flips the image horizontally unless it
 * is marked as already mirrored, and passes the result to ImageSaver with the time given at
 * construction. If the bytes cannot be decoded, a short toast is shown instead.
 */
package app.call.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;

import app.core.AccountManager;
import app.util.Toaster;

import com.prividor.android.R;
import com.twilio.video.CameraCapturer;

public class PhotoListener implements CameraCapturer.PictureListener {

	private String tag = PhotoListener.class.getSimpleName();
	/**
	 * Passed unchanged as the timestamp of the saved snapshot event.
	 */
	private long requestTime = 0;
	private boolean mirrored;

	public PhotoListener(long currentTime) {
		this.requestTime = currentTime;
	}

	public void setMirrored(boolean mirrored) {
		this.mirrored = mirrored;
	}

	@Override
	public void onShutter() {

	}

	@Override
	public void onPictureTaken(byte[] buffer) {
		Bitmap bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);

		if(bitmap != null){
			Log.d(tag, "Bitmap created");

			// flip the bitmap horizontally unless it is already mirrored
			if(!mirrored) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inScaled = false;

				bitmap.setDensity(options.inDensity);
				Matrix matrix = new Matrix();
				// Scaling x by -1 mirrors the image left to right, and createBitmap applies the
				// matrix to the whole source at the same width and height.
				matrix.preScale(-1.0f, 1.0f);
				Bitmap flippedBmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

				ImageSaver.saveBitmap(flippedBmp, requestTime);
				// Recycling right after the call is possible because saveBitmap finishes
				// compressing and writing before it returns on this thread.
				flippedBmp.recycle();
			} else {
				ImageSaver.saveBitmap(bitmap, requestTime);
			}
			// The decoded original is recycled on both paths, including after the flipped copy has
			// been saved.
			bitmap.recycle();

		} else {
			Context ctx= AccountManager.getInstance().getContext();
			if(ctx != null)
				Toaster.showShortToast(AccountManager.getInstance().getContext(), ctx.getResources().getString(R.string.bulletin_expire_failure));
			Log.d(tag, "unable to create bitmap");

		}

	}

}
