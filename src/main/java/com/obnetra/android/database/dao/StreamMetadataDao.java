/*
 * Builds StreamMetadataImpl objects by pairing rows of the media datasource (path, duration, date)
 * with stream records from the DB, and caches them by row index in a concurrent map. The cache is
 * cleared by refresh and persist, because row indices and titles can change underneath it. The
 * other static methods carry out actions on a stream: they write stream properties to the DB,
 * adjust upload counters and send the go-online intent. Thumbnails are produced off the caller's
 * thread by ThumbnailTask on one shared executor, and results are reported to the caller's
 * Handler.
 */
package com.obnetra.android.database.dao;

import android.database.DatabaseUtils;
import android.os.Handler;

import com.obnetra.android.StreamUploader;
import com.obnetra.android.database.DB;
import com.obnetra.android.database.Stream;
import com.obnetra.android.database.model.Privacy;
import com.obnetra.android.database.model.StreamMetadataImpl;
import com.obnetra.android.database.model.UploadState;
import com.obnetra.android.network.NetworkService;
import com.obnetra.android.utilities.CreamExecutor;
import com.obnetra.android.utilities.MemoryUtils;
import com.obnetra.android.utilities.QLog;
import com.obnetra.android.utilities.QikUtil;
import com.obnetra.android.utilities.StreamUploadsCounter;

import java.io.File;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import junit.framework.Assert;

public class StreamMetadataDao {
	private static final String TAG = "StreamMetadataDao";

	private static final String PROPERTY_TITLE = "title";
	/**
	 * Shared by every caller, so the progress handler set on it applies to all queued thumbnail
	 * tasks.
	 */
	private static final CreamExecutor thumbnailCreatorExecutor = new CreamExecutor(10, 80);
    /**
     * Keyed by datasource row index, not stream id, so entries go stale whenever the datasource is
     * updated.
     */
    private static final Map<Integer, StreamMetadataImpl> cache = new ConcurrentHashMap<Integer, StreamMetadataImpl>();

    private static DB getDB() {
		return DB.getInstance();
	}
	
	private static MediaDatasource getMediaDS() {
		return MediaDatasource.getInstance();
	}
	
	public static StreamMetadataImpl getEntryByIndex(int i) {
		StreamMetadataImpl entry;
		
		// A null lookup is never cached, so an index with no row is queried again on every call.
		if (cache.containsKey(i)) {
			entry = cache.get(i);
		} else {
			entry = doGetEntryByIndex(i);
			if (entry != null) cache.put(i, entry);
		}
		
		return entry;
	}
	
	public static StreamMetadataImpl getEntryByFilename(String filePath) {
		// The escaped, quoted path is only for the media datasource lookups; the DB gets the raw
		// path.
		String quotedFilePath = DatabaseUtils.sqlEscapeString(filePath);
		StreamMetadataImpl meta = getDB().getOrCreateStream(filePath, getMediaDS().getDuration(quotedFilePath));
		meta.setDate(getMediaDS().getDate(quotedFilePath));
		// A negative datasource date is replaced by the file's modification time; if the file is
		// missing, the negative date stays.
		if (meta.getDate() < 0) {
			File f = new File(filePath);
			if (f.exists()) {
				meta.setDate(f.lastModified());
			}
		}
		return meta;
	}		
	
	private static StreamMetadataImpl doGetEntryByIndex(int i) {
		MediaDatasource dataSource = getMediaDS();
		StreamMetadataImpl meta = null;
		// Returns null when the datasource cannot move to row i.
		if (dataSource.moveTo(i)) {
			String filePath = dataSource.getFilename();
			long duration = dataSource.getDuration();
			long date = dataSource.getDate();

			meta = getDB().getOrCreateStream(filePath, duration);
			meta.setDate(date);
		}
		return meta;
	}

	public static void requestThumbnail(StreamMetadataImpl entry, float iconWidth, float iconHeight, boolean isDPs, Handler handler, int message) {
		ThumbnailTask thumbnailTask = new ThumbnailTask(entry.getFileName(), iconWidth, iconHeight, isDPs, handler, message);
		// The last handler passed in replaces any earlier one for all tasks on the shared
		// executor.
		thumbnailCreatorExecutor.setProgressHandler(handler);
		thumbnailCreatorExecutor.execute(thumbnailTask);
	}
	
	/**
	 * If you declared handler which processes messages from thumbnail creator, call this method to disconnect handler from thumbnail creator.
	 */
	public static void unsubscribeFromThumbnailCreator() {
		thumbnailCreatorExecutor.setProgressHandler(null);
	}
	
