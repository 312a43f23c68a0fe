/*
 * Runs the full account refresh. A single refresh call returns related talkers, favorites,
 * favorite conversations, configuration and the current talker, and doWork writes each part to the
 * local store in turn. The static applyConfig, applyPermissions and applyPhoneNumbers helpers are
 * also used by ConfigSync and take the target store as a parameter. A 401 response becomes an
 * unauthorized callback on the main thread instead of an error; any other ApiException is
 * rethrown.
 */
package app.sync;

import android.os.Handler;

import com.prividor.android.api.Config;
import com.prividor.android.api.Conversation;
import com.prividor.android.api.PrividorPhoneNumber;
import com.prividor.android.api.Mqtt;
import com.prividor.android.api.Permissions;
import com.prividor.android.api.RefreshEnvelope;
import com.prividor.android.api.SalesforceAccount;
import com.prividor.android.api.Talker;
import com.prividor.android.api.config.VoiceCall;
import com.prividor.android.application.PrividorApplication;
import com.prividor.android.exceptions.ApiException;
import com.prividor.android.exceptions.PrividorException;
import com.prividor.android.profile.donotdisturb.DndPreferences;
import com.prividor.android.profile.donotdisturb.DndTimeEvent;

import app.cache.query.ConversationStore;
import app.core.util.Lists;
import app.core.AccountManager;
import app.errors.RefreshResult;
import app.model2.Contact;
import app.model2.PhoneNumberInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.joda.time.DateTime;

public class RefreshSync extends SyncTask {
   public RefreshSync(SyncManager syncManager, AtomicBoolean stopFlag) {
      super(syncManager, stopFlag);
   }

   private void updateConversations(List<Conversation> conversations) {
      // The conversations are saved first with the UPDATE direction. Their remote ids are then
      // recorded as the favorite conversation ids, in the order the server sent them.
      this.database().saveConversations(conversations, ConversationStore.FetchDirection.UPDATE);

      long[] ids = new long[conversations.size()];

      for(int i = 0; i < ids.length; ++i) {
         ids[i] = conversations.get(i).getId();
      }

      this.database().setFavoriteRemoteConversationIds(0L, ids);
   }

   private void updateFavorites(List<Talker> talkers) {
      // All talkers are saved as contacts. Only those flagged favorite contribute their address to
      // the favorite list. Example: three talkers, one favorite, gives three saved contacts and a
      // one-address list.
      ArrayList<Contact> contacts = new ArrayList<>(talkers.size());

      for (Talker talker : talkers) {
         contacts.add(Contact.fromTalker(talker));
      }

      this.database().saveContacts(contacts);
      List<String> favoriteAddresses = Lists.newArrayList();

      for (Contact contact : contacts) {
         if (contact.isFavorite()) {
            favoriteAddresses.add(contact.getAddress());
         }
      }

      this.database().setFavoriteContactsByEmail(favoriteAddresses);
   }

   private void updateRelevant(List<Talker> talkers) {
      // Related talkers are only saved as contacts; no favorite flags are set here.
      ArrayList contacts = new ArrayList(talkers.size());

      Contact contact;
      for(Iterator it = talkers.iterator(); it.hasNext(); contacts.add(contact)) {
         Talker talker = (Talker)it.next();
         contact = Contact.fromTalker(talker);
      }

      this.database().saveContacts(contacts);
   }

   @Override
   protected Object successResult() {
      return new RefreshResult();
   }

