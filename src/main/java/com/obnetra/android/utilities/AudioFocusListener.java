/*
 * Forwards platform audio focus changes to a QikAudioManager listener and logs each call.
 */
package com.obnetra.android.utilities;

import android.media.AudioManager;

public class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
	private static final String TAG = "AudioFocusListener";
	QikAudioManager.OnAudioFocusChangeListener audioFocusListener;

	AudioFocusListener(QikAudioManager.OnAudioFocusChangeListener audioListener) {
		audioFocusListener = audioListener;
	}
	
	public void onAudioFocusChange(int focusChange) {
		QLog.d(TAG, "onAudioFocusChange");
		// With a null listener the change is only logged and then dropped.
		if (audioFocusListener != null) {
			audioFocusListener.onAudioFocusChange(focusChange);
		}
	}
}
