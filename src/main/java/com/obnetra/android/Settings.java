/*
 * Inflates R.xml.settings into the "qikprefs" file, optionally drops the quality entry, and guards
 * quality changes with a premium check that can veto them.
 */
package com.obnetra.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;

import com.obnetra.android.premium.PremiumConstants;
import com.obnetra.android.premium.PremiumScreen;
import com.obnetra.android.ui.dialogs.aspect.QikPreferenceActivity;
import com.obnetra.android.utilities.QikPreferences;
import com.obnetra.android.utilities.QikUtil;

/**
 * Main settings screen: recording quality, privacy and location precision of new recordings, and
 * the entries of the other settings screens. The values are stored in QikPreferences' file, where
 * the recording code reads them back.
 */
public class Settings extends QikPreferenceActivity {

	/**
	 * Boolean extra: the quality is not offered, e.g. while the front camera records.
	 */
	private static final String HIDE_QUALITY_SETTING = "hide-quality-setting";

	public static void showSettingsActivity(Context context) {
		context.startActivity(new Intent(context, Settings.class));
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// the file of QikPreferences
		getPreferenceManager().setSharedPreferencesName("qikprefs");
		// Inflating after the file name is set makes every entry read and write qikprefs; the
		// opposite order would bind them to the default file.
		addPreferencesFromResource(R.xml.settings);
		Preference quality = findPreference(QikPreferences.RECORD_QUALITY_KEY);
		// The listener below is still attached when the entry is removed; it then simply never
		// fires.
		if (getIntent().getBooleanExtra(HIDE_QUALITY_SETTING, false)) {
			getPreferenceScreen().removePreference(quality);
		}
		quality.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// HD is premium: without it the premium page opens and the choice is not stored
				if (!QikPreferences.RECORD_QUALITY_NORMAL.equals(newValue)
						&& QikPreferences.isHDSupported() && !QikUtil.isHDRecordingAllowed()) {
					// Reached, e.g., for an HD value when isHDSupported is true and
					// isHDRecordingAllowed is false; the false returned below leaves the stored
					// quality unchanged. When HD is not supported the check passes and any value
					// is stored.
					PremiumScreen.showPremiumPage(Settings.this, PremiumConstants.EP_SETTINGS_HD);
					return false;
				}
				return true;
			}
		});
	}
}
