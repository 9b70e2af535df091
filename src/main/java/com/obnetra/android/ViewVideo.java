/*
 * Plays the file path given in the "videofilename" extra in a VideoView with media controls. A
 * cancellable loading dialog stays up until onPrepared or onError runs, and cancelling it closes
 * the screen. onPause saves the playback position and onResume seeks back to it. While buffering
 * is between 0 and 100 percent, a label shows the percentage.
 */
package com.obnetra.android;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.obnetra.android.ui.dialogs.aspect.QikActivity;
import com.obnetra.android.utilities.QLog;

public class ViewVideo extends QikActivity implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnErrorListener, DialogInterface.OnCancelListener,
		MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener {
	private static final String TAG = "ViewVideo";
	private String filename;
	private VideoView vv;
	/**
	 * Set only by onError, so onCompletion can tell an error-driven completion from a normal end.
	 */
	private boolean finishActivity = false;
	TextView mBuffering;
	ProgressDialog mLoading;
    MediaPlayer player;
    private int currentPosition = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		filename = getIntent().getExtras().getString("videofilename");
                QLog.d(TAG, "playing[ " + filename + " ]");
		
		// Hide the window title.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.video_view);

                mBuffering = (TextView) findViewById(R.id.Buffering);
                
		vv = (VideoView) findViewById(R.id.videoview);

		vv.setOnPreparedListener(this);
		vv.setOnErrorListener(this);
		vv.setOnCompletionListener(this);

		vv.setVideoPath(filename);

		vv.setMediaController(new MediaController(this));
		vv.requestFocus();

		mLoading = ProgressDialog.show(this, "", getString(R.string.viewvideo_loading), true);
		mLoading.setCancelable(true);
		mLoading.setOnCancelListener(this);
        mBuffering.setVisibility(View.GONE);

	}

        @Override
        protected void onResume() {
            super.onResume();

            // On first resume currentPosition is 0, so the seek is skipped and playback starts at
            // the beginning; after a pause it returns to the saved millisecond position.
            vv.start();
            QLog.d("VVDebug", "Resuming. Current position = " + currentPosition);
            if (currentPosition > 0) {
                vv.seekTo(currentPosition);
            }
        }

        @Override
        protected void onPause() {
            super.onPause();

            vv.pause();
            // Read after pausing, so the saved position matches where playback stopped.
            currentPosition = vv.getCurrentPosition();
            QLog.d("VVDebug", "Pausing. Current position = " + currentPosition);
        }

	public void onPrepared(MediaPlayer player) {
		player.setScreenOnWhilePlaying(true);
		mLoading.dismiss();
		// The buffering listener is attached only once the player is prepared, and the player is
		// kept in a field.
		player.setOnBufferingUpdateListener(this);
        this.player = player;
	}

	public boolean onError(MediaPlayer player, int what, int extra) {
		mLoading.dismiss();
		finishActivity = true;
		QLog.e(TAG, "onError: " + what);
		// Returning false reports the error as unhandled, which leads the media framework to call
		// onCompletion, where finishActivity closes the screen.
		return false;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	public void onCancel(DialogInterface dialog) {
		this.finish();
	}

	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		QLog.v(TAG, "buffering[ " + percent + " ]");
		// Both 0 and 100 hide the label, meaning nothing buffered yet or fully buffered.
		if (percent > 0 && percent < 100) {
			mBuffering.setVisibility(View.VISIBLE);
			mBuffering.setText(getString(R.string.viewvideo_buffering) + " " + percent + "%");
		} else {
			mBuffering.setVisibility(View.GONE);
		}
	}

	public void onCompletion(MediaPlayer mp) {
		// A normal end of playback leaves the screen open.
		if (finishActivity)
			finish();

	}

}
