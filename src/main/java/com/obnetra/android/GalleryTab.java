package com.obnetra.android;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obnetra.android.database.dao.StreamMetadataDao;
import com.obnetra.android.database.model.StreamMetadataImpl;
import com.obnetra.android.ui.ScreenHeader;
import com.obnetra.android.ui.dialogs.aspect.QikListActivity;
import com.obnetra.android.ui.fileinfo.FileInfo;

import java.util.HashSet;
import java.util.Set;

/**
 * Gallery screen: the videos MediaDatasource lists (the app's own recordings, or the whole camera
 * roll when the capabilities allow it) with title, date, duration and upload state. Tapping one
 * opens its FileInfo. The list is rebuilt on every resume, which also covers the upload-finished
 * notification reaching this screen again through onNewIntent (SINGLE_TOP).
 */
public class GalleryTab extends QikListActivity {
	/** Thumbnail edge in dp; 64x64 thumbnails are kept in LocalThumbnailCache. */
	private static final int THUMBNAIL_SIZE = 64;

	private final SparseArray<Bitmap> thumbnails = new SparseArray<Bitmap>();
	private final Set<Integer> requested = new HashSet<Integer>();
	private GalleryAdapter adapter;

	/**
	 * Receives what=list position, obj=thumbnail; the executor's negative idle/active codes carry
	 * no bitmap.
	 */
	private final Handler thumbnailHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what >= 0 && msg.obj != null) {
				thumbnails.put(msg.what, (Bitmap) msg.obj);
				adapter.notifyDataSetChanged();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.gallery);
		((ScreenHeader) findViewById(R.id.header)).initHeader(R.string.home_gallery_title);

		adapter = new GalleryAdapter(this);
		setListAdapter(adapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A fresh cursor picks up the camera-roll capability as it is now; refresh drops the
		// entries cached for the old positions.
		StreamMetadataDao.resetMediaDb();
		StreamMetadataDao.refresh();
		thumbnails.clear();
		requested.clear();
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onDestroy() {
		StreamMetadataDao.unsubscribeFromThumbnailCreator();
		super.onDestroy();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent intent = new Intent(this, FileInfo.class);
		intent.putExtra(FileInfo.STREAM_INDEX, position);
		startActivity(intent);
	}

	private class GalleryAdapter extends BaseAdapter {
		private final LayoutInflater inflater;

		GalleryAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return StreamMetadataDao.getRowsCount();
		}

		@Override
		public StreamMetadataImpl getItem(int position) {
			return StreamMetadataDao.getEntryByIndex(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView != null ? convertView : inflater.inflate(R.layout.gallery_item, parent, false);
			StreamMetadataImpl entry = getItem(position);
			if (entry == null) {
				return view;
			}

			String title = entry.getTitle();
			((TextView) view.findViewById(R.id.title)).setText(title.length() > 0 ? title : getString(R.string.untitled));
			((TextView) view.findViewById(R.id.video_date)).setText(entry.getFormattedDate() + ", " + entry.getFormattedTime());
			((TextView) view.findViewById(R.id.video_duration)).setText(entry.getFormattedDuration());
			((TextView) view.findViewById(R.id.uploading_text)).setText(stateText(entry));

			((ImageView) view.findViewById(R.id.video_thumbnail)).setImageBitmap(thumbnails.get(position));
			if (requested.add(position)) {
				StreamMetadataDao.requestThumbnail(entry, THUMBNAIL_SIZE, THUMBNAIL_SIZE, true, thumbnailHandler, position);
			}
			return view;
		}

		private int stateText(StreamMetadataImpl entry) {
			switch (entry.getUploadState()) {
				case UPLOAD_REQUESTED:
					return R.string.gallery_stream_waiting;
				case UPLOAD_STARTED:
					return R.string.gallery_stream_uploading;
				case UPLOADED:
					return R.string.gallery_stream_uploaded;
				default:
					return R.string.gallery_stream_local;
			}
		}
	}
}
