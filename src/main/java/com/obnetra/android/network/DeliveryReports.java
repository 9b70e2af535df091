package com.obnetra.android.network;

import com.obnetra.android.database.DB;
import com.obnetra.android.database.DBMonitor;
import com.obnetra.android.database.Stream;
import com.obnetra.android.network.sm.NetworkStateMachine;
import com.obnetra.android.network.sm.NetworkStateSignal;
import com.obnetra.android.nwprotocols.Packet;
import com.obnetra.android.nwprotocols.UuidElement;
import com.obnetra.android.nwsignalling.SignallingClient;
import com.obnetra.android.nwsignalling.SignallingProtocol;
import com.obnetra.android.utilities.QLog;
import com.obnetra.android.utilities.StreamUploadsCounter;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Handles delivery reports
 *
 */
public class DeliveryReports {

    private static final String TAG = DeliveryReports.class.getSimpleName();

    /**
     * Waits that much in order to allow thumbnail to be created on the web
     */
    private static final int WAIT_FOR_THUMBNAIL_TO_BE_CREATED_ON_WEB = 6000;

    private final SignallingClient signallingClient;

    private final NetworkStateMachine netSM;

    private final DB db;

    private ConnectionContext connectionContext;

    private final NetworkEventDispatcher eventDispatcher;

    public DeliveryReports(SignallingClient signallingClient,
                           NetworkStateMachine netSM,
                           DB db,
                           NetworkEventDispatcher eventDispatcher) {
        QLog.i(TAG, "constructor()");

        this.db = db;
        this.signallingClient = signallingClient;
        this.netSM = netSM;
        this.eventDispatcher = eventDispatcher;
    }

    public void setConnectionContext(ConnectionContext connectionContext) {
        QLog.i(TAG, "Setting ConnectionContext...");

        this.connectionContext = connectionContext;
    }

    /**
     * Request for delivery report for the specified {@link Stream}
     * <ul>
     * <li/>if the stream has been restored too many times - deletes it together with its packets
     * <li/>if number of AV packets is zero - updates pending uploads counter
     * <li/>otherwise sends close asset request to server for the specified {@link Stream}
     * </ul>
     *
     * @param s
     */
    public void requestFor(Stream s) {

        QLog.i(TAG, "Delivery report requested for: " + s);

        // A stream that has already been restored 30 or more times is dropped with its packets
        // rather than retried. The check runs before the session check, so this happens even while
        // offline.
        if(s.restoreCycles >= 30) {

            QLog.v(TAG, "Maximum number of restoring cycles reached. Stream is deleted.");

            db.deleteStreamPackets(s.streamId);
            db.deleteStreamByFilename(s.streamFile);

        } else if(connectionContext != null) {

            QLog.v(TAG, "DR: session exists");

            // This branch only runs while a ConnectionContext is set. Without a session, nothing
            // happens and the stream waits for a later request.
            int n = db.getAVPacketsCount(s.streamId);

            QLog.v(TAG, "DR: packets number: " + n);

            // Zero AV packets means the close request is not sent, and only the pending-uploads
            // counter is refreshed.
            if (n == 0) {
                QLog.v(TAG, "DR: no packets");
                StreamUploadsCounter.updatePendingUploads();
            } else {
                commitDeliveryRequest(s);
            }

        }
    }

    /**
     * Marks the stream uploaded, builds a close-asset-conditionally request carrying the packet
     * RLE and writes it to the session socket. Any failure along the way is reported to the
     * network state machine as ERROR.
     */
    private void commitDeliveryRequest(Stream s) {
        // The stream is marked uploaded before the request is built, so this mark stays even when
        // sending fails below.
        DB.getInstance().setStreamUploaded(s.streamId);
        try {
            ParsedRLE rle = getRle(s);
            QLog.v(TAG, "DR: rle is filled");

            Packet is_req = null;

            // A known UUID identifies the stream; otherwise the request falls back to its short
            // id.
            if(s.streamUuid != null) {

                QLog.v(TAG, "DR: I know this stream's UUID: " + s.streamUuid);

                UuidElement uuidElement = new UuidElement(SignallingProtocol.ELEMENT_STREAM_UUID, s.streamUuid);
                is_req = signallingClient.createCloseAssetConditionallyRequest(uuidElement, rle);
            } else {

                QLog.v(TAG, "DR: I don't known this stream's UUID");

                is_req = signallingClient.createCloseAssetConditionallyRequest(s.shortId, rle);
            }

            // The refId carries the local streamId so the reply can be tied back to this stream.
            is_req.setRefId(s.streamId);
            // This runs before the write, so a failed write still counts toward the restore cycles
            // checked in requestFor.
            db.onRestore(s.streamId);

            is_req.write(connectionContext.getSocketOutput());

            QLog.v(TAG, "DR: request has been sent with refId = " + s.streamId);

        } catch (Exception e) {
            System.out.println("Exception: " + e);

            e.printStackTrace();

            QLog.e(TAG, "Request delivery report failed: " + e);

            // Any exception, including a null connectionContext or an I/O failure, is passed to
            // the state machine as ERROR.
            netSM.onEvent(NetworkStateSignal.ERROR);
        }
    }

