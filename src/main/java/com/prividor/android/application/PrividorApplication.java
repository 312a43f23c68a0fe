package com.prividor.android.application;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.evernote.android.job.JobManager;
import com.prividor.android.R;
import com.prividor.android.activity.MainActivity;
import com.prividor.android.api.EmailMessagesClient;
import com.prividor.android.api.PrividorClient;
import com.prividor.android.api.PrividorClientImpl;
import com.prividor.android.realtime.BackgroundJobCreator;
import com.prividor.android.realtime.mqtt.MqttClientImpl;

import java.util.concurrent.Executors;

import app.core.AccountManager;
import app.core.AppLogger;

/**
 * The application: builds the clients and the account manager, and restores the stored account.
 */
public class PrividorApplication extends Application {

    private static PrividorApplication instance;
    private PrividorClient apiClient;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Crash reporting stays off in debug and test builds, as in AppLogger.setUser.
        if (!isDebugBuild() && !isTestBuild()) {
            AppLogger.init(this);
        }
        // Jobs are scheduled once the account loads, so their creator is registered first.
        JobManager.create(this).addJobCreator(new BackgroundJobCreator());
        // The manager is built on the main thread (its Handler binds here); the API client needs
        // its user agent, so it is set right after.
        AccountManager.create(this, null, new MqttClientImpl(this), new EmailMessagesClient(),
                Executors.newScheduledThreadPool(4));
        resetNetworkClients();
        AccountManager.getInstance().loadAccount();
        AccountManager.getInstance().schedulePushRegistration();
    }

    /** Rebuilds the API client for the homebase URL setting, else the built-in URL. */
    public static void resetNetworkClients() {
        AccountManager manager = AccountManager.getInstance();
        String url = manager.getAccountPrefs().getHomebaseUrl();
        instance.apiClient = new PrividorClientImpl(instance, manager.getUserAgent(),
                url != null ? url : instance.getString(R.string.base_url));
        manager.setApiClient(instance.apiClient);
    }

    /** Ends the session and goes back to the launcher, which shows sign-in. */
    public static void signOut() {
        AccountManager.getInstance().signOut();
        instance.startActivity(new Intent(instance, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    /** A 401 for the session's token: the account needs signing in again (the expired screen). */
    public static void onUnauthorized() {
        if (AccountManager.getInstance().compareAndSetState(6, 7)) {
            instance.startActivity(new Intent(instance, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        }
    }

    public PrividorClient getApiClient() {
        return apiClient;
    }

    public int getVersionCode() {
        return getPackageInfo().versionCode;
    }

    public String getVersionName() {
        return getPackageInfo().versionName;
    }

    private PackageInfo getPackageInfo() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean isInForeground() {
        return AccountManager.getInstance().getActivityTracker().isInForeground();
    }

    /** True only in a run whose permission checker and real-time manager are handed in from outside; the app is never one. */
    public boolean isBackground() {
        return false;
    }

    public boolean isDebugBuild() {
        return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    // Test, internal and beta builds carry their own package names after the release one.
    public boolean isTestBuild() {
        return getPackageName().endsWith(".test");
    }

    public boolean isInternalBuild() {
        return getPackageName().endsWith(".internal");
    }

    public boolean isBetaBuild() {
        return getPackageName().endsWith(".beta");
    }
}
