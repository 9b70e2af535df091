/*
 * Caches contacts-sync progress in files, one per key, each named by a path prefix plus one of
 * four key suffixes. setParameter wraps a value in the wrapper class for its key and serializes it
 * through saveParam. getParameter deserializes it through readParam, checks it is that key's
 * wrapper, and unwraps it. readParam loads only allow-listed classes and turns any failure into
 * null, so a missing or corrupt file reads as absent. The prefix is the only instance state and is
 * shared by every key.
 */
package com.obnetra.android.contacts;

import com.obnetra.android.network.contacts.IdPhonePair;
import com.obnetra.android.network.contacts.QikContact;
import com.obnetra.android.network.contacts.QikUser;
import com.obnetra.android.utilities.CollectionUtils;
import com.obnetra.android.utilities.QLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import junit.framework.Assert;

/*
 * Utility for temporal caching of contacts sync data in files
 */
public class PersistentStore {
	
	private static final String TAG = "ContactsSync";
	
	//
	// Names of variables. In general, they are names of files containing data
	//
	public static final String PARAM_NAME_READING_ACDB = ".readingACDB";// list of IdPhonePair
	public static final String PARAM_NAME_REQUESTING_SRV = ".requestingSrv";// resolved contacts list (i.e. list of QikContacts)
	public static final String PARAM_NAME_WRITING_ACDB = ".writingACDB";// pushed contacts counter
	public static final String PARAM_NAME_PAUSE = ".pause";// pause state of sync
	//

	public PersistentStore() {
	}
	
	/**
	 * The prefix is joined to a key with no separator, so prefix "/a/b" and PARAM_NAME_PAUSE give
	 * the file "/a/b.pause".
	 */
	public PersistentStore(String pFileNamePrefix) {
		this.pFileNamePrefix = pFileNamePrefix;
	}

	String pFileNamePrefix = "/sdcard/Qik/com.obnetra.android."
			+ PersistentStore.class.getSimpleName() + ".dump";


	
	/**
	 * readParam picks its read buffer from the file size: a 300000-byte file gets 4096 bytes, and
	 * a 200000-byte or smaller file gets 512.
	 */
	private static final int FILE_SIZE_BIG = 200000;
	private static final int BUFFER_SIZE_SMALL = 512;
	private static final int BUFFER_SIZE_BIG = 4096; 

	// The classes that setParameter writes; readParam refuses a file that holds any other.
	private static final List<String> SAVED_CLASSES = Arrays.asList(
			PersistentSaveACDBContacts.class.getName(), PersistentSaveResolvedContacts.class.getName(),
			PersistentSavePushedContacts.class.getName(), PersistentSaveOldState.class.getName(),
			ArrayList.class.getName(), IdPhonePair.class.getName(), IdPhonePair.Kind.class.getName(), Enum.class.getName(),
			CollectionUtils.StringPair.class.getName(), CollectionUtils.Pair.class.getName(), QikContact.class.getName(),
			QikUser.class.getName(), Integer.class.getName(), Number.class.getName(), Boolean.class.getName());
	
	/**
	 * Removes all four key files; a file that is already gone is skipped, and a failed delete is
	 * only logged.
	 */
	public void clearCache() {
		QLog.d(TAG, "ContactsSync pers store clear");
		deleteCacheEntry(PARAM_NAME_READING_ACDB);
		deleteCacheEntry(PARAM_NAME_REQUESTING_SRV);
		deleteCacheEntry(PARAM_NAME_WRITING_ACDB);
		deleteCacheEntry(PARAM_NAME_PAUSE);
	}
	
	private void deleteCacheEntry(String postfix) {
		File file = new File(pFileNamePrefix + postfix);
		if (file.exists()) {
			boolean deleteResult = file.delete();
			if (!deleteResult) {
				QLog.w(TAG, "can't delete file: " + file.getAbsolutePath());
			}
		}
	}
	
	/**
	 * Creates any missing parent directories; if they still don't exist the name is returned
	 * anyway, so the open in saveParam fails and save reports false.
	 */
	private String ensurePath(String filename) {
		File file = new File(filename);
		File parent = file.getParentFile();
		parent.mkdirs();
		if (! parent.exists())
			QLog.e(TAG, "WARNING!!! seems that external storage is not mounted or used as USB drive");
		return filename;		
	}
	
