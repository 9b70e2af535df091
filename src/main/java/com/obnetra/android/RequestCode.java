/*
 * Activity request codes whose id starts at 1, so GO_PREMIUM has ordinal 0 and id 1.
 */
package com.obnetra.android;

/**
 * Request codes for startActivityForResult.
 */
public enum RequestCode {
	GO_PREMIUM;

	public final int id;

	private RequestCode() {
		this.id = ordinal() + 1;
	}
}
