package com.prividor.android.photos;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import java.io.IOException;

import com.prividor.android.R;
import com.prividor.android.activity.ToolbarActivity;
import com.prividor.android.audio.RecordingStatus;
import app.core.AccountManager;
import app.core.AppLogger;
import app.cache.query.ConversationStore;
import app.model2.Contact;
import app.model2.MessageInfo;
import app.util.TimeFormats;

/**
 * Plays one video on a SurfaceView and acts as the MediaPlayerControl for its own controller.
 * Playback starts only once the player is prepared and audio focus is held, in whichever order
 * those two arrive.
 */
public class VideoDetailActivity extends ToolbarActivity implements SurfaceHolder.Callback,
    MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
    MediaPlayer.OnInfoListener, MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnBufferingUpdateListener,
    MediaController.MediaPlayerControl, AudioManager.OnAudioFocusChangeListener
{
    @BindView(R.id.action_bar_photo_detail_sender)
    TextView _senderView;

    @BindView(R.id.action_bar_photo_detail_timestamp)
    TextView _timestampView;

    @BindView(R.id.rootView)
    FrameLayout _rootView;

    @BindView(R.id.video_detail_view)
    SurfaceView _surfaceView;

    @BindView(R.id.video_loading_progress_bar)
    View _progressBar;

    @BindView(R.id.video_detail_poster)
    ImageView _videoPoster;

    @BindView(R.id.video_detail_error_view)
    View _errorView;

    @OnClick(R.id.video_detail_error_retry)
    public void onClickVideoDetailErrorRetry() {
        retryPlayback();
    }

    private SurfaceHolder surfaceHolder;

    private Handler handler;

    private MediaPlayer player; // MediaPlayer instance
    private int overlayVisibility = View.VISIBLE; // Tracks the visibility of the
    // overlay
    private int bufferPercent; // Tracks the buffering percentage while the video is streaming

    private int videoWidth;
    private int videoHeight; // Tracks the video dimensions

    /**
     * While set, getCurrentPosition reports the full duration, so the controller shows the end of
     * the video after completion.
     */
    private boolean completed;
    private boolean hasAudioFocus = false;
    private boolean prepared = false;
    private boolean pausedByFocusLoss = false;
    /**
     * Set by surfaceDestroyed when the video was playing; surfaceCreated resumes playback only in
     * that case.
     */
    private boolean resumeAfterSurface;

    private String posterKey;
    private String senderName;
    private long messageTimestamp;

    private String videoUrl; // Url of the video for playback
    /**
     * The details path switches this to "hls". onError falls back to "mp4" once, and a failure in
     * mp4 shows the error view.
     */
    private String videoFormat = "mp4";

    private VideoMediaController controller; // The media controller that only hides on request

    @Override
    public void surfaceCreated(SurfaceHolder sh) {
        // The first surface creates and prepares the player. A later surface, after the old one
        // was destroyed, reattaches the existing player instead.
        if (player == null) {
            preparePlayer();
            player.setDisplay(surfaceHolder);
            _surfaceView.setWillNotDraw(false);
        }
        else {
            player.setDisplay(surfaceHolder);
            // Seeks to the position already reached, so playback carries on from where the old
            // surface was lost.
            player.seekTo(player.getCurrentPosition());
            // Reset the surface click listener
            _surfaceView.setOnClickListener(surfaceClickListener);

            // Resume playback if we had paused because of the surface loss
            if (resumeAfterSurface) {
                player.start();
                controller.show(0);
            }
            showControls();
            resetHideTimer();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width,
                               int height) {
        // We don't need to do anything here
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Pausing here and remembering whether we were playing lets surfaceCreated decide whether
        // to resume. Taps are ignored until a surface exists again.
        if (player != null && player.isPlaying()) {
            resumeAfterSurface = true;
            player.pause();
        }
        else {
            resumeAfterSurface = false;
        }

        if (_surfaceView != null) {
            _surfaceView.setOnClickListener(null);
        }
    }

    private void showControls() {
        // A timeout of 0 keeps the controller up until hideNow, because its own hide is ignored.
        controller.show(0);
        ensureToolbar();
    }

    @Override
    public void pause() {
        // The controller can call in before a player exists or after onDestroy has released it.
        if (player == null) {
            return;
        }

        hideProgressBar();

        // Any user action restarts the 3 s countdown that hides the controls.
        resetHideTimer();

        player.pause();
    }

    @Override
    public int getDuration() {
        return (player != null) ? player.getDuration() : 0;
    }

    @Override
    public int getCurrentPosition() {
        if (player == null) {
            return 0;
        }

        if (completed) {
            return player.getDuration();
        }
        else {
            return player.getCurrentPosition();
        }
    }

    @Override
    public void seekTo(int i) {
        if (player == null) {
            return;
        }

        hideProgressBar();

        resetHideTimer();

        player.seekTo(i);
    }

    @Override
    public boolean isPlaying() {
        return (player != null && player.isPlaying());
    }

    @Override
    public int getBufferPercentage() {
        return bufferPercent;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // pausedByFocusLoss is set only if we were playing, so a video the user paused stays
        // paused when focus returns.
        if (RecordingStatus.isErrorCode(focusChange)) {
            // Mark that we no longer have audio focus
            hasAudioFocus = false;

            // If we're playing audio (even though the controls might not be accessible right
            // now), mark that we need to resume when focus is restored
            if (isPlaying()) {
                pausedByFocusLoss = true;
            }

            // Pause playback
            pause();
        }
        else if (RecordingStatus.isRecordingState(focusChange)) {
            // Mark that we have audio focus
            hasAudioFocus = true;

            // If our player hasn't been prepared we can't do anything with audio focus just yet
            // As soon as we do get prepared, we'll start playback
            if (!prepared) {
                // onPrepared starts playback itself once hasAudioFocus is true.
                return;
            }

            // If playback was paused by the focus loss, resume it now
            if (pausedByFocusLoss) {
                pausedByFocusLoss = false;
                start();
            }
        }
    }

    @Override
    public void start() {
        if (player == null) {
            return;
        }

        hideProgressBar();

        resetHideTimer();

        player.start();

        // Clearing this makes position reporting follow the player again after a replay from the
        // end.
        completed = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
        // Save the buffer percentage for the media controller
        this.bufferPercent = percent;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Mark that we've completed playback
        completed = true;

        // Remove pending callbacks
        handler.removeCallbacks(hideRunnable);

        // When the video is complete, show the media controls
        showControls();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        updateVideoLayout();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Returns before the layout is set, so nothing below runs for a signed-out user.
        if (redirectToLoginIfNeeded()) {
            return;
        }

        setContentView(R.layout.activity_video_detail);
        ButterKnife.bind(this);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
        }

        setToolbarTitle(null);

        Intent intent = getIntent();
        // An id of 0 selects the details path; createIntentForDetails puts no id, so this reads
        // the default 0.
        long messageId = intent.getLongExtra("VIDEO_MESSAGE_ID", 0);

        if (messageId == 0) {
            Bundle bundle = intent.getExtras();

            if (bundle == null) {
                AppLogger.logWarning("VideoDetailActivity", "VideoDetailActivity invoked with empty details");
                finish();
            }

            MediaDetailArgs mediaDetailArgs = bundle.getParcelable("VIDEO_DETAILS");

            this.posterKey = mediaDetailArgs.getPosterUrl();
            this.videoUrl = mediaDetailArgs.getContentUrl();
            this.senderName = mediaDetailArgs.getSenderName();
            this.messageTimestamp = mediaDetailArgs.getTimestamp();

            mediaDetailArgs.getThumbnailUrl();
            // Details playback tries HLS first; onError retries in mp4 if the stream fails.
            this.videoFormat = "hls";

            if (videoUrl == null || videoUrl.isEmpty()) {
                AppLogger.logWarning("VideoDetailActivity", "VideoDetailActivity invoked with empty content Url");
                finish();
            }
        }
        else {
            Bundle bundle = intent.getExtras();

            if (bundle == null) {
                AppLogger.logWarning("VideoDetailActivity", "PhotoDetailActivity invoked with empty photo details");
                finish();
            }

            MessageInfo messageInfo = bundle.getParcelable("VIDEO_MESSAGE");

            loadMessageInfo(messageId, messageInfo);
        }

        // Created before the surface callback is registered, because the playback and control
        // paths post hideRunnable on it.
        handler = new Handler();

        // Setup the surface view and event hooks
        setupSurface();

        // Setup the poster
        loadPoster();

        // Populate the view and action bar headers
        updateHeader();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // If we still have a media player active, release it
        if (player != null) {
            // Nulling the player makes the controller methods return their defaults from here on.
            player.release();
            player = null;
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // If we failed, stop playback
        mp.reset();
        mp.setOnCompletionListener(null);
        mp.setOnErrorListener(null);
        mp.setOnPreparedListener(null);
        _surfaceView.setOnClickListener(null);
        hideProgressBar();
        showControls();
        hidePoster();

        // Retry with mp4 when the HLS stream fails, otherwise show the error view
        if (videoFormat.equalsIgnoreCase("hls")) {
            videoFormat = "mp4";
            retryPlayback();
        }
        else {
            showErrorView();
        }

        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mediaPlayer, int i, int i1) {
        // Use the info events to show/hide the progress bar
        if (i == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            showProgressBar();
        }
        else if (i == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            hideProgressBar();
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Focus is given up whenever the activity leaves the foreground and requested again in
        // onResume.
        releaseAudioFocus();

        super.onPause();
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        // Mark that the player is prepared
        prepared = true;
        // If we don't have audio focus, it's not time to start playback, it'll come when we do
        if (hasAudioFocus) {
            // If we are supposed to start playing, do it now
            startPlayback();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        requestAudioFocus();
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        // A size of 0 in either dimension leaves the layout unchanged, see updateVideoLayout.
        videoWidth = width;// The video width
        videoHeight = height; // The video height

        // Now that we have the video dimensions, update the layout
        if (mp != null) {
            updateVideoLayout();
        }
    }

    /**
     * messageId must be non-zero; onCreate treats 0 as the details path and would ignore
     * messageInfo.
     */
    public static Intent createIntentForMessageId(Context context,
                                                  long messageId,
                                                  MessageInfo messageInfo)
    {
        Intent intent = new Intent(context, VideoDetailActivity.class);
        intent.putExtra("VIDEO_MESSAGE_ID", messageId);
        Bundle bundle = new Bundle();
        bundle.putParcelable("VIDEO_MESSAGE", messageInfo);
        intent.putExtras(bundle);
        return intent;
    }

    public static Intent createIntentForDetails(Context context,
                                                MediaDetailArgs details)
    {
        Intent intent = new Intent(context, VideoDetailActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("VIDEO_DETAILS", details);
        intent.putExtras(bundle);
        return intent;
    }

    private void loadMessageInfo(long messageId, MessageInfo messageInfo) {
        ConversationStore store = AccountManager.getInstance().requireAccountData();

        // A caller may pass only the id; the record is then looked up in the store.
        if (messageInfo == null) {
            messageInfo = store.getMessageById(messageId);
        }

        if (messageInfo == null) {
            AppLogger.logWarning("VideoDetailActivity", "VideoDetailActivity invoked with null messageInfo");
            finish();
            return;
        }

        Contact contact = store.getContactById(messageInfo.getContactId());

        this.posterKey = messageInfo.getDisplayUrl();
        this.videoUrl = messageInfo.getContentUrl();

        // Both a video message and a known contact are required, because the header shows the
        // contact's name.
        if (messageInfo.isVideo() && contact != null) {
            this.senderName = contact.getDisplayName();
            this.messageTimestamp = messageInfo.getTimestamp();
        }
        else {
            AppLogger.logWarning("VideoDetailActivity", "VideoDetailActivity invoked with non-video message or could not find contact.");
            finish();
        }
    }

    private void loadPoster() {
        // Set up the max poster size, and then place in the image view
        int maxPosterImageSize = MessageInfo.getMaxDimension();
        int thumbnailImageSize = MessageInfo.getThumbnailSize();

        BitmapDrawable bitmapDrawable = ImageLoader.getInstance().getSampledDrawable(this.posterKey, maxPosterImageSize, thumbnailImageSize);

        if (bitmapDrawable != null) {
            _videoPoster.setImageDrawable(bitmapDrawable);
            _videoPoster.setVisibility(View.VISIBLE);
        }
        else {
            _videoPoster.setVisibility(View.GONE);
        }
    }

    private void updateHeader() {
        _senderView.setText(senderName);
        _timestampView.setText(TimeFormats.formatMessageTime(this, messageTimestamp, false));
    }

    /* Sizes the surface to fit the video aspect within the display */
    private void updateVideoLayout() {
        // Ignore if we don't have video dimensions
        if (videoWidth == 0 || videoHeight == 0) {
            return;
        }

        // Get the device display metrics
        Display display = getWindowManager().getDefaultDisplay();
        // Get the device size
        Point disp = new Point();
        display.getSize(disp);
        Integer dispWidth = disp.x;
        Integer dispHeight = disp.y;

        // Calculate the aspects
        float dispAspect = ((float)dispWidth/(float)dispHeight);
        float vidAspect = ((float)videoWidth/(float)videoHeight);

        ViewGroup.LayoutParams params = _surfaceView.getLayoutParams();
        if (vidAspect > dispAspect) { // Fit to width
            params.width = dispWidth;
            params.height = (int) ((float)dispWidth / vidAspect);
        }
        else { // Fit to height
            params.width = (int) (vidAspect * dispHeight);
            params.height = dispHeight;
        }

        _surfaceView.setLayoutParams(params);
    }

    private void setupSurface() {
        surfaceHolder = _surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    private void releaseAudioFocus() {
        ((AudioManager)getSystemService(AUDIO_SERVICE)).abandonAudioFocus(this);

        hasAudioFocus = false;
    }

    private void requestAudioFocus() {
        // Request transient audio focus for playback
        hasAudioFocus = ((AudioManager)getSystemService(AUDIO_SERVICE)).requestAudioFocus(this,
            AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * Runs once both prepared and focused. The controller is attached here, so before this point
     * it has no player to drive.
     */
    private void startPlayback() {
        // Remove the progress bar
        hideProgressBar();

        // Set the surface listener to toggle the controls when we click on the video
        _surfaceView.setOnClickListener(surfaceClickListener);

        // Remove the poster image
        hidePoster();

        // Start playback
        player.start();

        // Attach the media controls to the player
        controller.setMediaPlayer(this);
        // The anchor is the root view
        controller.setAnchorView(_rootView);
        // Ensure the controller is enabled
        controller.setEnabled(true);
        // Show the controls
        controller.show(0);

        // Set the 3s delay to hide the controls
        handler.postDelayed(hideRunnable, 3000);
    }

    /**
     * Builds a fresh player and controller each time; retryPlayback relies on this to replace the
     * failed ones.
     */
    private void preparePlayer() {
        // Release any earlier player before it is replaced
        if (player != null) {
            player.release();
        }

        // Create the new player instance
        player = new MediaPlayer();
        // Create the instance of the custom media player controller
        controller = new VideoMediaController(this);

        // Pick the resolution from the account preferences
        String resolution = AccountManager.getInstance().getAccountPrefs().getVideoPlaybackFormat();

        // In HLS mode ".m3u8" replaces the account resolution as the URL suffix.
        if (videoFormat.equalsIgnoreCase("hls")) {
            resolution = ".m3u8";
        }

        String contentUrl = videoUrl;

        // If a specific resolution was specified, and we aren't loading a local file, append it
        if (resolution != null && !resolution.equals("original") && !contentUrl.startsWith("file://")) {
            String ext = (!resolution.equalsIgnoreCase(".m3u8")) ? "-" + resolution : resolution;
            contentUrl = contentUrl + ext;
        }

        try {
            player.setDataSource(contentUrl);
        } catch (IOException ex) {
            // Without a data source the player cannot be prepared, so show the error view
            AppLogger.logWarning("VideoDetailActivity", "Unable to set video data source");
            hideProgressBar();
            showErrorView();
            return;
        }

        // Prepare the player
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnInfoListener(this);
        player.setOnVideoSizeChangedListener(this);
        player.setOnBufferingUpdateListener(this);

        // Prepare asynchronously and wait for a call to onPrepared
        player.prepareAsync();

        // Null until setupSurface has run; surfaceCreated also sets the display.
        if (surfaceHolder != null) {
            player.setDisplay(surfaceHolder);
        }
    }

    /**
     * The error view is hidden and the poster and progress bar shown again before a new player is
     * prepared.
     */
    private void retryPlayback() {
        // Remove any traces of the failure and run set-up process again
        hideErrorView();
        showProgressBar();
        loadPoster();
        preparePlayer();
    }

    private void showErrorView() {
        _errorView.setVisibility(View.VISIBLE);
    }

    private void showProgressBar() {
        _progressBar.setVisibility(View.VISIBLE);
    }

    private void hidePoster() {
        _videoPoster.setVisibility(View.GONE);
    }

    private void hideErrorView() {
        _errorView.setVisibility(View.GONE);
    }

    private void hideProgressBar() {
        _progressBar.setVisibility(View.GONE);
    }

    /**
     * Removing the pending hide first keeps an earlier timer from hiding controls this tap just
     * showed.
     */
    View.OnClickListener surfaceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Remove the 3s delayed hide handler
            handler.removeCallbacks(hideRunnable);

            // Toggle the media controls
            toggleControls();
        }
    };

    Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hideControls();
        }
    };

    private void hideControls() {
        // Hide the media controller
        controller.hideNow();

        // Hide the toolbar
        hideToolbar();
    }

    private void toggleControls() {
        if (!controller.isShowing()) {
            // Show the controller
            showControls();

            // Set the 3s delay to hide the controls again
            handler.postDelayed(hideRunnable, 3000);
        }
        else {
            // Hide the controls immediately
            hideControls();
        }
    }

    /**
     * Removing before posting keeps at most one hide pending.
     */
    private void resetHideTimer() {
        // Remove the hide timer
        handler.removeCallbacks(hideRunnable);

        // Set the 3s delay to hide the controls again
        handler.postDelayed(hideRunnable, 3000);
    }

    @Override
    public void hideToolbar() {
        // Any value other than View.VISIBLE slides the toolbar out.
        setOverlayVisibility(1);
    }

    public void ensureToolbar() {
        setOverlayVisibility(View.VISIBLE);
    }

    protected void setOverlayVisibility(int visibility) {
        // Don't do anything if we already have the proper setting
        if (visibility == overlayVisibility) {
            // Skipping an unchanged value avoids restarting the 300 ms slide animation.
            return;
        }

        // Remember the current visibility of the toolbar
        overlayVisibility = visibility;

        // Slide the toolbar in or out
        if (visibility == View.VISIBLE) {
            getToolbar().animate().translationY(0).setDuration(300).setInterpolator(new DecelerateInterpolator());
        }
        else {
            // The toolbar is moved up by its own height, fully off the top edge.
            getToolbar().animate().translationY(-getToolbarHeight()).setDuration(300).setInterpolator(new DecelerateInterpolator());
        }
    }

    /*
    A media controller that ignores its own hide requests; the activity decides when the
    controls are hidden and does so through hideNow. The back key is passed to the activity.
     */
    public class VideoMediaController extends MediaController {

        public VideoMediaController(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            // The stock MediaController consumes back to hide itself. Because hide is ignored
            // here, back would otherwise do nothing, so it goes to the activity.
            if(event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                onBackPressed();
                return true;
            }

            return super.dispatchKeyEvent(event);
        }

        @Override
        public void hide() {
            // Ignored; the activity decides when the controls are hidden
        }

        // Wrapper method to access the hide from outside of the media controller
        public void hideNow() {
            // Bypasses the ignored hide above; this is the only way the controls are actually
            // removed.
            super.hide();
        }
    }
}
