package com.obnetra.android.utilities;

import java.io.File;

public class FileUtils {

	/**
	 * Deletes the file with the given filepath.
	 * If the file cannot be deleted, nothing happens and failure callback is not invoked.
	 * @param filepath The filepath of the file to delete.
	 */
	public static void deleteFile(String filepath) {
		deleteFile(new File(filepath));
	}
	
	/**
	 * Deletes the file.
	 * If the file cannot be deleted, nothing happens and failure callback is not invoked.
	 * @param file The File to delete.
	 */
	public static void deleteFile(File file) {
		deleteFile(file, null);
	}
	
	/**
	 * Deletes the file.
	 * If the file cannot be deleted, nothing happens and failure callback is invoked.
	 * @param file The File to delete.
	 */
	private static void deleteFile(final File file, FileCallback callback) {
		// A missing file counts as nothing to do, and the callback is not invoked.
		if(file.exists()) {
			if(!file.delete() && callback != null) {
				callback.onOperationFailed();
			}
		}
	}
	
	/**
	 * A CallBack to be invoked on failure,
	 * in order to take action on failure
	 *
	 */
	public static interface FileCallback {
		/**
		 * Invoked on failure
		 */
		public void onOperationFailed();
		
	}
}
