/*
 * Relays drawing touches between call participants over a data track. A touch on the local drawing
 * view is normalized by the view's size, wrapped in a JSON message together with the current
 * renderer swap state, and sent. An incoming text message is parsed and replayed on the drawing
 * view at the local view's size, and an ACTION_DOWN may first switch which stream the main
 * renderer shows. The controller also holds the local and remote tracks, the renderer swapper and
 * a handler, all set by other code through setters. The touch listener and applyRemoteMotion both
 * need the drawing view and the swapper to be set first.
 */
package app.call.video;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import app.core.AccountManager;

import com.prividor.android.calling.voip.CollaborativeDrawingView;
import com.prividor.android.calling.voip.datatrack.DataTrackMessage;
import com.prividor.android.calling.voip.datatrack.MotionMessage;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.twilio.video.LocalDataTrack;
import com.twilio.video.LocalVideoTrack;
import com.twilio.video.RemoteDataTrack;
import com.twilio.video.RemoteParticipant;
import com.twilio.video.RemoteVideoTrackPublication;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class DataTrackController {

	private static final String TAG = "e";

	/**
	 * Maps each remote data track to the participant that published it, so an incoming message is
	 * drawn for the right participant. Other code fills it through getRemoteParticipants, and a
	 * track missing from the map gives a null participant.
	 */
	private final Map<RemoteDataTrack, RemoteParticipant> remoteParticipants = new HashMap<>();
	private final HandlerThread handlerThread = new HandlerThread("data track Thread");
	private Handler handler;
	private final ObjectMapper mapper = new ObjectMapper();
	private LocalVideoTrack localVideoTrack;
	private LocalDataTrack localDataTrack; //for animations/coordinates
	private CollaborativeDrawingView drawingView; //That's the view we're going to use to draw the coordinates
	private RemoteVideoTrackPublication remoteVideoPublication;
	private RendererSwapper controlState; //Track which stream is being shown on the main renderer

	public LocalDataTrack getLocalDataTrack() {
		return localDataTrack;
	}

	public LocalVideoTrack getLocalVideoTrack() {
		return localVideoTrack;
	}

	public RemoteVideoTrackPublication getRemoteVideoPublication() {
		return remoteVideoPublication;
	}

	public RendererSwapper getControlState() {
		return controlState;
	}

	/**
	 * Each reference is nulled after it is released, so a second call skips what is already gone.
	 * The handler thread is quit and never restarted here.
	 */
	public void release(){
		if (localDataTrack != null) {
			localDataTrack.release();
			localDataTrack = null;
		}

		if(controlState != null) {
			controlState.resetRenderers();
			controlState = null;
		}

		if(handlerThread != null)
			handlerThread.quit();

		releaseDrawingView();
	}

	public void releaseDrawingView() {
		if(drawingView != null) {
			drawingView.clear();

			drawingView.setListener(null);
			drawingView = null;
		}
	}

	/**
	 * Binary messages are ignored; only text messages are parsed for motion data.
	 */
	public RemoteDataTrack.Listener createRemoteTrackListener() {
		return new RemoteDataTrack.Listener() {
			@Override
			public void onMessage(RemoteDataTrack remoteDataTrack, ByteBuffer byteBuffer) {
			}

			@Override
			public void onMessage(RemoteDataTrack remoteDataTrack, String message) {
				Log.d(TAG, "Got remote message " + message);
				try {
					// A message that parses to null or has no motion part is dropped without
					// logging. Malformed JSON is logged and dropped.
					DataTrackMessage dataTrackMessage = mapper.readValue(message, DataTrackMessage.class);
					if(dataTrackMessage == null || dataTrackMessage.motionMessage == null)
						return;

					if (dataTrackMessage.motionMessage != null) {
						applyRemoteMotion(dataTrackMessage.motionMessage, remoteParticipants.get(remoteDataTrack));
					} else {
						Log.e(TAG, "Failed to deserialize message: " + message);
					}
				}
				catch (JsonMappingException e) {
					Log.e(TAG, "JsonMapping exception : " + e.toString());
				}
				catch (JsonProcessingException e) {
					Log.e(TAG, "JsonProcessingException" + e.toString());
				}
			}

		};
	}

	/**
	 * All Touches are sent over as an x, y coordinate. These coordinates are normalized to the size of the
	 * drawing view.
	 */
	private final CollaborativeDrawingView.TouchListener touchListener = new CollaborativeDrawingView.TouchListener() {
		@Override
		public void onTouch(int action, float x, float y) {

			Log.d(TAG, String.format("onTouchEvent: actionEvent=%d, x=%f, y=%f", action, x, y));

			// Dividing by the view's size makes coordinates independent of screen size. For
			// example, a touch at x = 540 on a view 1080 pixels wide becomes 0.5, and the receiver
			// multiplies that by its own view width.
			float normalizedX = x/(float)drawingView.getWidth();
			float normalizedY = y/(float)drawingView.getHeight();

			// The message carries the inverse of the sender's swap state, which applyRemoteMotion
			// relies on. Both controlState and drawingView must be set before any touch arrives.
			MotionMessage motionMessage = new MotionMessage(!controlState.swapped, action, normalizedX, normalizedY);

			// notify peers
			if(localDataTrack != null) {
				try {
					DataTrackMessage dataTrackMessage = new DataTrackMessage();
					dataTrackMessage.setMotionMessage(motionMessage);
					// The pretty printer only adds whitespace, and the receiver's ObjectMapper
					// parses either form.
					localDataTrack.send(mapper.writerWithDefaultPrettyPrinter().writeValueAsString(dataTrackMessage));
				} catch (JsonProcessingException e) {
					Log.e(TAG, "JsonProcessing exception : " + e.toString());
				}
			} else {
				Log.e(TAG, "Ignoring touch event because data track is release");
			}

		}
	};

	public Handler getHandler() {
		return handler;
	}

	public Map<RemoteDataTrack, RemoteParticipant> getRemoteParticipants() {
		return remoteParticipants;
	}

	public CollaborativeDrawingView.TouchListener getTouchListener() {
		return touchListener;
	}

	public CollaborativeDrawingView getDrawingView() {
		return drawingView;
	}

	/**
	 * ----------------------------- Setters -----------------------------
	 */

	public void setRemoteVideoPublication(RemoteVideoTrackPublication remoteVideoPublication) {
		this.remoteVideoPublication = remoteVideoPublication;
	}

	public void setLocalDataTrack(LocalDataTrack localDataTrack) {
		this.localDataTrack = localDataTrack;
	}

	public void setLocalVideoTrack(LocalVideoTrack localVideoTrack) {
		this.localVideoTrack = localVideoTrack;
	}

	public HandlerThread getHandlerThread() {
		return handlerThread;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public void setControlState(RendererSwapper controlState) {
		this.controlState = controlState;
	}

	public void setDrawingView(CollaborativeDrawingView drawingView) {
		if(this.drawingView != null)
			this.drawingView = null;

		this.drawingView = drawingView;
	}

	public void enableDrawingView() {
		if(drawingView != null)
			drawingView.setEnabled(true);
	}

	public void onFlagChanged(Boolean isReceiving) {
	}

	/**
	 * Resizes the drawing view based on device/video orientation in order to preserve the aspect ratio and prevent
	 * distortion of images.
	 *
	 * @param width current video width
	 * @param height current video height
	 */
	public void resizeDrawingView(int width, int height, boolean mirror) {

		if(drawingView != null) {
			//This makes sure that when we call resize we also alow the user to
			//annotate as they would expect.
			drawingView.setEnabled(true);

			// The screen size comes from the default display of the window manager, using the
			// context that AccountManager holds.
			WindowManager wm = (WindowManager) AccountManager.getInstance().getContext().getSystemService(Context.WINDOW_SERVICE);
			DisplayMetrics displayMetrics = new DisplayMetrics();
			wm.getDefaultDisplay().getMetrics(displayMetrics);

			int orientationWidth = displayMetrics.widthPixels;
			// The usable height is the screen height minus the call session's reserved height, so
			// the view is sized against the area left for video.
			int orientationHeight = displayMetrics.heightPixels - AccountManager.getInstance().getCallSession().getReservedHeight();

			FrameLayout.LayoutParams params = null;

			// Worked example on a portrait screen 1080 pixels wide with a 1280x720 video. Without
			// mirror, dh = 1080*720/1280 = 607, giving a full-width view 607 pixels tall. With
			// mirror, the ratio is inverted: 1080*1280/720 = 1920. In landscape, the same ratios
			// fix the width instead of the height. Integer division truncates, and a zero video
			// width or height throws ArithmeticException.
			if (orientationWidth > orientationHeight) {
					Log.d(TAG, "device orientation landscape");
					if (!mirror) {
						Log.d(TAG, "remote device orientation landscape");
						int dw = orientationHeight * width / height;
						params = new FrameLayout.LayoutParams(dw, ViewGroup.LayoutParams.MATCH_PARENT);
					} else {
						Log.d(TAG, "remote device orientation portrait");
						int dw = orientationHeight * height / width;
						params = new FrameLayout.LayoutParams(dw, ViewGroup.LayoutParams.MATCH_PARENT);
					}

				} else {
					Log.d(TAG, "device orientation portrait");

					if (!mirror) {
						Log.d(TAG, "remote device orientation landscape");
						//Calculate aspect ratio of the video
						int dh = orientationWidth * height / width;
						params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dh);

					} else {
						Log.d(TAG, "remote device orientation portrait");
						//Calculate aspect ratio of the video
						int dh = orientationWidth * width / height;
						params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dh);
					}
				}

				// Centering puts the sized view in the middle of its frame, so any leftover space
				// falls equally on both sides.
				params.gravity = Gravity.CENTER;
				drawingView.setLayoutParams(params);
				// The listener is attached only here, so no touches are sent until the current
				// drawing view has been resized at least once.
				drawingView.setListener(getTouchListener());
		}

	}

	/**
	 * A set of actions that are remotely received by the peer. All animations are performed on the drawing view
	 * i.e. the upper layer.
	 */
	public void applyRemoteMotion(final MotionMessage motionMessage,
																final RemoteParticipant remoteParticipant) {
		final CollaborativeDrawingView view = drawingView;
		final int actionEvent = motionMessage.actionEvent;

		if (actionEvent == MotionEvent.ACTION_DOWN) {
			boolean newRemoteEvent = motionMessage.isSwitched;
			// The message holds the sender's inverted swap state, so the XOR is true exactly when
			// both sides have the same swap state. For example, a sender that is not swapped sends
			// true, and a receiver that is not swapped computes false ^ true = true and toggles.
			// Only ACTION_DOWN runs this check, so renderers never switch in the middle of a
			// stroke.
			if(controlState.swapped ^ newRemoteEvent)
				controlState.toggleRenderers(getLocalVideoTrack(), getRemoteVideoPublication());
		}

		final Pair<Float, Float> xytp = new Pair<Float, Float>(motionMessage.coordinates.getX(), motionMessage.coordinates.getY());

		view.invalidate();

		// Normalized coordinates are scaled back by this view's size: 0.5 on a view 800 pixels
		// wide draws at 400.
		view.drawRemoteTouch(remoteParticipant, actionEvent, xytp.first * view.getWidth(), xytp.second * view.getHeight());

		if (motionMessage.actionEvent == MotionEvent.ACTION_UP)
			System.gc();
	}
}
