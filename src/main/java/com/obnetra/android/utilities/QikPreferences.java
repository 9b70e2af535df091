/*
 * Stores the app's settings, credentials, tokens and one-shot UI flags as key-value pairs in one
 * private SharedPreferences file, plus a per-user file for the contact-sync switch. Most public
 * getters and setters go through private typed helpers, which open the file through
 * getPreferences, log each access with QLog and commit one key per call through QikUtil.commit.
 * Some readers call getPreferences directly and so skip the logging. Recording quality is worked
 * out from the camera type, the live flag, the stored quality string and a hardware HD probe whose
 * result is cached, and that path can write the stored quality back to its default.
 */
package com.obnetra.android.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.text.TextUtils;

import com.obnetra.android.QikApp;
import com.obnetra.android.database.dao.SharingEndpoint;
import com.obnetra.android.record.CameraType;
import com.obnetra.android.record.CameraWrapper;
import com.obnetra.android.record.Quality;

import java.util.Map;

public class QikPreferences {
	/**
	 * Holds the quality as a decimal string: getRecordingQuality reads 0 as normal, reads 1 and 2
	 * as requests for HD, and treats any other integer as normal.
	 */
	public static final String RECORD_QUALITY_KEY        = "quality";
	public static final String RECORD_QUALITY_NORMAL     = "0";
	public static final String LOCATION_PRECISION_KEY    = "precision";
	public static final String RECORD_LIVE_KEY	         = "live_on";
	public static final String RECORD_PRIVACY_KEY        = "is_public";
	public static final String USER_NAME_KEY		     = "username";
	public static final String USER_PASSWORD_KEY         = "password";
	public static final String USER_PHONE_VERIFICATION_URL_KEY = "user_phone_verification_url";
	public static final String DEVICE_ID_KEY = "deviceId";
	public static final String TOKEN_KEY		  = "token";
	public static final String TOKEN_RECEIVED_AT_KEY = "token_received_at";
	public static final String TOKEN_TTL_KEY = "token_ttl";
	public static final String CHAT_RINGTONE_KEY = "ringtone";
	public static final String MSISDN_KEY = "msisdn";
	public static final String LAST_CALL_TIMESTAMP = "last_call_timestamp";
	public static final String LAST_TIMELINE_FETCH_KEY = "lastFetchTime";
	public static final String YOUTUBE_KEY = "youtube";
	public static final String YOUTUBE_AUTOSHARE_KEY = "youtubeAutoshare";
	public static final String HAS_RECENT_CALLS = "has_recent_calls";
	public static final String LATEST_ACTIVITY_CLASSNAME = "latest_activity_classname";
	public static final String SHOW_RECENT_TAB_BY_DEFAULT = "show_recent_tab_by_default";
	public static final String ENABLE_CONTACTS_SYNC = "enable_contacts_sync";
	public static final String IS_PHONE_VERIFIED = "user_has_verified_phone";
	public static final String CONTACTS_HASH = "contactsHash";
    public static final String USE_NEW_QIK_INI_PATH_KEY = "useNewQikIniPath";
    /**
     * Maps to Quality.NORMAL in getRecordingQuality, and is the value setHDQuality writes back
     * when HD can't be used.
     */
    public static final String DEFAULT_RECORDING_QUALITY = "0";
    // name of file which contains preferences
    private static final String STORAGE_NAME = "qikprefs";
    public static final String UPDATE_VERSION          = "updateVersion";
    public static final String VERSION_BLOCKED          = "blockedVersion";
    public static final String DIRTY_SOCIAL_NETWORKS   = "dirty_social_networks";
    public static final String LIMIT_WARNING_WAS_SHOWN = "limitWarningWasShown";
    public static final String UPDATE_SHORTCUTS        = "update_shortcuts";
    public static final String HOSTS_RESOLVE_TIME 	   = "hosts_resolve_time";
    public static final String NEED_TO_EDIT_YOUTUBE_TEXT   = "youtubeEditText";
    public static final String YOUTUBE_TEXT   = "youtubeStandardText";
    public static final String NEED_TO_EDIT_FACEBOOK_TEXT   = "facebookEditText";
    public static final String FACEBOOK_TEXT   = "facebookStandardText";
    public static final String PREMIUM = "premium";
    public static final String PREFERRED_QUALITY = "pref_quality"; 
    
