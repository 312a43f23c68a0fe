/*
 * Runs a full-screen camera screen that previews the live camera in a TextureView, takes JPEG
 * photos and records MP4 clips of about 30 seconds, and passes the results to a
 * PhotoAndVideoSendingDelegate. A single int captureState, changed only through setCaptureState,
 * decides which buttons and layouts are visible; lifecycle callbacks, permission checks, button
 * clicks and the recording timer move it between states. A rebound spring animates the content
 * height between the collapsed fragment height and the usable screen height, driven by the
 * maximize and minimize buttons, orientation changes and vertical drags on a touch delegate.
 * Photos are saved on a HandlerThread by PhotoSaveTask, which rotates by EXIF, mirrors
 * front-camera shots and crops before queueing the file. onCreateView must run before onResume,
 * which starts the background thread and opens the camera once the surface and permissions are
 * ready; onPause stops any recording, releases the camera and then joins the thread.
 */
package com.prividor.android.photos;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.media.CamcorderProfile;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.TextureView;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringSystem;
import com.facebook.rebound.SpringUtil;

import com.prividor.android.R;
import com.prividor.android.conversation.keyboard.FullScreenKeyboardFragment;
import com.prividor.android.permissions.PermissionHelper;

import app.core.AccountManager;
import app.core.AppLogger;
import app.util.Animations;
import app.util.FileCache;
import app.util.UiUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import androidx.core.view.MotionEventCompat;
import androidx.core.view.VelocityTrackerCompat;

/**
 * A fragment that allows the user to take photos and videos.
 */
@SuppressWarnings("deprecation")
public class PhotoAndVideoCaptureFragment extends FullScreenKeyboardFragment {

	/**
	 * Log tag passed to AppLogger for errors from the background thread and the touch listener.
	 */
	private static final String TAG = "PhotoAndVideoCaptureFragment";

	/**
	 * ButterKnife binds these fields in onCreateView and clears them on unbind in onDestroyView,
	 * which is why setCaptureState rebinds and several helpers null-check views before use.
	 */
	@BindView(R.id.textView_cancel_video_send)
    TextView _textViewCancelSend;
    @BindView(R.id.media_capture_timer)
    TextView _textViewCaptureTimer;
    /**
     * Receives the live preview; openCamera sizes it to the usable area and hands its
     * SurfaceTexture to the camera, and it is hidden while a recorded clip plays.
     */
    @BindView(R.id.media_capture_camera_preview)
    AutoFitTextureView _textureView;
    /**
     * Plays the recorded clip in VIDEO_PREVIEW over the hidden preview, through the shared
     * mediaPlayer.
     */
    @BindView(R.id.gallery_video_view)
    GalleryVideoView _galleryVideoView;
    @BindView(R.id.button_allow_camera_access)
    Button _buttonAllowCameraAccess;
    @BindView(R.id.imageButton_maximize)
    ImageButton _imageButtonMaximizeCamera;
    @BindView(R.id.imageButton_minimize)
    ImageButton _imageButtonMinimizeCamera;
    @BindView(R.id.imageButton_photo_camera)
    ImageButton _imageButtonPhotoCamera;
    @BindView(R.id.imageButton_send_photo)
    ImageButton _imageButtonSendPhoto;
    @BindView(R.id.imageButton_start_recording)
    ImageButton _imageButtonStartRecording;
    @BindView(R.id.imageButton_stop_recording)
    ImageButton _imageButtonStopRecording;
    @BindView(R.id.imageButton_video_camera)
    ImageButton _imageButtonVideoCamera;
    @BindView(R.id.linearLayout_error_setup_camera)
    LinearLayout _linearLayoutCameraSetUpError;
    @BindView(R.id.linearLayout_no_camera_permission)
    LinearLayout _linearLayoutNoCameraAccess;
    @BindView(R.id.permissions_message)
    TextView _permissionsMessage;
    @BindView(R.id.media_capture_switch_camera_button)
    ImageButton _switchCameraButton;
    /**
     * Transparent view whose CaptureTouchListener turns vertical drags into height changes.
     */
    @BindView(R.id.view_touch_delegate)
    View _touchDelegate;
    /**
     * Its alpha follows how far the content is expanded: 0 when collapsed, 1 at usable height.
     */
    @BindView(R.id.view_button_bar_scrim)
    View _viewButtonBarScrim;
    @BindView(R.id.view_flash)
    View _viewFlash;
    /**
     * Width grows from 0 toward the display width over the recording, set by
     * updateRecordingProgress on each timer tick.
     */
    @BindView(R.id.view_video_progress_bar)
    View _viewVideoProgressBar;

    /**
     * Preferred video qualities, best first.
     */
    private static final int[] CAPTURE_QUALITIES = {
            CamcorderProfile.QUALITY_480P,
            CamcorderProfile.QUALITY_CIF,
            CamcorderProfile.QUALITY_QCIF,
    };

    /**
     * Non-null between openCamera and releaseCamera; while recording it is unlocked and owned by
     * mediaRecorder until stopRecording locks it again.
     */
    private Camera camera;
    /**
     * Runs from 0 (collapsed) to 1 (expanded); springListener maps its value to a content height.
     */
    private Spring spring;
    /**
     * Attached to the spring in onResume and detached in onPause, so height animations only apply
     * while resumed.
     */
    private ZoomSpringListener springListener;

    /**
     * Created on the first onResume and reused afterwards; enabled in onResume and disabled in
     * onPause.
     */
    private OrientationEventListener orientationListener;

    //Capture states.
    private static final int CAPTURE_STATE_SETUP_ERROR = 0;
    /**
     * Camera, storage or microphone permission is missing; the no-access layout with the allow
     * button is shown.
     */
    private static final int CAPTURE_STATE_ATTEMPT_OPEN = 2;
    /**
     * Waiting for the surface or for the delayed open; the maximize and minimize buttons stay
     * hidden.
     */
    private static final int CAPTURE_STATE_OPENING = 3;
    /**
     * Camera is previewing and a tap on the send button takes a picture.
     */
    private static final int CAPTURE_STATE_PHOTO_MODE = 4;
    /**
     * Camera is previewing and the start-recording button is shown.
     */
    private static final int CAPTURE_STATE_VIDEO_MODE = 5;
    /**
     * A MediaRecorder is running; the stop button, timer and progress bar are shown.
     */
    private static final int CAPTURE_STATE_ACTIVE_VIDEO_MODE = 6;
    /**
     * The recorded clip plays in the gallery view with send and cancel controls.
     */
    private static final int CAPTURE_STATE_VIDEO_PREVIEW = 7;

    //Handler for capture operations.
    private PhotoAndVideoSendingDelegate captureResultHandler;
    /**
     * Toggled by the switch button; getCameraId turns it into a camera id by scanning cameras for
     * the matching facing.
     */
    private boolean useFrontCamera = false;
    /**
     * Chosen in openCamera; startRecording also uses it as the preferred video size and as the
     * frame size when no video size matches.
     */
    private Camera.Size previewSize;
    /**
     * Created in onCreateView on the main thread; runs the delayed camera open and the delayed
     * collapse after a photo.
     */
    private Handler mainHandler;
    /**
     * Registered on the texture view in onResume only when its surface is not yet available.
     */
    private TextureView.SurfaceTextureListener surfaceListener;

    /**
     * In pixels per second, since the tracker computes velocity over 1000 ms; a release faster
     * than this decides expand or collapse by direction alone.
     */
    private static final float VELOCITY_THRESHOLD = 1300f;

    //Touch motion tracking.
    private float lastTouchY;
    /**
     * -1 when no gesture is in progress; otherwise the id of the pointer whose Y drives the drag.
     */
    private int activePointerId = -1;
    private VelocityTracker velocityTracker;
    /**
     * Drag distance not yet applied to the integer layout height, carried between move events so
     * slow drags still add up.
     */
    private float accumulatedDelta;
    /**
     * Last computed vertical velocity; negative values mean an upward drag.
     */
    private float velocityY;

    /**
     * Whether the user chose the expanded layout; a rotation back to portrait collapses only when
     * this is false.
     */
    private boolean expanded;

    //Rotation handling.
    private static final int NO_ORIENTATION = -1;
    /**
     * Device orientation buckets set by the orientation listener from the sensor angle in
     * 90-degree sectors.
     */
    private static final int ORIENT_PORTRAIT = 1;
    private static final int ORIENT_PORTRAIT_OPPOSITE = 2;
    private static final int ORIENT_LANDSCAPE_CCW = 3;
    private static final int ORIENT_LANDSCAPE_CW = 4;

