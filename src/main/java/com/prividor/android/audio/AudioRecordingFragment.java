/*
 * Runs a press-and-hold voice recorder: a touch inside the recording container starts a
 * MediaRecorder writing AAC audio into a temporary MPEG-4 file, and lifting the finger stops it.
 * After 500 ms the state moves to HOLD; sliding out of the container moves it to RELEASE. On lift,
 * a HOLD recording is posted as a UriHolder on the event bus, while any other state deletes the
 * file and plays a cancel sound. setRecordingState is the single switch for visibility, colours
 * and the state spring. A one-thread scheduled executor samples the amplitude every 100 ms to
 * drive the pulse animation and the seconds timer, and the device orientation is locked while
 * recording. onCreateView must run before onResume, because the springs and listeners it builds
 * are used there.
 */
package com.prividor.android.audio;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.MotionEventCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.prividor.android.R;
import com.prividor.android.conversation.keyboard.BaseKeyboardFragment;
import com.prividor.android.permissions.PermissionHelper;
import com.prividor.android.photos.ImageService;
import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringSystem;
import com.facebook.rebound.SpringUtil;

import app.core.AccountManager;
import app.core.AppLogger;
import app.model.OrientationChangedEvent;
import app.model.links.UriHolder;
import app.util.Animations;
import app.util.DisplayUtils;
import app.util.SnackbarUtils;
import app.util.UiUtils;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class AudioRecordingFragment extends BaseKeyboardFragment {

    private static final String TAG = "AudioRecordingFragment";
    @BindView(R.id.frameLayout_root_voice_recording) FrameLayout _frameLayoutRootView;
    @BindView(R.id.view_touch_delegate) View _viewTouchDelegate;
    @BindView(R.id.frameLayout_recording_container) FrameLayout _frameLayoutRecordingContainer;
    @BindView(R.id.textView_tap_hold_record) TextView _textViewTapAndHold;
    @BindView(R.id.textView_cancel_instructions) TextView _textViewCancelInstructions;
    @BindView(R.id.textView_release_to_cancel) TextView _textViewRelease;
    @BindView(R.id.textView_capture_timer_center) TextView _textViewTimer;
    @BindView(R.id.view_pulsing) View _viewPulsating;
    @BindView(R.id.imageButton_press_hold_record) ImageButton _imageButtonPressAndHold;
    @BindView(R.id.imageButton_press_hold_white_record) ImageButton _imageButtonPressAndHoldWhite;
    @BindView(R.id.permissions_message) TextView _permissionsMessage;
    @BindView(R.id.linearLayout_no_audio_recording_permission) LinearLayout _linearLayoutNoRecordingPermissions;
    @BindView(R.id.button_allow_audio_recording_access) Button _buttonAllowRecordingAccess;

    /**
     * Id of the pointer being tracked for the current gesture; -1 means no gesture is active, and
     * that is the value every DOWN checks before starting.
     */
    private int activePointerId = -1;
    /**
     * Holds one of the RecordingStatus layout states; stopRecording reads it to choose between
     * sending and cancelling.
     */
    private int recordingState; // The main switch for the state of the layout
    /**
     * Pixel distances the timer slides during the state animation: 70 dp in portrait, and 70 + 30
     * = 100 dp in landscape.
     */
    private float baseOffset;
    private float extendedOffset;
    private Spring pulseSpring;
    private Spring stateSpring;
    private PulseSpringListener pulseListener;
    private TimerMotionListener timerListener;
    private MediaPlayer mediaPlayer;
    private Handler handler;
    private ScheduledExecutorService executor;
    private Runnable holdRunnable;
    /**
     * True from touch down until the 500 ms hold runnable fires; while it is set, moving inside
     * the container does not promote the state to HOLD.
     */
    private boolean holdPending;
    private MediaRecorder mediaRecorder;
    /**
     * Recording target; it is deleted and nulled on cancel or on a failed stop, and handed out as
     * a file Uri on send.
     */
    private File outputFile;
    private Future<?> amplitudeTask;

    private int screenOrientation = OrientationEventListener.ORIENTATION_UNKNOWN;
    private OrientationEventListener orientationListener;

    private Unbinder unbinder;

    /**
     * Builds both springs with the same tension 200 / friction 9 config, plus the listeners that
     * onResume attaches and onPause detaches.
     */
    private void updateLayoutHeight() {
        SpringSystem springSystem = SpringSystem.create();
        pulseSpring = springSystem.createSpring();
        stateSpring = springSystem.createSpring();
        pulseSpring.setSpringConfig(SpringConfig.fromOrigamiTensionAndFriction(200, 9));
        stateSpring.setSpringConfig(SpringConfig.fromOrigamiTensionAndFriction(200, 9));

        pulseListener = new PulseSpringListener();
        timerListener = new TimerMotionListener();
    }

    private OrientationEventListener createOrientationListener() {
        return new OrientationEventListener(AccountManager.getInstance().getContext(),
                SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                // Maps the sensor angle into four 90-degree sectors. ORIENTATION_UNKNOWN (-1) also
                // satisfies orientation < 45, so a device lying flat is recorded as portrait.
                if(orientation >= 315 || orientation < 45) { // Portrait
                    if(screenOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                        screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    }
                }
                else if(orientation < 315 && orientation >= 225) { // Landscape L
                    if(screenOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                        screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    }
                }
                else if(orientation < 225 && orientation >= 135) { // Portrait Upside Down
                    if(screenOrientation != ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) {
                        screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    }
                }
                else { // Landscape Inverse
                    if(screenOrientation != ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
                        screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    }
                }
            }
        };
    }

    /**
     * Reads the current configuration rather than screenOrientation, so it reflects the layout
     * actually shown, not the sensor angle.
     */
    private boolean isLandscape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    private void unlockOrientation() {
        // Same condition as the lock in startRecording, so orientation is only released where it
        // could have been locked.
        if(!isKeyboardVisible() && orientationListener.canDetectOrientation()) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
    }

    private void lockOrientation() {
        // If screenOrientation is still ORIENTATION_UNKNOWN because the listener never fired, no
        // case matches and the requested orientation is left unchanged.
        switch(screenOrientation) {
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                break;
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                break;
        }
    }

    private void scheduleHoldTimeout() {
        holdPending = true;
        holdRunnable = new Runnable() {
            @Override
            public void run() {
                holdPending = false;
                setRecordingState(RecordingStatus.HOLD);
            }
        };

        // After 500 ms on the main handler the state becomes HOLD; a lift before then leaves the
        // state at STOP, so stopRecording treats the take as cancelled.
        handler.postDelayed(holdRunnable, 500);
    }

    private void startRecording() {
        // The orientation is pinned to the last sensor sector so that a rotation during recording
        // does not recreate the layout.
        if(!isKeyboardVisible() && orientationListener.canDetectOrientation()) {
            lockOrientation();
        }

        try {
            final ImageService photoManager = AccountManager.getInstance().getPhotoManager();
            // The output file comes from the photo manager's temp-file helper with an audio MIME
            // type.
            outputFile = photoManager.createTempImageFile(photoManager.generateFileName(), "audio/aac");

            mediaRecorder = new MediaRecorder();
            // MediaRecorder requires the source and output format before the file and encoder, and
            // prepare before start; reordering these calls makes prepare or start throw.
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setOutputFile(outputFile.getPath());
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setAudioEncodingBitRate(128000);
            mediaRecorder.setAudioSamplingRate(44100);
            mediaRecorder.prepare();
            mediaRecorder.start();

            // Sampling begins only after start succeeds, so the sampler never queries a recorder
            // that is not running.
            amplitudeTask = startAmplitudeTimer();

        } catch(Exception e) {
            // holdRunnable already exists because the touch handler schedules the hold timeout
            // before calling this method, so the pending HOLD transition can be cancelled here.
            handler.removeCallbacks(holdRunnable);
            unlockOrientation();
            setRecordingState(RecordingStatus.STOP);
            // Any setup failure returns the UI to STOP and shows a snackbar, but only while the
            // fragment still has a view.
            AppLogger.logResourceError(" " + TAG, R.string.audioRecording_error_setting_up_recording, e);
            View view = getView();
            if(view != null) {
                SnackbarUtils.showSnackbar(view, R.string.audioRecording_error_setting_up_recording);
            }
        }
    }

    private Future<?> startAmplitudeTimer() {
        return executor.scheduleAtFixedRate(new AmplitudeSampler(), 0L, 100L, TimeUnit.MILLISECONDS);
    }

    /**
     * Synchronized on the fragment, the same lock the amplitude sampler takes, so the sampler
     * cannot call getMaxAmplitude while the recorder is being stopped and released.
     */
    private synchronized void stopRecording() {
        unlockOrientation();
        handler.removeCallbacks(holdRunnable);
        if(amplitudeTask != null) {
            // cancel(true) also interrupts a sample that is in progress; after this, no new ticks
            // are scheduled.
            amplitudeTask.cancel(true); // Stop the amplitude timer
        }

        try {
            // stop throws when no valid audio was captured, for example on a very short press;
            // that path discards the file, releases the recorder and shakes the hint text instead
            // of sending.
            mediaRecorder.stop();
        } catch(Exception re) {
            if(outputFile != null) {
                outputFile.delete();
                outputFile = null;
            }
            if(mediaRecorder != null) {
                mediaRecorder.release();
                mediaRecorder = null;
            }
            // Reset everything and shake the text view.
            handler.removeCallbacks(holdRunnable);
            Animations.shake(_textViewTapAndHold);
            return;
        }

        mediaRecorder.release();
        mediaRecorder = null;
        // Resets the timer text to zero before deciding between send and cancel.
        _textViewTimer.setText(getString(R.string.video_detail_timer_default_zero));

        // HOLD means the finger was lifted inside the container after the hold delay; STOP (an
        // early lift) or RELEASE (lifted outside) both end up in the cancel branch.
        if(recordingState == RecordingStatus.HOLD) { // Send
            final UriHolder uriHolder = new UriHolder(Uri.fromFile(outputFile));
            // Ownership of the file passes to whoever receives the UriHolder; outputFile is not
            // cleared here.
            AccountManager.getInstance().getEventBus().post(uriHolder);
        } else { // Cancel
            outputFile.delete();
            outputFile = null;
            playSound(R.raw.audio_cancel);
        }
    }

	@Override
	public void onDestroy() {
		// Releases the player created in onCreate; it must not be used after this call.
		mediaPlayer.stop();
		mediaPlayer.release();
		super.onDestroy();
	}

    @Override public void onDestroyView() {
        super.onDestroyView();

        // Shutting down the executor lets a running sample finish but accepts no new ones, and
        // unbinding nulls every bound view.
        executor.shutdown();
        unbinder.unbind();
    }

    @Override public void onPause() {
        // Listeners are detached so that spring updates do not touch views while the fragment is
        // paused; onResume reattaches them.
        pulseSpring.removeListener(pulseListener);
        stateSpring.removeListener(timerListener);
        orientationListener.disable();
        super.onPause();
    }

    @Override public void onResume() {
        super.onResume();
        pulseSpring.addListener(pulseListener);
        stateSpring.addListener(timerListener);

        final PermissionHelper permissionsManager = AccountManager.getInstance().getPermissionManager();
        // Without microphone and storage access the permission panel is shown; the system prompt
        // is only requested when the rationale has not yet been shown.
        if(!permissionsManager.hasMicrophoneAndStorage()) {
            setRecordingState(RecordingStatus.NO_PERMISSION);
            if(!permissionsManager.isAudioRationaleShown()) {
                permissionsManager.requestStorageAudio(this);
            }
        } else {
            setRecordingState(RecordingStatus.STOP);
        }

        // The listener is created lazily on first resume and reused afterwards; it is enabled only
        // where the sensor can report orientation.
        if(orientationListener == null) {
            orientationListener = createOrientationListener();
        }

        if(orientationListener.canDetectOrientation()) {
            orientationListener.enable();
        }
    }

    @OnClick(R.id.button_allow_audio_recording_access) public void onClickAllowLocationAccess() {
        final PermissionHelper permissionsManager = AccountManager.getInstance().getPermissionManager();
        // Once the permission state has changed (see isAudioStorageStateChanged), the app settings
        // screen is opened instead of another request; setRecordingState labels this button to
        // match.
        if(permissionsManager.isAudioStorageStateChanged(this)) {
            permissionsManager.openAppSettings(getActivity());
        } else {
            permissionsManager.requestStorageAudio(this);
        }
    }

    @Override public void onEventMainThread(OrientationChangedEvent event) {
        super.onEventMainThread(event);
        // Snaps the state spring to 0 without animation; the STOP state then sets its end value to
        // 1, so the timer animates out again from its origin.
        this.stateSpring.setCurrentValue(0.0, true);
        setRecordingState(RecordingStatus.STOP);
    }

    private void playSound(int resource) {
        // No sound is played while the app is in the background.
        if(AccountManager.isAppBackground()) {
            return;
        }

        // The single shared player is reset before each use and again on completion, so
        // consecutive calls can reuse it.
        mediaPlayer.reset();
        AssetFileDescriptor afd = null;
        try {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override public void onCompletion(MediaPlayer mp) {
                    mediaPlayer.reset();
                }
            });
            // The raw resource descriptor is closed in the finally block whether or not
            // preparation succeeds.
            afd = getResources().openRawResourceFd(resource);
            if(afd != null) {
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                mediaPlayer.prepare();
                mediaPlayer.start();
            }
        } catch(IOException ioe) {
            AppLogger.logDebug(" "+TAG, "Exception opening audio for media player", ioe);
        } finally {
            try {
                if(afd != null) {
                    afd.close();
                }
            } catch(IOException ioe) {
                AppLogger.logDebug(" "+TAG, "Exception closing resource for media player.", ioe);
            }
        }
    }

	/**
	 * Applies every visual consequence of a state in one place: permission panel, background
	 * colour, hint texts, timer colour, button images and the state spring target.
	 */
	public void setRecordingState(int state) {
        recordingState = state;

        final Context context = AccountManager.getInstance().getContext();

        // No Recording permission View
        _linearLayoutNoRecordingPermissions.setVisibility(state == RecordingStatus.NO_PERMISSION?
                View.VISIBLE : View.GONE);

        if(state == RecordingStatus.NO_PERMISSION) {
            final PermissionHelper mgr = AccountManager.getInstance().getPermissionManager();
            _permissionsMessage.setText(mgr.getAudioRationaleMessage());
            // The button label follows the same rule as the click handler: open_app_info when the
            // permission state has changed, allow otherwise.
            _buttonAllowRecordingAccess.setText(mgr.isAudioStorageStateChanged(this)?
                    R.string.open_app_info : R.string.allow);
        }

        // Change background
        _frameLayoutRootView.setBackgroundColor(ContextCompat.getColor(context,
                state == RecordingStatus.RELEASE? R.color.prividor_red : R.color.prividor_offWhite));

        // Show/Hide Text
        _textViewTapAndHold.setVisibility(state == RecordingStatus.STOP?
                View.VISIBLE : View.GONE);
        _textViewCancelInstructions.setVisibility(state == RecordingStatus.HOLD?
                View.VISIBLE : View.GONE);
        _textViewRelease.setVisibility(state == RecordingStatus.RELEASE?
                View.VISIBLE : View.GONE);

        // Animate expanding recording
        if(!AccountManager.isAppBackground()) {
            // RELEASE drives the spring to 0, returning the timer to its origin; every other state
            // drives it to 1. The animation is skipped while the app is in the background.
            stateSpring.setEndValue(state == RecordingStatus.RELEASE? 0.0 : 1.0);
        }

        // Set text color
        _textViewTimer.setTextColor(ContextCompat.getColor(context,
                state == RecordingStatus.STOP? R.color.prividor_mediumGray
                        : R.color.prividor_red));

        // Set image button image
        _imageButtonPressAndHold.setVisibility(state == RecordingStatus.RELEASE?
                View.GONE : View.VISIBLE);
        // The white button is shown only in RELEASE, against the red background; the normal button
        // is shown in every other state.
        _imageButtonPressAndHoldWhite.setVisibility(state == RecordingStatus.RELEASE?
                View.VISIBLE : View.GONE);
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// Created once per fragment instance and released in onDestroy, so it outlives view
		// recreation.
		mediaPlayer = new MediaPlayer();
	}

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                       Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_audio_recording, container, false);
        unbinder = ButterKnife.bind(this, view);

        baseOffset = DisplayUtils.dpToPx(70.0F);
        // With baseOffset at 70 dp, extendedOffset is 100 dp in pixels.
        extendedOffset = DisplayUtils.dpToPx(30.0F) + baseOffset;

        executor = Executors.newScheduledThreadPool(1);
        // The handler binds to the thread that creates the view, so the hold runnable and
        // amplitude updates run on the main thread.
        handler = new Handler();

        updateLayoutHeight();

        // All gestures arrive through the touch delegate; whether a touch counts is decided by
        // testing it against the recording container.
        _viewTouchDelegate.setOnTouchListener(new RecordingTouchListener());

        return view;
    }

    /**
     * Compares event coordinates, which are relative to the touched view, with the hit rectangle
     * of the given view in its parent's coordinates; a null view is always a miss.
     */
    private boolean isPointInView(View view, MotionEvent event) {
        final Rect rect = new Rect();
        if(view != null) {
            view.getHitRect(rect);
            return rect.contains((int) event.getX(), (int) event.getY());
        }
        return false;
    }

    private void onAmplitudeChanged(double value) {
        // Stops any motion in progress so the new end value starts a fresh pulse. Input in the
        // range 1..5 maps to 0..1, so an amplitude value of 3.0 becomes 0.5.
        pulseSpring.setAtRest();
        double currentValue = SpringUtil.mapValueFromRangeToRange(value, 1.0, 5.0, 0.0, 1.0);
        pulseSpring.setEndValue(currentValue);
    }

    private class TimerMotionListener extends SimpleSpringListener {

        @Override public void onSpringUpdate(Spring spring) {
            // A spring value of 0..1 maps to 0..baseOffset and 0..extendedOffset; at 1 the timer
            // sits 70 dp up in portrait or 100 dp left in landscape.
            float baseY = (float) SpringUtil.mapValueFromRangeToRange(spring.getCurrentValue(),
                    0.0, 1.0, 0.0, baseOffset);
            float extendedX = (float) SpringUtil.mapValueFromRangeToRange(spring.getCurrentValue(),
                    0.0, 1.0, 0.0, extendedOffset);

            // Inverse
            float originY= baseOffset - baseY;
            float originExtendX = extendedOffset - extendedX;

            // After a rotation the timer may keep translation on the other axis. A negative
            // leftover is set to the inverse offset, a positive one is cleared, and then the
            // active axis is driven.
            if(isLandscape()) {
                float currentY = _textViewTimer.getTranslationY();
                // Check if Y is less than 0
                if(currentY < 0.0F) {
                    _textViewTimer.setTranslationY(originY);
                }
                // Check if Y is greater than 0
                if(currentY > 0.0F) {
                    _textViewTimer.setTranslationY(0.0F);
                }
                _textViewTimer.setTranslationX(-extendedX);

            } else {
                float currentX = _textViewTimer.getTranslationX();
                // Check if X is less than 0
                if(currentX < 0.0F) {
                    _textViewTimer.setTranslationX(originExtendX);
                }
                if(currentX > 0.0F) {
                    _textViewTimer.setTranslationX(0.0F);
                }
                _textViewTimer.setTranslationY(-baseY);
            }
        }
    }

    private class PulseSpringListener extends SimpleSpringListener {

        @Override public void onSpringAtRest(Spring spring) {
            // Once the pulse has settled at a non-zero value it is sent back toward 0, so each
            // loud sample produces a single swell and decay.
            if(spring.getCurrentValue() != 0) {
                pulseSpring.setEndValue(0.0);
            }
        }

        @Override public void onSpringUpdate(Spring spring) {
            // Maps 0..1 to a 1x..5x scale, so a spring value of 0.5 scales the pulsing view to 3x.
            float value = (float) SpringUtil.mapValueFromRangeToRange(spring.getCurrentValue(),
                    0.0, 1.0, 1.0, 5.0);
            _viewPulsating.setScaleX(value);
            _viewPulsating.setScaleY(value);
        }
    }

    private class AmplitudeSampler implements Runnable {

        /**
         * State is per sampler, and each recording schedules a new sampler, so the count restarts
         * at zero each time.
         */
        private long elapsedMillis;
        private int lastSecond;

        @Override public void run() {
            synchronized(AudioRecordingFragment.this) {
                // A null recorder means recording has ended; the task cancels itself and shows
                // zero.
                if(mediaRecorder == null) {
                    amplitudeTask.cancel(true);
                    lastSecond = 0;
                    updateTimerText();
                    return;
                }

                try {
                    double amplitude = mediaRecorder.getMaxAmplitude();
                    // getMaxAmplitude returns 0..32767, which scales to 1..5; for example 16384
                    // gives about 3.0. Only values above 1.5, that is amplitudes above about 4096,
                    // trigger a pulse.
                    final float currentValue = (float) (amplitude / 32767.0 * 4.0 + 1.0);
                    if(currentValue > 1.5F) {
                        // Runs on the executor thread, so the spring update is posted to the main
                        // handler.
                        handler.post(new Runnable() {
                            @Override public void run() {
                                onAmplitudeChanged(currentValue);
                            }
                        });
                    }
                } catch(IllegalStateException e) {
                    AppLogger.logError(" "+TAG, "Error getting max amplitude.", e);
                }
            }

            // Update timer
            elapsedMillis += 100.0F;
            int currentSecond = (int) (elapsedMillis / 1000);
            if(currentSecond > lastSecond) {
                lastSecond = currentSecond;
                updateTimerText();
            }
        }

        private void updateTimerText() {
            // Posted to the view because the executor thread may not change the text directly.
            _textViewTimer.post(new Runnable() {
                @Override public void run() {
                    _textViewTimer.setText(UiUtils.formatShortDuration(lastSecond));
                }
            });
        }
    }

    private class RecordingTouchListener implements View.OnTouchListener {

        @Override public boolean onTouch(View v, MotionEvent event) {
            // Every event is consumed by returning true, which keeps MOVE and UP events coming to
            // this listener for the whole gesture.
            switch(MotionEventCompat.getActionMasked(event)) {
                case MotionEvent.ACTION_DOWN:
                    // A second DOWN during an active gesture is ignored. The hold timeout is
                    // scheduled before startRecording so that its failure path can remove it.
                    if(activePointerId == -1
                            && isPointInView(_frameLayoutRecordingContainer, event)) {
                        playSound(R.raw.audio_record);
                        scheduleHoldTimeout();
                        startRecording();
                        activePointerId = MotionEventCompat.getPointerId(event, 0);
                    }
                    break;

                case MotionEvent.ACTION_MOVE:
                    if(activePointerId != -1) {
                        // Leaving the container switches to RELEASE; coming back inside after the
                        // hold delay restores HOLD.
                        if(!isPointInView(_frameLayoutRecordingContainer, event)) {
                            // User is cancelling by sliding away from dock
                            setRecordingState(RecordingStatus.RELEASE);
                        } else if(!holdPending) {
                            setRecordingState(RecordingStatus.HOLD);
                        }
                    }
                    break;

                case MotionEvent.ACTION_POINTER_UP:
                    // This value is the index of the lifting pointer. If it is the tracked one,
                    // tracking moves to the other index: 0 lifting moves to index 1, anything else
                    // moves to index 0.
                    final int pointerId = MotionEventCompat.getActionIndex(event);
                    if(MotionEventCompat.getPointerId(event, pointerId) == activePointerId) {
                        final int newId = pointerId == 0? 1 : 0;
                        activePointerId = MotionEventCompat.getPointerId(event, newId);
                    }
                    break;

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    // Only a tracked gesture stops the recording. stopRecording reads
                    // recordingState before STOP is applied, so these two calls must stay in this
                    // order.
                    if(activePointerId != -1) {
                        activePointerId = -1;
                        stopRecording();
                        setRecordingState(RecordingStatus.STOP);
                    }
                    break;
            }
            return true;
        }
    }
}
