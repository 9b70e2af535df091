/*
 * Callback contract used by NetworkEventDispatcher; isActive is what hasActiveListeners checks.
 */
package com.obnetra.android.network;

public interface NetworkEventListener {
    
    public void onEvent(NetworkEvent event);
    
    public void onError(String message);
    
    public boolean isActive();
    
}
