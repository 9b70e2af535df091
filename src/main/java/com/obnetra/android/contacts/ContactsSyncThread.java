/*
 * Thread that owns one ContactsSynchronizer, built in the constructor so the service can forward
 * actions to it before or while run executes. run lowers the thread priority to the lowest level
 * and then performs the sync on this thread.
 */
package com.obnetra.android.contacts;

import android.accounts.Account;
import android.content.Context;

import com.obnetra.android.utilities.QikUtil;
import com.obnetra.android.utilities.StringUtils;

/**
 * A low priority thread to execute a contacts sync.
 */
public class ContactsSyncThread extends Thread {
	
	private ContactsSynchronizer synchronizer;
	
	public ContactsSyncThread(Context context, ISynchronizationConfig config,
			String broadcastAction, boolean forceUpdate) {
		super(ContactsSyncThread.class.getSimpleName());
		synchronizer = new ContactsSynchronizer(context, config, this,
						broadcastAction);
		synchronizer.setForceUpdate(forceUpdate);
	}

	public ContactsSynchronizer getSynchronizer() {
		return synchronizer;
	}

	@Override
	public void run() {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);

		Account account = AuthUtil.getAccountManager().getQikAccount();
		String deviceId = QikUtil.getDeviceId();
		// Without an account, or with a blank device id, the thread ends at once; the service then
		// sees it as not alive and starts a fresh one on the next START.
		if (account == null || StringUtils.isBlank(deviceId)) {
			// no active Qik account or no device id: nothing to synchronize
			return;
		}
		synchronizer.performSync(account);
	}

}
