/*
 * Ringtone preference whose click can be intercepted: a listener set through
 * setOnPreferenceClickListener decides whether the ringtone picker opens, and the last picker
 * intent is kept for callers to read.
 */
package com.obnetra.android.ui;

import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.preference.RingtonePreference;
import android.util.AttributeSet;

public class ControllableRingtonePreference extends RingtonePreference {
    private Preference.OnPreferenceClickListener interceptor;
    private Intent lastRingtonePickerIntent;

    public ControllableRingtonePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    public ControllableRingtonePreference(Context context, AttributeSet attrs) {
        this (context, attrs, 0);
    }
    
    public ControllableRingtonePreference(Context context) {
        this (context, null);
    }
    
    /**
     * Sets the callback to be invoked when this Preference is clicked.
     * 
     * @param onPreferenceClickListener
     *            The callback to be invoked.
     */
    public void setOnPreferenceClickListener(Preference.OnPreferenceClickListener onPreferenceClickListener) {
        // Kept here instead of being passed to the base class, so the listener is consulted only
        // through onClick below.
        this.interceptor = onPreferenceClickListener;
    }
    
    /**
     * Processes a click on the preference.
     */
    protected void onClick() {
        // A listener that returns true consumes the click and the picker is not launched; false
        // lets the base class open it.
        if (!interceptor.onPreferenceClick(this)) {
            super.onClick();
        }
    }

    @Override
    protected void onPrepareRingtonePickerIntent(Intent ringtonePickerIntent) {
        // The reference is stored before the base class fills the intent, so
        // getLastRingtonePickerIntent returns the same object with whatever extras super adds.
        lastRingtonePickerIntent = ringtonePickerIntent;
        ringtonePickerIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        super.onPrepareRingtonePickerIntent(ringtonePickerIntent);
    }

    public Intent getLastRingtonePickerIntent() {
        return lastRingtonePickerIntent;
    }

}