    public static final String FULL_NAME                = "full_name";
    public static final String PROFILE_URL              = "user_profile_url";
    public static final String PREFIX                   = "prefix";
    public static final String PHONE                    = "phone";
    
    public static final String TWITTER_TEXT              = "twitterStandardText";
    public static final String NEED_TO_EDIT_TWITTER_TEXT = "twitterEditText";
    
    private static final String TAG = "QikPreferences";  
    public static final String PHONE_APPROVED = "phone_approved";
	
	public static final String FIRST_CONNECTED = "first_connected";
	
	public static final String SHOULD_SHOW_NATIVE_VIDEOS_WARNING = "should_show_native_videos_warning";
	
	public static final String SHOULD_SHOW_NOMEDIA_WARNING = "showNomediaWarning";
	
	public static final String STREAM_TITLE_KEY = "title";
	
	public static final String LAST_USER_KEY = "last_user";
	
	public static final String EMAIL_KEY = "email";
	
	public static final String SHOULD_SHOW_LIVE_WARNING = "should_show_live_warning";
	
	public static final String VERIFICATION_RUN_COUNT = "verification_run_count";

	// keep the result of isHDSupported here
	private static Boolean hdSupportedCached = null; 
    
    /**
     * Looks the file up again on every call, so every helper reads and writes the same "qikprefs"
     * file, and QikApp.context() must already be available.
     */
    private static SharedPreferences getPreferences()
    {
    	return QikApp.context().getSharedPreferences(STORAGE_NAME, Context.MODE_PRIVATE);
    }
    
    /**
     * The file name adds the stored user name, so user "u1" gets "qikprefs_u1". The method returns
     * null when the user name is null or empty, so callers must check for null.
     */
    private static SharedPreferences getUserSpecificPreferences() {
	    return TextUtils.isEmpty(QikPreferences.getUsername()) ? null
			    : QikApp.context().getSharedPreferences(STORAGE_NAME + "_" + QikPreferences.getUsername(), Context.MODE_PRIVATE);
    }
    
    /**
     * Each write opens a fresh editor and commits a single key, so setting several values takes
     * several separate commits.
     */
    private static void setBoolean(String key, boolean value)
    {
    	QLog.v(TAG, "Setting boolean property '" + key + "' to value '" + value + "'");
    	SharedPreferences.Editor editor = getPreferences().edit();
        editor.putBoolean(key, value);
        QikUtil.commit(editor);
    }
    
    private static boolean getBoolean(String key)
    {
    	return getBoolean(key, false);
    }
    
    private static boolean getBoolean(String key, boolean defaultValue)
    {
    	boolean result = getPreferences().getBoolean(key, defaultValue);
    	QLog.v(TAG, "Getting boolean property '" + key + "' with value '" + result + "'");
    	return result;
    }
    
    /**
     * A missing key reads as 0, so callers such as getTokenReceivedAt and getHostsResolveTime
     * can't tell an unset value from a stored zero.
     */
    private static long getLong(String key)
    {
    	long result = getPreferences().getLong(key, 0);
    	QLog.v(TAG, "Getting long property '" + key + "' with value '" + result + "'");
    	return result;
    }
    
    private static void setLong(String key, long value)
    {
    	QLog.v(TAG, "Setting long property '" + key + "' to value '" + value + "'");
    	SharedPreferences.Editor editor = getPreferences().edit();
    	editor.putLong(key, value);
    	QikUtil.commit(editor);
    }
    
    /**
     * A missing key reads as 0 unless the two-argument form is given another default, as
     * getContactsHash does with -1.
     */
    private static int getInt(String key)
    {
    	return getInt(key, 0);
    }
    
