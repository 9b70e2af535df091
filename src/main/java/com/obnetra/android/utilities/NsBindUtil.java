package com.obnetra.android.utilities;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.obnetra.android.network.NetworkEventListener;
import com.obnetra.android.network.NetworkService;
import com.obnetra.android.network.NetworkServiceBinder;

/**
 * Collects the binding to the network service that most of the Activities share; this could be 
 * further extended for other types of singleton services. 
 */

public class NsBindUtil{
	/**
	 * Binds the client activity to NetworkService and registers it as an event listener once the
	 * connection arrives.
	 */
	Activity client;
	NetworkEventListener listener;
	NetworkServiceConnection networkServiceConnection;
	NetworkServiceBinder binder = null;
	private boolean binded;

	public <T extends Activity & NetworkEventListener> NsBindUtil(T client) {
		this.client = client;
		listener = client;
		networkServiceConnection = new NetworkServiceConnection();
	}
	
	public synchronized void bindListener() {
		if (!isBinded()) {
			Intent intent = new Intent();
			intent.setClass(client, NetworkService.class);
			client.bindService(intent, networkServiceConnection, Context.BIND_AUTO_CREATE);
			// Marked bound immediately, before onServiceConnected, so a repeated call does not
			// bind twice.
			setBinded(true);
		}
	}

	public synchronized void unbindListener() {
		// The service is unbound whether or not the binder has arrived; the listener is removed
		// only when a binder is present.
		if (isBinded()) {
			if (binder != null) {
				binder.removeEventListener(listener);
			}
			client.unbindService(networkServiceConnection);
			setBinded(false);
		}
	}

	private synchronized void setBinded(boolean isBinded) {
		binded = isBinded;
	}

	private synchronized boolean isBinded() {
		return binded;
	}

	private class NetworkServiceConnection implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Ignores a late connection that arrives after unbindListener, so no listener is
			// registered on an unbound service.
			if (isBinded()) {
				binder = (NetworkServiceBinder) service;
				binder.addEventListener(listener);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			binder = null;
		}

	}

}
