/*
 * Waits on a background thread until a recorded MP4 file is marked complete, then finds its moov
 * and mdat boxes and splits the file into byte-range packets through a StreamPacketizer. run first
 * polls one byte of the file through waitForFileCompletion. Only when that succeeds and the
 * protocol is Stream.PROTOCOL_SERVER_PARSED does it read aux data, choose the head-moov or
 * tail-moov layout and schedule ranges. The file and channel passed in are closed when run ends,
 * after which the packet queue is closed and a media scan is requested.
 */
package com.obnetra.android.record;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import com.obnetra.android.database.Stream;
import com.obnetra.android.record.util.AuxConfigurationSender;
import com.obnetra.android.record.util.AuxDetector;
import com.obnetra.android.record.util.BoxFinder;
import com.obnetra.android.utilities.QLog;
import com.obnetra.android.utilities.QikUtil;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class StreamFinalizer extends Thread {

    private String mFileName;
    private static final String TAG = "StreamFinalizer";

    /**
     * Four-character box types of the ISO base media (MP4) file format, handed to BoxFinder as
     * search keys.
     */
    private static final byte[] MOOV = {'m', 'o', 'o', 'v'};
    private static final byte[] MDAT = {'m', 'd', 'a', 't'};

    private final StreamPacketizer mPacketScheduler;

    private final RandomAccessFile mFile;
    private final FileChannel mFileChannel;
    /**
     * File position already parsed before this thread runs; AV scheduling and the moov search both
     * start from it.
     */
    private final int mFileChannelPosition;
    private final int mCurrentStreamClientId;
    private final int mProtocol;
    private BoxFinder boxFinder;
    /**
     * Byte length of each range schedulePart hands to the packetizer, which splits ranges further
     * into packets of at most 32 KiB.
     */
    private int bufferCapacity = Constants.BUFFER_CAPACITY; // default value
    /**
     * volatile so that isRunning, called from another thread, sees the value written in start.
     */
    private volatile boolean running = false;

    /**
     * Result codes of the polling loop in waitForFileCompletion; only COMPLETE makes it return
     * true.
     */
    private static final int FAILED = 1;
    private static final int COMPLETE = 0;
    private static final int INCOMPLETE = -1;

    private static final boolean IS_LAST = true;

    private static final boolean PACKET_META = false;
    private static final boolean PACKET_AV = true;
    /**
     * Next ref id for packets from schedulePart; it advances once per scheduled range and is
     * seeded through setAVPacketRefId.
     */
    private int mAVPacketRefId;
    private final Context context;

    private StorageMonitor storageMonitor;
    private final Quality quality;
    private final int rotation;
	private final Camera.Parameters cameraParameters;


    public StreamFinalizer(String fileName, StreamPacketizer packetScheduler, RandomAccessFile file, FileChannel fileChannel, int fileChannelParsePosition,
            int streamClientId, int protocol, Context context, StorageMonitor storageMonitor, Quality quality, int rotation, Camera.Parameters cameraParameters)

    {
        super("StreamFinalizer");
        this.mFileName = fileName;
        this.mFile = file;
        this.mFileChannel = fileChannel;
        this.mFileChannelPosition = fileChannelParsePosition;
        this.mCurrentStreamClientId = streamClientId;
        this.mProtocol = protocol;
        this.mPacketScheduler = packetScheduler;
        this.boxFinder = new BoxFinder();
        this.context = context;
        this.storageMonitor = storageMonitor;
        this.quality = quality;
        this.rotation = rotation;
        this.cameraParameters = cameraParameters;
    }

    public boolean isRunning() {
        return running;
    }

    private void setRunning(boolean running) {
        this.running = running;
    }

    public void setBoxFinder(BoxFinder boxFinder) {
        this.boxFinder = boxFinder;
    }

    public void setBufferCapacity(int bufferCapacity) {
        this.bufferCapacity = bufferCapacity;
    }

    private boolean waitForFileCompletion() throws IOException {
        final ByteBuffer buf = ByteBuffer.allocate(Constants.BUFFER_CAPACITY_ONE_BYTE);
        int waitResult = INCOMPLETE;// transcoding is not finished
        QLog.v(TAG, "waiting the file to be encoded fully");
        // Timeout counter: the loop fails on the eleventh poll that still reads a zero byte, so
        // after about 22 seconds at 2 seconds per poll.
        int count = 10;
        while (waitResult == INCOMPLETE) {
            try {
                QLog.v(TAG, "still waiting");
                // wait for transcoding and check it each 2 seconds
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                // An interrupt only cuts the current sleep short; the loop keeps polling.
                QLog.e(TAG, Log.getStackTraceString(e));
            }
            ((Buffer) buf).clear();
            // if it's 0 - transcoding is not finished,
            // if it's > 0 encoding is over
            mFileChannel.read(buf, 3);
            if (buf.get(0) != 0) {
                QLog.v(TAG, "file is transcoded");
                waitResult = COMPLETE;
            } else if (storageMonitor != null && storageMonitor.isMemoryFull()) {
                QLog.w(TAG, "memory is full");
                waitResult = FAILED;
            } else if (--count < 0) {
                QLog.v(TAG, "encoding error, closing finalizer");
                mFileChannel.close();
                mFile.close();
                waitResult = FAILED;
            }
        }
        return waitResult == COMPLETE;
    }

    @Override
    public void run() {
        try {
            // Packets are only scheduled for protocol 2. For any other protocol, or a failed wait,
            // the file is closed in the finally block.
            if (waitForFileCompletion() && mProtocol == Stream.PROTOCOL_SERVER_PARSED) {
                QLog.v(TAG, "started");
                QLog.v(TAG, "parsed to " + mFileChannelPosition);
                // Searches for moov from the already parsed position up to Integer.MAX_VALUE.
                int offset = boxFinder.findBoxOffset(mFileChannel, MOOV, mFileChannelPosition, Integer.MAX_VALUE, true);
                int mdatOffset = boxFinder.findBoxOffset(mFileChannel, MDAT);
                // Aux extraction is best-effort: any exception is logged and scheduling goes on
                // without it.
                if (QikUtil.support22()) {
                    try {
                        AuxDetector auxDetector = new AuxDetector();
                        final byte[] videoAux = auxDetector.getVideoAux(mFileChannel, offset);
                        final byte[] audioAux = auxDetector.getAudioAux(mFileChannel, offset);
                        QLog.v(TAG, "video-aux: " + Base64.encodeToString(videoAux, Base64.DEFAULT));
                        QLog.v(TAG, "audio-aux: " + Base64.encodeToString(audioAux, Base64.DEFAULT));
                        if (quality != null) {
							// Base64.DEFAULT output contains line breaks, so the strings stored
							// here end with a newline.
							RecordingParameters.updateAux(quality, Base64.encodeToString(videoAux, Base64.DEFAULT),
									Base64.encodeToString(audioAux, Base64.DEFAULT), rotation);
                            // The aux configuration, with camera parameters and rotation, is sent
                            // only when QikUtil.isDev() holds.
                            if (QikUtil.isDev()) {
	        					AuxConfigurationSender auxCfgSender = new AuxConfigurationSender(quality);
	        					auxCfgSender.setCameraParameters(cameraParameters);
	        					auxCfgSender.setVideoAux(videoAux);
	        					auxCfgSender.setAudioAux(audioAux);
	        					auxCfgSender.setRotation(rotation);
	        					auxCfgSender.send();
							}
                        }
                    } catch (Exception e) {
                        QLog.e(TAG, "Couldn't get aux from video", e);
                    }
				}
                // This check must come before both the comparison and the head-moov range below,
                // because both use the adjusted mdat offset.
                if (boxFinder.is64Bit(mFileChannel, mdatOffset)) {
                    // skip the extended 64-bit box header
                    mdatOffset += Constants.ADDITIONAL_OFFSET_64BIT_MP4;
                }
                // A moov that lies after mdat means the file keeps its metadata at the tail.
                if (offset > mdatOffset) {
                    scheduleForTailMoov(offset, mdatOffset);
                } else {
                    scheduleForHeadMoov(mdatOffset);
                }
                
                
                QLog.v(TAG, "closed");
                // The finally block closes these again; closing an already closed channel or file
                // has no effect.
                mFileChannel.close();
                mFile.close();
            }
        } catch (IOException e) {
            QLog.e(TAG, Log.getStackTraceString(e));
        } finally {
            try {
                mFileChannel.close();
                mFile.close();
            } catch (IOException e) {
                QLog.e(TAG, Log.getStackTraceString(e));
            }
            // Runs after a failed wait or a non-parsed protocol as well as after success, so the
            // live queue is closed and a scan is requested in each case.
            mPacketScheduler.closeLivePacketQueue();
            onFinalizerDone(mCurrentStreamClientId);// in the end we have to clean up
        }
    }

    /**
     * Head-moov layout: bytes from 0 up to mdatOffset go out as meta packets with ref ids starting
     * at 0. Then everything from the parsed position to the current file size goes out as AV
     * packets, with the final one flagged last.
     */
    private void scheduleForHeadMoov(int mdatOffset) throws IOException {
        // we have to insert moov boxes at the beginning and at the end
        QLog.d(TAG, "Scheduling packets (head MOOV)...");
        // insert head moovs
        mPacketScheduler.scheduleBuffer(0 /* scheduleRangeStart */, mdatOffset /* scheduleRangeEnd */, mCurrentStreamClientId, 0 /*
                    * packet ref id of
                    * head moov
                    */, true, PACKET_META, !IS_LAST);
        // insert the rest of boxes
        schedulePart(mFileChannelPosition, (int)mFileChannel.size(), PACKET_AV, IS_LAST);
    }

    /**
     * Tail-moov layout: the span from the parsed position up to moov goes out as AV packets, then
     * the head bytes up to mdat as meta packets with ref ids from 0, then moov through the end of
     * the file as meta packets flagged last.
     */
    private void scheduleForTailMoov(int offset, int mdatOffset) throws IOException {
        // we have to insert moov boxes at the beginning (mdat and meta) and at
        // the end of stream
        QLog.d(TAG, "Scheduling packets (tail MOOV)...");
        // parse ftyp + meta
        if (mFileChannelPosition < offset) {
            // Skipped when parsing already reached moov, since the range would then be empty or
            // negative.
            schedulePart(mFileChannelPosition, offset);
        }
        // insert mdat + meta
        mPacketScheduler.scheduleBuffer(0, mdatOffset, mCurrentStreamClientId, 0, true, PACKET_META, !IS_LAST);
        schedulePart(offset, (int)mFileChannel.size(), PACKET_META, IS_LAST);// insert moov
        // into the end
    }

    /**
     * Shorthand for an AV range that is not the last one.
     */
    private void schedulePart(int scheduleRangeStart, int scheduleRangeEnd) {
        schedulePart(scheduleRangeStart, scheduleRangeEnd, PACKET_AV, !IS_LAST);
    }

    private void schedulePart(int scheduleRangeStart, int scheduleRangeEnd, boolean packetMainType, boolean isLastInTriple) {
        // Number of whole buffers in the range. For example, 100000 bytes with a capacity of 32768
        // gives 3 full buffers at +0, +32768 and +65536, then a tail of 1696 bytes from +98304.
        final int count = (scheduleRangeEnd - scheduleRangeStart) /bufferCapacity;
        int offset = scheduleRangeStart;
        for (int i = 0; i < count; i++) {
            scheduleBuffer(offset, packetMainType);
            offset += bufferCapacity;
        }
        // the last packet is shorter - except when we were encoding by 32k block
        mPacketScheduler.scheduleBuffer(offset, scheduleRangeEnd - offset, mCurrentStreamClientId, mAVPacketRefId,
                PACKET_AV, packetMainType, isLastInTriple);
        // The tail call takes its own ref id. When the range is an exact multiple of
        // bufferCapacity its length is 0, the packetizer adds no packet, and the id is still
        // consumed.
        ++mAVPacketRefId;
    }

    private void scheduleBuffer(int offset, boolean packetMainType) {
        // Only the tail of a range carries isLastInTriple; full buffers are passed with the last
        // flag off.
        mPacketScheduler.scheduleBuffer(offset, bufferCapacity, mCurrentStreamClientId, mAVPacketRefId, PACKET_AV, packetMainType, !IS_LAST);
        ++mAVPacketRefId;
    }


    @Override
    synchronized public void start() {
        // Set before super.start so that isRunning already reports true when start returns.
        setRunning(true);
        super.start();
    }


    /**
     * Call before start; run uses this value as the first AV ref id.
     */
    public void setAVPacketRefId(int mAVPacketRefId) {
        this.mAVPacketRefId = mAVPacketRefId;
    }

    /**
     * Asks the media store to pick up the finished file: a scan of mFileName when
     * QikUtil.support40() holds, otherwise a media-mounted broadcast for the whole external
     * storage root.
     */
    public void onFinalizerDone(int clientId) {
        if (QikUtil.support40()) {
        	new SingleMediaScanner(context, mFileName).scan();
        } else {
        	final Intent scanIntent = new Intent(android.content.Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory()));
            // The source extra tags the broadcast with this class name.
            scanIntent.putExtra("source", StreamFinalizer.class.getSimpleName());
            context.sendBroadcast(scanIntent);
		}
    }
}
