/*
 * Gathers device, SIM and network facts for the app and turns a mobile country code (MCC) into a
 * display string of the form "Name (+code)". Every lookup goes through QikApp.context(). Build
 * fields and TelephonyManager values are copied into string maps, with null replaced by "".
 * ConnectivityManager answers the network-type questions. Three static tables work together:
 * locale2mcc and mcc2ccc are filled by static initializers when the class loads, while mcc2country
 * is built from string resources by fillCountriesMap. getCountries and getCountry both fill
 * mcc2country before they read it.
 */
package com.obnetra.android.utilities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.obnetra.android.QikApp;
import com.obnetra.android.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

/**
 * Static-only helper; every method needs QikApp.context() to return a usable Context at call time.
 */
public class PhoneInfo {

	/**
	 * Stays null until fillCountriesMap runs. Its values are resource strings resolved in the
	 * language active at fill time, so a map filled earlier keeps the older language.
	 */
	private static HashMap<Integer, String> mcc2country;
 
	/**
	 * Keys use the Locale.toString() form ("language_COUNTRY" or "language_COUNTRY_VARIANT"),
	 * because getCountry looks them up with exactly that string.
	 */
	private static HashMap<String, Integer> locale2mcc = new HashMap<String, Integer>();

	private static final String TAG = "PhoneInfo";
	
	/**
	 * Private so the class cannot be instantiated; all members are static.
	 */
	private PhoneInfo() {
		
	}
	
	/**
	 * Returns the display scale factor (for example 1.5 or 2.0) as a boxed Float; getPixels
	 * multiplies by it.
	 */
	public static Float getScreenDensity() {
		return QikApp.context().getResources().getDisplayMetrics().density;
	}
	
	/**
	 * Configuration.mcc is 0 when the platform has no MCC, for example without a SIM; getCountry
	 * treats 0 as "unknown".
	 */
	public static int getMcc() {
		return QikApp.context().getResources().getConfiguration().mcc;
	}
	
	/**
	 * Same source as getMcc; 0 when the platform defines no value.
	 */
	public static int getMnc() {
		return QikApp.context().getResources().getConfiguration().mnc;
	}

	/**
	 * Builds a fresh map on each call with exactly eight keys. Any null Build field becomes "", so
	 * callers can read every key without a null check.
	 */
	public static HashMap<String, String> getDeviceParams() {
		HashMap<String, String> deviceParams = new HashMap<String, String>();

		// Every field is read with the same null-to-empty pattern, so adding a key means copying
		// that pattern to keep the no-null rule.
		String model = android.os.Build.MODEL;
		deviceParams.put("model", model != null ? model : "");

		String brand = android.os.Build.BRAND;
		deviceParams.put("brand", brand != null ? brand : "");

		String device = android.os.Build.DEVICE;
		deviceParams.put("device", device != null ? device : "");

		String osVer = android.os.Build.VERSION.RELEASE;
		deviceParams.put("osVer", osVer != null ? osVer : "");

		// Build.VERSION.SDK is the API level as a string, for example "19", not the integer
		// SDK_INT.
		String sdk = android.os.Build.VERSION.SDK;
		deviceParams.put("sdk", sdk != null ? sdk : "");

		String manufacturer = android.os.Build.MANUFACTURER;
		deviceParams.put("manufacturer", (manufacturer != null) ? manufacturer
				: "");

		String board = android.os.Build.BOARD;
		deviceParams.put("board", board != null ? board : "");

		String cpu = android.os.Build.CPU_ABI;
		deviceParams.put("cpu", cpu != null ? cpu : "");

		// HashMap iteration order is not defined, so the log lines can appear in any order. Unlike
		// getPhoneParams, this logs values as well as keys.
		for (Map.Entry<String, String> entry : deviceParams.entrySet()) {
			QLog.d(TAG, "getDeviceParams: " + entry.getKey() + " = "
					+ entry.getValue());
		}

		// The caller receives the only reference; nothing here keeps or caches the map.
		return deviceParams;
	}

	/**
	 * Collects eleven telephony values into a new map, each null replaced by "". These
	 * TelephonyManager calls need phone-state permission, and the cell location needs location
	 * permission. A SecurityException thrown by the platform is not caught here and reaches the
	 * caller.
	 */
	public static HashMap<String, String> getPhoneParams() {

		// getSystemService is called on each invocation rather than cached, so the values reflect
		// the current SIM and network.
		TelephonyManager telephonyManager = (TelephonyManager) QikApp.context()
				.getSystemService(Context.TELEPHONY_SERVICE);

		HashMap<String, String> phoneParams = new HashMap<String, String>();

		// The keys "imsi", "msisdn" and "imei" carry subscriber and device identifiers, so
		// anything that stores or sends this map handles those values.
		String imsi = telephonyManager.getSubscriberId();
		phoneParams.put("imsi", (imsi != null) ? imsi : "");

		// SIM contents:
		String simSN = telephonyManager.getSimSerialNumber();
		phoneParams.put("simSerialNumber", (simSN != null) ? simSN : "");

		String simOpName = telephonyManager.getSimOperatorName();
		phoneParams.put("simOperatorName", (simOpName != null) ? simOpName : "");

		String simOp = telephonyManager.getSimOperator();
		phoneParams.put("simOperator", (simOp != null) ? simOp : "");

		String simISO = telephonyManager.getSimCountryIso();
		phoneParams.put("simCountryIso", (simISO != null) ? simISO : "");

		// Network info ::
		String netOpName = telephonyManager.getNetworkOperatorName();
		phoneParams.put("networkOperatorName", (netOpName != null) ? netOpName
				: "");

		String netOp = telephonyManager.getNetworkOperator();
		phoneParams.put("networkOperator", (netOp != null) ? netOp : "");

		String netISO = telephonyManager.getNetworkCountryIso();
		phoneParams.put("networkCountryIso", (netISO != null) ? netISO : "");

		// values that MAY be available...
		String msisdn = telephonyManager.getLine1Number();
		phoneParams.put("msisdn", (msisdn != null) ? msisdn : "");

		// getDeviceId may return null, for example on devices without telephony; the ternary turns
		// that into "".
		String imei = telephonyManager.getDeviceId();
		phoneParams.put("imei", (imei != null) ? imei : "");

		// Cell location
		CellLocation loc = telephonyManager.getCellLocation();
		// The cell location is stored as its toString() text, so the format depends on the
		// CellLocation subclass (GSM or CDMA) the platform returns.
		phoneParams.put("cellLocation", (loc != null) ? loc.toString()
				: "");

		// Only the keys are logged here, so no subscriber, SIM or device identifier is written.
		for (Map.Entry<String, String> entry : phoneParams.entrySet()) {
			QLog.d(TAG, "getPhoneParams: " + entry.getKey());
		}

		// The map always holds all eleven keys when this returns normally; an empty string means
		// "not available".
		return phoneParams;
	}

