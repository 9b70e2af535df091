/*
 * Keeps one connection to the signalling server and drives it through a NetworkStateMachine, which
 * in turn calls back into this service to connect, start a session and run or stop the sender
 * thread. Start intents arrive through processIntent and do one of three things: request a
 * connection, request a capabilities refresh, or queue a phone number or network account to send
 * once connected. Server replies arrive through the INetworkEventsHandler callbacks, which update
 * preferences and the database and fan out through the static event dispatcher and the video
 * camera handler. Capabilities refreshes are debounced on a main-thread Handler and also triggered
 * by connectivity broadcasts.
 */
package com.obnetra.android.network;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.obnetra.android.QikApp;
import com.obnetra.android.database.DB;
import com.obnetra.android.database.Stream;
import com.obnetra.android.network.sm.NetworkStateMachine;
import com.obnetra.android.network.sm.NetworkStateSignal;
import com.obnetra.android.nwprotocols.UuidElement;
import com.obnetra.android.nwsignalling.SignallingClient;
import com.obnetra.android.premium.Capabilities;
import com.obnetra.android.premium.PremiumStatus;
import com.obnetra.android.premium.PremiumStatusStorage;
import com.obnetra.android.record.ChatMessage;
import com.obnetra.android.utilities.PhoneInfo;
import com.obnetra.android.utilities.QLog;
import com.obnetra.android.utilities.QikAsyncTask;
import com.obnetra.android.utilities.QikPreferences;
import com.obnetra.android.utilities.QikUtil;
import com.obnetra.android.utilities.StreamUploadsCounter;
import com.obnetra.android.utilities.StringUtils;
import com.obnetra.android.utilities.Version;

public class NetworkService extends Service implements INetworkService, INetworkEventsHandler, NetworkConstants {

    /**
     * Start-intent actions recognised by processIntent; any other action is treated as a possible
     * phone or network-account intent.
     */
    public final static String ACTION_GO_ONLINE = "go.online";
    public final static String ACTION_CAPABILITIES = "get.caps";
    public final static String ACTION_CAPABILITIES_RETRIEVED =
        NetworkService.class.getName() + ".caps";
    /**
     * Ready-made filter for receivers that want the broadcast sent by sendCapabilitiesKnownIntent
     * after capabilities are saved.
     */
    public final static IntentFilter CAPS_RECEIVED_FILTER =
        new IntentFilter(ACTION_CAPABILITIES_RETRIEVED);

    // --------------------------------------------------------------------------------------------
    // Neded to properly handle network changes
    // --------------------------------------------------------------------------------------------

    private static final int MAX_CAPS_UPDATE_CONCURRENT_TASKS = 1;
    /**
     * What code of the delayed capabilities message, used both to post it and to test or clear it.
     */
    private static final int MSG_CAPS = 51781;
    /**
     * Debounce delay in milliseconds: a non-reset capabilities request waits 20 s, and each new
     * request restarts the wait.
     */
    private static final long STAT_UPDATE_DELAY = 20000;
    /**
     * Created in initNetworkService on the thread running onCreate, so delayed capabilities
     * messages are handled on that thread's looper.
     */
    private Handler capsHandler;
    /**
     * Listens for connectivity changes; registered in initNetworkService and unregistered in
     * onDestroy.
     */
    private BroadcastReceiver capsReceiver;

    // --------------------------------------------------------------------------------------------

    /**
     * Short id is an integer used to uniquely identify streams
     * within current run of service, reset on service restart
     */
    private int shortId = 0;
    /**
     * Every connect, disconnect, error and authorized signal goes through this machine, and it
     * calls back into connectEdge, startSession and the sender-thread methods.
     */
    private NetworkStateMachine mStateMachine;

    /**
     * Network connection holder
     */
    private ConnectionContext mConnectionContext;
    /**
     * Null whenever no sender is running; set by runSenderThread and cleared by stopSenderThread
     * or by the sender's own stop callback.
     */
    private SenderThread mSenderThread;
    private VideoCameraCallback mVideoCamera;
    private ServerPacketHandler mPacketHandler;

    private NetworkMonitor mNetworkMonitor;

    /**
     * Last run count for which the update prompt was raised, so onUpdateAvailable raises it at
     * most once per run count.
     */
    private int mRunCount = 0;

