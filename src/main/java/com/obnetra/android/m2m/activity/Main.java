/*
 * Runs the full-screen landscape video call screen for the current VideoCallSession and ties the
 * Android activity lifecycle to the shared QikEngine instance. onCreate builds the locks, the
 * CameraLayout, phone-state listening and audio start. onStart and onStop pair lock acquisition
 * with receiver registration, and onPause and onResume release and reacquire video hardware around
 * a 30-second timer that finishes the screen if it stays in the background. The hang-up button,
 * back key, other-party hang-up, going offline, audio focus loss, the call-drop intent and
 * onDestroy all call endSession, which shows the summary screen, stops engine media and closes the
 * activity once through closeActivity. Headset, speaker and Bluetooth SCO routing follow broadcast
 * receivers and the options menu, and speaker changes are gated by a system property.
 */
package com.obnetra.android.m2m.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.PowerManager;
import android.os.RemoteException;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.obnetra.android.QikApp;
import com.obnetra.android.R;
import com.obnetra.android.SignIn;
import com.obnetra.android.m2m.VideoCallSession;
import com.obnetra.android.metrics.cdr.CallFinishReasons;
import com.obnetra.android.ui.dialogs.aspect.QikActivity;
import com.obnetra.android.utilities.QLog;
import com.obnetra.android.utilities.QikAudioManager;
import com.obnetra.android.utilities.QikPreferences;
import com.obnetra.android.utilities.QikUtil;
import com.obnetra.android.utilities.StartupCheckStatus;
import com.obnetra.android.utilities.TimeUtil;
import com.obnetra.qikky.NativeNetworkState;
import com.obnetra.qikky.QikEngine;
import com.obnetra.qikky.QikEngineLockManager;
import com.obnetra.qikky.TitlebarNotificationProvider;
import com.samsung.api.DNIE;

import java.lang.reflect.InvocationTargetException;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements the audio focus callback so that a permanent loss of focus ends the call through
 * endSession.
 */
public class Main extends QikActivity implements QikAudioManager.OnAudioFocusChangeListener {
    /**
     * Intent action handled in onNewIntent; when it reaches a live screen that has a layout, the
     * call ends with the harness-test hang-up reason.
     */
    public static final String CALL_DROP_ACTION = "com.obnetra.android.action.CALL_DROP";
    /**
     * Evaluated once at class load; when true, onResume passes true and onPause passes false to
     * overlayFixForHercules.
     */
    private static final boolean HERCULES_WORKAROUND = QikUtil.isSamsungHercules();

    /**
     * Menu item IDs matched in onOptionsItemSelected; IDs 1, 2, 3 and 6 are added only in dev
     * builds, while the Bluetooth ID 5 is added in every build.
     */
    public static final int MENU_SETTINGS = 1;
    public static final int MENU_STARTAUDIOTRACE = 2;
    public static final int MENU_STOPAUDIOTRACE = 3;
    private static final int MENU_SWITCHTOBLUETTOTH = 5;
    private static final int MENU_SPEAKERPHONE = 6;

    final private static int AUDIO_MODE = AudioManager.MODE_NORMAL;

    /**
     * Created in onCreate from the application context; every mode, speaker and SCO change in this
     * class goes through this wrapper.
     */
    private QikAudioManager am;

    /**
     * Default for the Orientation extra in onResume; -100 differs from each Configuration
     * orientation constant (0 to 3), so an absent extra gets its own branch.
     */
    private static final int HAVE_NO_EXTRA = -100;

    static private String TAG = "QikMain";

    private CameraLayout cameraLayout = null;

    /**
     * Both locks are reference counted, so each acquire in onStart has to be matched by exactly
     * one release in onStop to keep the count balanced.
     */
    private PowerManager.WakeLock mWakeLock;
    private WifiManager.WifiLock mWifiLock;

    /**
     * Locked in onCreate with the launching intent, then unlocked and cleaned in onDestroy.
     */
    private QikEngineLockManager lockManager;
    /**
     * Notifications start when the screen goes to the background in onPause and stop in onResume;
     * the first endSession or onDestroy cleans it and sets it to null, and from then on each use
     * is skipped by its null check.
     */
    private TitlebarNotificationProvider notificationProvider;

    /**
     * Started as the last step of onCreate and stopped in onDestroy.
     */
    private DNIE dnie = new DNIE();

    private OrientationEventListener orientationEventListener;

    /**
     * True when the ProducerMode extra is set or an existing engine reports AEC enabled; it is
     * handed to CameraLayout when the layout is built.
     */
    boolean producer_mode;
    /**
     * Last headset plug state seen by the plug receiver; starts false, and each broadcast is
     * compared against it so that only real changes reach headSetChanged(false).
     */
    boolean headset_on = false;
    /**
     * Set by closeActivity and onDestroy; it stops a second finish and keeps the conversation and
     * network listeners from scheduling endSession once the screen is closing.
     */
    private boolean finished = false;

    /**
     * Scheduled in onPause to close the activity after 30 seconds in the background; onResume and
     * onDestroy cancel it and clear the field.
     */
    Timer mBackgroundTimer = null;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Calling equals on the constant means an intent with a null action counts as not dropped
        // instead of throwing.
        boolean callDropped  = CALL_DROP_ACTION.equals(intent.getAction()) ? true : false;

