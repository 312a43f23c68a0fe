/*
 * Keeps the app's list of open requests in a lazily created singleton, caching it in memory and
 * persisting it as Gson JSON under the OPEN_REQUESTS preference key. The lookup methods load the
 * stored list first when the in-memory list is null, then scan it. setOpenRequests, updateRequest
 * and updateRequestSource change the list, save it sorted by sort timestamp and post an
 * OpenRequestsChangedEvent on the account's event bus, while closeRequestById changes only the
 * in-memory copy. The remaining methods turn a request's created or last-queued time into short
 * elapsed-time strings using Joda-Time and localized string resources.
 */
package app.registry;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import app.core.AccountManager;
import app.core.AppLogger;
import app.cache.query.ConversationStore;
import app.errors.OpenRequestsChangedEvent;
import app.model2.ConversationInfo;
import app.model2.RequestInfo;

import com.prividor.android.R;
import com.prividor.android.api.RequestSource;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.joda.time.Hours;
import org.joda.time.Minutes;
import org.joda.time.Seconds;

public class RequestManager {

    /**
     * Shared instance, created by the first getInstance call and reused afterwards.
     */
    static RequestManager instance;
    /**
     * In-memory cache shared by every caller; null means not loaded yet, and lookups then read it
     * back from preferences. saveRequests sorts it in place.
     */
    List<RequestInfo> openRequests;
    private RequestService requestService;


    /**
     * Orders requests by ascending sort timestamp, so saved lists keep the oldest request first.
     */
    private Comparator<RequestInfo> requestComparator() {
        return new Comparator<RequestInfo>() {
            @Override
            public int compare(RequestInfo request1, RequestInfo request2) {

                // Compares instead of subtracting, so two large long timestamps cannot overflow an
                // int result; for example, 100 against 200 gives -1.
                return request1.getSortTimestamp() < request2.getSortTimestamp() ? -1
                        : (request1.getSortTimestamp() > request2.getSortTimestamp() ? 1 : 0);
            }
        };
    }

    public static RequestManager getInstance() {

        if (instance == null) {
            instance = new RequestManager();
        }

        return instance;
    }

