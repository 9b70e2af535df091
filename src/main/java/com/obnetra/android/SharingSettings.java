/*
 * Inflates R.xml.sharing_settings into "qikprefs" and asks the network service to go online
 * whenever one of the three autoshare switches changes.
 */
package com.obnetra.android;

import android.os.Bundle;
import android.preference.Preference;

import com.obnetra.android.network.NetworkService;
import com.obnetra.android.ui.dialogs.aspect.QikPreferenceActivity;

/**
 * Sharing settings: per network, whether the text is edited before posting, the standard text and
 * automatic sharing. The values are stored in QikPreferences' file, where the sharing code reads
 * them back; SenderThread sends a changed autoshare setting to the service once online.
 */
public class SharingSettings extends QikPreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// the file of QikPreferences
		getPreferenceManager().setSharedPreferencesName("qikprefs");
		addPreferencesFromResource(R.xml.sharing_settings);
		Preference.OnPreferenceChangeListener goOnline = new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// the sender sends a pending autoshare setting on its passes online
				NetworkService.sendGoOnlineIntent();
				// The new value is always accepted; the go-online request does not decide whether
				// it is stored.
				return true;
			}
		};
		for (String network : new String[] { "twitter", "facebook", "youtube" }) {
			// Each key, e.g. "twitterAutoshare", must exist in the XML, since findPreference
			// returns null otherwise and this line would throw.
			findPreference(network + "Autoshare").setOnPreferenceChangeListener(goOnline);
		}
	}
}