    private static int getInt(String key, int defaultValue)
    {
    	int result = getPreferences().getInt(key, defaultValue);
    	QLog.v(TAG, "Getting int property '" + key + "' with value '" + result + "'");
    	return result;
    }
    
    private static void setInt(String key, int value)
    {
    	QLog.v(TAG, "Setting int property '" + key + "' to value '" + value + "'");
    	SharedPreferences.Editor editor = getPreferences().edit();
    	editor.putInt(key, value);
    	QikUtil.commit(editor);
    }
    
    /**
     * Returns null for a missing key. The method is public, so callers can read any key in the
     * shared file.
     */
    public static String getString(String key)
    {
    	return getString(key, null);
    }
    
    public static String getString(String key, String defaultValue)
    {
    	String result = getPreferences().getString(key, defaultValue);
    	QLog.v(TAG, "Getting string property '" + key + "' with value '" + loggableValue(key, result) + "'");
    	return result;
    }
    
    /**
     * Only non-null password and token values are replaced with "***". A null value is logged as
     * "null", so the log still shows that the entry is absent.
     */
    private static String loggableValue(String key, String value)
    {
    	if (value != null && (USER_PASSWORD_KEY.equals(key) || TOKEN_KEY.equals(key))) {
    		return "***";
    	}
    	return value;
    }
    
    private static void setString(String key, String value)
    {
    	QLog.v(TAG, "Setting string property '" + key + "' to value '" + loggableValue(key, value) + "'");
    	SharedPreferences.Editor editor = getPreferences().edit();
    	editor.putString(key, value);
    	QikUtil.commit(editor);
    }
    
    /**
     * The key is the enum constant's name, RUN_COUNT, rather than one of the string constants
     * above.
     */
    public static int getRunCount() 
    {
    	return QikPreferences.getInt(Constants.EConstants.RUN_COUNT.name());
    }
    
    public static void setRunCount(int runCount) 
    {
    	QikPreferences.setInt(Constants.EConstants.RUN_COUNT.name(), runCount);
    }
    
    public static int getYoutube() 
    {
    	return QikPreferences.getInt(YOUTUBE_KEY);
    }
    
    public static void setYoutube(int value) {
    	QikPreferences.setInt(YOUTUBE_KEY, value);
    }
    
    public static boolean getYoutubeAutosharing() 
    {    
    	return QikPreferences.getBoolean(YOUTUBE_AUTOSHARE_KEY);
    }

    public static void setYoutubeAutosharing(boolean value) {
    	QikPreferences.setBoolean(YOUTUBE_AUTOSHARE_KEY, value);
    }
    
    /**
     * contains() checks only that the key is present, whatever its type. The caller passes the
     * key, and it shares the main file with every other setting, so it goes with
     * getAutosharingSetting and removeAutosharingSetting.
     */
    public static boolean hasPendingAutosharingSetting(String key) {
    	return getPreferences().contains(key);
    }
    
    public static boolean getAutosharingSetting(String key) {
    	return getPreferences().getBoolean(key, false);
    }
    
    public static void removeAutosharingSetting(String key) {
    	QikUtil.commit(getPreferences().edit().remove(key));
    }
    
    /**
     * Besides returning the login name, this value picks which per-user file
     * getUserSpecificPreferences opens.
     */
    public static String getUsername() 
    {    
    	return QikPreferences.getString(USER_NAME_KEY);
    }

    public static void setUsername(String username) 
    {
    	QikPreferences.setString(USER_NAME_KEY, username);
    }

    public static String getPassword() 
    {
    	return QikPreferences.getString(USER_PASSWORD_KEY);
    }

    public static void setPassword(String password) 
    {
    	QikPreferences.setString(USER_PASSWORD_KEY, password);
    }
    
    public static String getStreamTitle() 
    {
    	return QikPreferences.getString(STREAM_TITLE_KEY);
    }
    
