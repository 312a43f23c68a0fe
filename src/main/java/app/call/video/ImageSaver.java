/*
 * Encodes a bitmap as a JPEG at quality 100, writes it to a new temp file from the photo manager,
 * and posts a SnapshotSavedEvent on the event bus with the file's Uri and the given timestamp. Any
 * exception is printed and swallowed, and in that case no event is posted.
 */
package app.call.video;

import android.graphics.Bitmap;
import android.net.Uri;

import app.core.AccountManager;
import app.media.uri.SnapshotSavedEvent;

import com.prividor.android.photos.ImageService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageSaver {

	public static void saveBitmap(final Bitmap bitmap, final long timestamp) {

		FileOutputStream outputStream = null;
		try {
			ImageService photoManager = AccountManager.getInstance().getPhotoManager();
			File photoFile = photoManager.createTempImageFile(photoManager.generateFileName(), "image/jpeg");
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// The whole JPEG is built in memory first and then written to the file in one call.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);

			outputStream = new FileOutputStream(photoFile);
			outputStream.write(bytes.toByteArray());

			AccountManager.getInstance().getEventBus().post(new SnapshotSavedEvent(Uri.fromFile(photoFile), timestamp));
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (outputStream != null) {
				try {
					outputStream.flush();
					outputStream.close();
				}
				catch (IOException e) {
				}
			}
		}
	}
}
