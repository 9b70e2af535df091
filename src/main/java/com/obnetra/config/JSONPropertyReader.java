/*
 * Contract for applying a profile-keyed PROPERTIES object under an optional name prefix.
 */
package com.obnetra.config;

import java.util.Collection;

import org.json.JSONObject;

public interface JSONPropertyReader {
	void readProperties(JSONObject properties, Collection<String> profiles, String prefix);
}
