/*
 * Shows or hides a fixed set of call controls together with a fade. It keeps one pending
 * main-thread task that hides them five seconds after the last scheduleHide.
 */
package com.prividor.android.calling.voip;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.AnimationUtils;

/**
 * Hides the video call's controls a few seconds after they are shown; a tap on the video shows or
 * hides them.
 */
class ControlsAutoHider {

    private static final long HIDE_DELAY_MS = 5000;

    private final Context context;
    private final View[] controls;
    /**
     * Bound to the main looper, so the hide task runs on the UI thread whichever thread schedules
     * it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable hideTask = new Runnable() {
        @Override
        public void run() {
            hideControls();
        }
    };

    ControlsAutoHider(Context context, View... controls) {
        this.context = context;
        this.controls = controls;
    }

    void hideControls() {
        // Drops any pending hide so it doesn't fire again after an early hide.
        handler.removeCallbacks(hideTask);
        setVisibility(View.GONE, android.R.anim.fade_out);
    }

    void scheduleHide() {
        // Removing first keeps at most one hide pending, so each call restarts the 5 s wait.
        handler.removeCallbacks(hideTask);
        handler.postDelayed(hideTask, HIDE_DELAY_MS);
    }

    void toggleControls() {
        // The first control's visibility stands for all of them, so at least one control must be
        // given.
        if (controls[0].getVisibility() == View.VISIBLE) {
            hideControls();
        } else {
            setVisibility(View.VISIBLE, android.R.anim.fade_in);
            scheduleHide();
        }
    }

    private void setVisibility(int visibility, int animation) {
        for (View view : controls) {
            view.startAnimation(AnimationUtils.loadAnimation(context, animation));
            view.setVisibility(visibility);
        }
    }
}
