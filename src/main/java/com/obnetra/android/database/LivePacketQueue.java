/*
 * Fans each added packet out to two queues. One is a reader queue polled through getAVPacket. The
 * other is a commit log that a background thread drains into DB.addAVPacket. close stops further
 * adds, sends a poison packet and waits for the thread to finish writing.
 */
package com.obnetra.android.database;

import com.obnetra.android.utilities.QLog;

import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class LivePacketQueue {
    /**
     * The commit thread treats any packet whose streamId is -12345 as the end marker.
     */
    public static final AVPacket POISON = new AVPacket( -12345 );
    private final DB  mDB;
	private final Queue<AVPacket> mPacketQueue = new ConcurrentLinkedQueue<AVPacket>();
	private final BlockingQueue<AVPacket> mDbCommitLog = new LinkedBlockingQueue<AVPacket>();

	private boolean closed;
	private final Thread mDbCommitThread = new DbCommitThread();

	public LivePacketQueue(DB db) {
		this.mDB = db;
        mDbCommitThread.setName("LivePacketQueue");
        mDbCommitThread.start();
	}

	private synchronized boolean isClosed() {
		return closed;
	}

	private synchronized void setClosed( boolean value ) {
		closed = value;
	}

	/**
	 * True only once close has run and the reader has polled every packet.
	 */
	public boolean isDone() {
		return isClosed() && (mPacketQueue.size() == 0);
	}

	/**
	 * Null packets are ignored; after close, adds throw IllegalStateException. The commit log gets
	 * the packet before the reader queue does.
	 */
	public void add(final AVPacket packet) {
		if (packet != null) {
			if (isClosed())
				throw new IllegalStateException();

			QLog.v("LivePacketQueue", " streamId " + packet.streamId + ",refId="
					+ packet.refId + ",containsAV=" + packet.containsAV + ",last="
					+ packet.last + ", offset=" + packet.offset);

            mDbCommitLog.add( packet );
			mPacketQueue.add(packet);
		}
	}

	/**
	 * The join makes close wait until every logged packet is written, unless the calling thread is
	 * interrupted, which ends the wait early.
	 */
	public void close() {
	    setClosed(true);
	    mDbCommitLog.add( POISON );
	    try {
            mDbCommitThread.join();
        } catch (InterruptedException e) {
            // It means nothing for us
        }
	}

	/**
	 * Returns null when no packet is waiting; it does not block.
	 */
	public AVPacket getAVPacket() {
		QLog.v("LivePacketQueue", "packets left: " + mPacketQueue.size());
		return mPacketQueue.poll();
	}

    private class DbCommitThread extends Thread {
        private DbCommitThread() {
            super("DbCommitThread");
        }

        @Override
        public void run() {
            while (true) {
                try {
                    AVPacket packet = mDbCommitLog.take();
                    if ( isPoisonPill( packet ) ) {
                        processRemainingPackets();
                        return;
                    }
                    mDB.addAVPacket(packet, false);
                } catch (InterruptedException e) {
                    continue;
                }
            }
        }

        private boolean isPoisonPill(AVPacket packet) {
            return packet.streamId == POISON.streamId;
        }

        /**
         * Writes any packets that reached the log after the end marker, so none are lost when adds
         * race with close.
         */
        private void processRemainingPackets() {
            Queue<AVPacket> remainingPackets =
                new ConcurrentLinkedQueue<AVPacket>();
            mDbCommitLog.drainTo( remainingPackets );

            AVPacket packet = remainingPackets.poll();
            while ( packet != null ) {
                mDB.addAVPacket( packet, false );
                packet = remainingPackets.poll();
            }
        }
    }

	/**
	 * Writes straight to the DB singleton on the caller's thread, bypassing both queues.
	 */
	public static synchronized void staticAdd(final AVPacket p) {
		if (p != null) {
			QLog.d("LivePacketQueue", "Static add: #" + p.refId);
			DB.getInstance().addAVPacket(p, false);
		}
	}
}
