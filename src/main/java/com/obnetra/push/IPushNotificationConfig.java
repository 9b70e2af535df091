/*
 * Supplies device identity, network details and timing values that CommandBuilder writes into
 * outgoing commands. A zero ping interval or a zero MCC or MNC makes the sender or builder omit
 * the related data.
 */
package com.obnetra.push;

/**
 * Store all push notifications configs
 *
 */
public interface IPushNotificationConfig {

	public String getDeviceId();
	
	public String getVersion();

	public String getDeviceModel();

	public String getPlatform();

	public int getPresenceUpdateInterval();
	
	public int getMinPingInterval();
	
	public int getMaxPingInterval();

	public boolean isDebug();

	public boolean isOnMobileNetwork();
	
	public boolean isM2MApplication();

	public boolean isStage();

	public int getMCC();

	public int getMNC();

}
