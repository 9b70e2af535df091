/*
 * Callback shape carrying a property key with its old and new values.
 */
package com.obnetra.config;

public interface OnPropertiesChangedListener {
	void onPropertiesChanged(String key, String oldVal,String newVal);
}