	/**
	 * Reads only the line-1 number, without building the full parameter map.
	 */
	public static String getMSISDN() {

		TelephonyManager telephonyManager = (TelephonyManager) QikApp.context()
				.getSystemService(Context.TELEPHONY_SERVICE);
		// The SIM or carrier often does not provide the line-1 number; null becomes "", so callers
		// should treat an empty result as "unknown".
		String msisdn = telephonyManager.getLine1Number();
		return (msisdn != null) ? msisdn : "";
	}

	/**
	 * This method checks whether the active network is a mobile one.
	 * @return
	 * <code>true</code> - if the active network is of the mobile type
	 * <code>false</code> - otherwise
	 */
	public static boolean isOnMoblileNetwork() {
		Context context = QikApp.context();
		final ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when no network is active, and the null check makes
		// that case report false instead of throwing.
		NetworkInfo info = manager.getActiveNetworkInfo();
		// Only TYPE_MOBILE counts; Wi-Fi, Ethernet and other types return false even when
		// connected.
		return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
	}

	/**
	 * This method uses getSubtypeName value of the getActiveNetworkInfo class
	 * @return Easy to read network type
	 */
	public static String getNetworkType() {

		// Fallback chain: subtype name, then type name, then for mobile a name mapped from
		// TelephonyManager.getNetworkType, then the type name again, then raw numbers.
		Context context = QikApp.context();
		// "Unknown" survives only when there is no active network; every other path overwrites it.
		String retValue = "Unknown";
		final ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();

		// With a non-null info the method never returns an empty string, because the last fallback
		// always builds a non-empty "Type:… Subtype:…" text.
		if (info != null) {
			// OK first do this: this is the 'subtype'

			retValue = info.getSubtypeName();
			// For mobile data the subtype name is usually the radio technology, for example "LTE"
			// or "HSPA", so most calls end here.
			if (TextUtils.isEmpty(retValue)) {
				// ok so that didn't work, how about this?

				retValue = info.getTypeName();

				// Reached only when both the subtype name and the type name are empty.
				if (TextUtils.isEmpty(retValue)) {

					int theType = info.getType();
					// The telephony mapping is tried only for mobile connections; other types go
					// straight to the second getTypeName read.
					if (theType == ConnectivityManager.TYPE_MOBILE) {

						// This asks TelephonyManager rather than NetworkInfo, so the value
						// describes the phone's current data network.
						int subType = ((TelephonyManager) context
								.getSystemService(Context.TELEPHONY_SERVICE))
								.getNetworkType();
						// A subtype with no case leaves retValue as the empty result from
						// getTypeName, so the check below skips the early return. For example,
						// NETWORK_TYPE_EDGE sets "EDGE" and returns at once.
						switch (subType) {
						case TelephonyManager.NETWORK_TYPE_1xRTT: {
							retValue = "1xRTT";
							break;
						}
						case TelephonyManager.NETWORK_TYPE_CDMA: {
							retValue = "CDMA";
							break;
						}
						case TelephonyManager.NETWORK_TYPE_EDGE: {
							retValue = "EDGE";
							break;
						}
						case TelephonyManager.NETWORK_TYPE_EVDO_0: {
							retValue = "EVDO-0";
							break;
						}
						case TelephonyManager.NETWORK_TYPE_EVDO_A: {
							retValue = "EVDO-A";
							break;
						}
						case TelephonyManager.NETWORK_TYPE_GPRS: {
							retValue = "GPRS";
							break;
						}
						case TelephonyManager.NETWORK_TYPE_HSDPA: {
							retValue = "HSDPA";
							break;
						}
						case TelephonyManager.NETWORK_TYPE_HSPA: {
							retValue = "HSPA";
							break;
						}
						case TelephonyManager.NETWORK_TYPE_HSUPA: {
							retValue = "HSUPA";
							break;
						}
						case TelephonyManager.NETWORK_TYPE_UMTS: {
							retValue = "UMTS";
							break;
						}
						case TelephonyManager.NETWORK_TYPE_IDEN: {
							retValue = "iDen";
							break;
						}
						}
						// Only use this value if it's not unknown..
						if (!TextUtils.isEmpty(retValue)) {
							return retValue;
						}
					}
					// Reads the type name again after an unmatched or non-mobile type. If it is
					// still empty, the raw numbers are used.
					retValue = info.getTypeName();

					if (TextUtils.isEmpty(retValue)) {

						// The combined text keeps both numeric codes visible; for example, a type
						// of 7 with a subtype of 2 gives "Type:7 Subtype:2".
						retValue = "Type:" + theType + " Subtype:"
								+ info.getSubtype();

					}
				}
			}
		}

		// Returns "Unknown", a subtype or type name, or the numeric text, depending on which step
		// first produced a non-empty value.
		return retValue;
	}

	/**
	 * Converts density-independent pixels to physical pixels without rounding; for example, 10 dp
	 * at density 1.5 gives 15.0.
	 */
	public static float getPixels(int dp) {
		return dp * PhoneInfo.getScreenDensity();
	}


