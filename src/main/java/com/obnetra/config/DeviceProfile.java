/*
 * Loads configuration values into Java system properties when the class is first used. It also
 * mirrors each value into Android's system properties, reached by reflection, and into a native
 * putProperty once native propagation is turned on. On first use, every asset .json file other
 * than profiles.json is read, and its PROPERTIES section is applied for each profile chosen by
 * ProfileDetector. After that, every entry of the app's default shared preferences is copied over.
 * A registered change listener then keeps later preference edits flowing through setProperty, so
 * stored preferences override profile values that have the same key.
 */
package com.obnetra.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.util.Log;

import com.obnetra.android.QikApp;
import com.obnetra.android.utilities.QikUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONObject;

public class DeviceProfile {

	private static final String TAG = "DeviceProfile";
	
	/**
	 * These are the top-level keys of a profile asset: PROPERTIES holds the per-profile values,
	 * READER names an optional reader class, and PREFIX is put in front of every property name.
	 */
	private static final String PROPERTIES = "PROPERTIES",
	READER_CLASS = "READER",
	PREFIX = "PREFIX";
	
	/**
	 * Volatile so that the unsynchronized check in init sees the value written under the lock.
	 */
	static volatile boolean inited;
	static SharedPreferences sharedPreferences;
	
	/**
	 * Stays false until flushPropertiesToNative runs, so earlier setProperty calls never reach the
	 * native side.
	 */
	static boolean propagateToNative = false;
	
