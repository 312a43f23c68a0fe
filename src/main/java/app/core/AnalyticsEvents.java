/*
 * Sends named analytics events through the Segment client, one public static method per user
 * action or app state. Most methods put an ID or label into a Properties map and pass it to
 * sendEvent. sendEvent drops the event in debug builds, adds platform, client version and network
 * details, then hands it to a lazily created Analytics instance. Methods with no data go through
 * trackScreen, which sends an empty map the same way. The context and client are cached in static
 * fields on first use, so the account manager must already hold a context when the first event
 * fires.
 */
package app.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.prividor.android.application.PrividorApplication;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

public class AnalyticsEvents {
   /**
    * Created on the first tracked event and reused for every later one; nothing here resets it.
    */
   private static Analytics analytics;
   private static Context context;

   /**
    * Goes through the same empty-property path as the screen views, so it carries only the fields
    * that sendEvent adds.
    */
   public static void trackActive() {
      trackScreen("Became active");
   }

   public static void trackAnnotatedPhotoSent() {
      trackScreen("Sent annotated photo");
   }

   public static void trackBroadcastFeedView() {
      trackScreen("Viewed broadcast feed");
   }

   public static void trackComposerSearchView() {
      trackScreen("Viewed composer search");
   }

   public static void trackConversationInfoView(long conversationId) {
      // The ID goes in as a long, and sendEvent then adds the shared fields to this same map.
      Properties properties = new Properties();
      properties.putValue("Conversation ID", conversationId);
      sendEvent("Viewed conversation info", properties);
   }

   public static void trackConversationLink(String url) {
      Properties properties = new Properties();
      properties.putValue("Platform", "android");
      properties.putValue("URL", url);
      // Calls track directly instead of sendEvent, so this event is sent even in debug builds and
      // carries no client version or network fields. Platform is set by hand here instead.
      getAnalytics().track("Clicked conversation context link", properties);
   }

   public static void trackConversationTimelineView(long conversationId) {
      Properties properties = new Properties();
      properties.putValue("Conversation ID", conversationId);
      sendEvent("Viewed conversation timeline", properties);
   }

   public static void trackFileGalleryView() {
      trackScreen("Viewed conversation file gallery");
   }

   public static void trackGroupsDirectoryItemClick(long conversationId) {
      Properties properties = new Properties();
      properties.putValue("Conversation ID", conversationId);
      sendEvent("Clicked groups directory item", properties);
   }

   public static void trackGroupsDirectoryView() {
      trackScreen("Viewed groups directory");
   }

   public static void trackInactive() {
      trackScreen("Became inactive");
   }

   public static void trackMentionClick(long talkerId) {
      Properties properties = new Properties();
      properties.putValue("Talker ID", talkerId);
      sendEvent("Clicked mention text", properties);
   }

   public static void trackParticipationItemClick(long talkerId) {
      Properties properties = new Properties();
      properties.putValue("Talker ID", talkerId);
      sendEvent("Clicked conversation participation item", properties);
   }

   public static void trackPeopleDirectoryItemClick(long talkerId) {
      Properties properties = new Properties();
      properties.putValue("Talker ID", talkerId);
      sendEvent("Clicked people directory item", properties);
   }

   public static void trackPeopleDirectoryView() {
      trackScreen("Viewed people directory");
   }

   public static void trackPhotoAnnotationStart(String entry) {
      Properties properties = new Properties();
      properties.putValue("Entry", entry);
      sendEvent("Started annotating photo", properties);
   }

   public static void trackPhotoGalleryView() {
      trackScreen("Viewed conversation photo gallery");
   }

   public static void trackPushReceived() {
      Properties properties = new Properties();
      // The type is fixed to Message for every call.
      properties.putValue("Type", "Message");
      sendEvent("Received PushKit Notification", properties);
   }

   public static void trackSearchResultClick(String resultType) {
      Properties properties = new Properties();
      properties.putValue("Result Type", resultType);
      sendEvent("Clicked search result", properties);
   }

   public static void trackSettingsView() {
      trackScreen("Viewed settings");
   }

   public static void trackTimelineAvatarClick(long talkerId) {
      Properties properties = new Properties();
      properties.putValue("Talker ID", talkerId);
      sendEvent("Clicked timeline avatar", properties);
   }

   public static void trackUserProfileView(long talkerId) {
      Properties properties = new Properties();
      properties.putValue("Talker ID", talkerId);
      sendEvent("Viewed user profile", properties);
   }

   public static void trackViewedSearch() {
      trackScreen("Viewed search");
   }

   /**
    * Mutates and returns the given map. When a network exists, its detailed state name is added. A
    * connected Wi-Fi network also adds the access point BSSID and a signal level.
    */
   private static Properties addNetworkProperties(Properties properties) {
      // With no active network, properties return unchanged.
      NetworkInfo networkInfo = ((ConnectivityManager)getContext().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
      if (networkInfo == null) {
         return properties;
      } else {
         properties.putValue("Network Connectivity", networkInfo.getDetailedState().toString());
         if (networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            // getConnectionInfo can return null, which skips both Wi-Fi fields but keeps the
            // connectivity state already added.
            WifiInfo wifiInfo = ((WifiManager)getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
            if (wifiInfo != null) {
               properties.putValue("Wifi Bssid", wifiInfo.getBSSID());
               // calculateSignalLevel with 5 levels maps the RSSI in dBm to a level from 0 to 4,
               // so a bucketed level is sent instead of the raw reading.
               properties.putValue("Wifi Signal Strength", WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 5));
            }
         }

         return properties;
      }
   }

   /**
    * The context is fetched from AccountManager on first use and cached for the life of the
    * process.
    */
   private static Context getContext() {
      if (context == null) {
         context = AccountManager.getInstance().getContext();
      }

      return context;
   }

   /**
    * Built once from the cached context and reused for every track call, including the direct one
    * in trackConversationLink.
    */
   private static Analytics getAnalytics() {
      if (analytics == null) {
         analytics = Analytics.with(getContext());
      }

      return analytics;
   }

   /**
    * Tracking is off exactly when AccountManager reports a debug build.
    */
   private static boolean isTrackingDisabled() {
      return AccountManager.isDebug();
   }

   /**
    * The debug check runs first, so dropped events compute nothing. The shared fields are written
    * after the caller's, so a caller key named Platform or Client Version would be overwritten.
    * The version comes from casting the account manager's context to the application class, and
    * that cast throws ClassCastException for any other context.
    */
   private static void sendEvent(String event, Properties properties) {
      if (isTrackingDisabled()) {
         return;
      }

      properties.putValue("Platform", "android");
      properties.putValue("Client Version", ((PrividorApplication)AccountManager.getInstance().getContext()).getVersionName());
      addNetworkProperties(properties);
      getAnalytics().track(event, properties);
   }

   /**
    * Same pattern as the other ID events, keyed as Bulletin ID.
    */
   public static void trackBulletinView(long bulletinId) {
      Properties properties = new Properties();
      properties.putValue("Bulletin ID", bulletinId);
      sendEvent("Viewed bulletin", properties);
   }

   /**
    * Despite the name, this sends an ordinary track event, not a screen call. The label becomes
    * the event name, and only the fields from sendEvent are attached.
    */
   private static void trackScreen(String screen) {
      sendEvent(screen, new Properties());
   }
}