    /**
     * Always asks for the back camera with live off, so the result comes from the stored quality
     * after the HD check. As a side effect it can rewrite that value: a stored "2" on a device
     * without HD saves "0" and returns NORMAL's index.
     */
    public static String getRecordingQualityString() 
    {
    	return Integer.toString(QikPreferences.getRecordingQuality(CameraType.BACK, false).getIndex());
    }

    /**
     * Checks whether HD is supported by the hardware.
     * This result is cached upon the first call and stays the same until
     * the application finishes.
     * 
     * @return <code>true</code> if device can record HD, <code>false</code>
     * otherwise
     */
    public static boolean isHDSupported() {
    	boolean result;
    	// The first call creates a CameraWrapper and probes the hardware. Later calls return the
    	// cached Boolean until the process ends.
    	if (hdSupportedCached == null) {
    		QikApp app = QikApp.context();
    		result = new CameraWrapper().isHDSupported(app);
    		hdSupportedCached = result;
    	} else {
    		result = hdSupportedCached;
    	}
    	return result;
    }
    
    /**
     * The value is parsed later by Integer.valueOf in getRecordingQuality, so it must be a decimal
     * integer string.
     */
    public static void setRecordingQuality(String value) 
    {
    	QikPreferences.setString(RECORD_QUALITY_KEY, value);
    }
    
    /**
     * Checks in order: C3D camera, then front camera, then live, then the stored setting. For
     * example, FRONT with live on gives LIVE_FFC, and BACK with live off and a stored "1" goes to
     * setHDQuality.
     */
    private static Quality getRecordingQuality(CameraType cameraType, boolean liveOn) 
    {
    	Quality result = Quality.NORMAL;
    	if (cameraType == CameraType.C3D) {
    		result = Quality.C3D;
    	}
    	else if (cameraType == CameraType.FRONT) {
    		result = (liveOn ? Quality.LIVE_FFC : Quality.FFC);
    	}
    	else if (liveOn) {    		
    		result = Quality.LIVE;    		
    	} else {
    		// A missing key reads as "0". A stored value that is not a decimal integer makes
    		// Integer.valueOf throw NumberFormatException out of this method.
    		Integer currentQualityVal = Integer.valueOf(getString(RECORD_QUALITY_KEY, DEFAULT_RECORDING_QUALITY));
    		switch (currentQualityVal) {
    		case 0:
    			result = Quality.NORMAL;
    			break;
    		case 1:
    			result = setHDQuality();
    			break;
    		case 2:
    			result = setHDQuality();
    			break;
    		// An unknown integer such as 5 is logged and treated as NORMAL, but the stored value
    		// is left as it is.
    		default:
    			QLog.e(TAG, "Invalid recording quality setting: " + currentQualityVal);
    			result = Quality.NORMAL;
    			break;
    		}
    	}    	
    	return result;
    }
    
    /**
     * The live flag comes from RECORD_LIVE_KEY and is false when it was never set.
     */
    public static Quality getRecordingQuality(CameraType cameraType) {
    	boolean liveOn = QikPreferences.getBoolean(RECORD_LIVE_KEY);
    	return getRecordingQuality(cameraType, liveOn);
    }
    
	/**
	 * Returns HD only when both the cached hardware probe and QikUtil.isHDRecordingAllowed agree.
	 * Otherwise it returns NORMAL and saves the default "0", so later reads take case 0 and skip
	 * this check.
	 */
	private static Quality setHDQuality() {
		Quality result;
		if (QikPreferences.isHDSupported() && QikUtil.isHDRecordingAllowed()) {
			result = Quality.HD;
		} else {
			result =  Quality.NORMAL;
			setString(RECORD_QUALITY_KEY, DEFAULT_RECORDING_QUALITY);
		}
		return result;
	}

    public static Quality getRecordingProfile(CameraType ct) {
    	Quality quality = QikPreferences.getRecordingQuality(ct);
    	if (quality == null) {
    		quality = Quality.NORMAL;
    	}
    	return quality;
    }

