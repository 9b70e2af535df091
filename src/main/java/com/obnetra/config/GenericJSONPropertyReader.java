/*
 * Applies each matching profile's section of a PROPERTIES object by flattening nested JSON objects
 * into dot-joined names and passing every string leaf to DeviceProfile.setProperty. Errors are
 * logged per key, and again per profile, so parsing carries on past bad entries.
 */
package com.obnetra.config;

import android.util.Log;

import java.util.Collection;
import java.util.Iterator;

import org.json.JSONObject;

public class GenericJSONPropertyReader implements JSONPropertyReader {
	private static final String TAG = "GenericJSONPropertyReader";
	/**
	 * Example: prefix "cam" and {"video":{"fps":"30"}} give setProperty("cam.video.fps", "30");
	 * numbers, booleans and arrays are skipped without a log.
	 */
	private void readPropertiesFromObject(JSONObject properties, String prefix){
		Iterator<?> keys = properties.keys();
		while(keys.hasNext()){
			String key = (String) keys.next();
			try {
				Object value = properties.get(key);
				String name = (prefix == null) ? key : (prefix + "." + key);
				if(value instanceof JSONObject){
					readPropertiesFromObject((JSONObject)value, name);
				}else if(value instanceof String){
					DeviceProfile.setProperty(name, (String)value);
				}
				
			} catch (Exception ex) {
				Log.e(TAG, "error parsing " + key);
			}
		}
	}

	@Override
	public void readProperties(JSONObject properties,
			Collection<String> profiles, String prefix) {
		try {
			if (properties != null) {
				String profile;
				// Profiles are visited in the order of the collection, so a later profile
				// overwrites a name an earlier one set; a null collection throws and falls to the
				// outer catch.
				for (Iterator<String> it = profiles.iterator(); it.hasNext();) {
					profile = it.next();
					if (properties.has(profile)) {
						try {
							
							readPropertiesFromObject(properties.getJSONObject(profile), prefix);
							
						} catch (Exception ex) {
							Log.e(TAG, "Error parsing profile: " + profile
									+ ", skipped!");
						}
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Error parsing property file");
		}
	}

}
