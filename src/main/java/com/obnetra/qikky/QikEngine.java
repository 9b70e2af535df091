/*
 * Bridges a native video-call engine to the Android app. A static block loads the native libraries
 * in a fixed order. getInstance() builds one shared engine, and its constructor runs native init
 * before any camera call. The native side reports back through the on* methods, and each report
 * ends in one of three places: a Message to a weakly held UI Handler, a task posted on the app's
 * handler, or weakly held listeners. Pending BI records go out through sendBiData after a session
 * starts, and are deleted or marked as sent once onBIPacketReceived confirms them by refId.
 * lockInstance/unlockInstance keep clean() from tearing the engine down while it is in use.
 */
package com.obnetra.qikky;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;

import com.obnetra.android.QikApp;
import com.obnetra.android.Status;
import com.obnetra.android.m2m.VideoCallSession;
import com.obnetra.android.metrics.cdr.CallBIManager;
import com.obnetra.android.metrics.codecs.Codec;
import com.obnetra.android.metrics.codecs.CodecBiManager;
import com.obnetra.android.metrics.util.BiLogger;
import com.obnetra.android.utilities.CollectionUtils;
import com.obnetra.android.utilities.PhoneInfo;
import com.obnetra.android.utilities.QLog;
import com.obnetra.android.utilities.QikPreferences;
import com.obnetra.android.utilities.QikUtil;
import com.obnetra.android.utilities.Version;
import com.obnetra.android.utilities.logging.QLogger;
import com.obnetra.config.DeviceProfile;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class QikEngine
{
    private static final String TAG = "QikEngineJava";
    /**
     * Starts false and is only ever set to true by detectFrontCamera; switchCamera reads it to
     * force the back camera on devices without a front one.
     */
    private static boolean frontCameraSupported = false;
    /**
     * Volatile so the unsynchronized first check in init() and isSignedIn() sees the value written
     * under the class lock; clean() resets it to false.
     */
    private volatile boolean qEngineInited = false;
    /**
     * Last network state passed to netStateChanged. It is static, so it outlives a single engine
     * instance, and clean() resets it to OFFLINE.
     */
    private static NativeNetworkState connectingState = NativeNetworkState.OFFLINE;
    /**
     * Volatile so getInstance() can return the instance without locking once it has been
     * published.
     */
    private static volatile QikEngine qe = null;
    private static final QLogger biLog = new BiLogger(QikEngine.class.getSimpleName());

    public static final int HANDLER_TYPE_UNDEFINED = -1;
    public static final int HANDLER_TYPE_MAIN = 1;
    public static final int HANDLER_TYPE_OUTGOING = 2;

    /**
     * Indexes into COMMAND_STAUSES, which getCommandStatusString uses to turn native status codes
     * into names.
     */
    public static final int COMMAND_STATUS_SUCCESS = 0;
    public static final int COMMAND_STATUS_FAILURE = 1;
    static final String[] COMMAND_STAUSES = {"SUCCESS",
            "FAILURE"};
    /**
     * Conversation states reported to onConversationUpdate; getConvStateName maps them to log
     * names.
     */
    public static final int CONV_STATE_NEW = 1;
    public static final int CONV_STATE_INVITING = 2;
    public static final int CONV_STATE_GOING = 3;
    public static final int CONV_STATE_CLOSED = 4;
    public static final int CONV_STATE_CANCELLED = 5;
    public static final int CONV_STATE_ABANDONED = 6;

    // party state flags
    public static final int PARTY_STATE_MASTER = 1;
    /**
     * Single-bit flags that can be ORed, so one party state can hold several, e.g. 2|4 = 6 for
     * audio and video capture.
     */
    public static final int PARTY_STATE_CAPAUDIO = 2;
    public static final int PARTY_STATE_CAPVIDEO = 4;
    public static final int PARTY_STATE_WATCHING = 8;
    public static final int PARTY_STATE_STREAMING = 16;
    public static final int PARTY_STATE_ACCEPTED = 32;
    public static final int PARTY_STATE_CANCELLED = 64;
    public static final int PARTY_STATE_DECLINED = 128;

    public static final int NETWORK_TYPE_WIFI = 0;
    public static final int NETWORK_TYPE_3G = 1;

    private static WeakReference<Handler> uiHandlerRef;  // see setUIHandler
    private static int handlerType = HANDLER_TYPE_UNDEFINED;  // see setUIHandler
    /**
     * Guards the listener field below; holders read the reference under this lock and invoke the
     * listener after releasing it.
     */
    final Object ConversationUpdateListenerLock = new Object();
    /**
     * Only one conversation listener is kept at a time, held weakly so that registering it here
     * does not keep it alive.
     */
    WeakReference<ConversationUpdateListener> listener;

    /**
     * Private so instances come only from getInstance(). Field initializers run before this body,
     * so the switchCamera call here is not overwritten by mIsFrontCamera's initial false. init()
     * runs before switchCamera because cameraSwitch is a native call on the engine that init
     * creates, and init throws a RuntimeException if native setup fails.
     */
    private QikEngine()  {
        QLog.d(TAG, "Initing Qik engine. M:\"" + Build.MODEL + "\" D:\"" + Build.DEVICE + "\"");
        detectFrontCamera();
        init(Build.MODEL);
        switchCamera(true);
    }

    /**
     * First tries Runtime.load with an absolute path built from the package name, e.g. "qdsp"
     * becomes /data/data/<package>/lib/libqdsp.so. If that throws UnsatisfiedLinkError, it falls
     * back to Runtime.loadLibrary, which looks the bare name up on the system library path.
     * Returns false for a null name or when both attempts fail; errors are logged, not rethrown.
     */
    static boolean tryLoadLibrary(String libname) {
        boolean isLoaded = false;
        if (libname == null)
            return isLoaded;

        try {
            String filename = "/data/data/" + QikApp.context().getPackageName() + "/lib/lib" + libname + ".so";
            QLog.d(TAG, "Trying to load " + filename);
            Runtime.getRuntime().load(filename);
            QLog.d(TAG, "Success!");
            isLoaded = true;
        } catch (UnsatisfiedLinkError e) {
            QLog.e(TAG, "Failure!", e);
        }
        if (!isLoaded) {
            try {
                QLog.d(TAG, "Trying to load " + libname);
                Runtime.getRuntime().loadLibrary(libname);
                QLog.d(TAG, "Success!");
                isLoaded = true;
            } catch (UnsatisfiedLinkError e) {
                QLog.e(TAG, "Failure!", e);
            }
        }
        return isLoaded;
    }

    static {
        // Each library is tried only if every earlier one loaded, so one failure skips the rest
        // and leaves isLoaded false.
        boolean isLoaded = false;

        QLog.d(TAG, "Loading qcommon...");
        isLoaded = tryLoadLibrary("qcommon");

        QLog.d(TAG, "Loading qdsp...");
        if (isLoaded)
            isLoaded = tryLoadLibrary("qdsp");

        QLog.d(TAG, "Loading h263 codec");
        if (isLoaded)
            isLoaded = tryLoadLibrary("h263");

        QLog.d(TAG, "Loading QikSkpvc codec");
        if (isLoaded)
            isLoaded = tryLoadLibrary("QikSkpvc");

        if (isLoaded) {
            QLog.d(TAG, "Loading library for API " + Build.VERSION.SDK);
            QLog.d(TAG, "API version is " + android.os.Build.VERSION.SDK_INT);

            // Picks the camera library by API level, using the highest matching branch: SDK_INT 10
            // gives Camera_gingerbread, 13 gives Camera_honeycomb and 15 gives Camera_ics. Below 5
            // no library is loaded and loading counts as failed.
            int cameraVerion = android.os.Build.VERSION.SDK_INT;
            String cameraLibName = null;
            if (cameraVerion >= 14) {
                cameraLibName = "Camera_ics";
            } else if (cameraVerion >= 11) {
                cameraLibName = "Camera_honeycomb";
            } else if (cameraVerion >= 9) {
                cameraLibName = "Camera_gingerbread";
            } else if (cameraVerion >= 8) {
                cameraLibName =  "Camera_froyo";
            } else if (cameraVerion >= 5) {
                cameraLibName = "Camera_eclair";
            } else {
                cameraLibName = null;
                QLog.e(TAG, "Unsupported platform!");
            }

            if (cameraLibName != null) {
                isLoaded = tryLoadLibrary(cameraLibName);
            } else {
                isLoaded = false;
            }
        }

        if (isLoaded)
            QLog.d(TAG, "LoadLibrary DONE!");
        else
            QLog.d(TAG, "LoadLibrary FAILED!");

        // Assigning the blank final before its textual declaration is legal Java because it is a
        // simple assignment in a static initializer.
        hasLibraryBeenLoaded = isLoaded;

        QLog.d(TAG, "qik directory: " + QikApp.context().getFilesDir().getAbsolutePath());
        // Skipped when library loading failed, since this native call would then have no loaded
        // implementation.
        if (isLoaded)
            setApplicationDir(QikApp.context().getFilesDir().getAbsolutePath());
    }

    /**
     * Set once by the static block: true only if the common, dsp, codec and camera libraries all
     * loaded.
     */
    public static final boolean hasLibraryBeenLoaded;

    /**
     * Message.what codes sent to the UI Handler. Handlers must switch on these values, so changing
     * a number breaks the receiving side.
     */
    public static final int NO_VIDEO_DATA = 36;
    public static final int NO_AUDIO_DATA = 38;
    public static final int ORIENTATION_CHANGED = 39;
    // decoder type
    public static final int DECODER_TYPE = 42;
    public static final int PREVIEW_SIZE = 43;
    // -----
    public static final int CONVERSATION_CREATION_STATUS = 44;
    public static final int SET_TECH_INFO = 45;
    public static final int HAS_AUDIO_DATA = 46;
    /**
     * Bounds of the range of M2M signalling codes; the values between them are the individual M2M
     * outcomes.
     */
    public static final int M2M_COMMANDS_FIRST = 47;
    public static final int M2M_USER_DOES_NOT_EXIST = 48;
    public static final int M2M_INCOMING_CALL_TIMEOUT = 49;
    public static final int M2M_OUTGOING_CALL_TIMEOUT = 50;
    public static final int M2M_INCOMPATIBLE_CODECS = 51;
    public static final int M2M_REMOTE_INCOMPATIBLE_CODECS = 52;
    public static final int M2M_REMOTE_BUSY = 53;
    public static final int M2M_REMOTE_POOR_NET = 54;
    public static final int M2M_REMOTE_UNKNOWN = 55;
    public static final int M2M_COMMANDS_LAST = 60;

    public static final int UI_STATE_CHANGED = 61;
    public static final int PREVIEW_STARTED = 62;

    public static final int START_PREVIEW = 222;
    public static final int UPDATE_TIMER = 34;
    public static final int STOP_STREAM = 31;
    public static final int SWITCH_FULLSCREEN = 27;
    public static final int SWITCH_CAMERA = 28;
    public static final int SWITCH_VIDEO = 35;
    public static final int HEADSET_PLUG = 32;
    public static final int QIK_ENGINE_DESTROYED = 100;
    // ----------------------------------
    public static final int CALL_STATE_DECLINED = PARTY_STATE_DECLINED;
    public static final int CALL_STATE_CANCELLED = PARTY_STATE_CANCELLED;
    public static final int CALL_STATE_ACCEPTED = PARTY_STATE_ACCEPTED;
    // ----------------------------------

    private static final String VAD_DELAY_KEY = "vad_delay";
    private static final String MAX_FPS_KEY = "max_fps";
    private static final String MAX_BITRATE_WIFI_KEY = "max_bitrate_wifi";
    private static final String MAX_BITRATE_3G_KEY = "max_bitrate_3g";
    private static final String ECHO_OVEREST_HEADSET_ON_KEY = "echo_overest_headset_on";
    private static final String ECHO_OVEREST_HEADSET_OFF_KEY = "echo_overest_headset_off";
    private static final String RES_GAIN_HEADSET_ON_KEY = "res_gain_headset_on";
    private static final String RES_GAIN_HEADSET_OFF_KEY = "res_gain_headset_off";
    private static final String MIC_SHIFT_HEADSET_ON_KEY = "mic_shift_headset_on";
    private static final String MIC_SHIFT_HEADSET_OFF_KEY = "mic_shift_headset_off";
    private static final String SPK_SHIFT_HEADSET_ON_KEY = "spk_shift_headset_on";
    private static final String SPK_SHIFT_HEADSET_OFF_KEY = "spk_shift_headset_off";

    private static void detectFrontCamera() {
        if (QikUtil.isFrontCameraSupported()) {
            frontCameraSupported = true;
        }
        QLog.d(TAG, "detectFrontCamera : bFrontCameraSupported:" + frontCameraSupported);
    }

    public static boolean isFrontCameraSupported() {
        return frontCameraSupported;
    }

    public void toggleCamera() {
        switchCamera(!mIsFrontCamera);
    }

    /**
     * Without front-camera support the request is ignored and the back camera is used. The native
     * call gets 1 for front and 0 for back.
     */
    public void switchCamera(boolean front) {
        QLog.d(TAG, "Switching camera to " + (front ? "front" : "back") + "; bFrontCameraSupported:" + frontCameraSupported);

        if (frontCameraSupported) {
            mIsFrontCamera = front;
        }
        else {
            mIsFrontCamera = false;
        }

        cameraSwitch(mIsFrontCamera ? 1 : 0);
    }

    private boolean mPlayBackStarted = false;
    private boolean mCaptureStarted = false;
    private boolean mTestMode = false;
    private boolean mIsFrontCamera = false;
    private int instanceLocked = 0;
    int descriptor = 0;

    /**
     * Handles only airplane mode and shutdown, and only to report OFFLINE. Turning airplane mode
     * off sends nothing from here. Registered in init() and unregistered in clean().
     */
    private BroadcastReceiver mConnectivityChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_AIRPLANE_MODE_CHANGED.equals(intent.getAction())) {
                // The "state" extra is true when airplane mode has just been turned on; a missing
                // extra counts as off.
                final boolean airPlaneModeEnabled = intent.getBooleanExtra("state", false);
                Log.d(TAG, "Airplane mode is switched to " + airPlaneModeEnabled);

                if (airPlaneModeEnabled)
                    netStateChanged(NativeNetworkState.OFFLINE.ordinal());
            }

            if (Intent.ACTION_SHUTDOWN.equals(intent.getAction())) {
                Log.d(TAG, "Device shuting down..");
                netStateChanged(NativeNetworkState.OFFLINE.ordinal());
            }
        }
    };


    /**
     * Returns null both when no handler was set and when the weakly held handler has been
     * garbage-collected, so every caller checks for null.
     */
    private static Handler getUiHandler() {
        return uiHandlerRef != null ? uiHandlerRef.get() : null;
    }


    public interface onNetStatusChangedListener {
        public void onNetStateChanged(NativeNetworkState state);
    }

    /**
     * Guarded by netStatusChangeLock. WeakReference compares by identity, so adding the same
     * listener twice stores two entries and it gets two notifications; removal drops every
     * matching entry.
     */
    Set<WeakReference<onNetStatusChangedListener>> networkStatusListeners = new HashSet<WeakReference<onNetStatusChangedListener>>();

    final Object netStatusChangeLock = new Object();

    /**
     * The listener must be non-null because equals is called on it. The same pass also prunes
     * references whose listener was collected. Removing a WeakReference from the set does not
     * clear it, so l.get() still returns the listener for the found check.
     */
    public void removeOnNetStatusChangedListener(onNetStatusChangedListener listener) {
        synchronized (netStatusChangeLock) {
            boolean found = false;
            Iterator<WeakReference<onNetStatusChangedListener>> iter = networkStatusListeners.iterator();
            while (iter.hasNext()) {
                final WeakReference<onNetStatusChangedListener> l = iter.next();
                if (listener.equals(l.get()) || l.get() == null) {
                    iter.remove();
                    QLog.d(TAG, "OnNetStateChangedListener removed, count of listeneres: " + networkStatusListeners.size());

                    if (listener.equals(l.get()))
                        found = true;

                }
            }
            if (!found) QLog.w(TAG, "listener not removed " + listener.toString());
        }
    }

    /**
     * Expose raw native state of the connection to the logic
     *
     * @return One of  NativeNetworkState enum values
     */
    public static NativeNetworkState getConnectionState() {
        return connectingState;
    }

    /**
     * Null is ignored. The new listener is called at once with the current state, outside the
     * lock, so it does not have to wait for the next change to learn the state.
     */
    public void addOnNetStatusChangedListener(onNetStatusChangedListener listener) {
        if (listener != null) {

            synchronized (netStatusChangeLock) {
                networkStatusListeners.add(new WeakReference<onNetStatusChangedListener>(listener));
                QLog.d(TAG, "OnNetStateChangedListener added, count of listeneres: " + networkStatusListeners.size());
            }
            listener.onNetStateChanged(connectingState);
        }
    }

    /**
     * The int must be a valid NativeNetworkState ordinal, as values()[state] indexes the enum
     * array directly. A repeat of the current state does nothing, so listeners see only real
     * changes.
     */
    private void netStateChanged(int state) {
        QLog.d(TAG, "netStateChanged : (" + state + ") QikEngine.CONN_STATE=" + connectingState);
        NativeNetworkState newState = NativeNetworkState.values()[state];
        if (!newState.equals(connectingState)) {
            connectingState = newState;
            QLog.d(TAG, "state: " + newState);
            List<onNetStatusChangedListener> aliveListeners = new ArrayList<onNetStatusChangedListener>();
            QLog.v(TAG, "onNetStatusChangedListener weak ref count: " + networkStatusListeners.size());
            // collect live listeners under the lock, notify them outside of it
            synchronized (netStatusChangeLock) {
                Iterator<WeakReference<onNetStatusChangedListener>> iter = networkStatusListeners.iterator();
                while (iter.hasNext()) {
                    onNetStatusChangedListener l = iter.next().get();
                    if (l != null) {
                        QLog.d(TAG, "listener was not GCed");
                        aliveListeners.add(l);
                    } else {
                        QLog.d(TAG, "listener was GCed");
                        iter.remove();
                    }
                }
            }
            QLog.d(TAG, "onNetStatusChangedListener alive count: " + aliveListeners.size());
            for (onNetStatusChangedListener l : aliveListeners) {
                QLog.d(TAG, "onNetStatusChangedListener calling listener: " + l);
                l.onNetStateChanged(connectingState);
            }
            aliveListeners.clear();
        }
    }

    /**
     * Confirmation for a BI record sent by onAfterSessionStart through sendBiData. The type
     * matches the one used there: 1 deletes the stored call detail record with that refId, 2 marks
     * that codec record as sent, and any other type is ignored.
     */
    private void onBIPacketReceived(final int ref_id, final int type) {
        biLog.v("onBIPacketReceived refId = " + ref_id + "; type = " + type);
        assert type > 0;
        // handled on the application handler
        QikApp.context().getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (type == 1) {
                    biLog.v("Requesting deletion of CDR with refId=" + ref_id);
                    CallBIManager.getInstance().deleteCallDetailRecording(ref_id);
                } else if (type == 2) {
                    biLog.v("Requesting to 'mark as sent' Codec with refId=" + ref_id);
                    CodecBiManager.getInstance(QikApp.context()).markAsSent(ref_id);
                }
            }
        });
    }

    public void onIncommingCall(int id) {
        QLog.d(TAG, "onIncomingCall");
    }

    /**
     * Removing pending NO_VIDEO_DATA messages first means repeated reports leave at most one
     * queued for the handler.
     */
    public void onNoVideoData(int error) {
        if (uiHandlerRef != null) {
            Handler handler = uiHandlerRef.get();
            if (handler != null) {
                handler.removeMessages(NO_VIDEO_DATA);
                handler.sendEmptyMessage(NO_VIDEO_DATA);
            }
        }
    }

    public void onNoAudioData(int error) {
        Log.i(TAG, "No audio data!");
        if (uiHandlerRef != null) {
            Handler handler = uiHandlerRef.get();
            if (handler != null) {
                handler.removeMessages(NO_AUDIO_DATA);
                handler.sendEmptyMessage(NO_AUDIO_DATA);
            }
        }
    }

    /**
     * Like onNoAudioData, this collapses repeated reports into one queued HAS_AUDIO_DATA message.
     */
    public void onHasAudioData(int error) {
        Log.i(TAG, "has audio!");

        Log.d(TAG, "QIK_AUDIO_STARTED");
        final Handler uiHandler = getUiHandler();
        if (uiHandler != null) {
            uiHandler.removeMessages(HAS_AUDIO_DATA);
            uiHandler.sendEmptyMessage(HAS_AUDIO_DATA);
        }

    }

    public void onDecoderType(int codecType, int fps, int latency, boolean hw) {
        QLog.d(TAG, String.format("onDecoderType: %d, width: %d, height: %d", codecType, fps, latency));
        DecoderType decoderType = new DecoderType(codecType, fps, latency);
        handleDecoderType(decoderType, 0);
    }

    /**
     * Builds a Codec with true as its third argument, where onDecoderInfo passes false. It stores
     * the codec for later sending and also ties it to the current conversation's call record.
     */
    public void onEncoderInfo(int subType, int id) {
        biLog.v("Recording usage of the encoder with id=" + subType + ", subtype=" + id);
        Codec codec = new Codec(subType, id, true);
        CodecBiManager.getInstance(QikApp.context()).addCodec(codec);
        CallBIManager.getInstance().onEncoder(VideoCallSession.getCurrentConversationId(), codec);
    }

    public void onPreviewSize(int width, int height) {
        QLog.d(TAG, String.format("onPreviewSize: width: %d, height: %d", width, height));
        handlePreviewSize(width, height, 0);
    }

    public void onPreviewStarted() {
        QLog.d(TAG, "onPreviewStarted");
        handlePreviewStarted(0);
    }

    public void onDecoderInfo(int subType, int id) {
        biLog.v("Recording usage of the decoder with id=" + subType + ", subtype=" + id);
        Codec codec = new Codec(subType, id, false);
        CodecBiManager.getInstance(QikApp.context()).addCodec(codec);
        CallBIManager.getInstance().onDecoder(VideoCallSession.getCurrentConversationId(), codec);
    }


    /**
     * Retry limit shared by the three handle* methods; tries 0 through 9 run and try 10 gives up.
     */
    private static final int MAX_DECODER_TRY_COUNTS = 10;

    /**
     * Delivers the decoder type only when a live MAIN-type UI Handler is set. Otherwise it retries
     * on a new Timer every 300 ms, so the last attempt runs about 2.7 s after the first and the
     * failure is logged at about 3 s. Retries run on the Timer's thread, not the caller's.
     */
    private void handleDecoderType(final DecoderType decoderType, final int tryNumber) {
        if (tryNumber >= MAX_DECODER_TRY_COUNTS) {
            QLog.d(TAG, "onDecoderType: Setup FAILED, surface not initialized");
            return;
        }
        QLog.d(TAG, "onDecoderType: handleDecoderType, try number: " + tryNumber);
        Handler uiHandler = getUiHandler();
        if (uiHandler != null && handlerType == HANDLER_TYPE_MAIN) {
            QLog.d(TAG, "onDecoderType: Setup Ok, sending message");
            uiHandler.removeMessages(DECODER_TYPE);
            uiHandler.sendMessage(uiHandler.obtainMessage(QikEngine.DECODER_TYPE, decoderType));
        } else {
            Timer t = new Timer();
            t.schedule(new TimerTask() {

                @Override
                public void run() {
                    handleDecoderType(decoderType, tryNumber + 1);
                }
            }, 300);
        }
    }

    /**
     * Same retry scheme as handleDecoderType; width and height travel as arg1 and arg2 of the
     * PREVIEW_SIZE message.
     */
    private void handlePreviewSize(final int width, final int height, final int tryNumber) {
        if (tryNumber >= MAX_DECODER_TRY_COUNTS) {
            QLog.d(TAG, "onPreviewSize: Setup FAILED, surface not initialized");
            return;
        }
        QLog.d(TAG, "onPreviewSize: handlePreviewSize try number: " + tryNumber);
        Handler uiHandler = getUiHandler();
        if (uiHandler != null && handlerType == HANDLER_TYPE_MAIN) {
            uiHandler.removeMessages(PREVIEW_SIZE);
            uiHandler.sendMessage(uiHandler.obtainMessage(QikEngine.PREVIEW_SIZE, width, height));
        } else {
            Timer t = new Timer();
            t.schedule(new TimerTask() {

                @Override
                public void run() {
                    handlePreviewSize(width, height, tryNumber + 1);
                }
            }, 300);
        }
    }

    /**
     * Same retry scheme as handleDecoderType, for a PREVIEW_STARTED message that carries no data.
     */
    private void handlePreviewStarted(final int tryNumber) {
        if (tryNumber >= MAX_DECODER_TRY_COUNTS) {
            QLog.d(TAG, "onPreviewStarted: Setup FAILED, surface not initialized");
            return;
        }
        QLog.d(TAG, "onPreviewStarted: handlePreviewSize try number: " + tryNumber);
        Handler uiHandler = getUiHandler();
        if (uiHandler != null && handlerType == HANDLER_TYPE_MAIN) {
            // This clears pending PREVIEW_STARTED messages before sending PREVIEW_STARTED.
            uiHandler.removeMessages(PREVIEW_STARTED);
            uiHandler.sendMessage(uiHandler.obtainMessage(QikEngine.PREVIEW_STARTED));
        } else {
            Timer t = new Timer();
            t.schedule(new TimerTask() {

                @Override
                public void run() {
                    handlePreviewStarted(tryNumber + 1);
                }
            }, 300);
        }
    }

    /**
     * Passes the raw status as arg1 and 0 as arg2; the status name is only used for the log line.
     */
    public void onConversationCreationStatus(int status) {
        Log.i(TAG, "CONVERSATION_CREATION_STATUS: " + getCommandStatusString(status));
        sendMessage(QikEngine.CONVERSATION_CREATION_STATUS, status, 0);
    }

    /**
     * The message is dropped if no handler is set or it has been collected; there is no retry
     * here, unlike the handle* methods.
     */
    private static void sendMessage(int message, int arg1, int arg2) {
        Handler uiHandler = getUiHandler();
        if (uiHandler != null) {
            uiHandler.sendMessage(uiHandler.obtainMessage(message, arg1, arg2));
        }
    }

    /**
     * Called only from clean(), after the engine has been marked uninitialized.
     */
    private native void destroyQikEngine();

    public interface ConversationUpdateListener {

        void onConversationUpdate(String convId, int callState, int convState,
                                  String streamUUID, int myPartyState, int partyWebUserId,
                                  String partyQikName, String partyDisplayName, int partyState,
                                  String partyStreamUUID, int declineReason);

    }

    /**
     * Stored as a WeakReference, so the engine does not keep the handler alive; passing null
     * clears it. The type decides whether the handle* methods deliver now or keep retrying, since
     * they need HANDLER_TYPE_MAIN.
     */
    public static void setUIHandler(Handler uiHandler, int handlerTypeValue) {
        uiHandlerRef = uiHandler != null ? new WeakReference<Handler>(uiHandler) : null;
        handlerType = handlerTypeValue;
    }


    /**
     * Synthesizes a conversation update that carries only the current conversation id, or null if
     * there is no session, and a CANCELLED party state. All other fields are zero or null.
     */
    public void onStreamStopped(int i) {
        QLog.d(TAG, "onStreamStopped");
        onConversationUpdate(VideoCallSession.hasCurrentSession() ? VideoCallSession.getCurrentSession().getConversationId() : null, 0, 0,
                null, 0, 0, null, null, PARTY_STATE_CANCELLED, null, 0, null);
    }

    /**
     * The code is used as a M2MSignalingError ordinal. With no current session nothing happens;
     * with one, the call end is recorded with the error's decline reason and the raw code is
     * broadcast in the "error" extra.
     */
    public void onM2MSignallingError(int code) {
        QLog.d(TAG, "onM2MSignallingError: " + code);

        M2MSignalingError error = M2MSignalingError.values()[code];

        if (VideoCallSession.hasCurrentSession()) {
            VideoCallSession currentSession = VideoCallSession.getCurrentSession();

            biLog.v("Recording call decline reason: " + error.getDeclineReason());
            CallBIManager.getInstance().onEndCall(currentSession, error.getDeclineReason());

            Intent intent = new Intent("com.obnetra.android.intent.action.M2M_SIGNALLING_ERROR");
            intent.putExtra("error", code);

            QikApp.context().sendBroadcast(intent);
        }
    }

    /**
     * Only dev builds build and send the stats Bundle; otherwise the values are dropped. The
     * Bundle goes as the obj of a SET_TECH_INFO message.
     */
    public void OnSystemStatusUpdate(int varSendBiTimer, int varReceiveBitrate, int varCaptureFPS,
                                     int varReceiveFps, int varP2P) {
        if (QikUtil.isDev()) {
            Bundle systemPropertiesStatus = obtainStatsBundle(varSendBiTimer, varReceiveBitrate,
                    varCaptureFPS, varReceiveFps, varP2P);
            final Handler uiHandler = getUiHandler();
            if (uiHandler != null) {
                uiHandler.sendMessage(uiHandler.obtainMessage(SET_TECH_INFO, systemPropertiesStatus));
            }
        }
    }

    /**
     * Clears the listener only if the given one is the one currently registered, so a caller
     * cannot remove a listener someone else set later.
     */
    public void removeOnConversationUpdateListener(ConversationUpdateListener listener) {
        ConversationUpdateListener currentlistener;
        synchronized (ConversationUpdateListenerLock) {
            currentlistener = this.listener != null ? this.listener.get() : null;

        }
        if (currentlistener != null && currentlistener.equals(listener))
            this.listener = null;
    }

    /**
     * Replaces any earlier listener; null unregisters.
     */
    public void setOnConversationUpdateListener(ConversationUpdateListener l) {
        synchronized (ConversationUpdateListenerLock) {
            listener = l == null ? null : new WeakReference<ConversationUpdateListener>(l);
        }
    }


    /**
     * Lists each set flag in bit order, each followed by ';'. For example 33 (1|32) gives
     * "master;accepted;", and 0 gives "none". Bits above 128 are not named, so 256 yields an empty
     * string.
     */
    public static String getPartyStateName(int state) {
        if (state == 0)
            return "none";

        StringBuffer sb = new StringBuffer();

        if ((state & PARTY_STATE_MASTER) != 0)
            sb.append("master;");

        if ((state & PARTY_STATE_CAPAUDIO) != 0)
            sb.append("cap_audio;");

        if ((state & PARTY_STATE_CAPVIDEO) != 0)
            sb.append("cap_video;");

        if ((state & PARTY_STATE_WATCHING) != 0)
            sb.append("watching;");

        if ((state & PARTY_STATE_STREAMING) != 0)
            sb.append("streaming;");

        if ((state & PARTY_STATE_ACCEPTED) != 0)
            sb.append("accepted;");

        if ((state & PARTY_STATE_CANCELLED) != 0)
            sb.append("cancelled;");

        if ((state & PARTY_STATE_DECLINED) != 0)
            sb.append("declined;");

        return sb.toString();
    }

    public static String getConvStateName(int state) {
        if (state == CONV_STATE_NEW)
            return "new";
        else if (state == CONV_STATE_INVITING)
            return "inviting";
        else if (state == CONV_STATE_GOING)
            return "going";
        else if (state == CONV_STATE_CLOSED)
            return "closed";
        else if (state == CONV_STATE_CANCELLED)
            return "cancelled";
        else if (state == CONV_STATE_ABANDONED)
            return "abandoned";
        else
            return "unknown";
    }

    /**
     * Work is posted to the app handler, so the listener always runs on that handler's thread, not
     * the caller's. codecList is only logged and is not passed to the listener.
     */
    public void onConversationUpdate(final String convId, final int callState,
                                     final int convState, final String streamUUID,
                                     final int myPartyState, final int partyWebUserId,
                                     final String partyQikName, final String partyDisplayName,
                                     final int partyState, final String partyStreamUUID,
                                     final int declineReason, final String codecList) {
        QikApp.context().getHandler().post(new Runnable() {

            @Override
            public void run() {
                QLog.d(TAG, "onConversationUpdate");

                QLog.d(TAG,

                        " convId:[" + convId +
                                "] convState:[0x" + Integer.toHexString(convState) + "]" +
                                "(" + getConvStateName(convState) + ")" +
                                " streamUUID:" + streamUUID +
                                " myState:[0x" + Integer.toHexString(myPartyState) + "]" +
                                "(" + getPartyStateName(myPartyState) + ")" +
                                " partyStreamUUID:[" + partyStreamUUID + "]" +
                                " partyState:[0x" + Integer.toHexString(partyState) + "]" +
                                " (" + getPartyStateName(partyState) + ")" +
                                " declineReason:" + declineReason + " partyCodecs: " + codecList);


                // Logs an established call once the party has a stream and either the conversation
                // is going or the party has the accepted bit.
                if (partyStreamUUID != null && (convState == CONV_STATE_GOING || (partyState & PARTY_STATE_ACCEPTED) != 0)) {
                    QLog.i(TAG, "ConversationUpdate QIK_CALL_ESTABLISHED");
                }

                if (convState == CONV_STATE_CANCELLED ||
                        convState == CONV_STATE_ABANDONED || convState == CONV_STATE_CLOSED) {

                    QLog.i(TAG, "ConversationUpdate QIK_CALL_FINISHED");
                    QLog.i(TAG, "CALL_FINISHED_LOG" + " decline_reason_" + declineReason);

                }

                ConversationUpdateListener currentCallbackListener = null;

                // The listener reference is read under the lock but invoked outside it, so the
                // callback can set or remove listeners without blocking.
                synchronized (ConversationUpdateListenerLock) {
                    if (listener != null) currentCallbackListener = listener.get();

                }
                if (currentCallbackListener != null) {
                    currentCallbackListener.onConversationUpdate(convId, callState,
                            convState, streamUUID, myPartyState, partyWebUserId, partyQikName,
                            partyDisplayName, partyState, partyStreamUUID, declineReason);
                }

                QLog.d(TAG, "onConversationUpdate callback end, listener = " + (currentCallbackListener != null));

                QLog.d(TAG, "onConversationUpdate end");
            }
        });
    }

    /**
     * Non-negative codes below the table length map to names: 0 gives "SUCCESS" and 1 gives
     * "FAILURE". Larger codes are reported in hex, e.g. 26 gives "UNKNOWN (1a)".
     */
    public static String getCommandStatusString(int status) {
        if (status < COMMAND_STAUSES.length)
            return COMMAND_STAUSES[status];

        return "UNKNOWN (" + Integer.toHexString(status) + ")";
    }

    /**
     * Double-checked locking on the volatile qe. If the constructor throws, qe stays null and the
     * next call tries again. After clean() nulls qe, the next call builds a fresh engine.
     */
    public static QikEngine getInstance() {
        if (qe != null) return qe;
        synchronized (QikEngine.class) {
            if (qe != null)
                return qe;

            qe = new QikEngine();
            return qe;

        }
    }

    public static boolean checkInstance() {
        synchronized (QikEngine.class) {
            return qe != null;
        }

    }

    /**
     * Returns the remaining lock count, never going below zero. After two lockInstance calls,
     * unlocks return 1, then 0, then 0 again.
     */
    static int unlockInstance() {
        synchronized (QikEngine.class) {

            if (qe != null && qe.instanceLocked > 0) {

                Log.i("Lock", "after unlock - locked: " + qe.instanceLocked);
                return --qe.instanceLocked;
            }

            return 0;
        }

    }

    /**
     * Does nothing when no instance exists, so a lock taken before getInstance() is not counted.
     */
    static void lockInstance() {
        synchronized (QikEngine.class) {

            if (qe != null) {
                ++qe.instanceLocked;

                Log.i("Lock", "after lock - locked: " + qe.instanceLocked);

            }

        }
    }


    /**
     * Reads an int stored as a string, as text preferences store them. A stored "15" gives 15;
     * text that does not parse, or a value of another type that makes getString throw, falls back
     * to defValue.
     */
    public static int getPrefInt(SharedPreferences prefs, String key, int defValue) {
        try {
            return Integer.parseInt(prefs.getString(key, String.valueOf(defValue)));
        } catch (Exception e) {
            return defValue;
        }
    }

    /**
     * Double-checked on qEngineInited under the class lock, the same lock clean() uses. On native
     * failure, qEngineInited is still false, so clean() returns without unregistering the
     * receiver, which has not been registered yet. The exception then aborts construction.
     */
    private void init(String deviceName)  {
        if (!qEngineInited) {
            synchronized (QikEngine.class) {
                if (!qEngineInited) {
                    QLog.d(TAG, String.format("DeviceId: %s, deviceName: %s, qikVersion:%s, inStage:%b",
                            QikUtil.getDeviceId(), deviceName, QikUtil.getQikVersion(), Status.isStage()));

                    qEngineInited = initQikEngine(QikUtil.getDeviceId(), deviceName, QikUtil.getQikVersion(), Version.getPlatformString(), Status.isStage(), QikUtil.getAndroidOsVersion());

                    if (!qEngineInited) {
                        clean();
                        throw new RuntimeException("Cannot initialize qik engine!");
                    }

                    // Only after native init succeeds: pushes the stored username and device
                    // properties, records the start time and starts listening for airplane-mode
                    // and shutdown broadcasts.
                    sendSignInParams(QikPreferences.getUsername());
                    DeviceProfile.flushPropertiesToNative();
                    init_time = System.currentTimeMillis();

                    IntentFilter filter = new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED);
                    filter.addAction(Intent.ACTION_SHUTDOWN);
                    QikApp.context().registerReceiver(mConnectivityChanged, filter);
                }
            }
        }
    }

    /**
     * Wall-clock milliseconds at which the native engine last initialized successfully.
     */
    public static long init_time;

    /**
     * Refreshes native network info and device properties before each session. The MCC and MNC are
     * auto-unboxed to int, so PhoneInfo must return non-null values here.
     */
    public void onBeforeSessionStart(int type) {
        QLog.d(TAG, "onBeforeSessionStart");
        final Integer networkMCC = PhoneInfo.getMcc();
        final Integer networkMnc = PhoneInfo.getMnc();
        final String networkType = PhoneInfo.getNetworkType();
        setNetworkInfo(networkMCC, networkMnc, networkType);
        DeviceProfile.flushPropertiesToNative();
    }

    /**
     * Resends records that are still pending: call detail records as type 1 and codecs as type 2.
     * Each record carries its refId, so the matching onBIPacketReceived can delete or mark it once
     * it is confirmed. The length passed is the string's char count.
     */
    public void onAfterSessionStart(int type) {
        QLog.d(TAG, "onAfterSessionStart");

        biLog.v("Collecting pending CDRs...");
        List<CollectionUtils.Pair<String, Integer>> cdrs = CallBIManager.getInstance().getPendingCallDetailRecordings();
        if (cdrs != null) {
            for (CollectionUtils.Pair<String, Integer> pair : cdrs) {
                String cdr = pair.first();
                Integer refId = pair.second();
                if (cdr != null && refId != null) {
                    biLog.d("CallDetailRecords refId = " + refId + ", cdr = " + cdr);
                    sendBiData(cdr, cdr.length(), refId, 1);
                }
            }
        }

        biLog.v("Collecting pending Codecs...");
        CodecBiManager codecBiManager = CodecBiManager.getInstance(QikApp.context());
        for (CollectionUtils.Pair<String, Integer> pair : codecBiManager.getPendingCodecs()) {
            String json = pair.first();
            Integer refId = pair.second();
            assert json != null && refId != null;
            QLog.d(TAG, "Codec: refId = " + refId + "; json = " + json);
            sendBiData(json, json.length(), refId, 2);
        }
    }

    /**
     * Returns false before init so isAuthorized is never called on an engine that has not been set
     * up.
     */
    public boolean isSignedIn() {
        if (!qEngineInited) return false;
        return isAuthorized();
    }

    /**
     * Refuses while instanceLocked is above zero and does nothing if the engine is not
     * initialized, returning false in both cases. Otherwise it resets listeners and network state,
     * unregisters the receiver added by init, destroys the native engine and clears qe. qe is
     * cleared only if it still points to this instance, so getInstance() builds a new one.
     */
    boolean clean() {
        synchronized (QikEngine.class) {
            QLog.d(TAG, "clean locks = " + instanceLocked);
            if (instanceLocked > 0 ) return false;
            QLog.d(TAG, "Shut down Qik engine...");
            if (qEngineInited) {
                qEngineInited = false;
                listener = null;
                networkStatusListeners.clear();
                connectingState = NativeNetworkState.OFFLINE;
                QikApp.context().unregisterReceiver(mConnectivityChanged);
                destroyQikEngine();
                if (qe == this)
                    qe = null;

                return true;
            }
            return false;
        }
    }


    /**
     * Static, so it still reaches the UI Handler after clean() has cleared qe.
     */
    public static void onQikEngineDestroyed(int reason) {
        QLog.d(TAG, "in java onQikEngineDestroyed");
        if (uiHandlerRef != null) {
            Handler uiHandler = uiHandlerRef.get();
            if (uiHandler != null) {
                uiHandler.sendEmptyMessage(QIK_ENGINE_DESTROYED);
            }
        }
    }

    public void sendEmptyMessage(int message) {
        Handler uiHandler = getUiHandler();

        if (uiHandler != null) {
            uiHandler.sendEmptyMessage(message);
        }
    }

    /**
     * Clears the handler only if it is the one given, so a departing owner cannot remove a newer
     * handler. Being static synchronized, it shares QikEngine.class as its monitor with
     * getInstance, lockInstance and clean.
     */
    public static synchronized void removeUIHandler(Handler uiHandler) {
        if (getUiHandler() != null && getUiHandler().equals(uiHandler)) {
            uiHandlerRef = null;
        }
    }

    private void onRegistrationSuccess() {
    }

    private void onRegistrationFailed(String errorMessage) {
    }

    /**
     * The received url is only logged; the stored link is always built from this app's package
     * name.
     */
    private void onUpdateAvailable(String url) {
        QLog.d(TAG, "OnUpdateAvailable received:" + url);
        QikApp.setUpdateAvailable("market://details?id=" + QikApp.context().getPackageName());
    }

    /**
     * The previous state goes in arg1 and the new state in arg2 of the UI_STATE_CHANGED message.
     */
    private void onUIStateChanged(final int previousState, final int newState) {
        QLog.d(TAG, String.format("in java onUIStateChanged: prev %s, new: %s",
                UIStates.toString(previousState), UIStates.toString(newState)));
        sendMessage(UI_STATE_CHANGED, previousState, newState);
    }

    public void setTestMode(boolean mode) {
        mTestMode = mode;
    }

    private Bundle obtainStatsBundle(int varSendBiTimer, int varReceiveBitrate,
                                     int varCaptureFPS, int varReceiveFps, int varP2P) {
        Bundle bundle = new Bundle();

        bundle.putInt("SND_BITRATE", varSendBiTimer);
        bundle.putInt("RCV_BITRATE", varReceiveBitrate);
        bundle.putInt("FPS", varCaptureFPS);
        bundle.putInt("RCV_FPS", varReceiveFps);
        bundle.putInt("P2p", varP2P);
        return bundle;
    }


    // --------------------------------------- for custom params ----------------------------------------

    private static SharedPreferences getPreferences() {
        return QikApp.context().getSharedPreferences("params", Context.MODE_PRIVATE);
    }

    /**
     * Custom audio and video parameters are treated as enabled only in dev builds.
     */
    public static boolean isCustomParamsEnabled() {
        return QikUtil.isDev();
    }

    public static float getEchoOverest(boolean headsetOn) {
        return getFloat(headsetOn ? ECHO_OVEREST_HEADSET_ON_KEY : ECHO_OVEREST_HEADSET_OFF_KEY);
    }

    public static float getResGain(boolean headsetOn) {
        return getFloat(headsetOn ? RES_GAIN_HEADSET_ON_KEY : RES_GAIN_HEADSET_OFF_KEY);
    }

    public static int getMicShift(boolean headsetOn) {
        return getInt(headsetOn ? MIC_SHIFT_HEADSET_ON_KEY : MIC_SHIFT_HEADSET_OFF_KEY);
    }

    public static int getSpkShift(boolean headsetOn) {
        return getInt(headsetOn ? SPK_SHIFT_HEADSET_ON_KEY : SPK_SHIFT_HEADSET_OFF_KEY);
    }

    public static int getVadDelay() {
        return getInt(VAD_DELAY_KEY);
    }

    public static int getMaxBitrate3g() {
        return getInt(MAX_BITRATE_3G_KEY);
    }

    public static int getMaxBitrateWifi() {
        return getInt(MAX_BITRATE_WIFI_KEY);
    }

    public static int getMaxFps() {
        return getInt(MAX_FPS_KEY);
    }

    /**
     * A key that was never stored yields -50, so callers can tell a missing value from a real one.
     */
    private static int getInt(String key) {
        int result = getPreferences().getInt(key, -50);
        QLog.d(TAG, key + ": " + result);
        return result;
    }

    /**
     * Float counterpart of getInt, with the same -50 default for a missing key.
     */
    private static float getFloat(String key) {
        float result = getPreferences().getFloat(key, -50);
        QLog.d(TAG, key + ": " + result);
        return result;
    }

    // -------------------------------------------------------------------------------------------------

    // -----------------------------------------------------------------------------------------------
    // JNI logic
    // -----------------------------------------------------------------------------------------------

    public static native void setApplicationDir(String path);

    /**
     * Send sign in information to native code
     *
     * @param signInCredentials
     *            - user name
     */
    public native void sendSignInParams(String signInCredentials);

    /**
     * Query the state of the authorization
     *
     * @return - true if user is logged in
     */
    public native boolean isAuthorized();

    /**
     * Returns whether native setup succeeded; init() throws if it returns false.
     */
    private native boolean initQikEngine(String deviceId, String deviceName,
                                         String version, String platform, boolean inStage,
                                         String osVersion);

    public native void setPreviewSurface(Surface preview);

    public native void startPreview();

    /**
     * Takes 1 for the front camera and 0 for the back, as chosen by switchCamera.
     */
    private native void cameraSwitch(int camera);

    public native void autoFocus();

    /**
     * Stop conversation
     */
    public native void stopCall();

    /**
     * Start conversation
     */
    public native void startConversation(String userName, String displayName, int converstaionType);

    /**
     * Accept call
     */
    public native void acceptCall();

    /**
     * Decline call
     */
    public native void declineCall();

    public native void stopPreview();

    /**
     * Sign out current user
      */
    public native void signOff();

    public native boolean isHWH264Supported();

    public native void setPlayerSurface(Surface surface, int width, int height);

    /**
     * Fed by onBeforeSessionStart with the MCC, MNC and network type from PhoneInfo.
     */
    public native void setNetworkInfo(int networkMCC, int networkMnc, String networkType);

    public native void releaseVideoHardware();

    public native void releaseAudioHardware();

    public native void lockVideoHardware();

    public native void getDefaultMic();

    public native void setDefaultMic(int mic);

    public native void cameraRotate(int angle);

    public native void onMicButtonUp();

    public native void onMicButtonDown();

    public native void setHeadSetOn(boolean on);

    public native void setMicPressLocked(boolean locked);

    public native void startVideoPlayback();

    public native void startAudioPlayback();

    public native void startAudioCapture();

    public native void startVideoCapture();

    public native void stopAudioCapture();

    public native void stopVideoCapture();

    public native void stopAudioPlayback();

    public native void stopVideoPlayback();

    public native boolean getFullDuplex();

    public native void setFullDuplex(boolean fullDuplex);

    public native int getAudioStreamType();

    public native void setAudioStreamType(int audioStreamType);

    public native void startAudioTrace(int maxFileSize, int maxNumFiles);

    public native void stopAudioTrace();

    /**
     * type 1 sends a call detail record and type 2 a codec record. refId comes back in
     * onBIPacketReceived once the record is confirmed.
     */
    public native void sendBiData(String cdr, int len, int refId, int type);

    public native void setAecEnabled(boolean enable);

    public native boolean getAecEnabled();

    public native void onM2MNotification(String userId, String user, String registrationId,
                                         String category, String message);

    public native void startDefferedCapture();

    public native void setP2PEnabled(boolean enabled);
}