	/**
	 * Replaces mcc2country with a new map on each call, so strings are re-resolved in the current
	 * language. Several MCCs share one name, such as 404 and 405, or 310 and 311.
	 */
	private static void fillCountriesMap() {
		final Context context = QikApp.context();
		// The field is assigned before the puts, so other code sees a partly filled map while this
		// method runs.
		mcc2country = new HashMap<Integer, String>();


		// Each key added here needs a matching entry in mcc2ccc, because getCountries and
		// getCountry append mcc2ccc.get(mcc), and a missing entry would print as "(+null)".
		mcc2country.put(412, context.getString(R.string.afganistan));
		mcc2country.put(276, context.getString(R.string.albania));
		mcc2country.put(603, context.getString(R.string.algeria));
		mcc2country.put(544, context.getString(R.string.american_samoa));
		mcc2country.put(213, context.getString(R.string.andorra));
		mcc2country.put(631, context.getString(R.string.angola));
		mcc2country.put(365, context.getString(R.string.anguilla));
		mcc2country.put(344, context.getString(R.string.antigua_and_barbuda));
		mcc2country.put(722, context.getString(R.string.argentina));
		mcc2country.put(283, context.getString(R.string.armenia));
		mcc2country.put(363, context.getString(R.string.aruba));
		mcc2country.put(505, context.getString(R.string.australia));
		mcc2country.put(232, context.getString(R.string.austria));
		mcc2country.put(400, context.getString(R.string.azerbaijan));
		mcc2country.put(364, context.getString(R.string.bahamas));
		mcc2country.put(426, context.getString(R.string.bahrain));
		mcc2country.put(470, context.getString(R.string.bangladesh));
		mcc2country.put(342, context.getString(R.string.barbados));
		mcc2country.put(257, context.getString(R.string.belarus));
		mcc2country.put(206, context.getString(R.string.belgium));
		mcc2country.put(702, context.getString(R.string.belize));
		mcc2country.put(616, context.getString(R.string.benin));
		mcc2country.put(350, context.getString(R.string.bermuda));
		mcc2country.put(402, context.getString(R.string.bhutan));
		mcc2country.put(736, context.getString(R.string.bolivia));
		mcc2country.put(218, context.getString(R.string.bosnia_and_herzegovina));
		mcc2country.put(652, context.getString(R.string.botswana));
		mcc2country.put(724, context.getString(R.string.brazil));
		mcc2country.put(348, context.getString(R.string.british_virgin_islands));
		mcc2country.put(528, context.getString(R.string.brunei_darussalam));
		mcc2country.put(284, context.getString(R.string.bulgaria));
		mcc2country.put(613, context.getString(R.string.burkina_faso));
		mcc2country.put(642, context.getString(R.string.burundi));
		mcc2country.put(456, context.getString(R.string.cambodia));
		mcc2country.put(624, context.getString(R.string.cameroon));
		mcc2country.put(302, context.getString(R.string.canada));
		mcc2country.put(625, context.getString(R.string.cape_verde));
		mcc2country.put(346, context.getString(R.string.cayman_islands));
		mcc2country.put(623, context.getString(R.string.central_african_republic));
		mcc2country.put(622, context.getString(R.string.chad));
		mcc2country.put(730, context.getString(R.string.chile));
		mcc2country.put(460, context.getString(R.string.china));
		mcc2country.put(732, context.getString(R.string.colombia));
		mcc2country.put(654, context.getString(R.string.comoros_and_mayotte));
		mcc2country.put(548, context.getString(R.string.cook_islands));
		mcc2country.put(712, context.getString(R.string.costa_rica));
		mcc2country.put(612, context.getString(R.string.cote_divoire));
		mcc2country.put(219, context.getString(R.string.croatia));
		mcc2country.put(368, context.getString(R.string.cuba));
		mcc2country.put(280, context.getString(R.string.cyprus));
		mcc2country.put(230, context.getString(R.string.czech_rep));
		mcc2country.put(630,
				context.getString(R.string.democratic_republic_of_the_congo));
		mcc2country.put(238, context.getString(R.string.denmark));
		mcc2country.put(638, context.getString(R.string.djibouti));
		mcc2country.put(366, context.getString(R.string.dominica));
		mcc2country.put(370, context.getString(R.string.dominican_republic));
		mcc2country.put(740, context.getString(R.string.ecuador));
		mcc2country.put(602, context.getString(R.string.egypt));
		mcc2country.put(706, context.getString(R.string.el_salvador));
		mcc2country.put(627, context.getString(R.string.equatorial_guinea));
		mcc2country.put(657, context.getString(R.string.eritrea));
		mcc2country.put(248, context.getString(R.string.estonia));
		mcc2country.put(636, context.getString(R.string.ethiopia));
		mcc2country.put(750, context.getString(R.string.falkland_islands));
		mcc2country.put(288, context.getString(R.string.faroe_islands));
		mcc2country.put(542, context.getString(R.string.fiji));
		mcc2country.put(244, context.getString(R.string.finland));
		mcc2country.put(208, context.getString(R.string.france));
		mcc2country.put(742, context.getString(R.string.french_guiana));
		mcc2country.put(547, context.getString(R.string.french_polynesia));
		mcc2country.put(628, context.getString(R.string.gabon));
		mcc2country.put(607, context.getString(R.string.gambia));
		mcc2country.put(282, context.getString(R.string.georgia));
		mcc2country.put(262, context.getString(R.string.germany));
		mcc2country.put(620, context.getString(R.string.ghana));
		mcc2country.put(266, context.getString(R.string.gibraltar));
		mcc2country.put(202, context.getString(R.string.greece));
		mcc2country.put(290, context.getString(R.string.greenland));
		mcc2country.put(352, context.getString(R.string.grenada));
		mcc2country.put(535, context.getString(R.string.guam_us));
		mcc2country.put(704, context.getString(R.string.guatemala));
		mcc2country.put(611, context.getString(R.string.guinea));
		mcc2country.put(632, context.getString(R.string.guinea_bissau));
		mcc2country.put(738, context.getString(R.string.guyana));
		mcc2country.put(372, context.getString(R.string.haiti));
		mcc2country.put(708, context.getString(R.string.honduras));
		mcc2country.put(454, context.getString(R.string.hongkong_china));
		mcc2country.put(216, context.getString(R.string.hungary));
		mcc2country.put(274, context.getString(R.string.iceland));
		// 404 and 405 share one name and, in mcc2ccc, one calling code, so getCountries collapses
		// them into a single entry.
		mcc2country.put(404, context.getString(R.string.india));
		mcc2country.put(405, context.getString(R.string.india));
		mcc2country.put(510, context.getString(R.string.indonesia));
		mcc2country.put(432, context.getString(R.string.iran));
		mcc2country.put(418, context.getString(R.string.iraq));
		mcc2country.put(272, context.getString(R.string.ireland));
		mcc2country.put(425, context.getString(R.string.israel));
		mcc2country.put(222, context.getString(R.string.italy));
		mcc2country.put(338, context.getString(R.string.jamaica));
		mcc2country.put(440, context.getString(R.string.japan));
		mcc2country.put(441, context.getString(R.string.japan));
		mcc2country.put(416, context.getString(R.string.jordan));
		mcc2country.put(401, context.getString(R.string.kazakhstan));
		mcc2country.put(639, context.getString(R.string.kenya));
		mcc2country.put(545, context.getString(R.string.kiribati));
		mcc2country.put(467, context.getString(R.string.korea_north));
		mcc2country.put(450, context.getString(R.string.korea_south));
		mcc2country.put(419, context.getString(R.string.kuwait));
		mcc2country.put(437, context.getString(R.string.kyrqyzstan));
		mcc2country.put(457, context.getString(R.string.laos));
		mcc2country.put(247, context.getString(R.string.latvia));
		mcc2country.put(415, context.getString(R.string.lebanon));
		mcc2country.put(651, context.getString(R.string.lesotho));
		mcc2country.put(618, context.getString(R.string.liberia));
		mcc2country.put(606, context.getString(R.string.libya));
		mcc2country.put(295, context.getString(R.string.liechtenstein));
		mcc2country.put(246, context.getString(R.string.lithuania));
		mcc2country.put(270, context.getString(R.string.luxembourg));
		mcc2country.put(455, context.getString(R.string.macao_china));
		mcc2country.put(294, context.getString(R.string.macedonia));
		mcc2country.put(646, context.getString(R.string.madagascar));
		mcc2country.put(650, context.getString(R.string.malawi));
		mcc2country.put(502, context.getString(R.string.malaysia));
		mcc2country.put(472, context.getString(R.string.maldives));
		mcc2country.put(610, context.getString(R.string.mali));
		mcc2country.put(278, context.getString(R.string.malta));
		mcc2country.put(551, context.getString(R.string.marshall_islands));
		mcc2country.put(340,
				context.getString(R.string.martinique_and_guadeloupe));
		mcc2country.put(609, context.getString(R.string.mauritania));
		mcc2country.put(617, context.getString(R.string.mauritius));
		mcc2country.put(334, context.getString(R.string.mexico));
		mcc2country.put(550, context.getString(R.string.micronesia));
		mcc2country.put(259, context.getString(R.string.moldova));
		mcc2country.put(212, context.getString(R.string.monaco));
		mcc2country.put(428, context.getString(R.string.mongolia));
		mcc2country.put(297, context.getString(R.string.montenegro));
		mcc2country.put(354, context.getString(R.string.montserrat));
		mcc2country.put(604, context.getString(R.string.morocco));
		mcc2country.put(643, context.getString(R.string.mozambique));
		mcc2country.put(414, context.getString(R.string.myanmar));
		mcc2country.put(649, context.getString(R.string.namibia));
		mcc2country.put(536, context.getString(R.string.nauru));
		mcc2country.put(429, context.getString(R.string.nepal));
		mcc2country.put(204, context.getString(R.string.netherlands));
		mcc2country.put(362,
				context.getString(R.string.netherlands_antilles));
		mcc2country.put(546, context.getString(R.string.new_caledonia));
		mcc2country.put(530, context.getString(R.string.new_zealand));
		mcc2country.put(710, context.getString(R.string.nicaraqua));
		mcc2country.put(614, context.getString(R.string.niger));
		mcc2country.put(621, context.getString(R.string.nigeria));
		mcc2country
		.put(534, context.getString(R.string.northern_mariana_islands_us));
		mcc2country.put(242, context.getString(R.string.norway));
		mcc2country.put(422, context.getString(R.string.oman));
		mcc2country.put(410, context.getString(R.string.pakistan));
		mcc2country.put(552, context.getString(R.string.palau));
		mcc2country.put(423, context.getString(R.string.palestine));
		mcc2country.put(714, context.getString(R.string.panama));
		mcc2country.put(537, context.getString(R.string.papua_new_guinea));
		mcc2country.put(744, context.getString(R.string.paraquay));
		mcc2country.put(716, context.getString(R.string.peru));
		mcc2country.put(515, context.getString(R.string.philippines));
		mcc2country.put(260, context.getString(R.string.poland));
		mcc2country.put(268, context.getString(R.string.portugal));
		mcc2country.put(330, context.getString(R.string.puerto_rico_us));
		mcc2country.put(427, context.getString(R.string.quatar));
		mcc2country.put(629,
				context.getString(R.string.republic_of_congo));
		mcc2country.put(647, context.getString(R.string.reunion));
		mcc2country.put(226, context.getString(R.string.romania));
		mcc2country.put(250,
				context.getString(R.string.russian_federation));
		mcc2country.put(635, context.getString(R.string.rwanda));
		mcc2country.put(356,
				context.getString(R.string.saint_kitts_and_nevis));
		mcc2country.put(358, context.getString(R.string.saint_lucia));
		mcc2country.put(308,
				context.getString(R.string.saint_pierre_and_miquelon));
		mcc2country
		.put(360,
				context.getString(R.string.saint_vincent_and_the_grenadines));
		mcc2country.put(549, context.getString(R.string.samoa));
		mcc2country.put(292, context.getString(R.string.san_marino));
		mcc2country.put(626,
				context.getString(R.string.sao_tome_and_principe));
		mcc2country.put(420, context.getString(R.string.saudi_arabia));
		mcc2country.put(608, context.getString(R.string.senegal));
		mcc2country.put(220,
				context.getString(R.string.serbia_and_montenegro));
		mcc2country.put(633, context.getString(R.string.seychelles));
		mcc2country.put(619, context.getString(R.string.sierra_leone));
		mcc2country.put(525, context.getString(R.string.singapore));
		mcc2country.put(231, context.getString(R.string.slovakia));
		mcc2country.put(293, context.getString(R.string.slovenia));
		mcc2country.put(540, context.getString(R.string.solomon_islands));
		mcc2country.put(637, context.getString(R.string.somalia));
		mcc2country.put(655, context.getString(R.string.south_africa));
		mcc2country.put(214, context.getString(R.string.spain));
		mcc2country.put(413, context.getString(R.string.sri_lanka));
		mcc2country.put(634, context.getString(R.string.sudan));
		mcc2country.put(746, context.getString(R.string.suriname));
		mcc2country.put(653, context.getString(R.string.swaziland));
		mcc2country.put(240, context.getString(R.string.sweden));
		mcc2country.put(228, context.getString(R.string.switzerland));
		mcc2country
		.put(417, context.getString(R.string.syrian_arab_republic));
		mcc2country.put(466, context.getString(R.string.taiwan));
		mcc2country.put(436, context.getString(R.string.tajikistan));
		mcc2country.put(640, context.getString(R.string.tanzania));
		mcc2country.put(520, context.getString(R.string.thailand));
		mcc2country
		.put(514,
				context.getString(R.string.timor_leste_east_timor));
		mcc2country.put(615, context.getString(R.string.togo));
		mcc2country.put(539, context.getString(R.string.tonga));
		mcc2country.put(374,
				context.getString(R.string.trinidad_and_tobago));
		mcc2country.put(605, context.getString(R.string.tunisia));
		mcc2country.put(286, context.getString(R.string.turkey));
		mcc2country.put(438, context.getString(R.string.turkmenistan));
		mcc2country.put(376,
				context.getString(R.string.turks_and_caicos_islands_uk));
		mcc2country.put(641, context.getString(R.string.uganda));
		// 234 and 235 likewise produce the same "Name (+44)" string and appear once in
		// getCountries.
		mcc2country.put(234, context.getString(R.string.uk));
		mcc2country.put(235, context.getString(R.string.uk));
		mcc2country.put(255, context.getString(R.string.ukraine));
		mcc2country.put(424,
				context.getString(R.string.united_arab_emirates));
		mcc2country.put(430,
				context.getString(R.string.united_arab_emirates));
		mcc2country.put(431,
				context.getString(R.string.united_arab_emirates));
		mcc2country.put(310, context.getString(R.string.united_states));
		mcc2country.put(311, context.getString(R.string.united_states));
		mcc2country.put(748, context.getString(R.string.uruguay));
		mcc2country.put(332, context.getString(R.string.us_virgin_islands));
		mcc2country.put(434, context.getString(R.string.uzbekistan));
		mcc2country.put(541, context.getString(R.string.vanuatu));
		mcc2country
		.put(225,
				context.getString(R.string.vatican_city_state));
		mcc2country.put(734, context.getString(R.string.venezuela));
		mcc2country.put(452, context.getString(R.string.vietnam));
		mcc2country
		.put(543,
				context.getString(R.string.wallis_and_futuna_france));
		mcc2country.put(421, context.getString(R.string.yemen));
		mcc2country.put(645, context.getString(R.string.zambia));
		mcc2country.put(648, context.getString(R.string.zimbabwe));
	}

