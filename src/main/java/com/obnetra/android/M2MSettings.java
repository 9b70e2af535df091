package com.obnetra.android;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;

import com.obnetra.android.ui.ControllableRingtonePreference;
import com.obnetra.android.ui.dialogs.aspect.QikPreferenceActivity;
import com.obnetra.android.utilities.QikPreferences;
import com.obnetra.android.utilities.QikUtil;

/**
 * Video chat settings: the ringtone of incoming calls and the contacts sync of the current user,
 * plus the entry of the privacy settings.
 */
public class M2MSettings extends QikPreferenceActivity {

	private static final String CONTACTS_SYNC_KEY = "contacts_sync";

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// the file of QikPreferences, so the ringtone picker shows the stored ringtone
		getPreferenceManager().setSharedPreferencesName("qikprefs");
		addPreferencesFromResource(R.xml.m2m_settings);

		ControllableRingtonePreference ringtone = (ControllableRingtonePreference) findPreference(QikPreferences.CHAT_RINGTONE_KEY);
		// limited users always get the system default ringtone
		ringtone.setEnabled(!QikUtil.isLimited());
		ringtone.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// the picker always opens; the preference needs a click listener before its first click
				return false;
			}
		});
		ringtone.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				QikPreferences.setRingtone((String) newValue);
				return false;
			}
		});

		// contacts sync is stored per user, in a file of its own
		CheckBoxPreference contactsSync = (CheckBoxPreference) findPreference(CONTACTS_SYNC_KEY);
		contactsSync.setChecked(QikPreferences.isContactSyncEnabled());
		contactsSync.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				QikPreferences.setEnableContactsSync((Boolean) newValue);
				return true;
			}
		});
	}
}