    //Orientation of the device. Valid values are: NO_ORIENTATION, ORIENT_PORTRAIT, ORIENT_PORTRAIT_OPPOSITE, ORIENT_LANDSCAPE_CCW and ORIENT_LANDSCAPE_CW
    private int orientationState = NO_ORIENTATION;
    /**
     * Last value passed to setCaptureState; read by the orientation listener, the touch listener
     * and openCameraDelayed to decide what may change.
     */
    private int captureState;
    /**
     * Created in onCreateView (releasing any earlier one) and released in onDestroy; reset and
     * reused for each recorded clip.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Inflated once and kept across view recreation, so later binds and rebinds target the same
     * hierarchy.
     */
    private View rootView;
    /**
     * Non-null only while a recording is set up or running; released by stopRecording or by
     * startRecording's failure path.
     */
    private MediaRecorder mediaRecorder;
    /**
     * The temp MP4 of the current clip; null when no clip exists or the recording was dropped.
     */
    private File videoFile;
	private Unbinder unbinder;
	/**
	 * Counts down the recording limit; null when no recording is timed.
	 */
	private CountDownTimer recordingTimer;
    /**
     * Read from the camera in openCamera; the Camera API returns null when video sizes are not
     * separate from preview sizes, and findBestSizeMatching then returns null.
     */
    private List<Camera.Size> supportedVideoSizes;
	/**
	 * Posts PhotoSaveTask work; valid only between startBackgroundThread in onResume and
	 * stopBackgroundThread in onPause.
	 */
	private Handler backgroundHandler;
	private HandlerThread backgroundThread;
    /**
     * Returned by getCameraCount instead of the hardware count when
     * AccountManager.isAppBackground() is true.
     */
    private int fallbackCameraCount;

    /**
     * Animates from the current layout height up to the usable height: the spring starts at 0,
     * which maps to the start value, and moves to 1, which maps to the end value.
     */
    private void expand() {
        _viewButtonBarScrim.setVisibility(View.VISIBLE);
        springListener.setStartValue(updateLayoutHeight());
        springListener.setEndValue(getUsableHeight());
        spring.setCurrentValue(0);
        spring.setEndValue(1);
        setButtonsVisible(true);
    }

    /**
     * The spring runs from 1 to 0, so the height animates from the current layout height down to
     * computeFragmentHeight and the scrim alpha from 1 to 0.
     */
    private void collapse() {
        springListener.setStartValue(computeFragmentHeight());
        springListener.setEndValue(updateLayoutHeight());
        spring.setCurrentValue(1);
        spring.setEndValue(0);
        setButtonsVisible(false);
        if (_viewButtonBarScrim != null) {
            _viewButtonBarScrim.setVisibility(View.GONE);
        }
    }

	/**
	 * Tension 200 with friction 9 gives a fast, slightly bouncing spring; the listener is created
	 * here but attached only in onResume.
	 */
	private void initSpring() {
        spring = SpringSystem.create().createSpring();
        spring.setSpringConfig(SpringConfig.fromOrigamiTensionAndFriction(200D, 9D));
        springListener = new ZoomSpringListener();
    }

    /**
     * Disable the default shutter sound for shutter callbacks.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    @SuppressLint("NewApi") //The API level is checked in code.
    private void disableShutterSound() {
	    //noinspection ConstantConditions
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || AccountManager.isAppBackground()) {
	        //Do nothing
            return;
        }
        // Only reached on API 17 or later; the flash animation in ShutterListener still gives a
        // visual cue.
        camera.enableShutterSound(false);
    }

    /**
     * Drops the clip reference without deleting the file; onClickCancelSendButton deletes it
     * first, while the send path leaves it for the delegate.
     */
    private void resetPreview() {
        videoFile = null;
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        _textureView.setVisibility(View.VISIBLE);
        _galleryVideoView.setVisibility(View.GONE);
    }

    /**
     * Gets a camcorder profile for the preferred camera and quality. If a profile can't be found for the specified quality,
     * the lowest quality profile is returned.
     */
    private CamcorderProfile getCamcorderProfile() {
        // The profile depends on useFrontCamera through getCameraId, so it must be read after any
        // camera switch.
        int cameraId = getCameraId();
        return getProfileForCamera(cameraId);
    }

    /**
     * Get the orientation of the current output.
     *
     * @return The current orientation in degrees.
     */
    private int getOutputOrientation() {
        /*
          The orientation of the camera image. The value is the angle that the camera image needs to be rotated clockwise so it shows correctly on the display in its natural orientation.
          It should be 0, 90, 180, or 270 degrees
         */
        final Camera.CameraInfo info = getCameraInfo();

        // Orientation hint for the recorded MP4. For example, a back camera held in portrait gives
        // 90, and a front camera with info.orientation 270 held upside down gives (270 + 180) %
        // 360 = 90.
        switch (orientationState) {
            case ORIENT_LANDSCAPE_CW:
                return 180;
            case ORIENT_PORTRAIT:
                return isFrontCamera(info) ?
                        info.orientation
                        : 90;
            case ORIENT_LANDSCAPE_CCW:
                return 0;
            case ORIENT_PORTRAIT_OPPOSITE:
                return isFrontCamera(info) ?
                        (info.orientation + 180) % 360
                        : 270;
            // Unknown orientation records without rotation.
            case NO_ORIENTATION:
                //Fall through
            default:
                return 0;
        }
    }

    /**
     * Get the display rotation of the current orientation in degrees.
     *
     * @return The display rotation in degrees.
     */
    private int getDisplayRotation() {
        // Returns the angle for Camera.setDisplayOrientation so the preview appears upright on the
        // current display rotation.
        Activity activity = getActivity();

	    // A fragment that is not attached has no window manager, so the preview keeps its natural
	    // rotation.
	    if (activity == null) {
            return 0;
        }

        Camera.CameraInfo info = getCameraInfo();

        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                break;
        }

        int result;
        // The front camera is mirrored, so its result is flipped. Example: front orientation 270
        // at ROTATION_0 gives (270 + 0) % 360 = 270, then (360 - 270) % 360 = 90; a back camera of
        // 90 at ROTATION_90 gives (90 - 90 + 360) % 360 = 0.
        if (isFrontCamera(info)) {
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;
        } else {
            result = (info.orientation - degrees + 360) % 360;
        }

