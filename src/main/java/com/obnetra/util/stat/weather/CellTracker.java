/*
 * CellTracker turns telephony callbacks into Factor reports for coverage, data network, data
 * direction and signal strength. register stores the TelephonyManager in a static field and
 * subscribes to the events in LISTENING, so reportSynchronously needs register to have run first.
 * reportSynchronously reads the current states and feeds them through the same callbacks, so
 * polled and pushed values go through identical conversions. The manager field is shared by all
 * instances, and the last register call sets it.
 */
package com.obnetra.util.stat.weather;

import android.content.Context;
import android.telephony.NeighboringCellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.obnetra.util.stat.Factor;

import java.util.List;

@SuppressWarnings("deprecation")
public class CellTracker extends PhoneStateListener implements Tracker
{
	/**
	 * Bitwise OR of the listen flags selects the callbacks overridden below.
	 */
	public final static int LISTENING = PhoneStateListener.LISTEN_SIGNAL_STRENGTHS
	                                  | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE
	                                  | PhoneStateListener.LISTEN_SERVICE_STATE
	                                  | PhoneStateListener.LISTEN_DATA_ACTIVITY;
	
	private static TelephonyManager telephonyManager;

	@Override
	public void register(Context context)
	{
		telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		telephonyManager.listen(this, LISTENING);
	}
	
	@Override
	public void reportSynchronously()
	{
		// Reuses the callbacks so a polled state is converted exactly as a pushed one.
		onDataConnectionStateChanged(telephonyManager.getDataState(), telephonyManager.getNetworkType());
		onDataActivity(telephonyManager.getDataActivity());
		
		// Each neighbouring cell's RSSI is reported to the same factor as the serving cell's GSM
		// strength.
		// The list is null when the platform has no neighbouring cell information.
		final List<NeighboringCellInfo> neighbours = telephonyManager.getNeighboringCellInfo();
		if (neighbours != null) for (NeighboringCellInfo ni : neighbours) {
			Factor.cellSignalStrength.report(ni.getRssi());
		}

	}
	
	@Override
	public void onDataActivity(int direction) {										// 1: receiving (from cell), 2: sending (to cell), 3: receiving and sending
		// The direction is a bit mask: with both IN and OUT bits set, both factors report true.
		Factor.cellIsReceiving.report((direction & TelephonyManager.DATA_ACTIVITY_IN)  != 0);
		Factor.cellIsSending  .report((direction & TelephonyManager.DATA_ACTIVITY_OUT) != 0);
	}

	@Override
	public void onDataConnectionStateChanged(int state, int networkType) {			// network type only while connected
		// Any state other than connected reports 0 instead of the network type.
		Factor.cellDataNetwork.report(state == TelephonyManager.DATA_CONNECTED ? networkType : 0L);
	}

	@Override
	public void onServiceStateChanged(ServiceState serviceState) {
		Factor.cellCovered.report(serviceState.getState() == ServiceState.STATE_IN_SERVICE);
	}
	
	@Override
	public void onSignalStrengthsChanged(SignalStrength strength) {					// 0..31 alt. 99
		Factor.cellSignalStrength.report(strength.getGsmSignalStrength());
	}
}
