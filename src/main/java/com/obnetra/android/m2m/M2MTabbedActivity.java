package com.obnetra.android.m2m;

import com.obnetra.android.ui.dialogs.aspect.QikActivity;

/**
 * Base of every tab activity hosted by M2MContacts; M2MContacts calls onTabActivate each time the
 * tab becomes the current one.
 */
public abstract class M2MTabbedActivity extends QikActivity {

	/**
	 * Called when this activity's tab is selected; nothing to do by default.
	 */
	public void onTabActivate() {
	}
}