    public static String getDeviceId() 
    {
    	return QikPreferences.getString(DEVICE_ID_KEY);
    }

    public static void setDeviceId(String deviceId) {
    	QikPreferences.setString(DEVICE_ID_KEY, deviceId);
    }

    public static String getToken() 
    {
    	return QikPreferences.getString(TOKEN_KEY);
    }

    public static void setToken(String token) 
    {
    	QikPreferences.setString(TOKEN_KEY, token);
    }
    
    /**
     * TTL and receive time are stored as separate entries. Nothing here combines them to work out
     * expiry.
     */
    public static void setTokenTTL(int ttl) 
    {
    	QikPreferences.setInt(TOKEN_TTL_KEY, ttl);
    }
    
    public static int getTokenTTL()
    {
    	return QikPreferences.getInt(TOKEN_TTL_KEY);
    }
    
    public static void setTokenReceivedAt(long receivedAt) 
    {
    	QikPreferences.setLong(TOKEN_RECEIVED_AT_KEY, receivedAt);
    }

    public static long getTokenReceivedAt()
    {
    	return QikPreferences.getLong(TOKEN_RECEIVED_AT_KEY); 
    }

    public static void setLiveOn(boolean on) 
    {
    	QikPreferences.setBoolean(RECORD_LIVE_KEY, on);
    }

    public static boolean getLiveOn() 
    {
    	return QikPreferences.getBoolean(RECORD_LIVE_KEY);
    }
    
    /**
     * Reads the file directly and defaults to true, so the warning shows until
     * disableShowLiveWarning is called.
     */
    public static boolean shouldShowLiveWarning() {
    	return getPreferences().getBoolean(SHOULD_SHOW_LIVE_WARNING, true);
    }
    
    public static void enableShowLiveWarning() {
    	setBoolean(SHOULD_SHOW_LIVE_WARNING, true);
    }
    
    public static void disableShowLiveWarning() {
    	setBoolean(SHOULD_SHOW_LIVE_WARNING, false);
    }

    public static String getMSISDN() {
    	return getString(MSISDN_KEY);
    }
    
    public static void setMSISDN(String MSISDN) {
    	setString(MSISDN_KEY, MSISDN);
    }
    
    public static String getLastCallTimestamp() {
    	return getString(LAST_CALL_TIMESTAMP);
    }
    
    public static void setLastCallTimestamp(String timestamp) {
    	setString(LAST_CALL_TIMESTAMP, timestamp);
    }

    public static void setShowingRecentTabByDefault(boolean enable) {
    	setBoolean(SHOW_RECENT_TAB_BY_DEFAULT, enable);
    }

    /**
     * Direct reads like this one skip the verbose logging done by the typed helpers.
     */
    public static boolean isShowingRecentTabByDefault() {
    	return getPreferences().getBoolean(SHOW_RECENT_TAB_BY_DEFAULT, false);
    }
    
    /**
     * Sets up flag of recent called presence.
     * @param presence flag whether we have recent calls or not
     */
    public static void setRecentCallsPresence(boolean presence) {
    	setBoolean(HAS_RECENT_CALLS, presence);
    }
    
    public static boolean hasRecentCallsPresence() {
    	return getPreferences().getBoolean(HAS_RECENT_CALLS, false);
    }
    
    public static boolean isPublic() {
    	return getPreferences().getBoolean(RECORD_PRIVACY_KEY, false);
    }
    
    public static void setPublic(boolean isPublic) {
    	setBoolean(RECORD_PRIVACY_KEY, isPublic);
    }
	
	/**
	 * Clears only the main file, user name included. The per-user files keep their contact-sync
	 * value, and afterwards getUserSpecificPreferences returns null until a user name is stored
	 * again.
	 */
	public static void deleteAll() 
    {
		SharedPreferences.Editor editor = getPreferences().edit();
    	editor.clear();
    	QikUtil.commit(editor);
    }

