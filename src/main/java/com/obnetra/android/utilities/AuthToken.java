package com.obnetra.android.utilities;

public class AuthToken {
	private String token; //Token string
	private int ttl; //TTL in seconds
	private long receivedAt; //Timestamp in milliseconds after epoch
	
	public AuthToken(String token, int ttl, long receivedAt) {
		this.token = token;
		this.ttl = ttl;
		this.receivedAt = receivedAt;
	}
	
	public AuthToken(String token, int ttl) {
		this(token, ttl, System.currentTimeMillis());
	}
	
	/**
	 * Token time to live
	 * @return TTL in seconds
	 */
	public int getTTL() {
		return ttl;
	}
	
	/**
	 * Calculate how much time does this token left
	 * @return Time in seconds
	 */
	public int getTimeLeft() {
		// Elapsed seconds, truncated. Example: 125400 ms after receipt with ttl 3600 gives 125 s
		// elapsed and 3475 s left.
		int diff = (int) ((System.currentTimeMillis() - receivedAt) / 1000);
		return diff >= ttl ? 0 : ttl - diff;
	}
	
	/**
	 * The minimal time to live that is considered valid (in seconds)
	 * Used by isValid
	 */
	public static final int MIN_TTL = 5;
	
	/**
	 * 
	 * @return true if there is more than MIN_TTL seconds until expiry
	 */
	public boolean isValid() {
		// A token with MIN_TTL (5) seconds or fewer left counts as invalid, even though it has not
		// yet expired.
		return token != null && getTimeLeft() > MIN_TTL;
	}
	
	/**
	 * Token string
	 */
	public String getToken() {
		return token;
	}
	
	public long getReceivedAt() {
		return receivedAt;
	}
}
