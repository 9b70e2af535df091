/*
 * Reports synchronization as supported only when QikUtil.isM2MApplication() returns true. Deletion
 * is handled by calling the database's markContactAs with the name's Qik name and true.
 */
package com.obnetra.android.contacts;

import com.obnetra.android.database.DB;
import com.obnetra.android.utilities.QikUtil;

public class SynchronizationConfig implements ISynchronizationConfig {

	@Override
	public boolean isSynchronizationSupported() {
		return QikUtil.isM2MApplication();
	}

	@Override
	public void markAsDeleted(QikName name) {
		DB.getInstance().markContactAs(name.getQikName(), true);
	}

}
