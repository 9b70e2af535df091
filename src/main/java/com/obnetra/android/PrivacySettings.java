/*
 * Inflates the privacy preferences from R.xml.privacy_settings and adds no logic of its own, so
 * each change is written through the standard preference persistence as soon as the user makes it.
 */
package com.obnetra.android;

import android.os.Bundle;

import com.obnetra.android.ui.dialogs.aspect.QikPreferenceActivity;

/**
 * Privacy settings of video chat. The values go to the default preferences, where QikUtil reads
 * "advanced_privacy" (calls from people outside the contacts are refused).
 */
public class PrivacySettings extends QikPreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.privacy_settings);
	}
}
