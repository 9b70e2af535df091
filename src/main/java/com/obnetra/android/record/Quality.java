/*
 * Recording qualities: NORMAL and HD carry indices 0 and 1, the LIVE variants are flagged live,
 * and the rest keep index -1.
 */
package com.obnetra.android.record;

public enum Quality {
	FFC,
	C3D,
	LIVE(true),
	LIVE_FFC(true),
	NORMAL(0),
	HD(1);

	private int 		index = -1;
	private boolean 	live;

	Quality() {}
	Quality(int index) { this.index = index; }
	Quality(boolean live) { this.live = live; }

	public int getIndex() { return index; }
	public boolean isLive() {return live;}
}
