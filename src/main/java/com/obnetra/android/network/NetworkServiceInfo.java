package com.obnetra.android.network;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds per-connection state: session id, country code, precision, and pending request-to-stream
 * id pairs.
 */
public class NetworkServiceInfo {
	
	public static final int FETCH_STREAM_ERROR = -1;
	
	private String localPrecision;
	private String sessionId;
	private String mcc;
	
	private int streamStartRefId;
	private int streamStartForStreamId;
	/*
	 * The map which stores requestId-streamId pairs
	 */
	private Map<Integer,Integer> map = new HashMap<Integer,Integer>();
	
	/**
	 * Returns false and leaves the existing pair untouched when refId is already present, so the
	 * first mapping for a request wins.
	 */
	public boolean addRefAndStreamId(int refId, int streamId) {
		boolean res = true;
		if((map==null) || map.containsKey(refId))
			res = false;
		else {
			// No such requestId, adding it
			map.put(refId, streamId);
		}
		return res;
	}
	
	/**
	 * This function fetches streamId which corresponds to provided refId
	 * @param refId
	 * @return streamId corresponding to refId or FETCH_STREAM_ERROR - error value
	 */
	public int fetchStreamId(int refId) {
		// Each pair is consumed on fetch, so a second fetch with the same refId returns
		// FETCH_STREAM_ERROR.
		int to_ret = FETCH_STREAM_ERROR;
		if(map!=null && map.containsKey(refId)) {
			to_ret = map.get(refId);
			map.remove(refId);
		}
		return to_ret;
	}
	
	public String getMcc() {
		return mcc;
	}
	public void setMcc(String mcc) {
		this.mcc = mcc;
	}
	/*
	 * Store here the id of the stream to which stream_start packet is targetted 
	 */
	public int getStreamStartForStreamId() {
		return streamStartForStreamId;
	}
	public void setStreamStartForStreamId(int streamStartForStreamId) {
		this.streamStartForStreamId = streamStartForStreamId;
	}
	/*
	 * Store here the requestId of the stream_start packet 
	 */
	public int getStreamStartRefId() {
		return streamStartRefId;
	}
	public void setStreamStartRefId(int streamStartRefId) {
		this.streamStartRefId = streamStartRefId;
	}
	
	public String getLocalPrecision() {
		return localPrecision;
	}
	
	public void setLocalPrecision(String localPrecision) {
		// Net effect is a plain assignment; passing null is allowed and clears the value.
		if(this.localPrecision == null) {
			this.localPrecision = localPrecision;
		}
		else if(!this.localPrecision.equals(localPrecision)) {
			this.localPrecision = localPrecision;
		}
	}
	
	public String getSessionId() {
		return sessionId;
	}
	
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
	
}
