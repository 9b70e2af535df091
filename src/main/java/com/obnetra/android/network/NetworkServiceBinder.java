/*
 * Gives bound clients direct calls into the NetworkService instance that created this binder, each
 * method forwarding to the matching service method. The listener methods go through the service's
 * static event dispatcher instead, so they need the service to have run onCreate first.
 */
package com.obnetra.android.network;

import android.os.Binder;

public class NetworkServiceBinder extends Binder {
    private NetworkService mService;

    public NetworkServiceBinder(NetworkService service) {
        mService = service;
    }

    public boolean isConnected() {
        return mService.isConnected();
    }

    public int hasPendingStreams() {
        return mService.hasPendingStreams();
    }

    public boolean isVersionBlocked() {
        return mService.isVersionBlocked();
    }

    public void setVideoCameraCallback(VideoCameraCallback cameraCallback) {
        mService.setVideoCameraCallback(cameraCallback);
    }

    public int getShortIdForNewStream() {
        return mService.getShortIdForNewStream();
    }

    public void signOff() {
        mService.signOff();
    }

    public void stop() {
        mService.stop();
    }

    public void switchOffline() {
        mService.switchOffline();
    }

    public void switchOnline() {
        mService.switchOnline();
    }

    public int getAVPacketMaximumLength() {
        return mService.getAVPacketMaximumLength();
    }

    /**
     * Uses the static dispatcher, which is null until the service's onCreate has run.
     */
    public void addEventListener(NetworkEventListener listener) {
        NetworkService.getEventDispatcher().addListener(listener);
    }

    public void removeEventListener(NetworkEventListener listener) {
        NetworkService.getEventDispatcher().removeListener(listener);
    }
}
