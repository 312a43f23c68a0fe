/*
 * Creates threads that drop themselves to Android's background priority before running the given
 * runnable.
 */
package app.util;

import java.util.concurrent.ThreadFactory;

public class PriorityThreadFactory implements ThreadFactory {

    private static class PriorityThread extends Thread {

        public PriorityThread(Runnable runnable) {
            super(runnable);
        }

        @Override
        public void run() {
            // setThreadPriority applies to the calling thread, so it has to run here, on the new
            // thread itself.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            super.run();
        }
    }

    @Override
    public Thread newThread(Runnable runnable) {
        return new PriorityThread(runnable);
    }
}
