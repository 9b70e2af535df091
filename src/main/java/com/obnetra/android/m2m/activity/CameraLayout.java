/*
 * Builds the call screen as a FrameLayout and connects it to QikEngine: the two SurfaceViews pass
 * their surfaces to the engine through holder callbacks, and MainHandler turns engine messages
 * into UI changes. The other party's video starts only once both the player surface size and the
 * decoder type are known, and starts again after the surface comes back. Orientation changes
 * rotate views by animation, but in background mode they are only recorded. Every engine call is
 * made under the QikEngine class lock after checkInstance.
 */
package com.obnetra.android.m2m.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obnetra.android.R;
import com.obnetra.android.metrics.cdr.CallFinishReasons;
import com.obnetra.android.utilities.QLog;
import com.obnetra.android.utilities.QikUtil;
import com.obnetra.qikky.DecoderType;
import com.obnetra.qikky.QikEngine;
import com.obnetra.qikky.UIStates;

/**
 * The call screen of Main, built in code: the other party's video fills the screen, the camera
 * preview sits in a corner, and the end-call button turns with the device while the activity stays
 * in landscape. mHandler is the engine's main UI handler and also takes the messages of Main and
 * OrientationListener.
 */
public class CameraLayout {
	private static final String TAG = "CameraLayout";

	/**
	 * Milliseconds for one rotation animation; INFO_DURATION is how long an info text stays up
	 * before hideInfo runs.
	 */
	private static final int ROTATION_DURATION = 300;
	private static final int INFO_DURATION = 5000;
	/**
	 * Width of the camera preview; its height follows the aspect ratio of the preview size.
	 */
	private static final int PREVIEW_WIDTH_DIP = 120;

	/**
	 * Built with the no-argument Handler constructor during construction, so it binds to the
	 * looper of the constructing thread; CameraLayout must be created on the UI thread for
	 * handleMessage to run there.
	 */
	final MainHandler mHandler = new MainHandler();
	/**
	 * Main sets its click listener, which ends the call.
	 */
	final Button endCallButton;
	/**
	 * The camera is sent: Main restarts capture and preview on resume.
	 */
	boolean isVideoOn = true;

	private final Main activity;
	private boolean headsetOn;

	private final FrameLayout root;
	private final SurfaceView previewView;
	private final TextView infoText;
	private final TextView techInfoText;
	private final View[] rotatingViews;

	/** Orientation code 0-3 as in OrientationListener.getOrientationCode. */
	private int orientation;
	/** Rotation of rotatingViews in degrees. */
	private int angle;
	/**
	 * Set by setAnimationSkipped and cleared after one use in startAnimatedOrientation.
	 */
	private boolean animationSkipped;
	private boolean backgroundMode;

	/**
	 * Null until the engine sends DECODER_TYPE; startPlayback waits for it.
	 */
	private DecoderType decoderType;
	/**
	 * True from startVideoPlayback until the surface is lost or resetPlaybackStarted runs, so the
	 * engine is told to start only once.
	 */
	private boolean playbackStarted;
	/**
	 * Set by HAS_AUDIO_DATA; decides which timeout reason onNoAudioData reports.
	 */
	private boolean audioReceived;
	/**
	 * Set in surfaceChanged and cleared in surfaceDestroyed, together with the size from the last
	 * change.
	 */
	private SurfaceHolder playerHolder;
	private int playerWidth;
	private int playerHeight;

	/**
	 * Posted on mHandler by showInfo, and removed again by onPause and by each new showInfo.
	 */
	private final Runnable hideInfo = new Runnable() {
		public void run() {
			infoText.setVisibility(View.GONE);
		}
	};

	public CameraLayout(Main activity, boolean producerMode, boolean headsetOn) {
		this.activity = activity;
		this.headsetOn = headsetOn;
		// Starts at the locked landscape, whose angle is 0, which matches angle's initial value.
		orientation = lockedOrientation();
		QLog.d(TAG, "producerMode: " + producerMode + ", headsetOn: " + headsetOn);

		root = new FrameLayout(activity);
		root.setBackgroundColor(Color.BLACK);

		SurfaceView playerView = new SurfaceView(activity);
		playerView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		playerView.getHolder().addCallback(playerCallback);
		// Added first, so every later view is drawn over the other party's video.
		root.addView(playerView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));

