package com.prividor.android.photos;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import com.prividor.android.R;

/**
 * <p>
 * Custom {@link TextureView} that knows how to maintain scaling for video played inside it.
 * <p/>
 * <p>
 * The scaling is applied via the {@link Matrix} passed to this view's
 * {@link #setTransform(Matrix)} method, which also carries any rotation of the content.
 * <p/>
 */
public class GalleryVideoView extends TextureView implements TextureView.SurfaceTextureListener {
  public interface PlayerReadyCallback {
    void onPlayerReady();
  }

  private MediaPlayer mediaPlayer;
  /**
   * The width of the media being played in pixels.
   */
  private float videoWidth;
  /**
   * The height of the media being played in pixels.
   */
  private float videoHeight;
  /**
   * If the available {@link SurfaceTexture} is ready.
   * <p>
   * It is reset to <code>false</code> when the surface is destroyed.
   * </p>
   */
  private boolean surfaceReady;
  /**
   * If the videoPlayer is set to be played.
   */
  private boolean playWhenReady;
  /**
   * Flag for if the video should be fit to the view or cropped to the view. Fitting the video
   * scales it to lie inside the view, cropping the video scales it to fill the view and cuts off
   * what lies outside.
   */
  private boolean fitToView = false;
  /**
   * How much individual frame content should be rotated in degrees around the axis going out from
   * the screen. This is used to rotate the content in addition to UI.
   *
   * @see #updateTransform()
   */
  private float rotation;
  /**
   * The {@link Surface} wrapping the current {@link SurfaceTexture}, released when it is destroyed.
   */
  private Surface videoSurface;

  public GalleryVideoView(Context context) {
    super(context);
    initListener();
  }

  /**
   * Check if the video is considered wide, i.e. its width is greater than its height.
   */
  private boolean isVideoWide() {
    return videoWidth > videoHeight;
  }

  /**
   * Perpetuate an update of the {@link Matrix} as set by {@link #getFitVideoMatrix()} and
   * {@link #getCropVideoMatrix()} to ensure UI is representative of the current fit state as well
   * as any rotation applied.
   *
   */
  private void updateTransform() {
    setTransform(fitToView ? getFitVideoMatrix() : getCropVideoMatrix());
  }

  /**
   * Scales about the view centre so the video fills the view and overflows on its longer side.
   * TextureView first stretches frames to the view. A 1920x1080 video in a 1080x1080 view gets
   * width factor (1920/1080)/(1080/1080) ≈ 1.78 and height 1, so the sides are cut. The video size
   * must be non-zero.
   */
  private Matrix getCropVideoMatrix() {
    float containerWidth = getWidth(), containerHeight = getHeight();
    float viewRatioWidth = 1.0f;
    float viewRatioHeight = 1.0f;
    if (isVideoWide()) {
      viewRatioWidth = (videoWidth / containerWidth) / (videoHeight / containerHeight);
    } else {
      viewRatioHeight = (videoHeight / containerHeight) / (videoWidth / containerWidth);
    }
    Matrix matrix = new Matrix();
    matrix.setScale(viewRatioWidth, viewRatioHeight, (int) (containerWidth / 2),
        (int) (containerHeight / 2));
    return matrix;
  }

  /**
   * Creates the {@link Matrix} representing the video scaled to fit within the
   * {@link TextureView} size. This relies on the {@link #videoWidth} and {@link #videoHeight} being
   * non-zero.
   *
   * @return the {@link Matrix} representing the dimension scaling against the TextureView
   * dimensions and any rotation applied; when rotated sideways the dimension scale is flipped.
   */
  private Matrix getFitVideoMatrix() {
    float containerWidth = getWidth(), containerHeight = getHeight();

    float viewRatioWidth;
    float viewRatioHeight;
    // Sideways angles take ratios against swapped axes, since the rotation below turns the drawn
    // width into the view's height.
    if (isSideways()) {
      if (isVideoWide()) {
        viewRatioWidth = videoWidth / containerWidth;
        viewRatioHeight = videoHeight / containerHeight;
      } else {
        viewRatioWidth = containerWidth / videoHeight;
        viewRatioHeight = viewRatioWidth;
      }
    } else {
      if (isVideoWide()) {
        viewRatioWidth = 1f;
        // Keeps full width and letterboxes the height. A 1920x1080 video in a 1080x1920 view gives
        // (1080/1920)*(1080/1920) ≈ 0.316, so 1920*0.316 ≈ 607 rows, which equals 1080*1080/1920.
        viewRatioHeight = (containerWidth / videoWidth) * (videoHeight / containerHeight);
      } else {
        float scale = Math.min(containerWidth / videoWidth, containerHeight / videoHeight);
        viewRatioWidth = videoWidth * scale / containerWidth;
        viewRatioHeight = videoHeight * scale / containerHeight;
      }
    }

    Matrix matrix = new Matrix();
    float translateWidth = containerWidth / 2;
    float translateHeight = containerHeight / 2;
    matrix.setScale(viewRatioWidth, viewRatioHeight, (int) translateWidth, (int) translateHeight);
    // postRotate applies after the scale, so scaling acts on the unrotated axes. Both pivot on the
    // view centre.
    matrix.postRotate(rotation, translateWidth, translateHeight);
    return matrix;
  }

