/*
 * WifiTracker is a broadcast receiver that reports the Wi-Fi access point and RSSI. An RSSI change
 * reports the new value directly. A network state change re-reads the full connection info through
 * reportSynchronously.
 */
package com.obnetra.util.stat.weather;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.obnetra.util.stat.Factor;

public class WifiTracker extends BroadcastReceiver implements Tracker
{
	
	public static final String UNAVAILABLE = ""; // reported when no connection info is available
	public static final int UNDEFINED = -1;
	
	private WifiManager wifiManager;
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Lazy initialisation on the first broadcast, using the application context, so a receiver
		// started without register still has a manager.
		if (null == wifiManager) {
			this.register(context.getApplicationContext());
		}
		
		if (WifiManager.RSSI_CHANGED_ACTION.equals(intent.getAction())) {
			// A missing RSSI extra reports UNDEFINED (-1).
			Factor.wifiSignalStrength.report(intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, UNDEFINED));
		}
		else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
			reportSynchronously();
		}
	}

	@Override
	public void register(Context context)
	{
		wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);	
	}

	@Override
	public void reportSynchronously()
	{
		final WifiInfo info = wifiManager.getConnectionInfo();
		
		Factor.wifiAccessPoint.report( null != info ? info.getSSID() : UNAVAILABLE );
		// With no connection info, the empty SSID and -1 are reported together.
		Factor.wifiSignalStrength.report( null != info ? info.getRssi() : (long) UNDEFINED );
	}
}