        return result;
    }

	/**
     * @return The currently selected camera's ID.
     */
    private int getCameraId() {
        // Scans the cameras on each call rather than caching an id, so it follows the current
        // value of useFrontCamera.
        return findCameraIdForFacing(useFrontCamera ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    /**
     * @return Camera info for the currently selected camera.
     */
    private Camera.CameraInfo getCameraInfo() {
        // When isAppBackground is true the hardware is not queried and the default info is
        // returned, whose zero facing and orientation read as a back camera at 0 degrees.
        Camera.CameraInfo info = new Camera.CameraInfo();

	    if (!AccountManager.isAppBackground()) {
	        Camera.getCameraInfo(getCameraId(), info);
        }

        return info;
    }

    /**
     * @return The number of available cameras for the device.
     */
    private int getCameraCount() {
        // Drives whether the switch-camera button is shown (more than one camera).
        return AccountManager.isAppBackground() ? fallbackCameraCount : Camera.getNumberOfCameras();
    }

    /**
     * Create an orientation listener to handle changes to the device's orientation.
     */
    private OrientationEventListener createOrientationListener() {
        // Maps the sensor angle to a bucket, rotates the controls and resizes the layout on bucket
        // changes, then updates the JPEG rotation in the camera parameters.
        return new OrientationEventListener(AccountManager.getInstance().getContext(), SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                int oldOrientationState = orientationState;
	            boolean isPortrait;
                // Buckets: [45, 135) is LANDSCAPE_CW, [135, 225) PORTRAIT_OPPOSITE, [225, 315)
                // LANDSCAPE_CCW, and everything else PORTRAIT, including ORIENTATION_UNKNOWN (-1).
                if (orientation < 315 && orientation >= 45) {
                    if (orientation < 315 && orientation >= 225) {
                        if (orientationState != ORIENT_LANDSCAPE_CCW) {
                            orientationState = ORIENT_LANDSCAPE_CCW;
                        }
                    } else if (orientation < 225 && orientation >= 135) {
                        if (orientationState != ORIENT_PORTRAIT_OPPOSITE) {
                            orientationState = ORIENT_PORTRAIT_OPPOSITE;
                        }
                    } else {
                        if (orientationState != ORIENT_LANDSCAPE_CW) {
                            orientationState = ORIENT_LANDSCAPE_CW;
                        }
                    }
                    isPortrait = false;
                } else {
                    if (orientationState != ORIENT_PORTRAIT) {
                        orientationState = ORIENT_PORTRAIT;
                    }
                    isPortrait = true;
                }

                //Rotate the controls and resize the preview when the orientation changes.
                if (oldOrientationState != orientationState) {
                    // Landscape forces the expanded layout; returning to portrait collapses unless
                    // the user chose to stay expanded. States with a running recording, a clip
                    // preview or an error panel keep their height.
                    rotateControls(orientationState, oldOrientationState);
                    if (captureState != CAPTURE_STATE_ACTIVE_VIDEO_MODE && captureState != CAPTURE_STATE_VIDEO_PREVIEW &&
                            captureState != CAPTURE_STATE_SETUP_ERROR && captureState != CAPTURE_STATE_ATTEMPT_OPEN) {
                        if (!isPortrait) {
                            expand();
                        } else if (!expanded) {
                            collapse();
                        }
                    }
                }

                // Unknown angles were already counted as portrait above, but they must not change
                // the JPEG rotation.
                if (orientation == ORIENTATION_UNKNOWN) {
                    return;
                }

                Camera.CameraInfo info = getCameraInfo();
                // round to the nearest 90 degree rotation.
                orientation = (orientation + 45) / 90 * 90;
                int rotation;
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    // Front cameras are mirrored, so the sensor angle is subtracted. Example:
                    // front orientation 270 at 90 gives (270 - 90 + 360) % 360 = 180; a back
                    // camera of 90 at 90 gives 180.
                    rotation = (info.orientation - orientation + 360) % 360;
                } else {
                    rotation = (info.orientation + orientation) % 360;
                }
                // The JPEG rotation set here is what the camera may record as EXIF orientation,
                // which PhotoSaveTask.rotateByExif reads later.
                if (camera != null) {
	                Camera.Parameters parameters = camera.getParameters();
                    parameters.setRotation(rotation);
                    camera.setParameters(parameters);
                }
            }
        };
    }

    /**
     * True when the layout is taller than the collapsed height; setCaptureState then shows the
     * minimize button instead of the maximize button.
     */
    private boolean canMaximize() {
        return !AccountManager.isAppBackground() && updateLayoutHeight() > computeFragmentHeight();
    }

    /**
     * Starts a background thread and its {@link Handler}.
     */
    private void startBackgroundThread() {
	    // A named thread with its own Looper; saving a photo there keeps the JPEG decode and
	    // encode off the main thread.
	    backgroundThread = new HandlerThread("CameraBackground");
        backgroundThread.start();
	    backgroundHandler = new Handler(backgroundThread.getLooper());
    }

    /**
     * Attempts to open a camera.
     */
    private void openCamera() {
        try {
            // The texture view is sized to display width by usable height before the preview size
            // is picked for that same area.
            _textureView.setAspectRatio(getDisplayWidth(), getUsableHeight());
            // Camera.open throws a RuntimeException when the camera is busy or unavailable; the
            // catch below turns any failure into SETUP_ERROR.
            camera = Camera.open(getCameraId());
	        Camera.Parameters cameraParameters = camera.getParameters();

            supportedVideoSizes = cameraParameters.getSupportedVideoSizes();

            List<String> focusModes = cameraParameters.getSupportedFocusModes();
            // Continuous picture focus keeps the preview focused without a tap; other modes are
            // left at the camera default.
            if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }

            //Set preview sizes to the closest matching aspect ratio.
	        List<Camera.Size> previewSizes = cameraParameters.getSupportedPreviewSizes();
            // Picks a preview size for the usable area; if the list is null the result is null and
            // the next line throws, which also ends in SETUP_ERROR.
            previewSize = findBestSize(previewSizes, getDisplayWidth(), getUsableHeight());
            cameraParameters.setPreviewSize(previewSize.width, previewSize.height);

            //Choose a picture size that matches the preview.
            Camera.Size pictureSize = findBestSizeMatching(cameraParameters.getSupportedPictureSizes(), previewSize, getDisplayWidth(), getUsableHeight());
            if (pictureSize != null) {
                cameraParameters.setPictureSize(pictureSize.width, pictureSize.height);
            }

            disableShutterSound();

            // All parameter changes are applied in one call after every setter, since setters only
            // change the local Parameters object.
            camera.setParameters(cameraParameters);
	        // Must be set before the preview starts so the first frames are already upright.
	        camera.setDisplayOrientation(getDisplayRotation());

            //Setup the preview surface.
            camera.setPreviewTexture(_textureView.getSurfaceTexture());

            camera.startPreview();
        } catch (Exception e) {
	        // openCameraDelayed checks for this state to decide whether to enter PHOTO_MODE.
	        setCaptureState(CAPTURE_STATE_SETUP_ERROR);
        }
    }

    /**
     * Returns true when a recording started; on failure it undoes the recorder and camera lock and
     * returns false so the caller keeps the current state. When isAppBackground is true it returns
     * true without recording.
     */
    private boolean startRecording() {
        if (AccountManager.isAppBackground()) {
            return true;
        }

        try {
            // MediaRecorder.setCamera requires an unlocked camera; the failure path and
            // stopRecording lock it again so the app can use it afterwards.
            camera.unlock();
            mediaRecorder = new MediaRecorder();
            mediaRecorder.setCamera(camera);

            // Set sources
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            // Sources must be set before setProfile, which sets the output format and encoders
            // that depend on them.
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

            // The preview size is the default frame size when no video size matches.
            int frameHeight = previewSize.height;
            int frameWidth = previewSize.width;

	        // The preview size is reused when it is also a supported video size, so the recording
	        // keeps the framing shown on screen.
	        Camera.Size videoSize = findBestSizeMatching(supportedVideoSizes, previewSize, getDisplayWidth(), getUsableHeight());
            if (videoSize != null) {
                frameHeight = videoSize.height;
                frameWidth = videoSize.width;
            }

            // The profile supplies audio settings and frame rate; frame size, MP4 container, H.264
            // codec and a bit rate of 1,638,400 bits per second are then overridden.
            CamcorderProfile cpHigh = getCamcorderProfile();
            cpHigh.videoFrameHeight = frameHeight;
            cpHigh.videoFrameWidth = frameWidth;
            cpHigh.fileFormat = MediaRecorder.OutputFormat.MPEG_4;
            cpHigh.videoCodec = MediaRecorder.VideoEncoder.H264;
            cpHigh.videoBitRate = 1638400;
            mediaRecorder.setProfile(cpHigh);

            ImageService photoManager = AccountManager.getInstance().getPhotoManager();
            // The clip goes to a temp file from the image service so it can be played back and
            // sent as a file URI.
            videoFile = photoManager.createTempImageFile(photoManager.generateFileName(), "video/mp4");
            mediaRecorder.setOutputFile(videoFile.getPath());

            // The hint only tags the MP4 with a rotation; the frames themselves are not rotated.
            mediaRecorder.setOrientationHint(getOutputOrientation());
            // prepare must follow every setter and precede start, as MediaRecorder requires.
            mediaRecorder.prepare();
            mediaRecorder.start();

            _textViewCaptureTimer.setText(R.string.video_detail_timer_default_zero);

            // Resets the bar so a new recording starts from an empty bar.
            _viewVideoProgressBar.getLayoutParams().width = 0;

            // 30500 ms lets the 30-second progress bar fill before onFinish. Example: with 18200
            // ms remaining, elapsed is 12300, the timer shows 12 seconds and the bar is at 41
            // percent.
            long maxRecordingTime = 30500;
            recordingTimer = new CountDownTimer(maxRecordingTime, 100) {
	            @Override
                public void onTick(long millisUntilFinished) {
                    long elapsedTime = 30500 - millisUntilFinished;
                    long seconds = elapsedTime / 1000;

	                // The timer outlives the views; once unbound, the clip reference is dropped
	                // and the recording stopped, so stopRecording returns to VIDEO_MODE instead of
	                // playing it.
	                if (_textViewCaptureTimer != null) {
                        _textViewCaptureTimer.setText(UiUtils.formatMinutesSeconds(seconds));
                        updateRecordingProgress(elapsedTime);
                    } else {
                        videoFile = null;
                        onFinish();
                    }
                }

                @Override
                public void onFinish() {
                    // Cleared first so stopRecording does not cancel a timer that has already
                    // finished.
                    recordingTimer = null;
                    stopRecording();
                }
            };

	        recordingTimer.start();
            return true;
        } catch (IOException | RuntimeException e) {
            // Cleanup runs in reverse order of setup: release the recorder, then relock the camera
            // so the preview can continue.
            e.printStackTrace();
            if (mediaRecorder != null) {
	            mediaRecorder.reset();
	            mediaRecorder.release();
                mediaRecorder = null;
            }
            if (camera != null) {
                camera.lock();
            }
            return false;
        }
    }

    /**
     * Stops a background thread and its {@link Handler}.
     */
	private void stopBackgroundThread() {
		// quitSafely (API 18+) runs messages already due, so a queued photo save finishes; quit
		// drops pending work.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && !AccountManager.isAppBackground()) {
            backgroundThread.quitSafely();
        } else {
            backgroundThread.quit();
        }

        try {
	        // Waits for the thread to end so a later onResume can start a fresh one.
	        backgroundThread.join();
            backgroundThread = null;
            backgroundHandler = null;
        } catch (InterruptedException e) {
            // On interruption the fields stay set to the quitting thread.
            AppLogger.logError(TAG, "Problem closing camera background thread!", e);
        }
    }

    /**
     * Closes the current {@link android.hardware.Camera}.
     */
    private void releaseCamera() {
        // Stops the preview before release; safe to call again because the field is nulled.
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Ends the recording and shows the clip, or returns to VIDEO_MODE when the recorder failed or
     * the clip was dropped.
     */
    private void stopRecording() {
	    if (AccountManager.isAppBackground()) {
		    setCaptureState(CAPTURE_STATE_VIDEO_PREVIEW);
            return;
	    }

	    // Cancelling first keeps the timer's onFinish from calling this method a second time.
	    if (recordingTimer != null) {
            recordingTimer.cancel();
		    recordingTimer = null;
        }

        //Stop recording and clear recorder resources.
	    try {
            // MediaRecorder.stop throws a RuntimeException when no valid data was recorded, for
            // example when stopped right after start; the partial file is deleted and video mode
            // restored.
            mediaRecorder.stop();
        } catch (RuntimeException e) {
		    if (null != videoFile) {
			    videoFile.delete();
			    videoFile = null;
		    }
		    if (null != mediaRecorder) {
			    mediaRecorder.release();
			    mediaRecorder = null;
		    }
		    if (camera != null) {
			    camera.lock();
		    }
		    setCaptureState(CAPTURE_STATE_VIDEO_MODE);
            return;
        }

        // The camera is locked again after the recorder is released, as the Camera API requires
        // before it is used directly.
        mediaRecorder.release();
        mediaRecorder = null;
        if (camera != null) {
            camera.lock();
        }

        //Store the video and stop the preview.
        if (videoFile != null) {
            setCaptureState(CAPTURE_STATE_VIDEO_PREVIEW);
            playRecordedVideo(videoFile);
		} else {
            setCaptureState(CAPTURE_STATE_VIDEO_MODE);
        }
    }

	/**
	 * When the layout fills the usable height in portrait, one back press snaps it to the
	 * collapsed height without animation and is consumed; otherwise returns false so the caller
	 * handles it.
	 */
	public boolean handleBackPressed() {
        if (isAdded() && updateLayoutHeight() == getUsableHeight() && (orientationState == ORIENT_PORTRAIT_OPPOSITE || orientationState == ORIENT_PORTRAIT)) {
            setContentHeight(computeFragmentHeight());
            return true;
        }
        return false;
    }

	/**
	 * The camera opens on the main looper 100 ms later. PHOTO_MODE is set after openCamera
	 * returns, unless opening failed.
	 */
	public void openCameraDelayed() {
        // The 100 ms delay runs after the current main-thread work, so state set before this call
        // is shown first.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                openCamera();
                if (captureState != CAPTURE_STATE_SETUP_ERROR) {
                    setCaptureState(CAPTURE_STATE_PHOTO_MODE);
                }
            }
        }, 100);
	}

    /**
     * Runs after onDestroyView; the player belongs to the fragment, not to its view.
     */
    @Override
    public void onDestroy() {
	    // The player is created in onCreateView and released here, so it must not be used again after this
	    // call.
	    if (mediaPlayer.isPlaying()) {
		    mediaPlayer.stop();
	    }
        mediaPlayer.release();

        super.onDestroy();
    }

    /**
     * After this the bound fields are null until onCreateView or setCaptureState binds again.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        unbinder.unbind();
    }

    /**
     * Releases in order: spring listener, any recording, the camera, then the background thread,
     * so no camera or save work runs while paused.
     */
    @Override
    public void onPause() {
        spring.removeListener(springListener);

        // A recording is stopped as the stop button does, releasing its recorder before the camera.
        if (captureState == CAPTURE_STATE_ACTIVE_VIDEO_MODE) {
            stopRecording();
        }
        // The recorder is released before this line, since it held the unlocked camera.
        releaseCamera();
        stopBackgroundThread();

        orientationListener.disable();

        // Restores sensor rotation unless the keyboard is showing.
        if (!isKeyboardVisible()) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }

        super.onPause();
    }

    @Override
	public void onResume() {
        // Sets up in reverse of onPause: listener, background thread, camera open or wait for
        // surface, then orientation tracking.
        super.onResume();

        // The activity is locked to NOSENSOR while capturing. Controls are rotated by the
        // orientation listener instead. onPause() restores SENSOR.
        if (!isKeyboardVisible()) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        }

        spring.addListener(springListener);

        startBackgroundThread();

        // With a ready surface the camera can open now; otherwise the surface listener continues
        // from onSurfaceTextureAvailable.
        if (_textureView.isAvailable() || AccountManager.isAppBackground()) {
            PermissionHelper permissionManager = AccountManager.getInstance().getPermissionManager();
            if (!permissionManager.hasCameraStorageMicrophone()) {
                setCaptureState(CAPTURE_STATE_ATTEMPT_OPEN);
                // When the rationale has been shown, the system request is left to the allow
                // button in the no-access layout.
                if (!permissionManager.isCameraRationaleShown()) {
                    permissionManager.requestCameraStorageAudio(this);
                }
            } else {
                setCaptureState(CAPTURE_STATE_OPENING);
	            openCameraDelayed();
            }
        } else {
            // OPENING hides the controls until the surface listener opens the camera.
            setCaptureState(CAPTURE_STATE_OPENING);
            _textureView.setSurfaceTextureListener(surfaceListener);
        }

        // The listener is kept across pauses so its orientationState survives.
        if (orientationListener == null) {
            orientationListener = createOrientationListener();
        }

        // Devices without an orientation sensor keep the initial NO_ORIENTATION state.
        if (orientationListener.canDetectOrientation()) {
            orientationListener.enable();
        }
    }

	/**
	 * Opens the app settings when the permission state reports a change, otherwise asks for
	 * permissions again.
	 */
	@OnClick(R.id.button_allow_camera_access)
	public void onClickAllowCameraAccess() {
        PermissionHelper permissionManager = AccountManager.getInstance().getPermissionManager();
        if (permissionManager.isCameraAudioStorageStateChanged(this)) {
            permissionManager.openAppSettings(getActivity());
        } else {
            permissionManager.requestCameraStorageAudio(this);
        }
    }

	/**
	 * Only visible in VIDEO_PREVIEW, where videoFile holds the clip; deletes it before returning
	 * to video mode.
	 */
	@OnClick(R.id.textView_cancel_video_send)
	public void onClickCancelSendButton() {
        videoFile.delete();
        resetPreview();
        setCaptureState(CAPTURE_STATE_VIDEO_MODE);
    }

	/**
	 * Does not set expanded, so the flag keeps the user's last choice.
	 */
	@OnClick(R.id.imageButton_maximize)
	public void onClickMaximizeCamera() {
        expand();
    }

	/**
	 * Returns to photo mode and collapses; expanded is cleared so rotations don't expand it again
	 * in portrait.
	 */
	@OnClick(R.id.imageButton_minimize)
	public void onClickMinimizeCamera() {
	    expanded = false;
        if (captureState != CAPTURE_STATE_PHOTO_MODE) {
            setCaptureState(CAPTURE_STATE_PHOTO_MODE);
        }
        collapse();
    }

	/**
	 * The send button is visible only in PHOTO_MODE and VIDEO_PREVIEW, so the else branch sends
	 * the recorded clip.
	 */
	@OnClick(R.id.imageButton_send_photo)
	public void onClickSendPhotoButton() {
        if (captureState == CAPTURE_STATE_PHOTO_MODE) {
            // takePicture stops the preview and calls the shutter callback, then the JPEG
            // callback; no raw callback is requested.
            camera.takePicture(new ShutterListener(), null, new PictureTakenListener());
        } else {
            // After the clip is handed to the delegate, the preview is reset and video mode
            // restored for another recording.
            captureResultHandler.sendMedia(false, true, Uri.fromFile(videoFile));
            resetPreview();
            setCaptureState(CAPTURE_STATE_VIDEO_MODE);
        }
    }

	/**
	 * State changes only on success, so a failed start leaves VIDEO_MODE and its start button.
	 */
	@OnClick(R.id.imageButton_start_recording)
	public void onClickStartRecordingButton() {
        boolean result = startRecording();

        if (result) {
            setCaptureState(CAPTURE_STATE_ACTIVE_VIDEO_MODE);
        }
    }

	@OnClick(R.id.imageButton_stop_recording)
	public void onClickStopRecordingButton() {
        stopRecording();
    }

	/**
	 * The camera is released before the flag flips, and openCamera reapplies sizes and orientation
	 * for the new facing; a facing with no camera resolves to id 0.
	 */
	@OnClick(R.id.media_capture_switch_camera_button)
	public void onClickSwitchCameraButton() {
        releaseCamera();

        useFrontCamera = !useFrontCamera;

        openCamera();
    }

	/**
	 * Clears expanded so rotating back to portrait collapses the layout.
	 */
	@OnClick(R.id.imageButton_photo_camera)
	public void onClickTakePhotoButton() {
        expanded = false;
        setCaptureState(CAPTURE_STATE_PHOTO_MODE);
    }

	/**
	 * Video mode keeps the layout expanded; expand runs only when the layout is not already taller
	 * than collapsed.
	 */
	@OnClick(R.id.imageButton_video_camera)
	public void onClickTakeVideoButton() {
        expanded = true;
        setCaptureState(CAPTURE_STATE_VIDEO_MODE);
        if (!canMaximize()) {
            expand();
        }
    }

    /**
     * Gets a camcorder profile for the given camera and quality. If a profile can't be found for the specified quality,
     * the lowest quality profile is returned.
     *
     * @param cameraId The ID of the camera to get the profile for.
     * @return A new camcorder profile for the given camera and quality.
     */
    public static CamcorderProfile getProfileForCamera(int cameraId) {
        // Find the best quality from the preferred list.
        int bestQuality;
        // Walks qualities best first and returns the first one the device has a profile for.
        for (int quality : CAPTURE_QUALITIES) {
	        boolean hasProfile = CamcorderProfile.hasProfile(cameraId, quality);
            if (hasProfile) {
                bestQuality = quality;
                return CamcorderProfile.get(cameraId, bestQuality);
            }
        }

        // Used when none of the preferred qualities exist for this camera.
        bestQuality = CamcorderProfile.QUALITY_LOW;
        return CamcorderProfile.get(cameraId, bestQuality);
    }

    /**
     * Finds a camera of the specified facing.
     *
     * @param facing The desired facing of the camera.
     * @return The ID of the camera attached to the device with the requested facing.
     */
    private int findCameraIdForFacing(int facing) {
        // Returns the first camera with the requested facing, or 0 when none match or
        // isAppBackground is true.
        int cameraCount = getCameraCount();
	    Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
	    if (!AccountManager.isAppBackground()) {
		    for (int i = 0; i < cameraCount; i++) {
			    Camera.getCameraInfo(i, cameraInfo);
			    if (cameraInfo.facing == facing) {
				    return i;
			    }
		    }
	    }
        return 0;
    }

    /**
     * Shifts the preview up so it stays centered in the visible content height.
     *
     * @param height The visible content height in pixels.
     */
    private void translatePreview(int height) {
        // Centers the full-height preview in the visible area. Example: usable height 1920 and
        // content 1200 give -(720 / 2) = -360.
        if (_textureView != null) {
            _textureView.setTranslationY(-((getUsableHeight() - height) / 2));
        }
    }

    /**
     * Shows the minimize button when true, otherwise the maximize button.
     *
     * @param visible Whether the minimize button is shown instead of the maximize button.
     */
    private void setButtonsVisible(boolean visible) {
        // The maximize button is bound together with minimize, so one null check covers both after
        // unbind.
        if (_imageButtonMinimizeCamera == null) {
            return;
        }
        _imageButtonMinimizeCamera.setVisibility(visible ?
                View.VISIBLE : View.GONE);
        _imageButtonMaximizeCamera.setVisibility(visible ?
                View.GONE : View.VISIBLE);
    }

    /**
     * Keyboard changes reset the content to the collapsed height, which computeFragmentHeight
     * derives.
     */
    @Override
	public void setKeyboardHeight(int keyboardHeight) {
        super.setKeyboardHeight(keyboardHeight);
        setContentHeight(computeFragmentHeight());
    }

    /**
     * Every height change also re-centers the preview.
     */
    @Override
	protected void setContentHeight(int contentHeight) {
        super.setContentHeight(contentHeight);
        translatePreview(contentHeight);
    }

    /**
     * Updates the visible controls for the given capture state.
     *
     * @param currentState The new state.
     */
    public void setCaptureState(int currentState) {
	    // Stores the state before touching views, so listeners read the new state even if binding
	    // fails.
	    captureState = currentState;

        // Views are null after unbind in onDestroyView(), so they are bound again before any of them are
        // touched.
        if (_linearLayoutCameraSetUpError == null) {
	        unbinder = ButterKnife.bind(this, rootView);
        }

	    // Error and permission states hide the maximize and minimize buttons and disable them.
	    boolean cancel = currentState == CAPTURE_STATE_SETUP_ERROR || currentState == CAPTURE_STATE_ATTEMPT_OPEN;
	    //noinspection ConstantConditions
	    _linearLayoutCameraSetUpError.setVisibility(currentState == CAPTURE_STATE_SETUP_ERROR ? View.VISIBLE : View.GONE);
	    //noinspection ConstantConditions
	    _linearLayoutNoCameraAccess.setVisibility(currentState == CAPTURE_STATE_ATTEMPT_OPEN ? View.VISIBLE : View.GONE);
        if (currentState == CAPTURE_STATE_ATTEMPT_OPEN) {
            PermissionHelper permissionManager = AccountManager.getInstance().getPermissionManager();
            _permissionsMessage.setText(permissionManager.getCameraRationaleMessage());
            // The button reads open app info when the permission state has changed, matching
            // onClickAllowCameraAccess.
            _buttonAllowCameraAccess.setText(permissionManager.isCameraAudioStorageStateChanged(this) ? R.string.open_app_info : R.string.allow);
        }

        //Show the switch camera button if in photo or video mode and if there is a secondary camera.
        boolean switchCameraVisible = (currentState == CAPTURE_STATE_PHOTO_MODE || currentState == CAPTURE_STATE_VIDEO_MODE) && getCameraCount() > 1;
        if (switchCameraVisible) {
            _switchCameraButton.setAlpha(1.0f);
            _switchCameraButton.setEnabled(true);
	    } else {
            _switchCameraButton.setAlpha(0.0f);
            _switchCameraButton.setEnabled(false);
        }

        // Computed once so minimize, maximize and scrim decisions agree within this call.
        boolean canMaximize = canMaximize();

        // Minimize shows when the layout is taller than collapsed; maximize, on the next line,
        // shows in the opposite case; neither shows while opening, recording or previewing a clip.
        _imageButtonMinimizeCamera.setVisibility(canMaximize && !cancel && currentState != CAPTURE_STATE_OPENING && currentState != CAPTURE_STATE_ACTIVE_VIDEO_MODE && currentState != CAPTURE_STATE_VIDEO_PREVIEW ? View.VISIBLE : View.GONE);
        _imageButtonMinimizeCamera.setEnabled(!cancel);

        _imageButtonMaximizeCamera.setVisibility(!canMaximize && !cancel && currentState != CAPTURE_STATE_OPENING && currentState != CAPTURE_STATE_ACTIVE_VIDEO_MODE && currentState != CAPTURE_STATE_VIDEO_PREVIEW ? View.VISIBLE : View.GONE);
        _imageButtonMaximizeCamera.setEnabled(!cancel);
        _imageButtonSendPhoto.setVisibility(currentState == CAPTURE_STATE_PHOTO_MODE || currentState == CAPTURE_STATE_VIDEO_PREVIEW ? View.VISIBLE : View.GONE);
        _imageButtonVideoCamera.setVisibility(currentState == CAPTURE_STATE_PHOTO_MODE ? View.VISIBLE : View.GONE);
        // The scrim stays visible and opaque while recording even in the collapsed layout.
        _viewButtonBarScrim.setVisibility(!canMaximize && currentState != CAPTURE_STATE_ACTIVE_VIDEO_MODE ? View.GONE : View.VISIBLE);
        _viewButtonBarScrim.setAlpha(!canMaximize && currentState != CAPTURE_STATE_ACTIVE_VIDEO_MODE ? 0 : 1.0f);
        _imageButtonStartRecording.setVisibility(currentState == CAPTURE_STATE_VIDEO_MODE ? View.VISIBLE : View.GONE);
        _imageButtonStopRecording.setVisibility(currentState == CAPTURE_STATE_ACTIVE_VIDEO_MODE ? View.VISIBLE : View.GONE);
        _imageButtonPhotoCamera.setVisibility(currentState == CAPTURE_STATE_VIDEO_MODE ? View.VISIBLE : View.GONE);
        _textViewCaptureTimer.setVisibility(currentState == CAPTURE_STATE_ACTIVE_VIDEO_MODE || currentState == CAPTURE_STATE_VIDEO_PREVIEW ? View.VISIBLE : View.GONE);
        _textViewCancelSend.setVisibility(currentState == CAPTURE_STATE_VIDEO_PREVIEW ? View.VISIBLE : View.GONE);
        _viewVideoProgressBar.setVisibility(currentState == CAPTURE_STATE_ACTIVE_VIDEO_MODE ? View.VISIBLE : View.GONE);
        }

    /**
     * Show progress during video recording.
     *
     * @param elapsedMillis How long the video has been recording in milliseconds.
     */
    private void updateRecordingProgress(long elapsedMillis) {
        // Example: display width 1080 and 15000 ms elapsed give 540 px; each 100 ms animation
        // eases toward the new width.
        final float totalRecordingMillis = 30000f; //30 seconds
        int targetFrameWidth = (int) (getDisplayWidth() * (elapsedMillis / totalRecordingMillis));
        Animation widthAnimation = new Animations.WidthAnimation(_viewVideoProgressBar, targetFrameWidth);
        widthAnimation.setDuration(100);
        _viewVideoProgressBar.startAnimation(widthAnimation);
    }

    /**
     * Rotate the primary controls so they stay able to be operated in landscape mode.
     *
     * @param newOrientationState The current orientation of the device as a constant.
     * @param oldOrientationState Used to determine the previous orientation so we can smoothly create the rotation animation.
     */
    private void rotateControls(int newOrientationState, int oldOrientationState) {
        // Picks start and end angles so each change takes the short way: PORTRAIT to LANDSCAPE_CW
        // animates 0 to -90 instead of 0 to 270, and LANDSCAPE_CW back to PORTRAIT animates 270 to
        // 360.
        float beginRotation;

	    float endRotation;
        switch (oldOrientationState) {
            case ORIENT_LANDSCAPE_CW:
                beginRotation = 270;
                break;
            case ORIENT_PORTRAIT:
                beginRotation = 0;
                break;
            case ORIENT_LANDSCAPE_CCW:
                beginRotation = 90;
                break;
            case ORIENT_PORTRAIT_OPPOSITE:
                beginRotation = 180;
                break;
            case NO_ORIENTATION:
                //FALL THROUGH
            default:
                beginRotation = 0;
                break;
        }

        switch (newOrientationState) {
            case ORIENT_LANDSCAPE_CW:
                endRotation = beginRotation == 0f
                        ? -90f
                        : 270f;
                break;
            case ORIENT_LANDSCAPE_CCW:
                endRotation = 90f;
                break;
            case ORIENT_PORTRAIT_OPPOSITE:
                endRotation = 180f;
                break;
            case ORIENT_PORTRAIT:
                endRotation = beginRotation == 270f
                        ? 360f
                        : 0f;
                break;
            case NO_ORIENTATION:
                //FALL THROUGH
            default:
                endRotation = 0f;
                break;
        }

        animateRotation(_switchCameraButton, beginRotation, endRotation);
        animateRotation(_imageButtonVideoCamera, beginRotation, endRotation);
        animateRotation(_imageButtonPhotoCamera, beginRotation, endRotation);
        animateRotation(_imageButtonSendPhoto, beginRotation, endRotation);
        animateRotation(_imageButtonMinimizeCamera, beginRotation, endRotation);
        animateRotation(_imageButtonMaximizeCamera, beginRotation, endRotation);
        animateRotation(_textViewCaptureTimer, beginRotation, endRotation);
        animateRotation(_textViewCancelSend, beginRotation, endRotation);

        // The clip view turns at once without animation so playback is upright immediately.
        _galleryVideoView.setRotation(endRotation);
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The hierarchy is inflated once and reused when the view is recreated.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_photo_and_video_capture, container, false);
        }

	    unbinder = ButterKnife.bind(this, rootView);

        // Listener and spring are created on each view creation; onResume attaches them.
        surfaceListener = new PreviewSurfaceListener(this);
        initSpring();

        captureResultHandler = new PhotoAndVideoSendingDelegate();

        // Releases the player of an earlier view so only one is held.
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = new MediaPlayer();

        mainHandler = new Handler();

        // Every touch on the delegate goes to the drag handler.
        _touchDelegate.setOnTouchListener(new CaptureTouchListener());

        return rootView;
    }

    /**
     * Callback used to start the shutter animation.
     */
    private class ShutterListener implements Camera.ShutterCallback {
        /**
         * Runs at shutter time, before the JPEG arrives.
         */
        @Override
        public void onShutter() {
	        Animations.fadeInOut(_viewFlash);
        }
    }

    /**
     * Callback used after photo capture to save and send the photo.
     */
    private class PictureTakenListener implements Camera.PictureCallback {
        /**
         * Starts the save, collapses the layout after 500 ms and restarts the preview, which
         * takePicture stopped.
         */
        @Override
        public void onPictureTaken(final byte[] data, final Camera camera) {
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    collapse();
                }
            }, 500);
            // Size, orientation and facing are copied at capture time, so later rotation or camera
            // switching does not affect this photo. Saving runs on the background thread started
            // in onResume().
            backgroundHandler.post(new PhotoSaveTask(
                    data,
                    captureResultHandler,
                    getDisplayWidth(),
                    updateLayoutHeight(),
                    orientationState,
                    useFrontCamera));
            // The camera parameter here is the one that took the picture.
            camera.startPreview();
        }
    }

    /**
     * A task to save the photo taken by the user and send it to the conversation.
     */
    private static class PhotoSaveTask implements Runnable {
        /**
         * True only for upright portrait, so upside-down portrait shots are not cropped.
         */
        private final boolean isPortrait;
        private final PhotoAndVideoSendingDelegate captureResultHandler;
        private final byte[] photoData;
        private final int maxHeight;
        private final int maxWidth; //These dimensions are used to center crop the photo to the preview's ratio.
        /**
         * Front-camera photos are mirrored so they match what the preview showed.
         */
        private final boolean mirrorImage;

        /**
         * @param data               The photo captured by the user.
         * @param sendingDelegate    The handler that will queue the photo for send.
         * @param displayWidth       The width of the capture preview display.
         * @param displayHeight      The height of the capture preview display.
         * @param currentOrientation The device orientation from which the user captured the photo.
         * @param useFront           Whether or not the front camera was used.
         */
		public PhotoSaveTask(byte[] data, PhotoAndVideoSendingDelegate sendingDelegate, int displayWidth, int displayHeight, int currentOrientation, boolean useFront) {
            photoData = data;
            captureResultHandler = sendingDelegate;
            maxWidth = displayWidth;
            maxHeight = displayHeight;
            isPortrait = currentOrientation == ORIENT_PORTRAIT;
            mirrorImage = useFront;
        }

        /**
         * Write the photo from memory to storage.
         *
         * @return A file containing the photo bytes.
         */
		private File writeToFile(byte[] photoBytes) {
            // Writes the raw JPEG so ExifInterface can read its orientation from a path; returns
            // null when the cache file cannot be created, since the stream constructor then
            // throws.
            FileOutputStream fileOutputStream = null;
            File photoFile = null;
            try {
                photoFile = FileCache.getInstance().createCacheFileOrNull(".jpg");
                fileOutputStream = new FileOutputStream(photoFile);
                fileOutputStream.write(photoBytes);
                fileOutputStream.flush();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                    } catch (IOException e) {
                        //Intentionally swallowed
                    }
                }
            }

            return photoFile;
        }

		/**
		 * A -1 horizontal scale with filtering; the result is a new bitmap of the same size.
		 */
		private Bitmap mirrorBitmap(Bitmap bitmap) {
			Matrix flipHorizontalMatrix = new Matrix();
			flipHorizontalMatrix.preScale(-1f, 1f);
			return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), flipHorizontalMatrix, true);
		}

		/**
		 * Encodes at JPEG quality 100 into memory, writes it to a new temp image file and queues
		 * that file with the delegate; on failure it shows an error toast.
		 */
		private void saveBitmap(Bitmap bitmap) {
            FileOutputStream fileOutputStream = null;
            try {
                ImageService photoManager = AccountManager.getInstance().getPhotoManager();
                File outputFile = photoManager.createTempImageFile(photoManager.generateFileName(), "image/jpeg");

                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
	            //noinspection MagicNumber
	            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);

                fileOutputStream = new FileOutputStream(outputFile);
                fileOutputStream.write(byteArrayOutputStream.toByteArray());

                captureResultHandler.queueAttachmentWithSize(true, Uri.fromFile(outputFile), 1, 102);
            } catch (Exception e) {
                e.printStackTrace();
                Context context = AccountManager.getInstance().getContext();
                Toast.makeText(context, context.getString(R.string.camera_error_saving_file), Toast.LENGTH_LONG).show();
            } finally {
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.flush();
	                    fileOutputStream.close();
                    } catch (IOException e) {
                        //Intentionally swallowed
                    }
                }
            }
        }

        @Override
        public void run() {
            // The temp file exists only so EXIF can be read; it is deleted once the bitmap has
            // been rotated and mirrored.
            File photoFile = writeToFile(photoData);

            if (photoFile == null) {
                Context context = AccountManager.getInstance().getContext();
                Toast.makeText(context, context.getString(R.string.camera_error_saving_file), Toast.LENGTH_LONG).show();
                return;
            }

            // The bitmap comes straight from the bytes; rotation comes from EXIF because decoding
            // ignores it.
            Bitmap bitmap = BitmapFactory.decodeByteArray(photoData, 0, photoData.length);
            bitmap = rotateByExif(photoFile, bitmap);

            if (mirrorImage) {
                bitmap = mirrorBitmap(bitmap);
            }

            photoFile.delete();
            bitmap = cropToAspect(bitmap);
            saveBitmap(bitmap);
        }

        /**
         * Applies only the 90, 180 and 270 EXIF rotations; flips and normal orientation leave the
         * bitmap as is, and a read error logs and returns the original.
         */
        private Bitmap rotateByExif(File photoFile, Bitmap bitmap) {
            Bitmap exifBitmap = bitmap;
            ExifInterface exif;
            try {
	            exif = new ExifInterface(photoFile.getAbsolutePath());
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        exifBitmap = rotateBitmap(bitmap, 90);
                        break;

                    case ExifInterface.ORIENTATION_ROTATE_180:
                        exifBitmap = rotateBitmap(bitmap, 180);
                        break;

                    case ExifInterface.ORIENTATION_ROTATE_270:
                        exifBitmap = rotateBitmap(bitmap, 270);
                        break;
                }
            } catch (IOException e) {
                AppLogger.logError(TAG, "Error rotating photo", e);
            }
            return exifBitmap;
        }

        /**
         * Returns a rotated version of the input bitmap.
         *
         * @param bitmap       The bitmap to be rotated.
         * @param rotationDegs The rotation of the bitmap in degrees.
         * @return Bitmap the newly created, rotated bitmap.
         */
        private Bitmap rotateBitmap(Bitmap bitmap, int rotationDegs) {
            // createBitmap with a rotation matrix swaps width and height for 90 and 270.
            Matrix matrix = new Matrix();
            matrix.postRotate(rotationDegs);
            Bitmap rotatedBitmap;
	        rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            return rotatedBitmap;
        }

        /**
         * Crop the bitmap to the ratio of the preview if necessary.
         *
         * @param bitmap The bitmap to crop if necessary.
         */
        private Bitmap cropToAspect(Bitmap bitmap) {
	        // Landscape shots and bitmaps already inside the preview box are returned unchanged.
	        int width = bitmap.getWidth();
            int height = bitmap.getHeight();

            // Crops only portrait shots that are taller than wide and larger than the preview box.
            // For example, a 3024x4032 bitmap with a 1080x1500 box has ratio 1.389. Height stays
            // 4032, width becomes 2903, and the centred crop starts at (60, 0). Pixels are cut,
            // not scaled.
            if (isPortrait && height > width) {
                if (height > maxHeight || width > maxWidth) {
                    float ratio = (float) maxHeight / maxWidth;

                    height = Math.min(height, (int) (width * ratio));
                    width = Math.min(width, (int) (height / ratio));
	                bitmap = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - width) / 2, (bitmap.getHeight() - height) / 2, width, height);
                }
            }

            return bitmap;
        }
    }

    /**
     * Handle displaying capture states based on the surface texture's readiness.
     */
	private class PreviewSurfaceListener implements TextureView.SurfaceTextureListener {
        /**
         * Kept for the permission request, which needs the fragment instance.
         */
        private final PhotoAndVideoCaptureFragment fragment;

        public PreviewSurfaceListener(PhotoAndVideoCaptureFragment photoAndVideoCaptureFragment) {
            this.fragment = photoAndVideoCaptureFragment;
        }

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            PermissionHelper permissionManager = AccountManager.getInstance().getPermissionManager();
            if (!permissionManager.hasCameraStorageMicrophone()) {
                setCaptureState(CAPTURE_STATE_ATTEMPT_OPEN);
                if (!permissionManager.isCameraRationaleShown()) {
                    permissionManager.requestCameraStorageAudio(fragment);
                }
            } else {
                setCaptureState(CAPTURE_STATE_OPENING);
                openCameraDelayed();
            }

        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            // Returning true lets the TextureView release the SurfaceTexture itself.
            return true;
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        }

    /**
     * Animates the content height and the scrim alpha as the spring moves.
     */
    private class ZoomSpringListener extends SimpleSpringListener {
        /**
         * Heights at spring values 0 and 1, set by expand and collapse before the spring moves.
         */
        private int startValue;
	    private int endValue;

        public void setEndValue(int endValue) {
            this.endValue = endValue;
        }

        public void setStartValue(int startValue) {
            this.startValue = startValue;
        }

        @Override
        public void onSpringUpdate(Spring spring) {
	        // Linear mapping: start 1200, end 1920 and a spring value of 0.5 give 1560; spring
	        // overshoot carries the height past either end.
	        int value = (int) SpringUtil.mapValueFromRangeToRange(spring.getCurrentValue(), 0, 1, startValue, endValue);

	        double alpha = SpringUtil.mapValueFromRangeToRange(spring.getCurrentValue(), 0, 1, 0, 1);

            setContentHeight(value);
	        _viewButtonBarScrim.setAlpha((float) alpha);
        }
    }

	/**
	 * Lets the user drag the collapsed portrait preview up or down to resize it, then snaps to
	 * expanded or collapsed on release.
	 */
	private class CaptureTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Video states, error states and any orientation other than PORTRAIT consume touches
            // without resizing.
            if (captureState == CAPTURE_STATE_VIDEO_MODE || captureState == CAPTURE_STATE_ACTIVE_VIDEO_MODE || captureState == CAPTURE_STATE_VIDEO_PREVIEW
                    || orientationState != ORIENT_PORTRAIT || captureState == CAPTURE_STATE_SETUP_ERROR || captureState == CAPTURE_STATE_ATTEMPT_OPEN) {
                return true;
            }

            final int action = MotionEventCompat.getActionMasked(event);

            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // A tracker is obtained once per gesture and recycled on release; an existing
                    // one is cleared for reuse.
                    if (velocityTracker == null) {
	                    velocityTracker = VelocityTracker.obtain();
                        if (velocityTracker == null) {
                            AppLogger.recordException(TAG, "Failed to obtain a velocity tracker. Some VelocityTrackers not released?");
                            return true;
                        }
                    } else {
                        velocityTracker.clear();
                    }
                    velocityTracker.addMovement(event);
                    accumulatedDelta = 0;
                    velocityY = 0;
                    final int pointerIndex = MotionEventCompat.getActionIndex(event);
                    final float y = MotionEventCompat.getY(event, pointerIndex);
                    lastTouchY = y;
                    // The first pointer of the gesture becomes the one tracked.
                    activePointerId = MotionEventCompat.getPointerId(event, 0);
                    break;

                case MotionEvent.ACTION_MOVE:
	                if (velocityTracker == null) {
                        AppLogger.logWarning(TAG, "ACTION_MOVE received before _velocityTracker was initialized.");
                        return true;
                    }

                    velocityTracker.addMovement(event);
                    // 1000 gives pixels per second, the unit of VELOCITY_THRESHOLD.
                    velocityTracker.computeCurrentVelocity(1000);
                    velocityY = VelocityTrackerCompat.getYVelocity(velocityTracker, activePointerId);

                    float currentY = MotionEventCompat.getY(event,
		                    MotionEventCompat.findPointerIndex(event, activePointerId));

                    // Finger motion is scaled by 0.25: an upward drag of 40 px adds 10 px to the
                    // height.
                    float instantDeltaMotion = (lastTouchY - currentY) * 0.25f;

                    accumulatedDelta += instantDeltaMotion;

                    // Example: layout 1200 and accumulated 2.5 give newHeight 1202, and 0.5 is
                    // carried forward.
                    int newHeight = (int) (updateLayoutHeight() + accumulatedDelta);
                    // Only the part not yet applied to the layout height is carried to the next move.
                    accumulatedDelta -= newHeight - updateLayoutHeight();

                    lastTouchY = currentY;

                    // Below the collapsed height the layout clamps there; above the usable height
                    // it clamps at the top; between, the scrim alpha follows the position.
                    if (newHeight < computeFragmentHeight()) {
                        expanded = false;
                        setContentHeight(computeFragmentHeight());
                        setButtonsVisible(false);
                        _viewButtonBarScrim.setVisibility(View.GONE);
                        _viewButtonBarScrim.setAlpha(0);
                        break;
                    } else if (newHeight > getUsableHeight()) {
                        expanded = true;
                        setContentHeight(getUsableHeight());
                        setButtonsVisible(true);
                        _viewButtonBarScrim.setVisibility(View.VISIBLE);
                        _viewButtonBarScrim.setAlpha(1);
                        break;
                    } else {
                        expanded = false;
                        setContentHeight(newHeight);
                        _viewButtonBarScrim.setVisibility(View.VISIBLE);
                        // Example: collapsed 1200, usable 1920 and newHeight 1560 give alpha 0.5.
                        float alpha = (float) (newHeight - computeFragmentHeight()) / (getUsableHeight() - computeFragmentHeight());
                        _viewButtonBarScrim.setAlpha(alpha);
                        break;
                    }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // A fast release decides by direction: upward (negative) expands, downward
                    // collapses.
                    if (Math.abs(velocityY) > VELOCITY_THRESHOLD) {
	                    if (velocityY < 0) {
                            expanded = true;
                            expand();
                        } else {
	                        expanded = false;
	                        collapse();
                        }
                    } else if (updateLayoutHeight() > getUsableHeight() * 2.0 / 3.0) {
                        expanded = true;
	                    expand();
                    } else {
                        expanded = false;
	                    collapse();
                    }

                    // Resets the gesture so a stray move before the next down is ignored.
                    activePointerId = -1;

                    if (velocityTracker != null) {
                        velocityTracker.recycle();
                        velocityTracker = null;
                    }

                    break;

                // When the tracked finger lifts, the drag continues with the other finger from its
                // current Y, so the height does not jump.
                case MotionEvent.ACTION_POINTER_UP:
                    final int pointerIndex0 = MotionEventCompat.getActionIndex(event);
                    final int pointerId = MotionEventCompat.getPointerId(event, pointerIndex0);

                    if (pointerId == activePointerId) {
                        // This was our active pointer going up. Choose a new
                        // active pointer and adjust accordingly.
                        final int newPointerIndex = pointerIndex0 == 0 ? 1 : 0;
                        lastTouchY = MotionEventCompat.getY(event, newPointerIndex);
                        activePointerId = MotionEventCompat.getPointerId(event, newPointerIndex);
                    }
                    break;
            }
            return true;
        }
    }

    /**
     * Returns matchSize when it is in the list, otherwise the same choice as findBestSize; null
     * when the list is null.
     */
    private Camera.Size findBestSizeMatching(List<Camera.Size> sizes, Camera.Size matchSize, int displayWidth, int displayHeight) {
		// Camera sizes are landscape, so the display's width/height is compared with size
		// height/width. Example: display 1080x1920 gives 0.5625, which a 1920x1080 size matches
		// exactly.
		double targetRatio = (double)displayWidth / displayHeight;
        if (sizes == null) {
            return null;
        }

        Camera.Size optimalSize = null;
        double minResolutionDiff = Double.MAX_VALUE;

        if (matchSize != null) {
            for (Camera.Size size : sizes) {
                // Camera.Size.equals compares width and height.
                if (matchSize.equals(size)) {
                    return size;
                }
            }
        }

        // Try to find a size that matches aspect ratio and has the smallest difference in resolution.
        for (Camera.Size size : sizes) {
            double ratio = (double) size.height / size.width;
            // Sizes more than 0.05 off the target ratio are skipped; among the rest, the width
            // closest to the display height wins.
            if (Math.abs(ratio - targetRatio) > 0.05) continue;
            if (Math.abs(size.width - displayHeight) < minResolutionDiff) {
                optimalSize = size;
                minResolutionDiff = Math.abs(size.width - displayHeight);
            }
        }

        // If there's no such ratio, try to find a size with smallest difference in resolution
        if (optimalSize == null) {
            minResolutionDiff = Double.MAX_VALUE;
	        for (Camera.Size size : sizes) {
		        if (Math.abs(size.width - displayHeight) < minResolutionDiff) {
                    optimalSize = size;
                    minResolutionDiff = Math.abs(size.width - displayHeight);
                }
            }
        }

        return optimalSize;
    }

    /**
     * Picks the size whose ratio is within 0.05 of the display ratio and whose width is closest to
     * the display height, falling back to the closest width alone; null when the list is null.
     */
    private Camera.Size findBestSize(List<Camera.Size> sizes, int displayWidth, int displayHeight) {
		double targetRatio = (double)displayWidth / displayHeight;
        if (sizes == null) {
            return null;
        }

        Camera.Size optimalSize = null;
        double minResolutionDiff = Double.MAX_VALUE;

        // Try to find a size that matches aspect ratio and has the smallest difference in resolution.
        for (Camera.Size size : sizes) {
            double ratio = (double) size.height / size.width;
            if (Math.abs(ratio - targetRatio) > 0.05) continue;
            if (Math.abs(size.width - displayHeight) < minResolutionDiff) {
                optimalSize = size;
                minResolutionDiff = Math.abs(size.width - displayHeight);
            }
        }

        // If there's no such ratio, try to find a size with smallest difference in resolution
        if (optimalSize == null) {
            minResolutionDiff = Double.MAX_VALUE;
	        for (Camera.Size size : sizes) {
		        if (Math.abs(size.width - displayHeight) < minResolutionDiff) {
                    optimalSize = size;
                    minResolutionDiff = Math.abs(size.width - displayHeight);
                }
            }
        }

        return optimalSize;
    }

    private boolean isFrontCamera(Camera.CameraInfo info) {
        return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    /**
     * A 200 ms rotation animation starting from the given angle, not from the view's current one.
     */
    private void animateRotation(View view, float fromDegrees, float rotation) {
        ObjectAnimator imageButtonAnimation = ObjectAnimator.ofFloat(view, "rotation", fromDegrees, rotation);
        imageButtonAnimation.setDuration(200);
        imageButtonAnimation.start();
    }

    /**
     * Shows the clip view, prepares the file asynchronously and hides the live preview once ready;
     * on a data-source error the live preview stays.
     */
    private void playRecordedVideo(final File videoFile) {
        // reset returns the reused player to the idle state that setDataSource requires.
        mediaPlayer.reset();
	    _galleryVideoView.setVisibility(View.VISIBLE);

        // The view takes the player and returns the callback that starts playback once prepared.
        final GalleryVideoView.PlayerReadyCallback readyCallback = _galleryVideoView.attachPlayer(mediaPlayer);

        try {
		    mediaPlayer.setDataSource(AccountManager.getInstance().getContext(), Uri.fromFile(videoFile));
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    readyCallback.onPlayerReady();
                    _textureView.setVisibility(View.GONE);
                }
            });
            // Preparation runs off the main thread, and onPrepared then starts playback through
            // the callback.
            mediaPlayer.prepareAsync();
	    } catch (IOException e) {
		    _textureView.setVisibility(View.VISIBLE);
		    _galleryVideoView.setVisibility(View.GONE);
        }
    }

}
