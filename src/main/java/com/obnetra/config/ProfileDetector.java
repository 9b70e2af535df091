/*
 * Picks which named profiles in the asset profiles.json apply to the running device, and caches
 * them as an ordered list. A profile matches when every condition it gives on model, manufacturer,
 * device, fingerprint, API level, board platform and package passes. Wildcard string patterns and
 * comparison strings for numbers are supported. Matches are sorted by their "level" value, highest
 * first, and then dropped if the profiles they name under "profile" are not kept. Detection runs
 * lazily, once, under a class lock, and the first call to getProfiles or belongsToProfile starts
 * it.
 */
package com.obnetra.config;

import android.content.res.AssetManager;
import android.os.Build;
import android.util.Log;

import com.obnetra.android.QikApp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileDetector {
	private static final String TAG = "ProfileDetector";
	
	private static final String LEVEL = "level", PROFILE = "profile", PROFILES = "PROFILES";
	public static final String PROFILES_JSON = "profiles.json";
	/**
	 * These are the device attributes each profile is tested against. A profile must match every
	 * key here that it mentions.
	 */
	private static final Map<String, Object> checkedValues = new HashMap<String, Object>();
	private static ArrayList<String> profilesList;
	
	private static volatile boolean inited  = false;
	/**
	 * Filled during detection with each matched profile's parsed level; the sort comparator reads
	 * it.
	 */
	private static Map<String, Integer> mapLevels = new HashMap<String, Integer>();
	
	static{
		checkedValues.put("model", Build.MODEL);
		checkedValues.put("manufacturer", Build.MANUFACTURER);
		checkedValues.put("fingeprint", Build.FINGERPRINT);
		checkedValues.put("device", Build.DEVICE);
		// Build.VERSION.SDK is a string, so it is parsed to an Integer here, and checkNumber
		// compares it rather than checkValue.
		checkedValues.put("api", new Integer(Build.VERSION.SDK)); 
		checkedValues.put("ro.board.platform", DeviceProfile.getSystemProperty("ro.board.platform"));
		checkedValues.put("package", QikApp.context().getPackageName());
		inited = false;
		
	}
	
	/**
	 * A profile that omits the key matches any value. Matching ignores case, and a JSON value that
	 * is neither a string nor an array never matches.
	 */
	private static boolean checkValue(JSONObject o, String key, String val) {
		if (!o.has(key))
			return true;
		if (val == null)
			return false;
		val = val.toLowerCase();
		try {
			Object og = o.get(key);
			if (og instanceof String) {
				String s = ((String) og).toLowerCase();
				// "*x*" means contains, "*x" means ends with, "x*" means starts with, and anything
				// else must be equal. For example, "*nexus*" against model "Galaxy Nexus" tests
				// whether "galaxy nexus" contains "nexus", which it does.
				if (s.startsWith("*") && s.endsWith("*") && s.length() > 1
						&& val.contains(s.substring(1, s.length() - 1)))
					return true;
				// A lone "*" skips the first test because its length is 1, but it matches here:
				// every string ends with the empty suffix.
				if (s.startsWith("*") && val.endsWith(s.substring(1)))
					return true;
				if (s.endsWith("*")
						&& val.startsWith(s.substring(0, s.length() - 1)))
					return true;
				if (val.equals(s))
					return true;
				return false;
			} else if (og instanceof JSONArray) {
				JSONArray arr = (JSONArray) og;
				for (int i = 0; i < arr.length(); i++) {
					Object a1 = arr.get(i);
					if (a1 instanceof String) {
						String s = ((String) a1).toLowerCase();
						if (s.startsWith("*") && s.endsWith("*")
								&& s.length() > 1
								&& val.contains(s.substring(1, s.length() - 1)))
							return true;
						if (s.startsWith("*") && val.endsWith(s.substring(1)))
							return true;
						if (s.endsWith("*")
								&& val.startsWith(s
										.substring(0, s.length() - 1)))
							return true;
						if (val.equals(s))
							return true;
					}
				}
				return false;
			}
		} catch (JSONException e) {
			Log.e(TAG, "error parsing profile " + o);
		}

		return false;
	}

	/**
	 * The condition must be a JSON string such as ">= 14". A bare JSON number fails the cast and,
	 * like an unparsable number, leads to false.
	 */
	private static boolean checkNumber(JSONObject o, String key, int val) {
		if (!o.has(key))
			return true;
		try {
			String val1 = (String) o.get(key);
			// ">=" and "<=" are tested before ">" and "<"; otherwise ">=14" would take the ">"
			// branch and fail to parse "=14". With API 16, ">= 14" yields 16 >= 14, which is true.
			if (val1.startsWith(">=")) {
				val1 = val1.substring(2).trim();
				return val >= Integer.parseInt(val1);
			} else if (val1.startsWith(">")) {
				val1 = val1.substring(1).trim();
				return val > Integer.parseInt(val1);
			} else if (val1.startsWith("<=")) {
				val1 = val1.substring(2).trim();
				return val <= Integer.parseInt(val1);
			} else if (val1.startsWith("<")) {
				val1 = val1.substring(1).trim();
				return val < Integer.parseInt(val1);
			} else if (val1.startsWith("=")) {
				val1 = val1.substring(1).trim();
				return val == Integer.parseInt(val1);
			} else {
				val1 = val1.trim();
				return val == Integer.parseInt(val1);
			}
		} catch (Exception e) {
			Log.e(TAG, "error parsing profile " + o);
		}
		return false;
	}

	/**
	 * Needs profilesList to be built already. A string must name a kept profile, an array passes
	 * if any string in it names one, and any other type fails.
	 */
	private static boolean checkIncludedProfiles(JSONObject o)
	{
		if( !o.has(PROFILE) )
			return true;
		
		try 
		{
			Object p = o.get(PROFILE);
			if( p instanceof String )
			{
				return profilesList.contains( (String) p); 
			}
			else if( p instanceof JSONArray )
			{
				JSONArray arr = (JSONArray) p;
				for( int i=0; i<arr.length(); i++ )
				{
					Object a = arr.get(i);
					if( a instanceof String )
					{
						if( profilesList.contains( (String) a) )
							return true;		// include inner profiles for profile
					}
				}
			}
		}
		catch (JSONException e)
		{
			Log.e(TAG, "error parsing profile " + o);
		}
		
		return false;
	}
	
	
	/**
	 * A null attribute, such as a board platform that could not be read, fails both instanceof
	 * tests, so that key places no condition on the profile.
	 */
	private static boolean fitToProfile(JSONObject o) {

		for (String k : checkedValues.keySet()) {
			Object v = checkedValues.get(k);
			if (v instanceof String) {
				if (!checkValue(o, k, (String) v))
					return false;
			} else if (v instanceof Integer) {
				if (!checkNumber(o, k, ((Integer) v).intValue()))
					return false;
			}
		}

		return true;
	}
	
	/**
	 * Same reading rule as DeviceProfile.streamToString: lines are joined with no separators, and
	 * a null stream gives "".
	 */
	private static String toString(InputStream in) throws IOException {
		if (in != null) {
			final StringBuilder stringBuilder = new StringBuilder();
			try {

				final InputStreamReader streamReader = new InputStreamReader(
						in, "UTF-8");
				final BufferedReader bufferedReader = new BufferedReader(
						streamReader, 64 * 1024);

				String nextLine = null;

				while ((nextLine = bufferedReader.readLine()) != null) {
					stringBuilder.append(nextLine);
				}
			} catch (Throwable ex) {
				throw ex;
			} finally {
				try {
					in.close();
				} catch (Exception ex) {
				}
			}

			return stringBuilder.toString();
		}
		return "";
	}
	
	/**
	 * Double-checked on the volatile inited flag; the second check under the lock stops two
	 * threads from both detecting.
	 */
	private static void readProfiles(){
		if(inited)
			return;

		synchronized (ProfileDetector.class) {
			if(inited)
				return;

			Log.d(TAG,   "**************************** Profile detection *************************");
			Log.d(TAG,   "* Model:" + Build.MODEL);		
			Log.d(TAG,   "* Manufacturer:" + Build.MANUFACTURER);		
			Log.d(TAG,   "* API:" + Build.VERSION.SDK);		
			Log.d(TAG,   "* VERSION.INCREMENTAL:" + Build.VERSION.INCREMENTAL);		
			Log.d(TAG,   "* BOARD:" + Build.BOARD);		
			Log.d(TAG,   "* DEVICE:" + Build.DEVICE);		
			Log.d(TAG,   "* VERSION.INCREMENTAL:" + Build.FINGERPRINT);		
			Log.d(TAG,   "* HOST:" + Build.HOST);		
			Log.d(TAG,   "* ID:" + Build.ID);		
			Log.d(TAG,   "* BRAND:" + Build.BRAND);		
			Log.d(TAG,   "* CPU:" + Build.CPU_ABI);
			Log.d(TAG,   "* ro.board.platform:" + DeviceProfile.getSystemProperty("ro.board.platform") );
			Log.d(TAG,   "* package:" + QikApp.context().getPackageName());		
			Log.d(TAG,   "************************************************************************");
			
			String profiles = null;
			// Higher level sorts first, a missing level counts as 0, and ties go by name. Example:
			// A(3), B(no level), C(3) sort as A, C, B.
			Comparator<String> comparator = new Comparator<String>() {
					public int compare(String k1, String k2) {
						Integer intL1 = mapLevels.get(k1);
						Integer intL2 = mapLevels.get(k2);
						int l1 = (intL1 != null) ? intL1.intValue() : 0;
						int l2 = (intL2 != null) ? intL2.intValue() : 0;
						if (l2 != l1)
							return l2 - l1;
						// tie-break by name so profiles of equal level are not collapsed by the set
						return k1.compareTo(k2);
					}
			};
			SortedSet<String> sortedSet = new TreeSet<String>(comparator);
			
			AssetManager m = QikApp.context().getAssets();
			try {
				profiles = toString( m.open(PROFILES_JSON) );
			} catch (IOException e1) {
				Log.e(TAG, "Asset file "+PROFILES_JSON+"  not found!");
				// An absent profiles.json leaves an empty list and marks detection done, so no
				// profile applies.
				profilesList = new ArrayList<String>();
				inited = true;
				return;
			}
			
			if(  profiles == null || profiles.trim().length() == 0)
				return;
			
			
			try {
				JSONObject jp2 = new JSONObject(profiles);
				if(jp2 != null && jp2.has(PROFILES)) {
					Iterator<String> i = jp2.getJSONObject(PROFILES).keys();
					
					JSONObject prof = null;
					JSONObject jp = jp2.getJSONObject(PROFILES);
					if(jp == null)
						return;
					while (i.hasNext()) {
						String profile = i.next();
						try {
							prof = (JSONObject) jp.get(profile);
							if (fitToProfile(prof) ) {
								
								try {
									// The level must be stored before the add below, because the
									// TreeSet places each name by its level when it is inserted. A
									// level that fails to parse is logged, and the profile still
									// joins at level 0.
									if(prof.has(LEVEL)){
										Integer val = new Integer(prof.getString(LEVEL));
										mapLevels.put(profile, val);
									}
									
								} catch (Exception e) {
									Log.e(TAG, "exception:", e);
								}

								sortedSet.add(profile);
							}
						} catch (JSONException ex) {
							Log.e(TAG, "Error parsing profile: " + profile
									+ ", skipped!");
						}
					}

					// The list starts as the sorted matches and is then pruned of any profile
					// whose "profile" condition names no kept profile.
					profilesList = new ArrayList<String>(sortedSet);
					for (Iterator<String> it = profilesList.iterator(); it
							.hasNext();) {
						String str = it.next();
						if (!checkIncludedProfiles(jp.getJSONObject(str))) {
							profilesList.remove(str);
							// Removing a profile can make another one fail, so the scan starts
							// over after each removal. This also avoids using an iterator over a
							// list it did not modify. Example: if B needs A and A needs an
							// unmatched X, A goes first, and B goes on the rescan.
							it = profilesList.iterator();
						}
					}
				}

			} catch (JSONException e) {
				Log.e(TAG, "Error parsing profiles!");
			}
			
			// The list is still null when the PROFILES section is absent or the JSON failed to
			// parse; both cases become an empty list.
			if (profilesList == null)
				profilesList = new ArrayList<String>();
			inited = true;
			Log.d(TAG,   "********************* Profiles Selected ***********************");
			// Lists the profiles kept by detection; empty if the PROFILES section was absent.
			for (Iterator<String> it = profilesList.iterator(); it.hasNext();) {
				String s = it.next();
				Log.d(TAG,   "** " + s);
			}
			Log.d(TAG,   "***************************************************************");
		}
	}
	
	public static boolean belongsToProfile(String profile){
		readProfiles();
		return profilesList.contains(profile);
		
	}
	/**
	 * Returns the cached list itself, so callers see the same object the detector filled.
	 */
	public static Collection<String> getProfiles(){
		readProfiles();
		return profilesList;
	}
}
