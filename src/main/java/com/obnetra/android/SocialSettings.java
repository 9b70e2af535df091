/*
 * Rebuilds a read-only list of the social networks on every resume from what SharingEndpoint
 * reports. It adds a link to the profile page when that URL is known, and marks the networks dirty
 * when the link is used. onCreate only installs an empty screen; onResume fills it.
 */
package com.obnetra.android;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.obnetra.android.database.dao.SharingEndpoint;
import com.obnetra.android.ui.dialogs.aspect.QikPreferenceActivity;
import com.obnetra.android.utilities.QikPreferences;
import com.obnetra.android.utilities.SocialAuthHelper;

/**
 * Lists the social networks with whether each is set up for sharing, as last reported by the
 * server, and offers the user's profile page, where the networks are set up.
 */
public class SocialSettings extends QikPreferenceActivity {

	/**
	 * Set-up hints in the order of SharingEndpoint.SOCIAL_NETWORKS.
	 */
	private static final int[] SETUP_HINTS = { R.string.qtn_setup_sharing_youtube,
			R.string.qtn_setup_sharing_facebook, R.string.qtn_setup_sharing_twitter };

	/**
	 * The profile entry of the current screen, or null when no profile URL was known at the last
	 * resume; onPreferenceTreeClick compares against it by identity.
	 */
	private Preference editNetworks;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setPreferenceScreen(getPreferenceManager().createPreferenceScreen(this));
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onResume() {
		super.onResume();
		SocialAuthHelper.requestSocialNetworks();
		PreferenceScreen screen = getPreferenceScreen();
		// Cleared first because onResume runs after every return, e.g. from the profile page, and
		// would otherwise add the entries a second time.
		screen.removeAll();
		// SOCIAL_NETWORKS are the first ShareTargets, so their names have the same index
		String[] names = SharingEndpoint.ShareTargets.getNetworkNames();
		for (int i = 0; i < SharingEndpoint.SOCIAL_NETWORKS.length; i++) {
			CheckBoxPreference network = new CheckBoxPreference(this);
			network.setTitle(names[i]);
			// Shown only while the box is unchecked; SETUP_HINTS must be at least as long as
			// SOCIAL_NETWORKS.
			network.setSummaryOff(SETUP_HINTS[i]);
			network.setChecked(SharingEndpoint.isNetworkAvailable(SharingEndpoint.SOCIAL_NETWORKS[i]));
			// Disabled so the user cannot toggle it; the check mark only mirrors SharingEndpoint.
			network.setEnabled(false);
			screen.addPreference(network);
		}
		editNetworks = null;
		String profileUrl = QikPreferences.getProfileUrl();
		if (profileUrl != null) {
			editNetworks = new Preference(this);
			editNetworks.setTitle(R.string.qtn_open_profile_and_edit_networks);
			editNetworks.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(profileUrl)));
			screen.addPreference(editNetworks);
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		if (preference == editNetworks) {
			// the networks may change on the profile page, so they are fetched again
			QikPreferences.setSocialNetworksDirty(true);
		}
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}
}