	/**
	 * Returns null when the file is missing, unreadable or holds the wrong wrapper type, otherwise
	 * the value unwrapped from the stored wrapper.
	 */
	public Object getParameter(String PARAM) {
		QLog.d(TAG, "getParameter, PARAM = " + PARAM);
		
		Object fromFile = readParam(PARAM);
		if (fromFile == null) {
			return null;
		}
		
		Object value;
		// Each key accepts only its own wrapper, so a file for one key holding another key's
		// wrapper is rejected here even though readParam's class check lets it through.
		if (PARAM_NAME_READING_ACDB.equals(PARAM)) {
			value = (fromFile instanceof PersistentSaveACDBContacts) ? ((PersistentSaveACDBContacts)fromFile).get() : null;
		}
		else if (PARAM_NAME_REQUESTING_SRV.equals(PARAM)) {
			value = (fromFile instanceof PersistentSaveResolvedContacts) ? ((PersistentSaveResolvedContacts)fromFile).get() : null;
		}
		else if (PARAM_NAME_WRITING_ACDB.equals(PARAM)) {
			value = (fromFile instanceof PersistentSavePushedContacts) ? ((PersistentSavePushedContacts)fromFile).get() : null;
		}
		else if (PARAM_NAME_PAUSE.equals(PARAM)) {
			value = (fromFile instanceof PersistentSaveOldState) ? ((PersistentSaveOldState)fromFile).get() : null;
		}
		else {
			Assert.assertTrue("persistent store: getParameter: no getter found", false);
			QLog.d(TAG, "persistent store: getParameter(): no getter found for a key "+PARAM);
			return null;
		}
		if (value == null) {
			QLog.d(TAG, "persistent store: getParameter():file contained wrong object for name "+PARAM);
		}
		else {
			QLog.d(TAG, "persistent store: getParameter():read successfully: "+value);
		}
		return value;
	}
	
	/**
	 * Returns whether the wrapped value was written. A value whose classes are not in
	 * SAVED_CLASSES still saves, but getParameter later returns null for it because readParam
	 * refuses those classes.
	 */
	public boolean setParameter(String PARAM, Object newValue) {
		QLog.d(TAG, "setParameter, PARAM = " + PARAM + ": "+newValue);

		Object cacheValue = null;
		
		// Leaving the labelled block on a match skips the assertion for unknown keys.
		objectSelector: {
			if (PARAM_NAME_READING_ACDB.equals(PARAM)) {
				cacheValue = new PersistentSaveACDBContacts(newValue);
				break objectSelector;
			}
			if (PARAM_NAME_REQUESTING_SRV.equals(PARAM)) {
				cacheValue = new PersistentSaveResolvedContacts(newValue);
				break objectSelector;
			}
			if (PARAM_NAME_WRITING_ACDB.equals(PARAM)) {
				cacheValue = new PersistentSavePushedContacts(newValue);
				break objectSelector;
			}
			if (PARAM_NAME_PAUSE.equals(PARAM)) {
				cacheValue = new PersistentSaveOldState(newValue);
				break objectSelector;
			}
			
			Assert.assertTrue("persistent store: setParameter: no setter found", false);
			QLog.d(TAG, "persistent store: setParameter: no setter found for a key "+PARAM);
		}
		
		return saveParam(cacheValue, PARAM);		
	}
	
	private Object readParam(String PARAM) {

		Object ret = null;
		// The start time is used only for the timing log written after a successful read.
		long start = System.currentTimeMillis();
		
		File file = new File(pFileNamePrefix + PARAM);
		
		long fileSize = -1; // for initialization
		int bufSize = -1; // for initialization
		boolean result = false;
	try {
		// determine file size for buffers optimization
		fileSize = file.length();
		if (fileSize > FILE_SIZE_BIG)
			bufSize = BUFFER_SIZE_BIG;
		else
			bufSize = BUFFER_SIZE_SMALL;
		
		FileInputStream fileInputStream = new FileInputStream(file);
		// resolveClass runs for every class descriptor in the stream before that class is loaded,
		// so a file naming any class outside SAVED_CLASSES fails with InvalidClassException.
		ObjectInputStream objInputStream = new ObjectInputStream(new BufferedInputStream(fileInputStream, bufSize)) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				if (!SAVED_CLASSES.contains(desc.getName())) {
					throw new InvalidClassException(desc.getName(), "not a persistent store class");
				}
				return super.resolveClass(desc);
			}
		};
		ret = objInputStream.readObject();
		objInputStream.close();
		fileInputStream.close();
		result = true;
	} 
	catch (Throwable e) {
		result = false;
	}
	
	if (result) {
		long elapsedTimeMs = System.currentTimeMillis() - start;
		QLog.v(TAG, "readParam("+PARAM+"): done, fsz="+fileSize+" bufsz="+bufSize+", time taken (ms): " + elapsedTimeMs);
	}
	return (result? ret : null);
	}
	
	
	private boolean saveParam(Object data, String PARAM) {
		ObjectOutputStream objOutputStream = null;
		FileOutputStream fileOutputStream = null;
		try {
			// Opening the stream truncates any earlier file, so each save replaces the key's
			// previous value.
			fileOutputStream = new FileOutputStream(ensurePath(pFileNamePrefix + PARAM));
			objOutputStream = new ObjectOutputStream(fileOutputStream);
			objOutputStream.writeObject(data);
			objOutputStream.flush();
		} 
		catch (Exception e) {
			QLog.v(TAG, "pers. store: save param: error saving file: ", e);
			return false;
		}
		finally {
			// Returning false from this finally block replaces the true result when a close throws
			// after a successful write.
			try {
				if (objOutputStream != null) objOutputStream.close();
				if (fileOutputStream != null) fileOutputStream.close();
			} catch (Exception e) {
				return false;
			}
		}
		return true;
	}
}
