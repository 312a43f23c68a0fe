/*
 * Runs on a background thread and passes a named integer setting to the account manager's
 * setPushToken call. An ApiException is only logged at debug level.
 */
package app.tasks;

import com.prividor.android.exceptions.ApiException;

import app.core.AccountManager;
import app.core.AppLogger;

public class ChangeSettingTask extends BaseTask {

    private static final String logTag = ChangeSettingTask.class.getSimpleName();

    private String settingName;
    private int settingValue;

    public ChangeSettingTask(String settingName, int settingValue) {
        this.settingName = settingName;
        this.settingValue = settingValue;
    }

    @Override
    protected void execute() throws Exception {
        final AccountManager manager = AccountManager.getInstance();

        try {
            manager.setPushToken(settingName, settingValue);
        } catch (ApiException e) {
            // Catching the ApiException here keeps it from reaching BaseTask.run, so for API
            // failures no error is logged and onError is not called.
            AppLogger.logDebug(logTag, e.toString());
        }

    }
}
