/*
 * Reports bulletins to the server as viewed. Each static method queues one BaseTask on the account
 * manager's executor and returns at once. The task looks up the current API client only when it
 * runs, and nothing is returned to the caller, so results and failures are handled inside
 * BaseTask.
 */
package com.prividor.android.bulletins;

import app.core.AccountManager;
import app.tasks.BaseTask;

import com.prividor.android.api.PrividorClient;

import java.util.concurrent.ScheduledExecutorService;

public class BulletinReadMarker {

  /**
   * Reports the view with "default_cta" as its source.
   */
  public static void markViewedFromCta(final long bulletinId) {
    markViewedFrom(bulletinId, "default_cta");
  }

  private static ScheduledExecutorService backgroundExecutor() {
    return AccountManager.getInstance().getExecutor();
  }

  public static void markViewedFrom(final long bulletinId, final String cta) {
    backgroundExecutor().execute(new BaseTask() {
      @Override
      protected void execute() throws Exception {
        apiClient().markBulletinAsViewed(bulletinId, cta);
      }
    });
  }

  private static PrividorClient apiClient() {
    return AccountManager.getInstance().getApiClient();
  }

  public static void markBulletinAsViewed(final long bulletinId) {
    backgroundExecutor().execute(new BaseTask() {
      @Override
      protected void execute() throws Exception {
        apiClient().markBulletinAsViewed(bulletinId);
      }
    });
  }

  public static void markBulletinsAsViewed(final long[] bulletinIds) {
    backgroundExecutor().execute(new BaseTask() {
      @Override
      protected void execute() throws Exception {
        // Marks the whole array in one call. The task holds the caller's array, so changes made to
        // it before the task runs are part of what is sent.
        apiClient().markBulletinsAsViewed(bulletinIds);
      }
    });
  }
}
