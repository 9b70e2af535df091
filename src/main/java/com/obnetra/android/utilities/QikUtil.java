/*
 * Gathers static helpers that hold no state of their own. Each call reads afresh from Build,
 * system services, the default shared preferences, QikPreferences or PremiumStatusStorage. Device
 * checks combine a lower-case manufacturer prefix with DEVICE, PRODUCT, BOARD or MODEL matches.
 * Capability checks read the stored Capabilities and, when none are stored, give the least
 * privileged answer. Flavour flags are constants, so the carrier and lite checks always give
 * false.
 */
package com.obnetra.android.utilities;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.obnetra.android.QikApp;
import com.obnetra.android.R;
import com.obnetra.android.ViewVideo;
import com.obnetra.android.contacts.AuthUtil;
import com.obnetra.android.database.DB;
import com.obnetra.android.database.dao.CacheService;
import com.obnetra.android.m2m.activity.M2MContacts;
import com.obnetra.android.network.NetworkService;
import com.obnetra.android.premium.Capabilities;
import com.obnetra.android.premium.PremiumStatusStorage;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.Locale;

/**
 * Static helpers shared by the whole app: build flavour, device checks, session, network,
 * storage, premium capabilities and small UI tasks.
 */
public final class QikUtil {

	/**
	 * Tag for the QLog warnings below.
	 */
	private static final String TAG = "QikUtil";

	/**
	 * Build flavour of this tree: the plain video-chat (M2M) release build, or the developer build
	 * when the system property com.obnetra.android.dev is "true". isDev() is read by QLog's static
	 * initialiser, so it is read once, at class load, and stays fixed for the process.
	 */
	private static final boolean DEV = Boolean.getBoolean("com.obnetra.android.dev");
	/**
	 * Fixed at true, so both isM2MApplication overloads return true whatever context is passed.
	 */
	private static final boolean M2M_APPLICATION = true;

	/** Account type of the app's Android account; equals R.string.account_type and xml/authenticator. */
	private static final String ACCOUNT_TYPE = "com.obnetra.android.account";

	/** Keys in the default shared preferences. */
	private static final String AUTO_ANSWER_KEY = "auto_answer";
	private static final String ADVANCED_PRIVACY_KEY = "advanced_privacy";

	/**
	 * Both getQikIniFile and deleteQikIniFile build their path from this name.
	 */
	private static final String QIK_INI_FILE = "qik.ini";

	private QikUtil() {
	}

	// ---------------------------------------------------------------- device and model checks

	private static boolean manufacturerIs(String name) {
		// The manufacturer is lower-cased before the prefix test, so name must be given in lower
		// case; a null MANUFACTURER matches nothing.
		return Build.MANUFACTURER != null && Build.MANUFACTURER.toLowerCase().startsWith(name);
	}

	/** Matches a device code name against the DEVICE, PRODUCT or BOARD build values. */
	private static boolean deviceIs(String codeName) {
		// equalsIgnoreCase returns false for a null build value, so missing values just fail to
		// match. codeName itself must not be null.
		return codeName.equalsIgnoreCase(Build.DEVICE) || codeName.equalsIgnoreCase(Build.PRODUCT)
				|| codeName.equalsIgnoreCase(Build.BOARD);
	}

	private static boolean modelContains(String part) {
		// The model is lower-cased, so part must be lower case; a null MODEL matches nothing.
		return Build.MODEL != null && Build.MODEL.toLowerCase().contains(part);
	}

	public static boolean isHtcDruid() {
		return manufacturerIs("htc") && deviceIs("druid");
	}

	public static boolean isSamsung() {
		return manufacturerIs("samsung");
	}

	public static boolean isSamsungDevice() {
		return isSamsung();
	}

	public static boolean isSamsungHercules() {
		return isSamsung() && deviceIs("hercules");
	}

	public static boolean isSamsungGalaxyTab() {
		// Unlike the other model checks, this one is case-sensitive and tests a prefix of the raw
		// MODEL.
		return isSamsung() && Build.MODEL != null && Build.MODEL.startsWith("GT-P1000");
	}

	public static boolean isSamsungDempsey() {
		return isSamsung() && deviceIs("dempsey");
	}

	public static boolean isLGStar() {
		return manufacturerIs("lge") && deviceIs("star");
	}

