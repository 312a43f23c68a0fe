/*
 * Routes app log lines either to Firebase Crashlytics or to Logcat, depending on whether init has
 * run. After init, every info, warning and error line becomes a Crashlytics log entry, and errors
 * that pass shouldReport are also recorded as non-fatal exceptions. Before init, the same calls
 * write to Logcat, and error output is further filtered by shouldLogException. The message helpers
 * also append to LogBuffer when breadcrumbs are on. A static map keeps wake-lock start times by
 * name so stopWakeLock can compute how long each was held, and each start or stop posts a
 * DeviceInfoChangedEvent on the account manager's event bus.
 */
package app.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.prividor.android.R;
import com.prividor.android.application.PrividorApplication;
import com.prividor.android.exceptions.ApiException;
import com.prividor.android.exceptions.DatabaseUnavailableException;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.model2.Contact;
import app.realtime.presence.DeviceInfoChangedEvent;
import app.core.util.MapFactory;
import app.core.util.Preconditions;

import java.util.Map;

public final class AppLogger {
   private static final String tag = "g";
   /**
    * Set only by init, and checked by every log method to choose between Crashlytics and Logcat.
    */
   private static boolean crashlyticsEnabled;
   /**
    * Guards every LogBuffer append; while it is false, messages go only through logInfo.
    */
   private static boolean breadcrumbsEnabled;
   /**
    * Maps a wake-lock name to its start time, which stopWakeLock subtracts from
    * System.currentTimeMillis. A repeated name overwrites its earlier start.
    */
   private static final Map<String, Long> wakeLockStarts = MapFactory.newMap();

   /**
    * Switches every later log call to Crashlytics for the rest of the process; nothing here
    * switches it back.
    */
   public static void init(Application application) {
      crashlyticsEnabled = true;
      FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
   }

   /**
    * String.format is applied only when arguments are given, so a message with a bare percent sign
    * passes through unchanged when there are no args. For example, format("%d items", 3) gives "3
    * items". A bad pattern such as format("%d", "x") throws inside String.format, and the raw "%d"
    * is returned instead.
    */
   private static String format(String message, Object... args) {
      try {
         if (args != null && args.length != 0) {
            String formatted = String.format(message, args);
            message = formatted;
         }

         return message;
      } catch (Exception e) {
         return message;
      }
   }

   public static void logInfo(String logTag, String message, Object... args) {
      if (crashlyticsEnabled) {
         // The Crashlytics line folds the level and tag into the text, for example "Info: Sync:
         // started".
         StringBuilder builder = new StringBuilder();
         builder.append("Info: ");
         builder.append(logTag);
         builder.append(": ");
         builder.append(format(message, args));
         FirebaseCrashlytics.getInstance().log(builder.toString());
      } else {
         // Any exception from Logcat is swallowed, so the caller carries on.
         try {
            Log.i(logTag, format(message, args));
         } catch (Exception e) {
         }
      }

   }

   /**
    * A null activity is logged as Unknown. Otherwise only the simple class name is used, as in
    * "onActivityResumed : MainActivity".
    */
   private static void logActivityEvent(String event, Activity activity) {
      String activityName;
      if (activity == null) {
         activityName = "Unknown";
      } else {
         activityName = activity.getClass().getSimpleName();
      }

      logInfo(tag, event + " : " + activityName);
   }

   public static void logWarning(String logTag, String message, Object... args) {
      if (crashlyticsEnabled) {
         StringBuilder builder = new StringBuilder();
         builder.append("Warning: ");
         builder.append(logTag);
         builder.append(": ");
         builder.append(format(message, args));
         FirebaseCrashlytics.getInstance().log(builder.toString());
      } else {
         try {
            Log.w(logTag, format(message, args));
         } catch (Exception e) {
         }
      }

   }

   public static void logDebug(String logTag, String message, Object... args) {
   }