	/**
	 * Defaults to "city" when no precision has been stored.
	 */
	public static String getPrecision() {
		return getPreferences().getString(LOCATION_PRECISION_KEY, "city");
	}
	
	public static void setPrecision(String precision) {
		QikPreferences.setString(LOCATION_PRECISION_KEY, precision);
	}

	/**
	 * Returns an empty string, not null, when no last user is stored.
	 */
	public static String getLastUser() {
		return getPreferences().getString(LAST_USER_KEY, "");
	}
		
	/**
	 * For limited users any stored ringtone is ignored. For them, and whenever nothing is stored,
	 * the system default ringtone URI is returned.
	 */
	public static Uri getRingtoneUri() 
    {
    	if(!QikUtil.isLimited()) {
	    	String ringtone = getString(CHAT_RINGTONE_KEY, null);
	    	if (ringtone != null) {
	    		return Uri.parse(ringtone);
	    	}
    	}
	    return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
	}
	
	public static void setRingtone(String ringtoneUri) {
		// always use system default ringtone for limited users
		if(!QikUtil.isLimited()) {
			QikPreferences.setString(CHAT_RINGTONE_KEY, ringtoneUri);
		}
	}

	public static void setLastUser(String username) {
		QikPreferences.setString(LAST_USER_KEY, username);
	}

	/**
	 * An empty string means no update version has been recorded.
	 */
	public static String getUpdateVersion() {
		return getString(UPDATE_VERSION, "");
	}

	public static void setUpdateVersion(String version) {
		setString(UPDATE_VERSION, version);
	}
	
	public static String getVersionBlocked() {
		return getString(VERSION_BLOCKED, "");
	}

	public static void setVersionBlocked(String version) {
		setString(VERSION_BLOCKED, version);
	}

	public static void setLastTimelineFetch(long fetchTime) {
		QikPreferences.setLong(LAST_TIMELINE_FETCH_KEY, fetchTime);
	}

	public static long getLastTimelineFetch() {
		return QikPreferences.getLong(LAST_TIMELINE_FETCH_KEY);
	}
    /**
     * Defaults to true, so the warning shows until it is disabled.
     */
    public static boolean shouldShowNativeVideosWarning() {
    	return getPreferences().getBoolean(SHOULD_SHOW_NATIVE_VIDEOS_WARNING, true);
    }

    public static void disableNativeVideosWarning() {
    	setBoolean(SHOULD_SHOW_NATIVE_VIDEOS_WARNING, false);
    }
    
    public static void enableNativeVideosWarning() {
    	setBoolean(SHOULD_SHOW_NATIVE_VIDEOS_WARNING, true);
    }
    

    public static void setUseNewQikIni(boolean useNew) {
    	QikPreferences.setBoolean(USE_NEW_QIK_INI_PATH_KEY, useNew);
    }
    
    public static boolean isUseNewQikIni() {    	
    	return QikPreferences.getBoolean(USE_NEW_QIK_INI_PATH_KEY);
    }
    
    /**
     * The YouTube and Facebook edit flags default to true, while the Twitter flag in
     * getNeedToEditTwitterText defaults to false.
     */
    public static boolean getNeedToEditYoutubeText()
    {
    	return getBoolean(NEED_TO_EDIT_YOUTUBE_TEXT, true);
    }
    
    public static void setNeedToEditYoutubeText(boolean value)
    {
    	setBoolean(NEED_TO_EDIT_YOUTUBE_TEXT, value);
    }
    
    public static String getYoutubeText()
    {
    	return getString(YOUTUBE_TEXT);
    }
    
    public static void setYoutubeText(String text)
    {
    	setString(YOUTUBE_TEXT, text);
    }
    

    public static boolean getNeedToEditFacebookText()
    {
    	return getBoolean(NEED_TO_EDIT_FACEBOOK_TEXT, true);
    }
    
    public static void setNeedToEditFacebookText(boolean value)
    {
    	setBoolean(NEED_TO_EDIT_FACEBOOK_TEXT, value);
    }
    
