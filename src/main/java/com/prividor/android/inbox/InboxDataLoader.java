/*
 * Loads two short inbox previews through the account dispatcher: this week's calendar meetings and
 * the most recent objects of a linked salesforce account. Each DebouncedTask delivers into a field
 * that holds at most two items, or null when nothing came back, and the getters expose these
 * fields. refresh runs both loaders. The recent-object loader runs only when the account data has
 * a linked salesforce account, and it receives the stored cache timestamp to decide whether cached
 * data is fresh enough.
 */
package com.prividor.android.inbox;

import com.prividor.android.api.SalesforceObject;
import com.prividor.android.api.SalesforceRecentEnvelope;
import com.prividor.android.exceptions.ApiException;
import com.prividor.android.meetings.CalendarEvent;
import com.prividor.android.meetings.CalendarMeetingsLoader;

import java.util.List;

import app.core.AccountManager;
import app.core.TaskScheduler.ApiTask;
import app.core.TaskScheduler.DebouncedTask;

import org.joda.time.DateTime;

public class InboxDataLoader {

  /**
   * Null until a load delivers, and null again when the last result was empty; otherwise a
   * two-slot array.
   */
  private SalesforceObject[] salesforceObjects;
  private CalendarEvent[] meetings;
  private CalendarMeetingsLoader meetingsProvider;

  public InboxDataLoader(CalendarMeetingsLoader meetingsProvider) {
    this.meetingsProvider = meetingsProvider;
  }

  public void refreshMeetings() {
    // Passes null because the meetings task takes no parameter.
    AccountManager.getInstance().getDispatcher().execute(meetingsLoader, null);
  }

  public void loadSalesforceRecent() {
    AccountManager accountManager = AccountManager.getInstance();
    if (accountManager.requireAccountData() != null &&
        accountManager.requireAccountData().getSalesforceAccount() != null) {
      accountManager.getDispatcher().execute(salesforceLoader, accountManager.requireAccountData().getSalesforceCacheTimestampValue());
    }
  }

  public SalesforceObject[] getSalesforceObjects() {
    return salesforceObjects;
  }

  /**
   * Has the same effect as calling refreshMeetings and then loadSalesforceRecent.
   */
  public void refresh() {
    AccountManager accountManager = AccountManager.getInstance();
    accountManager.getDispatcher().execute(meetingsLoader, null);
    if (accountManager.requireAccountData() != null &&
        accountManager.requireAccountData().getSalesforceAccount() != null) {
      accountManager.getDispatcher().execute(salesforceLoader, accountManager.requireAccountData().getSalesforceCacheTimestampValue());
    }
  }

  public CalendarEvent[] getMeetings() {
    return meetings;
  }

  /**
   * Determines if the cache timestamp is missing or older than one day
   */
  private boolean isStale(Long cacheTimestamp) {
    if (cacheTimestamp == null) {
      return true;
    }
    // For example, a timestamp 25 hours old lies before now minus one day, so it is stale; one 23
    // hours old is not.
    return DateTime.now().minusDays(1).isAfter(cacheTimestamp);
  }

  private DebouncedTask<Void, List<CalendarEvent>> meetingsLoader = new DebouncedTask<Void, List<CalendarEvent>>() {
    @Override
    public List<CalendarEvent> process(Void unused) {
      return meetingsProvider.getWeekMeetings();
    }

    @Override
    public void deliver(List<CalendarEvent> result, Void param) {

      if (result == null || result.isEmpty()) {
        meetings = null;
      } else {
        // The array always has two slots. With a single meeting the second slot stays null, so
        // readers must handle a null entry.
        meetings = new CalendarEvent[2];
        for (int i = 0; i < result.size() && i < 2; i++) {
          meetings[i] = result.get(i);
        }
      }
    }
  };

  private DebouncedTask<Long, List<SalesforceObject>> salesforceLoader = new ApiTask<Long, List<SalesforceObject>>() {

    @Override
    protected List<SalesforceObject> compute(Long updatedAt) throws ApiException {

      AccountManager accountManager = AccountManager.getInstance();

      // A cached envelope is posted at once through postResult with a null param, ahead of any
      // network fetch.
      SalesforceRecentEnvelope cacheResult = accountManager.getApiClient().fetchSalesforceRecentFromCache();
      if (cacheResult != null) {
        postResult(cacheResult.getSalesforceObjects(), null);
      }

      List<SalesforceObject> salesforceObjects;

      // Fetches from the network when there is no cache, or when the passed timestamp is missing
      // or more than a day old. The timestamp is renewed only when that fetch returns at least one
      // object, so after an empty reply the next call still treats the cache as stale.
      if (cacheResult == null || isStale(updatedAt)) {
        salesforceObjects = accountManager.getApiClient().fetchSalesforceRecent().getSalesforceObjects();
        if (salesforceObjects != null && !salesforceObjects.isEmpty()) {
          accountManager.requireAccountData().setSalesforceCacheTimestamp(DateTime.now().getMillis());
        }
      } else {
        salesforceObjects = cacheResult.getSalesforceObjects();
      }

      return salesforceObjects;
    }

    @Override
    protected void deliverWithError(List<SalesforceObject> result, Long params, ApiException error) {

      // Trims to two slots as the meetings do, but the full result list is handed to
      // onSalesforceObjectsChanged.
      if (result == null || result.isEmpty()) {
        salesforceObjects = null;
      } else {
        salesforceObjects = new SalesforceObject[2];
        for (int i = 0; i < result.size() && i < 2; i++) {
          salesforceObjects[i] = result.get(i);
        }
      }
      // Keep the account data in sync with the recent objects
      AccountManager.getInstance().requireAccountData().onSalesforceObjectsChanged(result);
    }
  };
}