    /**
     * Describes what the device holds for the stream. Protocol 2 encodes the AV packet refIds,
     * protocol 3 encodes the stored stream size as offsets, and any other protocol sends an empty
     * RLE.
     */
    private ParsedRLE getRle(Stream s) throws IOException {
        ParsedRLE rle = null;
        QLog.v(TAG, "DR: filling up RLE");

        switch (s.protocol) {
            case Stream.PROTOCOL_SERVER_PARSED:
                QLog.v(TAG, "DR: getting av refids");
                int[] ids = db.getAVPacketsRefIds(s.streamId);
                rle = ParsedRLE.fromIntArray(ids);
                break;
            case Stream.PROTOCOL_UPLOAD:
                QLog.v(TAG, "DR: getting av refids");

                rle = ParsedRLE.fromOffsets(db.getStreamSize(s.streamId));

                break;
            default:
                rle = ParsedRLE.getEmpty();
        }

        return rle;
    }

    /**
     * Applies a delivery report to a matched stream. Status values other than DELIVERY_OK and
     * DELIVERY_INCOMPLETE are ignored.
     */
    public void processStream(Stream stream, int deliveryStatus, byte[] data) {

        QLog.d(TAG, "Request for " + stream + " is marked as complete");

        switch (deliveryStatus) {
            case INetworkEventsHandler.DELIVERY_OK:
                // The server has the whole stream, so the local packets are no longer needed.
                db.deleteStreamPackets(stream.streamId);

                QLog.d(NetworkConstants.TAG, "Initializing sharing refresh timer...");

                // A new one-shot Timer is created for each report, and its task cancels the timer
                // so the timer thread ends after the single run.
                final Timer timer = new Timer();

                timer.schedule(
                        // registering for deferred post reporting
                        new TimerTask() {

                            @Override
                            public void run() {
                                QLog.d(NetworkConstants.TAG, "Updating DBMonitor (sharing refresh)...");
                                // The refresh is pushed 6000 ms after the report, giving the web
                                // side time to create the thumbnail.
                                DB.dbMonitor.pushUpdate(DBMonitor.SHARINGS_UPDATED);
                                timer.cancel();
                            }

                        },
                        WAIT_FOR_THUMBNAIL_TO_BE_CREATED_ON_WEB);

                notifyStreamUploaded(stream);

                break;

            case INetworkEventsHandler.DELIVERY_INCOMPLETE:
                // found out, that server has some AV packets and there are also ones on device
                // restoring data
                ParsedRLE rle = ParsedRLE.parse(data);
                // The returned RLE lists what the server holds, and the DB uses it to reconcile
                // the local packets.
                db.onAVPacketReport(stream.streamId, rle);
                break;

            default:
                break;
        }
    }

    private void notifyStreamUploaded(Stream stream) {

        NetworkEvent uploaded = NetworkEvent.createUploadedEvent(stream.streamId);
        eventDispatcher.pushEvent(uploaded);
    }

    /**
     *
     * Handles delivery report for stream that comes with short id
     *
     * @param shortId of stream that comes with delivery report
     *
     * @param deliveryStatus -
     *   {@link INetworkEventsHandler#DELIVERY_OK}|{@link INetworkEventsHandler#DELIVERY_INCOMPLETE}
     * @see also:
     * <ul>
     * <li/> {@link #onDeliveryReport(String, int, byte[])}
     * <li/> {@link SignallingClient#parseCloseAssetConditionallyResponse(byte[])}
     * </ul>
     */
    public void onDeliveryReport(int shortId, int deliveryStatus, byte[] data) {

        QLog.d(TAG, "Delivery report for stream " + shortId + " has arrived");

        // Only streams still waiting for upload are searched. The first one with a matching short
        // id is processed, and an unmatched id is ignored.
        Stream [] streams = db.getStreamsToUpload();

        if(streams != null) {
            for(Stream s : streams) {
                if(shortId == s.shortId) {
                    processStream(s, deliveryStatus, data);
                    break;
                }
            }
        }

    }


    /**
     *
     * Handles delivery report for stream that comes with UUID
     *
     * @param streamUUID of stream that comes with delivery report
     *
     * @param deliveryStatus -
     *   {@link INetworkEventsHandler#DELIVERY_OK}|{@link INetworkEventsHandler#DELIVERY_INCOMPLETE}
     * @see also:
     * <ul>
     * <li/> {@link SignallingClient#parseCloseAssetConditionallyResponse(byte[])}
     * </ul>
     */
    public void onDeliveryReport(String streamUUID, int deliveryStatus, byte[] data) {

        QLog.d(TAG, "Delivery report for stream " + streamUUID + " has arrived");

        Stream [] streams = db.getStreamsToUpload();

        if(streams != null) {
            for(Stream s : streams) {
                // Calling equals on streamUUID means a null UUID argument throws, while streams
                // whose own UUID is null simply never match.
                if(streamUUID.equals(s.streamUuid)) {
                    processStream(s, deliveryStatus, data);
                    break;
                }
            }
        }

    }
}