   /**
    * InvalidResponseException is reported. Any other ApiException, and any
    * DatabaseUnavailableException, is not. Every other exception is reported, and a null one also
    * returns true.
    */
   public static boolean shouldReport(Exception exception) {
      boolean report;
      if (!(exception instanceof ApiException.InvalidResponseException) && (exception instanceof DatabaseUnavailableException || exception instanceof ApiException)) {
         report = false;
      } else {
         report = true;
      }

      return report;
   }

   /**
    * Appends to LogBuffer's error list, unlike logMessageWithTag and logTrace, which append to the
    * message list.
    */
   public static void logMessage(String message) {
      Preconditions.checkNotNull(message);
      logInfo(tag, message);
      if (breadcrumbsEnabled) {
         LogBuffer.addError(message);
      }
   }

   /**
    * Records a new Exception whose text is "tag: message" as a Crashlytics non-fatal. Before init
    * this does nothing, with no Logcat fallback.
    */
   public static void recordException(String logTag, String message) {
      if (crashlyticsEnabled) {
         FirebaseCrashlytics.getInstance().recordException(new Exception(logTag + ": " + message));
      }

   }

   /**
    * The id is resolved against the AccountManager context. An unknown id makes getString throw
    * Resources.NotFoundException.
    */
   public static void logResourceError(String logTag, int messageId, Exception exception) {
      logError(logTag, AccountManager.getInstance().getContext().getString(messageId), exception);
   }

   /**
    * Resolves the string from the account manager's context, then follows the logMessage path.
    */
   public static void logResourceMessage(int messageId) {
      logMessage(AccountManager.getInstance().getContext().getString(messageId));
   }

   public static void logMessageWithTag(String logTag, String message) {
      Preconditions.checkNotNull(message);
      logInfo(logTag, message);
      if (breadcrumbsEnabled) {
         LogBuffer.addMessage(message);
      }
   }

   public static void logResourceMessageWithTag(int tagId, int messageId) {
      Context context = AccountManager.getInstance().getContext();
      logMessageWithTag(context.getString(tagId), context.getString(messageId));
   }

   /**
    * The Crashlytics path logs the text without a stack trace and records the exception only if
    * shouldReport allows it. The Logcat path runs only if shouldLogException allows it. In debug
    * builds, the message and stack trace also go to standard output before Log.e.
    */
   public static void logError(String logTag, String message, Exception exception) {
      if (crashlyticsEnabled) {
         StringBuilder builder = new StringBuilder();
         builder.append("Error: ");
         builder.append(logTag);
         builder.append(": ");
         builder.append(message);
         FirebaseCrashlytics.getInstance().log(builder.toString());
         if (shouldReport(exception)) {
            FirebaseCrashlytics.getInstance().recordException(exception);
         }
      } else if (shouldLogException(exception)) {
         if (AccountManager.isDebug()) {
            try {
               System.out.println(logTag + " : " + message);
               exception.printStackTrace();
            } catch (Exception e) {
            }
         }

         try {
            Log.e(logTag, message, exception);
         } catch (Exception e) {
         }
      }

   }

   /**
    * Only DatabaseUnavailableException in a non-debug build is suppressed; in debug builds every
    * exception is logged.
    */
   public static boolean shouldLogException(Exception exception) {
      boolean log;
      if (!AccountManager.isDebug() && exception instanceof DatabaseUnavailableException) {
         log = false;
      } else {
         log = true;
      }

      return log;
   }

   /**
    * The lifecycle hooks forward to logActivityEvent; the destroy and save-state hooks log
    * nothing.
    */
   public static void onActivityStarted(Activity activity) {
      logActivityEvent("onActivityStarted", activity);
   }

   public static void onActivityResumed(Activity activity) {
      logActivityEvent("onActivityResumed", activity);
   }

   public static void onActivityPaused(Activity activity) {
      logActivityEvent("onActivityPaused", activity);
   }

   public static void onActivityStopped(Activity activity) {
      logActivityEvent("onActivityStopped", activity);
   }

