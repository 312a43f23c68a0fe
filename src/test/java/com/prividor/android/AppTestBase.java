package com.prividor.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.prividor.android.api.Authorization;
import com.prividor.android.application.PrividorApplication;
import com.prividor.android.conversation.GalleryFileManager;
import com.prividor.android.notifications.NotificationHelper;
import com.prividor.android.realtime.mqtt.MqttWorkerJobIntentService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import app.cache.query.CacheDatabaseHelper;
import butterknife.internal.DebouncingOnClickListener;
import app.cache.query.Preferences;
import app.core.AccountManager;
import app.core.TaskScheduler;
import app.model2.Contact;
import app.model2.ConversationInfo;
import app.registry.RequestManager;
import stubs.api.ApiServer;

/**
 * The app as it joins itself under Robolectric: its application class has run onCreate, the stand-in API
 * server is up on 127.0.0.1 and the app's homebase URL setting points at it (as the debug console sets it).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static final String ME = "ann@acme.example";

    protected PrividorApplication app;
    /** The real-time worker service runs its intents one at a time off the main thread, as Android would. */
    private final ExecutorService realTimeWorker = Executors.newSingleThreadExecutor();
    private final AtomicInteger realTimeWork = new AtomicInteger();

    @Before
    public void startServer() throws Exception {
        app = (PrividorApplication) RuntimeEnvironment.getApplication();
        new Preferences(app).setHomebaseUrl(ApiServer.start());
        PrividorApplication.resetNetworkClients();
        // ringtones and sounds play as a 2 s clip (Robolectric's media player needs to be told their length)
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // ButterKnife's click debounce is static and re-enabled by a post that the last test's looper reset dropped
        Field debounce = DebouncingOnClickListener.class.getDeclaredField("enabled");
        debounce.setAccessible(true);
        debounce.setBoolean(null, true);
        // the request manager is a static singleton whose request service keeps the last test's API client
        Field requests = RequestManager.class.getDeclaredField("instance");
        requests.setAccessible(true);
        requests.set(null, null);
        // so is the gallery and files holder, which skips its load for a conversation id that the last test's may share
        Field files = GalleryFileManager.class.getDeclaredField("instance");
        files.setAccessible(true);
        files.set(null, null);
        // so are the times of the last notification per conversation, which throttle the next one for 3 s
        Field notified = NotificationHelper.class.getDeclaredField("lastNotifiedTimes");
        notified.setAccessible(true);
        ((Map<?, ?>) notified.get(null)).clear();
    }

    @After
    public void stopServer() throws Exception {
        // answers still on their way to the main thread are handled in this test, not in the next one's set-up;
        // the dispatcher's debounced loads (a screen's reload) start up to 250 ms after they are asked for
        for (long end = System.currentTimeMillis() + 500; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        realTimeWorker.shutdownNow();
        // so does the dispatcher's (a screen's debounced loads), whose answers would reach this test's screens in the next
        Field scheduler = TaskScheduler.class.getDeclaredField("executor");
        scheduler.setAccessible(true);
        ExecutorService dispatcher = (ExecutorService) scheduler.get(account().getDispatcher());
        dispatcher.shutdownNow();
        dispatcher.awaitTermination(10, TimeUnit.SECONDS);
        // the application's executor (sync, polling, sends) ends with the test, before the next one builds its own
        account().getExecutor().shutdownNow();
        account().getExecutor().awaitTermination(10, TimeUnit.SECONDS);
        ApiServer.stop();
        // the database helper is a static singleton, which outlives the test in Robolectric's sandbox
        CacheDatabaseHelper.deleteDatabase(app);
    }

    protected static AccountManager account() {
        return AccountManager.getInstance();
    }

    /** Signs in through the account manager's own calls, with the code the server made for this address. */
    protected void signIn(String email) {
        account().authorizeEmails(Contact.newBuilder(email).build(), Authorization.SSO_AND_CODE_MODE_AND_SF_SCHEMES);
        waitUntil(() -> ApiServer.codeFor(email) != null && account().isAwaitingDomain());
        account().verifyDomain(ApiServer.codeFor(email));
        waitUntil(() -> account().isVerified() && account().getApiClient().getAuthToken() != null);
    }

    /** Signs in, then syncs the conversations as a push does until the server's conversation is stored; returns it. */
    protected ConversationInfo signInAndSync(long remoteId) {
        signIn(ME);
        return synced(remoteId);
    }

    /** Syncs the conversations as a push does until the server's conversation is stored; returns it. */
    protected ConversationInfo synced(long remoteId) {
        waitUntil(() -> {
            try {
                account().getSyncManager().runBatches(2);
            } catch (Exception notYetAuthorized) {
                return false;
            }
            return account().requireAccountData().getConversationRecordByRemote(remoteId) != null;
        });
        return account().requireAccountData().getConversationRecordByRemote(remoteId);
    }

    /** Runs the main looper and lets background work go on until the condition holds (20 s at most). */
    protected static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the real-time connect job that sign-in scheduled, as the job service would, until the link is up. */
    protected void connectRealTime() {
        Thread job = new Thread(() -> account().connectRealTime());
        job.start();
        waitForRealTime(() -> !job.isAlive() && account().isRealTimeConnected());
    }

    /** Hands the worker intents the app started to its real-time worker service, until the condition holds. */
    protected void waitForRealTime(BooleanSupplier condition) {
        waitUntil(() -> {
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                if (!intent.getComponent().getClassName().equals(MqttWorkerJobIntentService.class.getName())) continue;
                MqttWorkerJobIntentService service = Robolectric.buildService(MqttWorkerJobIntentService.class, intent).create().get();
                Intent work = intent;
                realTimeWork.incrementAndGet();
                realTimeWorker.execute(() -> {
                    try {
                        Method handle = MqttWorkerJobIntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                        handle.setAccessible(true);
                        handle.invoke(service, work);
                    } catch (ReflectiveOperationException e) {
                        throw new AssertionError(e);
                    } finally {
                        realTimeWork.decrementAndGet();
                    }
                });
            }
            return realTimeWork.get() == 0 && condition.getAsBoolean();
        });
    }

    /** Starts an activity the way the app does with the intent it built, and returns it once resumed. */
    protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** The next activity the app started, launched, or null. */
    protected Activity launchNext() {
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next == null) return null;
        try {
            return launch(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The visible texts of a view tree, one per line. */
    protected static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    /** The page that the stand-in server serves at the URL a screen's WebView was asked to load. */
    protected static String loadedPage(WebView view) throws IOException {
        try (InputStream in = new URL(shadowOf(view).getLastLoadedUrl()).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