	/**
	 * Returns the country list as sorted, de-duplicated "Name (+code)" strings in an Object[]
	 * whose elements are all Strings.
	 */
	public static Object[] getCountries() {
		// Called unconditionally, so the names always match the current resource language, unlike
		// getCountry, which keeps an existing map.
		fillCountriesMap();

		// The TreeSet sorts the strings in natural String order and drops exact duplicates. Keys
		// with the same name and calling code, such as 440 and 441, give one entry, while 401 and
		// 250 share code 7 but differ in name and stay separate.
		TreeSet<String> countriesSet = new TreeSet<String>();
		StringBuilder sb = new StringBuilder();
		// Iterates over mcc2country keys, so an MCC that exists only in mcc2ccc never appears in
		// the list.
		for (Integer mcc : mcc2country.keySet()) {
			sb.append(mcc2country.get(mcc));
			sb.append(" (+");
			// Appending an Integer writes its decimal digits, so 262 becomes "(+49)" after the
			// germany name.
			sb.append(mcc2ccc.get(mcc));
			sb.append(")");
			countriesSet.add(sb.toString());
			// Resets the shared builder so the next country does not inherit this one's text.
			sb.setLength(0);
		}
		// toArray() returns an Object[] in the set's sorted order; callers must cast each element
		// to String.
		return countriesSet.toArray();
	}

