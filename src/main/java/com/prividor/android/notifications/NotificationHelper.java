/*
 * Builds and posts the app's Android notifications: on Android O and later it creates the call,
 * default, silent and connection channels on demand, then configures NotificationCompat builders
 * with style, sound, colour and icons before handing them to NotificationManagerCompat.
 * Notification ids come from hashToId, which folds a long conversation id into an even int so the
 * following odd id can hold a "next" notification. PendingIntents send taps to the inbox, a
 * conversation, the call screen or NotificationActionBroadcastReceiver. A static silentMode flag,
 * read in configureBuilder, moves notifications to the low-importance silent channel. A concurrent
 * map throttles repeated notifications per conversation while the app is in the foreground.
 */
package com.prividor.android.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;

import com.prividor.android.R;
import com.prividor.android.conversation.ConnectingContactActivity;
import com.prividor.android.conversation.ConversationActivity;
import com.prividor.android.inbox.InboxActivity;
import com.prividor.android.photos.ImageLoader;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import app.core.AccountManager;
import app.core.util.StringUtils;
import app.model2.Contact;
import app.model2.ConversationInfo;
import app.model2.MessageInfo;
import app.util.AvatarBinder;
import app.util.DisplayUtils;
import app.util.MediaUriResolver;

/**
 * Provides common logic for displaying notifications.
 */
public abstract class NotificationHelper {

    // maps conversation ids to the last time a notification was shown for them
    private static final ConcurrentMap<Long, Long> lastNotifiedTimes = new ConcurrentHashMap<>();

    /**
     * When true, configureBuilder moves each builder to the "10004" channel, keeps only the lights
     * default and sets no custom sound.
     */
    private static boolean silentMode = false;

    /**
     * Affects only builders configured after this call; notifications already posted keep their
     * channel and sound.
     */
    public static void setSilentMode(boolean isSilentMode) {
        silentMode = isSilentMode;
    }

    /**
     * Mapped to a raw sound resource by getSoundUri; Silent maps to a null URI, so
     * configureBuilder sets no sound.
     */
    public enum NotificationSound {
        Message,
        Alert,
        PhoneCall,
        Silent
    }

    public enum NotificationCategory {
        OTHER,
        ALERT,
        JOIN
    }

    /**
     * On O and later a null context is replaced by the application context, and the "10002"
     * channel is created if it is missing. The priority and category set here govern pre-O
     * devices, where channels do not exist.
     */
    public static NotificationCompat.Builder getCallBuilder(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (context == null) {
                context = AccountManager.getInstance().getContext();
            }
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            // The lookup means createCallChannel runs only when the channel is absent, for example
            // on first use or after the channel was deleted.
            if (manager.getNotificationChannel("10002") == null) {
                createCallChannel();
            }
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context,
                "10002");