        if(callDropped && !isFinishing() && cameraLayout != null) {
            endSession(CallFinishReasons.CANCEL_REASON_HARNESS_TEST_HANGUP);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        QLog.d(TAG, "On Create");

        // Built before the session check, so endSession can still abandon audio focus when
        // onDestroy follows an early finish.
        am = new QikAudioManager(QikApp.context());

        if (this.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        if (!VideoCallSession.hasCurrentSession()) {
            QLog.d(TAG, "No session! Exiting...");
            finish();
        } else {
            PowerManager pM = (PowerManager)getSystemService(Context.POWER_SERVICE);
            // PARTIAL_WAKE_LOCK keeps only the CPU running; the screen is kept on by the window
            // flag set below.
            mWakeLock = pM.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            mWakeLock.setReferenceCounted(true);

            WifiManager wM = (WifiManager)getSystemService(Context.WIFI_SERVICE);
            // WIFI_MODE_FULL keeps the Wi-Fi radio active for as long as the lock is held, which
            // is from onStart to onStop.
            mWifiLock = wM.createWifiLock(WifiManager.WIFI_MODE_FULL, getClass().getName());
            mWifiLock.setReferenceCounted(true);

            Thread.currentThread().setName("Gui Thread");

            // Lets the call screen show above the lock screen, dismisses a non-secure keyguard and
            // keeps the display lit while this window is visible.
            getWindow().addFlags
            (WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                    | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            String username = QikPreferences.getUsername();
            String password = QikPreferences.getPassword();

            // A missing username or password starts SignIn and calls finish; finish does not
            // return from onCreate, so the remaining setup still executes.
            if (!(username != null && password != null)) {
                Intent intent = new Intent();
                intent.setClass(this, SignIn.class);
                startActivity(intent);
                finish();
            }

            // strip the title bar off for more real estate
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            // go fullscreen
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);

            // The lock manager receives the launching intent and is locked for the lifetime of the
            // screen.
            lockManager = new QikEngineLockManager(this, getIntent());
            lockManager.lock();

            producer_mode = getIntent().getBooleanExtra("ProducerMode", false);
            // OR-ing keeps producer mode on when the extra already set it; the engine is queried
            // only when an instance already exists, otherwise false is OR-ed in.
            producer_mode |= QikEngine.checkInstance() ? QikEngine.getInstance().getAecEnabled() : false;

            if (producer_mode) {
                QLog.d(TAG, "started in producer_mode");
            } else {
                QLog.d(TAG, "started in receiver_mode");
            }
            // The layout owns the handler that the orientation listener, headset updates and the
            // no-audio timeout post to, so it has to exist before any of them.
            cameraLayout = new CameraLayout(this, producer_mode, headset_on);
            orientationEventListener = new OrientationListener(this, cameraLayout.mHandler);
            orientationEventListener.enable();

            TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
            // Registers for phone call state; an off-hook call finishes this screen, and the
            // registration is removed in onDestroy with LISTEN_NONE.
            telManager.listen(mPhoneListener,(android.telephony.PhoneStateListener.LISTEN_CALL_STATE));

            notificationProvider = new TitlebarNotificationProvider(this);

            if (QikUtil.isDev()) {
                // Dev builds begin an audio trace immediately, with both arguments zero.
                QikEngine.getInstance().startAudioTrace(0, 0);
            }

            // Playback starts synchronously here, while capture is posted to the layout's handler
            // and therefore starts only when that handler processes the message, not inside
            // onCreate.
            QikEngine.getInstance().startAudioPlayback();

            cameraLayout.mHandler.post(new Runnable() {
                @Override
                public void run() {
                    QikEngine.getInstance().startAudioCapture();
                }
            });


            dnie.startDNIE();
            // Delivers NO_AUDIO_DATA to the layout's handler 20000 ms (20 seconds) after creation.
            cameraLayout.mHandler.sendEmptyMessageDelayed(QikEngine.NO_AUDIO_DATA, 20000);
        }
    }

    /**
     * Empty sensor callbacks; nothing in this class registers the activity as a sensor listener.
     */
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    public void onSensorChanged(SensorEvent event) {

    }

    /**
     * Pushes headset_on to the engine and to the layout handler (arg1 is 1 or 0), then routes
     * audio: speaker off with a headset and on without one, but only when speaker management is
     * enabled. initial is true from onStart, which suppresses the toast.
     */
    void headSetChanged(boolean initial) {
        if (QikEngine.checkInstance()) {
            QikEngine.getInstance().setHeadSetOn(headset_on);
        }
        if (cameraLayout.mHandler != null) cameraLayout.mHandler.sendMessage(cameraLayout.mHandler.obtainMessage(QikEngine.HEADSET_PLUG, (headset_on ? 1 : 0), 0));

        if (headset_on) {
            QLog.d(TAG, "Headset on.. Routing audio to headset...");
            if(isSpeakerPhoneManaged())
            am.setSpeakerphoneOn(false);
        } else {
            QLog.d(TAG, "Headset off.. Routing audio to speaker...");
            if(isSpeakerPhoneManaged())
            am.setSpeakerphoneOn(true);
        }

        if (!initial) {
            showTip(headset_on ? this.getString(R.string.headset_plugged) :
                    this.getString(R.string.headset_unplugged));
        }

        // Read back after routing, so the field records what the audio manager actually reports,
        // including when management is off and nothing was changed.
        mIsSpeakerphoneOn = am.isSpeakerphoneOn();
    }

    /*
     * Listens for headset plug changes; the sticky broadcast, if any,
     * is handled right away to pick up the initial state.
     */
    private void registerHeadsetPlugReceiver() {


        // Logs every routing flag of the audio manager before registering, to show the starting
        // audio state.
        QLog.d(TAG, String.format("bluetoothA2dpOn: %b, bluetoothScoAvailableOffCall: %b,  bluetoothSconOn: %b, microphoneMute: %b, musicActive: %b, speakerPhoneOn(headset): %b, wiredHeadsetOn: %b",
                am.isBluetoothA2dpOn(),
                am.isBluetoothScoAvailableOffCall(),
                am.isBluetoothScoOn(),
                am.isMicrophoneMute(),
                am.isMusicActive(),
                am.isSpeakerphoneOn(),
                am.isWiredHeadsetOn()));

        // Registers only once; unregisterHeadsetPlugReceiver clears the field in onStop, so the
        // next onStart creates and registers a fresh receiver.
        if(mHeadsetPlugReceiver == null) {
            mHeadsetPlugReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {

                    // Dev builds dump every extra of the plug broadcast for diagnosis.
                    if (QikUtil.isDev()) {
                        QLog.d(TAG, "Audio manager intent recived on headset change");
                        Bundle bundle = intent.getExtras();
                        if (bundle != null) {
                            for (String key : bundle.keySet()) {
                                QLog.d(TAG, String.format("AudioManager intent > key:%s value:%s", key, bundle.get(key)));
                            }
                        }
                    }

                    // A missing state extra defaults to 0, which is treated as unplugged.
                    int state = intent.getIntExtra("state", 0);
                    int microphone = intent.getIntExtra("microphone", 0);

                    QLog.d(TAG,
                        "ACTION_HEADSET_PLUG broadcast received! " +
                            "headset state = " + state + " microphone: " + microphone);

                    // only the plug state decides, the microphone extra is ignored
                    final boolean headsetOn = (state != 0) ? true : false;

                    // Comparing with the stored value means repeated broadcasts do nothing; for
                    // example headset_on false with state 1 switches to on, while a second state 1
                    // only logs.
                    if (headset_on != headsetOn) {
                        QLog.d(TAG, "headset now " + (headsetOn ? "on" : "off"));
                        headset_on = headsetOn;
                        headSetChanged(false);

                    } else { //head set state not changed
                        QLog.d(TAG, "headset state not changed");

                    }
                }
            };//BroadcastReceiver() end
            final IntentFilter extraIntentFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);

            // Android both returns the last sticky ACTION_HEADSET_PLUG intent here and delivers it
            // to the receiver later, so it is processed twice; the state comparison turns the
            // second pass into a no-op. Null means no plug broadcast has been sent yet.
            final Intent initialStickyBroadcast =
                registerReceiver(
                    mHeadsetPlugReceiver,//BroadcastReceiver
                    extraIntentFilter, //filter
                    null,//broadcastPermission
                    null);//scheduler

            if (initialStickyBroadcast != null) {
                //perform initial headset plug onReceive
                mHeadsetPlugReceiver.onReceive(this, initialStickyBroadcast);
            }
        }
    }

    /**
     * Does nothing when no receiver is registered; clearing the field lets
     * registerHeadsetPlugReceiver register a new one on the next onStart.
     */
    void unregisterHeadsetPlugReceiver() {

        if(mHeadsetPlugReceiver!=null){
            unregisterReceiver(mHeadsetPlugReceiver);
            mHeadsetPlugReceiver = null;
        }
    }

    /**
     * Non-null only between registerHeadsetPlugReceiver and unregisterHeadsetPlugReceiver.
     */
    BroadcastReceiver mHeadsetPlugReceiver;

    @Override
    public void onAudioFocusChange(int focusChange) {
        QLog.d(TAG, "onAudioFocusChange: " + focusChange);
        if (focusChange == android.media.AudioManager.AUDIOFOCUS_LOSS) {
            QLog.d(TAG, "closing video session on stop" + focusChange);
            endSession(CallFinishReasons.CANCEL_REASON_AUDIO_FOCUS_LOSS);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        QLog.d(TAG, "onStart");
        // Routes this conversation's engine updates to conversationUpdateListener; endSession
        // removes it again.
        QikEngine.getInstance().setOnConversationUpdateListener(conversationUpdateListener);
        // Taken off first, so a screen started again keeps one registration; off for good in onDestroy.
        QikEngine.getInstance().removeOnNetStatusChangedListener(networkUpdateListener);
        QikEngine.getInstance().addOnNetStatusChangedListener(networkUpdateListener);

        mWakeLock.acquire();
        mWifiLock.acquire();
        registerReceiver(bluetoothStateChanged, new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED));
        registerHeadsetPlugReceiver();
        // Applies routing for the headset state just taken from the sticky broadcast, without
        // showing a toast.
        headSetChanged(true); //initial headset connect
    }

    @Override
    public void onPause() {
        QLog.d(TAG, "onPause");

        if (cameraLayout != null) {
            cameraLayout.setBackgroundMode(true);
            cameraLayout.onPause();
        }
        QLog.d(TAG, "stopPreview onStop");
        // Locking on QikEngine.class serializes these calls with the other blocks in this class
        // that start, stop, rotate or release video under the same lock.
        synchronized(QikEngine.class) {
            QikEngine.getInstance().stopVideoPlayback();
            cameraLayout.resetPlaybackStarted();

            // A null surface with zero size detaches rendering before capture, preview and the
            // hardware are released.
            QikEngine.getInstance().setPlayerSurface(null, 0, 0);

            QikEngine.getInstance().stopVideoCapture();
            QikEngine.getInstance().stopPreview();
            QikEngine.getInstance().releaseVideoHardware();
        }

        // Cancels any earlier timer so that only one close countdown runs at a time.
        if (mBackgroundTimer != null) {
            mBackgroundTimer.cancel();
        }
        mBackgroundTimer = new Timer();
        TimerTask task = new TimerTask() {
            public void run() {//runs in background timer thread, no direct access to UI thread object
                closeActivity();
            }
        };
        // 30 * 1000 ms gives 30 seconds in the background before the screen closes itself;
        // onResume cancels the timer if the user returns in time.
        mBackgroundTimer.schedule(task, 30 * 1000);

        if (notificationProvider != null) notificationProvider.startNotifications();


        am.setMode(AudioManager.MODE_NORMAL);
        if(isSpeakerPhoneManaged()) {
            am.setSpeakerphoneOn(false);
            am.setBluetoothScoOn(false);
        }
        // Integer.MIN_VALUE equals AudioManager.USE_DEFAULT_STREAM_TYPE, so the volume keys go
        // back to the default stream instead of the voice-call stream set in onResume.
        this.setVolumeControlStream(Integer.MIN_VALUE);
        if (HERCULES_WORKAROUND) {
            overlayFixForHercules(false);
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        QLog.d(TAG, "onStop");
        if (cameraLayout != null) {
            cameraLayout.onClose();
        }

        mWakeLock.release();
        mWifiLock.release();
        unregisterReceiver(bluetoothStateChanged);
        unregisterHeadsetPlugReceiver();

        super.onStop();
    }

    @Override
    public void onResume() {

        QLog.d(TAG, "onResume");

        super.onResume();

        if (HERCULES_WORKAROUND) {
            overlayFixForHercules(true);
        }

        if(StartupCheckStatus.checkStartupStatus(this)) {

            if (this.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }

            final boolean breakPreview;
            final int targetOrientation;
            final int intentOrientation;

            // Returning before 30 seconds have passed cancels the pending close.
            if (mBackgroundTimer != null) {
                mBackgroundTimer.cancel();
                mBackgroundTimer = null;
            }

            if (cameraLayout != null) {

                // The Orientation extra picks a rotation value: landscape gives 3, portrait 0, no
                // extra the layout's current value, undefined 0 with no animated rotation, and any
                // other value 0 with the animation flag left as it was.
                intentOrientation = getIntent().getIntExtra("Orientation", HAVE_NO_EXTRA);

                cameraLayout.setBackgroundMode(false); 


                // an orientation passed in the intent is used once
                if (intentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                    getIntent().removeExtra("Orientation");
                    breakPreview = true;
                    targetOrientation = 3;
                    cameraLayout.setAnimationSkipped(true);
                }
                else if (intentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                    getIntent().removeExtra("Orientation");
                    breakPreview = true;
                    targetOrientation = 0;
                    cameraLayout.setAnimationSkipped(true);
                }
                else if (intentOrientation == HAVE_NO_EXTRA) {
                    breakPreview = true;
                    targetOrientation = cameraLayout.getOrientation();
                    cameraLayout.setAnimationSkipped(false);
                } else if (intentOrientation == Configuration.ORIENTATION_UNDEFINED) {
                    breakPreview = false;
                    targetOrientation = 0;
                    cameraLayout.setAnimationSkipped(false);
                }
                else {
                    breakPreview = true;
                    targetOrientation = 0;
                }

                // On horizontal tablets an orientation from the intent is swapped, 3 becoming 0
                // and anything else 3, so portrait's 0 turns into 3; with no extra the layout's
                // own value passes through unchanged.
                int localTargetOrientation = targetOrientation;
                if(intentOrientation != HAVE_NO_EXTRA && QikUtil.isHorizontalTab()) {
                    localTargetOrientation = (targetOrientation == 3 ? 0 : 3);
                }else{
                    localTargetOrientation = targetOrientation;
                }

                // The content view is attached here, after onCreate has already requested the
                // no-title feature, which must come before any content view is set.
                cameraLayout.setAsContentView();

                if (breakPreview) {
                    cameraLayout.startAnimatedOrientation(localTargetOrientation, false);
                }

                synchronized(QikEngine.class) {
                    if (QikEngine.checkInstance()) {
                        // The engine rotates the camera by the same value after QikUtil's
                        // horizontal-tablet helper adjusts it, and only when an engine instance
                        // exists.
                        QikEngine.getInstance().cameraRotate(QikUtil.getOrientationFixHorizontalTab(localTargetOrientation));
                    }
                }
                // The hang-up button is wired on every resume and ends the call with the user
                // hang-up reason.
                if (cameraLayout.endCallButton != null) {
                    cameraLayout.endCallButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            endSession(CallFinishReasons.CANCEL_REASON_USER_HANGUP);
                        }
                    });
                }
            }

            if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }

            // Title-bar notifications only run while the screen is in the background.
            if (notificationProvider != null) notificationProvider.stopNotifications();

            synchronized(QikEngine.class) {
                if (QikEngine.checkInstance()) {
                    // With local video on, capture and preview restart; otherwise only remote
                    // playback restarts. In both cases the hardware is locked again, matching its
                    // release in onPause.
                    if (cameraLayout.isVideoOn) {
                        QikEngine.getInstance().startVideoCapture();
                        QikEngine.getInstance().startPreview();                        
                    } else {
                        QikEngine.getInstance().startVideoPlayback();
                    }
                    QikEngine.getInstance().lockVideoHardware();
                }
            }

            am.setMode(AudioManager.MODE_NORMAL);
            // While the call screen is in front, the volume keys control the voice-call stream.
            setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

           
            // Same routing rule as headSetChanged: speaker off with a headset and on without one,
            // applied only when speaker management is enabled.
            if(isSpeakerPhoneManaged()) {
                if (headset_on) {
                    am.setSpeakerphoneOn(false);
                } else {
                    am.setSpeakerphoneOn(true);
                }
            }
        }
    }

    /**
     * Synchronized, so the UI thread and the background timer thread cannot both call finish; once
     * the flag is set, later calls do nothing.
     */
    protected synchronized void closeActivity() {
        if (!finished) finish();
        finished = true;
    }

    /**
     * Returns whether a session was active. With one, it opens VideoChatSummary with the elapsed
     * time, ends the call with the given reason and stops all engine media and the call; without
     * one it only cleans notifications, abandons focus and closes. Hang-up paths and onDestroy can
     * both call it, and the null check and closeActivity's flag absorb repeat calls.
     */
    public boolean endSession(int reason) {

        QLog.d(TAG, "end session");
        QLog.d(TAG, "QIK_CALL_FINISHED");
        QLog.d(TAG, "CALL_FINISHED_LOG " + CallFinishReasons.toString(reason));

        if (notificationProvider != null) {
            notificationProvider.clean();
            notificationProvider  = null;
        }

        QLog.d(TAG, "abandon audio focus");       
        am.abandonAudioFocus(this);
        boolean sessionIsActive = VideoCallSession.hasCurrentSession();

        if (sessionIsActive) {

            QLog.d(TAG, "Ending session, ready to show statistics screen");
            // NO_HISTORY keeps the summary screen out of the back stack once the user leaves it.
            Intent i = new Intent(this, VideoChatSummary.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            // Elapsed time is computed before endCall from the session's start ticks.
            i.putExtra("sessionTime", this.getSessionTime(VideoCallSession.getCurrentSession()));
            startActivity(i);

            VideoCallSession.getCurrentSession().endCall(reason);

            synchronized(QikEngine.class) {
                if (QikEngine.checkInstance()) {
                    // The listener is removed first so later conversation updates no longer reach
                    // this screen while the engine is torn down.
                    QikEngine.getInstance().removeOnConversationUpdateListener(conversationUpdateListener);
                    QikEngine.getInstance().stopVideoCapture();
                    QikEngine.getInstance().stopPreview();
                    QikEngine.getInstance().stopVideoPlayback();
                    QikEngine.getInstance().stopAudioCapture();
                    QikEngine.getInstance().stopAudioPlayback();
                    QikEngine.getInstance().releaseVideoHardware();
                    QikEngine.getInstance().stopCall();
                }
            }

        }

        closeActivity();

        return sessionIsActive;
    }

    /**
     * Formats the current time minus the session's start ticks with TimeUtil.formatTimeHMMSS; a
     * null session gives the fixed string 00:00.
     */
    String getSessionTime(VideoCallSession session) {
        return session == null ? "00:00" : TimeUtil.formatTimeHMMSS(System.currentTimeMillis() - session.getStartTicks());
    }

    @Override
    public void onDestroy() {
        QLog.d(TAG, "onDestroy");
        finished = true;

        if (mBackgroundTimer != null)  {
            mBackgroundTimer.cancel();
            mBackgroundTimer = null;
        }
        // A null handler with the undefined type detaches this screen from the engine so no
        // messages reach a destroyed layout.
        QikEngine.setUIHandler(null, QikEngine.HANDLER_TYPE_UNDEFINED);
        if (QikEngine.checkInstance()) QikEngine.getInstance().removeOnNetStatusChangedListener(networkUpdateListener);

        if (notificationProvider != null) {
            notificationProvider.clean();
            notificationProvider  = null;
        }

        TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        telManager.listen(mPhoneListener,PhoneStateListener.LISTEN_NONE);

        // Ends a session that is still present when the screen is destroyed by another path, such
        // as the background timer or an off-hook phone call.
        endSession(CallFinishReasons.UNHANDLED_REASON);

        if (lockManager != null) {
            lockManager.unlock();
            lockManager.clean();
        }

        if (orientationEventListener != null) orientationEventListener.disable();

        dnie.stopDNIE();

        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        notClean = false;
    }

    /**
     * Only off-hook finishes the screen, and ringing turns ringer vibration off; any exception
     * also finishes. Finishing leads to onDestroy, which then calls endSession.
     */
    private PhoneStateListener mPhoneListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            try {
                switch (state) {
                    case TelephonyManager.CALL_STATE_IDLE:
                        break;
                    case TelephonyManager.CALL_STATE_RINGING:
                        am.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, AudioManager.VIBRATE_SETTING_OFF);
                        break;
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        finish();
                        break;
                    default:
                        QLog.d(TAG, "Unknown phone state=" + state);
                }
            } catch (Exception e) {
                QLog.e(TAG, "finishing call because of exception", e);
                finish();
            }
        }
    };

    /**
     * Ignores updates for other conversations and logs the expected ID, or null when no session
     * exists. A finished conversation posts endSession to the layout handler instead of calling it
     * on the callback's thread.
     */
    private QikEngine.ConversationUpdateListener conversationUpdateListener =
            new QikEngine.ConversationUpdateListener() {

                @Override
                public void onConversationUpdate(String conversationId, int callState,
                        int conversationState, String streamUUID, int myPartyState,
                        int partyWebUserId, String partyQikName, String partyDisplayName, int partyState,
                        String partyStreamUUID, int declineReason) {

                    QLog.d(TAG, String.format("onConversationUpdate - conversationId: %s, convState: %d, partyState: %d",
                            conversationId, conversationState, partyState));

                    if (!VideoCallSession.isCurrentSession(conversationId)) {
                        String expectedConversationId = VideoCallSession.hasCurrentSession() ?
                            VideoCallSession.getCurrentSession().getConversationId() :
                                null;
                        QLog.d(TAG,
                            String.format("Invalid conversation ID, skip notification! " +
                                "Expected conversationId: %s actual conversationId: %s",
                                expectedConversationId,
                                conversationId));
                        return;
                    }

                    if (isConversationFinished(conversationState, partyState)) {
                        QLog.v(TAG, "Conversation finished... Conv state:" + conversationState + " Party state:" + partyState);
                        if (!finished)
                            cameraLayout.mHandler.post(new Runnable(){public void run(){
                                endSession(CallFinishReasons.CANCEL_REASON_OTHER_PARTY_HANGUP);
                            }});
                    }
                }

                // Party flags are bit-tested, so a partyState that has the CANCELLED or DECLINED
                // bit set together with other bits still counts; conversation states are compared
                // exactly with cancelled, closed or abandoned.
                private boolean isConversationFinished(int conversationState, int partyState) {
                    return (partyState & QikEngine.PARTY_STATE_CANCELLED) != 0
                        || (partyState & QikEngine.PARTY_STATE_DECLINED) != 0
                        || conversationState == QikEngine.CONV_STATE_CANCELLED
                        || conversationState == QikEngine.CONV_STATE_CLOSED
                        || conversationState == QikEngine.CONV_STATE_ABANDONED;
                }

            };

    /**
     * Only a change to OFFLINE ends the call, and only while the screen is not finished;
     * endSession then runs on the UI thread through runOnUiThread.
     */
    private QikEngine.onNetStatusChangedListener networkUpdateListener = new QikEngine.onNetStatusChangedListener() {

        @Override
        public void onNetStateChanged(NativeNetworkState newState) {
            if (NativeNetworkState.OFFLINE.equals(newState) && (!finished)) {
                QLog.d(TAG, "Network state changed to DISCONNECTED! Drop the call!");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        endSession(CallFinishReasons.CANCEL_REASON_SERVER_GONE);
                    }
                });
            }
        }
    };

    /**
     * Set false in onActivityResult.
     */
    boolean notClean;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;

        QLog.v(TAG, "key down");

        switch (keyCode) 
        {
            case KeyEvent.KEYCODE_CAMERA:
            case KeyEvent.KEYCODE_SEARCH:
                handled = true;
                break;
            case KeyEvent.KEYCODE_MENU:
                QLog.v(TAG, "menu down");
                break;
            case KeyEvent.KEYCODE_BACK:

                if (QikUtil.isSamsungVersion()) {
                    handled = true;
                }
                else {
                    QLog.v(TAG, "back down! repeat count:" + event.getRepeatCount());
                    if (event.getRepeatCount() == 0) {
                        if (endSession(CallFinishReasons.CANCEL_REASON_USER_HANGUP)) {
                            handled = true;
                        }
                    }
                }

                break;
            default:
                QLog.v(TAG, "unhandled key down" + keyCode);
        }

        return handled;
    }

    /**
     * Set in onCreateOptionsMenu; every item except itemBlueTooth is created only in dev builds
     * and stays null otherwise.
     */
    MenuItem itemSettings;
    MenuItem itemStartTrace;
    MenuItem itemStopTrace;
    MenuItem itemBlueTooth;
    MenuItem itemSpeakerPhone;

    /**
     * Boolean.getBoolean reads the mngspkphone system property and is true only when it equals
     * "true" ignoring case; unset means false, and speaker routing is then left alone wherever
     * this is checked.
     */
    static private boolean isSpeakerPhoneManaged() {
        return Boolean.getBoolean("mngspkphone");
    }

    /**
     * Same system-property lookup for enablebt; it decides, together with pairing, whether the
     * Bluetooth menu item is shown.
     */
    static private boolean isBlueToothEnabled() {
        return Boolean.getBoolean("enablebt");    // default disabled
    }

    /**
     * Looks up the SurfaceFlinger binder through the hidden ServiceManager class by reflection and
     * sends one transaction carrying the ISurfaceComposer interface token and a 1 or 0 argument,
     * with no reply parcel. Every reflection or binder failure listed is logged and swallowed, so
     * onPause and onResume continue.
     */
    static void overlayFixForHercules(boolean on) {
        try {
            java.lang.Class<?> serviceManager = java.lang.Class.forName("android.os.ServiceManager");
            java.lang.reflect.Method gmI = serviceManager.getMethod("getService", String.class);
            IBinder sf = (IBinder) gmI.invoke(null, "SurfaceFlinger");
            if (sf != null) {
                // The parcel is recycled in finally so it goes back to the pool even if transact
                // throws.
                Parcel data = Parcel.obtain();
                try {
                    String interfaceName = "android.ui.ISurfaceComposer";
                    data.writeInterfaceToken(interfaceName);
                    data.writeInt(on ? 1 : 0);
                    sf.transact(17, data, null, 0 /* flags */);
                } finally {
                    data.recycle();
                }
                Log.e(TAG, "overlayFixForHercules "+ on +" succeeded");
            }
        } catch (RemoteException dontCare) {
            Log.e(TAG, "overlayFixForHercules: SurfaceFlinger is dead.");
        } catch(java.lang.SecurityException e){
            Log.e(TAG, "overlayFixForHercules failed", e);
        } catch(java.lang.NoSuchMethodException e){
            Log.e(TAG, "overlayFixForHercules failed", e);
        } catch(java.lang.ClassNotFoundException e){
            Log.e(TAG, "overlayFixForHercules failed", e);
        } catch(java.lang.IllegalArgumentException e){
            Log.e(TAG, "overlayFixForHercules failed", e);
        } catch(java.lang.IllegalAccessException e){
            Log.e(TAG, "overlayFixForHercules failed", e);
        } catch(InvocationTargetException e){
            Log.e(TAG, "overlayFixForHercules failed", e);
        }
    }

    boolean initialAudioSettingsChecked;
    boolean mIsScoOn;
    /**
     * Updated at the end of each headSetChanged call with the speaker state reported by the audio
     * manager.
     */
    boolean mIsSpeakerphoneOn;

    /**
     * Registered in onStart for SCO audio state changes. CONNECTED marks SCO up, turns the speaker
     * off when managed, reveals the menu item and, if the user already asked for Bluetooth, routes
     * audio to SCO. Any other state, including connecting or error, clears both the SCO and
     * user-Bluetooth flags.
     */
    BroadcastReceiver bluetoothStateChanged = new BroadcastReceiver() { 
          @Override
          public void onReceive(Context context, Intent intent) {  
              int state;
              if( (state  = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE , 0)) == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                  QLog.d("TAG", "Bluetooth: SCO state changed to SCO_AUDIO_STATE_CONNECTED");
                  if(isSpeakerPhoneManaged())
                      am.setSpeakerphoneOn(false);
                  if(itemBlueTooth != null) {
                      itemBlueTooth .setEnabled(true);
                      itemBlueTooth .setVisible(true);
                  }
                  isScoConnected = true;
                  if(isBlueToothOn) {
                      QLog.d("TAG", "Bluetooth: setBluetoothScoOn(true)");
                      am.setBluetoothScoOn(true);
                      showTip("Switched to bluetooth");
                      if(itemBlueTooth != null)
                          itemBlueTooth .setIcon(R.drawable.stat_sys_data_bluetooth_connected);
                  }
              }
              else {
                  QLog.d("TAG", "Bluetooth: SCO state changed to SCO_AUDIO_STATE_DISCONNECTED");
                  if(itemBlueTooth != null) {
                      itemBlueTooth .setEnabled(true);
                      itemBlueTooth .setIcon(R.drawable.stat_sys_data_bluetooth);
                  }
                  isScoConnected = false;
                  isBlueToothOn = false;
              }
          }
    };

    /**
     * Shows a short toast with the given message on this activity.
     */
    void showTip(String pMessage) { // show tip
        Toast.makeText(this, pMessage, Toast.LENGTH_SHORT).show();
    }

    /**
     * True only if an adapter exists, is enabled, SCO is available off-call and at least one
     * bonded device advertises the AUDIO service class; any exception returns the result reached
     * so far.
     */
    private boolean isBlueToothPaired() {
        boolean result = false;
        try {
            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
            if (btAdapter == null) {
                QLog.d(TAG, "Bt not supported");
                return result;
            }
            if (!btAdapter.isEnabled()) {
                QLog.d(TAG, "Bt not enabled");
                return result;
            }

            if (!am.isBluetoothScoAvailableOffCall()) {
                QLog.d(TAG, "Sco n/a offcall");
                return result;
            }

            Set<BluetoothDevice> pairedDevices = btAdapter.getBondedDevices();
            QLog.d(TAG, "Bluetooth devices paired [" + pairedDevices.size() + "]");
            if (pairedDevices.size() > 0) {
                for (BluetoothDevice bluetoothDevice : pairedDevices) {
                    QLog.d(TAG, "name: " + bluetoothDevice.getName() + " address:" + bluetoothDevice.getAddress() +" bonded:" + bluetoothDevice.getBondState() + " content:"  + bluetoothDevice.describeContents() +"class: " + bluetoothDevice.getBluetoothClass() );
                    // The ternary keeps an earlier true, so the result is true if any device
                    // matches, whatever the iteration order.
                    result = bluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDED && bluetoothDevice.getBluetoothClass().hasService(BluetoothClass.Service.AUDIO) ? true : result;
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Mirrors the last SCO broadcast: true only after CONNECTED and reset by any other state.
     */
    boolean isScoConnected = false;

    /**
     * Toggles the user's Bluetooth choice. Turning on with SCO already connected routes to SCO at
     * once; otherwise it starts SCO and the CONNECTED broadcast completes the routing. Turning off
     * restores the speaker when managed, drops SCO routing and stops SCO if it was connected.
     */
    void switchToBlueTooth() {
        if(!isBlueToothOn) {
            QLog.d("TAG", "Bluetooth: starting Bluetooth SCO...");
            isBlueToothOn = true;

            if(isScoConnected) {
                QLog.d("TAG", "Bluetooth: setBluetoothScoOn(true)");
                am.setBluetoothScoOn(true);
                itemBlueTooth .setIcon(R.drawable.stat_sys_data_bluetooth_connected);
                showTip("Switched to bluetooth");
            }
            else
                am.startBluetoothSco();
        }
        else {
            if(isSpeakerPhoneManaged())
            am.setSpeakerphoneOn(true);
            QLog.d("TAG", "Bluetooth: setBluetoothScoOn(false)");
            am.setBluetoothScoOn(false);
            isBlueToothOn = false;
            if(isScoConnected) {
                am.stopBluetoothSco();
                showTip("Switched bluettoth off");
            }
        }
    }

    /**
     * The user's request for Bluetooth audio; the SCO receiver clears it whenever SCO is not
     * connected.
     */
    boolean isBlueToothOn = false;

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if(isBlueToothEnabled() && isBlueToothPaired()) {
            itemBlueTooth .setVisible(true);
            if (isBlueToothOn && isScoConnected && am.isBluetoothScoOn()) {
                itemBlueTooth .setTitle(R.string.swtospeaker_command);
                itemBlueTooth .setIcon(R.drawable.stat_sys_data_bluetooth_connected);
            } else {
                itemBlueTooth .setTitle(R.string.swtobluetooth_command);
                itemBlueTooth .setIcon(R.drawable.stat_sys_data_bluetooth);
            }
        }
        else {
            itemBlueTooth .setVisible(false);
            if(!QikUtil.isDev()) {
                return false; //prevent menu creation
            }
        }
        if (itemSpeakerPhone != null ) {
        boolean isSpeakerOn = am.isSpeakerphoneOn();
        itemSpeakerPhone.setTitle(isSpeakerOn ? "Switch Speaker Off" : "Switch Speaker On");
        itemSpeakerPhone.setIcon(isSpeakerOn ? android.R.drawable.ic_lock_silent_mode_off : android.R.drawable.ic_lock_silent_mode);
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        itemBlueTooth = menu.add(0, Main.MENU_SWITCHTOBLUETTOTH, 0, R.string.swtobluetooth_command)
        .setIcon(android.R.drawable.stat_sys_data_bluetooth);

        if (QikUtil.isDev()) {
            itemSettings = menu.add(0, MENU_SETTINGS, 2, R.string.pikin_settings).setIcon(android.R.drawable.ic_menu_preferences);
            itemStartTrace = menu.add(0, MENU_STARTAUDIOTRACE, 0, R.string.pikin_start_trace).setIcon(android.R.drawable.ic_media_play);
            itemStopTrace = menu.add(0, MENU_STOPAUDIOTRACE, 0, R.string.pikin_stop_trace).setIcon(android.R.drawable.ic_media_pause).setVisible(false);
            itemSpeakerPhone = menu.add(0, MENU_SPEAKERPHONE, 0, "Switch Speaker Off").setIcon(android.R.drawable.ic_lock_silent_mode_off);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = true;

        // The Bluetooth item is handled in every build; all other menu handling sits behind the
        // dev check.
        if (item.getItemId() == MENU_SWITCHTOBLUETTOTH) {
            switchToBlueTooth();
        }
        else if (QikUtil.isDev()) {
            if (item.getItemId() == MENU_SETTINGS) {
                // Opens whichever activity handles the TRACE_SETTINGS action through an implicit
                // intent.
                Intent traceIntent  = new Intent("android.intent.action.TRACE_SETTINGS");
                startActivity(traceIntent);
            }
            else if (item.getItemId() == MENU_STARTAUDIOTRACE) {//dev/debug

                itemSettings.setVisible(false);
                itemStartTrace.setVisible(false);
                itemStopTrace.setVisible(true);

                if (QikEngine.checkInstance()) {
                    SharedPreferences sp = QikUtil.getSharedPreferences();
                    // Trace length comes from the traceduration preference and defaults to 60 when
                    // it is unset; the start and stop items swap visibility around the trace.
                    int saved = QikEngine.getPrefInt(sp, "traceduration", 60);
                    QikEngine.getInstance().startAudioTrace(0, saved);
                }
                showTip("Started recording audio trace");

            }
            else if (item.getItemId() == MENU_STOPAUDIOTRACE) { //dev/debug
                if (QikEngine.checkInstance()) {
                    QikEngine.getInstance().stopAudioTrace();
                }
                itemSettings.setVisible(true);
                itemStartTrace.setVisible(true);
                itemStopTrace.setVisible(false);
                showTip("Stopped recording audio trace");
            }
            else {
                // Dev items without a branch return false so the framework can handle them.
                handled = false;
            }
        }
        return handled;
    }
}
