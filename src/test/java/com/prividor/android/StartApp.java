/*
 * Runs the app from its launcher intent under Robolectric with native graphics, against ApiServer,
 * whose URL is saved as the homebase setting. MainActivity is set up, and if it started another
 * activity, that one is set up too and taken as the screen reached. The class name and visible
 * texts of that screen are printed, its decor view is drawn into a bitmap written as
 * target/start.png, and the server is stopped.
 */
package com.prividor.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prividor.android.activity.MainActivity;
import com.prividor.android.application.PrividorApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

import app.cache.query.Preferences;
import stubs.api.ApiServer;

/**
 * The start command (README): the app under Robolectric as a device runs it. The application's
 * onCreate has run; the homebase URL is pointed at the stand-in server as the debug console does;
 * then the launcher intent. Prints the screen reached and its visible texts, and writes
 * target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        new Preferences(app).setHomebaseUrl(ApiServer.start());
        PrividorApplication.resetNetworkClients();

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, MainActivity.class);
        Activity screen = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Only the first activity that MainActivity started is followed; an activity that the
        // second screen starts in turn is not launched.
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next != null) {
            Class<? extends Activity> type =
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            screen = Robolectric.buildActivity(type, next).setup().get();
        }
        // Idling the main looper runs the work posted during setup, so the printed texts and the
        // drawing reflect it.
        shadowOf(Looper.getMainLooper()).idle();

        View root = screen.getWindow().getDecorView();
        System.out.println("Reached: " + screen.getClass().getName());
        printTexts(root);
        // The bitmap is sized from the decor view as laid out by setup, so the PNG matches the
        // window.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ApiServer.stop();
    }

    private static void printTexts(View view) {
        // Hidden or empty text views print nothing; groups are walked depth-first in child order.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