    /**
     * Phone or network-account intent waiting for a connection; processIntentOnConnection consumes
     * it and sets it back to null.
     */
    private Intent mIntent = null;

    /**
     * Session id, stream start refId and precision shared with SenderThread, which receives this
     * same instance.
     */
    private NetworkServiceInfo serviceInfo = new NetworkServiceInfo();
    private NetworkServiceBinder mBinder;
    /**
     * Also passed to SenderThread, so switchOnline's notifyAll wakes any thread waiting on it.
     */
    private final Object lock = new Object();

    private SignallingClient mSignallingClient = new SignallingClient();
    /**
     * Static and replaced on each onCreate; null until the service has been created, which matters
     * for callers of getEventDispatcher such as the binder.
     */
    private static NetworkEventDispatcher eventDispatcher;

    // --------------------------------------------------------------------------------------------

    public static void sendUpdateCapabilitiesIntent() {
        sendUpdateCapabilitiesIntent(false);
    }

    /**
     * Asks the service, starting it if needed, to refresh capabilities; with reset set the "reset"
     * extra makes it skip the debounce and the retriever's request-time check.
     */
    public static void sendUpdateCapabilitiesIntent(boolean reset) {
        Intent i = new Intent(QikApp.context(), NetworkService.class);

        QLog.i("NetworkService", "Requesting capabilities");

        i.setAction(ACTION_CAPABILITIES);
        if (reset) {
            i.putExtra("reset", true);
        }

        QikApp.context().startService(i);
    }

    // --------------------------------------------------------------------------------------------
    // Internal classes
    // --------------------------------------------------------------------------------------------

    private class CapsRetrieverTask extends QikAsyncTask<Void, Void, Capabilities> {

        private final boolean reset;

        /**
         * Passes the limit constant of 1 to QikAsyncTask and keeps the reset flag for
         * doInBackgroundInternal.
         */
        private CapsRetrieverTask(boolean reset) {
            super(MAX_CAPS_UPDATE_CONCURRENT_TASKS);
            this.reset = reset;
        }

        /**
         * Runs off the main thread; any exception is swallowed and turned into a null result, so a
         * failed retrieval saves and broadcasts nothing.
         */
        @Override
        protected Capabilities doInBackgroundInternal(Void... params) {
            Capabilities caps = null;

            try {
                // Resetting the request time before retrieving is what lets a reset request go
                // ahead even if a retrieval was made recently.
                PremiumStatus ps = PremiumStatus.retriever;
                if (reset) {
                    ps.resetRequestTime();
                }
                caps = ps.retrieveCapabilities();
                if (caps != null) {
                    StreamUploadsCounter.setServerStreamStats(caps.getCurrentCount());
                }
            } catch (Exception ex) {
                caps = null;
            }

            return caps;
        }

        /**
         * Runs on the main thread; only a non-null result is saved and announced with the
         * ACTION_CAPABILITIES_RETRIEVED broadcast.
         */
        @Override
        protected void onPostExecute(Capabilities result) {
            if (result != null) {
                PremiumStatusStorage.save(result);
                sendCapabilitiesKnownIntent();
            }
        }

    }

    // --------------------------------------------------------------------------------------------
    // Service lifecycle
    // --------------------------------------------------------------------------------------------

