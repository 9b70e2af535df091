/*
 * Inflates R.xml.trace_settings; with no preferences file name set, the values use the default
 * file, and the activity adds no logic of its own.
 */
package com.obnetra.android;

import android.os.Bundle;

import com.obnetra.android.ui.dialogs.aspect.QikPreferenceActivity;

/**
 * Dev settings of the call screen's audio trace, opened by the action
 * "android.intent.action.TRACE_SETTINGS". The values go to the default preferences, where the call
 * screen reads "traceduration".
 */
public class TraceSettings extends QikPreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.trace_settings);
	}
}
