package com.obnetra.android.record.location;

import android.location.Location;

/**
 * Listener for location change
 * 
 */
public interface QikLocationListener {
    /**
     * Called only with a location the manager judged better than the previous one.
     */
    void onLocationChanged(Location location);
}
