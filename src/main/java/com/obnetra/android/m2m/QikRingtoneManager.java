/*
 * Owns one MediaPlayer for the call's ring: init creates and prepares it, play and stop start and
 * rewind it any number of times, and shutdown releases it. Every method tolerates a null player,
 * so a failed or skipped init just leaves the call silent.
 */
package com.obnetra.android.m2m;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.obnetra.android.utilities.QLog;
import com.obnetra.android.utilities.QikPreferences;

/**
 * Loops the ring of a video call: for an incoming call the ringtone chosen in the preferences (the
 * system default otherwise) on the ring stream, for an outgoing call the given raw resource.
 */
public class QikRingtoneManager {
	private static final String TAG = "QikRingtoneManager";

	private final Context context;
	private final boolean incoming;
	private final int rawResId;
	private MediaPlayer player;

	public QikRingtoneManager(Context context, boolean incoming) {
		// Incoming-call form; the rawResId of 0 is never read, because incoming calls take the
		// ringtone URI.
		this(context, incoming, 0);
	}

	public QikRingtoneManager(Context context, boolean incoming, int rawResId) {
		this.context = context;
		this.incoming = incoming;
		this.rawResId = rawResId;
	}

	/**
	 * Prepares the player; if the sound cannot be loaded the failure is logged and the call stays
	 * silent.
	 */
	public void init() {
		try {
			if (incoming) {
				player = new MediaPlayer();
				player.setDataSource(context, QikPreferences.getRingtoneUri());
				player.setAudioStreamType(AudioManager.STREAM_RING);
				player.prepare();
			} else {
				// create() prepares the player itself and returns null on failure
				player = MediaPlayer.create(context, rawResId);
			}
			if (player != null) {
				player.setLooping(true);
			}
		} catch (Exception e) {
			// Covers failures in setDataSource and prepare; the half-built player is released so
			// it holds no resources afterwards.
			QLog.e(TAG, "Can't load the ring", e);
			if (player != null) {
				player.release();
				player = null;
			}
		}
	}

	public void play() {
		if (player != null && !player.isPlaying()) {
			player.start();
		}
	}

	/**
	 * Stops the ring but keeps the player, so play can start it again from the beginning.
	 */
	public void stop() {
		if (player != null && player.isPlaying()) {
			player.pause();
			player.seekTo(0);
		}
	}

	public void shutdown() {
		if (player != null) {
			if (player.isPlaying()) {
				player.stop();
			}
			player.release();
			// After this, play does nothing until init is called again.
			player = null;
		}
	}
}