		previewView = new SurfaceView(activity);
		previewView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		previewView.getHolder().addCallback(previewCallback);
		// Places the preview surface above the player's, which is also a SurfaceView; without it
		// the order of the two surfaces is not fixed.
		previewView.setZOrderMediaOverlay(true);
		// covers the preview until the camera delivers frames (PREVIEW_STARTED)
		previewView.setBackgroundColor(Color.DKGRAY);
		final int previewWidth = dip(PREVIEW_WIDTH_DIP);
		// The starting height is three quarters of the width, e.g. 120 dip at density 1.5 gives
		// 180 by 135 pixels, until PREVIEW_SIZE adjusts it.
		root.addView(previewView, new FrameLayout.LayoutParams(previewWidth, previewWidth * 3 / 4,
				Gravity.TOP | Gravity.RIGHT));

		techInfoText = new TextView(activity);
		techInfoText.setTextColor(Color.WHITE);
		techInfoText.setVisibility(View.GONE);
		root.addView(techInfoText, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT));

		infoText = new TextView(activity);
		infoText.setTextColor(Color.WHITE);
		infoText.setBackgroundColor(0xC0000000);
		infoText.setVisibility(View.GONE);
		root.addView(infoText, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

		endCallButton = new Button(activity);
		endCallButton.setId(R.id.end_button_call);
		endCallButton.setText(R.string.m2m_button_end);
		root.addView(endCallButton, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));

		// Only these two are turned; the preview and the tech info keep the landscape layout.
		rotatingViews = new View[] {endCallButton, infoText};

		// the engine delivers decoder, preview and audio messages only to the main handler
		QikEngine.setUIHandler(mHandler, QikEngine.HANDLER_TYPE_MAIN);
	}

	/**
	 * Puts the call screen into the activity; after onClose it is put back.
	 */
	public void setAsContentView() {
		// Skips the call while the root is attached, since setting a view that already has a
		// parent would throw.
		if (root.getParent() == null) {
			activity.setContentView(root);
		}
	}

	/**
	 * In background mode orientation changes are only recorded, and the video is not restarted;
	 * leaving it restarts the other party's video if its surface still exists.
	 */
	public void setBackgroundMode(boolean background) {
		backgroundMode = background;
		if (!background) {
			startPlayback();
		}
	}

	public void onPause() {
		// Drops the pending hide as well as hiding now, so nothing runs while paused.
		mHandler.removeCallbacks(hideInfo);
		infoText.setVisibility(View.GONE);
	}

	/**
	 * Takes the call screen out of the activity, which releases its surfaces.
	 */
	public void onClose() {
		// The views stay intact for a later setAsContentView.
		if (root.getParent() != null) {
			((ViewGroup) root.getParent()).removeView(root);
		}
	}

	/**
	 * Main has stopped the video playback.
	 */
	public void resetPlaybackStarted() {
		playbackStarted = false;
	}

	/**
	 * The next startAnimatedOrientation turns the views at once.
	 */
	public void setAnimationSkipped(boolean skipped) {
		animationSkipped = skipped;
	}

	public int getOrientation() {
		return orientation;
	}

	/**
	 * Turns the button and the info text upright for the orientation code (0-3), and the camera
	 * too if rotateCamera is set.
	 */
	public void startAnimatedOrientation(int newOrientation, boolean rotateCamera) {
		orientation = newOrientation;
		final int target = angleOf(newOrientation);
		// the shorter way round, e.g. from 270 to 360 rather than back to 0
		final int delta = ((target - angle + 540) % 360) - 180;
		for (View view : rotatingViews) {
			// angle holds the target within 0 to 359, so a view left at 360 starts its next turn
			// from 0, which is the same position.
			RotateAnimation rotation = new RotateAnimation(angle, angle + delta,
					Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			rotation.setDuration(animationSkipped ? 0 : ROTATION_DURATION);
			// Keeps the view at the end angle; without it the view would snap back after the
			// animation, since a view animation does not change the view itself.
			rotation.setFillAfter(true);
			view.startAnimation(rotation);
		}
		angle = target;
		animationSkipped = false;

		if (rotateCamera) {
			// The lock is held across checkInstance and the call, as for every other engine call
			// here.
			synchronized (QikEngine.class) {
				if (QikEngine.checkInstance()) {
					QikEngine.getInstance().cameraRotate(QikUtil.getOrientationFixHorizontalTab(newOrientation));
				}
			}
		}
	}

	/**
	 * 0 for the landscape the activity is locked to (code 3, or 0 on a tablet whose natural
	 * orientation is landscape), then 90 degrees more for each quarter turn the other way.
	 */
	private static int angleOf(int orientationCode) {
		// Traced for a phone, locked at code 3: code 2 gives 90, code 1 gives 180, and code 0
		// gives (3 * 90 + 360) % 360 = 270. On a tablet locked at 0, code 3 gives (-270 + 360) %
		// 360 = 90.
		return ((lockedOrientation() - orientationCode) * 90 + 360) % 360;
	}

	/** The orientation code of the landscape the activity is locked to. */
	private static int lockedOrientation() {
		return QikUtil.isHorizontalTab() ? 0 : 3;
	}

	/**
	 * Hands the player surface to the engine and starts the other party's video, once both the
	 * surface and the decoder are known.
	 */
	private void startPlayback() {
		// A surface change and a DECODER_TYPE message can arrive in either order and both call
		// this, so playback starts on whichever one completes the pair.
		if (playerHolder == null || decoderType == null || backgroundMode) {
			return;
		}
		synchronized (QikEngine.class) {
			if (QikEngine.checkInstance()) {
				// The surface is handed over again on every call, e.g. after a size change, while
				// startVideoPlayback runs only the first time.
				QikEngine.getInstance().setPlayerSurface(playerHolder.getSurface(), playerWidth, playerHeight);
				if (!playbackStarted) {
					QikEngine.getInstance().startVideoPlayback();
					playbackStarted = true;
				}
			}
		}
	}

	private final SurfaceHolder.Callback playerCallback = new SurfaceHolder.Callback() {
		public void surfaceCreated(SurfaceHolder holder) {
		}

		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			// surfaceCreated does nothing; the holder is taken here, where its size is known.
			playerHolder = holder;
			playerWidth = width;
			playerHeight = height;
			startPlayback();
		}

		public void surfaceDestroyed(SurfaceHolder holder) {
			playerHolder = null;
			synchronized (QikEngine.class) {
				if (QikEngine.checkInstance()) {
					// Stops only what was started, then detaches the surface; the flag is reset so
					// the next surfaceChanged starts playback again.
					if (playbackStarted) {
						QikEngine.getInstance().stopVideoPlayback();
					}
					QikEngine.getInstance().setPlayerSurface(null, 0, 0);
				}
			}
			playbackStarted = false;
		}
	};

	private final SurfaceHolder.Callback previewCallback = new SurfaceHolder.Callback() {
		public void surfaceCreated(SurfaceHolder holder) {
			synchronized (QikEngine.class) {
				if (QikEngine.checkInstance()) {
					// The preview surface is handed over as soon as it exists; its size is not
					// needed.
					QikEngine.getInstance().setPreviewSurface(holder.getSurface());
				}
			}
		}

		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		}

		public void surfaceDestroyed(SurfaceHolder holder) {
			synchronized (QikEngine.class) {
				if (QikEngine.checkInstance()) {
					QikEngine.getInstance().setPreviewSurface(null);
				}
			}
		}
	};

	/**
	 * No audio: Main's check 20 s after the start, or the engine's report. The call is ended as a
	 * media timeout, an initial one if no audio ever arrived.
	 */
	private void onNoAudioData() {
		final int reason = audioReceived ? CallFinishReasons.CANCEL_REASON_MEDIA_TIMEOUT
				: CallFinishReasons.CANCEL_REASON_MEDIA_TIMEOUT_INITIAL;
		QLog.d(TAG, "No audio data, ending the call: " + CallFinishReasons.toString(reason));
		if (activity.endSession(reason)) {
			activity.showTip(activity.getString(R.string.end_of_call_reason_noaudio));
		}
	}

	private void showInfo(int textId) {
		infoText.setText(textId);
		infoText.setVisibility(View.VISIBLE);
		// Removing first restarts the timer: messages at 0 s and 3 s keep the text up until 8 s.
		mHandler.removeCallbacks(hideInfo);
		mHandler.postDelayed(hideInfo, INFO_DURATION);
	}

	/**
	 * Keeps the preview's width and gives it the aspect ratio of the camera's preview size.
	 */
	private void setPreviewSize(int width, int height) {
		if (width > 0 && height > 0) {
			ViewGroup.LayoutParams params = previewView.getLayoutParams();
			// Example: a 180 pixel wide view with a 176 by 144 preview gets 180 * 144 / 176 = 147
			// pixels, rounded down. Zero or negative sizes leave the layout alone.
			params.height = params.width * height / width;
			previewView.setLayoutParams(params);
		}
	}

	/**
	 * Engine statistics (sent in dev builds only), one "key: value" per line.
	 */
	private void showTechInfo(Bundle info) {
		StringBuilder text = new StringBuilder();
		// The lines follow the bundle's key order, which Bundle does not guarantee.
		for (String key : info.keySet()) {
			if (text.length() > 0) {
				text.append('\n');
			}
			text.append(key).append(": ").append(info.get(key));
		}
		techInfoText.setText(text);
		techInfoText.setVisibility(View.VISIBLE);
	}

	private int dip(int value) {
		// Truncates the scaled value, e.g. 120 dip at density 2.0 is 240 pixels.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
				activity.getResources().getDisplayMetrics());
	}

	/**
	 * Runs on the UI thread: engine messages (QikEngine constants) and Main's and
	 * OrientationListener's messages and runnables.
	 */
	public class MainHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case QikEngine.HEADSET_PLUG:
					// arg1 equal to 1 sets the flag; any other value clears it.
					headsetOn = msg.arg1 == 1;
					QLog.d(TAG, "headsetOn: " + headsetOn);
					break;
				case QikEngine.HAS_AUDIO_DATA:
					audioReceived = true;
					// audio arrived: the check Main scheduled is not needed any more
					removeMessages(QikEngine.NO_AUDIO_DATA);
					break;
				case QikEngine.NO_AUDIO_DATA:
					onNoAudioData();
					break;
				case QikEngine.NO_VIDEO_DATA:
					showInfo(R.string.user_has_poor_network);
					break;
				case QikEngine.ORIENTATION_CHANGED:
					if (backgroundMode) {
						// Main applies it through getOrientation when it comes back
						orientation = msg.arg1;
					} else {
						startAnimatedOrientation(msg.arg1, true);
					}
					break;
				case QikEngine.DECODER_TYPE:
					// msg.obj must be a DecoderType; this may start playback if the player surface
					// is already there.
					decoderType = (DecoderType) msg.obj;
					QLog.d(TAG, "Decoder type: " + decoderType);
					startPlayback();
					break;
				case QikEngine.PREVIEW_SIZE:
					setPreviewSize(msg.arg1, msg.arg2);
					break;
				case QikEngine.PREVIEW_STARTED:
					// Removes the dark gray cover set in the constructor, which reveals the camera
					// frames.
					previewView.setBackgroundDrawable(null);
					break;
				case QikEngine.SET_TECH_INFO:
					showTechInfo((Bundle) msg.obj);
					break;
				case QikEngine.UI_STATE_CHANGED:
					QLog.d(TAG, "UI state: " + UIStates.toString(msg.arg1) + " -> " + UIStates.toString(msg.arg2));
					break;
				case QikEngine.QIK_ENGINE_DESTROYED:
					QLog.d(TAG, "Engine destroyed, ending the call");
					activity.endSession(CallFinishReasons.UNHANDLED_REASON);
					break;
				default:
					// Codes not listed here get Handler's default handling; posted runnables such
					// as hideInfo run directly and never reach this switch.
					super.handleMessage(msg);
			}
		}
	}
}