	public static boolean isLGOptimusLTE() {
		return manufacturerIs("lge") && modelContains("optimus lte");
	}

	public static boolean isOlympus() {
		return manufacturerIs("motorola") && deviceIs("olympus");
	}

	public static boolean isDellTab() {
		return manufacturerIs("dell") && modelContains("streak");
	}

	/** Motorola models named two letters, an 8 and two digits, e.g. XT860 or MB860. */
	public static boolean isMotorolaXX8XX() {
		// The pattern must cover the whole model, and the trailing .* allows any suffix. "AB860"
		// matches, while "ABC860" fails because the third character must be the 8.
		return manufacturerIs("motorola") && Build.MODEL != null && Build.MODEL.matches("[A-Za-z]{2}8\\d\\d.*");
	}

	public static boolean isMyTouch() {
		return modelContains("mytouch");
	}

	/** True on a device whose natural (rotation 0) orientation is landscape. */
	public static boolean isHorizontalTab() {
		final Display display = ((WindowManager) QikApp.context().getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		final DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		final int rotation = display.getRotation();
		final boolean natural = rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180;
		// A landscape-shaped display at rotation 0 or 180, or a portrait-shaped one at 90 or 270,
		// means the natural orientation is landscape. A 1280x800 display at ROTATION_0 gives true;
		// the same display at ROTATION_90 gives false, because the device has been turned.
		return (metrics.widthPixels > metrics.heightPixels) == natural;
	}

	/**
	 * On a horizontal tablet the orientation is turned one quarter back, from the tablet's
	 * landscape frame (0) to the phone frame the engine expects (3).
	 */
	public static int getOrientationFixHorizontalTab(int orientation) {
		// (orientation + 3) % 4 steps back one quarter with wrap-around: 1 gives 0 and 3 gives 2.
		// On other devices the value is returned unchanged.
		return isHorizontalTab() ? (orientation + 3) % 4 : orientation;
	}

	public static boolean isFrontCameraSupported() {
		if (support23()) {
			// From API 9 the cameras are enumerated, and the first front-facing one gives true.
			// getCameraInfo fills the reused info object in place. With no cameras the loop is
			// skipped and the answer is false.
			final Camera.CameraInfo info = new Camera.CameraInfo();
			for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
				Camera.getCameraInfo(i, info);
				if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					return true;
				}
			}
			return false;
		}
		// Before 2.3 only the Motorola front camera API is available.
		return isOlympus();
	}

	public static boolean is3DCameraSupported() {
		return isHtcDruid();
	}

	// ---------------------------------------------------------------- version and flavour

	public static boolean isSprintVersion() {
		// Constant flavour checks: each of these five returns false in this build.
		return false;
	}

	public static boolean isTMobileVersion() {
		return false;
	}

	public static boolean isNttDocomoVersion() {
		return false;
	}

	public static boolean isSamsungVersion() {
		return false;
	}

	public static boolean isLiteVersion() {
		return false;
	}

	public static boolean isM2MApplication() {
		return M2M_APPLICATION;
	}

	public static boolean isM2MApplication(Context context) {
		return M2M_APPLICATION;
	}

	/** The versionName of the installed package, or null if it cannot be read. */
	public static String getClientVersion() {
		try {
			final Context context = QikApp.context();
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			QLog.w(TAG, "getClientVersion() has thrown an exception", e);
			return null;
		}
	}

	public static String getQikVersion() {
		return getClientVersion();
	}

	public static String getVersionString() {
		return getClientVersion();
	}

	public static String getAndroidOsVersion() {
		return Build.VERSION.RELEASE;
	}

	public static String getLocale() {
		// Language and country joined by an underscore, such as en_US, or just the language when
		// no country is set.
		return Locale.getDefault().toString();
	}

	// ---------------------------------------------------------------- build flags and SDK level

	public static boolean isDev() {
		return DEV;
	}

	public static int getSDKVersion() {
		return Build.VERSION.SDK_INT;
	}

	/**
	 * SDK level gates: support22 means API 8 or later, support23 API 9, and support40 API 14.
	 */
	public static boolean support22() {
		return getSDKVersion() >= Build.VERSION_CODES.FROYO;
	}

	public static boolean support23() {
		return getSDKVersion() >= Build.VERSION_CODES.GINGERBREAD;
	}

	public static boolean support40() {
		return getSDKVersion() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

	/**
	 * On ICS and later runs r on a separate thread and waits for it; a RuntimeException it throws
	 * is thrown again here. Earlier versions run r inline.
	 */
	public static void outsourceIfICS(final Runnable r) {
		if (!support40()) {
			r.run();
			return;
		}
		// A one-element array, because the anonymous Runnable can only write through a final
		// reference. The worker stores the exception there and the caller throws it again after
		// join. An Error is not caught and stays on the worker thread.
		final RuntimeException[] failure = new RuntimeException[1];
		final Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					r.run();
				} catch (RuntimeException e) {
					failure[0] = e;
				}
			}
		}, "outsourceIfICS");
		thread.start();
		try {
			thread.join();
		} catch (InterruptedException e) {
			// If the waiting thread is interrupted, its flag is restored and the method goes on
			// without waiting for r. failure may then still be unset even if r later throws.
			Thread.currentThread().interrupt();
		}
		if (failure[0] != null) {
			throw failure[0];
		}
	}

	// ---------------------------------------------------------------- account and session

	public static boolean isSignedIn() {
		// Signed-in state depends only on a non-blank stored device id; the token is not checked.
		return !StringUtils.isBlank(QikPreferences.getDeviceId());
	}

	public static String getDeviceId() {
		return QikPreferences.getDeviceId();
	}

	public static void dropDeviceId() {
		QikPreferences.setDeviceId(null);
	}

	public static String getUsername() {
		return QikPreferences.getUsername();
	}

	public static AuthToken getToken() {
		// Builds a new AuthToken on each call from three separately stored values: the token, its
		// TTL and the time it was received.
		return new AuthToken(QikPreferences.getToken(), QikPreferences.getTokenTTL(),
				QikPreferences.getTokenReceivedAt());
	}

	/**
	 * Drops the previous user's local data (streams, cached capabilities, thumbnails, contacts
	 * hash); the username and password are kept for the caller to overwrite.
	 */
	public static void dropUserData() {
		DB.getInstance().clear();
		PremiumStatusStorage.clear();
		CacheService.dropCache();
		// Sets the contacts hash to -1 through cleanContactsHash.
		cleanContactsHash();
	}

	public static void dropAccount() {
		// Removes only the app's Android accounts; preferences and local data are untouched.
		AuthUtil.getAccountManager().removeQikAccounts();
	}

	public static String getAccountType() {
		return ACCOUNT_TYPE;
	}

	public static String getPhoneNumber() {
		return PhoneInfo.getMSISDN();
	}

	public static void setAutoAnswerOn() {
		// Written with commit, so the value is stored when this returns. isAutoAnswerOn reads
		// false until it has run.
		commit(getSharedPreferences().edit().putBoolean(AUTO_ANSWER_KEY, true));
	}

	public static boolean isAutoAnswerOn() {
		return getSharedPreferences().getBoolean(AUTO_ANSWER_KEY, false);
	}

	/**
	 * Sends the user's unverified phone number to the server: the network service keeps it until
	 * it is connected and then sends the verification request.
	 */
	public static class UnverifiedPhoneNumberAdder extends QikAsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackgroundInternal(String... numbers) {
			final Context context = QikApp.context();
			for (String number : numbers) {
				// One startService call per number passed in, each carrying the number in the
				// phone extra. An empty argument list starts nothing.
				context.startService(new Intent(context, NetworkService.class).putExtra("phone", number));
			}
			return null;
		}
	}

	// ---------------------------------------------------------------- preferences

	public static void commit(SharedPreferences.Editor editor) {
		// commit writes synchronously on the calling thread, unlike apply.
		editor.commit();
	}

	public static SharedPreferences getSharedPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(QikApp.context());
	}

	public static String getStringPreference(String key) {
		// Null when the key is absent.
		return getSharedPreferences().getString(key, null);
	}

	public static String getString(int resId) {
		return QikApp.context().getString(resId);
	}

	/**
	 * Clears the user's preferences and cached capabilities; the static (stage) preferences stay.
	 * The username is kept as the last user, which the login form offers next time.
	 */
	public static void cleanAllPreferences() {
		// The username is read before deleteAll, which would otherwise erase it. A null username
		// leaves no last user set.
		final String username = QikPreferences.getUsername();
		QikPreferences.deleteAll();
		PremiumStatusStorage.clear();
		if (username != null) {
			QikPreferences.setLastUser(username);
		}
	}

	public static int getContactsHash() {
		return QikPreferences.getContactsHash();
	}

	public static void setContactsHash(int contactsHash) {
		QikPreferences.setContactsHash(contactsHash);
	}

	public static void cleanContactsHash() {
		// Clearing stores -1 instead of removing the key.
		QikPreferences.setContactsHash(-1);
	}

	/** Calls from people outside the contacts are refused while advanced privacy is on. */
	public static boolean isAnonymousCallAllowed() {
		// The privacy key defaults to false, so anonymous calls are allowed until advanced privacy
		// is turned on.
		return !getSharedPreferences().getBoolean(ADVANCED_PRIVACY_KEY, false);
	}

	// ---------------------------------------------------------------- network

	private static NetworkInfo getActiveNetworkInfo(Context context) {
		return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
	}

	private static TelephonyManager getTelephonyManager(Context context) {
		return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	public static boolean isNetworkAvailable() {
		final NetworkInfo info = getActiveNetworkInfo(QikApp.context());
		// getActiveNetworkInfo gives null when there is no active network, and that counts as
		// unavailable.
		return info != null && info.isConnected();
	}

	/** True when the active connection is Wi-Fi. */
	public static boolean isOnLowLatencyNetwork(Context context) {
		final NetworkInfo info = getActiveNetworkInfo(context);
		// Only a connected Wi-Fi network counts; any other connection type gives false.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public static boolean isInCellularCall() {
		// Both ringing and off-hook count as being in a call.
		return getTelephonyManager(QikApp.context()).getCallState() != TelephonyManager.CALL_STATE_IDLE;
	}

	/** Whether the operator, the SIM and the build allow video calls over the cellular network. */
	public static boolean isAllowed3G() {
		final TelephonyManager tm = getTelephonyManager(QikApp.context());
		return QikEnabler.isOperatorAllowVideoCallsThroughCellularNetwork(tm.getNetworkOperator(), tm.getSimOperator());
	}

	/**
	 * Any connection other than a mobile one is good enough. A mobile one is good only where
	 * cellular video calls are allowed and the network is faster than 2G.
	 */
	public static boolean isNetworkGoodForVideoChat() {
		final NetworkInfo info = getActiveNetworkInfo(QikApp.context());
		if (info == null || !info.isConnected()) {
			return false;
		}
		// Any non-mobile connection passes without further checks.
		if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
			return true;
		}
		if (!isAllowed3G()) {
			return false;
		}
		// The listed subtypes are the 2G-class ones; any other subtype counts as fast enough. For
		// example, EDGE gives false and UMTS gives true.
		switch (info.getSubtype()) {
			case TelephonyManager.NETWORK_TYPE_GPRS:
			case TelephonyManager.NETWORK_TYPE_EDGE:
			case TelephonyManager.NETWORK_TYPE_CDMA:
			case TelephonyManager.NETWORK_TYPE_1xRTT:
			case TelephonyManager.NETWORK_TYPE_IDEN:
				return false;
			default:
				return true;
		}
	}

	// ---------------------------------------------------------------- storage and files

	public static boolean isStorageMounted() {
		return MemoryUtils.externalMemoryAvailable();
	}

	/** Posted to the main thread, because DB and Timeline call it from worker threads. */
	public static void showNoInternalMemoryMessage() {
		final QikApp app = QikApp.context();
		app.getHandler().post(new Runnable() {
			public void run() {
				// Uses the application as context, so no activity is needed.
				Toast.makeText(app, R.string.dialog_no_free_space, Toast.LENGTH_LONG).show();
			}
		});
	}

	/** The recordings folder on external storage, created if missing. */
	public static String getVideoDir() {
		// The Qik folder sits at the root of external storage. Its path is returned whether or not
		// it could be created.
		final File dir = new File(Environment.getExternalStorageDirectory(), "Qik");
		if (!dir.exists() && !dir.mkdirs()) {
			QLog.w(TAG, "can't create " + dir.getAbsolutePath());
		}
		return dir.getAbsolutePath();
	}

	public static boolean deleteDirectory(File dir) {
		// Works depth first, so each folder is already empty when its own delete runs. Failures on
		// children are not reported; only the result for dir itself is returned. listFiles gives
		// null for a plain file, so a file passed in is simply deleted.
		final File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				if (child.isDirectory()) {
					deleteDirectory(child);
				} else {
					child.delete();
				}
			}
		}
		return dir.delete();
	}

	/** The native engine's configuration file, in the app's files folder. */
	public static File getQikIniFile() {
		return new File(QikApp.context().getFilesDir(), QIK_INI_FILE);
	}

	public static void deleteQikIniFile() {
		FileUtils.deleteFile(getQikIniFile());
	}

	// ---------------------------------------------------------------- UI helpers

	public static void showIndeterminiteProgressBar(Activity activity) {
		// The indicator only appears if the activity requested the indeterminate progress window
		// feature before setting its content.
		activity.setProgressBarIndeterminateVisibility(true);
	}

	public static void hideIndeterminiteProgressBar(Activity activity) {
		activity.setProgressBarIndeterminateVisibility(false);
	}

	/** After delayMs hides the view for one frame and shows it again, so it is redrawn. */
	public static void flash(final View view, int delayMs) {
		view.postDelayed(new Runnable() {
			public void run() {
				// Only a view that is visible when the delay ends is flashed. The captured
				// visibility is what the second post restores.
				final int visibility = view.getVisibility();
				if (visibility == View.VISIBLE) {
					view.setVisibility(View.INVISIBLE);
					view.post(new Runnable() {
						public void run() {
							view.setVisibility(visibility);
						}
					});
				}
			}
		}, delayMs);
	}

	/** Returns a copy of the bitmap with a frame drawn along its edges. */
	public static Bitmap drawRect(Bitmap bitmap) {
		final Bitmap framed = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		if (framed == null) {
			// copy gives null when the bitmap cannot be copied, and the original is then returned
			// without a frame.
			return bitmap;
		}
		final Paint paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.WHITE);
		paint.setStrokeWidth(2);
		// A 2-pixel stroke centred on a rectangle inset by 1 covers the two outermost pixel rows
		// and columns. A 100x60 bitmap, for example, gets a rectangle from (1,1) to (99,59).
		new Canvas(framed).drawRect(1, 1, framed.getWidth() - 1, framed.getHeight() - 1, paint);
		return framed;
	}

	public static boolean isMenuDisabled() {
		return false;
	}

	// ---------------------------------------------------------------- validation

	public static boolean isValidEmail(String s) {
		// isEmpty is checked first, so LoginUtil only ever sees a non-empty string.
		return !isEmpty(s) && LoginUtil.isEmailValid(s);
	}

	public static boolean isValidUserName(String s) {
		if (isEmpty(s)) {
			return false;
		}
		for (int i = 0; i < s.length(); i++) {
			// Each character is checked alone, as a one-character CharSequence, and any rejected
			// character fails the whole name.
			if (!LoginUtil.isUsernameSymbolValid(s.subSequence(i, i + 1))) {
				return false;
			}
		}
		return true;
	}

	/** Digits with an optional leading '+'. */
	public static boolean isValidPhoneNumber(String s) {
		// matches requires the whole string to fit: "+123" passes, while a lone "+", spaces or
		// dashes fail.
		return s != null && s.matches("\\+?\\d+");
	}

	public static boolean isEmpty(String s) {
		// Null counts as empty; whitespace does not.
		return s == null || s.length() == 0;
	}

	public static boolean isEmpty(Collection<?> c) {
		return c == null || c.isEmpty();
	}

	// ---------------------------------------------------------------- media and notifications

	public static Bitmap createVideoThumbnail(String path) {
		return new MediaMetadataRetrieverWrapper().createThumbnail(path);
	}

	public static void playVideoFile(Activity activity, String path) {
		activity.startActivity(new Intent(activity, ViewVideo.class).putExtra("videofilename", path));
	}

	/**
	 * Local file paths and stream URLs travel in the same videofilename extra.
	 */
	public static void playVideoStream(Activity activity, String url) {
		activity.startActivity(new Intent(activity, ViewVideo.class).putExtra("videofilename", url));
	}

	/**
	 * Posts the missed-call notification, which opens the call log, and makes the recent calls tab
	 * the default one.
	 */
	@SuppressWarnings("deprecation")
	public static void raiseMissedCallNotification(Context context, String displayName) {
		final Intent intent = new Intent(context, M2MContacts.class);
		intent.setAction(M2MContacts.CALLOG_ACTION);
		// Request code 0 and no flags, so a later call with the same intent reuses the same
		// PendingIntent.
		final PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);

		final String title = context.getString(R.string.missed_call_header);
		final Notification notification = new Notification(R.drawable.missed_call, title, System.currentTimeMillis());
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		// FLAG_AUTO_CANCEL removes the notification when tapped. Posting under the fixed
		// QIK_MISSED_CALL id replaces an earlier missed-call notification rather than adding
		// another.
		notification.setLatestEventInfo(context, title, displayName, contentIntent);

		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
				.notify(NotificationConstants.QIK_MISSED_CALL, notification);
		QikPreferences.setShowingRecentTabByDefault(true);
	}

	public static String getTwitterOptMessage() {
		return QikPreferences.getTwitterText();
	}

	public static boolean needToEditTwitterText() {
		return QikPreferences.getNeedToEditTwitterText();
	}

	// ---------------------------------------------------------------- licence and premium

	/** Capabilities last stored from the server, or null while none are known. */
	private static Capabilities capabilities() {
		// Loaded again on every check.
		return PremiumStatusStorage.load();
	}

	public static boolean isLimited() {
		final Capabilities c = capabilities();
		// Missing capabilities count as limited, and the allow checks below treat null as not
		// allowed. So until capabilities are stored, every premium feature is off.
		return c == null || c.isLimited();
	}

	public static boolean canUpload() {
		final Capabilities c = capabilities();
		return c != null && c.isUploadingAllowed();
	}

	public static boolean isComposingVideoMailAllowed() {
		final Capabilities c = capabilities();
		return c != null && c.isVideoMailSupported();
	}

	public static boolean isCameraRollUsageAllowed() {
		final Capabilities c = capabilities();
		return c != null && c.isCameraRollEnabled();
	}

	public static boolean isHDRecordingAllowed() {
		final Capabilities c = capabilities();
		return c != null && c.isHDRecordingAllowed();
	}

	/** 3D recording is for premium users on a device with the 3D camera. */
	public static boolean is3DRecordingAllowed() {
		// Both conditions must hold: capabilities that are not limited, on a device without the 3D
		// camera, still give false.
		return !isLimited() && is3DCameraSupported();
	}

	public static boolean isAlwaysPremium() {
		return false;
	}

	public static boolean isFreePremium() {
		return false;
	}

	/**
	 * The key shared with the server for the carrier "make me premium" request. No key is part of
	 * this build, so the request carries none and the server refuses it.
	 */
	public static String getMakeMePremiumSecretKey() {
		return "";
	}

	public static String getRandomSalt() {
		// 32 characters from StringUtils.getRandomString.
		return StringUtils.getRandomString(32);
	}

	/** Lower-case hex SHA-1 of the UTF-8 bytes of s. */
	public static String getSHA1(String s) throws UnsupportedEncodingException {
		final byte[] digest;
		try {
			// UnsupportedEncodingException from getBytes passes to the caller, while a missing
			// SHA-1 algorithm becomes an unchecked IllegalStateException.
			digest = MessageDigest.getInstance("SHA-1").digest(s.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
		final StringBuilder hex = new StringBuilder(digest.length * 2);
		for (byte b : digest) {
			// Masking with 0xff keeps a negative byte to two hex digits: (byte) -1 gives "ff", not
			// "ffffffff". A SHA-1 digest is 20 bytes, so the result is always 40 characters.
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}

	/**
	 * Start-up needs Wi-Fi unless the operator (and the build) allow it without: see QikEnabler.
	 */
	public static StartupCheckStatus checkStartupAllowed(Activity activity) {
		// Wi-Fi alone is enough. On any other connection, or none, the network operator code
		// decides; a mobile connection on an operator that QikEnabler refuses gives
		// STARTUP_WIFI_REQUIRED.
		if (!isOnLowLatencyNetwork(activity)
				&& !QikEnabler.isOperatorAllowStartupWithoutWifi(getTelephonyManager(activity).getNetworkOperator())) {
			return StartupCheckStatus.STARTUP_WIFI_REQUIRED;
		}
		return StartupCheckStatus.STARTUP_ALLOWED;
	}
}
