package com.obnetra.android.contacts;

/**
 * Class to group specific synchronizer creation and operation properties.
 */
public interface ISynchronizationConfig {

	/**
	 * Mark specified qik name as deleted.
	 * 
	 * @param name Qik name to be marked.
	 */
	public abstract void markAsDeleted(QikName name);

	/**
	 * Indicate whether synchronization is supported on current OS.
	 * 
	 * @return TRUE if synchronization is supported.
	 */
	public abstract boolean isSynchronizationSupported();

}
