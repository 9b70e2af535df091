package com.obnetra.android.utilities;

import android.os.Bundle;

public class GlobalData
{
	private Bundle bundle;
	
	public GlobalData()
	{
		bundle = new Bundle();
	}
	
	public Bundle getBundle()
	{
		return bundle;
	}
	
	/**
	 * Replaces the bundle rather than emptying it, so bundles obtained earlier keep their
	 * contents.
	 */
	public void clear()
	{
		bundle = new Bundle();
	}
}
