package com.obnetra.android.utilities;

import com.obnetra.android.database.DB;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This is a static singleton that Contains the global status of stream uploads
 */
public class StreamUploadsCounter {
    /**
     * The counts live in atomics, but a read followed by a publish is not atomic, so a listener
     * can get a total that is already stale.
     */
    private static final String TAG = StreamUploadsCounter.class.getSimpleName();

    /** Keeps the number of pending streams */
    private static AtomicInteger pendingStreams = new AtomicInteger(0);

    /** Keeps the number of streams that exist only on the server */
    private static AtomicInteger serverStreams = new AtomicInteger(0);

    public interface UploadsCountListener {
        void setUploadCount(int count);
    }

    private static final Queue<UploadsCountListener> listeners = new ConcurrentLinkedQueue<UploadsCountListener>();

    public static void registerListener(UploadsCountListener listener) {
        listeners.offer(listener);
    }

    public static void unregisterListener(UploadsCountListener listener) {
        listeners.remove(listener);
    }

    /**
     * Listeners are called on the thread that changed the count.
     */
    private static void publish() {
        int total = getUploadsCount();
        // TODO: remove
        QLog.d(TAG, String.format(
                "Server streams: %d, Pending streams: %d",
                serverStreams.get(), pendingStreams.get()));

        for (UploadsCountListener listener : listeners) {
            listener.setUploadCount(total);
        }
    }

    /**
     * This method is called when the upload service reports, that a new
     * tracking is about to be uploaded to the server.
     */
    public static void assumePendingUpload() {
        pendingStreams.incrementAndGet();
        publish();
    }

    /**
     * This method is reads the current status of the streams from the local
     * database. Call it to keep the count value in sync with the database
     * count.
     */
    public static void updatePendingUploads() {
        refreshPendingStreamCount();
        publish();
    }

    /**
     * Call when a new stream has been successfully uploaded to the server. This
     * Method suppose that the value of pendingUploads (incremented with
     * assumePendingUpload) is up to date. Therefore make sure to call
     * updatePendingUploads() or assumePendingUpload() prior to calling
     * this.
     */
    public static void assumeServerUpload() {
        // Unlike the other changes, this one does not publish. The total stays the same because
        // one stream moves from pending to server.
        pendingStreams.decrementAndGet();
        serverStreams.incrementAndGet();
    }

    /**
     * Call when a stream has been deleted on the server
     */
    public static void assumeServerDeletion() {
        serverStreams.decrementAndGet();
        publish();
    }

    /**
     * Call to reset or refresh the local stats with the server data
     */
    public static void setServerStreamStats(int count) {
        serverStreams.set(count);
        refreshPendingStreamCount();
        publish();
    }

    /**
     * Get the total number of streams that exist on the server, and that are
     * getting posted to the server
     */
    public static int getUploadsCount() {
        int serverUploads = serverStreams.get();
        int pendingUploads = pendingStreams.get();
        QLog.w(TAG, "counter: " + pendingUploads + " pending, " + serverUploads + " server");
        return serverUploads + pendingUploads;
    }

    public static void refreshPendingStreamCount() {
        // Replaces any count built up through assumePendingUpload with the value from the
        // database.
        pendingStreams.set(DB.getInstance().getPendingStreamCount());
    }
}
