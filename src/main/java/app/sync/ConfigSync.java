/*
 * Fetches the account configuration from the API and stores it through the three static
 * RefreshSync helpers. The constructor takes the client and account store from AccountManager
 * once. When no account data exists, both stay null and execute returns without making a request.
 */
package app.sync;

import com.prividor.android.api.Config;
import com.prividor.android.api.PrividorClient;

import app.cache.query.ConversationStore;
import app.core.AccountManager;
import app.tasks.BaseTask;

public class ConfigSync extends BaseTask {
   private final PrividorClient client;
   private final ConversationStore settings;

   public ConfigSync() {
      AccountManager accountManager = AccountManager.getInstance();
      if (accountManager.hasAccountData()) {
         this.client = accountManager.getApiClient();
         this.settings = accountManager.requireAccountData();
      } else {
         this.client = null;
         this.settings = null;
      }
   }

   @Override
   protected void execute() throws Exception {
      if (this.client == null) {
    	  return;
      }
      Config config = this.client.config().getConfig();
      RefreshSync.applyConfig(config, this.settings);
      RefreshSync.applyPermissions(config, this.settings);
      RefreshSync.applyPhoneNumbers(config, this.settings);
   }

}