  @Override
  public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
    // Set before the null check so a player attached later can start at once from onPlayerReady.
    surfaceReady = true;
    videoSurface = new Surface(surface);
    if (mediaPlayer == null) {
      return;
    }
    mediaPlayer.setSurface(videoSurface);
    if (playWhenReady) {
      mediaPlayer.start();
    }
  }

  @Override
  public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
  }

  @Override
  public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
    surfaceReady = false;
    // A recreated surface must not resume playback until the next onPlayerReady.
    playWhenReady = false;
    if (mediaPlayer != null) {
      mediaPlayer.setSurface(null);
    }
    if (videoSurface != null) {
      videoSurface.release();
      videoSurface = null;
    }
    // true tells TextureView to release the SurfaceTexture itself.
    return true;
  }

  @Override
  public void onSurfaceTextureUpdated(SurfaceTexture surface) {
  }

  /**
   * super is not called, so the View's own rotation property stays unchanged and the angle reaches
   * content only through the transform.
   */
  @Override
  public void setRotation(float rotation) {
    this.rotation = rotation;
    updateTransform();
  }

  /**
   * Uses the absolute angle, so -90 counts. Only magnitudes in [45,135) or [225,315) are sideways,
   * and the angle is not reduced modulo 360.
   */
  private boolean isSideways() {
    float absoluteRotation = Math.abs(rotation);
    return absoluteRotation >= 45 && absoluteRotation < 135 || absoluteRotation >= 225
        && absoluteRotation < 315;
  }

  private void initListener() {
    setSurfaceTextureListener(this);
  }

  public GalleryVideoView(Context context, AttributeSet attrs) {
    super(context, attrs);
    readAttributes(context, attrs);
    initListener();
  }

  public GalleryVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    readAttributes(context, attrs);
    initListener();
  }

  /**
   * Attach a {@link MediaPlayer} to this {@link GalleryVideoView} to dynamically start playing when
   * the surface is available.
   *
   * @return a method to call when the player is ready for playback.
   */
  public PlayerReadyCallback attachPlayer(MediaPlayer mediaPlayer) {
    this.playWhenReady = false;
    this.mediaPlayer = mediaPlayer;
    this.mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
      @Override
      public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        // Zero sizes are dropped, keeping the non-zero precondition of the matrix methods.
        if (width != 0 && height != 0) {
          videoWidth = width;
          videoHeight = height;
          updateTransform();
        }
      }
    });
    return new PlayerReadyCallback() {
      @Override
      public void onPlayerReady() {
        GalleryVideoView.this.mediaPlayer.setLooping(true);
        // play muted
        GalleryVideoView.this.mediaPlayer.setVolume(0, 0);
        // start now if the surface is ready, otherwise once it becomes available
        playWhenReady = true;
        if (surfaceReady) {
          GalleryVideoView.this.mediaPlayer.setSurface(videoSurface);
          GalleryVideoView.this.mediaPlayer.start();
        }
      }
    };
  }

  public void detachPlayer() {
    this.mediaPlayer = null;
    this.playWhenReady = false;
  }

  private void readAttributes(Context context, AttributeSet attrs) {
    TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.GalleryVideoView);
    // Index 0 of the styleable, defaulting to the field's false. The one-argument constructor
    // skips this, so there fitToView stays false.
    fitToView = typedArray.getBoolean(0, fitToView);
    typedArray.recycle();
  }
}