	/**
	 * Returns the "Name (+code)" string for the device MCC, optionally falling back to the default
	 * locale. If neither gives a known MCC, it returns the fixed United States entry.
	 */
	public static String getCountry(boolean useLocaleFallback) {
		String country = null;

		// getMcc returns an int, so the boxed value here is never null; it can become null only
		// through the locale lookup below.
		Integer mcc = PhoneInfo.getMcc();

		// The fallback applies only when the caller asks for it and the configuration reports no
		// MCC (0). A non-zero MCC is used even if mcc2country lacks it.
		if (useLocaleFallback && (mcc == null || mcc == 0)) {
			// For a device locale of "fr_CH", the lookup gives 228 and the result is the
			// switzerland string followed by " (+41)". A locale missing from the table gives null
			// and leads to the default.
			String locale = Locale.getDefault().toString();
			mcc = locale2mcc.get(locale);
			QLog.d(TAG, "Locale=" + locale + "; mcc=" + mcc);
		}
		// Builds mcc2country only on the first need. After that, names stay in the language that
		// was active when getCountries or this method last filled it.
		if (mcc2country == null) {
			fillCountriesMap();
		}
		// All three checks must pass; a null or unmapped MCC, for example a locale miss or a
		// network MCC not in the table, drops to the default.
		if (mcc != null && mcc != 0 && mcc2country.containsKey(mcc)) {
			// This produces the same "Name (+code)" format as getCountries, so the result can be
			// matched against that list. For example, 262 gives the germany string followed by "
			// (+49)". The country name comes from mcc2country, which is only filled by
			// fillCountriesMap, so it is filled above when getCountries has not run yet.
			country = mcc2country.get(mcc) + " (+" + mcc2ccc.get(mcc) + ")";
		} else {
			// fall back to a default country
			country = "United States (+1)";

		}
		// Never null: either the mapped string or the fixed default.
		return country;
	}