    private void processIntent(Intent intent) {
        // A null intent, as START_STICKY can deliver after the system restarts the service, is
        // ignored.
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_GO_ONLINE.equals(action) == true) {
                connectIfNotConnected();
            } else if (ACTION_CAPABILITIES.equals(action) == true) {
                QLog.i("NetworkService", "Retrieving capabilities");
                updateCapabilities(intent.getBooleanExtra("reset", false));
            } else {
                // Intent carrying a phone number or a network account to process

                Bundle intentExtras = intent.getExtras();

                if (intentExtras != null) {
                    // Only intents with a "phone" or "network" extra are kept; anything else is
                    // silently dropped.
                    if (intentExtras.containsKey("phone") || intentExtras
                        .containsKey("network")) {
                        // Storing the intent first lets the state machine's later call to
                        // processIntentOnConnection finish the job if sending now is not possible.
                        mIntent = intent;

                        // Sends right away when already connected; otherwise it asks for a
                        // connection and the intent stays pending.
                        if (!processIntentOnConnection()) {
                            connectIfNotConnected();
                        }
                    }
                }
            }
        }
    }

    /**
     * A reset request runs at once; any other request removes a pending delayed message and posts
     * a new one, so several requests within 20 s collapse into one retrieval.
     */
    private void updateCapabilities(boolean reset) {
        if (reset == true) {
            doUpdateCapabilities(true);
        } else {
            // Clear any pending updates
            capsHandler.removeMessages(MSG_CAPS);

            // Wait few seconds for multiple caps receiving actions
            capsHandler.sendEmptyMessageDelayed(MSG_CAPS, STAT_UPDATE_DELAY);
        }
    }

    /**
     * Does nothing without network; the next connectivity broadcast or request tries again.
     */
    private void doUpdateCapabilities(boolean reset) {
        if (QikUtil.isNetworkAvailable() == true) {
            new CapsRetrieverTask(reset).checkedExecute();
        }
    }

    public static void sendCapabilitiesKnownIntent() {
        QikApp.context().sendBroadcast(new Intent(ACTION_CAPABILITIES_RETRIEVED));
    }

    @Override
    public void onStart(Intent intent, int startid) {
        super.onStart(intent, startid);

        processIntent(intent);
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed, usually with a null
     * intent, which processIntent ignores.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        processIntent(intent);
        return START_STICKY;
    }

    /**
     * Only fires the CONNECT signal when the state machine reports not connected, so repeated
     * go-online intents do not restart a live connection.
     */
    private void connectIfNotConnected() {
        QLog.v("NetworkService", "Connect if not connected");
        if (isConnected() == false) {
            switchOnline();
        } else {
            QLog.v("NetworkService", "Already connected");
        }
    }

    public boolean isConnected() {
        return mStateMachine.isConnected();
    }

    public static void sendGoOnlineIntent() {
        Intent intent = new Intent(QikApp.context(), NetworkService.class);
        QLog.v("NetworkService", "Someone needs EDGE online");
        intent.setAction(ACTION_GO_ONLINE);
        QikApp.context().startService(intent);
    }

    /**
     * Order matters: the binder, state machine and dispatcher must exist before the receiver is
     * registered or a connection is started, since both reach them.
     */
    private void initNetworkService() {
        mBinder = new NetworkServiceBinder(this);
        mStateMachine = new NetworkStateMachine(this);
        eventDispatcher = new NetworkEventDispatcher();

        // Setup capabilities updater

        capsHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                doUpdateCapabilities(false);
            }
        };

        // A connectivity change triggers an immediate retrieval only when no debounced one is
        // waiting, so the pending delayed request is not duplicated.
        capsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (capsHandler.hasMessages(MSG_CAPS) == false) {
                    doUpdateCapabilities(false);
                }
            }
        };

        registerReceiver(capsReceiver,
            new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // Connects at creation only if the database holds data still to be sent.
        if (DB.getInstance().haveDataToSend()) {
            connectIfNotConnected();
        }
    }

    // --------------------------------------------------------------------------------------------
    // Public methods - should be thread safe
    // --------------------------------------------------------------------------------------------

    @Override
    public boolean connectEdge() {
        // Called from the state machine to open the socket; it returns true only when a
        // ConnectionContext was obtained, and reports progress, offline or version-blocked states
        // to the camera handler.
        boolean connected = false;

        if (QikUtil.isNetworkAvailable() == false) {
            sendEmptyMessage(CONNECTION_PROGRESS);
            sendEmptyMessage(CONNECTION_OFFLINE);
            QLog.v("NetworkService",
                "We are not connected to network, so it's impossible to establish connection");
        } else {

            // The packet handler is created once and reused for every later connection.
            if (mPacketHandler == null) {
                mPacketHandler = new ServerPacketHandler(this);
            }

            // A blocked version never attempts a connection and returns false.
            if (isVersionBlocked()) {
                sendEmptyMessage(VERSION_BLOCKED); // Version conflict
            } else {
                sendEmptyMessage(CONNECTION_PROGRESS); // Opening connection

                mConnectionContext =
                    Connector.connectEdge(com.obnetra.android.Status.isStage(), getApplicationContext());

                // The monitor reads the new connection with the packet handler, which passes
                // server packets back to this service's callbacks.
                if (mConnectionContext != null) {
                    mNetworkMonitor = new NetworkMonitor(mConnectionContext, mPacketHandler);
                    mNetworkMonitor.start();

                    QLog.v("NetworkService", "CONNECTION ESTABLISHED");
                }

                connected = mConnectionContext != null;
            }
        }

        return connected;
    }

    /**
     * Processes the pending phone or network account intent once connected.
     *
     * @return true if the pending intent was handled.
     */
    @Override
    public boolean processIntentOnConnection() {
        // Returns true when a pending phone intent was handled, even with an empty number, or when
        // a network intent was handled and the Twitter request, if any, was written; otherwise
        // false, and any intent it looked at is dropped.
        boolean handled = true;

        if (isConnected() && mIntent != null) {
            QLog.v("NetworkService", "processIntentOnConnection: " + mIntent);

            Bundle intentExtras = mIntent.getExtras();

            if (intentExtras != null) {
                if (intentExtras.containsKey("phone")) {
                    String number = intentExtras.getString("phone");

                    // An empty number sends no ODR request, but the intent is still cleared and
                    // counts as handled.
                    if (QikUtil.isEmpty(number) == false) {
                        sendODRRequest(number);
                    }

                    mIntent = null;

                    return handled;
                } else if (intentExtras.containsKey("network")) {
                    String network = intentExtras.getString("network");
                    String login = intentExtras.getString("login");
                    String password = intentExtras.getString("password");

                    // Only the "twitter" network sends a request; any other network value is
                    // consumed without sending and returns true.
                    if ("twitter".equals(network) == true) {
                        QLog.i("NetworkService", "Authorizing twitter account...");

                        if (!authorizeTwitterAccount(login, password)) {
                            mIntent = null;

                            return false;
                        }
                    }

                    mIntent = null;

                    return handled;
                }
            }

            // An intent whose extras held neither key is discarded here and reported as not
            // handled.
            mIntent = null;
            handled = false;
        } else {
            handled = false;
        }

        return handled;
    }

    /**
     * Returns true only when the account request was written to the socket; a write failure also
     * sends ERROR to the state machine.
     */
    private boolean authorizeTwitterAccount(String login, String password) {
        boolean authorize = false;

        QLog.v("NetworkService", "Need to authorize in Twitter");

        try {
            if (mConnectionContext != null) {
                // Send packet
                mSignallingClient.createNetworkAccountRequest("twitter", login, password)
                    .write(mConnectionContext.getSocketOutput());
                QLog.v("NetworkService", "Twitter: trying to sign in as " + login);
                authorize = true;
            } else {
                QLog.v("NetworkService", "Twitter: Not connected");
            }
        } catch (Exception e) {
            QLog.e("NetworkService", "Send autosharing request failed: " + e);
            mStateMachine.onEvent(NetworkStateSignal.ERROR);
        }

        return authorize;
    }

    /**
     * Reads the stored login, password and email and the telephony device id, and sends them with
     * the number in one ODR packet.
     */
    private void sendODRRequest(String number) {
        String login, password, email;

        login = QikPreferences.getUsername();
        password = QikPreferences.getPassword();
        email = QikPreferences.getEmail();

        TelephonyManager tm =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        try {
            QLog.w("VerificationDebug", "Sending ODR request for number: " + number);

            // Send packet
            mSignallingClient.createODRRequest(tm.getDeviceId(), number, email, login,
                    password, true)
                .write(mConnectionContext.getSocketOutput());

            // The phone-approval preference is set to 2 only after the write succeeds; on failure
            // it is left unchanged and the error is only logged.
            QikPreferences.setPhoneApproved(2);
        } catch (Exception e) {
            QLog.e("NetworkService", "Send ODR request failed: " + e);

            e.printStackTrace();
        }
    }

    /**
     * Fixed at 32768 bytes, exposed to clients through the binder.
     */
    public int getAVPacketMaximumLength() {
        return 32768;
    }

    /**
     * Shutdown order: the state machine first, then the monitor and sender thread, then the
     * receiver registered in initNetworkService.
     */
    @Override
    public void onDestroy() {
        mStateMachine.onDestroy();

        // Stop network monitor
        if (mNetworkMonitor != null) {
            mNetworkMonitor.stopMonitor();
        }

        QLog.v("NetworkServiceLifeCycle", "Qik network service destroyed");

        stopSenderThread();
        unregisterReceiver(capsReceiver);

        super.onDestroy();
    }

    /**
     * Clears all stored data before stopSelf, which leads to onDestroy.
     */
    public void signOff() {
        stopSenderThread();
        getDB().clear();

        QLog.v("NetworkService", "signoff, StopSelf!!!");

        stopSelf();
    }

    @Override
    public void stop() {
        stopSenderThread();
    }

    /**
     * Wakes threads waiting on the shared lock before signalling CONNECT, so a sender blocked on
     * it can see the new state.
     */
    public void switchOnline() {
        QLog.v("NetworkService", "Switching online from state: " + mStateMachine.getState());

        synchronized (lock) {
            lock.notifyAll();
            mStateMachine.onEvent(NetworkStateSignal.CONNECT);
        }

    }

    /**
     * Locks on the service object itself rather than the shared lock used by switchOnline.
     */
    public void switchOffline() {
        QLog.v("NetworkService", "Switching offline from state: " + mStateMachine.getState());

        synchronized (this) {
            mStateMachine.onEvent(NetworkStateSignal.DISCONNECT);
        }
    }

    /**
     * Messages are dropped when no camera callback or handler is attached.
     */
    private void sendEmptyMessage(int message) {
        if (mVideoCamera != null && mVideoCamera.getHandler() != null) {
            mVideoCamera.getHandler().sendEmptyMessage(message);
        }
    }

    /**
     * Returns the number of streams still to upload, 0 when the database returns null.
     */
    public int hasPendingStreams() {
        Stream[] streams = getDB().getStreamsToUpload();

        return (streams != null ? streams.length : 0);
    }

    /**
     * Blocked when the stored blocked-version string equals the running client version.
     */
    public boolean isVersionBlocked() {
        return QikPreferences.getVersionBlocked().equals(QikUtil.getClientVersion());
    }

    /**
     * Passed on to a running sender thread as well; a sender started later receives it in
     * runSenderThread.
     */
    public void setVideoCameraCallback(VideoCameraCallback cameraCallback) {
        QLog.v("NetworkService", "setVideoCameraCallback " + cameraCallback);
        mVideoCamera = cameraCallback;

        if (mSenderThread != null) {
            mSenderThread.setCameraCallback(mVideoCamera);
        }
    }

    /**
     * Raises the counter above stored upload stream ids, then adds one; for example, with the
     * counter at 0 and a stored stream with shortId 5 it becomes 6, and 7 is returned.
     */
    public int getShortIdForNewStream() {
        // Find most recent shortId for streams to upload
        Stream[] streams = getDB().getStreamsToUpload();

        if (streams != null) {
            for (Stream st : streams) {
                if (st.shortId > shortId) {
                    shortId = st.shortId + 1;
                }
            }
        }

        // Increment shortId for new stream
        shortId = shortId + 1;

        // The counter lives only in this service instance, so it restarts at 0 after the service
        // is recreated.
        return shortId;
    }

    /**
     * Unlike sendEmptyMessage, this checks only the callback, not its handler.
     */
    private void sendMessageToVideoCamera(Message msg) {
        if (mVideoCamera != null) {
            mVideoCamera.getHandler().sendMessage(msg);
        }
    }

    private String getModel() {
        return Build.MODEL;
    }

    private DB getDB() {
        return DB.getInstance();
    }

    // --------------------------------------------------------------------------------------------
    // INetworkEventsHandler Interface
    // --------------------------------------------------------------------------------------------

    @Override
    public void onActivationResult(boolean success, String message, int result) {
        // Null replies are ignored; other replies go either to the Twitter login path or to the
        // generic activation-result path.
        if (message != null) {
            QLog.d("NetworkService", "Server reply: " + message);

            // A successful reply that mentions both "twitter" and "account" but not both "auto"
            // and "share", ignoring case, counts as a Twitter login.
            if (success == true &&
                StringUtils.containsAll(message.toLowerCase(), "twitter", "account") == true &&
                StringUtils.containsAll(message.toLowerCase(), "auto", "share") == false) {

                QikPreferences.setNetworkAvailability("twitter", 1);
                eventDispatcher.pushEvent(
                    NetworkEvent.createTwitterLoginEvent(success, message));
            } else {
                // All other replies, including failures, are localized from the result code and
                // shown both as an event and as a chat line with a null sender.
                message = MsgLocalizer.getMessage(NetworkService.this, result, message);
                eventDispatcher.pushEvent(
                    NetworkEvent.createTextEvent(
                        NetworkEventDispatcher.NetworkEvents.ACTIVATION_RESULT,
                        message));

                Message msg = new Message();
                msg.what = CHAT_MESSAGE;
                msg.obj = new ChatMessage(null, message);

                sendMessageToVideoCamera(msg);
            }
        }
    }

    // --------------------------------------------------------------------------------------------

    @Override
    public IBinder onBind(Intent arg0) {
        // Every client gets the same binder instance created in initNetworkService.
        QLog.v("NetworkService", "onBind");
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent arg0) {
        QLog.v("NetworkService", "onUnbind");

        return super.onUnbind(arg0);
    }

    /**
     * Forwards a server chat line to the camera handler; it is dropped when no camera callback is
     * set.
     */
    @Override
    public void onChatMessage(String sender, String message) {
        Message msg = new Message();
        msg.what = CHAT_MESSAGE;
        msg.obj = new ChatMessage(sender, message);
        sendMessageToVideoCamera(msg);
    }

    /**
     * Setup runs before the country code is stored, so the network service is ready even if that
     * lookup is slow.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        QLog.v("NetworkServiceLifeCycle", "Qik network service created");
        initNetworkService();

        serviceInfo
            .setMcc(Integer.toString(PhoneInfo.getMcc())); // Mobile country code
    }

    /**
     * Returns null before the first onCreate.
     */
    public static NetworkEventDispatcher getEventDispatcher() {
        return eventDispatcher;
    }

    /**
     * Delivery reports are ignored while no sender thread is running.
     */
    @Override
    public void onDeliveryReport(int shortId, int deliveryStatus, byte[] data) {
        if (mSenderThread != null) {
            mSenderThread.onDeliveryReport(shortId, deliveryStatus, data);
        }
    }

    @Override
    public void onDeliveryReport(String streamUUID, int deliveryStatus, byte[] data) {
        if (mSenderThread != null) {
            mSenderThread.onDeliveryReport(streamUUID, deliveryStatus, data);
        }
    }

    @Override
    public void onNetworkError(String message) {
        eventDispatcher.pushError(message);
    }

    /**
     * Only deletes packets when refId matches the stream whose start request is current; any other
     * refId is logged and skipped.
     */
    @Override
    public void onNetworkErrorAssetDeleted(int refId) {
        int currentRefId = serviceInfo.getStreamStartRefId();
        int sId = serviceInfo.getStreamStartForStreamId();

        if (refId != currentRefId) {
            QLog.v("NetworkService",
                "AssetDeleted(" + refId + ") skip, is not stream " + sId + " with refId " +
                    currentRefId);
        } else {
            QLog.v("NetworkService", "AssetDeleted(" + refId + ") delete stream " + sId);
            getDB().deleteStreamPackets(sId);
        }
    }

    /**
     * Treats a missing server asset as a stream with nothing parsed, by reporting an empty parsed
     * map for the matching local stream.
     */
    @Override
    public void onNetworkErrorAssetDoesNotExist(int refId) {
        // Report the stream as having no parsed packets
        Stream stream = getDB().getStream(refId);
        if (stream != null) {
            getDB().onParsedPacketReport(stream.streamId, ParsedRLE.getEmpty());
        }
    }

    /**
     * Drops the stored device id, tells listeners, and sends ERROR to the state machine, in that
     * order.
     */
    @Override
    public void onNetworkErrorAuthenticationFailed() {
        QLog.w("NetworkService", "Authentication failed");
        QikUtil.dropDeviceId();
        eventDispatcher.pushEvent(
            NetworkEvent.createSimpleEvent(NetworkEventDispatcher.NetworkEvents.AUTH_FAILED));

        mStateMachine.onEvent(NetworkStateSignal.ERROR);
    }

    /**
     * The profile URL is always saved; verification fields are saved only when both are present,
     * and only the exact string "true" marks the number verified.
     */
    @Override
    public void onProfileURL(String profileURL, String isVerified,
                             String repairUrl) {

        QikPreferences.setProfileUrl(profileURL);

        //save to preferences phone is verified, and repair url
        if (repairUrl != null && isVerified != null) {
            QikPreferences.setPhoneVerificationUrl(repairUrl);
            QikPreferences.setNumberVerified(isVerified.equals("true"));
            QLog.v("NetworkService", "onProfileURL:" + profileURL + " isVerified:" + isVerified);
        }

    }

    @Override
    public void onServerTime(int utcTime) {
        getDB().onServerUTC(utcTime);
    }

    @Override
    public void onSessionStart(String sessionId, String deviceId) {
        onSessionStart(sessionId);
    }

    /**
     * Storing the session id before the AUTHORIZED signal makes it available to whatever that
     * transition starts.
     */
    @Override
    public void onSessionStart(String sessionId) {
        serviceInfo.setSessionId(sessionId);
        QLog.d("NetworkService", "onSessionStart [" + sessionId + "]");

        mStateMachine.onEvent(NetworkStateSignal.AUTHORIZED);

        sendEmptyMessage(CONNECTION_ONLINE);
    }

    /**
     * Maps the server's refId back to a local stream id; an unknown refId or a null assetId is
     * only logged.
     */
    @Override
    public void onStreamStart(String assetId, UuidElement assetUuid, int refId) {
        int streamId = serviceInfo.fetchStreamId(refId);

        if (streamId != NetworkServiceInfo.FETCH_STREAM_ERROR && assetId != null) {
            QLog.v("NetworkService",
                "onStreamStart: got UID '" + assetId + "' for stream " + streamId +
                    " with refid = " + refId);

            // Mark stream as available on server
            getDB().setStreamAvailable(streamId, assetId);

            // Counts the upload locally without waiting for fresh capabilities from the server.
            StreamUploadsCounter.assumeServerUpload();

            sendEmptyMessage(STREAM_UUID);
        } else {
            QLog.v("NetworkService", "onStreamStart: incorrect refId");
        }

    }

    /**
     * Returns early when the offered version equals or is not newer than the running one; if
     * parsing either version throws, the error is logged and the checks below still run.
     */
    @Override
    public void onUpdateAvailable(String url, String newVersion, boolean forced) {
        QLog.v("NetworkService", "onUpdateAvailable: " + newVersion);

        try {
            Version current = Version.parseVersion(QikUtil.getClientVersion());
            Version available = Version.parseVersion(newVersion);

            if (current.equals(available))
                return;

            if (!current.isOlder(available))
                return;
        } catch (Exception ex) {
            QLog.e("NetworkService", "Couldn't compare versions: " + ex);
        }

        String updateVersion = QikPreferences.getUpdateVersion();
        int runCount = QikPreferences.getRunCount();

        // Raises the market prompt only when the stored update version differs from the running
        // version and this run count has not prompted yet; for example, run count 5 with mRunCount
        // 0 prompts and stores 5, and a second offer in the same run is skipped.
        if (!updateVersion.equals(QikUtil.getClientVersion()) && mRunCount != runCount) {
            QikApp.setUpdateAvailable("market://details?id=" + getPackageName());

            mRunCount = runCount;
        }
    }

    /**
     * Acknowledgements are passed to the sender as pings and ignored while no sender runs.
     */
    @Override
    public void onResOk(int packetId) {
        if (mSenderThread != null) {
            mSenderThread.registerPing(packetId);
        }
    }

    /**
     * Sends nothing when there is no connection; a write failure is only logged.
     */
    @Override
    public void requestUserInfo() {
        if (mConnectionContext != null) {
            try {
                QLog.i("NetworkService", "Request user info");

                mSignallingClient.createGenericRequest("method", "get_user_info")
                    .write(mConnectionContext.getSocketOutput());

            } catch (Exception e) {
                QLog.e("NetworkService", "Request user info failed: " + e);
            }
        }
    }

    /**
     * Saves the server's precision to preferences and service info only when it differs from the
     * stored value.
     */
    @Override
    public void onLocationPrecision(String precision) {
        String prec = QikPreferences.getPrecision();

        QLog.v("NetworkService", "'Location precision' received from server: " + precision);

        if (!prec.equals(precision)) {
            QikPreferences.setPrecision(precision);
            serviceInfo.setLocalPrecision(precision);
        }
    }

    /**
     * Without a connection nothing is sent; a write failure sends ERROR to the state machine.
     */
    public void setLocationPrecision(String precision) {
        if (mConnectionContext != null) {
            try {
                QLog.i("NetworkService", "Setting 'location prescision' on server");

                mSignallingClient.createSetLocationRequest(precision)
                    .write(mConnectionContext.getSocketOutput());
            } catch (Exception e) {
                QLog.e("NetworkService", "Setting 'location prescision' failed: " + e);
                mStateMachine.onEvent(NetworkStateSignal.ERROR);
            }
        }
    }

    @Override
    public void startSession() {
        if (mConnectionContext != null) {
            // The stream start refId is reset to -1 before the request, so asset-deleted errors
            // from an earlier session match no stream.
            try {
                // Reset last streamId parsed
                serviceInfo.setStreamStartRefId(-1);

                String deviceId = QikUtil.getDeviceId();
                String clientVersion = QikUtil.getClientVersion();
                int platformId = Version.getPlatform();
                String model = getModel();
                String osVersion = "android-" + android.os.Build.VERSION.RELEASE;

                QLog.d("NetworkService", "Sending SESSION_START request");
                QLog.d("NetworkService", "\tDevice id: " + deviceId);
                QLog.d("NetworkService", "\tClient version: " + clientVersion);
                QLog.d("NetworkService", "\tPlatform: " + platformId);
                QLog.d("NetworkService", "\tModel: " + model);
                QLog.d("NetworkService", "\tOS version: " + osVersion);

                // The session start request carries the short ids the database reports as valid,
                // together with the device and client details logged above.
                int[] streamsIds = getDB().getValidShortIds();

                mSignallingClient.createSessionStartRequest(deviceId, clientVersion,
                        platformId, model, osVersion, streamsIds)
                    .write(mConnectionContext.getSocketOutput());
            } catch (Exception e) {
                QLog.e("NetworkService", "Session start failed: " + e);
                // Any failure building or writing the request sends ERROR to the state machine.
                mStateMachine.onEvent(NetworkStateSignal.ERROR);
            }
        }
    }

    /**
     * Starts a sender only when none is running, sharing this service's connection, info, lock,
     * client, state machine, dispatcher and camera callback with it.
     */
    @Override
    public void runSenderThread() {
        // Run sender thread if connection is established succesfully
        if (mSenderThread == null) {
            QLog.v("NetworkService", "Starting sender thread");
            mSenderThread =
                new SenderThread(this, mConnectionContext, serviceInfo, lock, mSignallingClient,
                    mStateMachine, eventDispatcher, mVideoCamera,
                    new SenderThread.SenderCallback() {

                        @Override
                        public void onSenderStop() {
                            QLog.v("NetworkService", "Sender stop callback");
                            // Clearing the field when the sender stops on its own lets the next
                            // runSenderThread start a new one.
                            mSenderThread = null;
                        }
                    });
            mSenderThread.setName("SenderThread");
            mSenderThread.start();
        }
    }

    /**
     * Safe to call with no sender running; the field is cleared so a later runSenderThread starts
     * a fresh thread.
     */
    @Override
    public void stopSenderThread() {
        QLog.v("NetworkService", "Stopping sender thread");

        if (mSenderThread != null) {
            mSenderThread.stopSender();
            mSenderThread = null;
        }
    }

    @Override
    public void onNetworkAvailability(String network, int value) {
        if (network != null) {
            QLog.v("NetworkService", "Network availability: " + network + "=" + value);

            QikPreferences.setNetworkAvailability(network, value);
            // The event uses the lowercased name and reports available for any value above -1; for
            // example, 0 is available and -1 is not.
            eventDispatcher
                .pushEvent(NetworkEvent.createNetworkAvailabilityEvent(network.toLowerCase(),
                    value > -1));
        }
    }

    /**
     * True when the dispatcher has no active listeners.
     */
    @Override
    public boolean allListenersOnPause() {
        return eventDispatcher.hasActiveListeners() == false;
    }
}
