/*
 * Stand-in for the outside Android video transcoder library (MediaTranscoder, which re-encodes a
 * video into the format a strategy asks for), of which no registry serves a copy. No transcoding
 * can be done here: the video is passed through unchanged, copied to the output path on a
 * background thread, and the listener hears of it on the main thread as with the library. Only the
 * members the app calls.
 */
package media.transcoder.core;

import android.os.Handler;
import android.os.Looper;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class MediaTranscoder {
    private static final MediaTranscoder INSTANCE = new MediaTranscoder();
    private final Executor executor = Executors.newSingleThreadExecutor();

    public interface Listener {
        void onTranscodeProgress(double progress);

        void onTranscodeCompleted();

        void onTranscodeCanceled();

        void onTranscodeFailed(Exception exception);
    }

    /** The output format the caller asks for; the pass-through keeps the input's. */
    public interface FormatStrategy {
    }

    public static MediaTranscoder getInstance() {
        return INSTANCE;
    }

    /** The input descriptor stays open: its owner closes it. */
    public void transcodeVideo(final FileDescriptor in, final String outPath, FormatStrategy strategy, final Listener listener) {
        final Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    InputStream input = new FileInputStream(in);
                    try (OutputStream output = new FileOutputStream(outPath)) {
                        byte[] buffer = new byte[64 * 1024];
                        for (int n; (n = input.read(buffer)) != -1; ) {
                            output.write(buffer, 0, n);
                        }
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onTranscodeProgress(1.0);
                            listener.onTranscodeCompleted();
                        }
                    });
                } catch (final IOException e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onTranscodeFailed(e);
                        }
                    });
                }
            }
        });
    }
}
