/*
 * Supplies push-notification settings, mostly by delegating to device and build helpers. The
 * constructor is the only code that sets the ping interval fields: they are 0 unless
 * QikUtil.isSprintVersion() is true.
 */
package com.obnetra.android.m2m.service;

import android.os.Build;

import com.obnetra.android.Status;
import com.obnetra.android.utilities.PhoneInfo;
import com.obnetra.android.utilities.QikUtil;
import com.obnetra.android.utilities.Version;
import com.obnetra.push.IPushNotificationConfig;

public class NotificationsConfig implements IPushNotificationConfig{

	/**
	 * 20*60 = 1200; DEFAULT_PING_VARIATION is noted as 1 minute at 60, so these values are in
	 * seconds and this one is 20 minutes.
	 */
	private static final int SPRINT_PING_INTERVAL = 20*60;
	private static final int DEFAULT_PING_VARIATION = 60; //1 minute

	/**
	 * Both intervals stay 0 when the constructor's build check fails.
	 */
	private int minPingINterval = 0;
	private int maxPingInterval = 0;
	
	@Override
	public String getDeviceId() {
		return QikUtil.getDeviceId();
	}

	@Override
	public String getDeviceModel() {
		return Build.MODEL;
	}

	@Override
	public int getMaxPingInterval() {
		return maxPingInterval;
	}
	
	@Override
	public int getMinPingInterval() {
		return minPingINterval;
	}

	@Override
	public String getPlatform() {
		return Version.getPlatformString();
	}

	@Override
	public String getVersion() {
		return QikUtil.getClientVersion();
	}

	@Override
	public boolean isDebug() {
		return QikUtil.isDev();
	}

	@Override
	public boolean isM2MApplication() {
		return QikUtil.isM2MApplication();
	}

	@Override
	public boolean isStage() {
		return Status.isStage();
	}

	public NotificationsConfig() {
		if (QikUtil.isSprintVersion()) {
			this.minPingINterval = SPRINT_PING_INTERVAL;
			// 1200 + 60 = 1260, so the maximum is one minute above the minimum.
			this.maxPingInterval = minPingINterval + DEFAULT_PING_VARIATION;
		}
	}
	
	@Override
	public int getPresenceUpdateInterval() {
		// A fixed value that does not depend on the build or the device.
		return 30;
	}
	
	@Override
	public int getMCC() {
		return PhoneInfo.getMcc();
	}
	
	@Override
	public int getMNC() {
		return PhoneInfo.getMnc();
	}

	@Override
	public boolean isOnMobileNetwork() {
		return PhoneInfo.isOnMoblileNetwork();
	}

}
