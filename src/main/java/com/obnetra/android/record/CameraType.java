/*
 * Names the three cameras a recording can open: front, back and 3D.
 */
package com.obnetra.android.record;

public enum CameraType {
	FRONT, BACK, C3D
}
