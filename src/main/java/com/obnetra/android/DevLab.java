package com.obnetra.android;

import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.obnetra.android.ui.dialogs.Dialogs;
import com.obnetra.android.ui.dialogs.aspect.QikPreferenceActivity;
import com.obnetra.android.utilities.StaticPreferences;

/**
 * Developer settings. Most values go to the default preferences, which DeviceProfile turns into
 * properties and QikUtil reads; the default login credentials, which the sign-in screen fills in,
 * are kept in the static preferences so that signing off keeps them.
 */
public class DevLab extends QikPreferenceActivity implements DeviceIDNotRequired {

	private static final String DEFAULT_USER_KEY = "default_user";
	private static final String DEFAULT_PASSWORD_KEY = "default_password";
	private static final String STAGE_MODE_KEY = "stage_mode";

	private static StaticPreferences getStaticPreferences() {
		return new StaticPreferences(QikApp.context());
	}

	public static void setDefaultUser(String user) {
		getStaticPreferences().setString(DEFAULT_USER_KEY, user);
	}

	public static void setDefaultPassword(String password) {
		getStaticPreferences().setString(DEFAULT_PASSWORD_KEY, password);
	}

	public static String getDefaultUser() {
		return getStaticPreferences().getString(DEFAULT_USER_KEY);
	}

	public static String getDefaultPassword() {
		return getStaticPreferences().getString(DEFAULT_PASSWORD_KEY);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.devlab);
		bindToStaticPreferences((EditTextPreference) findPreference(DEFAULT_USER_KEY));
		bindToStaticPreferences((EditTextPreference) findPreference(DEFAULT_PASSWORD_KEY));
		findPreference(STAGE_MODE_KEY).setSummary(Status.isStage() ? "Stage" : "Production");
	}

	/**
	 * The preference is not persisted by the screen; its value is shown from and stored in the
	 * static preferences.
	 */
	private void bindToStaticPreferences(EditTextPreference preference) {
		preference.setText(getStaticPreferences().getString(preference.getKey()));
		preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				getStaticPreferences().setString(preference.getKey(), (String) newValue);
				return true;
			}
		});
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		if (STAGE_MODE_KEY.equals(preference.getKey())) {
			// confirming switches the servers and signs off
			showDialog(Dialogs.TOGGLE_STAGE_MODE);
			return true;
		}
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}
}
