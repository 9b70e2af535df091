/*
 * Single-method callback that hands a StreamMetadataImpl to the implementer of onStreamDeleted.
 */
package com.obnetra.android.ui.dialogs;

import com.obnetra.android.database.model.StreamMetadataImpl;

public interface StreamDeleteListener {

	public void onStreamDeleted(StreamMetadataImpl stream);
}
