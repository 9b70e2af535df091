/*
 * Converts raw orientation degrees into four codes: 0 for upright, 1 around 90°, 2 around 180° and
 * 3 around 270°. When the code changes, it posts a delayed ORIENTATION_CHANGED message to the
 * given CameraLayout.MainHandler. Readings that are unknown or fall between the bands keep the
 * previous code.
 */
package com.obnetra.android.m2m.activity;

import android.content.Context;
import android.os.Message;
import android.view.OrientationEventListener;

import com.obnetra.qikky.QikEngine;

public class OrientationListener extends OrientationEventListener
{
	private static final int DIFF = 40;       // is the minimal spectrum with the same orientation
	private static final int LANDSCAPE_RIGHT_LOW = 90 - DIFF;
	private static final int LANDSCAPE_RIGHT_HIGH = 90 + DIFF;
	private static final int LANDSCAPE_LEFT_LOW = 270 - DIFF;
	private static final int LANDSCAPE_LEFT_HIGH = 270 + DIFF;
	private static final int PORTRAIT_TOP_LOW = 360 - DIFF;
	private static final int PORTRAIT_TOP_HIGH = DIFF;
	private static final int PORTRAIT_BOTTOM_LOW = 180 - DIFF;
	private static final int PORTRAIT_BOTTOM_HIGH = 180 + DIFF;
	

	private CameraLayout.MainHandler handler;

	private int oldOrientation = -1;     // state started from some unknown orientation

	public OrientationListener(Context context, CameraLayout.MainHandler handler)
	{
		super(context);
		this.handler = handler;
	}

	/**
	 * Each band is 80° wide, centred on 0, 90, 180 or 270, with 10° gaps between bands that return
	 * -1; for example, 350 gives 0, 100 gives 1 and 45 gives -1.
	 */
	public final int getOrientationCode(int orientation)
	{
		if(PORTRAIT_TOP_LOW <= orientation || orientation < PORTRAIT_TOP_HIGH)
			return 0;
		if(LANDSCAPE_RIGHT_LOW <= orientation && orientation < LANDSCAPE_RIGHT_HIGH)
			return 1;
		if(PORTRAIT_BOTTOM_LOW <= orientation && orientation < PORTRAIT_BOTTOM_HIGH)
			return 2;
		if(LANDSCAPE_LEFT_LOW <= orientation && orientation < LANDSCAPE_LEFT_HIGH)
			return 3;
		return -1;
	}

	@Override
	public void onOrientationChanged(int orientation)
	{
		// Because oldOrientation starts at -1, the first recognised reading always counts as a
		// change and is sent.
		int newOrientation = oldOrientation;
		if(orientation != OrientationEventListener.ORIENTATION_UNKNOWN)
		{
			int code = getOrientationCode(orientation);
			if(code != -1)
				newOrientation = code;
		}

		if(oldOrientation != newOrientation)
		{
			oldOrientation = newOrientation;
			handler.removeMessages(QikEngine.ORIENTATION_CHANGED);
			Message msg = handler.obtainMessage(QikEngine.ORIENTATION_CHANGED, newOrientation, 0);
			handler.removeMessages(QikEngine.ORIENTATION_CHANGED);
			// Any pending change is replaced by this one, so only a code held for one second is
			// delivered; for example, if the device turns 0→1→0 within a second, only the message
			// for 0 arrives.
			handler.sendMessageDelayed(msg, 1000);
		}
	}
	
	@Override
	public void disable()
	{
		// Drops any pending change so none is delivered after the listener is disabled.
		handler.removeMessages(QikEngine.ORIENTATION_CHANGED);
		super.disable();
	}
}
