/*
 * Callback an endpoint invokes when a share ends with the limit-reached result.
 */
package com.obnetra.android.database.dao;

public interface SharingLimitReached {
    void onSharingLimitReached();
}
