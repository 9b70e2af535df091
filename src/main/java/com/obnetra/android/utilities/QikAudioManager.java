/*
 * Thin facade over the system AudioManager. Most methods forward directly, while Bluetooth SCO
 * start and stop, SCO availability and audio focus run only when QikUtil.getSDKVersion is above
 * ECLAIR_MR1; below that they do nothing or return 0 or false. Audio focus goes through a holder
 * that wraps the caller's OnAudioFocusChangeListener in an AudioFocusListener. The holder is kept
 * in a field so that abandonAudioFocus can hand the same platform listener back to AudioManager.
 */
package com.obnetra.android.utilities;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

public class QikAudioManager {
    private static final String TAG = "QikAudioManager";
    private AudioManager am;
    private QikAudioFocusChangeListenerHolder holder;

    public interface OnAudioFocusChangeListener {

        /**
         * Called by the system to notify of a change to the audio focus
         *
         * @param focusChange The type of focus change, one of
         *                    {@link AudioManager#AUDIOFOCUS_GAIN},
         *                    {@link AudioManager#AUDIOFOCUS_GAIN_TRANSIENT},
         *                    {@link AudioManager#AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK},
         *                    {@link AudioManager#AUDIOFOCUS_LOSS},
         *                    {@link AudioManager#AUDIOFOCUS_LOSS_TRANSIENT} and
         *                    {@link AudioManager#AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK}.
         */
        public void onAudioFocusChange(int focusChange);
    }


    public QikAudioManager(Context context) {
        QLog.d(TAG, "QikAudioManager");
        // Obtained once from the context's audio service and used by every method.
        am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Only logs the instance when it is finalized.
     */
    @Override
    protected void finalize() throws Throwable {
        QLog.d(TAG, "finalize " + this);
        super.finalize();
    }

    public int getVibrateSetting(int streamType) {
        return am.getVibrateSetting(streamType);
    }

    public void setVibrateSetting(int type, int vibrateSetting) {
        am.setVibrateSetting(type, vibrateSetting);
    }

    public void stopBluetoothSco() {
        // ECLAIR_MR1 is API level 7, so the SCO call is made from API level 8 on; the Froyo method
        // itself has no such check.
        if (QikUtil.getSDKVersion() > Build.VERSION_CODES.ECLAIR_MR1) {
            stopBluetoothScoFroyo();
        }
    }

    public void stopBluetoothScoFroyo() {
        am.stopBluetoothSco();
    }

    public void setBluetoothScoOn(boolean on) {
        am.setBluetoothScoOn(on);
    }

    public boolean isBluetoothScoOn() {
        return am.isBluetoothScoOn();
    }

    public void setMode(int mode) {
        am.setMode(mode);
    }

    public int getMode() {
        return am.getMode();
    }

    public void setSpeakerphoneOn(boolean on) {
        am.setSpeakerphoneOn(on);
    }

    public boolean isSpeakerphoneOn() {
        return am.isSpeakerphoneOn();
    }

    public boolean isBluetoothScoAvailableOffCall() {
        boolean result = false;
        if (QikUtil.getSDKVersion() > Build.VERSION_CODES.ECLAIR_MR1) {
            result = isBluetoothScoAvailableOffCallFroyo();
        }
        return result;
    }

    public boolean isBluetoothScoAvailableOffCallFroyo() {
        return am.isBluetoothScoAvailableOffCall();
    }

    public void setStreamMute(int streamType, boolean state) {
        am.setStreamMute(streamType, state);
    }

    /**
     * Returns 0 without contacting AudioManager below the SDK threshold; otherwise it returns
     * AudioManager's result.
     */
    public int requestAudioFocus(OnAudioFocusChangeListener listener, int streamType, int durationHint) {

        int result = 0;
        if (QikUtil.getSDKVersion() > Build.VERSION_CODES.ECLAIR_MR1) {
            result = requestAudioFocusFroyo(listener, streamType, durationHint);
        }
        return result;
    }

    private int requestAudioFocusFroyo(OnAudioFocusChangeListener listener, int streamType, int durationHint) {
        // Each request replaces the stored holder, so only the most recent listener can later be
        // abandoned.
        holder = new QikAudioFocusChangeListenerHolder(listener);
        QLog.d(TAG, "request Audio focus");

        return am.requestAudioFocus(holder.audioFocusListener, streamType, durationHint);
    }

    /**
     * The argument is not consulted: the listener from the last requestAudioFocus is abandoned.
     * Returns 0 below the SDK threshold or when focus was never requested, and the holder stays
     * set afterwards.
     */
    public int abandonAudioFocus(OnAudioFocusChangeListener l) {
        int result = 0;
        if (QikUtil.getSDKVersion() > Build.VERSION_CODES.ECLAIR_MR1 && holder != null) {
            QLog.d(TAG, "abandon Audio focus");
            result = am.abandonAudioFocus(holder.audioFocusListener);
        }

        return result;
    }

    public boolean isBluetoothA2dpOn() {
        return am.isBluetoothA2dpOn();
    }

    public boolean isMicrophoneMute() {
        return am.isMicrophoneMute();
    }

    public boolean isMusicActive() {
        return am.isMusicActive();
    }

    public boolean isWiredHeadsetOn() {
        return am.isWiredHeadsetOn();
    }

    public void startBluetoothSco() {
        if (QikUtil.getSDKVersion() > Build.VERSION_CODES.ECLAIR_MR1) {
            startBluetoothScoFroyo();
        }
    }

    public void startBluetoothScoFroyo() {
        am.startBluetoothSco();
    }

    /**
     * Holds the platform-facing AudioFocusListener built around the caller's listener.
     */
    public static class QikAudioFocusChangeListenerHolder {
        AudioFocusListener audioFocusListener;

        QikAudioFocusChangeListenerHolder(OnAudioFocusChangeListener onAudioFocusChangeListener) {
            audioFocusListener = new AudioFocusListener(onAudioFocusChangeListener);
        }
    }


}
