package com.obnetra.android;

import android.net.Uri;
import android.widget.ListView;

/**
 * Contract of the contact and call log list adapters: the content to observe, the list that shows
 * the avatars, and the spinner and search filters.
 */
public interface IContactsAdapter {

	/**
	 * The content URI whose changes require a requery.
	 */
	Uri getUri();

	/**
	 * The list view whose rows receive the loaded avatars.
	 */
	void setListView(ListView listView);

	/**
	 * The value of the filter chosen in the spinner.
	 */
	void setCustomFilter(int filter);

	/**
	 * The display name typed in the search.
	 */
	void setDisplayNameFilter(String displayNameFilter);
}