    public static String getFacebookText()
    {
    	return getString(FACEBOOK_TEXT);
    }
    
    public static void setFacebookText(String text)
    {
    	setString(FACEBOOK_TEXT, text);
    }
    
    public static String getPremium() {
    	return getString(PREMIUM, null);
    }

    public static void setPremium(String premium) {
    	setString(PREMIUM, premium);
    }
    
    public static String getPreferredQuality() {
    	return getString(PREFERRED_QUALITY, "");
    }

    public static void setPreferredQuality(String quality) {
    	setString(PREFERRED_QUALITY, quality);
    }    

    /**
     * The screen ID is used directly as a key in the shared file, and the method returns null when
     * nothing is stored for it.
     */
    public static String getOptMessage(String screenID) {
    	return getString(screenID, null);
    }
    
    /**
     * Defaults to true until setFirstConnected(false) is stored.
     */
    public static boolean getFirstConnected() {
    	return getBoolean(FIRST_CONNECTED, true);
    }
    
    public static void setFirstConnected(boolean value) {
    	setBoolean(FIRST_CONNECTED, value);
    }

    public static void setLimitWarningWasShown(boolean shown) {
    	setBoolean(LIMIT_WARNING_WAS_SHOWN, shown);
    }

    public static boolean getLimitWarningWasShown() {
    	return getBoolean(LIMIT_WARNING_WAS_SHOWN, false);
    }

    public static void setUpdateShortcuts(boolean update) {
    	setBoolean(UPDATE_SHORTCUTS, update);
    }

    public static boolean getUpdateShortcuts() {
    	return getBoolean(UPDATE_SHORTCUTS, false);
    }
 
    public static String getFullName() {
        return getString(FULL_NAME, "");
    }
    
    public static void setFullName(String name) {
        setString(FULL_NAME, name);
    }
    
    /**
     * For storing integration setting data
     */
    public static void setSocialNetworkIntegration(Map<String, String> integration) {
    	// Goes through every network listed in SharingEndpoint.SOCIAL_NETWORKS, not through the
    	// map's keys, so extra map entries are ignored. A missing entry (parseInt(null)), a
    	// non-numeric value or a null map throws a RuntimeException, which stores -1. For example,
    	// a map with only {"x":"1"} stores 1 for x and -1 for every other listed network.
    	for (String key : SharingEndpoint.SOCIAL_NETWORKS) {
    		int value = -1;
    		try {
    			value = Integer.parseInt(integration.get(key));
    		} catch (RuntimeException ignore) {
    			// left value = -1 (not integrated)
    		}
    		// Each network is committed separately under its own name as the key.
    		setInt(key, value);
    	}
    }
    
    public static void setNetworkAvailability(String key, int value) {
    	setInt(key, value);
    }

    /**
     * A never-written network reads as 0, which is distinct from the -1 that
     * setSocialNetworkIntegration stores for a value it couldn't parse.
     */
    public static int getNetworkAvailability(String key) {
    	return getInt(key, 0);
    }
    
    public static String getProfileUrl() {
        return getString(PROFILE_URL, null);
    }

    public static void setProfileUrl(String url) {
        setString(PROFILE_URL, url);
    }
    
    public static String getPrefix() {
        return getString(PREFIX, null);
    }

    public static void setPrefix(String prefix) {
        setString(PREFIX, prefix);
    }

    public static String getPhone() {
        return getString(PHONE, null);
    }

    public static void setPhone(String phone) {
        setString(PHONE, phone);
    }

	public static String getPhoneVerificationUrl() {
		return getString(USER_PHONE_VERIFICATION_URL_KEY);
	}
	
	public static void setPhoneVerificationUrl(String url) {
		setString(USER_PHONE_VERIFICATION_URL_KEY, url);
	}

	public static void setEmail(String email) {
		QikPreferences.setString(EMAIL_KEY, email);
	}

	public static String getEmail() {
		return QikPreferences.getString(EMAIL_KEY);
	}
	
