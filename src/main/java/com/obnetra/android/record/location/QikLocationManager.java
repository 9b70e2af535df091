package com.obnetra.android.record.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.obnetra.android.utilities.QLog;

/**
 * Helper class for location updates. 3 different precisions are supported.
 * 
 */
public class QikLocationManager implements LocationListener {
    public static final String PRECISION_MAX = "max";
    public static final String PRECISION_STREET = "street";
    public static final String PRECISION_CITY = "city";
    public static final String PRECISION_OFF = "off";
    private static final String TAG = QikLocationManager.class.getSimpleName();

    /**
     * Fixes older than one day by wall clock are always rejected, even when no location is known
     * yet.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    private static final int TWO_MINUTES = 1000 * 60 * 2;

    private final LocationManager locationManager;

    /**
     * This listener will be notified when better location becomes available
     */
    private final QikLocationListener listener;

    private Location lastLocation;

    private String precision;

    /**
     * Starts with precision "off" and no subscriptions until subscribeToLocationUpdates is called.
     */
    public QikLocationManager(Context context, QikLocationListener listener) {
        this.listener = listener;
        this.locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        lastLocation = null;
        this.precision = PRECISION_OFF;
    }

    @Override
    public void onLocationChanged(Location location) {
        QLog.v(TAG, "Location update has arrived: " + location);
        if (isBetterLocation(location, lastLocation)) {
            QLog.v(TAG, "New location is better, updating...");
            listener.onLocationChanged(location);
            lastLocation = location;
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // Nothing to do
    }

    @Override
    public void onProviderEnabled(String provider) {
        // Nothing to do
    }

    @Override
    public void onProviderDisabled(String provider) {
        // Nothing to do
    }

    /**
     * Any precision other than "off" subscribes to the network provider, and only "max" also adds
     * GPS. "street" and "city" behave the same here. The last location is reset, so the next fix
     * is always accepted unless it is a day old. Calling this again without unsubscribing adds
     * registrations on top of the existing ones.
     */
    public void subscribeToLocationUpdates(String precision) {
        QLog.v(TAG, "Subscribing to location updates with precision: " + precision);
        this.precision = precision;
        lastLocation = null;
        if (!PRECISION_OFF.equals(precision)) {
            requestLocationUpdates(precision);
            // Requests updates first, then feeds the last known fix through the normal filter so
            // the listener may receive an immediate location.
            getCachedLocation();
        }
    }

    private void getCachedLocation() {
        Location cachedLocation = getLastKnownLocation();
        if (cachedLocation != null) {
            QLog.v(TAG, "Setting initial location to " + cachedLocation.toString());
            onLocationChanged(cachedLocation);
        } else {
            QLog.v(TAG, "There is no data about last location, waiting for updates");
        }
    }

    private void requestLocationUpdates(String precision) {
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0/* no min time */, 0/* no min distance */,
                this);
        QLog.v(TAG, "Requested location updates from NETWORK_PROVIDER");
        if (PRECISION_MAX.equals(precision)) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0/* no min time */, 0/* no min distance */, this);
            QLog.v(TAG, "Requested location updates from GPS_PROVIDER");
        }
    }

    private Location getLastKnownLocation() {
        // The network fix is preferred; GPS is used only when no network fix is cached.
        Location networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (networkLocation == null) {
            return locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }
        return networkLocation;
    }

    public void unsubscribeFromLocationUpdates() {
        QLog.v(TAG, "Unsubscribing from location updates");
        locationManager.removeUpdates(this);
    }

    public String getPrecision() {
        return precision;
    }

    /**
     * Determines whether one Location reading is better than the current
     * Location fix
     * 
     * @param location The new Location that you want to evaluate
     * @param currentBestLocation The current Location fix, to which you want to
     *        compare the new one
     */
    protected boolean isBetterLocation(Location location, Location currentBestLocation) {
        if (System.currentTimeMillis() - location.getTime() > DAY) {
            // Location is extremely old - discard it.
            return false;
        }

        if (currentBestLocation == null) {
            // A new location is always better than no location
            return true;
        }

        final float distance = location.distanceTo(currentBestLocation);
        QLog.v(TAG, "Distance between new and old location: " + distance);
        // A move under a quarter of the new accuracy radius is ignored whatever its age. For
        // example, with 40 m accuracy, moves under 10 m are dropped.
        if (distance < location.getAccuracy() / 4) {
            QLog.v(TAG, "Distance it too small, location almost the same");
            return false;
        }

        // Check whether the new location fix is newer or older
        final long timeDelta = location.getTime() - currentBestLocation.getTime();
        final boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
        final boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
        final boolean isNewer = timeDelta > 0;

        // If it's been more than two minutes since the current location, use
        // the new location
        if (isSignificantlyNewer) {
            QLog.v(TAG, "New location is significantly newer");
            return true;
            // If the new location is more than two minutes older, it must be
            // worse
        } else if (isSignificantlyOlder) {
            QLog.v(TAG, "New location is significantly older");
            return false;
        }

        // Check whether the new location fix is more or less accurate
        final int accuracyDelta = (int)(location.getAccuracy() - currentBestLocation.getAccuracy());
        final boolean isLessAccurate = accuracyDelta > 0;
        final boolean isMoreAccurate = accuracyDelta < 0;
        final boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        // Check if the old and new location are from the same provider
        final boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

        if (isMoreAccurate) {
            QLog.v(TAG, "New location is more accurate");
            return true;
        } else if (isNewer && !isLessAccurate) {
            QLog.v(TAG, "New location is newer and not less accurate");
            return true;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            QLog.v(TAG, "New location newer, not too unaccurate and comes from the same provider");
            return true;
        }
        return false;
    }

    /** Checks whether two providers are the same */
    private boolean isSameProvider(String provider1, String provider2) {
        // Two null providers count as the same.
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    /**
     * Returns true if location updates are enabled, false if not
     */
    public boolean isLocationEnabled() {
        return !PRECISION_OFF.equals(precision);
    }
}
