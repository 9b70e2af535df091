/*
 * Reuses GalleryTab's list and changes only what a tap does when the activity was started for
 * picking.
 */
package com.obnetra.android;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.obnetra.android.database.dao.StreamMetadataDao;

/**
 * The gallery as a picker: started with "mode" = MODE_PICK (Compose), a tapped video is returned
 * as RESULT_OK with its path in the "filename" extra. In any other mode it behaves as GalleryTab.
 */
public class QikGallery extends GalleryTab {
	public static final int MODE_PICK = 2;

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		if (getIntent().getIntExtra("mode", 0) == MODE_PICK) {
			// The row position is used as the index into StreamMetadataDao, so this relies on the
			// list showing the entries in that same order.
			setResult(RESULT_OK, new Intent().putExtra("filename", StreamMetadataDao.getEntryByIndex(position).getFileName()));
			finish();
		} else {
			super.onListItemClick(l, v, position, id);
		}
	}
}