        builder.setPriority(Notification.PRIORITY_MAX);
        builder.setCategory("call");
        return builder;
    }

    /**
     * Always uses the application context from AccountManager, whatever context the caller holds,
     * so it can run without one.
     */
    public static void createCallChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Context context = AccountManager.getInstance().getContext();
            CharSequence name = context.getString(R.string.call_channel_name);
            String description = context.getString(R.string.call_channel_description);

            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel("10002", name, importance);
            channel.setDescription(description);
            channel.shouldVibrate();
            channel.enableVibration(true);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            // The first value is the delay before vibrating, then vibrate and pause times
            // alternate: 1000 ms wait, then four rounds of 500 ms on and 250 ms off, 4000 ms in
            // total.
            long[] pattern = {1000, 500, 250, 500, 250, 500, 250, 500, 250};
            channel.setVibrationPattern(pattern);

            // The device's default ringtone is used rather than the app's own call sound, and the
            // ringtone usage lets the system treat it as ringtone audio.
            Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            channel.setSound(ringtoneUri, new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build());
            // Register the channel with the system; you can't change the importance
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            // Creating a channel whose id already exists only updates its name and description, so
            // the importance, vibration and sound set above apply only the first time.
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * On O and later the "10003" channel is deleted only when "10004" is missing, so that cleanup
     * happens at most once per install, at the moment the silent channel is first created.
     */
    public static NotificationCompat.Builder getSilentBuilder(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (context == null) {
                context = AccountManager.getInstance().getContext();
            }
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            if (manager.getNotificationChannel("10004") == null) {
                if (manager.getNotificationChannel("10003") != null) {
                    manager.deleteNotificationChannel("10003");
                }

                createSilentChannel();
            }
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context,
                "10004");

        return builder;
    }


    /**
     * Low importance lets notifications appear in the shade without sound or a heads-up popup;
     * vibration is turned off explicitly as well.
     */
    public static void createSilentChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Context context = AccountManager.getInstance().getContext();
            CharSequence name = context.getString(R.string.silent_channel_name);
            String description = context.getString(R.string.silent_channel_description);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("10004", name, importance);
            channel.setDescription(description);
            channel.enableVibration(false);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Same lazy pattern as getCallBuilder, for the "10001" channel that most message notifications
     * start on before configureBuilder picks the final channel.
     */
    public static NotificationCompat.Builder getDefaultBuilder(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (context == null) {
                context = AccountManager.getInstance().getContext();
            }
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            if (manager.getNotificationChannel("10001") == null) {
                createDefaultChannel();
            }
        }
        return new NotificationCompat.Builder(context,
                "10001");
    }


    /**
     * No sound is set on this channel, so on O and later it plays the channel's default sound; the
     * raw sounds chosen in configureBuilder take effect only on older devices, where the builder's
     * sound is used.
     */
    public static void createDefaultChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Context context = AccountManager.getInstance().getContext();
            CharSequence name = context.getString(R.string.default_channel_name);
            String description = context.getString(R.string.default_channel_description);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel("10001", name, importance);
            channel.setDescription(description);
            channel.shouldVibrate();
            channel.enableVibration(true);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * IMPORTANCE_NONE means notifications posted to "10005" are not shown to the user; the channel
     * also shows on the lock screen and uses a blue light.
     */
    public static void createConnectionChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Context context = AccountManager.getInstance().getContext();
            // Create the NotificationChannel
            CharSequence name = context.getString(R.string.connection_channel_name);
            int importance = NotificationManager.IMPORTANCE_NONE;
            NotificationChannel mChannel = new NotificationChannel("10005", name, importance);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            mChannel.setLightColor(Color.BLUE);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(mChannel);
        }
    }

    /**
     * Uses the app name as title, the inbox as tap target and the message sound; an empty message
     * posts nothing.
     */
    public static void showMessageNotification(Context context, String message, int notificationId) {
        showNotification(
                context,
                notificationId,
                true,
                context.getResources().getString(R.string.app_name),
                message,
                NotificationCategory.OTHER,
                createInboxIntent(context),
                null,
                NotificationSound.Message);
    }

    /**
     * Silent only removes the custom sound; the channel and vibration still follow silentMode.
     */
    public static void showSilentNotification(Context context, String message, int notificationId) {
        showNotification(
                context,
                notificationId,
                true,
                context.getResources().getString(R.string.app_name),
                message,
                NotificationCategory.OTHER,
                createInboxIntent(context),
                null,
                NotificationSound.Silent);
    }

    public static void showNotification(Context context, int notificationId,
                                        boolean autocancel,
                                        String title,
                                        String message,
                                        NotificationCategory category,
                                        PendingIntent content,
                                        PendingIntent delete,
                                        NotificationSound sound) {
        // Returning here also means no channel is created, because getDefaultBuilder is never
        // reached.
        if (StringUtils.isEmpty(message)) {
            return;
        }

        // The builder starts on "10001", but configureBuilder may switch it to "10004" when
        // silentMode is on.
        NotificationCompat.Builder builder = getDefaultBuilder(context);

        // BigTextStyle lets a long message expand to its full text instead of being cut to one
        // line.
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.bigText(message);

        configureBuilder(context, autocancel, title, message, content, builder, style, sound);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setCategory(Notification.CATEGORY_MESSAGE);
        }

        // Priority only affects devices before O; on newer ones the channel's importance decides.
        builder.setPriority(Notification.PRIORITY_HIGH);

        // Posting with an id that is already showing replaces that notification instead of adding
        // a second one.
        postBuilderNotification(context, notificationId, builder);
    }

    public static Uri getSoundUri(Context context, NotificationSound sound) {
        int resId;
        switch (sound) {
            case Message:
                resId = R.raw.prividor_message;
                break;

            case PhoneCall:
                resId = R.raw.voice_video_call_ringtone;
                break;

            case Silent:
                return null;

            case Alert:
            default:
                resId = R.raw.prividor_alert;
                break;

        }

        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE +
                "://" + context.getPackageName() + "/" + resId);
    }


    /**
     * Sets the channel id explicitly, overriding the one the builder was created with, so the
     * channel always follows silentMode at configuration time, whichever getter produced the
     * builder.
     */
    public static void configureBuilder(Context context, boolean autocancel, String title, CharSequence contentText, PendingIntent content, NotificationCompat.Builder builder, NotificationCompat.Style style, NotificationSound sound) {
        Uri soundUri = getSoundUri(context, sound);
        // The conditional binds looser than the bitwise or, so the non-silent case gets
        // DEFAULT_VIBRATE | DEFAULT_LIGHTS together.
        builder.setDefaults(silentMode ? Notification.DEFAULT_LIGHTS : Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);

        if (silentMode) {
            // makes sure the "10004" channel exists before it is used
            getSilentBuilder(context);
        }
        builder.setChannelId(silentMode ? "10004" : "10001");
        builder.setStyle(style);
        builder.setContentTitle(title);
        builder.setContentText(contentText);
        builder.setAutoCancel(autocancel);
        builder.setContentIntent(content);
        builder.setSmallIcon(R.drawable.ic_zinc_status_bar);
        builder.setColor(ContextCompat.getColor(context, R.color.brand_max_blue));
        // On O and later the channel's sound wins over this one, so this mainly affects older
        // devices.
        if (!silentMode && soundUri != null) {
            builder.setSound(soundUri);
        }
    }

    public static void postBuilderNotification(Context context, int notificationId, NotificationCompat.Builder builder) {
        postNotification(context, notificationId, builder.build());
    }

    /**
     * A null contact or a failed avatar load leaves the builder without a large icon; otherwise
     * the avatar is drawn into a square bitmap sized by DisplayUtils.dpToPx(60).
     */
    public static void setLargeIcon(NotificationCompat.Builder builder, Contact contact) {
        Drawable avatar = contact != null ?
                loadAvatar(contact) :
                null;

        // only use the larger Drawable if there's a picture to be had
        if (avatar != null) {
            int size = (int) DisplayUtils.dpToPx(60.0F);
            builder.setLargeIcon(drawableToBitmap(avatar, size, size));
        }
    }

    public static void postNotification(Context context, int notificationId, Notification notification) {
        getNotificationManager(context).notify(notificationId, notification);
    }

    /**
     * Passes 0, which cancelNotificationOrAll treats as "cancel everything".
     */
    public static void cancelAll(Context context) {
        cancelNotificationOrAll(context, 0);
    }

    /**
     * Uses the even base id from hashToId, for example conversation 5 gives id 10.
     */
    public static void cancelNotificationFor(Context context, long conversationId) {
        cancelNotification(context, toNotificationId(conversationId));
    }

    /**
     * Cancels the odd slot just after the base id, for example conversation 5 gives id 11.
     */
    public static void cancelNextNotification(Context context, long conversationId) {
        cancelNotification(context, nextNotificationId(conversationId));
    }

    public static void cancelNotification(Context context, int notificationId) {
        getNotificationManager(context).cancel(notificationId);
    }

    /**
     * Because 0 means all, a notification whose own id is 0 cannot be cancelled alone here;
     * hashToId yields 0 for conversation id 0, and parseNotificationId yields 0 for unparsable
     * input.
     */
    public static void cancelNotificationOrAll(Context context, int notificationId) {
        if (notificationId == 0) {
            getNotificationManager(context).cancelAll();
        } else {
            getNotificationManager(context).cancel(notificationId);
        }
    }

    /**
     * The second id comes from hashing the negated conversation id, not from nextNotificationId.
     * For conversation 5 this cancels id 10 and then id 8, since -5 folds to 4 and doubles to 8.
     */
    public static void cancelConversationNotifications(Context context, long conversationId) {
        NotificationManagerCompat notificationManager = getNotificationManager(context);
        final int mainId = toConversationNotificationId(conversationId);
        notificationManager.cancel(mainId);

        // Clear the 'next' notification associated with this ID. This one is stored as a negative value.
        final int nextId = toConversationNotificationId(conversationId * -1);
        notificationManager.cancel(nextId);
    }

    /**
     * Background calls are never throttled and do not record a time. In the foreground a call is
     * throttled when the last recorded time is under 3000 ms old. Throttled calls do not move that
     * time, so after a notification at t=0 a call at 2000 is throttled and one at 3500 passes.
     */
    public static boolean isThrottled(long conversationId) {
        if (AccountManager.isAppBackground()) {
            return false;
        }

        final long time = System.currentTimeMillis();

        Long prev = lastNotifiedTimes.get(conversationId);
        if (prev != null && prev >= (time - 3_000L /* in milliseconds - a three second interval.*/)) {
            return true;
        }

        lastNotifiedTimes.put(conversationId, time);

        return false;
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT means every call returns the same PendingIntent; the
     * task stack builder adds InboxActivity's parent activities so Back moves through them.
     */
    public static PendingIntent createInboxIntent(Context context) {
        Intent intent = new Intent(context, InboxActivity.class);

        TaskStackBuilder builder = TaskStackBuilder.create(context);
        builder.addNextIntentWithParentStack(intent);

        return builder.getPendingIntent(0 /* requestCode */, PendingIntent.FLAG_UPDATE_CURRENT /* pendingIntent flag */);
    }

    public static PendingIntent createInboxTagIntent(Context context, String tag) {
        Intent intent = new Intent(context, InboxActivity.class);
        // The tag serves as both extra key and value, so the receiving activity can test for the
        // key alone.
        intent.putExtra(tag, tag);
        TaskStackBuilder builder = TaskStackBuilder.create(context);
        builder.addNextIntentWithParentStack(intent);
        // The request code is derived from the tag, so each tag keeps its own PendingIntent
        // apart from the one made by createInboxIntent.
        return builder.getPendingIntent(Objects.hashCode(tag) /* Requested Code */, PendingIntent.FLAG_UPDATE_CURRENT /* pendingIntent Flag */);
    }

    /**
     * The request code is the conversation's local id cut to an int; the CONNECT action keeps this
     * PendingIntent apart from a conversation intent that shares the same code.
     */
    public static PendingIntent createCallIntent(Context context, int notificationId, Contact remoteUser, ConversationInfo conversation, String message) {
        Intent intent = ConnectingContactActivity.createIntent(context, remoteUser, conversation, message, true);

        intent.putExtra("notification_id", notificationId);
        intent.setAction("prividor.intent.action.phonecall.CONNECT");

        TaskStackBuilder builder = TaskStackBuilder.create(context);
        builder.addNextIntentWithParentStack(intent);

        return builder.getPendingIntent((int) conversation.getLocalId(), PendingIntent.FLAG_UPDATE_CURRENT
        );
    }

    /**
     * Intents with the same local id and the same action map to one PendingIntent, and
     * FLAG_UPDATE_CURRENT replaces its extras with those from the latest call.
     */
    public static PendingIntent createConversationIntent(Context context, int notificationId, long localId, long remoteId, String intentTag) {
        Intent intent = ConversationActivity.createIntent(context, localId, remoteId);

        intent.putExtra("notification_id", notificationId);
        intent.setAction(intentTag);

        TaskStackBuilder builder = TaskStackBuilder.create(context);
        builder.addNextIntentWithParentStack(intent);

        return builder.getPendingIntent((int) localId, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Sent as a broadcast to NotificationActionBroadcastReceiver; the action separates different
     * buttons that share the conversation's request code.
     */
    public static PendingIntent createActionIntent(Context context, int notificationId, long localId, long remoteId, String intentAction) {
        Intent intent = new Intent(context, NotificationActionBroadcastReceiver.class);

        intent.putExtra("notification_id", notificationId);
        intent.putExtra("conversationId", localId);
        intent.putExtra("conversationRemoteId", remoteId);
        intent.setAction(intentAction);

        return PendingIntent.getBroadcast(context, (int) localId , intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Same as createActionIntent, but also carries the local id of the message to retry; a later
     * call with the same action and local id overwrites these extras.
     */
    public static PendingIntent createRetryIntent(Context context, int notificationId, long localId, long remoteId, long messageLocalId, String intentAction) {
        Intent intent = new Intent(context, NotificationActionBroadcastReceiver.class);

        intent.putExtra("notification_id", notificationId);
        intent.putExtra("conversationId", localId);
        intent.putExtra("conversationRemoteId", remoteId);
        intent.putExtra("extraMessageId", messageLocalId);

        intent.setAction(intentAction);

        return PendingIntent.getBroadcast(context, (int) localId , intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static NotificationManagerCompat getNotificationManager(Context context) {
        return NotificationManagerCompat.from(context);
    }

    public static int toNotificationId(long conversationId) {
        return hashToId(conversationId);
    }

    public static int toConversationNotificationId(long conversationId) {
        return hashToId(conversationId);
    }

    /**
     * Base ids are always even, because an int doubled stays even even when it overflows, so the
     * next id at +1 is odd and never clashes with another conversation's base id.
     */
    public static int nextNotificationId(long conversationId) {
        return hashToId(conversationId) + 1; // just add one for our next notification
    }

    /**
     * The notification id comes from the remote conversation id, while the PendingIntent request
     * codes use the local id. Tapping opens the conversation with the SHOW action, and the retry
     * button broadcasts retry.SEND with the failed message's id.
     */
    public static void showSendFailedNotification(ConversationInfo conversationInfo, long extraLocalId) {
        Context context = AccountManager.getInstance().getContext();
        int notificationId = toConversationNotificationId(conversationInfo.getRemoteId());
        PendingIntent notificationIntent = createConversationIntent(context, notificationId, conversationInfo.getLocalId(), conversationInfo.getRemoteId(), "prividor.intent.action.SHOW");
        Bundle extras = new Bundle();

        // These extras are stored as longs on the notification itself, separate from the extras
        // the PendingIntents carry.
        extras.putLong("notification_id", notificationId);
        extras.putLong("conversationId", conversationInfo.getLocalId());
        extras.putLong("extraMessageId", extraLocalId);

        NotificationCompat.InboxStyle textStyle = new NotificationCompat.InboxStyle();
        textStyle.setBigContentTitle(null);
        textStyle.addLine(context.getString(R.string.notification_failed_message));

        NotificationCompat.Builder builder = getDefaultBuilder(context);
        NotificationHelper.configureBuilder(context, true,
                conversationInfo.getDisplayName(),
                context.getString(R.string.notification_failed_message),
                notificationIntent, builder, textStyle, NotificationHelper.NotificationSound.Message);

        builder.addExtras(extras);
        builder.addAction(R.drawable.send_icon_white, context.getString(R.string.notification_action_retry), NotificationHelper.createRetryIntent(context, notificationId, conversationInfo.getLocalId(), conversationInfo.getRemoteId(), extraLocalId, "prividor.intent.action.retry.SEND"));
        // Passing null leaves this notification without a large icon.
        NotificationHelper.setLargeIcon(builder, null);
        NotificationHelper.postBuilderNotification(context, notificationId, builder);
    }

    /**
     * Text that is not a number, including null, which Long.parseLong rejects with
     * NumberFormatException, gives 0. For example "42" gives 84.
     */
    public static int parseNotificationId(String notifyIdStr) {
        long value;
        try { value = Long.parseLong(notifyIdStr); } catch (NumberFormatException e){ return 0;}
        return hashToId(value);
    }

    // folds the long into an int and doubles it, leaving room for the "next" id at +1
    private static int hashToId(long value) {
        // The cast applies before the doubling. For example 5 folds to 5 and gives 10, while
        // 4294967297 (2^32 + 1) folds to 2^32, which cuts to int 0 and gives 0.
        return (int) (value ^ value >>> 32) * 2;
    }

    /**
     * Returns null when no contact matches, or when there are no messages and the list does not
     * hold exactly two contacts.
     */
    public static Contact findRemoteUser(List<MessageInfo> messages, List<Contact> remoteUsers) {
        Contact remoteUser = null;
        if(messages.size() > 0) {
            //first find remote from the first message sent
            for (Contact user : remoteUsers) {
                long userId = user.getId();
                // There is no break, so if several contacts share the id the last one wins. If the
                // first message came from the current user and that user is in the list, the
                // user's own contact is returned.
                if (userId == messages.get(0).getContactId()) {
                    remoteUser = user;
                }
            }
        }
        else if(remoteUsers.size() == 2){
            //with exactly two members, pick the one that isn't the current user
            long userId = AccountManager.getInstance().requireAccountData().getOwnContactId();
            for (Contact user : remoteUsers) {
                if (user.getId() != userId) {
                    remoteUser = user;
                }
            }
        }
        return remoteUser;
    }

    /**
     * Any exception while resolving the MIME type or loading the image, such as a missing avatar
     * URL, makes this return null. The image loader's own result decides whether a drawable is
     * ready immediately.
     */
    public static Drawable loadAvatar(Contact remoteUser) {
        // The ImageView only serves as the load target; the resulting drawable is returned
        // and the view goes out of scope afterwards.
        ImageView dummy = new ImageView(AccountManager.getInstance().getContext());
        try {
            String mimeType = MediaUriResolver.getInstance().getMimeType(Uri.parse(remoteUser.getAvatarUrl()));
            return ImageLoader.getInstance().displayImmediately(dummy, remoteUser.getAvatarUrl(), mimeType, AvatarBinder.imageCallback, AvatarBinder.circleTransform, null);
        } catch (Exception ignored) { }
        return null;
    }

    /**
     * Draws the drawable scaled to the given size into a new ARGB_8888 bitmap, 4 bytes per pixel,
     * so 120 by 120 takes 57,600 bytes.
     */
    public static Bitmap drawableToBitmap(Drawable drawable, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // setBounds changes the drawable passed in, so a drawable shared elsewhere keeps these
        // bounds afterwards.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }
}