    private void loadRequests() {
        Log.d("RequestManager", "load requests");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AccountManager.getInstance().getContext());
        Gson gson = new Gson();
        String json = prefs.getString("OPEN_REQUESTS", "");
        try {
            // The parse may leave the list null, which is why each caller checks for null again
            // after loading.
            openRequests = gson.fromJson(json, new TypeToken<List<RequestInfo>>() {
            }.getType());
            Log.d("RequestManager", "_openRequests" + openRequests);
        } catch (JsonSyntaxException e) {
            Log.d("RequestManager", "error" + e.getMessage());

            // Drops the unparsable value so later loads do not repeat the error; the list stays
            // null because the assignment above never ran.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("OPEN_REQUESTS", null);
            editor.commit();
        }

    }

    private void saveRequests() {


        Log.d("RequestManager", "save requests");

        // Sorting before serializing keeps the stored JSON in the same order as the in-memory
        // list.
        sortRequests();
        // A null list writes nothing, so the previously stored JSON stays and the next lookup
        // reloads it.
        if (openRequests != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AccountManager.getInstance().getContext());
            Gson gson = new Gson();
            String json = gson.toJson(openRequests);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("OPEN_REQUESTS", json);
            editor.commit();

        }
    }

    /**
     * Posts an OpenRequestsChangedEvent after every replacement, including a null one.
     */
    public void setOpenRequests(List<RequestInfo> openRequests) {
        if (openRequests != null) {
            Log.d("RequestManager", "openRequests :" + openRequests.size());
        } else {
            Log.d("RequestManager", "no openRequests");
        }
        this.openRequests = openRequests;
        saveRequests();
        // Posting after the save means handlers that read the list get it already sorted and
        // persisted.
        AccountManager.getInstance().getEventBus().post(new OpenRequestsChangedEvent());

    }

    /**
     * Matches the argument against the conversation id and returns the first match in list order,
     * or null when nothing matches.
     */
    public RequestInfo getRequestByConversation(long contactId) {


        if (openRequests == null) {
            loadRequests();

        }

        if (openRequests == null || openRequests.size() == 0) {
            return null;
        }

        for (RequestInfo request : openRequests) {
            if (request.getConversation() != null && request.getConversation().getId() == contactId) {
                return request;
            }

        }
        return null;
    }


    public List<RequestInfo> getPendingRequests() {
        if (openRequests == null) {
            loadRequests();
        }

        // The zone only affects display; getMillis stays the same epoch value, so the age check
        // below is zone independent.
        DateTime now = DateTime.now().withZone(DateTimeZone.UTC);
        List<RequestInfo> pendingRequests = new ArrayList<>();


        if (openRequests != null && openRequests.size() > 0) {
            for (RequestInfo requestInfo : openRequests) {
                // skip requests older than a day
                if ((now.getMillis() - requestInfo.getTimestamp()) > 86400 * 1000) {
                    // The limit is 86,400,000 ms, so a request 25 hours old is skipped and one 23
                    // hours old is kept.
                    continue;
                }
                // Keeps only requests whose status is "pending", in any letter case, and whose
                // owner id is 0.
                if (requestInfo.getStatus() != null && requestInfo.getStatus().equalsIgnoreCase("pending") &&
                        requestInfo.getOwnerId() == 0) {
                    pendingRequests.add(requestInfo);
                }
            }
        }

        return pendingRequests;
    }

    /**
     * Sorts the shared list in place; a null or empty list is left as is.
     */
    void sortRequests() {

        if (openRequests == null || openRequests.size() == 0) {
            return;
        }

        Collections.sort(openRequests, requestComparator());
    }

    /**
     * Joins the creator's first and last name, the localized alert text and the bot name, adding
     * no separator except the single space between the names. Each part is skipped when its source
     * is null.
     */
    public String buildAlertText(RequestInfo requestInfo) {

        StringBuilder builder = new StringBuilder();
        Context context = AccountManager.getInstance().getContext();
        if (requestInfo.getCreator() != null) {
            builder.append(requestInfo.getCreator().getFirstName());
            builder.append(' ');
            builder.append(requestInfo.getCreator().getLastName());
        }

        if (context != null) {
            builder.append(context.getString(R.string.new_request_alert_text));
        }

        if (requestInfo.getBotName() != null) {
            builder.append(requestInfo.getBotName());
        }
        return builder.toString();


    }

    public boolean hasActiveRequest(long contactId) {

        if (openRequests == null) {
            loadRequests();
        }
        if (openRequests == null || openRequests.size() == 0) {
            return false;
        }

        // Iterates over a copy, so changes to the shared list made during this loop cannot break
        // it.
        for (RequestInfo request : new ArrayList<>(openRequests)) {
            if (request.getConversation() != null && request.getConversation().getId() == contactId &&
                    (!"closed".equalsIgnoreCase(request.getStatus()))) {
                return true;
            }

        }
        return false;

    }

    public RequestService getRequestService() {
        if (requestService == null) {
            requestService = new RequestService();
        }
        return requestService;
    }

    /**
     * Matches the argument against the request id, not the conversation id. The first matching
     * request decides the answer: the muted flag of its local conversation record, or false when
     * there is no record.
     */
    public boolean hasAvailableTalker(long contactId) {

        if (openRequests == null) {
            loadRequests();
        }
        if (openRequests == null || openRequests.size() <= 0) {
            return false;
        }
        // Without account data there is nothing to look up, so the answer is false.
        ConversationStore store = AccountManager.getInstance().requireAccountData();
        if (store == null) {
            return false;
        }
        for (RequestInfo request : openRequests) {
            if (request.getId() == contactId && request.getConversation() != null) {
                ConversationInfo info = store.getConversationRecordByRemote(request.getConversation().getId());
                if (info == null) {
                    return false;
                } else {
                   return info.isMuted();
                }

            }

        }

        return false;
    }

    /**
     * Does not load from preferences, save or post an event, so the closed status lives only in
     * memory until a later save.
     */
    public RequestInfo closeRequestById(long id) {
        if (openRequests == null || openRequests.size() == 0) {
            return null;
        }

        for (RequestInfo request : openRequests) {
            try {
                if (request.getId() == id) {
                    request.setStatus("closed");
                    return request;
                }
            } catch (ConcurrentModificationException ex) {
                AppLogger.logInfo("RequestManager", ex.toString(), new Object[0]);

            }


        }
        return null;

    }

    /**
     * Counts from the creation time only. Under 60 seconds it gives the count plus the full
     * seconds label, for example "45 " followed by that string; otherwise it defers to
     * getRelativeTime, which prefers the last-queued time.
     */
    public String getElapsedTime(RequestInfo requestInfo) {

        DateTime now = DateTime.now().withZone(DateTimeZone.UTC);
        long seconds = secondsBetween(new DateTime(requestInfo.getCreatedAt()), now);

        if (seconds < 60) {
            return seconds + " " +
                    AccountManager.getInstance().getContext().
                            getString(R.string.request_time_unit_seconds_full);
        } else {
            return getRelativeTime(requestInfo);
        }


    }

    /**
     * Positive when oldDate is before now.
     */
    private long secondsBetween(DateTime oldDate, DateTime now) {
        return Seconds.secondsBetween(oldDate, now).getSeconds();
    }

    /**
     * The parameters are passed to Joda in reverse order, so the result is positive when from is
     * earlier than to.
     */
    private long minutesBetween(DateTime to, DateTime from) {
        return Minutes.minutesBetween(from, to).getMinutes();

    }

    /**
     * Also reversed: Hours.hoursBetween(to, from) is positive when to is earlier than from, as in
     * the call hoursBetween(now, from).
     */
    private long hoursBetween(DateTime from, DateTime to) {
        return Hours.hoursBetween(to, from).getHours();
    }


    /**
     * Counts whole 24-hour days rather than calendar dates, so 23:00 and 01:00 the next day, two
     * hours apart, count as the same day.
     */
    private boolean isSameDay(DateTime from, DateTime to) {

        long days = Days.daysBetween(to, from).getDays();
        return days == 0;

    }

    /**
     * Also true when from lies in the future, because the seconds value is then negative.
     */
    private boolean isWithinMinute(DateTime to, DateTime from) {
        long seconds = secondsBetween(from, to);
        return (seconds < 60);
    }

    private boolean isWithinHour(DateTime to, DateTime from) {
        return (minutesBetween(to, from) < 60);
    }


    /**
     * Uses the last-queued time when it is nonzero and the creation time otherwise. Under a minute
     * it returns the "just now" text; otherwise it joins the number from getElapsedString and the
     * label from getTimeUnit with a space, for example "1" and the hour label after 90 minutes.
     */
    public String getRelativeTime(RequestInfo request) {

        if (request == null) {
            return "";
        }

        DateTime now = DateTime.now().withZone(DateTimeZone.UTC);
        DateTime from;
        if (request.getLastQueuedAt() == 0) {
            from = new DateTime(request.getCreatedAt());
        } else {
            from = new DateTime(request.getLastQueuedAt());
        }

        if (isWithinMinute(now, from)) {
            String str = AccountManager.getInstance().getContext().getString(R.string.request_time_unit_just_now);

            return str;
        }

        return getElapsedString(request) + " " + getTimeUnit(request);

    }

    /**
     * Picks the label tier from the same reference time: seconds under one minute, minutes under
     * one hour, hours under one full day, and days otherwise. Singular labels are used only when
     * the count is exactly 1; for example 90 minutes gives 1 hour and the "hr" label.
     */
    public String getTimeUnit(RequestInfo request) {

        DateTime now = DateTime.now().withZone(DateTimeZone.UTC);
        DateTime from;
        if (request.getLastQueuedAt() == 0) {
            from = new DateTime(request.getCreatedAt());
        } else {
            from = new DateTime(request.getLastQueuedAt());
        }

        if (isWithinMinute(now, from)) {
            return AccountManager.getInstance().getContext().getString(R.string.request_time_unit_sec);

        } else if (isWithinHour(now, from)) {
            return AccountManager.getInstance().getContext().getString(R.string.request_time_unit_min);
        } else if (isSameDay(now, from)) {
            long hours = hoursBetween(now, from);
            if (hours == 1) {
                return AccountManager.getInstance().getContext().getString(R.string.request_time_unit_hr);
            }
            return AccountManager.getInstance().getContext().getString(R.string.request_time_unit_hrs);
        } else {
            long days = Days.daysBetween(from, now).getDays();
            if (days == 1) {
                return AccountManager.getInstance().getContext().getString(R.string.request_time_unit_day);
            }
            return AccountManager.getInstance().getContext().getString(R.string.request_time_unit_days);
        }
    }

    /**
     * Gives the count that matches getTimeUnit's tier. For example, 30 minutes gives "30", 5 hours
     * gives "5" and 30 hours gives "1" as whole days.
     */
    public String getElapsedString(RequestInfo request) {

        if (request == null) {
            return "";
        }

        DateTime from;
        DateTime now = DateTime.now().withZone(DateTimeZone.UTC);
        if (request.getLastQueuedAt() == 0) {
            from = new DateTime(request.getCreatedAt());
        } else {
            from = new DateTime(request.getLastQueuedAt());
        }

        if (isWithinMinute(now, from)) {
            return String.valueOf(secondsBetween(from, now));
        } else if (isWithinHour(now, from)) {
            return String.valueOf(minutesBetween(now, from));
        } else {
            long hours = hoursBetween(now, from);
            if (isSameDay(now, from)) {
                return String.valueOf(hours);
            } else {
                long days = Days.daysBetween(from, now).getDays();
                return String.valueOf(days);
            }
        }
    }

    /**
     * An id of 0 and an empty or unloaded list are ignored, and the list is not read from
     * preferences here.
     */
    public void updateRequest(long id, long ownerId, String status) {
        if (openRequests == null || openRequests.size() == 0 || id == 0) {
            return;
        }

        for (RequestInfo request : openRequests) {
            try {
                if (request.getId() == id) {
                    // An owner id of 0 keeps the current owner, but the status is always
                    // overwritten, even with null.
                    if (ownerId != 0) {
                        request.setOwnerId(ownerId);
                    }
                    request.setStatus(status);
                    // Only the first request with this id changes; it is saved and announced, then
                    // the method returns.
                    saveRequests();
                    AccountManager.getInstance().getEventBus().post(new OpenRequestsChangedEvent());
                    return;

                }
            } catch ( ConcurrentModificationException ex) {
                AppLogger.logInfo("RequestManager", ex.toString(), new Object[0]);

            }

        }

    }

    /**
     * Measures from the sort timestamp, not from the created or queued time, and is true within 60
     * seconds.
     */
    public boolean isRecent(RequestInfo request) {
        DateTime now = DateTime.now().withZone(DateTimeZone.UTC);
        DateTime from;
        from = new DateTime(request.getSortTimestamp());


        if (isWithinMinute(now, from)) {
            return true;
        }
        return false;

    }

    /**
     * Works like updateRequest: it needs a loaded list and a nonzero id, and it saves and posts
     * for the first match only.
     */
    public void updateRequestSource(long id, RequestSource source) {
        if (openRequests == null || openRequests.size() == 0 || id == 0) {
            return;
        }

        for (RequestInfo request : openRequests) {
            try {
                if (request.getId() == id) {
                    request.setSource(source);
                    saveRequests();
                    AccountManager.getInstance().getEventBus().post(new OpenRequestsChangedEvent());
                    return;

                }
            } catch (ConcurrentModificationException ex) {
                AppLogger.logInfo("RequestManager", ex.toString(), new Object[0]);

            }

        }

    }
    /**
     * Removes only the stored copy; a list already in memory is still returned by lookups until it
     * is replaced.
     */
    public void clearSavedRequests() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AccountManager.getInstance().getContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("OPEN_REQUESTS").commit();
    }
}