	/**
	 * Removes the key rather than storing null, so getEmail returns null afterwards.
	 */
	public static void removeEmail() {
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.remove(EMAIL_KEY);
		QikUtil.commit(editor);
	}
	
	public static boolean getShouldShowNomediaWarning() {
		return getBoolean(SHOULD_SHOW_NOMEDIA_WARNING, true);
	}
	
	/**
	 * -1 means no hash has been stored yet.
	 */
	public static int getContactsHash() {
		return QikPreferences.getInt(CONTACTS_HASH, -1);
	}
	
	public static void setContactsHash(int contactsHash) {
		QikPreferences.setInt(CONTACTS_HASH, contactsHash);
	}
	
	public static void setShouldShowNomediaWarning(boolean value) {
		setBoolean(SHOULD_SHOW_NOMEDIA_WARNING, value);
	}
	
	public static int getVerificationRunCount() {
		return QikPreferences.getInt(VERIFICATION_RUN_COUNT);
	}
	
	public static void setVerificationRunCount(int runCount) {
		QikPreferences.setInt(VERIFICATION_RUN_COUNT, runCount);
	}
	
	/**
	 * Defaults to true, so a user with no stored flag counts as verified.
	 */
	public static boolean isNumberVerified() {
		return getBoolean(IS_PHONE_VERIFIED, true);
	}
	
	public static void setNumberVerified(boolean numberVerified) {
		setBoolean(IS_PHONE_VERIFIED, numberVerified);
	}

    /***
     * Gets the last "standard" twitter text.
     */
    public static String getTwitterText() {
        return getString(TWITTER_TEXT, null);
    }
    
    public static boolean getNeedToEditTwitterText() {
        return getBoolean(NEED_TO_EDIT_TWITTER_TEXT, false);
    }

    public static void setPhoneApproved(int value) {
    	setInt(PHONE_APPROVED, value);
    }

    public static int getPhoneApproved() {
    	return getInt(PHONE_APPROVED);
    }    
    
    
    /**
     * Writes to the per-user file. This needs a non-empty stored user name, because
     * getUserSpecificPreferences returns null without one.
     */
    public static void setEnableContactsSync(boolean enableContactsSync) {
		QikUtil.commit(getUserSpecificPreferences().edit().putBoolean(ENABLE_CONTACTS_SYNC, enableContactsSync));
    }

    /**
     * Answer <code>true</code> if Qik should synchronize contacts with the server for the current user.
     * @return <code>true</code> if Qik should synchronize contacts with the server for the current user.
     */
    public static boolean isContactSyncEnabled() {
	    // Returns true both when no user is stored and when the user's file has no entry yet.
	    SharedPreferences preferences = getUserSpecificPreferences();
	    return (preferences != null)
	    ? preferences.getBoolean(ENABLE_CONTACTS_SYNC, true)
	    : true;
    }

    public static void setLatestActivityClassName(Class<? extends Activity> activityClass) {
		// Only the simple class name is kept, with no package, so the stored value is just the
		// bare class name.
		setString(LATEST_ACTIVITY_CLASSNAME, activityClass.getSimpleName());
    }

    public static String getLatestActivityClassName() {
		return getString(LATEST_ACTIVITY_CLASSNAME, null);
    }

	public static void setSocialNetworksDirty(boolean isDirty) {
		setBoolean(DIRTY_SOCIAL_NETWORKS, isDirty);
	}

	/**
	 * Defaults to true, so the networks count as dirty until setSocialNetworksDirty(false) is
	 * stored.
	 */
	public static boolean areSocialNetworksDirty() {
		return getPreferences().getBoolean(DIRTY_SOCIAL_NETWORKS, true);
	}
	
	/**
	 * Reads 0 when no resolve time has been stored.
	 */
	public static long getHostsResolveTime() {
		return getLong(HOSTS_RESOLVE_TIME);
	}
	
	public static void setHostsResolveTime(long resolveTime) {
		setLong(HOSTS_RESOLVE_TIME, resolveTime);
	}

}
