/*
 * Tracks ping round trips by reference id and limits how often pings may be sent.
 * registerPingRequest stamps the send time and keeps it as the latest request;
 * registerPingResponse removes the entry, stamps the reply and logs the delay in milliseconds.
 */
package com.obnetra.android.network;

import android.os.SystemClock;

import com.obnetra.android.utilities.QLog;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class QoS {

    private final static int PING_TIMEOUT = 5000;

    static class PingData {
        public long mRequestTime;

        public long mResponseTime;

        public long getDelta() {
            return mResponseTime - mRequestTime;
        }
    }

    private final Map<Integer, PingData> mPings = new ConcurrentHashMap<Integer, PingData>();

    private long mLastPingRequestTime;

    public void registerPingRequest(int ref) {
        PingData data = new PingData();
        data.mRequestTime = SystemClock.elapsedRealtime();
        // Long.MAX_VALUE marks a ping still waiting for its reply.
        data.mResponseTime = Long.MAX_VALUE;
        mLastPingRequestTime = data.mRequestTime; 
        mPings.put(ref, data);
    }

    public void registerPingResponse(int ref) {
        // Replies with an unknown or already answered ref are ignored.
        PingData data = mPings.remove(ref);
        if (data != null) {
            data.mResponseTime = SystemClock.elapsedRealtime();
            QLog.v("PING", String.format("%d", data.getDelta()));
        }
    }

    public void clear() {
        mPings.clear();
        mLastPingRequestTime = 0;
    }

    /**
     * True once 5000 ms have passed since the last request; after clear the time is measured from
     * 0.
     */
    public boolean canMakePingRequest() {
        return SystemClock.elapsedRealtime() - mLastPingRequestTime >= PING_TIMEOUT;
    }
}
