/*
 * Signs the user off in the background. The static runCount lets only the first of several
 * overlapping tasks show the toast and run the cleanup. Cleanup stops the engine and network
 * services, clears cookies, and removes contacts, device id, cache, account, ini file,
 * preferences, global data and call log, each step in its own try so one failure does not stop the
 * rest, and then cancels notifications. The static onResume helper sends any activity not marked
 * DeviceIDNotRequired to the signed-off screen once no device id remains.
 */
package com.obnetra.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import com.obnetra.android.contacts.ContactsSyncAdapterService;
import com.obnetra.android.database.dao.CacheService;
import com.obnetra.android.m2m.service.QikEngineService;
import com.obnetra.android.network.NetworkService;
import com.obnetra.android.network.contacts.WebContacts;
import com.obnetra.android.ui.dialogs.DialogAction;
import com.obnetra.android.utilities.NotificationConstants;
import com.obnetra.android.utilities.QLog;
import com.obnetra.android.utilities.QikAsyncTask;
import com.obnetra.android.utilities.QikUtil;
import com.obnetra.android.utilities.Web;
import com.obnetra.qikky.TitleBarNotificationHelper;

public class SignOffTask extends QikAsyncTask<Void, Void, Void> {
	
	public static final String TAG = "SignOff";

	private final Context context;

	/**
	 * Raised in onPreExecute and lowered in onPostExecute. For example, task A starts (1, runs
	 * cleanup), B starts before A ends (2, skips), A ends (1), B ends (0).
	 */
	static int runCount = 0;
	/**
	 * Set on the UI thread in onPreExecute, hence volatile. A second task starting before the
	 * first reaches the background resets it to false, so each task reads its own copy.
	 */
	static volatile boolean runme = false;
	/** This task's own copy of runme, taken in onPreExecute and read in the background. */
	private boolean runThis = false;
	
	public SignOffTask(final Context context) {
		this.context = context;
	}
	
	@Override
	protected void onPreExecute() {		
		runCount++;
		runme = runCount == 1;
		runThis = runme;
		if (runThis) Toast.makeText(context, R.string.signing_off, Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onPostExecute(final Void result) {
		runCount--;
	}

	@Override
	protected Void doInBackgroundInternal(final Void... params) {
		// A task whose copy is false does nothing in the background.
		if (runThis) doCleanUp();
		return null;
	}
	
	private void doCleanUp() {
		// The services are stopped before their stored data is removed.
		context.stopService(new Intent(context, QikEngineService.class));
		context.stopService(new Intent(context, NetworkService.class));
		// On older platform versions CookieSyncManager must exist before CookieManager is used.
		CookieSyncManager.createInstance(context);
		CookieManager.getInstance().removeAllCookie();
		// This step alone catches Throwable, so errors as well as exceptions are logged and
		// skipped.
		try {ContactsSyncAdapterService.actionStopSync(context);} catch (Throwable t){ QLog.w(TAG, "Failed to stop contacts syncronization"); }
		// Deletes the user's contact list on the server.
		try { new WebContacts(Web.contacts()).delete(); } catch (Exception e){QLog.w(TAG, "Failed to delete contact list from server");}
		try { QikUtil.dropDeviceId();} catch (Exception e){ QLog.w(TAG, "Failed to dropDeviceId()"); }
		try { CacheService.dropCache(); } catch (Exception e){ QLog.w(TAG, "Failed dropCache()"); }
		try { QikUtil.dropAccount(); } catch (Exception e){ QLog.w(TAG, "Failed to dropAccount()"); }
		try {QikUtil.deleteQikIniFile();} catch (Exception e){QLog.w(TAG, "Failed to dropAccount()");}
		try {QikUtil.cleanAllPreferences();} catch (Exception e){QLog.w(TAG, "Failed to dropAccount()");}
		try { QikApp.context().getGlobal().clear(); } catch (Exception e) { QLog.w(TAG, "Failed to clear global data"); }
		try { CallLogProvider.getInstance().clean(); } catch (Exception e){ QLog.w(TAG, "Failed to dropAccount()");}
		// These cancellations are outside any try, so an exception here ends the cleanup.
		TitleBarNotificationHelper.cancelNotification(QikApp.context(), R.string.qtn_upload_finished_ticker);
		// The missed-call and new-mail notifications are cancelled alongside it.
		TitleBarNotificationHelper.cancelNotification(QikApp.context(), NotificationConstants.QIK_MISSED_CALL);
		TitleBarNotificationHelper.cancelNotification(QikApp.context(), NotificationConstants.NEW_MAIL);
	}
	
	// Sends the user to the signed-off screen when there is no device id
	public static void onResume(Activity activity){
		if((!(activity instanceof DeviceIDNotRequired)) && (QikUtil.getDeviceId() == null)){
			activity.startActivity(DialogAction.SIGNED_OFF_INTENT);
			activity.finish();
		}
	}
}
