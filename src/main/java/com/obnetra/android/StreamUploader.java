/*
 * Keeps one UploadJob thread per stream id in the jobs map: uploadExistingStream adds and starts
 * it, cancelUploadingStream flags it, and the job removes itself when run ends. Each job reads the
 * stream row, drops the stream's old packets and packetizes the file according to its protocol.
 * All access to jobs happens under the map's own lock.
 */
package com.obnetra.android;

import android.os.SystemClock;

import com.obnetra.android.database.DB;
import com.obnetra.android.database.Stream;
import com.obnetra.android.record.StreamFinalizer;
import com.obnetra.android.record.StreamPacketizer;
import com.obnetra.android.record.util.BoxFinder;
import com.obnetra.android.utilities.QLog;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Map;

/**
 * Queues the packets of an already recorded file for upload. The file is cut into AV packets in
 * the DB on a background thread, the same way a recording is: a server-parsed stream (protocol 2)
 * through StreamFinalizer, a file upload (protocol 3) in plain 32 KiB data packets. SenderThread
 * then sends them once the stream is marked as requested.
 */
public class StreamUploader {

	private static final String TAG = "StreamUploader";

	/**
	 * Size of every data packet scheduleUpload makes, except possibly the last one.
	 */
	private static final int PACKET_SIZE = 32 * 1024;

	private static final byte[] MDAT = {'m', 'd', 'a', 't'};

	/** Packetizing jobs that are still running, by stream id. */
	private static final Map<Integer, UploadJob> jobs = new HashMap<Integer, UploadJob>();

	private StreamUploader() {
	}

	/**
	 * Starts cutting the file into packets; packets left from an earlier upload of the stream are
	 * dropped first. Does nothing while a job for the stream is still running.
	 */
	public static void uploadExistingStream(int streamId, String fileName) {
		// The check and the insert happen under one lock, so two calls for the same id start only
		// one thread.
		synchronized (jobs) {
			if (jobs.containsKey(streamId)) {
				QLog.d(TAG, "Stream " + streamId + " is already being prepared for upload");
				return;
			}
			final UploadJob job = new UploadJob(streamId, fileName);
			jobs.put(streamId, job);
			job.start();
		}
	}

	/**
	 * Cancels a packetizing job that is still running for the stream; the job then deletes the
	 * stream's packets when it stops. Returns false when no job was running.
	 */
	public static boolean cancelUploadingStream(int streamId) {
		synchronized (jobs) {
			final UploadJob job = jobs.get(streamId);
			if (job == null) {
				return false;
			}
			// Only sets the flag; the work in progress goes on, and the packets are deleted in
			// run's finally block once it ends.
			job.cancelled = true;
			QLog.d(TAG, "Upload of stream " + streamId + " cancelled");
			return true;
		}
	}

	private static class UploadJob extends Thread {

		private final int streamId;
		private final String fileName;
		/**
		 * volatile because it is set on the caller's thread and read on the job thread.
		 */
		private volatile boolean cancelled = false;

		UploadJob(int streamId, String fileName) {
			super(TAG);
			this.streamId = streamId;
			this.fileName = fileName;
		}

		@Override
		public void run() {
			try {
				final DB db = DB.getInstance();
				final Stream stream = db.getStream(streamId);
				if (stream == null) {
					QLog.w(TAG, "No stream " + streamId + " for " + fileName);
					return;
				}
				// Comes after the null check, so a missing stream leaves the DB untouched.
				db.deleteStreamPackets(streamId);
				if (stream.protocol == Stream.PROTOCOL_SERVER_PARSED) {
					scheduleServerParsed();
				} else {
					scheduleUpload();
				}
			} catch (IOException e) {
				QLog.e(TAG, "Failed to prepare " + fileName + " for upload", e);
			} finally {
				// The job leaves the map even after an IOException or a missing stream, so a later
				// call can start a new job.
				synchronized (jobs) {
					jobs.remove(streamId);
				}
				if (cancelled) {
					DB.getInstance().deleteStreamPackets(streamId);
				}
			}
		}

		/**
		 * Runs a StreamFinalizer on this thread, as after a recording whose live part ended at the
		 * mdat payload: the head goes out as packet 0, the rest from packet 1.
		 */
		private void scheduleServerParsed() throws IOException {
			// The file and its channel stay open here; both go to the finalizer together with the
			// payload offset.
			final RandomAccessFile file = new RandomAccessFile(fileName, "r");
			final FileChannel channel = file.getChannel();
			final BoxFinder boxFinder = new BoxFinder();
			int position = boxFinder.findBoxOffset(channel, MDAT);
			if (position < 0) {
				QLog.w(TAG, "No mdat box in " + fileName);
				file.close();
				return;
			}
			if (boxFinder.is64Bit(channel, position)) {
				position += 12;
			}
			final StreamFinalizer finalizer = new StreamFinalizer(fileName,
					new StreamPacketizer(null, SystemClock.uptimeMillis()), file, channel, position,
					streamId, Stream.PROTOCOL_SERVER_PARSED, QikApp.context(), null, null, 0, null);
			finalizer.setAVPacketRefId(1);
			finalizer.run();
		}

		/**
		 * Splits the whole file into data packets from ref id 0, the final one marked last.
		 */
		private void scheduleUpload() throws IOException {
			final RandomAccessFile file = new RandomAccessFile(fileName, "r");
			final int size;
			try {
				size = (int) file.length();
			} finally {
				file.close();
			}
			if (size == 0) {
				QLog.w(TAG, "Empty file " + fileName);
				return;
			}
			// For 70000 bytes: 70000 % 32768 = 4464, so the first call covers bytes 0 to 65535 and
			// the last packet holds 4464 bytes. An exact multiple such as 65536 makes the last
			// packet a full 32768 bytes and the first call 32768 bytes long.
			final int lastSize = size % PACKET_SIZE == 0 ? PACKET_SIZE : size % PACKET_SIZE;
			final StreamPacketizer packetizer = new StreamPacketizer(null, SystemClock.uptimeMillis());
			packetizer.scheduleBuffer(0, size - lastSize, streamId, 0, false, true, false);
			// Starts at the ref id the first call left next, and this is the only call whose last
			// flag is set.
			packetizer.scheduleBuffer(size - lastSize, lastSize, streamId, packetizer.getNextRefId(), false, true, true);
		}
	}
}
