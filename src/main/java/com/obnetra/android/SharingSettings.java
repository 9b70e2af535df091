package com.obnetra.android;

import android.os.Bundle;

import com.obnetra.android.ui.dialogs.aspect.QikPreferenceActivity;

/**
 * Sharing settings: per network, whether the text is edited before posting and the standard text.
 * The values are stored in QikPreferences' file, where the sharing code reads them back.
 */
public class SharingSettings extends QikPreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// the file of QikPreferences
		getPreferenceManager().setSharedPreferencesName("qikprefs");
		addPreferencesFromResource(R.xml.sharing_settings);
	}
}
