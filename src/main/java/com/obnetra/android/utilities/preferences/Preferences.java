/*
 * Declares typed settings stored in the app's private SharedPreferences file named by
 * STORAGE_NAME, and reads and writes them through that file. Each constant is built by a
 * PreferenceBuilder chain: the builder registers the new entry in allPreferences, then sets its
 * key and default, and create() hands it back. Each typed subclass maps get() to the matching
 * SharedPreferences getter, passing the default. It maps set() to an editor put that is passed to
 * QikUtil.commit. All entries share one SharedPreferences handle, opened while the class
 * initializes, so QikApp.context() must already be usable at that point.
 */
package com.obnetra.android.utilities.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.obnetra.android.QikApp;
import com.obnetra.android.utilities.QikUtil;

import java.util.LinkedList;

public class Preferences {
	private final static String STORAGE_NAME = "qikprefs";
	
    // must be initialized before the preferences below, which register themselves here
    public final static LinkedList<Preference<?>> allPreferences = new LinkedList<Preferences.Preference<?>>();
    /**
     * Filled only by the builder's persistent() step; like allPreferences, it must be declared
     * above the constants so it exists when they are built.
     */
    public final static LinkedList<Preference<?>> persistentPreferences = new LinkedList<Preferences.Preference<?>>();
	
	public final static Preference<Boolean> USE_NEW_QIK_INI_PATH   = 
		booleanPreference().key("useNewQikIniPath").withDefValue(false).create();
	
	/**
	 * The stored key is "lastFetchTime", not the constant's name, so changing that string would
	 * orphan values already saved on devices.
	 */
	public final static Preference<Long> LAST_TIMELINE_FETCH   = 
		longPreference().key("lastFetchTime").withDefValue(0l).create();
	
	// User name of logged in user.
	public final static Preference<String> USER_NAME = 
		stringPreference().key("username").withDefValue(null).create();
	/**
	 * As with USER_NAME, the null default makes get() return null until set() has stored a value.
	 */
	public final static Preference<String> PASSWORD = 
		stringPreference().key("password").withDefValue(null).create();
	public final static Preference<String> DEVICE_ID = 
		stringPreference().key("deviceId").withDefValue(null).create();
	public final static Preference<String> EMAIL = 
		stringPreference().key("email").withDefValue(null).create();
	
	/**
	 * Declared after the constants, which is fine because they touch it only inside get() and
	 * set(), and those run after class initialization has finished.
	 */
	private static SharedPreferences sharedPreferences =
        getPreferences();

    private static PreferenceBuilder<String> stringPreference() {
        return new PreferenceBuilder<String>(new StringPreference());
    }
    
    private static PreferenceBuilder<Boolean> booleanPreference() {
        return new PreferenceBuilder<Boolean>(new BooleanPreference());
    }
    
    private static PreferenceBuilder<Integer> intPreference() {
        return new PreferenceBuilder<Integer>(new IntPreference());
    }
    
    private static PreferenceBuilder<Long> longPreference() {
        return new PreferenceBuilder<Long>(new LongPreference());
    }
	
	private static SharedPreferences getPreferences() {
        return QikApp.context().getSharedPreferences(STORAGE_NAME, Context.MODE_PRIVATE);
    }
    
    /**
     * The constructor registers the preference right away, so every builder ever made ends up in
     * allPreferences, whether or not create() is called.
     */
    private static class PreferenceBuilder<T> {
        private Preference<T> preference;

        private PreferenceBuilder(Preference<T> pref) {
            preference = pref;
            allPreferences.add(preference);
        }

        private PreferenceBuilder<T> key(String key) {
            this.preference.setKey(key);
            return this;
        }

        /**
         * For the Integer, Boolean and Long subclasses this default is unboxed in get(), so it
         * must not be null there; for strings, null is allowed and is returned as is.
         */
        private PreferenceBuilder<T> withDefValue(T value) {
            this.preference.setDefValue(value);
            return this;
        }
        
        @SuppressWarnings("unused")
        private PreferenceBuilder<T> persistent() {
        	preference.setPersistent(true);
        	persistentPreferences.add(preference);
        	return this;
        }
        
        private Preference<T> create() {
            return preference;
        }
    }
    
    /**
     * Until the builder sets them, the key is the empty string and the default is null.
     */
    public static abstract class Preference<T>{
    	protected T defValue;
    	protected String key = "";
    	protected boolean isPersistent = false;

        public void setDefValue(T defValue) {
            this.defValue = defValue;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public void setPersistent(boolean isPersistent) {
        	this.isPersistent = isPersistent;
        }
        
        public abstract T get();
        public abstract void set(T val);
    }
    
    public static class StringPreference extends Preference<String>{
    	
    	@Override
    	public String get() {
    		// When the key is absent, getString returns defValue unchanged, which is null for the
    		// string constants above.
    		return sharedPreferences.getString(key, defValue);
    	}
    	
    	@Override
    	public void set(String value) {
    		QikUtil.commit(sharedPreferences.edit().putString(key, value));
    	}
    }
    
    public static class IntPreference extends Preference<Integer>{
    	
    	@Override
    	public Integer get() {
    		// Passing defValue to getInt unboxes it, so a null default throws NullPointerException
    		// here even when a value is stored.
    		return sharedPreferences.getInt(key, defValue);
    	}
    	
    	@Override
    	public void set(Integer value) {
    		QikUtil.commit(sharedPreferences.edit().putInt(key, value));
    	}
    }
    
    public static class BooleanPreference extends Preference<Boolean>{
    	
    	@Override
    	public Boolean get() {
    		return sharedPreferences.getBoolean(key, defValue);
    	}
    	
    	@Override
    	public void set(Boolean value) {
    		QikUtil.commit(sharedPreferences.edit().putBoolean(key, value));
    	}
    }
    
    public static class LongPreference extends Preference<Long>{
    	
    	@Override
    	public Long get() {
    		return sharedPreferences.getLong(key, defValue);
    	}
    	
    	@Override
    	public void set(Long value) {
    		// putLong takes a primitive, so a null argument throws NullPointerException before
    		// anything is written.
    		QikUtil.commit(sharedPreferences.edit().putLong(key, value));
    	}
    }
}