	static {

		// Runs once at class initialization, before any method can read locale2mcc. Several
		// locales point to the same MCC, such as "ca_ES" and "es_ES".
		locale2mcc.put("sq_AL", 276);
		locale2mcc.put("ar_DZ", 603);
		locale2mcc.put("ar_BH", 426);
		locale2mcc.put("ar_EG", 602);
		locale2mcc.put("ar_IQ", 418);
		locale2mcc.put("ar_JO", 416);
		locale2mcc.put("ar_KW", 419);
		locale2mcc.put("ar_LB", 415);
		locale2mcc.put("ar_LY", 606);
		locale2mcc.put("ar_MA", 604);
		locale2mcc.put("ar_OM", 422);
		locale2mcc.put("ar_QA", 427);
		locale2mcc.put("ar_SA", 420);
		locale2mcc.put("ar_SD", 634);
		locale2mcc.put("ar_TN", 605);
		locale2mcc.put("ar_AE", 424);
		locale2mcc.put("ar_YE", 421);
		locale2mcc.put("be_BY", 257);
		locale2mcc.put("bg_BG", 284);
		locale2mcc.put("ca_ES", 214);
		locale2mcc.put("zh_CN", 460);
		locale2mcc.put("zh_HK", 454);
		locale2mcc.put("zh_SG", 525);
		locale2mcc.put("zh_TW", 466);
		locale2mcc.put("hr_HR", 219);
		locale2mcc.put("cs_CZ", 230);
		locale2mcc.put("da_DK", 238);
		locale2mcc.put("nl_BE", 206);
		locale2mcc.put("nl_NL", 204);
		locale2mcc.put("en_AU", 505);
		locale2mcc.put("en_CA", 302);
		locale2mcc.put("en_IN", 404);
		locale2mcc.put("en_IE", 272);
		locale2mcc.put("en_MT", 278);
		locale2mcc.put("en_NZ", 530);
		locale2mcc.put("en_PH", 515);
		locale2mcc.put("en_SG", 525);
		locale2mcc.put("en_ZA", 655);
		locale2mcc.put("en_GB", 234);
		locale2mcc.put("en_US", 310);
		locale2mcc.put("et_EE", 248);
		locale2mcc.put("fi_FI", 244);
		locale2mcc.put("fr_BE", 206);
		locale2mcc.put("fr_CA", 302);
		locale2mcc.put("fr_FR", 208);
		locale2mcc.put("fr_LU", 270);
		locale2mcc.put("fr_CH", 228);
		locale2mcc.put("de_AT", 232);
		locale2mcc.put("de_DE", 262);
		locale2mcc.put("de_LU", 270);
		locale2mcc.put("de_CH", 228);
		locale2mcc.put("el_CY", 280);
		locale2mcc.put("el_GR", 202);
		locale2mcc.put("iw_IL", 425);
		locale2mcc.put("hi_IN", 404);
		locale2mcc.put("hu_HU", 216);
		locale2mcc.put("is_IS", 274);
		locale2mcc.put("in_ID", 510);
		locale2mcc.put("ga_IE", 272);
		locale2mcc.put("it_IT", 222);
		locale2mcc.put("it_CH", 228);
		locale2mcc.put("ja_JP", 440);
		// Variant locales such as "ja_JP_JP" and "th_TH_TH" are listed separately because
		// Locale.toString() includes the variant and the lookup matches the exact string only.
		locale2mcc.put("ja_JP_JP", 440);
		locale2mcc.put("ko_KR", 450);
		locale2mcc.put("lv_LV", 247);
		locale2mcc.put("lt_LT", 246);
		locale2mcc.put("mk_MK", 294);
		locale2mcc.put("ms_MY", 502);
		locale2mcc.put("mt_MT", 278);
		locale2mcc.put("no_NO", 242);
		// "no_NO_NY" is a variant key, so without it that locale would miss and fall to the
		// default.
		locale2mcc.put("no_NO_NY", 242);
		locale2mcc.put("pl_PL", 260);
		locale2mcc.put("pt_BR", 724);
		locale2mcc.put("pt_PT", 268);
		locale2mcc.put("ro_RO", 226);
		locale2mcc.put("ru_RU", 250);
		locale2mcc.put("sr_BA", 218);
		locale2mcc.put("sr_ME", 297);
		// Both "sr_CS" and "sr_RS" resolve to the same MCC, which mcc2country labels with the
		// serbia_and_montenegro string.
		locale2mcc.put("sr_CS", 220);
		locale2mcc.put("sr_RS", 220);
		locale2mcc.put("sk_SK", 231);
		locale2mcc.put("sl_SI", 293);
		locale2mcc.put("es_AR", 722);
		locale2mcc.put("es_BO", 736);
		locale2mcc.put("es_CL", 730);
		locale2mcc.put("es_CO", 732);
		locale2mcc.put("es_CR", 712);
		locale2mcc.put("es_DO", 370);
		locale2mcc.put("es_EC", 740);
		locale2mcc.put("es_SV", 706);
		locale2mcc.put("es_GT", 704);
		locale2mcc.put("es_HN", 708);
		locale2mcc.put("es_MX", 334);
		locale2mcc.put("es_NI", 710);
		locale2mcc.put("es_PA", 714);
		locale2mcc.put("es_PY", 744);
		locale2mcc.put("es_PE", 716);
		locale2mcc.put("es_PR", 330);
		locale2mcc.put("es_ES", 214);
		locale2mcc.put("es_US", 310);
		locale2mcc.put("es_UY", 748);
		locale2mcc.put("es_VE", 734);
		locale2mcc.put("sv_SE", 240);
		locale2mcc.put("th_TH", 520);
		locale2mcc.put("th_TH_TH", 520);
		locale2mcc.put("tr_TR", 286);
		locale2mcc.put("uk_UA", 255);
		locale2mcc.put("vi_VN", 452);
	}

