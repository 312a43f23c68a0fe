/*
 * Tracks which contacts are typing in each conversation and turns that state into indicator text.
 * startTyping stamps a contact with the current time and stopTyping removes it. isTyping and
 * buildTypingText first drop stamps older than the account's peer timeout, so typers expire
 * without an explicit stop. Every public instance method synchronizes on the shared instance from
 * getInstance, and a static helper reads a numeric id from a path.
 */
package com.prividor.android.conversation;

import android.content.res.Resources;
import android.util.Log;

import com.prividor.android.R;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.core.AccountManager;
import app.model2.Contact;

public class TypingIndicatorManager {

    /**
     * Maps conversation id to a map of contact id to the time, in milliseconds since the epoch, of
     * that contact's latest startTyping call.
     */
    private Hashtable<Long, HashMap<Long,Long>> typingUsers = new Hashtable<Long, HashMap<Long,Long>>();
    static TypingIndicatorManager instance;

    public static TypingIndicatorManager getInstance() {
        if (instance == null) {
            instance = new TypingIndicatorManager();
        }
        return instance;
    }

    /**
     * Removes one contact's entry; for an unknown conversation it stores an empty map instead.
     */
    public synchronized void stopTyping(long conversationId, long contactId) {
        HashMap<Long,Long> users;

        if (typingUsers.containsKey(conversationId)) {
            users = typingUsers.get(conversationId);
        } else {
            users = new HashMap<Long,Long>();
        }

        Iterator<Map.Entry<Long, Long>> iterator = users.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, Long> currentRecord = iterator.next();
            if (currentRecord.getKey() == contactId) {
                iterator.remove();
            }
        }

        typingUsers.put(conversationId, users);
    }

    public synchronized boolean isTyping(long conversationId) {
        // Prunes expired entries as a side effect, so this check changes the stored map.
        return typingUsers.get(conversationId) != null && pruneExpired(typingUsers.get(conversationId)).size() > 0;
    }

    public synchronized void startTyping(long conversationId, long contactId) {
        long now = System.currentTimeMillis();
        HashMap<Long,Long> users;

        if (typingUsers.containsKey(conversationId)) {
            users = typingUsers.get(conversationId);
        } else {
            users = new HashMap<Long,Long>();
        }

        // Repeated calls refresh the timestamp, which extends the contact's window by one more
        // peer timeout.
        users.put(contactId, now);
        typingUsers.put(conversationId, users);
    }

    /**
     * Removes, in place, entries older than the account's peer timeout and returns the same map;
     * e.g. with a 5000 ms timeout, an entry set 6000 ms ago is removed and one set 5000 ms ago
     * stays.
     */
    public synchronized HashMap<Long, Long> pruneExpired(HashMap<Long, Long> users) {
        long now = System.currentTimeMillis();

        Iterator<Map.Entry<Long, Long>> iterator = users.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, Long> currentRecord = iterator.next();

            if (now - currentRecord.getValue() > AccountManager.getInstance().requireAccountData().getTypingState().getPeerTimeoutMs()) {
                iterator.remove();
            }
        }

        return users;
    }

    /**
     * Returns empty text when the conversation is unknown, resources are null or every typer has
     * expired.
     */
    public synchronized String buildTypingText(long conversationId, List<Contact> participants, Resources resources) {
        if (typingUsers.containsKey(conversationId) && resources != null) {
            HashMap<Long,Long> users = typingUsers.get(conversationId);
            pruneExpired(users);

            int userCount = users.size();
            if (userCount <= 0) {
                return "";
            }

            // Both names are listed for two typers; otherwise only the first name is used
            StringBuilder sb = new StringBuilder();
            int count = 0;
            // The order follows HashMap iteration, so which name comes first does not follow the
            // order of startTyping calls.
            for (Map.Entry<Long, Long> entry : users.entrySet()) {

                sb.append(resolveTyperName(entry.getKey(), participants));
                if (userCount != 2) {
                    break;
                }

                if (++count < userCount) {
                    sb.append(resources.getString(R.string.typing_indicator_and_text));
                }
            }

            if (userCount == 1) {
                return resources.getString(R.string.typing_indicator_single_typing_text, sb.toString());
            }

            if (userCount == 2) {
                return resources.getString(R.string.typing_indicator_two_typing_text, sb.toString());
            }

            // For three or more typers the text is the first name, the and text, then the multiple
            // text with the remaining count; e.g. four typers give one name plus 3.
            if (userCount > 2) {

                int diff = users.size() - 1;
                if (diff > 0) {
                    sb.append(resources.getString(R.string.typing_indicator_and_text));
                    sb.append(resources.getString(R.string.typing_indicator_multiple_typing_text, diff));
                }

                return sb.toString();
            }
        }

        return "";
    }

    /**
     * Picks the shortest form that tells this contact apart from participants with the same first
     * name, ignoring case: the first name if none match, the short name if only first names clash,
     * and the full name as soon as one also shares the short name. An unknown talker gives empty
     * text.
     */
    private String resolveTyperName(long contactId, List<Contact> participants) {
        Contact contact = AccountManager.getInstance().requireAccountData().getContactByTalkerId(contactId);
        if (contact == null) {
            return "";
        }

        boolean isUnique = true;
        for (Contact participant : participants) {
            if (participant.getFirstName().equalsIgnoreCase(contact.getFirstName())) {
                // A participant with the same creation time is taken to be the contact itself and
                // is skipped.
                if (contact.getCreatedAt() == participant.getCreatedAt()) {
                    continue;
                } else {
                    isUnique = false;
                }

                if (participant.getShortName().equalsIgnoreCase(contact.getShortName())) {
                    return contact.getFullName();
                }
            }
        }

        if (isUnique) {
            return contact.getFirstName();
        } else {
            return contact.getShortName();
        }
    }

    // Reads the id between the first and the last '/' of the path; 0 when there is none
    public static long parseIdFromPath(String url) {
        Long convoId = 0L;
        // With no slash both indexes are -1, and with a single slash they are equal; either way
        // the method returns 0.
        if (url.indexOf('/')+1 > url.length() || url.lastIndexOf('/') <= url.indexOf('/')) {
            return convoId;
        }

        // Example: /42/typing yields 42, while /conversations/42/typing yields conversations/42,
        // which fails to parse and returns 0 after logging.
        String strVal = url.substring(url.indexOf('/')+1, url.lastIndexOf('/'));
        // Adjacent first and last slashes leave empty text here.
        if (strVal == null || strVal.length() == 0){
            return convoId;
        }

        try {
            convoId = Long.parseLong(strVal);
        } catch (NumberFormatException nfe) {
            Log.e("TypingIndicatorManager", nfe.getMessage());
        }

        return convoId;
    }
}
