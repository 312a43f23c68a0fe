package com.prividor.android.voice;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

import app.core.util.StringUtils;
import app.util.TimeFormats;

import org.joda.time.DateTime;

public class VoiceAudioFiles {

  /**
   * The zinc_va_audio_ prefix is what deleteStaleFiles matches on, so both must change together.
   */
  public static File createTempAudioFile() throws IOException {
    return File.createTempFile(
            StringUtils.sanitizeFileName(createFileNamePrefix()),
            ".aac"
    );
  }

  private static String createFileNamePrefix() {
    return "zinc_va_audio_" + TimeFormats.formatFileStamp(System.currentTimeMillis());
  }

  private static FileFilter getStaleFileFilter() {
    // The cutoff is fixed when the filter is created, not per file. Files modified within the last
    // 10 seconds are spared.
    long tenSecondsAgo = DateTime.now().getMillis() - 10000L;
    return new FileFilter() {
      @Override public boolean accept(File file) {
        return file.getName().matches("^zinc_va_audio_.*") &&
            file.lastModified() < tenSecondsAgo;
      }
    };
  }

  /**
   * Runs on a background AsyncTask and returns immediately.
   */
  public static void deleteStaleFiles(Context context) {
    new CacheCleanupTask().execute(context);
  }

  private static class CacheCleanupTask extends AsyncTask<Context, Void, Void> {
    @Override protected Void doInBackground(Context... contexts) {
      File cacheDir = contexts[0].getCacheDir();
      File[] filesToDelete = cacheDir.listFiles(getStaleFileFilter());

      for (File file : filesToDelete) {
        try {
          // The boolean result of delete is ignored, so files that fail to delete are skipped
          // silently.
          file.delete();
        } catch (SecurityException e) {
          // Files that cannot be deleted are skipped.
        }
      }

      return null;
    }
  }
}
