/*
 * Contact list tab that adds a refresh entry to the options menu, which starts a contacts sync
 * through ContactsSyncAdapterService, and hands search requests to its parent activity.
 */
package com.obnetra.android.contacts;

import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;

import com.obnetra.android.R;

public class ContactListTab extends AbstractContactListActivity {

    public ContactListTab() {
        super(false);
    }

    /**
     * Item id matched in onOptionsItemSelected; if the superclass menu used the same id, this
     * class would intercept that item.
     */
    private static final int MENU_SYNC = 2;

    MenuItem forceSync;
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        Drawable d = getResources().getDrawable(android.R.drawable.ic_popup_sync);
        d.setLevel(10000);
        forceSync = menu.add(0, MENU_SYNC, 0, R.string.contacts_menu_refresh)
                .setIcon(R.drawable.refresh_icon)
                .setAlphabeticShortcut('S');
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        // Only the refresh item is handled here and consumed by returning true; every other item
        // goes to the superclass.
        if (item.getItemId()==MENU_SYNC) {
            ContactsSyncAdapterService.actionStartSync(this, true);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Relies on the tab being hosted inside a parent activity, since getParent() returns null
     * otherwise.
     */
    @Override
    public boolean onSearchRequested() {
        return getParent().onSearchRequested();
    }
    
}
