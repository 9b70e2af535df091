/*
 * Sends network events and error messages out to a set of registered listeners. Every access to
 * the set is synchronized on the set itself, so adding or removing a listener on one thread cannot
 * change it during delivery on another. Listeners run on the pushing thread while that lock is
 * held.
 */
package com.obnetra.android.network;

import java.util.HashSet;

public class NetworkEventDispatcher {
    
    public enum NetworkEvents {
        /**
         * The notification is fired when the user successfully passes both by local authentication and onUpdate
         * state. 
         */
        ACTIVATION_RESULT, 
        
        AUTH_FAILED, 
        
        AUTH_SUCCESSFUL,
        
        /**
         * Notify the user that on update server there's an update available. NetworkEvent data 
         * object contains url link and version for it.
         */
        UPDATE_AVALABLE,
        
        UPLOAD_STARTED,
        
        UPLOADING,
        
        UPLOAD_FINISHED,
        
        TWITTER_LOGIN,
        
        NETWORK_AVAILABILITY,
        
        REMOTE_STREAM_DELETED
    }
    
    /**
     * Being a HashSet, adding the same listener twice keeps one entry, and delivery order is not
     * defined.
     */
    private final HashSet<NetworkEventListener> listeners = new HashSet<NetworkEventListener>();
    
    public void addListener(NetworkEventListener l) {
        synchronized (listeners) {
            listeners.add(l);
        }
    }
    
    public void removeListener(NetworkEventListener l) {
        synchronized (listeners) {
            listeners.remove(l);
        }
    }
    
    public void pushEvent(NetworkEvent data) {
        synchronized (listeners) {
            for (NetworkEventListener l : listeners) {
                // A listener that adds or removes listeners from inside onEvent on this thread
                // changes the set during iteration, which throws ConcurrentModificationException.
                l.onEvent(data);
            }
        }
    }
    
    public void pushError(int errNo) {
        
    }
    
    public void pushError(String message) {
        synchronized (listeners) {
            for (NetworkEventListener l : listeners) {
                l.onError(message);
            }
        }
    }
    
    public void pushUpdate(String url, String version, Boolean required) {
        pushEvent(new NetworkEvent.UpdateAvailable(url, version, required));
    }
    
    /**
     * True when at least one listener is active, and false when there are none. Because |= does
     * not short-circuit, every listener is asked.
     */
    public boolean hasActiveListeners() {
        synchronized (listeners) {
            boolean hasActive = false;
            for (NetworkEventListener l : listeners) {
                hasActive |= l.isActive();
            }
            return hasActive;
        }
    }
}
