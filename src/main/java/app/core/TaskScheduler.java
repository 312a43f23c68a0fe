package app.core;

import android.database.Cursor;

import com.prividor.android.exceptions.ApiException;

import java.io.Closeable;
import java.lang.ref.WeakReference;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import app.tasks.BaseTask;
import app.util.PrimitiveUtils;

/**
 * TaskScheduler runs {@link DebouncedTask} work on a background thread pool and delivers
 * the result on the main thread.
 */
public class TaskScheduler {
    // Upper bound of the scheduling delay, in milliseconds.
    private static long defaultDelayMillis = 250;

    private ScheduledExecutorService executor;

    public TaskScheduler() {
        this.executor = Executors.newScheduledThreadPool(2); // the returned executor is a ThreadPoolExecutor
        ((ThreadPoolExecutor) executor).setMaximumPoolSize(2); // Limit the pool to two threads.
    }

    private static class ApiErrorTask<IN, OUT> extends TaskRunnable<IN, OUT> {
        // The runner whose work is running on the current thread.
        private static final ThreadLocal<ApiErrorTask<?, ?>> RUNNING = new ThreadLocal<>();
        private ApiException apiException;

        public ApiErrorTask(DebouncedTask<IN, OUT> task, IN input) {
            super(task, input);
        }

        @Override
        protected void execute() throws Exception {
            RUNNING.set(this);
            try {
                super.execute();
            } finally {
                RUNNING.remove();
            }
        }

        public void setApiException(ApiException ex) {
            apiException = ex;
        }

        public ApiException getApiException() {
            return apiException;
        }
    }

    // A debounced task whose computation may fail with an ApiException; the exception
    // is delivered on the main thread together with the (then null) result.
    public abstract static class ApiTask<IN, OUT> extends DebouncedTask<IN, OUT> {

        @Override
        protected TaskRunnable<IN, OUT> createRunner(IN input) {
            return new ApiErrorTask<>(this, input);
        }

        @Override
        public final OUT process(IN input) {
            try {
                return compute(input);
            } catch (ApiException ex) {
                // process returns null on failure. The exception is kept on the runner and handed
                // to deliverWithError on the main thread.
                ApiErrorTask<?, ?> running = ApiErrorTask.RUNNING.get();
                (running != null ? running : getRunner()).setApiException(ex);
                return null;
            }
        }

        @Override
        public final void deliver(OUT result, IN input) {
            deliverWithError(result, input, getRunner().getApiException());
        }

        @Override
        public ApiErrorTask<IN, OUT> getRunner() {
            // createRunner above always builds an ApiErrorTask, so the cast holds for runners set
            // by execute.
            return (ApiErrorTask<IN, OUT>) super.getRunner();
        }

        protected abstract OUT compute(IN input)
                throws ApiException;

        protected abstract void deliverWithError(OUT result, IN input, ApiException ex);
    }

    public static abstract class DebouncedTask<IN, RETURNED> {
        private long lastRunNanos;
        private TaskRunnable<IN, RETURNED> currentTask;

        public abstract RETURNED process(IN input);
        public abstract void deliver(RETURNED result, IN input);

        protected TaskRunnable<IN, RETURNED> createRunner(IN input) {
            return new TaskRunnable<>(this, input);
        }

        public void cancel() {
            TaskRunnable<IN, RETURNED> currentTask = this.currentTask;
            if (currentTask != null) {
                currentTask.cancel();
            }
        }

        // Time since the previous run, clamped to the default delay
        protected long getDelayMillis() {
            long now = System.nanoTime();
            // The delay equals the gap since the previous call, capped at defaultDelayMillis. For
            // example, calls 40 ms apart give a 40 ms delay, and calls 1 s apart give 250 ms.
            long result = PrimitiveUtils.clampLong(TimeUnit.NANOSECONDS.toMillis(now - lastRunNanos), 0, defaultDelayMillis);
            lastRunNanos = now;
            return result;
        }

        protected TaskRunnable<IN, RETURNED> getRunner() {
            return currentTask;
        }

        protected void setRunner(TaskRunnable<IN, RETURNED> runner) {
            currentTask = runner;
        }

        // Posts the result to the main thread for delivery
        protected void postResult(final RETURNED result, final IN input) {
            AccountManager.getInstance().getMainHandler().post(new BaseTask() {
                @Override
                protected void execute() throws Exception {
                    deliver(result, input);
                }
            });
        }
    }

    /**
     * A Runnable that computes a task's result in the background and then delivers it on the
     * main thread. A result that is no longer wanted is closed if it is {@link Closeable}.
     * @param <IN> The type of the input.
     * @param <OUT> The type of the result.
     */
    private static class TaskRunnable<IN, OUT> extends BaseTask {
        private volatile boolean cancelled;
        private volatile boolean hasResult;
        /**
         * Held weakly, so a pending runner does not keep its task alive.
         */
        private final WeakReference<DebouncedTask<IN, OUT>> taskRef;
        private final IN input;
        private OUT result;

        public TaskRunnable(DebouncedTask<IN, OUT> task, IN input) {
            taskRef = AccountManager.toWeakReference(task);
            this.input = input;
        }

        @Override
        protected void execute() throws Exception {
            final DebouncedTask<IN, OUT> task = taskRef.get();
            // If the task is gone or cancelled, a computed result is never delivered; it is closed
            // if it is Closeable.
            if (task == null || cancelled) {
                if (hasResult && result != null && result instanceof Closeable) {
                    ((Closeable) result).close();
                }
                return;
            }

            // This runs twice: first on the executor to compute the result, then reposted to the
            // main handler to deliver it. hasResult tells the two passes apart.
            if (hasResult) {
                task.deliver(result, input);
            } else {
                result = task.process(input);
                hasResult = true;
                AccountManager.getInstance().getMainHandler().post(this);
            }
        }

        public void cancel() {
            cancelled = true;
        }
    }

    public <IN, RETURNED> void execute(DebouncedTask<IN, RETURNED> task, IN input) {
        // The previous runner is cancelled before it is replaced, so only the newest input is
        // delivered.
        task.cancel();
        task.setRunner(task.createRunner(input));
        executor.schedule(task.getRunner(), task.getDelayMillis(), TimeUnit.MILLISECONDS);
    }
    // A convenience class that allows you to hold onto multiple cursors and close them together.
    public static class CursorGroup implements Closeable {
        private final Cursor[] cursors;

        public CursorGroup(Cursor... cursors) {
            this.cursors = cursors;
        }

        @Override
        public void close() {
            for (Cursor cursor : cursors) {
                // Null and already closed cursors are skipped, so closing the group twice does
                // nothing more.
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
    }
}
