/*
 * Splits a byte range of the recording file into AVPacket records of at most 32 KiB, each with
 * offset, size, flags and time since recording start. It hands them to the instance
 * LivePacketQueue when one exists and the caller marks them as reference, and to the static queue
 * otherwise. getNextRefId then returns the id after the last packet built.
 */
package com.obnetra.android.record;

import android.os.SystemClock;
import android.util.Log;

import com.obnetra.android.database.AVPacket;
import com.obnetra.android.database.LivePacketQueue;
import com.obnetra.android.utilities.QLog;

public class StreamPacketizer {

	private static final String TAG = "StreamPacketizer";
	
	private final LivePacketQueue mLive;
	private int mProcessed;
	private final long mRecordingStartTime;
	
	private int mNextRefId;
	
	public StreamPacketizer(LivePacketQueue live, long recordingStartTime) {
		this.mLive = live;
		this.mRecordingStartTime = recordingStartTime;
    }
	
	public int getNextRefId() {
	    return mNextRefId;
    }

    public int scheduleBuffer(int offset, int length, int streamClientId, int refId, boolean reference, boolean containsAV, boolean isLastInTriple) {
		final int blockLength = 32 * 1024;
		try {
			// For example, length 70000 gives packets of 32768, 32768 and 4464 bytes at offset,
			// offset+32768 and offset+65536, with consecutive ref ids; a length of 0 or less adds
			// nothing.
			for (int i = 0, len = length; i < length; i += blockLength, len -= blockLength) {
				final int currentLen = Math.min(len, blockLength);
				AVPacket packet = new AVPacket();
				packet.streamId = streamClientId;
				packet.refId = refId;
				packet.containsAV = containsAV;
				packet.last = isLastInTriple; 
				packet.offset = offset + i;
				packet.size = currentLen;
				packet.sent = false;
				// recordingStartTime must come from SystemClock.uptimeMillis for this to be
				// milliseconds since recording start.
				packet.timestamp_offset = (int) (SystemClock.uptimeMillis() - mRecordingStartTime);

				QLog.d(TAG, "mLive:" + (mLive != null) + " live:" + reference);				
				if (mLive != null && reference) {
					mLive.add(packet);
				} else {
					LivePacketQueue.staticAdd(packet);
				}
				refId++;
			}
			mProcessed = length;
			mNextRefId = refId;
			return mProcessed;
		} catch (Exception e) {
			QLog.e(TAG, Log.getStackTraceString(e));
			// Packets added before the exception stay queued while 0 is returned.
			mProcessed = 0;
			mNextRefId = refId;
			return mProcessed;
		}
	}
	
	public void closeLivePacketQueue() {
		// Does nothing when no instance queue was given.
		if (mLive != null) {
			mLive.close();
		}
	}
}