   @Override
   protected void doWork() throws ApiException {
      try {
         RefreshEnvelope envelope = this.api().refresh();
         this.updateRelevant(envelope.getRelevantTalkers());
         this.updateFavorites(envelope.getFavoriteTalkers());
         this.updateConversations(envelope.getFavoriteConversations());
         this.updateSalesforce(envelope.getSalesforceAccount());
         Config config = envelope.getConfig();
         applyConfig(config, this.database());
         applyPermissions(config, this.database());
         applyPhoneNumbers(config, this.database());
         // Mute handling runs after the static config helpers and reads the same config object.
         this.applyMuteUntil(config);
         Talker talker = envelope.getTalker();
         this.updatePhone(talker);
         this.updateSubscription(talker);
         if(envelope.getPhoneNumberToConfirm() != null) {
            // Shown only when the server reports a number awaiting confirmation.
            this.app().showPhoneConfirmation(envelope.getPhoneNumberToConfirm());
         }

         if(this.isStopRequested()) {
            // While isStopRequested() reports true, this same instance is queued again after the
            // talker sync interval.
            this.syncManager.scheduleAfter(this, SyncManager.talkerSyncIntervalMs, TimeUnit.MILLISECONDS);
         }

         // Reached only when every step above succeeded, after the next refresh has been queued.
         this.postSuccessResult();
      } catch (ApiException ex) {
         // An exception without an envelope counts as status 0 and is rethrown.
         int status = ex.getEnvelope() != null?ex.getEnvelope().getHttpStatusCode():0;
         if(status == 401) {
            (new Handler(AccountManager.getInstance().getContext().getMainLooper())).post(new Runnable() {
               @Override
               public void run() {
                  PrividorApplication.onUnauthorized();
               }
            });
         } else {
            throw ex;
         }
      }
   }

   public static void applyPermissions(Config config, ConversationStore settings) {
      // A null config leaves all stored settings unchanged; the same guard appears in applyConfig
      // and applyPhoneNumbers.
      if(config != null) {
         Permissions permissions = config.getPermissions();
         settings.setConversationSharingDisabled(permissions.getDisableConversationSharing());
         settings.setRatingReminderPermission(permissions.getRatingReminder());
      }
   }

   public static void applyConfig(Config config, ConversationStore settings) {
      if(config != null) {
         settings.setHighSecurityDomain(config.getHighSecurity().booleanValue());
         settings.setDomainMessageRetentionPeriod(config.getMessageRetentionPeriod().longValue());
         // Without real-time settings the MQTT config is cleared to null, but the typing setting
         // keeps its previous value.
         if(config.getRealTime() != null) {
            settings.setMqttConfig(config.getRealTime().getMqtt());
            settings.setTyping(config.getRealTime().getTyping());
         } else {
            settings.setMqttConfig((Mqtt)null);
         }

         VoiceCall voiceCall = config.getVoiceCall();
         // Without voice call settings the stored call token is left as it was.
         if(voiceCall != null) {
            settings.setTwilioVoipCallToken(voiceCall.getTwilioToken());
         }

         settings.setVideoCallSettings(config.getVideoCall());
         settings.setMaxMessageEditPeriod(config.getMaxMessageEditPeriod());
      }
   }

   private void updateSubscription(Talker talker) {
      this.database().setSubscription(talker.getSubscription());
   }

   public static void applyPhoneNumbers(Config config, ConversationStore settings) {
      if(config != null) {
         List prividorNumbers = config.getPrividorPhoneNumbers();
         // Each server phone number is converted to a PhoneNumberInfo, keeping the order, and the
         // whole list is stored at once.
         ArrayList list = new ArrayList(prividorNumbers.size());

         PrividorPhoneNumber prividorNumber;
         PhoneNumberInfo record;
         for(Iterator it = prividorNumbers.iterator(); it.hasNext(); list.add(record)) {
            prividorNumber = (PrividorPhoneNumber)it.next();
            record = PhoneNumberInfo.fromPrividorPhoneNumber(prividorNumber);
         }

         settings.setPrividorPhoneNumbers(list);
      }
   }

   private void updateSalesforce(SalesforceAccount salesforceAccount) {
      this.database().setSalesforceAccount(salesforceAccount);
   }

   private void updatePhone(Talker talker) {
      this.database().setPhoneNumber(talker.getPhoneNumber());
   }

   private void applyMuteUntil(Config config) {
      DateTime doNotDisturbUntil;
      // Parsed as ISO-8601 text. A missing value gives null, which is both posted and stored.
      if(config.getMuteUntil() != null) {
         doNotDisturbUntil = DateTime.parse(config.getMuteUntil());
      } else {
         doNotDisturbUntil = null;
      }

      // The DndTimeEvent is posted before the preference is written.
      AccountManager.getInstance().getEventBus().post(new DndTimeEvent(doNotDisturbUntil));
      (new DndPreferences()).setDoNotDisturbUntil(doNotDisturbUntil);
   }

   @Override
   protected Object errorResult(PrividorException ex) {
      return new RefreshResult(ex);
   }
}