	/**
	 * Maps an MCC to the international calling code shown after "+". It is a static field with an
	 * initializer, so it is assigned in source order after the locale2mcc block, still during
	 * class initialization and before any method call.
	 */
	private static HashMap<Integer, Integer> mcc2ccc = new HashMap<Integer, Integer>();

	static {
		// Keys here mirror those in fillCountriesMap one for one, which keeps every "(+code)"
		// suffix non-null for the listed countries.
		mcc2ccc.put(412, 93);
		mcc2ccc.put(276, 355);
		mcc2ccc.put(603, 213);
		// Some calling codes have four digits, such as 1684 for 544, so the suffix reads "(+1684)"
		// and is not split into parts.
		mcc2ccc.put(544, 1684);
		mcc2ccc.put(213, 376);
		mcc2ccc.put(631, 244);
		mcc2ccc.put(365, 1264);
		mcc2ccc.put(344, 1268);
		mcc2ccc.put(722, 54);
		mcc2ccc.put(283, 374);
		mcc2ccc.put(363, 297);
		mcc2ccc.put(505, 61);
		mcc2ccc.put(232, 43);
		mcc2ccc.put(400, 994);
		mcc2ccc.put(364, 1242);
		mcc2ccc.put(426, 973);
		mcc2ccc.put(470, 880);
		mcc2ccc.put(342, 1246);
		mcc2ccc.put(257, 375);
		mcc2ccc.put(206, 32);
		mcc2ccc.put(702, 501);
		mcc2ccc.put(616, 229);
		mcc2ccc.put(350, 1441);
		mcc2ccc.put(402, 975);
		mcc2ccc.put(736, 591);
		mcc2ccc.put(218, 387);
		mcc2ccc.put(652, 267);
		mcc2ccc.put(724, 55);
		mcc2ccc.put(348, 1284);
		mcc2ccc.put(528, 673);
		mcc2ccc.put(284, 359);
		mcc2ccc.put(613, 226);
		mcc2ccc.put(642, 257);
		mcc2ccc.put(456, 855);
		mcc2ccc.put(624, 237);
		// 302, 310 and 311 all map to 1, so two differently named countries show "(+1)" in the
		// list.
		mcc2ccc.put(302, 1);
		mcc2ccc.put(625, 238);
		mcc2ccc.put(346, 1345);
		mcc2ccc.put(623, 236);
		mcc2ccc.put(622, 235);
		mcc2ccc.put(730, 56);
		mcc2ccc.put(460, 86);
		mcc2ccc.put(732, 57);
		mcc2ccc.put(654, 269);
		mcc2ccc.put(548, 682);
		mcc2ccc.put(712, 506);
		mcc2ccc.put(612, 225);
		mcc2ccc.put(219, 385);
		mcc2ccc.put(368, 53);
		mcc2ccc.put(280, 357);
		mcc2ccc.put(230, 420);
		mcc2ccc.put(630, 243);
		mcc2ccc.put(238, 45);
		mcc2ccc.put(638, 253);
		mcc2ccc.put(366, 1767);
		mcc2ccc.put(370, 1809);
		mcc2ccc.put(740, 593);
		mcc2ccc.put(602, 20);
		mcc2ccc.put(706, 503);
		mcc2ccc.put(627, 240);
		mcc2ccc.put(657, 291);
		mcc2ccc.put(248, 372);
		mcc2ccc.put(636, 251);
		mcc2ccc.put(750, 500);
		mcc2ccc.put(288, 298);
		mcc2ccc.put(542, 679);
		mcc2ccc.put(244, 358);
		mcc2ccc.put(208, 33);
		mcc2ccc.put(742, 594);
		mcc2ccc.put(547, 689);
		mcc2ccc.put(628, 241);
		mcc2ccc.put(607, 220);
		mcc2ccc.put(282, 995);
		mcc2ccc.put(262, 49);
		mcc2ccc.put(620, 233);
		mcc2ccc.put(266, 350);
		mcc2ccc.put(202, 30);
		mcc2ccc.put(290, 299);
		mcc2ccc.put(352, 1473);
		mcc2ccc.put(535, 1671);
		mcc2ccc.put(704, 502);
		mcc2ccc.put(611, 224);
		mcc2ccc.put(632, 245);
		mcc2ccc.put(738, 592);
		mcc2ccc.put(372, 509);
		mcc2ccc.put(708, 504);
		mcc2ccc.put(454, 852);
		mcc2ccc.put(216, 36);
		mcc2ccc.put(274, 354);
		mcc2ccc.put(404, 91);
		mcc2ccc.put(405, 91);
		mcc2ccc.put(510, 62);
		mcc2ccc.put(432, 98);
		mcc2ccc.put(418, 964);
		mcc2ccc.put(272, 353);
		mcc2ccc.put(425, 972);
		mcc2ccc.put(222, 39);
		mcc2ccc.put(338, 1876);
		mcc2ccc.put(440, 81);
		mcc2ccc.put(441, 81);
		mcc2ccc.put(416, 962);
		// 401 and 250 both map to 7; the names differ, so both stay in the getCountries list.
		mcc2ccc.put(401, 7);
		mcc2ccc.put(639, 254);
		mcc2ccc.put(545, 686);
		mcc2ccc.put(467, 850);
		mcc2ccc.put(450, 82);
		mcc2ccc.put(419, 965);
		mcc2ccc.put(437, 996);
		mcc2ccc.put(457, 856);
		mcc2ccc.put(247, 371);
		mcc2ccc.put(415, 961);
		mcc2ccc.put(651, 266);
		mcc2ccc.put(618, 231);
		mcc2ccc.put(606, 218);
		mcc2ccc.put(295, 423);
		mcc2ccc.put(246, 370);
		mcc2ccc.put(270, 352);
		mcc2ccc.put(455, 853);
		mcc2ccc.put(294, 389);
		mcc2ccc.put(646, 261);
		mcc2ccc.put(650, 265);
		mcc2ccc.put(502, 60);
		mcc2ccc.put(472, 960);
		mcc2ccc.put(610, 223);
		mcc2ccc.put(278, 356);
		mcc2ccc.put(551, 692);
		mcc2ccc.put(340, 596);
		mcc2ccc.put(609, 222);
		mcc2ccc.put(617, 230);
		mcc2ccc.put(334, 52);
		mcc2ccc.put(550, 691);
		mcc2ccc.put(259, 373);
		mcc2ccc.put(212, 377);
		mcc2ccc.put(428, 976);
		mcc2ccc.put(297, 382);
		mcc2ccc.put(354, 1664);
		mcc2ccc.put(604, 212);
		mcc2ccc.put(643, 258);
		mcc2ccc.put(414, 95);
		mcc2ccc.put(649, 264);
		mcc2ccc.put(536, 674);
		mcc2ccc.put(429, 977);
		mcc2ccc.put(204, 31);
		mcc2ccc.put(362, 599);
		mcc2ccc.put(546, 687);
		mcc2ccc.put(530, 64);
		mcc2ccc.put(710, 505);
		mcc2ccc.put(614, 227);
		mcc2ccc.put(621, 234);
		mcc2ccc.put(534, 1670);
		mcc2ccc.put(242, 47);
		mcc2ccc.put(422, 968);
		mcc2ccc.put(410, 92);
		mcc2ccc.put(552, 680);
		mcc2ccc.put(423, 970);
		mcc2ccc.put(714, 507);
		mcc2ccc.put(537, 675);
		mcc2ccc.put(744, 595);
		mcc2ccc.put(716, 51);
		mcc2ccc.put(515, 63);
		mcc2ccc.put(260, 48);
		mcc2ccc.put(268, 351);
		mcc2ccc.put(330, 1787);
		mcc2ccc.put(427, 974);
		mcc2ccc.put(629, 242);
		mcc2ccc.put(647, 262);
		mcc2ccc.put(226, 40);
		mcc2ccc.put(250, 7);
		mcc2ccc.put(635, 250);
		mcc2ccc.put(356, 1869);
		mcc2ccc.put(358, 1758);
		mcc2ccc.put(308, 508);
		mcc2ccc.put(360, 1784);
		mcc2ccc.put(549, 685);
		mcc2ccc.put(292, 378);
		mcc2ccc.put(626, 239);
		mcc2ccc.put(420, 966);
		mcc2ccc.put(608, 221);
		mcc2ccc.put(220, 381);
		mcc2ccc.put(633, 248);
		mcc2ccc.put(619, 232);
		mcc2ccc.put(525, 65);
		mcc2ccc.put(231, 421);
		mcc2ccc.put(293, 386);
		mcc2ccc.put(540, 677);
		mcc2ccc.put(637, 252);
		mcc2ccc.put(655, 27);
		mcc2ccc.put(214, 34);
		mcc2ccc.put(413, 94);
		mcc2ccc.put(634, 249);
		mcc2ccc.put(746, 597);
		mcc2ccc.put(653, 268);
		mcc2ccc.put(240, 46);
		mcc2ccc.put(228, 41);
		mcc2ccc.put(417, 963);
		mcc2ccc.put(466, 886);
		mcc2ccc.put(436, 992);
		mcc2ccc.put(640, 255);
		mcc2ccc.put(520, 66);
		mcc2ccc.put(514, 640);
		mcc2ccc.put(615, 228);
		mcc2ccc.put(539, 676);
		mcc2ccc.put(374, 1868);
		mcc2ccc.put(605, 216);
		mcc2ccc.put(286, 90);
		mcc2ccc.put(438, 993);
		mcc2ccc.put(376, 1649);
		mcc2ccc.put(641, 256);
		mcc2ccc.put(234, 44);
		mcc2ccc.put(235, 44);
		mcc2ccc.put(255, 380);
		// 424, 430 and 431 share both name and code, so the three keys yield a single "(+971)"
		// entry in getCountries.
		mcc2ccc.put(424, 971);
		mcc2ccc.put(430, 971);
		mcc2ccc.put(431, 971);
		mcc2ccc.put(310, 1);
		mcc2ccc.put(311, 1);
		mcc2ccc.put(748, 598);
		mcc2ccc.put(332, 1340);
		mcc2ccc.put(434, 998);
		mcc2ccc.put(541, 678);
		mcc2ccc.put(225, 379);
		mcc2ccc.put(734, 58);
		mcc2ccc.put(452, 84);
		mcc2ccc.put(543, 681);
		mcc2ccc.put(421, 967);
		mcc2ccc.put(645, 260);
		// The last entry ends the table; any MCC added to fillCountriesMap without a line here
		// would show "(+null)".
		mcc2ccc.put(648, 263);
	}

}
