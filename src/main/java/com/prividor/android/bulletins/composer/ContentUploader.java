package com.prividor.android.bulletins.composer;

import android.graphics.Point;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.prividor.android.api.Content;
import com.prividor.android.api.ContentResponseEnvelope;
import com.prividor.android.api.PrividorClient;
import com.prividor.android.api.HttpRequestBuilder;
import com.prividor.android.api.TranscodeStatusEnvelope;
import com.prividor.android.exceptions.ApiException;
import com.prividor.android.exceptions.PrividorException;
import com.prividor.android.photos.ImageService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.Callable;

import app.core.AccountManager;
import app.core.AppLogger;
import app.util.FileCache;
import app.util.MediaUriResolver;

import rx.Single;
import rx.exceptions.Exceptions;

/**
 * Uploads bulletin content to the server and returns its MD5 hash, and checks
 * the transcode status of uploaded content.
 */
public class ContentUploader {
  public static final String TAG = "com.prividor.android.bulletins.composer.d";
  private PrividorClient apiClient;

  /**
   * The client is captured once here and used for transcode status. uploadContent fetches the
   * client again on each call.
   */
  public ContentUploader() {
    this.apiClient = AccountManager.getInstance().getApiClient();
  }

  /**
   * Emits the MD5 string the server reports for the uploaded content. Request and API failures go
   * to onError.
   */
  private Single<String> uploadMd5(final Uri uri) {
    return Single.fromCallable(new Callable<String>() {
      @Override
      public String call() {
        try {
          ContentResponseEnvelope response = uploadContent(uri);
          if(!response.isSuccessful()) {
            throw new ApiException(response);
          }
          return response.getContentMd5();
        } catch(IOException | PrividorException e) {
          throw Exceptions.propagate(e);
        }
      }
    });
  }

  private ContentResponseEnvelope uploadContent(Uri uri) throws FileNotFoundException,
      PrividorException
  {
    ImageService.ImageSource source = AccountManager.getInstance().getPhotoManager()
        .describeUri(uri);

    String url = source.uri.toString();
    String mimeType = source.mimeType;

    // MIME types starting with "image" go through uploadImage, which may resize. All others are
    // uploaded as they are.
    if(mimeType.startsWith("image")) {
      return uploadImage(url, mimeType);
    }

    return uploadContent(uri, mimeType);
  }

  /**
   * For md5 "abc" this gives "/content/abc-hls/status".
   */
  private String transcodeStatusPath(String md5) {
    StringBuilder path = new StringBuilder("/content/");
    path.append(md5);
    path.append("-hls/status");
    return path.toString();
  }

  public Single<String> uploadFile(Uri uri) {
    return uploadMd5(uri);
  }

  /**
   * The request is built now but sent only when the returned Single is subscribed.
   */
  public Single<String> transcodeStatus(String md5) {
    HttpRequestBuilder req = apiClient.getBasicRequestBuilder()
        .method("GET")
        .url(transcodeStatusPath(md5));

    return fetchTranscodeStatus(req);
  }

  private Single<String> fetchTranscodeStatus(final HttpRequestBuilder request) {
    return Single.fromCallable(new Callable<String>() {
      @Override
      public String call() {
        try {
          TranscodeStatusEnvelope response = request.send(TranscodeStatusEnvelope.class);
          if(!response.isSuccessful()) {
            throw new ApiException(response);
          } else {
            return response.getStatus();
          }
        } catch(IOException | ApiException e) {
          throw Exceptions.propagate(e);
        }
      }
    });
  }

  /**
   * Uploads an image from the local file system to the backend. If the image is a GIF or its
   * longer side is below 2160 pixels it uploads the original picture. Otherwise it creates a
   * temporary scaled copy for upload.
   *
   *
   * @param path              The local file system path to the image to upload.
   * @param mimeType          The MIME type of the image.
   * @return      The response from the backend. An IO failure is logged and rethrown unchecked.
   */
  private ContentResponseEnvelope uploadImage(final String path, String mimeType)
      throws FileNotFoundException, PrividorException
  {
    File tempFile = null;
    try {
      ImageService photoManager = AccountManager.getInstance().getPhotoManager();

      // Just get the width and height so we can see how big the image is.
      Point size = photoManager.readImageSize(path);
      // A 4000x3000 image gives 4000, which is at least 2160, so it is resized.
      int dimension = Math.max(size.x, size.y);

      // Resize image if it's too big, but skip for GIFs.
      Uri imageUri;
      // GIFs are always sent unchanged. Otherwise a longer side of up to 2159 pixels keeps the
      // original.
      if(mimeType.equalsIgnoreCase("image/gif") || dimension < 2160) {
        // Image is small enough, send the original.
        imageUri = Uri.parse(path);
      } else {
        // Resize image before uploading.
        String ext = MimeTypeMap.getFileExtensionFromUrl(path);
        FileCache fileCache = FileCache.getInstance();
        tempFile = fileCache.createTempFile(ext);

        // Resize the image to fit within 1080p.
        imageUri = photoManager.resizeImageToFit(path, size, tempFile, 1080);

        // The resized copy is labeled image/jpeg whatever the source type was.
        mimeType = "image/jpeg";
      }

      // Creates image and uploads it.
      return uploadContent(imageUri, mimeType);
    }
    catch (IOException e) {
      AppLogger.logError(TAG, "IO failure while uploading image content.", e);
      throw Exceptions.propagate(e);
    }
    finally {
      // The finally block runs after uploadContent has returned, so the temp file is removed only
      // once the upload is done. A failed delete is logged, not thrown.
      if (tempFile != null && !tempFile.delete()) {
        AppLogger.logInfo(TAG, "Unable to delete temporary file used for image upload.");
      }
    }
  }

  public static ContentResponseEnvelope uploadContent(
      Uri uri,
      String mimeType) throws FileNotFoundException, ApiException
  {
    // If hashing fails, the error is logged, md5 stays null, and the upload still goes ahead with
    // a null hash.
    byte[] md5 = null;
    try {
      FileCache fileCache = FileCache.getInstance();
      md5 = fileCache.computeMd5(
          MediaUriResolver.getInstance().openInputStream(uri));
    } catch (IOException e) {
      AppLogger.logError(TAG, "Failed to compute MD5 hash of the image file..", e);
    }

    // Opens a second stream for the upload body, separate from the one given to computeMd5. The
    // video flag comes from the MIME prefix.
    Content c = Content.buildContent(
        MediaUriResolver.getInstance().openInputStream(uri),
        md5,
        mimeType,
        mimeType.startsWith("video"));

    return AccountManager.getInstance().getApiClient().sendContent(c);
  }
}
