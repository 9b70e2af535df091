/*
 * Shows the recent-calls tab of the contact list. Its options menu gets an item that clears the
 * call log and then requeries the list adapter so the emptied log shows at once. Each time the tab
 * becomes active, the missed-call title bar notification is cancelled.
 */
package com.obnetra.android.contacts;

import android.view.Menu;
import android.view.MenuItem;

import com.obnetra.android.CallLogProvider;
import com.obnetra.android.QikApp;
import com.obnetra.android.R;
import com.obnetra.android.utilities.NotificationConstants;
import com.obnetra.qikky.TitleBarNotificationHelper;

public class RecentCallsTab
	extends AbstractContactListActivity {

	private final static int MENU_CLEAR = Menu.FIRST;
	
	MenuItem clearCallHistory;
	
	public RecentCallsTab() {
		super(true);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		clearCallHistory = menu
				.add(0, MENU_CLEAR, 0, R.string.contacts_menu_clear_history)
				.setIcon(android.R.drawable.ic_menu_close_clear_cancel)
				.setAlphabeticShortcut('C');
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = true;
	
		switch (item.getItemId()) {
			case MENU_CLEAR: {
				CallLogProvider.getInstance().clean();
				// Requery after clean() so the list reflects the emptied call log without
				// reopening the tab.
				getContactsAdapter().requery();
				break;
			}
			
			default:
				// Any other item falls through to the parent activity, whose result is returned.
				processed = super.onOptionsItemSelected(item);
		}
			
		return processed;
	}

	@Override
	public void onTabActivate() {
		super.onTabActivate();
		TitleBarNotificationHelper
				.cancelNotification(QikApp.context(), NotificationConstants.QIK_MISSED_CALL);
	}
	
}