	public static int getRowsCount() {
		return getMediaDS().getCount();
	}

	/**
	 * Updating the datasource first and then clearing the cache keeps later index lookups from
	 * returning rows of the old cursor.
	 */
	public static void refresh() {
		getMediaDS().update();
		cache.clear();
    }
	
	/**
	 * Only the title is written; the whole cache is dropped so cached entries re-read it.
	 */
	public static StreamMetadataImpl persist(StreamMetadataImpl entry) {
		getDB().setStreamProperty(entry.getStreamId(), PROPERTY_TITLE, entry.getTitle(), true);
		cache.clear();
		return entry;
	}
	
	/**
	 * Index i must resolve to an entry, since the result is used without a null check; the cache
	 * is left as is.
	 */
	public static void uploadTitle(int i) {
		StreamMetadataImpl entry = getEntryByIndex(i);
		getDB().setStreamProperty(entry.getStreamId(), PROPERTY_TITLE, entry.getTitle(), true);
	}
	
	public static String[] getTitles() {
		return getDB().getTitles();
	}

	public static void pushSharing() {
		getDB().pushSharingUpdate();
	}
	
	/**
	 * PRIVATE becomes PUBLIC and is stored as "all"; anything else becomes PRIVATE, stored as
	 * "self", the same strings the StreamMetadataImpl constructor parses.
	 */
	public static StreamMetadataImpl togglePrivacy(StreamMetadataImpl meta) {
		boolean isPublic = meta.getPrivacy()==Privacy.PRIVATE;
		meta.setPrivacy(isPublic ? Privacy.PUBLIC : Privacy.PRIVATE);
		String privacy = isPublic ? "all" : "self";
    	getDB().setStreamProperty(meta.getStreamId(), "privacy", privacy, false);
		if(!meta.isLocal())
			NetworkService.sendGoOnlineIntent();
    	return meta;
	}
	
	/**
	 * The stream id must not be -1. Returns true whenever uploading is allowed, even for a
	 * non-local stream, where only the go-online intent is sent.
	 */
	public static boolean tryUploadStream(StreamMetadataImpl meta) {
		boolean upload = false;
		Assert.assertFalse(meta.getStreamId() == -1);
		if (QikUtil.canUpload()) {
			if (meta.isLocal()) meta.requestUpload();
			NetworkService.sendGoOnlineIntent();
			upload = true;
		}
		return upload;
	}

	public static void deleteStream(StreamMetadataImpl meta) {
		// Read before onDeletedOnServer below resets the state to LOCAL; reading it later would
		// skip the cancellation.
		final boolean cancelUploading = meta.isUploading();
		if(meta.getUploadState() == UploadState.UPLOAD_REQUESTED)
			StreamUploadsCounter.updatePendingUploads();
		final String filePath = meta.getFileName();
		File f = new File(filePath);
		// A failed delete is only logged, and the rest of the deletion still runs.
		if(f.exists()){
			if(f.delete()) QLog.v(TAG, "File " + filePath + " was deleted");
			else QLog.e(TAG, "File " + filePath + " wasn't deleted!");
		}
		if(cancelUploading){
			QLog.v(TAG, "Stream is currently uploading. Going to cancel it.");
			// When the uploader cannot cancel the stream, its queued packets are removed from the
			// DB instead.
			if(!StreamUploader.cancelUploadingStream(meta.getStreamId())){
				QLog.v(TAG, "Deleting packets for " + meta.getStreamId());
				DB.getInstance().deleteStreamPackets(meta.getStreamId());
			}
		}
		meta.onDeletedOnServer();
		getDB().setStreamProperty(meta.getStreamId(), "deleted", "true", true);
		StreamUploadsCounter.refreshPendingStreamCount();
		NetworkService.sendGoOnlineIntent();
		getMediaDS().deleteEntry(filePath);
		DB.getInstance().setStreamRequested(meta.getStreamId(), false);
	}

	public static void resetMediaDb() {
		getMediaDS().hardResetCursor();		
	}

	public static void refreshUploadStatus() {
		// Refreshes only with enough internal memory and mounted storage; otherwise the cache and
		// datasource stay as they were.
		if (MemoryUtils.isEnoughInternalMemory() && QikUtil.isStorageMounted()) {
			refresh();
		}
	}

	/**
	 * Duplicate stream ids collapse, so the set can be smaller than the array.
	 */
	public static HashSet<Integer> streamsToIds(Stream[] streams) {
		HashSet<Integer> ids = new HashSet<Integer>(streams.length);
		for(Stream stream : streams)
			ids.add(stream.streamId);
		return ids;
	}
	
}
