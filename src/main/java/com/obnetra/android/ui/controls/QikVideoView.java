/*
 * Plays one video URL inside an inflated layout holding a tap surface, a timeline bar and a media
 * button. Each call to playVideo builds a new MediaPlayer and prepares it asynchronously.
 * onPrepared then sizes the surface, sets the timeline, restores any saved position, and either
 * starts playback or plays a short muted preview before pausing. The host must call setVideoUrl
 * before playVideo and forward its onResume and onPause. onResume registers the surface callbacks
 * and the once-a-second timer, and release removes them again.
 */
package com.obnetra.android.ui.controls;

import android.content.Context;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.obnetra.android.R;

import java.io.IOException;

/** 
 * A simple video player view that plays the video at the given url.
 * 
 * Tapping the upper part of the surface or the media button toggles
 * play/pause; playing in fullscreen is delegated to a FullscreenPlayHandler.
 */
public class QikVideoView extends RelativeLayout 
	implements MediaPlayer.OnCompletionListener, 
					MediaPlayer.OnPreparedListener,
					SurfaceHolder.Callback,
					Animation.AnimationListener {
	private static final String TAG = "QikVideoView";
	// message that toggles play/pause
	private static final int STOP_MSG = 0;
	
	// Control variables
	private MediaPlayer mPlayer;
	private QikTapSurface mSurface;
	private int mWidth = 0;
	private int mHeight = 0;
	/**
	 * Elapsed-realtime stamp of the last tap; 0 means no inactivity check is pending.
	 */
	private long mLastActionTime = 0;
	private boolean mFirstInit = true;
	/**
	 * Delay in milliseconds. When it is nonzero, the next onPrepared shows a preview frame through
	 * updateThumbnail instead of normal playback; onResume sets it to 600, onChangeOrientation to
	 * 500, and updateThumbnail clears it.
	 */
	private int mDelayPause = 0;
	private boolean mIsPrepared = false; // if the player has been initialized
	/**
	 * Set when onPrepared ran before the video size was known, so the size listener can replay
	 * onPrepared once.
	 */
	private boolean mCallPrepared = false; // to call on prepared
	private boolean mOrientationAnim = false; // if the animation should be played
	/**
	 * Position in milliseconds saved on pause and restored by the next onPrepared; 0 means no
	 * seek.
	 */
	private int mSeekWhenPrepared = 0;
	
	/**
	 * Null until surfaceCreated and again after surfaceDestroyed; playVideo passes whatever it
	 * holds to setDisplay.
	 */
	private SurfaceHolder mHolder;
	String mVideoUrl = null;
	
	// interface widgets
	private ProgressBar mTimeline = null;
	private ImageView mButton = null;
	private FullscreenPlayHandler mFullscreen = null; // the object to call when in fullscreen 
	
	public interface FullscreenPlayHandler {
		void onFullscreenPlay(String path);
	}
	
	// delay for the messages
	private final Handler mHandler = new Handler() {
		@Override public void handleMessage(Message msg) {
			// Only STOP_MSG is acted on, and other message codes are ignored.
			if (msg.what == STOP_MSG) {
				togglePlayPause();
			}
		}
	};
	
	// to execute the every seconds tasks
	private Runnable onEverySecond = new Runnable() {
		@Override
		public void run() {
			// Clears the tap stamp on the first tick more than 3000 ms after a tap; a tap at 10000
			// ms is cleared on the first tick after 13000 ms.
			if (mLastActionTime > 0 && SystemClock.elapsedRealtime() - mLastActionTime > 3000) {
				clearPanels(false);
			}
			if (mPlayer != null) {
				// Progress is in milliseconds because onPrepared sets the bar's maximum to the
				// duration.
				mTimeline.setProgress(mPlayer.getCurrentPosition());
			}
			// The task reposts itself, so it ticks every second until release removes it.
			mSurface.postDelayed(onEverySecond, 1000);
		}	
	};
	
	// to pause the video after a certain amount of time
	private Runnable onDelayedPause = new Runnable() {
		@Override
		public void run() {
			// Ends the muted preview started by updateThumbnail and restores full volume for the
			// next start.
			mPlayer.pause();
			mPlayer.setVolume(1f, 1f);
		}
	};
	
	// what to do when the video setting change
	MediaPlayer.OnVideoSizeChangedListener mSizeChangedListener = new MediaPlayer.OnVideoSizeChangedListener() {
		@Override
		public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
			mWidth = mp.getVideoWidth();
			mHeight = mp.getVideoHeight();
			
			Log.v(TAG, "onVideoSizeChanged "+width+" "+height);
			// This completes an onPrepared that was deferred because the width or height was still
			// zero.
			if (mCallPrepared && mPlayer != null) {
				onPrepared(mPlayer);
				mCallPrepared = false;
			}

            if (mWidth != 0 && mHeight != 0) {
                mSurface.setVideoSize(mWidth, mHeight);
                if (mHolder != null)
			        mHolder.setFixedSize(mWidth, mHeight);
      		}
		}
	};
	
	// Manage the Click events
	private QikTapSurface.TapHandler onTapEvent = new QikTapSurface.TapHandler() {
		@Override
		public void onTapEvent(MotionEvent event) {
			mLastActionTime = SystemClock.elapsedRealtime();
			// Only taps in the top two thirds toggle playback; with a height of 900, y must be
			// below 600.
			if (event.getY() < mSurface.getHeight() * 2/3) {
				togglePlayPause();
			}
		}
		
	};
	
	private OnClickListener onMedia = new OnClickListener() {
		public void onClick(View v) {
			togglePlayPause();
		}
	};

	public QikVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}
	
	public QikVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}
	
	public QikVideoView(Context context) {
		super(context);
		init(context, null);
	}

	public void onPause() {
		release();
	}
	
	public void onResume() {
		mHolder = mSurface.getHolder();
		mHolder.addCallback(this);
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		
		Log.v(TAG, "onResume "+mFirstInit);
		mSurface.postDelayed(onEverySecond, 1000);
		// The first resume only arms the timer. Later resumes, after onPause released the player,
		// rebuild it with a 600 ms preview delay and show the play button.
		if (mFirstInit) {
			mFirstInit = false;	
		} else {
			mDelayPause = 600;
			setVisibility(GONE);
			playVideo();
			setVisibility(VISIBLE);
			mButton.setImageResource(R.drawable.playbutton);
			mButton.setVisibility(VISIBLE);
		}
	}	
	
	/**
	 * Stops and frees the player, drops the fullscreen handler and removes both posted runnables,
	 * so setFullscreenPlayHandler must be called again afterwards.
	 */
	public void release() {
		if (mPlayer != null) {
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
		}
		mFullscreen = null;
		if (mHolder != null) mHolder.removeCallback(this);
		mSurface.removeCallbacks(onEverySecond);
		mSurface.removeCallbacks(onDelayedPause);
	}

	// on every creation create the child layout
	private void init(Context context, AttributeSet attrs) {
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.
				LAYOUT_INFLATER_SERVICE); 
		inflater.inflate(R.layout.qik_video_view, this);
		mSurface = (QikTapSurface) findViewById(R.id.surface);
		mSurface.addTapHandler(onTapEvent);
		
		mTimeline = (ProgressBar) findViewById(R.id.timeline);
		mButton = (ImageView) findViewById(R.id.media_button);
		
		mButton.setOnClickListener(onMedia);
		
		Log.v(TAG, "init");
	}

	public void onCompletion(MediaPlayer mp) {
		// Completion before preparation is ignored; otherwise the player rewinds to 0 and the play
		// button reappears.
		if (mIsPrepared) {
			mButton.setImageResource(R.drawable.playbutton);
			mButton.setVisibility(VISIBLE);
			mPlayer.seekTo(0);
			mSeekWhenPrepared = 0;
		}
	}

	public void onPrepared(MediaPlayer mp) {
		mWidth = mPlayer.getVideoWidth();
		mHeight = mPlayer.getVideoHeight();
		Log.v(TAG, "onPrepared "+mWidth+" "+mHeight);
		// Zero dimensions mean the size is not known yet, so the work waits for the size-changed
		// listener.
		if (mWidth != 0 && mHeight != 0) {
			mHolder.setFixedSize(mWidth, mHeight);	
			mTimeline.setProgress(0);
			mTimeline.setMax(mPlayer.getDuration());
			mIsPrepared = true;
			
			// Resumes from the position saved by the last pause.
			if (mSeekWhenPrepared != 0) {
				mPlayer.seekTo(mSeekWhenPrepared);
				mSeekWhenPrepared = 0;
			}
			
			if (mDelayPause != 0) {  
				updateThumbnail(mDelayPause);
				if (mOrientationAnim) {
					// Rotates the surface from -90 to 0 degrees about its centre over 500 ms and
					// keeps the final state.
					RotateAnimation anim = new RotateAnimation(-90, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,0.5f);
					anim.setDuration(500);
					anim.setFillAfter(true);
					anim.setInterpolator(getContext(), android.R.anim.linear_interpolator);
					anim.setStartTime(AnimationUtils.currentAnimationTimeMillis());
					anim.setAnimationListener(this);
					mSurface.startAnimation(anim);
					mOrientationAnim = false;
				}
			} else {
				mPlayer.start();
				// Playback starts, and STOP_MSG toggles it to paused 500 ms later.
				mHandler.sendEmptyMessageDelayed(STOP_MSG, 500);
			}
			mButton.setEnabled(true);
		} else { // if we receive the onPrepare before the onVideoSizeChanged callback
			mCallPrepared = true;
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		Log.v(TAG, "surfaceChanged "+width+" "+height);
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		// Without a display the player is freed; a new playVideo call is needed to show video
		// again.
		mHolder = null;
		mSurface.removeCallbacks(onDelayedPause);
		if (mPlayer != null) {
			mPlayer.reset();
			mPlayer.release();
			mPlayer = null;
		}
		Log.v(TAG, "surfaceDestroyed");
	}

	public void surfaceCreated(SurfaceHolder holder) {
		mHolder = holder;
		// Reattaches the display when a player already exists.
		if (mPlayer != null)
			mPlayer.setDisplay(mHolder);
		Log.v(TAG, "surfaceCreated");
	}
	
	/**
	 * Set the video url (should be called before play video)
	 * @param url the url of the video
	 */
	public void setVideoUrl(String url) {
		mVideoUrl = url;
	}
	
	// play the video
	public void playVideo() {
		// Clearing this flag makes onCompletion ignore events until the new player is prepared.
		mIsPrepared = false;
		if (mPlayer != null) {
			mPlayer.reset();
			mPlayer.release();
			mPlayer = null;
		}
		
		try {
			mPlayer = new MediaPlayer();
			Log.v(TAG, "playvideo");
			mPlayer.setOnPreparedListener(this);
			mPlayer.setScreenOnWhilePlaying(true);
			mPlayer.setOnVideoSizeChangedListener(mSizeChangedListener);
			mPlayer.setOnCompletionListener(this);
			// A failure here throws before prepareAsync. The exception is logged and mPlayer stays
			// created but unprepared.
			mPlayer.setDataSource(mVideoUrl);
			mPlayer.setDisplay(mHolder);
			mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mPlayer.setScreenOnWhilePlaying(true);
			// The result arrives through onPrepared and the size-changed listener.
			mPlayer.prepareAsync();
		} catch (IOException ex) {
			Log.w(TAG, "Unable to open content: " + mVideoUrl, ex);
			return;
		} catch (IllegalArgumentException ex) {
			Log.w(TAG, "Unable to open content: " + mVideoUrl, ex);
			return;
		}
	}
	
	// reset the inactivity timer
	private void clearPanels(boolean show) {
		// Zeroing the stamp stops the inactivity check until the next tap.
		mLastActionTime = 0;
	}
	
	// toggle the play/pause button
	private void togglePlayPause() {
		if (mPlayer != null) {
			// Pausing stores the position in mSeekWhenPrepared so a later rebuild resumes there,
			// and starting clears it.
			if (mPlayer.isPlaying()) {
				mButton.setImageResource(R.drawable.pausebutton);	
				mButton.setVisibility(VISIBLE);
				mSeekWhenPrepared = mPlayer.getCurrentPosition();
				mPlayer.pause();
			} else {
				mButton.setVisibility(GONE);
				mPlayer.start();
				mSeekWhenPrepared = 0;
			}
		}
	}
	
	// do the orientation changed
	public void onChangeOrientation(int orientation) {
		if (mPlayer != null) {
			Log.v(TAG, "onChangeOrientation "+getWidth()+" "+getHeight());
			// While playing, turning to landscape hands the URL to the fullscreen handler. When
			// not playing, the player is rebuilt with a 500 ms preview and the rotation animation.
			if (mPlayer.isPlaying()) {
				if (orientation == Configuration.ORIENTATION_LANDSCAPE && mFullscreen != null)
					mFullscreen.onFullscreenPlay(mVideoUrl);
			} else {
				mDelayPause = 500; // set the delay for an automatic pause
				mOrientationAnim = true; // to do the animation
				playVideo();
			}
		}
	}
	
	// update the thumbnail
	public void updateThumbnail(int delay) {
		mDelayPause = 0;
		Log.v(TAG, "updateThumbnail "+delay);
		// Steps back by the delay and plays muted for that long, ending near the same frame. At
		// 4200 with a delay of 600 it seeks to 3600; at 300 it clamps to 0.
		int newSeek = mPlayer.getCurrentPosition() - delay;
		mPlayer.seekTo(newSeek > 0 ? newSeek : 0);
		mPlayer.start();
		mPlayer.setVolume(0f, 0f);
		mSurface.postDelayed(onDelayedPause, delay);
	}
	
	// set the fullscreen play handler
	public void setFullscreenPlayHandler(FullscreenPlayHandler fullscreen) {
		mFullscreen = fullscreen;
	}

	public void onAnimationEnd(Animation animation) {
	}

	public void onAnimationRepeat(Animation animation) {	
	}

	public void onAnimationStart(Animation animation) {
	}
}