	/**
	 * A removed key reads back as null from getAll, so setProperty clears that system property
	 * instead of setting it.
	 */
	private static SharedPreferences.OnSharedPreferenceChangeListener mPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
				String key) {
			Object objValue = sharedPreferences.getAll().get(key);
			String value = (objValue == null) ? null : objValue.toString();
			Log.d(TAG,   "PropertyChanged!" + key +":" + setProperty(key, value) + "-->" + value);
		}
		
	};
	
	static {
		// Runs the whole load on first class use, which also triggers profile detection through
		// readJSONProperties.
		if(!inited){
			init();
		}
	}
	
	/**
	 * readLine drops line terminators and lines are appended with no separator, so a file with
	 * lines "{" and "}" yields "{}"; a null stream gives the empty string.
	 */
	private static String streamToString(InputStream in) throws IOException {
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
	 * Any failure, whether a missing asset, bad JSON or a bad reader class, is logged and
	 * swallowed, so one broken file does not stop init from reading the others.
	 */
	static void readJSONProperties(String profilefile){
		AssetManager m = QikApp.context().getAssets();
  		
		try {
			String profile  = streamToString(m.open(profilefile));
			JSONObject prof = new JSONObject(profile);
			if(prof.has(PROPERTIES)){
				JSONPropertyReader reader = null;
				if(prof.has(READER_CLASS)){
					// The named class needs a public no-argument constructor and must implement
					// JSONPropertyReader; otherwise the cast or the instantiation throws, and the
					// exception is caught below.
					Class<?> c = Class.forName((String)prof.get(READER_CLASS));
					reader = (JSONPropertyReader) c.newInstance(); 
				}else
					reader = new GenericJSONPropertyReader();
				String prefix = null;
				if(prof.has(PREFIX))
					prefix = (String) prof.get(PREFIX);
				// Profiles are applied in ProfileDetector's order, highest level first. When two
				// profiles set the same name, the lower-level one is written last and its value
				// wins.
				reader.readProperties(prof.getJSONObject(PROPERTIES), ProfileDetector.getProfiles(), prefix);
			}
		} catch (Exception e) {
			Log.e(TAG, "Asset profiles.json not found", e);
		}
		
	}
		
	/**
	 * Both the method lock and the inner block lock on DeviceProfile.class, and inited is
	 * re-checked inside so the load runs once.
	 */
	private static synchronized void init() {
		if( inited )
			return;
	
		
		synchronized (DeviceProfile.class)
		{
			if( inited )
				return;
			
			AssetManager m = QikApp.context().getAssets();
			
			
			try {
				String[] list = m.list("");
				for(int i=0;i<list.length;i++){
					String profilefile = list[i].toLowerCase();
					// profiles.json holds the detection rules read by ProfileDetector, not
					// property values, so it is skipped here.
					if(!profilefile.endsWith(".json") || profilefile.equalsIgnoreCase(ProfileDetector.PROFILES_JSON))
						continue;
					readJSONProperties(list[i]);
				}
				
			} catch (IOException e1) {
				// Returning here skips readSharedPreferences and leaves inited false.
				Log.e(TAG, "Asset profiles.json not found");
				return;
			}
			// Runs after all asset files so that stored preferences replace profile values with
			// the same key.
			readSharedPreferences();
		}
		
		inited = true;
	}
	
	/**
	 * Only String keys are printed, in sorted order, with values read back through
	 * System.getProperty.
	 */
	public static void dumpProperties() {
		
		Log.d(TAG,   "************************** Properties ****************************");
		Properties p = System.getProperties();
		Set<Object> keys = p.keySet();
		TreeSet<Object> sorted = new TreeSet<Object>(keys);
		for ( Object key : sorted )
		{
			if( key instanceof String ){
					Log.d(TAG,   "* " + key + ": " + System.getProperty( (String) key ));
			}
		}
		Log.d(TAG,   "******************************************************************");
	}
	
	/**
	 * After this, preference edits no longer reach the system properties.
	 */
	public static void clean() {
		if(sharedPreferences!=null){
			sharedPreferences.unregisterOnSharedPreferenceChangeListener(mPreferenceChangeListener);
		}
	}

	/**
	 * Needs readSharedPreferences to have run, since sharedPreferences is null before that.
	 */
	public static void persistProperty(String name) {
		SharedPreferences.Editor ed = sharedPreferences.edit();
		ed.putString(name, System.getProperty(name));
		QikUtil.commit(ed);
	}
	
	private static volatile Method setPropertyMethod = null; 
	private static volatile Method getPropertyMethod = null; 
	static native void putProperty(String name,String value);

	/**
	 * Returns the previous Java system property value. The Android and native writes are best
	 * effort, and their failures are ignored.
	 */
	public static String setProperty(String key, String val) {
		String res = (val == null) ? System.clearProperty(key) : System.setProperty(key, val);

		// The lookup is retried on each call for as long as it keeps failing, and the first method
		// found is cached.
		if( setPropertyMethod == null )
		{
			try 
			{
				Class<?> SystemProperties = Class.forName("android.os.SystemProperties");
				setPropertyMethod = SystemProperties.getDeclaredMethod("set", new Class[] {String.class, String.class});
			}
			catch (Throwable t)
			{
			}
		}
		try 
		{
			if( setPropertyMethod != null )
			{
				setPropertyMethod.invoke(null, new Object[] {key, val});
			}
		}
		catch ( Exception e )
		{
		}
		
		// A missing native library only raises UnsatisfiedLinkError here, which is dropped.
		if(propagateToNative){
			try{
				putProperty(key,val);
			}catch(UnsatisfiedLinkError e){
				
			}
		}
		
		return res;
	}
	
	/**
	 * Returns null if SystemProperties.get cannot be found or the call throws.
	 */
	public static String getSystemProperty(String key)
	{
		if( getPropertyMethod == null )
		{
			try 
			{
				Class<?> SystemProperties = Class.forName("android.os.SystemProperties");
				getPropertyMethod = SystemProperties.getDeclaredMethod("get", new Class[] {String.class});
			}
			catch ( Exception e )
			{
			}
		}
		
		String res = null;
		try 
		{
			if( getPropertyMethod != null )
				res = (String) getPropertyMethod.invoke(null, new Object[] {key});
		}
		catch ( Exception e )
		{
			res = null;
		}
		
		return res;
	}

	@SuppressWarnings("unchecked")
	private static void readSharedPreferences() {
		// packageName + "_preferences" is the file Android uses for an app's default shared
		// preferences.
		sharedPreferences = QikApp.context().getSharedPreferences(QikApp.context().getPackageName()+"_preferences", 
					Context.MODE_PRIVATE);
		
		
		Map<String,?> values = sharedPreferences.getAll();
		for(Map.Entry<String, ?> entry:values.entrySet()){
			String k = entry.getKey();
			String v = (entry.getValue() == null) ? null : entry.getValue().toString();
			DeviceProfile.setProperty(k, v);
		}
		for(Map.Entry<String, ?> entry:values.entrySet()){
			String k = entry.getKey();
			String v = (entry.getValue() == null) ? null : entry.getValue().toString();
			DeviceProfile.setProperty(k, v);
		}
		
		
		// The listener is registered only after the initial copy, so the bulk load does not
		// trigger it.
		sharedPreferences.registerOnSharedPreferenceChangeListener(mPreferenceChangeListener);
	}

	/**
	 * The flag is set first so later setProperty calls also go native. putProperty is called here
	 * without the UnsatisfiedLinkError catch used in setProperty, so the native library must
	 * already be loaded.
	 */
	public static synchronized void flushPropertiesToNative() {
		propagateToNative = true;
		Properties p = System.getProperties();
		Set<Object> keys = p.keySet();
		for ( Object key : keys ){
			if( key instanceof String ){
					putProperty((String) key,  System.getProperty( (String) key ));
			}
		}
	}

}
