package com.obnetra.android;

/**
 * Marks an activity that may be shown without a device id, so SignOffTask.onResume does not send
 * it to the signed-off screen.
 */
public interface DeviceIDNotRequired {
}
