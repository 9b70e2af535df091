/*
 * Lifecycle entry points of a push connection; ReconnectHandler calls only connect on it.
 */
package com.obnetra.push;

public interface Connector {
    public void connect();
    public void disconnect();
    public void onUserActivity();
    public void onNetworkAppearedEvent();
    public void onNoNetworkEvent();
}
