/*
 * Stream visibility: PRIVATE is stored as "self", PUBLIC as "all".
 */
package com.obnetra.android.database.model;

public enum Privacy {
	PRIVATE,
	PUBLIC
}
