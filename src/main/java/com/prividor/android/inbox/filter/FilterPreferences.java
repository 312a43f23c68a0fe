/*
 * Keeps the inbox search filter's selections (requester, owner, hotline and hotline number) in the
 * fields of one shared instance, so any caller of getInstance reads what another set. Ids use 0
 * and strings null for "not set". clear restores those values, and countActiveFilters relies on
 * them.
 */
package com.prividor.android.inbox.filter;

import android.content.Context;

import app.core.AccountManager;

/**
 * Holds the state of the search filter in memory.
 */

public class FilterPreferences {

   /**
    * The instance is built when the class loads, so AccountManager must already hold a context by
    * first use.
    */
   private static final FilterPreferences INSTANCE = new FilterPreferences(AccountManager.getInstance().getContext());

   private String hotlineNumber;
   private String hotlineName;
   private String requesterName;
   private String ownerName;
   private long ownerId;
   private long requesterId;

   private long hotlineOwnerId;
   private long hotlineId;

   /**
    * The result of getSharedPreferences is not stored, so filter values live only in the fields
    * above and are lost with the process.
    */
   public FilterPreferences(Context context) {
      context.getSharedPreferences("SEARCH_FILTER_PREFERENCE", Context.MODE_PRIVATE);
   }

   public static FilterPreferences getInstance() {
      return INSTANCE;
   }

   public void setHotlineName(String title) {
      hotlineName = title;
   }

   public void setOwnerName(String name) {
      ownerName = name;
   }

   public void setRequesterName(String name) {
      requesterName = name;
   }

   public void setRequesterId(long id) {
      requesterId = id;
   }

   public long getOwnerId() {
      return ownerId;
   }

   public long getRequesterId() {
      return requesterId;
   }

   public String getHotlineName() {
      return hotlineName;
   }

   public String getOwnerName() {
      return ownerName;
   }

   public String getRequesterName() {
      return requesterName;
   }

   public String getHotlineNumber() {
      return hotlineNumber;
   }

   public void setHotlineOwnerId(long id) {
      hotlineOwnerId = id;
   }

   public void setHotlineId(long id) {
      hotlineId = id;
   }

   public void setOwnerId(long id) {
      ownerId = id;
   }

   public void setHotlineNumber(String hotlineNumber) {
      this.hotlineNumber = hotlineNumber;
   }

   /**
    * Clears all filter values
    */
   public void clear() {
      requesterId = 0;
      ownerId = 0;
      hotlineId = 0;
      hotlineOwnerId = 0;
      hotlineNumber = null;
      hotlineName = null;
      ownerName = null;
      requesterName = null;
   }

   /**
    * Returns the hotline owner id, or 0 when no hotline is selected
    */
   public long getHotlineOwnerId() {
      // An owner id left over after hotlineId was reset to 0, as SearchFilterManager.clearFilter
      // does, is hidden here: hotlineId 0 with hotlineOwnerId 7 returns 0.
      if (hotlineId == 0) return 0;
      return hotlineOwnerId;
   }

   public long getHotlineId() {
      return hotlineId;
   }

   /**
    * Counts one each for a non-zero requester id, owner id and hotline id, and a non-empty hotline
    * number, so the result is 0 to 4. Names and the hotline owner id are not counted. For example,
    * requesterId 5 with hotlineNumber "" gives 1.
    */
   public int countActiveFilters() {
      int counter = 0;
      counter += 0;
      counter += getRequesterId() == 0 ? 0 : 1;
      counter += getOwnerId() == 0 ? 0 : 1;
      counter += getHotlineId() == 0 ? 0 : 1 ;
      counter += getHotlineNumber() == null || getHotlineNumber().isEmpty() ? 0 : 1;

      return counter;
   }
}
