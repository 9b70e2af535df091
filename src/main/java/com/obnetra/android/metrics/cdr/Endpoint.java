package com.obnetra.android.metrics.cdr;

import android.os.Build;

import com.obnetra.android.utilities.QikUtil;
import com.obnetra.android.utilities.Version;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * CDR is a generic terminology in Telecom Term . The call details Container
 * CDR contains all the callDetails like 1. Endpoint Object 2. Link Object 3.
 * ConverstationID etc
 * 
 * Endpoint will house following endpoint specific information like 1. Platform
 * Code 2. Client version 3. Device Details etc
 */

/**
 * Immutable
 */
public class Endpoint {
    private int platformId;
    private String clientVersion;
    private String deviceName;
    private String osName;

    /**
     * Captures the current device: the platform, the client version, Build.DEVICE and the OS
     * version.
     */
    public Endpoint() {
        platformId = Version.getPlatform();
        clientVersion = QikUtil.getQikVersion();
        deviceName = Build.DEVICE;
        osName = QikUtil.getAndroidOsVersion();
    }

    /**
     * Package-private constructor used to rebuild an Endpoint from stored columns.
     */
    Endpoint(int platformId, String clientVersion, String deviceName, String osName) {
        this.platformId = platformId;
        this.clientVersion = clientVersion;
        this.deviceName = deviceName;
        this.osName = osName;
    }

    public int getPlatformId() {
        return platformId;
    }

    public String getClientVersion() {
        return clientVersion;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getOsName() {
        return osName;
    }

    /**
     * platform_code and client_version are always written. The device and OS keys are left out
     * when their values are null.
     */
    public JSONObject toJSONObject() throws JSONException {
        JSONObject root = new JSONObject();

        root.put("platform_code", platformId);
        root.put("client_version", clientVersion);

        if (deviceName != null)
            root.put("device_name", deviceName);
        if (osName != null)
            root.put("os_version", osName);

        return root;
    }
}
