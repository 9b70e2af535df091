package com.obnetra.android.network;

import com.obnetra.android.nwprotocols.UuidElement;

/**
 * Implement this interface in order to handle Network events
 *
 */
public interface INetworkEventsHandler {

    /**
     * The following {@link Packet}s have arrived from remote server:
     * <li/>{@link SignallingConfig#PROGRESS_UUID}
     * <li/>{@link SignallingConfig#PROGRESS_SHORT_ID}
     *
     * @param networkName name of ISP network used
     * @param status {@link PacketStatusCodes}
     */
    void onNetworkAvailability(String networkName, int status);

    /**
     * The following {@link Packet}s have arrived from remote server:
     * <li/>{@link SignallingConfig#PROGRESS_UUID}
     * <li/>{@link SignallingConfig#PROGRESS_SHORT_ID}
     *
     * @param locationPrecision {@link PacketStatusCodes}
     */
    void onLocationPrecision(String locationPrecision);

    /**
     * The following {@link Packet}s have arrived from remote server:
     * <li/>{@link SignallingConfig#STREAM_START_UUID}
     * <li/>{@link SignallingConfig#STREAM_START_SHORT_ID}
     *
     * @param profileUrl full url to user profile page
     * @param isVerified "true" when the user's phone number is verified
     * @param repairUrl url of the phone verification page
     */
    void onProfileURL(String profileUrl, String isVerified, String repairUrl);

    /**
     * {@link SignallingConfig#SERVER_TIME_REQUEST} has been sent from remote server
     * in order to provide {@link NetworkStateMachine} with server time
     *
     * @param serverTime encoded as GPS timestamp
     */
    void onServerTime(int serverTime);

    /**
     * The following {@link Packet}s have arrived from remote server:
     * <li/>{@link SignallingConfig#STREAM_START_UUID}
     *
     * @param refId
     * ref id of the stream start request the server answers
     */
    void onStreamStart(String streamUUID, UuidElement assetUuid, int refId);

    /**
     * {@link SignallingConfig#CHAT_MESSAGE} comes from remote server
     *
     * @param screenName
     * @param message
     */
    void onChatMessage(String screenName, String message);

    /**
     * {@link SignallingConfig#SESSION_START} ( {@link SignallingConfig#SESSION_START_RESPONSE} ) is returned from remote
     * server in order to administrate user session
     * <br)>
     * <br/><font color="red">[!ATTENTION!] Check user to match user expectations, this method must be
     * called only if network is available</font>
     *
     *
     * @param sessionId
     *                   user session id
     */
    void onSessionStart(String sessionId);

    /**
     * {@link SignallingConfig#SESSION_START} ( {@link SignallingConfig#SESSION_START_RESPONSE} ) is returned from remote
     * server in order to administrate user session
     * <br)>
     * <br/><font color="red">[!ATTENTION!] Check user to match user expectations, this method must be
     * called only if network is available</font>
     *
     * @param sessionId
     *                   user session id
     * @param deviceId
     *                   device id
     */
    void onSessionStart(String sessionId, String deviceId);

    /**
     * Notifies handler of successful activation
     *
     * @param success whether the server reported success
     * @param message server message (the activation code on success, when present)
     * @param errorCode server error code, 0 when absent
     */
    public void onActivationResult(boolean success, String message, int errorCode);

    /**
     * Return info about auto-update server, <code>null</code>
     */
    void onUpdateAvailable(String url, String version, boolean required);

    /**
     * Error response notification
     */
    void onNetworkError(String errorMessage);

    /**
     * Reports that the server has no asset for the request with this packet id.
     */
    void onNetworkErrorAssetDoesNotExist(int packetId);

    /**
     * Reports that the server deleted the asset of the request with this ref id.
     */
    void onNetworkErrorAssetDeleted(int refId);

    /**
     * Notifies remote server failed to authenticate local client
     */
    void onNetworkErrorAuthenticationFailed();

    /**
     * most recent version of the software has been installed on the device
     */
    void onResOk(int packetNumber);

    /**
     * delivery status
     */
    final int DELIVERY_OK = 0;

    /**
     * delivery status - means that only part of the stream
     * has been delivered
     */
    final int DELIVERY_INCOMPLETE = 1;

    /**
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
    void onDeliveryReport(int shortId, int deliveryStatus, byte[] data);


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
    void onDeliveryReport(String streamUUID, int deliveryStatus, byte[] data);
}
