/*
 * Holds two process-wide, unbounded in-memory string lists, one for errors and one for messages,
 * filled by AppLogger when breadcrumbs are on.
 */
package app.core;

import java.util.ArrayList;
import java.util.List;

public class LogBuffer {
   private static List<String> errors = new ArrayList<String>();
   private static List<String> messages = new ArrayList<String>();

   public static void addMessage(String message) {
      messages.add(message);
   }

   public static void addError(String message) {
      errors.add(message);
   }
}
