package app.tasks;

import app.core.AppLogger;

/**
 * Base class for tasks that perform work on background threads.
 */
public abstract class BaseTask implements Runnable {


    /**
     * Log tag shared by every subclass unless it overrides logError with its own tag.
     */
    private final static String logTag = BaseTask.class.getSimpleName();


    /**
     * Log the exception that caused a task to fail.
     *
     * @param e the exception that caused the task failure
     */
    protected void logError(Exception e) {
        // Subclasses may override this to silence some failures; onError is still called either
        // way.
        AppLogger.logError(logTag, getTaskName() + " encountered uncaught exception", e);
    }

    /**
     * Perform any required clean-up after a successful or failed task execution. This method is
     * guaranteed to be called exactly once for each task.
     */
    protected void onFinish() {
    }

    /**
     * Perform any required clean-up or recovery after a failed task execution. This method should
     * <b>not</b> rethrow any exceptions.
     *
     * @param e the exception that caused the task failure
     */
    protected void onError(Exception e) {
    }

    /**
     * Get the name of task suitable for logging system messages.
     *
     * @return the task name
     */
    protected String getTaskName() {
        return getClass().getSimpleName();
    }

    /**
     * Perform the work associated with the task.
     *
     * @throws Exception if unable to perform the task work
     */
    protected void execute() throws Exception {
    }

    /**
     * Final, so every task keeps the same order: execute first, then logError before onError on
     * failure, and onFinish last on every outcome, even if an error hook itself throws.
     */
    @Override
    public final void run() {

        try {
            execute();
        } catch (Exception e) {
            logError(e);
            onError(e);
        } catch (Throwable t) {
            // Non-exception throwables are wrapped so they can be handled the same way
            final Exception e = new Exception(t);
            logError(e);
            onError(e);
        } finally {
            onFinish();
        }

    }

}