   public static void onActivityCreated(Activity activity, Bundle savedInstanceState) {
      logActivityEvent("onActivityCreated", activity);
   }

   public static void onActivityDestroyed(Activity activity) {
   }

   public static void onActivitySaveInstanceState(Activity activity, Bundle outState) {
   }

   /**
    * Logs the label through logInfo, while the category goes to LogBuffer when breadcrumbs are on.
    */
   public static void logWakeLockTiming(String category, String label, long value) {
      Preconditions.checkNotNull(label);
      logInfo(tag, label);
      if (breadcrumbsEnabled) {
         LogBuffer.addMessage(category);
      }
   }

   private static void logWakeLockSummary(String category, String label, long value, String variable) {
      Preconditions.checkNotNull(label);
      logInfo(tag, label);
      if (breadcrumbsEnabled) {
         LogBuffer.addMessage(category);
      }
   }

   /**
    * Caps the map. Once it holds more than 100 starts, the count is reported and all starts are
    * dropped, so the map never exceeds 101 entries. A start dropped this way later stops with an
    * elapsed time of 0. A DeviceInfoChangedEvent is posted on every start and stop.
    */
   public static void startWakeLock(String name, long startTime) {
      AccountManager manager = AccountManager.getInstance();
      if (wakeLockStarts.size() > 100) {
         logWakeLockTiming(manager.getContext().getString(R.string.event_wakelock_category), manager.getUserAgent(), wakeLockStarts.size());
         wakeLockStarts.clear();
      }

      wakeLockStarts.put(name, startTime);
      manager.getEventBus().post(new DeviceInfoChangedEvent());
   }

   /**
    * Elapsed time is now minus the stored start, so a start of 1000 stopped at 1500 gives 500. An
    * unknown name gives 0 and leaves the map unchanged. Removing the entry here lets hasWakeLocks
    * turn false once every start is stopped.
    */
   public static void stopWakeLock(String name) {
      long elapsed;
      if (wakeLockStarts.containsKey(name)) {
         elapsed = System.currentTimeMillis() - wakeLockStarts.remove(name);
      } else {
         elapsed = 0L;
      }

      AccountManager manager = AccountManager.getInstance();
      Context context = manager.getContext();
      logWakeLockSummary(context.getString(R.string.event_wakelock_category), manager.getUserAgent(), elapsed, context.getString(R.string.event_wakelock_time_variable));
      manager.getEventBus().post(new DeviceInfoChangedEvent());
   }

   /**
    * True while any start has been neither stopped nor cleared by the cap in startWakeLock.
    */
   public static boolean hasWakeLocks() {
      boolean hasAny;
      if (wakeLockStarts.size() > 0) {
         hasAny = true;
      } else {
         hasAny = false;
      }

      return hasAny;
   }

   public static void logTrace(String category, String label, String message) {
      Preconditions.checkNotNull(message);
      logInfo(tag, message);
      if (breadcrumbsEnabled) {
         LogBuffer.addMessage(message);
      }
   }

   /**
    * All three resource ids are resolved before logTrace runs, so an unknown id throws before
    * anything is logged.
    */
   public static void logResourceTrace(int categoryId, int labelId, int messageId) {
      Context context = AccountManager.getInstance().getContext();
      logTrace(context.getString(categoryId), context.getString(labelId), context.getString(messageId));
   }

   /**
    * A null contact sets a null user id; otherwise the contact's address is used. Debug and test
    * builds skip setting the Crashlytics user. The context must be the application class, or the
    * cast throws ClassCastException.
    */
   public static void setUser(Contact contact, Context context) {
      String userId;
      if (contact != null) {
         userId = contact.getAddress();
         contact.getDisplayName();
      } else {
         userId = null;
      }

      PrividorApplication application = (PrividorApplication)context;
      if (!application.isDebugBuild() && !application.isTestBuild()) {
         FirebaseCrashlytics.getInstance().setUserId(userId);
      }

   }
}
