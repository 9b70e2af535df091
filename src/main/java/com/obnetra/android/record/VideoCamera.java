/*
 * Runs the video recording screen: it owns the camera preview, a MediaRecorder that writes into a
 * file on external storage, and the controls for live mode, privacy, camera choice and sharing to
 * contacts or social networks. A start press runs initRecorder and startVideoRecording, and the
 * RECORDING_STARTED message then launches LiveInitThread, which registers the stream in the
 * database and starts dataReady. dataReady is a Timer loop that reads the growing file under
 * parseLock and hands chunks of up to 32768 bytes to the StreamPacketizer while recording runs.
 * Stopping builds a StreamFinalizer, which dataReady starts once no full chunk remains. Lifecycle,
 * surface, network and timer callbacks mostly post message codes to one handler, so camera and
 * view work runs on the UI thread in queue order.
 */
package com.obnetra.android.record;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.hardware.Camera;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.text.SpannableString;
import android.text.SpannedString;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obnetra.android.ActionMenuButton;
import com.obnetra.android.ContactPicker;
import com.obnetra.android.QikApp;
import com.obnetra.android.QikButton;
import com.obnetra.android.R;
import com.obnetra.android.Settings;
import com.obnetra.android.ShortcutMenuButton;
import com.obnetra.android.SignOffTask;
import com.obnetra.android.VideoPreview;
import com.obnetra.android.contacts.ContactManagerProvider;
import com.obnetra.android.contacts.ContactsByContractManager;
import com.obnetra.android.contacts.ContactsManager;
import com.obnetra.android.contacts.ContactsSyncAdapterService;
import com.obnetra.android.contacts.Phone;
import com.obnetra.android.database.DB;
import com.obnetra.android.database.LivePacketQueue;
import com.obnetra.android.database.Shortcut;
import com.obnetra.android.database.Stream;
import com.obnetra.android.network.NetworkConstants;
import com.obnetra.android.network.NetworkEvent;
import com.obnetra.android.network.NetworkEventDispatcher;
import com.obnetra.android.network.NetworkEventListener;
import com.obnetra.android.network.NetworkService;
import com.obnetra.android.network.NetworkServiceBinder;
import com.obnetra.android.network.VideoCameraCallback;
import com.obnetra.android.premium.PremiumScreen;
import com.obnetra.android.record.RecordingParameters.Angle;
import com.obnetra.android.record.location.QikLocationListener;
import com.obnetra.android.record.location.QikLocationManager;
import com.obnetra.android.record.oem.HTCDruid;
import com.obnetra.android.record.sharing.SharingInfo;
import com.obnetra.android.record.sharing.SharingInfoFactory;
import com.obnetra.android.record.util.BoxFinder;
import com.obnetra.android.ui.controls.LiveSwitcher;
import com.obnetra.android.ui.controls.ThreeDots;
import com.obnetra.android.ui.dialogs.Dialogs;
import com.obnetra.android.ui.dialogs.aspect.QikActivity;
import com.obnetra.android.ui.fileinfo.FileInfo;
import com.obnetra.android.utilities.MemoryUtils;
import com.obnetra.android.utilities.PhoneInfo;
import com.obnetra.android.utilities.QLog;
import com.obnetra.android.utilities.QikAudioManager;
import com.obnetra.android.utilities.QikPreferences;
import com.obnetra.android.utilities.QikUtil;
import com.obnetra.android.utilities.SocialAuthHelper;
import com.obnetra.android.utilities.StartupCheckStatus;
import com.obnetra.android.utilities.StreamUploadsCounter;
import com.obnetra.android.utilities.TimeUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import junit.framework.Assert;

/**
 * This Activity handles Video recording
 */
public class VideoCamera extends QikActivity implements SurfaceHolder.Callback, MediaRecorder.OnErrorListener, MediaRecorder.OnInfoListener, QikLocationListener, ServiceConnection, VideoCameraCallback,
        NetworkEventListener, QikAudioManager.OnAudioFocusChangeListener, StorageMonitor.Listener, View.OnClickListener, StreamUploadsCounter.UploadsCountListener {

    /**
     * Preview view whose holder reports surface callbacks to this activity; its aspect ratio is
     * recomputed from the recording profile on every video reinitialization and when settings
     * close, and onDestroy removes the callback and nulls it.
     */
    VideoPreview mVideoPreview;

    /**
     * Value of mMode when the starting intent has no "mode" extra; in this mode the stop button
     * opens the file info screen, while any other mode returns the file name as a result and
     * finishes. isVideoMessage treats mode 3 as video-message mode.
     */
    private static final int MODE_STARTED_FROM_HOME_SCREEN = 0;
    /**
     * The message codes below are what values handled in MainHandler.handleMessage, so within that
     * switch they must not collide with each other or with the NetworkConstants codes that reach
     * the same switch; the menu ids further down live in a separate numbering and may reuse
     * values.
     */
    private static final int POPULATE_SHORTCUTS = 1011;
    private static final int HIDE_RESTORING_HINT = 1010;
    private static final int SHOW_RESTORING_HINT = 1000;
    /**
     * Public code that is cleared from the queue on every connection event and ignored when
     * delivered.
     */
    public static final int CONNECTION_CLEAR_TEXT = 777;
    private static final int LOCATION_FIXED = 2000;
    /**
     * Sent delayed after a start press so the stop button stays disabled for
     * ALLOW_STREAM_STOP_TIMEOUT milliseconds.
     */
    private static final int ALLOW_STREAM_STOP = 675;
    private static final int ENABLE_SWITCH_CAMERA_BUTTON = 524;
    /**
     * Item positions in the SMS-or-email chooser, compared against which in
     * smsOrEmailClickListener; they must match the order of the array built by
     * packSmsOrEmailItems.
     */
    private static final int SHARE_VIA_SMS = 0;
    private static final int SHARE_VIA_EMAIL = 1;
    /**
     * Options menu item ids; only one of the 3D and 2D items is visible at a time, as chosen in
     * onPrepareOptionsMenu from cameraToUse.
     */
    private static final int MENU_3DCAMERA = 5;
    private static final int MENU_2DCAMERA = 6;
    private static final int DISPLAY_MESSAGE = 776;
    /**
     * Network names stored in the stream's sharing record; shareStream rejects any other value
     * through a failing assertion.
     */
    private static final String NETWORK_TYPE_SMS = "sms";
    private static final String NETWORK_TYPE_EMAIL = "email";
	private static final int MENU_SETTINGS = 3;
	private static final int ENABLE_RECORDING = 1;
	private static final int ENABLE_PRIVACY_TOGGLE = 23;
    /**
     * Milliseconds a chat line stays on screen before its CLEAR_CHAT_MESSAGE removes it.
     */
    private static final long MAX_CHAT_MESSAGE_DELAY = 15000;
    private static final int CLEAR_CHAT_MESSAGE = 100;
    /**
     * Upper bound on chat lines kept in mChatList; addChatMessage drops the oldest line when a new
     * one would exceed it.
     */
    private static final int MAX_CHAT_SIZE = 5;
    private static final int SURFACE_CHANGED = 12;
    private static final int FINALIZER_DONE = 13;	
    private static final int RECORDING_STARTED = 5;
    private static final int KEEP_SCREEN_ON_BY_DEFAULT = 888;
    private static final int RECORDING_STOPPED = 7;
    private static final int UPDATE_STATUS = 8;
    private static final int REINITIALIZE_VIDEO = 15;
    /**
     * Free-byte sentinel that getStorageStatus maps to STORAGE_STATUS_NONE; it is also what an
     * unchecked call yields.
     */
    private static final long NO_STORAGE_ERROR = -1L;
    private static final int STORAGE_STATUS_OK = 0;
    private static final int STORAGE_STATUS_LOW = 1;
    private static final int STORAGE_STATUS_NONE = 2;
    protected static final int PICK_CONTACT = 523;
    /**
     * 1024*1024/2 = 524288 bytes; free space below this counts as STORAGE_STATUS_LOW.
     */
    private static final long LOW_STORAGE_THRESHOLD = 1024*1024/2;
    private static final String INITIAL_TIME = "00:00";
    /**
     * Output path used when the recording file cannot be opened; the start button compares
     * mFileName with it and refuses to record without a real file.
     */
    private static final String DEV_NULL = "/dev/null";
    protected static final int SETTINGS_CLOSED = 521;
    protected static final int OVERLAY_VIEW_YOUTUBE = 2;
    private static final String TAG = "VideoCamera";
    protected static final int OVERLAY_VIEW_FACEBOOK = 3;
    private static final int OVERLAY_VIEW_TWITTER = 1;
    private static final int OVERLAY_VIEW_SHARE = 0;
    /**
     * Milliseconds before the stop button is re-enabled after a start press: 7000 on devices
     * matched by a QikUtil device check, 3000 on all others.
     */
    private static final int ALLOW_STREAM_STOP_TIMEOUT = QikUtil.isSamsung() ? 7000 : 3000;
    private static final int DISMISS_AUTOFOCUS_BY_TIMEOUT = 522;

    /**
     * StorageMonitor is built with a 10*1000 = 10000 ms interval and a floor of 20*1024*1024 =
     * 20971520 bytes in onCreate.
     */
    private static final int STORAGE_CHECK_INTERVAL = 1000;
    private static final int STORAGE_MONITOR_INTERVAL = 10*STORAGE_CHECK_INTERVAL;
    private static final long MINIMUM_STORAGE_SPACE = 20*1024*1024L;

    /**
     * Battery percentage that must be exceeded to switch to the 3D camera; a reading of exactly 15
     * is refused.
     */
    private static final int MINIMUM_REQUIRED_BATTERY_LEVEL = 15;

    /**
     * Current video recording mode
     */
    private int mMode = MODE_STARTED_FROM_HOME_SCREEN;
    /** Surface holder */
    SurfaceHolder mSurfaceHolder = null;
    /**
     * Static scratch buffer of 32768 bytes allocated by LiveInitThread on first use and set back
     * to null when the finalizer starts.
     */
    static private byte debugData[] = null;
	/**
	 * True from a successful startVideoRecording until stopVideoRecording ends; the upload loop,
	 * handler, menus and share buttons all branch on it.
	 */
	private boolean mRecordingStarted;
    private ImageButton mStartButton;
    private ImageButton mStopButton;
    private ImageButton mPrivacy;
    private QikButton mSettingsButton;
	private FrameLayout startButtonPanel;
	private FrameLayout stopButtonPanel;
    private TextView mTimer;
    private TextView mChat;
    private ImageButton mShare;
    private View mYoutube;
    private View mTwitter;
    private View mFacebook;
    private SharingMessage mSharingMessage;
    private LinearLayout mSharePanel;
    private View mShareScroller;
	private NotificationManager mNotificationManager;
	
	private QikLocationManager qikLocationManager;
    private OrientationEventListener mOrientationListener;
    private ImageView mThumbnail;
    /**
     * SystemClock.uptimeMillis() at recording start; the timer display subtracts it every second
     * and it is also given to the StreamPacketizer.
     */
    private long mRecordingStartTime;
    /**
     * Timer created lazily by dataReady; every upload read runs on its single background thread,
     * and onDestroy cancels it.
     */
    private Timer mParserScheduler;
    private MediaRecorder mMediaRecorder;
    /**
     * mSurfaceActive tracks whether the preview surface exists at all, while mSurfaceInited is set
     * once SURFACE_CHANGED has attached the camera to it; initializeVideo attaches the preview
     * only when mSurfaceInited is true.
     */
    private boolean mSurfaceActive = false;
    private boolean mSurfaceInited = false;
    private Intent mServiceIntent;
    
    /**
     * Binder of the bound NetworkService; null until onServiceConnected and again after disconnect
     * or onDestroy, so most uses check for null first.
     */
    private NetworkServiceBinder mService;
    private Toast mHint;
    private TextView mCameraStandby;
    private TextView mCameraBusy;
    /**
     * Set when the options menu is asked for before a surface exists; surfaceCreated then opens
     * the menu and clears the flag.
     */
    private boolean optionsMenuRequested = false;
    private View cameraView;
    private LinearLayout mLiveConnecting;
    private ThreeDots mLiveConnectingThreeDots;
    private boolean mLiveConnectionProgressShown;
    private QikAudioManager audioManager;
    private BroadcastReceiver capsReceiver;
    public ContactsManager contactsManager;

    /**
     * Upload permission sampled by applyUploadCapabilities; when false, dataReady schedules
     * nothing, so no file data is packetized.
     */
    private boolean mCanUpload = false;
    /**
     * Set by evacuate; once true, further evacuate calls return at once and onResume finishes the
     * activity instead of resuming.
     */
    private boolean noWake = false;

    /**
     * Contact addresses from the last tapped shortcut, kept static and read later by the chooser
     * and list dialog listeners by index.
     */
    private static String realPhones[] = null;
    private static String realEmails[] = null;

    /**
     * IMPORTANT - always acquire parseLock lock when operating with mFileChannel.
     */
    private FileChannel mFileChannel;
    private int mFileChannelPosition; // denotes how many bytes were successfully read/packetized/uploaded/written to db
    /**
     * Reference id passed to the packetizer for the next chunk; LiveInitThread sets it to 1, each
     * scheduled chunk replaces it with getNextRefId(), and the final value is handed to the
     * finalizer before it starts.
     */
    private int mAVPacketRefId;
    /**
     * IMPORTANT - always acquire parseLock lock when operating with mFile.
     */
    private RandomAccessFile mFile;
    private String mFileName;
    /**
     * Path of the last stopped recording, copied from mFileName in stopVideoRecording and sent to
     * the file info screen or returned as the activity result.
     */
    private String mRecordedFile;
    /**
     * Database id of the stream being recorded; it stays 0 until LiveInitThread assigns one, and
     * every share path treats 0 as nothing to share.
     */
    private int mCurrentStreamClientId;
    /**
     * Milliseconds to wait for an autofocus callback before DISMISS_AUTOFOCUS_BY_TIMEOUT cancels
     * focusing and re-enables the start button.
     */
    private final int WAIT_FOR_AUTO_FOCUS_TIME = 3000;
    private TelephonyManager mTelephonyManager;

    
    /**
     * Packetizer created by LiveInitThread only when uploads are allowed; dataReady schedules file
     * chunks through it.
     */
    StreamPacketizer mPacketScheduler;
    /**
     * Volatile because it is written by lifecycle callbacks and read by handler messages;
     * REINITIALIZE_VIDEO and SURFACE_CHANGED do nothing while it is true.
     */
    private volatile boolean paused;
    private boolean autoFocus;
    /**
     * Start and stop are wrapped as Runnables so they can be handed to QikUtil.outsourceIfICS
     * instead of being called inline.
     */
    final Runnable startMediaRecorder = new Runnable() {public void run(){mMediaRecorder.start();}};
    final Runnable stopMediaRecorder = new Runnable() {public void run(){mMediaRecorder.stop();}};

    /**
     * Quality read in initializeVideo; applyCameraCapabilities compares it with Quality.HD and the
     * finalizer receives it.
     */
    private Quality prefQuality; // retrieved when initializing video
	private DB mDB;
	/**
	 * Guards the recording file, its channel and read position, and the start, stop and
	 * reinitialize sequences, so the upload loop never reads while they are being swapped or
	 * closed.
	 */
	private final Object parseLock = new Object();
	/**
	 * True from onPause until onResume; SHOW_RESTORING_HINT stops re-posting itself while it is
	 * set.
	 */
	boolean mPausing;
	private EncoderProfiles encoderProfiles;
	private int mStorageStatus = STORAGE_STATUS_OK;

	private boolean mServiceBinded;
    private StreamFinalizer mStreamFinalizer;
	/**
	 * Cancelled and nulled in onDestroy.
	 */
	private Timer mDelayedInitializationTimer = new Timer();
    private String currentShortcutName = "";
    /**
     * Records whether the address list dialog was opened from the SMS-or-email chooser, so
     * cancelling that list reopens the chooser; it survives recreation through the saved instance
     * state.
     */
    private boolean hasParentDialog = false;
    private boolean isPublic = true;
    private StorageMonitor storageMonitor;

    private LiveSwitcher mLiveSwitcher;
    private Button mSwitchCameraButton;
    private CameraType cameraToUse;
    private LivePacketQueue mLive;
    private CameraWrapper cameraWrapper;
    private int mRestoringPercentage;
    private boolean userNotifiedThatVersionIsBlocked;
    private int mRotation;
    private int mCurrentOrientation = 0; //degrees: 0,90,180, or 270
    /**
     * Upload protocol of the current stream, set by LiveInitThread; dataReady reads the file only
     * when it equals Stream.PROTOCOL_SERVER_PARSED.
     */
    private int mCurrentProtocol;
    private BroadcastReceiver screenOffReceiver;
    /**
     * Posted to the UI thread by setUploadCount; camera capabilities are rechecked every time,
     * upload capabilities only while not recording.
     */
    final Runnable capabilitiesUpdate = new Runnable() {
        public void run() {
            applyCameraCapabilities();
            if(!isRecordingStarted()) {
                applyUploadCapabilities();
            }
        }
    };
    /**
     * Labels used only in log lines to tell activity instances apart.
     */
    private static final String[] INSTANCE_NAMES = {"HYDROGEN", "HELIUM", "LITHIUM", "BERYLLIUM", "BORON", "CARBON",
            "NITROGEN", "OXIGEN", "FLUORINE", "NEON", "SODIUM", "MAGNESIUM", "ALUMINIUM", "SILICON",
            "PHOSPHORUS", "SULFUR", "CHLORINE", "ARGON"};

    /**
     * Picks a label from the count of set bits in the identity hash; widened to long, a negative
     * hash has its sign bits counted too, so the count runs from 0 to 64. For example 20 set bits
     * give 20 % 18 = 2, LITHIUM; different instances can share a label.
     */
    private final String me = INSTANCE_NAMES[ Long.bitCount( System.identityHashCode(this)) % INSTANCE_NAMES.length ];
    /**
     * Label plus the onCreate count, e.g. "LITHIUM-1", for telling lifecycle log lines apart.
     */
    private String me() {
        return me + "-" + createCount;
    }
    
    /**
     * Incremented in each onCreate of this instance and shown by me().
     */
    private int createCount = 0;
	/**
	 * Chat lines on screen, newest last, capped at MAX_CHAT_SIZE and touched only on the UI
	 * thread.
	 */
	private List<ChatMessage> mChatList = new ArrayList<ChatMessage>();
	/**
	 * Every message in this activity goes through this wrapper around MainHandler; onStop calls
	 * stop() and onDestroy calls destroy() on it, and onServiceConnected checks isActive() before
	 * using the service.
	 */
	private CameraHandler handler = new CameraHandler(new MainHandler());

	/**
	 * Starts the preview with a one-shot frame callback, so autofocus begins on the first preview
	 * frame instead of before the camera delivers images.
	 */
	private void startPreview() {
		QLog.d(TAG, "startPreview");		
		Camera camera = cameraWrapper.getCamera();
		camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {

            @Override
			public void onPreviewFrame(byte[] data, Camera camera) {
				startAutoFocus();
			}

		});
		
		camera.startPreview();
	}

    /**
     * The flag keeps CONNECTION_ONLINE from hiding an indicator that is not shown, and keeps
     * updateLiveMode from acting while it is shown.
     */
    private void showLiveConnecting() {
        mLiveConnectionProgressShown = true;
        mLiveConnecting.setVisibility(View.VISIBLE);
        mLiveConnectingThreeDots.showAnimatedThreeDots();
    }

    private void hideLiveConnecting() {
        mLiveConnectionProgressShown = false;
        mLiveConnecting.setVisibility(View.GONE);
        mLiveConnectingThreeDots.dismissAnimatedThreeDots();
    }

    /**
	 * Displays a hint
	 * 
	 * @param hint The message to display
	 */
	public void showHint(String hint) {
		// An exception from building or showing the toast is logged and swallowed, so a failed
		// hint does not break the caller.
		try {
    		initHint();
    		mHint.setText(hint);
    		mHint.show();
		} catch (Exception e) {
		    QLog.w("VideoCamera", "showHint() has thrown an exception", e);
		}
	}

    /**
     * Ratio for the preview view from the profile's video size, flipped by screen orientation: a
     * 640x480 profile gives 640/480 = 1.333 in landscape and 480/640 = 0.75 in portrait.
     */
    public final float getVideoAspectRatio() {
        Quality profile = QikPreferences.getRecordingProfile(cameraToUse);
        QLog.d(TAG, "Preferences returned profile: " + profile);
        RecordingParameters recordingParameters = cameraWrapper.getRecordingParameters(profile);
        int width = recordingParameters.getVideoInfo().getWidth();
        int height = recordingParameters.getVideoInfo().getHeight();
        float aspectRatio;
        QLog.d(TAG, "orientation: " + getResources().getConfiguration().orientation + " geometry " + width + "x" + height);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            aspectRatio = (float) width / height;
        } else {
            aspectRatio = (float) height / width;
        }
        QLog.v(TAG, "Aspect ratio: " + aspectRatio);
        return aspectRatio;
    }

	/**
	 * Adds a chat message
	 * 
	 * @param message The chat message to add
	 */
	private void addChatMessage(ChatMessage message) {
		mChatList.add(message);
		// Adding a sixth line drops the oldest one at index 0.
		if (mChatList.size() > MAX_CHAT_SIZE) {
			mChatList.remove(0);
		}

		updateChat();
		
        // The delayed message carries this very object, so after 15 s CLEAR_CHAT_MESSAGE removes
        // only this line; if the size limit already dropped it, the removal finds nothing.
        Message msg = new Message();
        msg.what = CLEAR_CHAT_MESSAGE;
        msg.obj = message;
        
        handler.sendMessageDelayed(msg, MAX_CHAT_MESSAGE_DELAY);		
	}
	
    /**
     * Add a chat message with no author
     * 
     * @param message The message to add
     */
    private void addRawChatMessage(String message) {
        addChatMessage(new ChatMessage(null, message));
    }
	
   
	/**
	 * Allows or disallows display to dim
	 * 
	 * @param allow true if screen is allowed to dim, false otherwise
	 */
	private void allowScreenDim(boolean allow) {
		// The flag is changed only when it differs from the wanted state, so repeated calls leave
		// the window untouched.
		Window window = getWindow();
		if (allow) {
			if ((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0) {
				window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		} else {
			if ((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == 0) {
				window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		}
	}
	
    /**
     * Clean up empty video (if nothing was actually recorded on SDcard)
     */
    private void deleteEmptyVideo() {
        // Works on a local reference to mFile; only a zero-length file is closed and deleted by
        // name, so a file holding recorded data stays on disk for the finalizer.
        RandomAccessFile file = mFile;
        try {
			if (null != file && file.length() == 0) {
			    try {
                    file.close();
                } catch (IOException e) {
                    QLog.w(TAG, "deleteEmptyVideo() has thrown an exception", e);
                }
			    if (new File(mFileName).delete()) {
			        QLog.i(TAG, "Done deleting empty video");
			    }
			  }
        } catch (IOException e) {
            QLog.e(TAG, "Delete empty video failed");
        }
    }
	
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        boolean handled = false;

        // Back first closes the share scroller or sharing message and is consumed; only when
        // neither is showing does it reach the default handling. Menu closes the scroller but is
        // left unhandled, so the options menu still opens.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK: {
                    if (mSharingMessage.getVisibility() == View.VISIBLE || mShareScroller.getVisibility() == View.VISIBLE) {
                        hideActionPanel();
                        if (mSharingMessage.getVisibility() == View.VISIBLE) {
                            mSharingMessage.hide();
                        }
                        handled = true;
                    }
                    break;
                }
                case KeyEvent.KEYCODE_MENU: {
                    if (mShareScroller.getVisibility() == View.VISIBLE) {
                        hideActionPanel();
                    }
                    break;

                }
            }
        }

        if (!handled) {
            handled = super.dispatchKeyEvent(event);
        }

        return handled;
    }

    @Override
    public void stopLivePacketQueue() {
        if (mLive != null) {
            mLive.close();
            mLive = null;
        }
    }

    @Override
    public int getCurrentStreamClientId() {
        return mCurrentStreamClientId;
    }

    @Override
    public FileChannel getFileChannel() {
        return mFileChannel;
    }

    @Override
    public String getFilename() {
        return mFileName;
    }

    /**
     * @return Name of file to save video to
     */
    private String getFileName() {
        final CharSequence current = DateFormat.format("yyyy-MM-dd-kk-mm-ss",
                System.currentTimeMillis());
        // the filename must be of the form yyyy-MM-dd-kk-mm-ss
        return QikUtil.getVideoDir() + "/qikvideo-" + current + encoderProfiles.getExtension();
    }

    @Override
    public CameraHandler getHandler() {
        return handler;
    }

    @Override
    public LivePacketQueue getLive() {
        return mLive;
    }

    /**
     * Checks the free storage space.
     *
     * @return one of the STORAGE_STATUS_XX constants
     */
    private int getStorageStatus(boolean check) {
        // Check for SD card.
        long available = check ? storageMonitor.getFreeBytes() : NO_STORAGE_ERROR;
        if (available == NO_STORAGE_ERROR) {
            return STORAGE_STATUS_NONE;
        } else {
            return available < LOW_STORAGE_THRESHOLD ? STORAGE_STATUS_LOW : STORAGE_STATUS_OK;
        }
    }
    
    /**
     * Nothing happens unless the scroller is visible; otherwise the scroller fades out, the
     * sharing message hides, and the record controls are made clickable and focusable again.
     */
    private void hideActionPanel() {
        if (mShareScroller.getVisibility() == View.VISIBLE) {
            QLog.v(TAG, "hideActionPanel");
            mShareScroller.startAnimation(AnimationUtils.loadAnimation(QikApp.context(), R.anim.fadeout));
            mShareScroller.setVisibility(View.GONE);
            mSharingMessage.hide();
            mSettingsButton.setClickable(true);
            mStartButton.setClickable(true);
            mStartButton.setFocusable(true);
            mStopButton.setClickable(true);
            mStopButton.setFocusable(true);
            mShare.setClickable(true);
            mShare.setFocusable(true);
            mPrivacy.setClickable(true);
            mPrivacy.setFocusable(true);
            if (mRecordingStarted) {
                mStartButton.requestFocus();
            } else {
                mStopButton.requestFocus();
            }
        }
    }

    /**
     * A single toast is created on demand and reused, so a new hint replaces the text of one still
     * showing; onPause cancels and nulls it.
     */
    private void initHint() {
        if (null == mHint) {
        	mHint = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
    }

    /**
     * Initializes the video recording
     */
    private boolean initializeVideo() {
    	// Called from REINITIALIZE_VIDEO; a false result makes the handler retry after 1500 ms.
    	final long startTime = SystemClock.elapsedRealtime();
        boolean result = false;
    	try {
    		// Held under parseLock because releasing the recorder may close and delete the empty
    		// recording file that the upload loop reads.
    		synchronized (parseLock) {
    			QLog.i(TAG, "initializeVideo try");
    	        mCameraBusy.setVisibility(View.GONE);
    	        mCameraStandby.setVisibility(View.GONE);
    	        // The recorder is released before the camera, since the recorder may still be
    	        // using the camera.
    	        releaseMediaRecorder();
    	        QLog.i(TAG, "release camera wraper");
    	        cameraWrapper.release();
    	        Quality profile = QikPreferences.getRecordingProfile(cameraToUse);
    	        prefQuality = profile;
    	        QLog.d(TAG, "Preferences returned profile: " + profile);
    	        cameraWrapper.init(cameraToUse, profile);
                mVideoPreview.setVisibility(View.GONE);
    	        mVideoPreview.setAspectRatio(getVideoAspectRatio());
                mVideoPreview.setVisibility(View.VISIBLE);
    	        Camera c = cameraWrapper.getCamera();
    	        // No camera means it is held elsewhere; the busy text is shown and false is
    	        // returned, so the handler keeps retrying.
    	        if (c == null) {
    	            QLog.i(TAG, "camera == null");
    	            mCameraBusy.setVisibility(View.VISIBLE);
    	            return result;
    	        } else {
    	            findViewById(R.id.video_camera).setVisibility(View.VISIBLE);
    	        }
    	        RecordingParameters recordingParameters = cameraWrapper.getRecordingParameters(QikPreferences.getRecordingProfile(cameraToUse));
    	        // The camera is attached only when SURFACE_CHANGED has already run; otherwise that
    	        // message attaches it later. Above SDK 4 the camera drives the preview, while
    	        // older versions go straight to building the recorder.
    	        if (mSurfaceInited) {
    	        	if (QikUtil.getSDKVersion() > 4) {
        	        	c.setPreviewDisplay(mSurfaceHolder);
        	            if (QikUtil.support22()) {
        	               	c.setDisplayOrientation(recordingParameters.getDisplayOrientation());
                        }
        	        	startPreview();
    	        	} else {
    	        		initRecorder();
    	        	}
    			}
                result = true;
    		}
    	} catch (Throwable th) {
    		result = false;
    	}
    	QLog.d(TAG, "video initialized " + me() + " in " + (SystemClock.elapsedRealtime()-startTime));
        return result;
    }
    /**
     * Runs from the first preview frame and only before recording; with autofocus on the back
     * camera it shows a dialog, hides the live and switch controls, disables start and posts a
     * 3000 ms timeout, whichever of the focus callback or the timeout comes first restoring them.
     */
    private void startAutoFocus() {
    	
    	if (QikUtil.getSDKVersion() > 4) {
    		if (!mRecordingStarted) {
                RecordingParameters recordingParameters = cameraWrapper.getRecordingParameters(QikPreferences.getRecordingProfile(cameraToUse));
                autoFocus = recordingParameters.getAutoFocus();
                QLog.d(TAG, "AutoFocus=" + autoFocus);
    			if (autoFocus) {
    				QLog.d(TAG, "AutoFocus First Call");
		        	dismissAutoFocus();
		        	if (cameraWrapper.getCamera() != null && cameraToUse == CameraType.BACK && !QikUtil.isSamsungDevice()) { // don't care about other cameras for now
                        try {
                            showAutoFocusDialog();
                            mLiveSwitcher.setVisibility(View.GONE);
                            mSwitchCameraButton.setVisibility(View.GONE);
                            // A timeout still queued from an earlier attempt is removed before the
                            // new one is posted.
                            handler.removeMessages(DISMISS_AUTOFOCUS_BY_TIMEOUT);
                            handler.sendEmptyMessageDelayed(DISMISS_AUTOFOCUS_BY_TIMEOUT, WAIT_FOR_AUTO_FOCUS_TIME);
                            cameraWrapper.getCamera().autoFocus(new Camera.AutoFocusCallback() {
                                public void onAutoFocus(boolean success, Camera camera) {
                                    QLog.d(TAG, "onAutoFocus was called with success=" + success);
                                    dismissAutoFocus();
                                    handler.removeMessages(DISMISS_AUTOFOCUS_BY_TIMEOUT);
                                    mStartButton.setEnabled(true);
                                    if (!isVideoMessage()) {
                                        mLiveSwitcher.setVisibility(View.VISIBLE);
                                    }
                                    if (QikUtil.isFrontCameraSupported()) {
                                        mSwitchCameraButton.setVisibility(View.VISIBLE);
                                    }
                                }
                            });
                            // Start is disabled only after autoFocus was accepted; if autoFocus
                            // throws, the button keeps its state, and the already posted timeout
                            // still re-enables it.
                            mStartButton.setEnabled(false);
                            QLog.d(TAG, "AutoFocus was called");
                        } catch (RuntimeException e) {
                            QLog.w(TAG, "AutoFocus exception", e);
                        }
		        	}
		        }
	        }
        }
    }
	private void dismissAutoFocus() {
		QLog.d(TAG, "dismissAutoFocus");
		removeDialog(Dialogs.AUTO_FOCUS.id);
	}
	
	private void showAutoFocusDialog() {
        QLog.d(TAG, "AutoFocus show dialog call");
        showDialog(Dialogs.AUTO_FOCUS.id);	
	}
	
    /**
     * Gives the MediaRecorder orientation hint. The camera's mount angle (from the profile or from
     * CameraInfo) is added to the device orientation for back cameras and subtracted for front
     * ones: back at 90 with the device at 270 gives (90+270+360)%360 = 0, front at 270 with the
     * device at 90 gives (270-90+360)%360 = 180. A profile angle map replaces that sum and mirror
     * correction then flips it.
     */
    private int getCorrectRotationForDevice(RecordingParameters recordingParameters) {
        int rotation; // rotation value to be set through setOrientationHint
        Integer cameraOrientation;
        if (QikUtil.support23()) {
            cameraOrientation = recordingParameters.getCameraOrientation();
            if (cameraOrientation == null) {
                Camera.CameraInfo info = new Camera.CameraInfo();
                //TODO what if camera is not front and not back ?
                if (CameraType.FRONT == cameraToUse) {
                    Camera.getCameraInfo(Camera.CameraInfo.CAMERA_FACING_FRONT, info);
                } else {
                    Camera.getCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, info);
                }
                cameraOrientation = info.orientation;
                QLog.d(TAG, "Device camera orientation: " + cameraOrientation);
            } else {
                QLog.d(TAG, "Custom camera orientation: " + cameraOrientation);
            }
            // Front cameras turn the other way, hence the negative direction; adding 360 before
            // the modulo keeps the result non-negative.
            int direction = (CameraType.FRONT == cameraToUse) ? -1 : 1;
            rotation = (cameraOrientation + mCurrentOrientation * direction + 360) % 360;
            Map<Angle, Angle> angleInfo = recordingParameters.getAngleInfo();
            if (angleInfo != null && angleInfo.size() > 0) {
                QLog.d(TAG, "Current profile has 'angles' custom key:" + angleInfo);
                Angle currentOrientation;
                // mCurrentOrientation holds multiples of 90 from the orientation listener; any
                // other value is looked up as 0 degrees.
                switch (mCurrentOrientation) {
                    case 0:
                        currentOrientation = Angle.DEGREES_0;
                        break;
                    case 90:
                        currentOrientation = Angle.DEGREES_90;
                        break;
                    case 180:
                        currentOrientation = Angle.DEGREES_180;
                        break;
                    case 270:
                        currentOrientation = Angle.DEGREES_270;
                        break;
                    default:
                        currentOrientation = Angle.DEGREES_0;
                }
                Angle mappedOrientation = angleInfo.get(currentOrientation);
                if (mappedOrientation != null) {
                    rotation = mappedOrientation.getValue();
                    QLog.d(TAG, "applied custom orientation mapping: mCurrentOrientation = " + mCurrentOrientation + ", rotation = " + rotation);
                } else {
                    // With a map present but no entry for this angle, the raw device orientation
                    // is used and the camera mount angle is ignored.
                    rotation = mCurrentOrientation;
                    QLog.d(TAG, "applied default orientation mapping: mCurrentOrientation = " + mCurrentOrientation + ", rotation = " + rotation);
                }
            } else {
                QLog.d(TAG, "There is no 'angles' custom key for current profile");
                QLog.d(TAG, "auto-orientation: cameraOrientation = " + cameraOrientation + ", mCurrentOrientation = " + mCurrentOrientation + ", direction = " + direction + ", rotation = " + rotation);
            }

            // Mirroring turns 90 into 270 and leaves 0 and 180 alone; (360-0)%360 keeps 0 in
            // range.
            if (recordingParameters.getMirrorCorrection()) {
                rotation = (360 - rotation) % 360;
                QLog.d(TAG, "Applied mirroring correction, rotation = " + rotation);
            }
        } else {
            QLog.d(TAG, "Couldn't retreive CameraInfo. Your API level must be 9 or higher!");
            rotation = 0;
        }
        return rotation;
    }

    /**
     * Builds and prepares a recorder bound to the current camera and surface. The calls keep
     * MediaRecorder's required order: sources, then output format, then output file, sizes and
     * encoders, then prepare. On a prepare failure other than IllegalStateException it moves
     * encoderProfiles to its next profile and rebuilds, until no profile remains.
     */
    private void initRecorder() {
    	
		QLog.d(TAG,"Init Media Recorder!!!");
		mMediaRecorder = new MediaRecorder();
        if(QikUtil.getSDKVersion() > 4) {
        	
            // The camera must be unlocked before MediaRecorder.setCamera can use it.
            cameraWrapper.unlock();
            Camera camera = cameraWrapper.getCamera();
            if (camera!=null) {
            	mMediaRecorder.setCamera(camera);
            }
        }

        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mMediaRecorder.setOutputFormat(encoderProfiles.getContainerType());

        // The file is opened read-write here so this process holds a channel to read the data that
        // the recorder writes to the same path.
        try {
            mFileName = getFileName();
            mFile = new RandomAccessFile(mFileName, "rw");
            mFileChannel = mFile.getChannel();
            mMediaRecorder.setOutputFile(mFileName);
        } catch (IOException ex) {
            showHint(getString(R.string.qtn_insert_sd_card));
            mFileName = DEV_NULL;
            mFile = null;
            mFileChannel = null;
            mMediaRecorder.setOutputFile(DEV_NULL);
        }
        // Reading starts at a fixed offset chosen per device; dataReady compares the position
        // against this same value to detect its first read.
        mFileChannelPosition = getInitFileChannelPosition();
        mRecordingStarted = false;
        RecordingParameters recordingParameters = cameraWrapper.getRecordingParameters(QikPreferences.getRecordingProfile(cameraToUse));
        mMediaRecorder.setVideoFrameRate(recordingParameters.getVideoInfo().getFramerate());
        mMediaRecorder.setVideoSize(recordingParameters.getVideoInfo().getWidth(), recordingParameters.getVideoInfo().getHeight());
        autoFocus = recordingParameters.getAutoFocus();
        // Bitrate, sample rate and orientation hint are set only when the QikUtil version checks
        // pass.
        if (QikUtil.support22()) {
            mMediaRecorder.setVideoEncodingBitRate(recordingParameters.getVideoInfo().getBitrate());
        }

        QLog.d(TAG, "using profile: " + encoderProfiles.toString());
        QLog.d(TAG, "recording parameters: " + recordingParameters);

        mMediaRecorder.setVideoEncoder(encoderProfiles.getVideoCodec());
        mMediaRecorder.setAudioEncoder(encoderProfiles.getAudioCodec());

        mMediaRecorder.setPreviewDisplay(mSurfaceHolder.getSurface());

        if (QikUtil.support22() && null != recordingParameters.getAudioSampleRate()) {
            mMediaRecorder.setAudioSamplingRate(recordingParameters.getAudioSampleRate());
        }
        // The hint is skipped for the 3D camera on devices matched by isHtcDruid; a failure leaves
        // mRotation at 0 for the stream record.
        if (QikUtil.support23() && (!QikUtil.isHtcDruid() || (cameraToUse != CameraType.C3D))) {
            mRotation = 0;
            try {
                mRotation = getCorrectRotationForDevice(recordingParameters);
                QLog.i(TAG, "Rotation hint: " + mRotation);
                mMediaRecorder.setOrientationHint(mRotation);
            } catch (Throwable e) {
                QLog.w(TAG, "MediaRecorder.setOrientationHint is not supported on this device.");
            }
        }

        QLog.d(TAG,"meme Init Media Recorder OK!!!");
        try {
			QLog.d(TAG, "Prepare Media Recorder!!!");
        	mMediaRecorder.prepare();
        }
        catch (IllegalStateException e) {
            QLog.v(TAG, "ERROR: MediaRecorder.prepare() failed with IllegalStateException");
            releaseMediaRecorder();

        } catch (Exception e) {
            QLog.v(TAG, "ERROR: MediaRecorder.prepare() failed with Exception", e);
            releaseMediaRecorder();
            // Each failure advances one profile before recursing, so the recursion ends once
            // hasNextProfile turns false.
            if (encoderProfiles.hasNextProfile()) {
            	encoderProfiles.nextProfile();
            	initRecorder();
            }
        }
    }

    private int getInitFileChannelPosition() {
        return QikUtil.isLGStar() ? 40 : 36;
    }

    private boolean isPublic() {
		return isPublic;
	}

    public boolean isRecordingStarted() {
        return mRecordingStarted;
    }

    /**
     * Video messages start on the front camera when one exists; everything else starts on the back
     * camera.
     */
    private CameraType getDefaultCamera() {
        if (isVideoMessage()) {
            if (QikUtil.isFrontCameraSupported()) {
                return CameraType.FRONT;
            }
        }
        return CameraType.BACK;
    }

    /**
     * Initializes the Activity
     */
    @Override
    public void onCreate(Bundle icicle) {
    	QLog.d(TAG, "onCreate");
        // Counts creations for the me() log label.
        createCount++;
    	mDB = DB.openDatabase();
        QikUtil.isFrontCameraSupported();
        audioManager = new QikAudioManager(this);
    	super.onCreate(icicle);

        noWake = false;
        // Turning the screen off tears the activity down through evacuate instead of leaving the
        // camera open.
        screenOffReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                evacuate();
            }
        };
        registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));

        Bundle inBundle = getIntent().getExtras();
        if (null != inBundle) {
        	// Missing extras keep MODE_STARTED_FROM_HOME_SCREEN; a bundle without a "mode" key
        	// yields 0, the same value.
        	mMode = inBundle.getInt("mode");
        }
        mOrientationListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int orientation) {
                // Rounds the sensor angle to the nearest quarter turn: 44 gives (89%360)/90*90 =
                // 0, 45 gives 90, and 316 gives (361%360)/90*90 = 0; an unknown reading of -1
                // gives 0 as well.
                final int roundedRotationDeg = ((orientation + 45) % 360) / 90 * 90;
                if (mCurrentOrientation != roundedRotationDeg) {
                    QLog.d(TAG, "orientation changed: " + mCurrentOrientation + " -> " + roundedRotationDeg + " (" + orientation + ")");
                    mCurrentOrientation = roundedRotationDeg;
                }
            }
        };

        // A recreated activity keeps the camera saved by onSaveInstanceState; a fresh start uses
        // the default for the mode.
        if (icicle != null && icicle.containsKey("cameraToUse")) {
            cameraToUse = (CameraType)icicle.getSerializable("cameraToUse");
        } else {
            cameraToUse = getDefaultCamera();
        }
        cameraWrapper = new CameraWrapper();
    	// Video messages are always private; otherwise the saved public preference applies.
    	isPublic = !isVideoMessage() && QikPreferences.isPublic();
    	
    	String path = QikUtil.getVideoDir();
        storageMonitor = new StorageMonitor(path, MINIMUM_STORAGE_SPACE, STORAGE_MONITOR_INTERVAL, VideoCamera.this);
        
        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_PROGRESS);
        setContentView(R.layout.video_camera);
        mTelephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    	
        QLog.v(TAG, "onCreate " + this);
        QLog.v(TAG, "Client:" + QikUtil.getClientVersion());
        QLog.v(TAG, "OS:" + android.os.Build.VERSION.RELEASE);
        QLog.v(TAG, "Model: " + android.os.Build.MODEL);
        QLog.v(TAG, "Device: " + android.os.Build.DEVICE);
        QLog.v(TAG, "Tags: " + android.os.Build.TAGS);
        String iso = mTelephonyManager.getNetworkCountryIso();
        if (iso != null) {
        	QLog.v(TAG, "Country ISO: " + iso);
        }
        String mnc = mTelephonyManager.getNetworkOperator();
        if (mnc != null && mnc.length()>=3) {
        	QLog.v(TAG, "MCC:" + mnc.substring(0,3));
        }
        String operatorName = mTelephonyManager.getNetworkOperatorName();
        if (operatorName != null) {
        	QLog.v(TAG, "Operator name:" + operatorName);
        }
        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        QLog.v(TAG, "Screen " + Integer.toString(dm.widthPixels) + "x" + Integer.toString(dm.heightPixels));
        mServiceIntent = new Intent();
        mServiceIntent.setClass(this, NetworkService.class);
    	
        mVideoPreview = (VideoPreview) findViewById(R.id.camera_preview);
        mVideoPreview.setAspectRatio(getVideoAspectRatio());
        SurfaceHolder holder = mVideoPreview.getHolder();
        holder.addCallback(this);
        // Push-buffer surfaces are what camera preview needs on older platform versions.
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        mTimer = (TextView) findViewById(R.id.recording_time_elapsed);
        mTimer.setText(INITIAL_TIME);
        mChat = (TextView) findViewById(R.id.chat);

        mLiveSwitcher = (LiveSwitcher) findViewById(R.id.live_switcher);
        mLiveSwitcher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mLiveSwitcher.isLiveOn()) {
                    turnLiveOff();
                } else {
                    turnLiveOn();
                }
            }
        });
        mLiveConnecting = (LinearLayout) findViewById(R.id.live_connecting);
        mLiveConnectingThreeDots = (ThreeDots) findViewById(R.id.live_connecting_three_dots);
        mSwitchCameraButton = (Button) findViewById(R.id.switch_camera);
        mSwitchCameraButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Any camera other than FRONT, including the 3D one, switches to FRONT; FRONT
                // switches to BACK.
                cameraToUse = (cameraToUse == CameraType.FRONT) ? CameraType.BACK : CameraType.FRONT;
                switchCamera();
            }

        });
        if (!QikUtil.isFrontCameraSupported()) mSwitchCameraButton.setVisibility(View.GONE);

        mSettingsButton = (QikButton) findViewById(R.id.settings_button);
        mSettingsButton.setListener(new QikButton.ButtonListener() {
            
            @Override
            public void onButtonClick(View view) {
                boolean isVisible = (mShareScroller.getVisibility() == View.VISIBLE);
                if (isVisible) {
                    hideActionPanel();
                }
            }
        });

        mStartButton = (ImageButton) findViewById(R.id.start_button);
        mStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QLog.d(TAG, "+++++++++++++++++++++pressed startButton");
                // Recording is refused without mounted external storage or when the service
                // reports a blocked version; the latter only posts VERSION_BLOCKED, which shows
                // one chat notice.
                if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    QLog.d(TAG, "android.os.Environment.getExternalStorageState():"+Environment.getExternalStorageState());
                    showDialog(Dialogs.NO_SDCARD_FATAL.id);
                    return;
                } else if (mService != null && mService.isVersionBlocked()) {
                    handler.sendEmptyMessage(NetworkConstants.VERSION_BLOCKED);
                    return;
                }

                // mFileName equal to /dev/null means initRecorder could not open the real file.
                boolean streamFileExists = !DEV_NULL.equals(mFileName);
                boolean enoughInternalMemory = MemoryUtils.isEnoughInternalMemory();
                if (!streamFileExists || !enoughInternalMemory) {
                    if (!enoughInternalMemory) {
                        QikUtil.showNoInternalMemoryMessage();
                    } else {
                        showHint(getString(R.string.qtn_insert_sd_card));
                    }
                    return;
                }

                if (storageMonitor.isMemoryFull()) {
                    addRawChatMessage(getString(R.string.Qik_Engine_Timer_Event_Phone_RAM_too_low));
                } else {
					if (null != stopButtonPanel) {
	                    startButtonPanel.setVisibility(View.GONE);
	                    stopButtonPanel.setVisibility(View.VISIBLE);
					}					
                    // Stop stays disabled until ALLOW_STREAM_STOP arrives, so a stop cannot follow
                    // a start within the timeout.
                    mStopButton.setEnabled(false);
                    handler.removeMessages(ALLOW_STREAM_STOP);
                    handler.sendEmptyMessageDelayed(ALLOW_STREAM_STOP, ALLOW_STREAM_STOP_TIMEOUT);
                    //TODO investigate this
                    if (mMediaRecorder == null) {
                    	initRecorder();
                    }
                    try {
                        startVideoRecording();
                    } catch(Throwable e) {
                        QLog.e(TAG, "Failed to start MediaRecorder", e);
                        showDialog(Dialogs.FAILED_TO_START_RECORDING.id);
                        // reset
                        mTimer.setVisibility(TextView.INVISIBLE);
                        stopButtonPanel.setVisibility(View.GONE);
                        startButtonPanel.setVisibility(View.VISIBLE);
            			mStartButton.requestFocus();
                        stopVideoRecording();
                        releaseMediaRecorder();
                    }
                }
            }
        });
        startButtonPanel = (FrameLayout) findViewById(R.id.start_button_layout);
        
        mStopButton = (ImageButton) findViewById(R.id.stop_button);
        mStopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QLog.d(TAG, "+++++++++++++++++++++pressed stopButton");
                // Order: stop the recording (which also builds the finalizer), release the
                // recorder, release the camera, then hand mRecordedFile to the next screen or to
                // the caller.
                mTimer.setVisibility(TextView.INVISIBLE);
                stopButtonPanel.setVisibility(View.INVISIBLE);
                QLog.d(TAG, "++++++++++stopping recording");
                stopVideoRecording();
                QLog.d(TAG, "+++++++++++releasing mediarecorder");
                releaseMediaRecorder();
                QLog.d(TAG, "++++++++++++++releasing camera");
                cameraWrapper.release();	
                QLog.d(TAG, "++++++++++ saving file with mode "+mMode);
                if (mMode == MODE_STARTED_FROM_HOME_SCREEN) {                    

                    Intent answerIntent = new Intent();
                    //popup file naming dialog
                    answerIntent.putExtra("streamFilename", mRecordedFile);
                    answerIntent.putExtra("launchedFromViewfinder", true);
                    answerIntent.putExtra("duration", mTimer.getText().toString());

                    answerIntent.setClass(VideoCamera.this, FileInfo.class);
                    VideoCamera.this.startActivity(answerIntent);
                } else {
                	// started from outside
                	Intent data = new Intent().putExtra("filename", mRecordedFile);
                    setResult(RESULT_OK, data);                    
					finish();
                }
                QLog.d(TAG, "++++++ pressbutton done");
            }
        });
        stopButtonPanel = (FrameLayout) findViewById(R.id.stop_button_layout);
        // privacy
        mPrivacy = (ImageButton) findViewById(R.id.privacy);
        mPrivacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles privacy; setPrivacy also rewrites the running stream's privacy and locks
                // the button for 500 ms.
                setPrivacy(!isPublic());
                if (isPublic()) {
                    showHint(getString(R.string.View_Finder_Redraw_Txt_public));
                } else {
                	showHint(getString(R.string.View_Finder_Redraw_Txt_private));
                }
        		updatePrivacyIcon();
            }
        });
        
        // sharing
        mSharingMessage = (SharingMessage) findViewById(R.id.action_panel);
        mSharingMessage.setCallback(new SharingMessage.SharingMessageCallback() {
            
            @Override
            public void onShare(final String message, final SharingInfo network) {
                // The database write runs on a new thread so the UI thread never waits on it; 0 as
                // the stream id means no recording has started.
                if (0 != mCurrentStreamClientId) {
                    
                    new Thread() {
                        
                        @Override
                        public void run() {
                            mDB.setStreamSharing(mCurrentStreamClientId, network.getDatabaseName(), message, null, false);
                        };
                    }.start();
                    
                    showHint(String.format(getString(R.string.qtn_qik_share_progress), getString(network.getResourceId())));
                } else {
                    showHint(getString(R.string.qtn_qik_share_nothing));
                }
            }
            
            @Override
            public void onHide() {
                // do nothing
            }
        });
        
        mSharePanel = (LinearLayout) findViewById(R.id.share_panel);
        
        mShareScroller = findViewById(R.id.share_scroller);
        
        ActionMenuButton add = (ActionMenuButton) findViewById(R.id.qik_toolbar_more_toolbar_button);
        
        add.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Contacts can only be added while idle; during recording the user is told to use
                // settings instead.
                if (!mRecordingStarted) {
                    hideActionPanel();
                    startActivityForResult(contactsManager.getContactPickerIntent(), PICK_CONTACT);
                } else {
                    showHint(getString(R.string.qtn_edit_shortcuts_in_settings));
                }
            }
        });
        mShare = (ImageButton) findViewById(R.id.share);
        mShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isVisible = (mShareScroller.getVisibility() == View.VISIBLE);
                if (isVisible) {
                    hideActionPanel();
                } else {
                    showActionPanel(OVERLAY_VIEW_SHARE);                    
                }
            }
        });

        // Caps broadcasts from the network service recheck whether HD recording is still allowed.
        capsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                applyCameraCapabilities();
            }
        }; 
        registerReceiver(capsReceiver, NetworkService.CAPS_RECEIVED_FILTER);
        StreamUploadsCounter.registerListener(this);

        SocialAuthHelper.requestSocialNetworks(); // to refresh network availability list
        mShare.setLongClickable(true);

        mTwitter = findViewById(R.id.twitter_button);
        mTwitter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideActionPanel();
                // Each social button either opens an editor for the message or, when editing is
                // not wanted, stores the saved text as the share right away on a background
                // thread.
                if (0 != mCurrentStreamClientId) {
                    if (userWantsToEditTwitterText()) {
                        showActionPanel(OVERLAY_VIEW_TWITTER);
                    } else {
                        // simply need to mark the stream as to be posted to Twitter
                        new Thread() {

                            @Override
                            public void run() {
                                mDB.setStreamSharing(mCurrentStreamClientId,
                                                "twitter",
                                                getTwitterOptMessage(),
                                             null,
                                             false);
                            }
                        }.start();
                        showHint(String.format(getString(R.string.qtn_qik_share_progress), getString(R.string.twitter)));
                    }
                } else {
                    showHint(getString(R.string.qtn_qik_share_nothing));
                }
            }
        });
        mYoutube = findViewById(R.id.youtube_button);
        mYoutube.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideActionPanel();
                if (0 != mCurrentStreamClientId) {
                    if (userWantsToEditYoutubeText()) {
                        showActionPanel(OVERLAY_VIEW_YOUTUBE);
                    } else {
                        // simply need to mark the stream as to be posted to Youtube
                        new Thread() {

                            @Override
                            public void run() {
                                mDB.setStreamSharing(mCurrentStreamClientId,
                                        "youtube",
                                        getYoutubeOptMessage(), null, false);
                            }
                        }.start();
                        showHint(String.format(getString(R.string.qtn_qik_share_progress), getString(R.string.youtube)));
                    }
                } else {
                    showHint(getString(R.string.qtn_qik_share_nothing));
                }
            }
        });
        mFacebook = findViewById(R.id.facebook_button);
        mFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideActionPanel();
                if (0 != mCurrentStreamClientId) {
                    if (userWantsToEditFacebookText()) {
                        showActionPanel(OVERLAY_VIEW_FACEBOOK);
                    } else {
                        // simply need to mark the stream as to be posted to Facebook
                        new Thread() {

                            @Override
                            public void run() {
                                mDB.setStreamSharing(mCurrentStreamClientId,
                                        "facebook",
                                        getFacebookOptMessage(), null, false);
                            }
                        }.start();
                        showHint(String.format(getString(R.string.qtn_qik_share_progress), getString(R.string.facebook)));
                    }
                } else {
                    showHint(getString(R.string.qtn_qik_share_nothing));
                }
            }
        });

        mCameraStandby = ((TextView) findViewById(R.id.CamOnStandby));
        mCameraBusy = ((TextView) findViewById(R.id.CamBusy));
        cameraView = findViewById(R.id.video_camera);

        mThumbnail = (ImageView)findViewById(R.id.thumbnail);
        updatePrivacyIcon();

        this.contactsManager = ContactManagerProvider.getContactManager();
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        qikLocationManager = new QikLocationManager(getApplicationContext(), this);
        mNotificationManager.cancel(R.string.qtn_upload_finished_ticker);
        mTelephonyManager.listen(teleListener, PhoneStateListener.LISTEN_CALL_STATE);
        // Video-message mode hides sharing, privacy and the live switch, and turns live mode off
        // if it was on.
        if (isVideoMessage()) {
            mShare.setVisibility(View.INVISIBLE);
            mPrivacy.setVisibility(View.INVISIBLE);
            if (QikPreferences.getLiveOn()) turnLiveOff();
            mLiveSwitcher.setVisibility(View.GONE);
        }
        // initRecorder and getFileName need encoderProfiles, and they only run later from handler
        // messages or button presses after onCreate returns.
        encoderProfiles = new EncoderProfiles(getApplicationContext());
        // The live warning is skipped when the no-connection dialog is already up, so the two are
        // not stacked.
        if (QikPreferences.getLiveOn() && QikPreferences.shouldShowLiveWarning() && !isShowing(Dialogs.NO_CONNECTION.id)) {
            showDialog(Dialogs.LIVE_WARNING.id);
        }
    }

    @Override
    public void setUploadCount(int uploadsCount) {
        // The update is posted to the UI thread because capabilitiesUpdate changes views.
        runOnUiThread(capabilitiesUpdate);
    }

    private void applyCameraCapabilities() {
        QikPreferences.getRecordingProfile(cameraToUse);
        // When HD is selected but no longer allowed, quality is reset to the value the log calls
        // normal and the activity restarts with its own intent, so the camera is reopened with the
        // new profile.
        if (QikPreferences.isHDSupported() && !QikUtil.isHDRecordingAllowed() && prefQuality == Quality.HD) {
            QLog.d(TAG, "HD quality is not allowed. Quality switched to normal.");
            QikPreferences.setRecordingQuality("0");
            Intent intent = getIntent();
            finish();
            startActivity(intent);
        }
    }
    
    private void applyUploadCapabilities() {
        mCanUpload = QikUtil.canUpload();
        // The limit dialog appears once while uploads are blocked; the flag is reset when uploads
        // become possible again, so the next block warns again.
        if (!mCanUpload && !QikPreferences.getLimitWarningWasShown()) {
            showDialog(Dialogs.UPLOAD_LIMIT.id);
            QikPreferences.setLimitWarningWasShown(true);
        } else if (mCanUpload) {
            QikPreferences.setLimitWarningWasShown(false);
        }
        mShare.setEnabled(mCanUpload);
        mSharePanel.setEnabled(mCanUpload);

        if (!mCanUpload) {
            hideActionPanel();
        }
    }

    private void turnLiveOn() {
        // Live mode needs upload permission; without it the limit dialog is shown and the
        // preference stays unchanged.
        if (QikUtil.canUpload()) {
            switchLiveMode(true);
            if (QikPreferences.shouldShowLiveWarning() && !isShowing(Dialogs.NO_CONNECTION.id)) {
                showDialog(Dialogs.LIVE_WARNING.id);
            }
        } else {
            showDialog(Dialogs.UPLOAD_LIMIT.id);
        }
    }

    private void turnLiveOff() {
        switchLiveMode(false);
    }

    private void updateLiveMode() {
        boolean liveOn = QikPreferences.getLiveOn();
        mLiveSwitcher.setLiveOn(liveOn);
        // Privacy follows live mode: live makes the stream public and non-live makes it private.
        setPrivacy(liveOn);
        updatePrivacyIcon();
        if (liveOn) {
            // Without a network, live mode is switched back off and the no-connection dialog is
            // shown.
            if (!QikUtil.isNetworkAvailable()) {
                turnLiveOff();
                showDialog(Dialogs.NO_CONNECTION.id);
            } else {
                if (mService != null && !mService.isConnected() && !mLiveConnectionProgressShown) {
                    handler.removeMessages(DISMISS_AUTOFOCUS_BY_TIMEOUT);
                }
            }
        }
    }

    private void switchLiveMode(boolean liveOn) {
        QikPreferences.setLiveOn(liveOn);
        // The 3D camera is not used live, so turning live on moves to the back camera, which
        // reinitializes video through switchCamera; otherwise video is reinitialized directly.
        if (liveOn && QikUtil.is3DRecordingAllowed() && (cameraToUse == CameraType.C3D)) {
            cameraToUse = CameraType.BACK;
            switchCamera();
        } else {
            handler.sendEmptyMessage(REINITIALIZE_VIDEO);
        }
        updateLiveMode();
    }

    private boolean isVideoMessage() {
        // Mode 3 is the video-message mode set by the launching intent.
        return mMode == 3; // video message mode
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case SETTINGS_CLOSED: {
                // Settings may have changed privacy or quality, so both the icon and the preview
                // aspect ratio are refreshed.
                isPublic = QikPreferences.isPublic();
                updatePrivacyIcon();
                mVideoPreview.setAspectRatio(getVideoAspectRatio());
                break;
            }
            case PICK_CONTACT: {
                if (resultCode == RESULT_OK) {
                    new Thread(new Runnable() {
                        
                        @Override
                        public void run() {
                            contactsManager.syncShortcutsWithFaves();
                            
                        }
                    }).start();
                    // Shortcuts are synced on a background thread and the panel is rebuilt about
                    // one second later.
                    handler.sendEmptyMessageDelayed(POPULATE_SHORTCUTS, 1000L);
                    
                    ContactPicker picker;
                    Uri contactData = data.getData();
                    Cursor c = null; 
                    try {
                        c = getContentResolver().query(contactData, null, null, null, null);
                        picker = ContactPicker.getInstance(new ContactPicker.Action() {
                            
                            @Override
                            public void perform(final String lookupKey) {
                                Shortcut shortcut = mDB.getShortcut(lookupKey);
                                VideoCamera.this.addShortcut(shortcut);
                                showActionPanel(OVERLAY_VIEW_SHARE);                                
                            }
                            
                            @Override
                            public boolean addShortcut(int shortcutType, String lookupKey) {
                                return VideoCamera.this.addShortcut(shortcutType, lookupKey);
                            }
                            
                            @Override
                            public boolean hasShortcut(String lookupKey) {
                                return VideoCamera.this.hasShortcut(lookupKey);
                            }
                        });
                        // The picker gets the contact cursor and callbacks into this activity; the
                        // cursor is closed in finally once execute returns.
                        picker.execute(c, contactsManager, this);
                    } finally {
                        if (c != null) {
                            c.close();
                        }
                    }
                }
                break;
            }
            default:
                break;
        };
    }

    private boolean addShortcut(int shortcutType, String lookupKey) {
        // Returns true only when a row was written: the key had no shortcut or its shortcut was
        // marked deleted. Existing active shortcuts are left as they are.
        boolean result = false;
        Shortcut shortcut = mDB.getShortcut(lookupKey);
        if (shortcut == null || shortcut.shortcutType == Shortcut.SHORTCUT_FAVE_DELETED) {
            mDB.addShortcut(shortcutType, lookupKey);
            result = true;
        }
        return result;
    }

    private boolean hasShortcut(String lookupKey) {
        return mDB.getShortcut(lookupKey) != null;
    }

    public void onError(MediaRecorder mediaRecorder, int what, int extra) {
        // On an unknown recorder error the recording is stopped, the UI reset, storage rechecked
        // and video reinitialized; a full storage also adds a chat notice.
        if (what==MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN) {
            stopVideoRecording();
            releaseMediaRecorder();
            stopButtonPanel.setVisibility(View.GONE);
            startButtonPanel.setVisibility(View.VISIBLE);
			mStartButton.requestFocus();
            updateAndShowStorageHint(true); //TODO: make that message more explicit (FULL_STORAGE?)
            this.handler.sendEmptyMessage(REINITIALIZE_VIDEO);
            if (storageMonitor.isMemoryFull()) {
                addRawChatMessage(getString(R.string.Qik_Engine_Timer_Event_Phone_RAM_too_low));
            }
        }
        QLog.w(TAG, "Error is occured in MediaRecorder> what=" + what + " extra=" + extra);
    }
    
    public void onInfo(MediaRecorder mr, int what, int extra) {
        
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled = true;
        switch (keyCode) {
        	// FIXME: implement HW camera button logic
            case KeyEvent.KEYCODE_CAMERA:
                break;
            default:
                handled = super.onKeyUp(keyCode, event);
                break;
        }
        return handled;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        switch (keyCode) {
            // Menu opens the options menu directly and search is swallowed; other keys use the
            // default handling.
            case KeyEvent.KEYCODE_MENU:
                openOptionsMenu();
                break;
            case KeyEvent.KEYCODE_SEARCH:
                break;
            default:
                handled = super.onKeyDown(keyCode, event);
                break;
        }
        return handled;
    }
	@Override
	public void onLocationChanged(Location loc) {
		QLog.v("QikLocationManager", "Location changed: " + loc.toString() + "; Assgning to streamId="+mCurrentStreamClientId);
		// Location time is stored in seconds (milliseconds / 1000) against the current stream id.
		mDB.setStreamLocation(mCurrentStreamClientId, Double.toString(loc.getLatitude()), Double.toString(loc.getLongitude()), (int)(loc.getTime()/1000), qikLocationManager.getPrecision());
		handler.sendEmptyMessage(LOCATION_FIXED);
	}

	   /**
     * Suspends the Activity
     */
    @Override
    protected void onPause() {
		
    	long start = SystemClock.elapsedRealtime();
        QLog.d(TAG, "onPause " + me() + " E");
        // Teardown order matters: recording is stopped before the recorder is released and the
        // camera after that. wasRecording is read first because stopVideoRecording clears
        // mRecordingStarted.
        super.onPause();
        this.paused = true;
        QLog.d(TAG, "onPause " + me() + ": paused at "+(SystemClock.elapsedRealtime()-start));
        if (QikUtil.isHtcDruid()) {
            HTCDruid.unsubscribeFromCamSwitchChange(this);
        }
        QLog.d(TAG, "onPause " + me() + ": unsubscribed at "+(SystemClock.elapsedRealtime()-start));
        
        if (mService!=null) {
        	mService.removeEventListener(this);
        }
        QLog.d(TAG, "onPause " + me() + ": removed ev/listener at "+(SystemClock.elapsedRealtime()-start));
        
        audioManager.abandonAudioFocus(this);
        QLog.d(TAG, "onPause " + me() + ": abandoned audio focus at "+(SystemClock.elapsedRealtime()-start));
        
        QLog.d(TAG, "onPause");
        QLog.d(TAG, "onPause " + me() + ": flushed log at "+(SystemClock.elapsedRealtime()-start));
        
        boolean wasRecording = mRecordingStarted;
        stopVideoRecording();
        QLog.d(TAG, "onPause " + me() + ": video recording stopped at "+(SystemClock.elapsedRealtime()-start));
        
        releaseMediaRecorder();
        QLog.d(TAG, "onPause " + me() + ": media recorder released at "+(SystemClock.elapsedRealtime()-start));
        
        cameraWrapper.release();
        QLog.d(TAG, "onPause " + me() + ": camera released at "+(SystemClock.elapsedRealtime()-start));
        
        ContactsSyncAdapterService.actionResumeSync(QikApp.context());
        
        // hide the QIK text and the buttons
        cameraView.setVisibility(View.INVISIBLE);
        if (null != stopButtonPanel) {
			stopButtonPanel.setVisibility(View.GONE);
        }
        if(null!=startButtonPanel){
			startButtonPanel.setVisibility(View.GONE);
        }
        mPausing = true;

        // A pause during recording starts the upload loop so the remaining file data is drained
        // and the finalizer created by stopVideoRecording gets started.
        if (wasRecording) {

            // TODO: stream finalizer should be started from onStop as paused
            // signifies surface destruction which is a possible transition
            // during picking share destination and we do not want to upload at
            // that point
            dataReady(10L);
        }
        QLog.d(TAG, "onPause " + me() + ": adjusted views at "+(SystemClock.elapsedRealtime()-start));
        allowScreenDim(true);
        QLog.d(TAG, "onPause " + me() + ": screen dim allowed at "+(SystemClock.elapsedRealtime()-start));

        if (mHint != null) {
            mHint.cancel();
            mHint = null;
        }
        if( mServiceBinded && mServiceIntent != null){
            // unbindService throws IllegalArgumentException when the binding is already gone; that
            // is logged and ignored.
            try {
                unbindService(this);
                mServiceBinded = false;
            } catch (IllegalArgumentException e) {
                QLog.w(TAG, "onPause() has thrown an exception", e);
            }
        } 
        // A pause caused by the screen going off ends the activity instead of waiting for a
        // resume.
        if(!((PowerManager)getSystemService(Context.POWER_SERVICE)).isScreenOn()) {
            evacuate();
        }
        QLog.d(TAG, "onPause " + me() + " X at "+(SystemClock.elapsedRealtime()-start));
    }

    /**
     * Replaces the layout with an empty view and finishes at the front of the message queue, ahead
     * of work already posted; noWake makes it run once and makes a later onResume finish
     * immediately.
     */
    private void evacuate() {
        if (noWake) return;
        noWake = true;
        setContentView(new View(this) {
            // empty view
        });
        new Handler().postAtFrontOfQueue(new Runnable() {
            @Override
            public void run() {
                QLog.d(TAG, "**** FINISH " + me());
                finish();
                QLog.d(TAG, "FINISHED " + me());
            }
        });
    }

    /**
     * Resumes the Activity
     * 
     * @see android.app.Activity#onResume()
     */
    @Override
    public void onResume() {
        long start = SystemClock.elapsedRealtime();
    	QLog.d(TAG, "onResume " + me() + " E");
        super.onResume();
        // An evacuated instance never resumes; it finishes instead.
        if (noWake) {
            finish();
            return;
        }
        QLog.d(TAG, "onResume");        
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        // When the startup check fails, the rest of resume is skipped, so paused stays true and no
        // video is reinitialized.
        if (!StartupCheckStatus.checkStartupStatus(this)) {
            return;
        }
        QLog.d(TAG, "onResume " + me() + ": audiofocus requested at "+(SystemClock.elapsedRealtime()-start));
        
        ContactsSyncAdapterService.actionPauseSync(QikApp.context());
        QLog.d(TAG, "onResume " + me() + ": actionPauseSynced at "+(SystemClock.elapsedRealtime()-start));
        
        this.cameraView.setVisibility(View.VISIBLE);
        QLog.v(TAG, "onResume start");

        if (mNotificationManager != null) {
        	mNotificationManager.cancel(R.string.qtn_upload_finished_ticker);
        }
        QLog.d(TAG, "onResume " + me() + ": notifications cancelled at "+(SystemClock.elapsedRealtime()-start));
        
        mPausing = false;
        QLog.d(TAG, "REINITIALIZE_VIDEO delayed by 100 ms");
        // Posted while paused is still true, but it is handled on this thread after onResume
        // returns and sets paused to false at its end, so it normally reaches initializeVideo.
        handler.sendEmptyMessageDelayed(REINITIALIZE_VIDEO, 100);
        // No device id means the stored credentials are unusable; the user is signed off and the
        // activity finishes without binding the service.
        if (QikUtil.getDeviceId() == null) { // FIXME: it looks ugly, we signoff one more time here!

                // we have a ghost credentials.
            if(mService != null){
            	mService.signOff();
            }
            SignOffTask signOffTask = new SignOffTask(this);
            signOffTask.checkedExecute();
            finish();
        } else {
        // there are credentials, so this is not a first run
        // let's connect to the server.
            if (null != mServiceIntent) {
        		QLog.d(TAG, "Binding to network service");
        		bindService(this.mServiceIntent, this, BIND_AUTO_CREATE);
    			// Marked bound right away so onPause unbinds even if onServiceConnected has not
    			// arrived yet.
    			mServiceBinded = true;
                QLog.d(TAG, "Network service was started");
            }
            QLog.d(TAG, "onResume " + me() + ": bound to service at "+(SystemClock.elapsedRealtime()-start));    
            if (null!=mService) {
            	mService.addEventListener(this);
            }
            handler.sendEmptyMessage(ENABLE_RECORDING);
            if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            	QLog.d(TAG, "android.os.Environment.getExternalStorageState():"+Environment.getExternalStorageState());
                showDialog(Dialogs.NO_SDCARD_FATAL.id);
            }
            encoderProfiles.update();
            QLog.d(TAG, "onResume " + me() + ": profiles updated at "+(SystemClock.elapsedRealtime()-start));    
            mOrientationListener.enable(); //FIXME disable it when panel is active/storage spece is low
            QLog.d(TAG, "onResume " + me() + ": orientation listener enabled at "+(SystemClock.elapsedRealtime()-start));    
            
            if (QikUtil.isHtcDruid()) {
                // The listener switches to the premium or 3D flow when the hardware 3D switch
                // turns on with the back camera, and back to the back camera when it turns off
                // with the 3D camera; both are ignored during recording or in video-message mode.
                HTCDruid.subscribeToCamSwitchChange(this, new HTCDruid.HTCDruid3DSwitchListener() {
                    @Override
                    public void onHTCDruid3DSwitchChanged(boolean switchedOn) {
                        if (!isRecordingStarted() && !isVideoMessage()) {
                            if (switchedOn && cameraToUse == CameraType.BACK) {
                                showPremiumScreen(false);
                            } else if (!switchedOn && cameraToUse == CameraType.C3D) {
                                cameraToUse = CameraType.BACK;
                                switchCamera();
                            }
                        }
                    }
                });
                boolean on3DByDruid = HTCDruid.is3DOn(getContentResolver());
                // At resume the camera follows the hardware 3D switch, but 3D is chosen only when
                // allowed and live mode is off.
                if (cameraToUse == CameraType.BACK && on3DByDruid && QikUtil.is3DRecordingAllowed() && !mLiveSwitcher.isLiveOn()) {
                    cameraToUse = CameraType.C3D;
                } else if (cameraToUse == CameraType.C3D && !on3DByDruid) {
                    cameraToUse = CameraType.BACK;
                }
            }
            QLog.d(TAG, "onResume " + me() + ": Druid applied at "+(SystemClock.elapsedRealtime()-start));    
            applyCameraCapabilities();
            QLog.d(TAG, "onResume " + me() + ": cam/cap applied at "+(SystemClock.elapsedRealtime()-start));    
            applyUploadCapabilities();
            QLog.d(TAG, "onResume " + me() + ": upl/cap applied at "+(SystemClock.elapsedRealtime()-start));    
            // Live mode cannot stay on without upload permission, so the preference is cleared
            // before updateLiveMode reads it.
            if (!QikUtil.canUpload() && QikPreferences.getLiveOn()) {
                QikPreferences.setLiveOn(false);
            }
            QLog.d(TAG, "onResume " + me() + ": live mode set at "+(SystemClock.elapsedRealtime()-start));
            updateLiveMode();
            QLog.d(TAG, "onResume " + me() + ": live mode updated at "+(SystemClock.elapsedRealtime()-start));   
            paused = false;
            QLog.d(TAG, "onResume " + me() + " X at"+(SystemClock.elapsedRealtime()-start));
    		QLog.v(TAG, "onResume end");							
        }
    }

    @Override
    public Dialog onCreateDialog(int id) {
        Dialog dialog = super.onCreateDialog(id);
        if (Dialogs.CONTACT_DATA_LIST.id == id || Dialogs.EMAILS_LIST.id == id) {
            
            // Cancelling a phone or email list opened from the SMS-or-email chooser returns to the
            // chooser.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (VideoCamera.this.hasParentDialog) {
                        showSmsOrEmailDialog();
                    }
                }
            });
        }
                
        // Item click listeners are attached when the dialog is created, because the dialog ids are
        // fixed and reused.
        if (id == Dialogs.CONTACT_DATA_LIST.id) {
            Dialogs.setItemClickListener(dialog, phoneClickListener);            
        } else if (id == Dialogs.EMAILS_LIST.id) {
            Dialogs.setItemClickListener(dialog, emailClickListener);
        } else if (id == Dialogs.SMS_OR_EMAIL.id) {
            Dialogs.setItemClickListener(dialog, smsOrEmailClickListener);
        }
        
        return dialog;
    }
    
    private void showSmsOrEmailDialog() {
        // Shows the two-way chooser built from the static address arrays of the last tapped
        // shortcut.
        String[] items = packSmsOrEmailItems();
        showDialog(Dialogs.SMS_OR_EMAIL, Dialogs.packList(items));        
    }

    @Override
    public void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        // Each time the live warning is shown, its checkbox is pre-checked and the warning is
        // disabled for later, so it appears once.
        if (id == Dialogs.LIVE_WARNING.id) {
            ((CheckBox)dialog.findViewById(R.id.dont_show)).setChecked(true);
            QikPreferences.disableShowLiveWarning();
        }
        super.onPrepareDialog(id, dialog, args);
    }
    
    /**
     * Labels show the single address or the count: one phone x gives "SMS (x)", three emails give
     * "Email (3)", and an empty list leaves the plain label.
     */
    private String[] packSmsOrEmailItems() {
        String items[] = new String[]{"SMS", "Email"};
        if (realPhones.length == 1) {
            items[0] += " (" + realPhones[0] + ")";
        } else if (realPhones.length > 1) {
            items[0] += " (" + realPhones.length + ")";
        }
        
        if (realEmails.length == 1) {
            items[1] += " (" + realEmails[0] + ")";
        } else if (realEmails.length > 1) {
            items[1] += " (" + realEmails.length + ")";
        }
        
        return items;
    }
    
	/**
     * Starts visual display of this Activity
     * 
     * @see android.app.Activity#onStart()
     */
    @Override
    protected void onStart() {
        super.onStart();
        QLog.d(TAG, "onStart");
    }

    /**
     * Stops visual display of this Activity
     * 
     * @see android.app.Activity#onStop()
     */
    @Override
    protected void onStop() {
        QLog.d(TAG, "onStop");
        // Stopping the handler and the orientation listener here means no queued camera work runs
        // while the activity is not visible.
        handler.stop();
        mOrientationListener.disable();
        super.onStop();
    }

    @Override
    protected void finalize() throws Throwable {
        QLog.d(TAG, "finalize " + this);
        super.finalize();
    }

    @Override
    public void onDestroy() {
        QLog.d(TAG, "onDestroy");
        // Releases timers, receivers, listeners and the service link in turn; the handler is
        // destroyed last before the framework call.
        if (null != mDelayedInitializationTimer) {
            mDelayedInitializationTimer.cancel();
            mDelayedInitializationTimer = null;
        }

        if (capsReceiver != null) {
            unregisterReceiver(capsReceiver);
            capsReceiver = null;
        }

        if (screenOffReceiver != null) {
            unregisterReceiver(screenOffReceiver);
            screenOffReceiver = null;
        }
        StreamUploadsCounter.unregisterListener(this);
        ((TelephonyManager) this.getSystemService(TELEPHONY_SERVICE)).listen(teleListener,PhoneStateListener.LISTEN_NONE);
        if(null != mParserScheduler){
    		mParserScheduler.cancel();
        }
        mServiceIntent = null;
        if( null != mService){
        	mService.removeEventListener(this);
        	mService.setVideoCameraCallback(null);
        };
        mService = null;
        if (null!=mVideoPreview) {
        	mVideoPreview.getHolder().removeCallback(this);	
        	mVideoPreview = null;
        }
        handler.destroy();
        QLog.i(TAG, "onDestroy() called "+this);
        super.onDestroy();
    }

    public void onServiceConnected(ComponentName arg0, IBinder binder) {
        // A connection that arrives after the handler was stopped is ignored, leaving mService
        // null.
        if (!handler.isActive()) {
            return;
        }
        mService = (NetworkServiceBinder)binder;
        mService.setVideoCameraCallback(this);
        // Posts the current connection state so the handler updates the live indicator right away.
        if (mService.isConnected()) {
            handler.sendEmptyMessage(NetworkConstants.CONNECTION_ONLINE);
        } else {
            handler.sendEmptyMessage(NetworkConstants.CONNECTION_OFFLINE);
        }
        this.mService.addEventListener(this);
        boolean firstConnected = QikPreferences.getFirstConnected();
        final boolean isShortcutsUpdated = QikPreferences.getUpdateShortcuts();
        // Shortcuts are synced from starred contacts on first connection, when an update is
        // flagged, or when the share panel has at most four children; the panel is rebuilt one
        // second later only in the last two cases.
        if (firstConnected || isShortcutsUpdated ||  mSharePanel.getChildCount() <= 4) {
            new Thread() {
                public void run() {
                    QLog.d(TAG, "Filling shortcuts with starred contacts");
                    contactsManager.syncShortcutsWithFaves();
                    if (mSharePanel.getChildCount() <= 4 || isShortcutsUpdated) {
                        handler.sendEmptyMessageDelayed(POPULATE_SHORTCUTS, 1000L);
                    }
                };
            }.start();
            QikPreferences.setFirstConnected(false);
        }
        updateLiveMode();
    }

    /**
     * Drops the service and its listener and callback so nothing calls into the dead binder.
     */
    public void onServiceDisconnected(ComponentName arg0) {
    	if(null != mService){
    		mService.removeEventListener(this);
    		mService.setVideoCameraCallback(null);
    	}
        mService = null;
    }

    private void releaseMediaRecorder() {
        QLog.d(TAG, "Releasing media recorder.");
        if (mMediaRecorder != null) {
            // reset before release returns the recorder to its idle state first; afterwards
            // deleteEmptyVideo removes the file if nothing was written.
            mMediaRecorder.reset();
            mMediaRecorder.release();
            mMediaRecorder = null;
        }
        deleteEmptyVideo();
    }
    
    public void setRestoringNotificationEnabled(boolean enabled) {
        // Cancels any queued SHOW_RESTORING_HINT and posts HIDE_RESTORING_HINT 1500 ms later,
        // which the handler accepts without action.
        handler.removeMessages(SHOW_RESTORING_HINT);
        handler.sendEmptyMessageDelayed(HIDE_RESTORING_HINT, 1500L);
    }
    
    public int getVideoCodec() {
        // These report the current encoder profile, which initRecorder may have moved to a
        // fallback after a failed prepare.
        return encoderProfiles.getVideoCodec();
    }
    
    public int getAudioCodec() {
        return encoderProfiles.getAudioCodec();
    }

    public int getContainerType() {
        return encoderProfiles.getContainerType();
    }
    
    private void showActionPanel(int panel) {
        Log.v(TAG, "showActionPanel: " + panel);
        // The share overlay shows each social button only when autosharing is available for it,
        // fading the scroller in only if it was hidden; the other values show the message editor
        // for one network and hide the scroller.
        if (panel == OVERLAY_VIEW_SHARE) {
            mTwitter.setVisibility(isAutosharingAvailable("twitter") ? View.VISIBLE : View.GONE);
            mFacebook.setVisibility(isAutosharingAvailable("facebook") ? View.VISIBLE : View.GONE);
            boolean isYouTubeAvailable = isAutosharingAvailable("youtube");
            QLog.v(TAG, "isYouTubeAvailable=" + isYouTubeAvailable);
            mYoutube.setVisibility(isYouTubeAvailable ? View.VISIBLE : View.GONE);
            if (mShareScroller.getVisibility() != View.VISIBLE) {
                mShareScroller.setVisibility(View.VISIBLE);
                mShareScroller.startAnimation(AnimationUtils.loadAnimation(QikApp.context(), R.anim.fadein));
            }
        } else if (panel == OVERLAY_VIEW_TWITTER) {
            mSharingMessage.showFor(SharingInfoFactory.Network.TWITTER);            
        } else if (panel == OVERLAY_VIEW_FACEBOOK) {
            mSharingMessage.showFor(SharingInfoFactory.Network.FACEBOOK);
        } else if (panel == OVERLAY_VIEW_YOUTUBE) {
            mSharingMessage.showFor(SharingInfoFactory.Network.YOUTUBE);
        }
        
        // TODO this will update mShareScroller.getVisibility() ?
        if (panel == OVERLAY_VIEW_SHARE) {
            mShareScroller.setVisibility(View.VISIBLE);
        } else {
            mShareScroller.setVisibility(View.GONE);
        }
    }
    
    private void repopulateShortcuts() {
        QLog.v(TAG, "repopulateShortcuts start");
        // Walks backwards so removing a shortcut does not shift children not yet visited; indexes
        // past the end return null from getChildAt and fail the instanceof test.
        for (int i = mSharePanel.getChildCount() + 1; i >= 0; i--) {
            if (mSharePanel.getChildAt(i) instanceof ShortcutMenuButton) {
                mSharePanel.removeViewAt(i);
            }
        }
        
        Shortcut[] shortcuts = mDB.getShortcuts();
        if (shortcuts != null) {
            for (Shortcut shortcut : shortcuts) {
                if (shortcut.shortcutType != Shortcut.SHORTCUT_FAVE_DELETED) {
                    addShortcut(shortcut);   
                }
            }
        }
        // Clears the update flag so the next service connection does not rebuild the panel again.
        QikPreferences.setUpdateShortcuts(false);
        QLog.v(TAG, "repopulateShortcuts end");
    }
    
    private void shareStream(String network, String address, String name) {
        
        // Both checks fail the assertion for an unknown network, so only SMS and email get past
        // them.
        if (network == null) {
            Assert.assertTrue("shareStream: network argument is null", false);
        }

        if (!network.equals(NETWORK_TYPE_SMS) && !network.equals(NETWORK_TYPE_EMAIL)) {
            Assert.assertTrue("shareStream: unexpected network argument", false);
        }
        
        // The stream id is read once so the check and the database write use the same value even
        // if recording restarts.
        int clientIdCopy = mCurrentStreamClientId;
        if (0 == clientIdCopy) {
            showHint(getString(R.string.qtn_qik_share_nothing));
        } else {
            mDB.setStreamSharing(clientIdCopy, network, null, address, false);
            if (name != null) {
                String netName = "";
                if (network.equals(NETWORK_TYPE_SMS)) {
                    netName = " (SMS)";
                } else if (network.equals(NETWORK_TYPE_EMAIL)) {
                    netName = " (Email)";
                }

                showHint(String.format(getString(R.string.qtn_sharing_with_s), name + netName));
            }
        }
    }
    
    private void addShortcut(Shortcut shortcut) {
        String[] names = null;
        // A full name is shortened to initial plus last word: "First Middle Last" becomes "F.
        // Last"; a one-word name is kept whole.
        String name = this.contactsManager.getName(shortcut.lookupKey);
        if (name != null) {
            names = name.trim().split(" ");
        }
        
        if (names != null && names.length > 1) {
            name = names[0].substring(0, 1) + ". " + names[names.length - 1];
        } 
        
        
        // A shortcut whose contact has no name is deleted from the database instead of being
        // shown.
        if (name == null) {
            mDB.deleteShortcut(shortcut.shortcutId);
        } else {
            ShortcutMenuButton shortcutButton = new ShortcutMenuButton(this.contactsManager, this);
            shortcutButton.setShortcutData(shortcut, null);
            shortcutButton.setOnClickListener(this);
            shortcutButton.setName(name);
            
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(5, 0, 5, 0);
            // Each button is inserted before the panel's last child, so that child stays at the
            // end.
            mSharePanel.addView(shortcutButton, mSharePanel.getChildCount() - 1, params);
        }        
    }
        
	private boolean isAutosharingAvailable(String network) {
    	boolean result = false;
    	// Availability code 0 means shown, 1 means shown only for private streams, and any other
    	// code hides the network.
    	switch (QikPreferences.getNetworkAvailability(network)) {
			case 0:
				result = true;
				break;
			case 1:
				result = !isPublic();
				break;
			default:
				result = false;
		}
		return result;
	}

    private void showStorageHint() {
        // Every storage status ends in the default branch, so this cancels and clears any current
        // hint.
        switch (mStorageStatus) {
            
            default: 
                if (null != mHint) {
                    mHint.cancel();
                    mHint = null;
                }
                return;
        }        
    }

    /** for the new Android code to close the background music */
    private void pauseAudioPlayback() {
        // Asks the music player service to pause through its command broadcast so background music
        // does not play during recording.
        Intent i = new Intent("com.android.music.musicservicecommand");
        i.putExtra("command", "pause");
        sendBroadcast(i);
    }

    private void startVideoRecording() {
    	QLog.v(TAG, "startVideoRecording");
    	long start = SystemClock.elapsedRealtime();
    	
		// Held under parseLock so the start cannot interleave with the upload loop or a stop.
		synchronized (parseLock) {
			storageMonitor.start();
			dismissAutoFocus();
			NetworkService.sendGoOnlineIntent();
			if (isLiveOn()) {
                showLiveConnecting();
            }
			// Without a recorder nothing starts and mRecordingStarted stays false, so the handler
			// never gets RECORDING_STARTED.
			if (mMediaRecorder!=null) {
				pauseAudioPlayback();
				mMediaRecorder.setOnErrorListener(this);
				mMediaRecorder.setOnInfoListener(this);
				QLog.d(TAG,"Starting Media Recorder!!!"); 
				QikUtil.outsourceIfICS(startMediaRecorder);
                if (QikUtil.isFrontCameraSupported()) {
                    mSwitchCameraButton.setVisibility(View.GONE);
                }
                mLiveSwitcher.setVisibility(View.GONE);
				// Live recording opens the share overlay straight away; non-live recording closes
				// it.
				if (mLiveSwitcher.isLiveOn()) {
                    showActionPanel(OVERLAY_VIEW_SHARE);
                } else {
                    hideActionPanel();
                }
	            // The flag and start time are set before the messages are posted, so
	            // RECORDING_STARTED and the first UPDATE_STATUS see a running recording.
	            mRecordingStarted = true;
	            mRecordingStartTime = SystemClock.uptimeMillis();
	    		QLog.d(TAG,"startVideoRecording - sending RECORDING_STARTED at " + mRecordingStartTime);
	            handler.sendEmptyMessage(RECORDING_STARTED);
	            handler.sendEmptyMessage(UPDATE_STATUS);
			}
        }
        long end = SystemClock.elapsedRealtime();
        QLog.d(TAG, "startVideoRecording end " + me() + " in " + (end-start));
    }

	private void stopVideoRecording() {
		QLog.d(TAG, "stopVideoRecording s");
    	long start = SystemClock.elapsedRealtime();
		
    	// Under parseLock, so the file fields copied into the finalizer do not change while the
    	// upload loop reads them.
    	synchronized (parseLock) {
			storageMonitor.stop();
			if (!mRecordingStarted) {
				QLog.d(TAG, "called when recording was not started");
			}
			// The recorder is stopped only if recording really began; a stop failure is logged and
			// the rest of the cleanup still runs.
			if (mMediaRecorder != null && mRecordingStarted) {
			    QLog.d(TAG, "actually stop recording");
			    try {
			        mMediaRecorder.setOnErrorListener(null);
			        mMediaRecorder.setOnInfoListener(null);
			        QikUtil.outsourceIfICS(stopMediaRecorder);
			        mMediaRecorder.reset();
			        QLog.d(TAG, "stopVideoRecording recstop");
			    } catch (RuntimeException e) {
			        QLog.e(TAG, "Stop recording exception: " + Log.getStackTraceString(e));
			    }
			}
			if (mRecordingStarted) {
	    		mRecordedFile = mFileName;
		        QLog.d(TAG, "creating stream finalizer");
	    		// The finalizer takes the current file, channel, read position, stream id and
	    		// settings; it is started later by dataReady once all full chunks have been sent.
	    		mStreamFinalizer = new StreamFinalizer(mRecordedFile, mPacketScheduler, mFile, mFileChannel, mFileChannelPosition, mCurrentStreamClientId, mCurrentProtocol, getApplicationContext(), storageMonitor, prefQuality, mRotation, cameraWrapper.getCameraParameters());
		    	// Without upload permission, dataReady never runs, so the finalizer is told right
		    	// away that it is done.
		    	if (!QikUtil.canUpload()) {
		    	    mStreamFinalizer.onFinalizerDone(mCurrentStreamClientId);
                }
		        QLog.d(TAG, "sending RECORDING_STOPPED_MESSAGE");
		        handler.sendEmptyMessage(RECORDING_STOPPED);
			    QLog.d(TAG, "sending ENABLE_RECORDING message");
		        handler.sendEmptyMessage(ENABLE_RECORDING);
                if (!isVideoMessage()) {
                    mLiveSwitcher.setVisibility(View.VISIBLE);
                }
                if (QikUtil.isFrontCameraSupported()) {
                    mSwitchCameraButton.setVisibility(View.VISIBLE);
                }
	    		hideActionPanel();
		    }
            // The camera switch button is re-enabled one second later, whether or not recording
            // was running.
            handler.sendEmptyMessageDelayed(ENABLE_SWITCH_CAMERA_BUTTON, 1000);
            handler.removeMessages(DISMISS_AUTOFOCUS_BY_TIMEOUT); // if exception was thrown during autofocus
		    // Cleared at the end, after the finalizer was built from the running state.
		    mRecordingStarted = false;
			QLog.d(TAG, "stopVideoRecording stop");
    	}
        long end = SystemClock.elapsedRealtime();
    	
		QLog.d(TAG, "stopVideoRecording end " + me() + " in " + (end-start));
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        QLog.v(TAG, "SurfaceChanged");
        long start = SystemClock.elapsedRealtime();
        // Only the first change after the surface appears is handled; later changes while the
        // surface is initialized are ignored.
        if(!mSurfaceInited) {
			stopVideoRecording();
        	handler.removeMessages(SURFACE_CHANGED);
        	// Any earlier SURFACE_CHANGED still queued is removed so the camera is attached once.
        	handler.sendEmptyMessage(SURFACE_CHANGED);
    		QLog.d(TAG, "SurfaceChanged completed in " + (SystemClock.elapsedRealtime()-start));
    		
        }
	}


	public void surfaceCreated(SurfaceHolder surfaceHolder) {
	    QLog.d(TAG, "Surface Created");
		mSurfaceHolder = surfaceHolder;
		mSurfaceActive = true;
		// For devices matched by isLGOptimusLTE the surface counts as initialized at once;
		// elsewhere SURFACE_CHANGED sets it.
		mSurfaceInited = QikUtil.isLGOptimusLTE();
		// A menu asked for before the surface existed is opened now.
		if (optionsMenuRequested) {
			openOptionsMenu();
			optionsMenuRequested = false;
		} 
	}


	public void surfaceDestroyed(SurfaceHolder arg0) {
	    QLog.d(TAG, "Surface Destroyed");	    
	    long start = SystemClock.elapsedRealtime();

        // The preview is stopped before the surface goes away, and the flags are reset so the next
        // surface goes through SURFACE_CHANGED again.
        if(null!=cameraWrapper.getCamera()) {
            cameraWrapper.getCamera().stopPreview();
        }
		mSurfaceHolder = null;
    	mSurfaceActive  = false;
		mSurfaceInited = false;
		QLog.d(TAG, "SurfaceDestroyed completed in " + (SystemClock.elapsedRealtime()-start));
	}

	private void setPrivacy(boolean isPublic) {
		// The new privacy is saved as the default and, during recording, written to the stream as
		// "all" for public or "self" for private; the toggle stays disabled for 500 ms.
		this.isPublic = isPublic;
		QikPreferences.setPublic(isPublic);
    	// A visible share overlay is rebuilt, since which social buttons show depends on privacy.
    	if (isShareViewVisible()) {
            showActionPanel(OVERLAY_VIEW_SHARE);
    	}
    	if (mRecordingStarted) {
    		String newPrivacy = isPublic() ? "all":"self";
    		QLog.v(TAG, "Set privacy for stream " + mCurrentStreamClientId + " to " + newPrivacy);
    		mDB.setStreamProperty(mCurrentStreamClientId, "privacy", newPrivacy, false);
    	}
        mPrivacy.setEnabled(false);
        handler.sendEmptyMessageDelayed(ENABLE_PRIVACY_TOGGLE, 500);
	}

	private boolean isShareViewVisible() {
		return mShareScroller.getVisibility() == View.VISIBLE;
	}
	
	private void updateAndShowStorageHint(boolean checkStorage) {
	    mStorageStatus = getStorageStatus(checkStorage);
	    showStorageHint();
	}
	
    /**
     * Runs on UI thread
     */
    private void updateChat() {
        // Rebuilds the whole chat text: lines without an author are plain, others show the author
        // in green followed by ": " and the text.
        mChat.setText(null);
        for (final ChatMessage cm : mChatList) {
        	if (cm.author == null) {
                mChat.append(cm.text);
                mChat.append("\n");
                continue;
            }
            SpannableString format = new SpannableString(cm.author);
            format.setSpan(new ForegroundColorSpan(Color.GREEN), 0, format.length(), 0);
            mChat.append(format);
        	mChat.append(": ");
            
            SpannedString text = new SpannedString(cm.text);
            mChat.append(text);
            
            mChat.append("\n");
        }
    }
    /**
     * Runs in UI thread
     */
    private void updatePrivacyIcon() {
    	if (isPublic()) {
    		mPrivacy.setImageResource(R.drawable.record_icon_public);
    	} else {
    		mPrivacy.setImageResource(R.drawable.record_icon_private);
    	}
    }
    
    /**
     * Called by:
     * <ul>
     * <li>LiveInitThread</li>
     * <li>onPause()</li>
     * </ul>
     * @param delay 
     */
	private void dataReady(long delay) {
	    // Schedules one pass of the upload loop after delay milliseconds; each pass reschedules
	    // itself, 10 ms after sending a chunk while recording, otherwise 100 ms. Nothing happens
	    // when uploads are not allowed.
	    if (mCanUpload) {
	        if (null == mParserScheduler) {
	            mParserScheduler = new Timer();
	        }
	        
	        mParserScheduler.schedule(new TimerTask(){
	            public void run() {

	                synchronized (parseLock) {
	                    FileChannel fc = mFileChannel;
	                    int offset = mFileChannelPosition;
	                    
	                    // A null channel means the file could not be opened, so the loop ends.
	                    if (null == fc) {
	                        return;
	                    }
	                    final int READ_SIZE = 32768; // 32kb
	                    int readCount = -1;

	                    if (mRecordingStarted) {
	                        try {	                            
	                            
	                            // A chunk is read only while recording and only when more than
	                            // 32832 bytes (32768 + 64) lie beyond the read position: a
	                            // 100000-byte file read from 36 has 99964 waiting, so a full chunk
	                            // is sent.
	                            if (mCurrentProtocol == Stream.PROTOCOL_SERVER_PARSED) {
	                                long fileSize = fc.size();
	                                long delta = fileSize - offset;

	                                // only upload if more than 32kb
	                                if ( delta > 32832L ) readCount = READ_SIZE;
	                            }
	                        } catch (IOException e1) {
	                            QLog.e(TAG, "Read exception " + e1);
	                        }
	                    }
	                    
	                    // Once recording has stopped, readCount stays -1, so the loop moves to the
	                    // finalizer branch.
	                    if (readCount > 0) {
	                        // read the data
	                        if (mFileChannelPosition == getInitFileChannelPosition()) {
	                            // looks for mdat box and adjust offset and readCount accordingly (it would be changed after upload)
	                            mFileChannelPosition = new BoxFinder().findBoxOffset(mFileChannel, new byte[] { 0x6D, 0x64, 0x61, 0x74 });

	                            // A box with a 64-bit size has extra header bytes, so the read
	                            // position moves past them.
	                            boolean is64bit = new BoxFinder().is64Bit(mFileChannel, mFileChannelPosition);
	                            if (is64bit)
	                                mFileChannelPosition += Constants.ADDITIONAL_OFFSET_64BIT_MP4;
	                        }

                            // The packetizer returns how many bytes it took, and the read position
                            // moves by that amount, not by readCount.
                            if (readCount == READ_SIZE) {
                                int scheduleBuffer = mPacketScheduler.scheduleBuffer(mFileChannelPosition, readCount, mCurrentStreamClientId, mAVPacketRefId, true, true,
                                        false);
                                mAVPacketRefId = mPacketScheduler.getNextRefId();

	                            mFileChannelPosition += scheduleBuffer;

	                            if (mRecordingStarted) {
	                                dataReady(10L);
	                            } else {
	                                dataReady(100L);
	                            }
	                        }
                        } else {
                            // While recording with too little new data the loop polls again in 100
                            // ms; after recording it starts the finalizer once with the last
                            // reference id.
                            if (mRecordingStarted) {
                                dataReady(100L);
                            } else {
                                if (mStreamFinalizer != null && !mStreamFinalizer.isRunning()) {
                                    mStreamFinalizer.setAVPacketRefId(mAVPacketRefId);
                                    // start finalizer
                                    mStreamFinalizer.start();
                                    debugData = null;
                                }
                            }
	                    }
	                }
	            }
	        }, delay);
	    }
	}

	/**
	 * The social share messages and edit choices come straight from saved preferences.
	 */
	private String getTwitterOptMessage() {
		return QikPreferences.getTwitterText();
	}

	private boolean userWantsToEditTwitterText() {
		return QikPreferences.getNeedToEditTwitterText();
	}

	private String getFacebookOptMessage() {
		return QikPreferences.getFacebookText();
	}

	private boolean userWantsToEditFacebookText() {
		return QikPreferences.getNeedToEditFacebookText();
	}

	private String getYoutubeOptMessage() {
        return QikPreferences.getYoutubeText();
    }

	private boolean userWantsToEditYoutubeText() {
        return QikPreferences.getNeedToEditYoutubeText();
    }

    /**
     * Sent as the stream's rotation in onCaptureStart: -90 in portrait and 0 in any other
     * orientation.
     */
    private int getRotationAngle() {
        /**
         * The angles in the clockwise direction the video frames need to be
         * rotated so that they can be played correctly. The supported angles
         * are 0(no rotation), 90, 180, 270 degrees. Default is 0.
         */
        return (Configuration.ORIENTATION_PORTRAIT == getResources().getConfiguration().orientation) ? -90 : 0;
    }
    
    /** handles NetworkService events */
    public void onEvent(NetworkEvent event){
        // Activation results are forwarded as what 2 with the text; upload progress keeps the
        // second value of the progress pair as a percentage, 0 without progress, and shows the
        // restoring hint.
        if (event.type() == NetworkEventDispatcher.NetworkEvents.ACTIVATION_RESULT) {
            NetworkEvent.TextEvent textEvent = (NetworkEvent.TextEvent)event;
            Message activationResultMessage = new Message();
            activationResultMessage.what = 2;
            activationResultMessage.obj = textEvent.msg;
            this.handler.sendMessage(activationResultMessage);
        } else if (event.type() == NetworkEventDispatcher.NetworkEvents.UPLOADING) {
            NetworkEvent.Uploading uploading = (NetworkEvent.Uploading)event;
            mRestoringPercentage = uploading.uploadProgress != null ? uploading.uploadProgress.second() : 0;
            handler.sendEmptyMessage(SHOW_RESTORING_HINT);
        } else if (event.type() == NetworkEventDispatcher.NetworkEvents.UPLOAD_STARTED) {
            QLog.d(TAG, "onEven(): UPLOAD_STARTED");
        } else if (event.type() == NetworkEventDispatcher.NetworkEvents.NETWORK_AVAILABILITY) {
            NetworkEvent.NetworkAvailability avail = (NetworkEvent.NetworkAvailability)event;
            
            String networkName = avail.networkName;
            boolean isAvailable = avail.isAvailable;
            QLog.d(TAG, "Network '" + networkName + "' is available: " + isAvailable);
        } else {
            QLog.d(TAG, "onEvent(): unhandled event: " + event.type());
        }
    }

    /**
     * Logs the service's error text; the recording is not stopped.
     */
    public void onError(String error) {
        QLog.e(TAG, "mMediaRecorder error! " + error);
        
    }    
    
    /**
     * Handles handler messages
     */
    private class MainHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {  
            	case FINALIZER_DONE: {
            	    //TODO: Vlad? is Upload done?
                    QLog.v(TAG, "Media BroadCast");
            		// The finalizer done path returns the recorded file name to the caller and
            		// finishes.
            		Intent data = new Intent().putExtra("filename", mRecordedFile);
                    setResult(RESULT_OK, data);                    
					finish();
            	}
                break;

            	case UPDATE_STATUS: {
            		if (mRecordingStarted) {
            			// Elapsed time from the start tick, for example 65000 ms, formatted by
            			// TimeUtil; the message re-posts itself each second while recording.
            			long deltaTime = SystemClock.uptimeMillis() - mRecordingStartTime;
                        mTimer.setText(TimeUtil.formatTimeHMMSS(deltaTime));
            			// A timer hidden by the stop button stays hidden; in every other state it
            			// is shown.
            			if (mTimer.getVisibility() != TextView.INVISIBLE) {
                			mTimer.setVisibility(TextView.VISIBLE);
                		}
                        sendEmptyMessageDelayed(UPDATE_STATUS, 1000);
            		}
            	}
                break;
            	case RECORDING_STARTED:
            		QLog.d(TAG, "RECORDING_STARTED");
                    mTimer.setText("00:00");
            		mTimer.setVisibility(TextView.VISIBLE);
                    allowScreenDim(false);
                    // The per-stream flags are reset so the live and location notices can fire
                    // once for the new stream.
                    locationFixedForThisStream = false;
                    youAreLiveForThisStream = false;
                    mThumbnail.setVisibility(View.GONE);
                    // Database and stream setup happens on LiveInitThread, off the UI thread.
                    new LiveInitThread().start();
        			break;

            	case RECORDING_STOPPED:
            		mTimer.setVisibility(TextView.INVISIBLE);
                    allowScreenDim(true);
                    qikLocationManager.unsubscribeFromLocationUpdates();
            		break;

            	case REINITIALIZE_VIDEO:
            	    // On failure the retry is posted before break; on success, or while paused,
            	    // all queued retries are removed.
            	    if(!paused) {
            	        if (!initializeVideo()) {
            				sendEmptyMessageDelayed(REINITIALIZE_VIDEO, 1500);
            				break;
            			}            	        
                    }
            	    removeMessages(REINITIALIZE_VIDEO);
                	break;
            	
            	case SURFACE_CHANGED:
                    QLog.d(TAG, "Surface Changed");

                    // Surface changes while paused are dropped; onResume reinitializes video
                    // afterwards.
                    if(paused) {
                        QLog.v(TAG, "Ignore Surface Changed, because activity is paused");
                        break;
                    }

            	    if(null != stopButtonPanel){
            	    	stopButtonPanel.setVisibility(View.GONE);
            	    }
            	    if(null!=startButtonPanel){
            	    	startButtonPanel.setVisibility(View.VISIBLE);
            	    }
            			mStartButton.requestFocus();
            	    // Set here so initializeVideo attaches the camera to the surface from now on.
            	    mSurfaceInited = true;
            	    if (cameraWrapper.getCamera()==null) {
                        this.sendEmptyMessage(REINITIALIZE_VIDEO);
            	    } else {
                        RecordingParameters recordingParameters = cameraWrapper.getRecordingParameters(QikPreferences.getRecordingProfile(cameraToUse));

        	        	if (QikUtil.getSDKVersion() > 4) {
        	                try {
        	                	cameraWrapper.getCamera().setPreviewDisplay(mSurfaceHolder);
        	                    if (QikUtil.support22()) {
        	                        // Above SDK 4 the camera gets the surface and, on newer
        	                        // versions, stops its preview before changing display
        	                        // orientation, then restarts preview; an IOException leaves
        	                        // the preview off.
        	                        QLog.v(TAG, "HACK we have to review camera flow and fix it");
        	                        cameraWrapper.getCamera().stopPreview();
        	                        cameraWrapper.getCamera().setDisplayOrientation(recordingParameters.getDisplayOrientation());
        	                    }
        	                } catch (RuntimeException e) {
        	                    QLog.e(TAG, "Exception in SURFACE_CHANGED", e);
							} catch (IOException e) {
							    QLog.e(TAG, "Exception in SURFACE_CHANGED", e);
							    break;
            				}
        	                startPreview();
        	                // On devices matched by isMotorolaXX8XX the live switch and camera
        	                // buttons are flashed.
        	                if (QikUtil.isMotorolaXX8XX()) {
                                QikUtil.flash(mLiveSwitcher, 60);
                                QikUtil.flash(mSwitchCameraButton, 120);
                            }
        	        	} else {
        	                cameraWrapper.release();
        	                initRecorder();
        	        	}
            	    }
    				break;
                    
                case ENABLE_RECORDING: {
                	// The start controls come back only when no recording is running.
                	if (!mRecordingStarted) {
						if (null != startButtonPanel) {							
                            startButtonPanel.setVisibility(View.VISIBLE);
                			mStartButton.requestFocus();
                        }	                		
                	}
                }
                break;
                case KEEP_SCREEN_ON_BY_DEFAULT:
                	allowScreenDim(true);
                	break;
            	case ALLOW_STREAM_STOP:
                    mStopButton.setEnabled(true);
        			mStopButton.requestFocus();
                    break;
                case ENABLE_PRIVACY_TOGGLE:
                    mPrivacy.setEnabled(true);
                    break;
                case NetworkConstants.CHAT_MESSAGE:
                    addChatMessage((ChatMessage) msg.obj);
                    break;
                case CLEAR_CHAT_MESSAGE:
                    mChatList.remove(msg.obj);
                    updateChat();
                    break;
                case NetworkConstants.VERSION_BLOCKED:
                	if (!userNotifiedThatVersionIsBlocked) {
                		userNotifiedThatVersionIsBlocked = true;
                		addRawChatMessage(getString(R.string.qtn_please_upgrade_to_continue));
                	}
                	break;
                case NetworkConstants.YOU_ARE_LIVE:
                    if (!isVideoMessage() && isPublic() && !youAreLiveForThisStream) {
                        youAreLiveForThisStream = true;
                        addRawChatMessage(String.format(getString(R.string.Qik_Engine_Timer_Event_See_yourself), QikPreferences.getUsername()));
                    }
                    break;
                case NetworkConstants.CONNECTION_PROGRESS:
                    removeMessages(CONNECTION_CLEAR_TEXT);
                    break;
                case NetworkConstants.CONNECTION_ONLINE:
                    removeMessages(CONNECTION_CLEAR_TEXT);
                    if (mLiveConnectionProgressShown) {
                        hideLiveConnecting();
                    }
                    break;
                case NetworkConstants.CONNECTION_OFFLINE:
                    removeMessages(CONNECTION_CLEAR_TEXT);
                    break;
                // Full memory ends a running recording, resets the buttons, reinitializes video
                // and adds a chat notice; when idle it is ignored.
                case NetworkConstants.MEMORY_FULL: //TODO chat messages should be displayed no matter if recording is started
                    if (isRecordingStarted()) {
                        stopVideoRecording();
                        releaseMediaRecorder();
                        if(null != stopButtonPanel) {
                            stopButtonPanel.setVisibility(View.GONE);
                            startButtonPanel.setVisibility(View.VISIBLE);
                            mStartButton.requestFocus();
                        }
                        this.sendEmptyMessage(REINITIALIZE_VIDEO);
                        addRawChatMessage(getString(R.string.Qik_Engine_Timer_Event_Rec_stopped_low_memory));
                    }
                    break;
                case SHOW_RESTORING_HINT:
                    // The hint keeps re-posting itself every 500 ms while restoring is in
                    // progress, the activity is not pausing, the service is connected and no
                    // recording runs.
                    if (mRestoringPercentage > 0 && !mPausing && mService.isConnected() && !mRecordingStarted) {
                        handler.removeMessages(SHOW_RESTORING_HINT);
                        handler.sendEmptyMessageDelayed(SHOW_RESTORING_HINT, 500);
                    }
                    break;
                case NetworkConstants.STREAM_UUID:
                case CONNECTION_CLEAR_TEXT:
                case HIDE_RESTORING_HINT:
                    break;
                case POPULATE_SHORTCUTS:
                    repopulateShortcuts();
                    break;
                case ENABLE_SWITCH_CAMERA_BUTTON:
                    mSwitchCameraButton.setEnabled(true);
                    break;
                case LOCATION_FIXED: {
                    // Only the per-stream flag is updated; nothing is shown.
                    if(!locationFixedForThisStream) {
                        locationFixedForThisStream = true;
                    }
                } break;
                case DISMISS_AUTOFOCUS_BY_TIMEOUT: {
                    QLog.v(TAG, "Dismiss autofocus by timeout");
                    Camera camera = cameraWrapper.getCamera();
                    if (camera != null) {
                        // cancelAutoFocus can throw if the camera was already unlocked for
                        // recording; that is logged and the UI is restored anyway.
                        try {
                            camera.cancelAutoFocus();
                        } catch (RuntimeException e) {
                            QLog.v(TAG, "Race condition: camera unlocked before dismissing autofocus");
                        }
                    }
                    dismissAutoFocus();

                    mStartButton.setEnabled(true);
                    if (!isVideoMessage()) {
                        mLiveSwitcher.setVisibility(View.VISIBLE);
                    }
                    if (QikUtil.isFrontCameraSupported()) {
                        mSwitchCameraButton.setVisibility(View.VISIBLE);
                    }
                } break;
                case DISPLAY_MESSAGE: {
                    // Shows the message text as a hint; messages without text are ignored.
                    if (null != msg.obj) {
                        showHint((String) msg.obj);
                    }
                    break;
                }
                default:
                    QLog.v(TAG, "Unhandled message: " + msg.what);
            }
        }

        /**
         * Reset on RECORDING_STARTED; locationFixedForThisStream is set by LOCATION_FIXED, and
         * youAreLiveForThisStream makes the live notice appear once per stream.
         */
        private boolean locationFixedForThisStream;
        private boolean youAreLiveForThisStream;
    }

	/**
	 * Prepares a new recording off the UI thread: with upload permission it creates the live queue
	 * and packetizer, then registers the stream in the database, writes title, privacy and cell
	 * data, subscribes to location updates on the UI thread and starts the upload loop.
	 */
	private class LiveInitThread extends Thread {
        private LiveInitThread() {
            super(LiveInitThread.class.getSimpleName());
        }

        public void run() {
            boolean canUpload = QikUtil.canUpload();
            if (canUpload) {
                mLive = new LivePacketQueue(mDB);
                mPacketScheduler = new StreamPacketizer(mLive, mRecordingStartTime);
                StreamUploadsCounter.assumePendingUpload();
            }
            // Every stream uses the server-parsed protocol, which is the only one dataReady reads
            // for.
            mCurrentProtocol = Stream.PROTOCOL_SERVER_PARSED;
            QLog.v(TAG, "Current protocol is " + mCurrentProtocol);
            //TODO invent way to wake up video uploads
            RecordingParameters recordingParameters = cameraWrapper.getRecordingParameters(QikPreferences.getRecordingProfile(cameraToUse));
            // mService must be bound here, since onCaptureStart takes a new short id from it; the
            // returned id becomes the current stream.
            mCurrentStreamClientId = mDB.onCaptureStart(
                    mService.getShortIdForNewStream(),
                    mFileName,
                    mCurrentProtocol,
                    isLiveOn(),
                    recordingParameters.getVideoSize(mRotation),
                    getRotationAngle(),
                    encoderProfiles.getSignallingVideoCodec(),
                    encoderProfiles.getSignallingAudioCodec(),
                    recordingParameters.getVideoAux(mRotation),
                    recordingParameters.getAudioAux(),
                    recordingParameters.getAudioChannels(),
                    recordingParameters.getAudioSampleRate(),
                    canUpload
            );

            QLog.i("Qik", "Starting stream " + mCurrentStreamClientId);
            String title = QikPreferences.getStreamTitle();
            // The title is saved only when it is non-empty.
            if (null != title && title.length()>0) {
                QLog.v(TAG, "New stream " + mCurrentStreamClientId + " title is " + title);
                mDB.setStreamProperty(mCurrentStreamClientId, "title", title, false);
            }
            if (isPublic()) {
                QLog.v(TAG, "New stream " + mCurrentStreamClientId + " is public");
                mDB.setStreamProperty(mCurrentStreamClientId, "privacy", "all", true);
            } else {
                QLog.v(TAG, "New stream " + mCurrentStreamClientId + " is private");
                mDB.setStreamProperty(mCurrentStreamClientId, "privacy", "self", true);
            }
            if (qikLocationManager.isLocationEnabled()) {
            	CellLocation cl = mTelephonyManager.getCellLocation();
                if (cl instanceof GsmCellLocation) {
            		GsmCellLocation gsmCl = (GsmCellLocation) cl; 
                    String mnc = mTelephonyManager.getNetworkOperator();
                    // Cell data is stored only for a GSM cell with known cell id and area code and
                    // an operator code longer than three characters; it is recorded as MCC,
                    // NID/MNC, LAC and CellID fields.
                    if (mnc != null && gsmCl!=null && gsmCl.getCid()!=-1 && gsmCl.getLac()!=-1 && mnc.length()>3) {
						int mcc = PhoneInfo.getMcc();
						int nid = PhoneInfo.getMnc();

                    	try {
                    		int lac = gsmCl.getLac();
                    		int cellid = gsmCl.getCid();
                            mDB.setStreamCellId(mCurrentStreamClientId, "MCC:" + mcc + ";NID/MNC:" + nid + ";LAC:" + lac + ";CellID:" + cellid, qikLocationManager.getPrecision());
                    	} catch (NumberFormatException nfe) {
                    		QLog.w(TAG, "can't parse mnc, shold we review mnc retrieve logic for this device?");
                    	}
                    }
                }
            }
            // Location updates are subscribed on the UI thread.
            VideoCamera.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String precision = QikPreferences.getPrecision();
                    qikLocationManager.subscribeToLocationUpdates(precision);
                }
            });

            if (VideoCamera.debugData == null) {
                VideoCamera.debugData = new byte[32768];
            }
            // Packet reference ids for data start at 1.
            mAVPacketRefId = 1; // 0 - init id
            // Starts the first upload pass 10 ms from now; it does nothing without upload
            // permission.
            VideoCamera.this.dataReady(10L);
        }
    }

    @Override
    public boolean isActive() {
        // Always reports active to the caller.
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// With the menu disabled it stays empty; 3D and 2D items are added only when a 3D camera
    	// exists and this is not a video message.
    	if (!QikUtil.isMenuDisabled()) {
    		menu.add(0, MENU_SETTINGS, 0, R.string.r_qik_common_settings).setIcon(android.R.drawable.ic_menu_preferences);
            if (QikUtil.is3DCameraSupported() && !isVideoMessage()) {
                menu.add(0, MENU_2DCAMERA, 2, R.string.m2m_button_2d_camera).setIcon(R.drawable.camera_switch_2d);
                menu.add(0, MENU_3DCAMERA, 2, R.string.m2m_button_3d_camera).setIcon(R.drawable.camera_switch_3d);
            }
    	}
    	return true;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean prepared = true;
    	// Before the surface exists no menu is shown; surfaceCreated opens it later. During
    	// recording the whole group is disabled, though the 3D or 2D item still reflects the
    	// current camera.
    	if (!mSurfaceActive) {
			optionsMenuRequested = true;
			prepared = false;
    	} else {
    	    menu.setGroupEnabled(0, !isRecordingStarted());
            if (!isRecordingStarted()) {
                QLog.d(TAG, "cameraToUse=" + cameraToUse);
                if (QikUtil.is3DCameraSupported() && !isVideoMessage()) {
                    if (cameraToUse == CameraType.C3D) {
                        menu.findItem(MENU_3DCAMERA).setVisible(false);
                        menu.findItem(MENU_2DCAMERA).setVisible(true);
                    } else {
                        menu.findItem(MENU_3DCAMERA).setVisible(true);
                        // The 3D item is enabled only from the back camera, so the front camera
                        // cannot switch to 3D directly.
                        menu.findItem(MENU_3DCAMERA).setEnabled(cameraToUse == CameraType.BACK);
                        menu.findItem(MENU_2DCAMERA).setVisible(false);
                    }
                }
            } else if (QikUtil.is3DCameraSupported() && !isVideoMessage()) {
                // it doesn't make sense to make these items enabled - no different from menu button
                if (cameraToUse == CameraType.C3D) {
                    menu.findItem(MENU_3DCAMERA).setVisible(false);
                    menu.findItem(MENU_2DCAMERA).setVisible(true);
                } else {
                    menu.findItem(MENU_3DCAMERA).setVisible(true);
                    menu.findItem(MENU_2DCAMERA).setVisible(false);
                }
            }
    	}
    	return prepared;
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
        switch (item.getItemId()) {
            case MENU_3DCAMERA:
                showPremiumScreen(true);
                break;
            case MENU_2DCAMERA:
                cameraToUse = CameraType.BACK;
                switchCamera();
                break;
            case MENU_SETTINGS: {
                switchToSettings();
				break;
        }
        default: {
				result = false;
			}
		}
		return result;
    }

    private void showPremiumScreen(boolean isForced) {
        // When 3D is allowed and live is off, the battery receiver decides whether to switch; when
        // 3D is not allowed, only an explicit menu request opens the premium screen.
        if (QikUtil.is3DRecordingAllowed()) {
            if (!mLiveSwitcher.isLiveOn()) {
                // Battery change is a sticky broadcast, so the receiver gets the current level at
                // once after registering.
                registerReceiver(batteryFor3DCamReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                // We add checking in batteryFor3DCamReceiver in order to switch camera only if battery level is enough
                // and show alert otherwise
            }
        } else if (isForced) {
            Intent intent = new Intent();
            intent.setClass(this, PremiumScreen.class);
            intent.putExtra("entry_point", "record.3d");
            startActivity(intent);
        }
    }

    final BroadcastReceiver batteryFor3DCamReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            QLog.d(TAG, "Battery status intent received");
            if (intent != null) {
                int scale = intent.getExtras().getInt(BatteryManager.EXTRA_SCALE);
                int level = intent.getExtras().getInt(BatteryManager.EXTRA_LEVEL);
                // Percentage from level and scale: level 30 of 200 gives 15, which is refused,
                // while 32 of 200 gives 16 and switches to 3D.
                int percents = level * 100 / scale;
                QLog.v(TAG, String.format("Battery level is %d from %d, percents: %d", level, scale, percents));
                if (percents > MINIMUM_REQUIRED_BATTERY_LEVEL) {
                    cameraToUse = CameraType.C3D;
                    switchCamera();
                } else {
                    Toast.makeText(VideoCamera.this, R.string.battery_status_too_low_for_3d, Toast.LENGTH_LONG).show();
                }
                try {
                    // The receiver unregisters after its first delivery; an
                    // IllegalArgumentException when it is already unregistered is ignored.
                    context.unregisterReceiver(this);
                } catch (IllegalArgumentException e) {
                    // It is ok: we put this in try block because sometimes
                    // broadcast receiver is already in unregistered state
                }
            }
        }
    };

    private void switchCamera() {
        // The switch button stays disabled (except on devices matched by isLGOptimusLTE) until a
        // later ENABLE_SWITCH_CAMERA_BUTTON; clearing mSurfaceInited keeps initializeVideo from
        // attaching a preview until the surface change runs again.
        handler.removeMessages(ENABLE_SWITCH_CAMERA_BUTTON);
        mSwitchCameraButton.setEnabled(QikUtil.isLGOptimusLTE());
        mSurfaceInited = false;
        handler.sendEmptyMessage(REINITIALIZE_VIDEO);
        switch (cameraToUse) {
            case FRONT:
                addRawChatMessage(getResources().getString(R.string.camera_switched_to_front));
                break;
            case BACK:
                addRawChatMessage(getResources().getString(R.string.camera_switched_to_back));
                break;
            case C3D:
                addRawChatMessage(getResources().getString(R.string.camera_switched_to_3d));
                break;

        }
		closeOptionsMenu();
	}

	private void switchToSettings() {
        // The quality setting is hidden when the front camera is in use.
        Intent settingsIntent = new Intent();
        settingsIntent.setClass(this, Settings.class);
        if (cameraToUse == CameraType.FRONT) {
            settingsIntent.putExtra("hide-quality-setting", true);
        }
        startActivityForResult(settingsIntent, SETTINGS_CLOSED);
	}

    @Override
    public void onAudioFocusChange(int focusChange) {
        // nothing to do
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the chooser flag and the current camera; onCreate reads the camera back and
        // onRestoreInstanceState reads the flag.
        super.onSaveInstanceState(outState);
        outState.putBoolean("hasParentDialog", hasParentDialog);
        outState.putSerializable("cameraToUse", cameraToUse);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (QikUtil.isHtcDruid()) {
            // After resume, an active hardware 3D switch without the 3D camera offers the 3D flow,
            // unless this is a video message.
            if (HTCDruid.is3DOn(getContentResolver()) && !isVideoMessage() && (cameraToUse != CameraType.C3D)) {
                showPremiumScreen(false);
            }
        }
    }

    public void onLowMemory(long threshold) {
        QLog.w(TAG, "onLowMemory: " + threshold);
        // A storage low notice becomes MEMORY_FULL, handled on the UI thread.
        handler.sendEmptyMessage(NetworkConstants.MEMORY_FULL);
    }

    @Override
    public void onClick(View view) {
        // A shortcut tap loads its phones and emails; with both it shows the chooser, with one
        // address it shares at once, and with several of one kind it shows that list. No address
        // does nothing.
        if (view instanceof ShortcutMenuButton) {
            ShortcutMenuButton button = (ShortcutMenuButton)view;
            currentShortcutName = button.getName();
            ContactsManager manager = button.getContactsManager();
            String lookupKey = button.getShortcutData().lookupKey;
            List<Phone> phones = manager.getPhones(lookupKey);
            List<String> emails = manager.getEmails(lookupKey);
            
            realPhones = ContactsByContractManager.getPhonesAsStrings(phones);
            realEmails = ContactsByContractManager.getEmailsAsStrings(emails);
            
            if ((phones != null && phones.size() > 0) && (emails != null && emails.size() > 0)) {
                showSmsOrEmailDialog();
            } else {            
                
                // A direct list has no parent chooser, so cancelling it should not reopen one.
                this.hasParentDialog = false;
                if (phones != null && phones.size() > 0) {
                    if (phones.size() == 1) {
                        shareStream(NETWORK_TYPE_SMS, realPhones[0], currentShortcutName);
                        hideActionPanel();                        
                    } else {
                        showDialog(Dialogs.CONTACT_DATA_LIST, Dialogs.packList(realPhones));
                    }
                } else if (emails != null && emails.size() > 0) {
                    if (emails.size() == 1) {
                        shareStream(NETWORK_TYPE_EMAIL, realEmails[0], currentShortcutName);
                        hideActionPanel();                        
                    } else {
                        showDialog(Dialogs.EMAILS_LIST, Dialogs.packList(realEmails));
                    }
                }
            }
        }        
    }

    
    private DialogInterface.OnClickListener smsOrEmailClickListener = new DialogInterface.OnClickListener() {
        
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Marks that any list opened from here has the chooser as parent, so cancelling the
            // list reopens it.
            hasParentDialog = true;
            if (which == SHARE_VIA_SMS) { 
                if (realPhones != null) {
                    if (realPhones.length == 1) {
                        shareStream(NETWORK_TYPE_SMS, realPhones[0], currentShortcutName);
                        hideActionPanel();                        
                    } else if (realPhones.length > 1) {
                        showDialog(Dialogs.CONTACT_DATA_LIST, Dialogs.packList(realPhones));
                    }
                }
            } else if (which == SHARE_VIA_EMAIL) {
                if (realEmails != null) {
                    if (realEmails.length == 1) {
                        shareStream(NETWORK_TYPE_EMAIL, realEmails[0], currentShortcutName);
                        hideActionPanel();                        
                    } else if (realEmails.length > 1) {
                        showDialog(Dialogs.EMAILS_LIST, Dialogs.packList(realEmails));
                    }
                }
            } else {
                // Any item other than the two chooser positions fails the assertion.
                Assert.assertTrue("Unexpected 'which' value", false);
            }
        }
    };
    
    final DialogInterface.OnClickListener phoneClickListener = new DialogInterface.OnClickListener() {
        
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // which indexes the static array saved on the last shortcut tap, which is the same
            // array the list dialog was built from.
            shareStream(NETWORK_TYPE_SMS, realPhones[which], currentShortcutName);
            hideActionPanel();
        }
    };
    
    final DialogInterface.OnClickListener emailClickListener = new DialogInterface.OnClickListener() {
        
        @Override
        public void onClick(DialogInterface dialog, int which) {
            shareStream(NETWORK_TYPE_EMAIL, realEmails[which], currentShortcutName);
            hideActionPanel();
        }
    };
    private PhoneStateListener teleListener = new PhoneStateListener(){
    	@Override
    	public void onCallStateChanged(int state,
    			String incomingNumber) {
    		super.onCallStateChanged(state, incomingNumber);
    		switch (state) {
			case TelephonyManager.CALL_STATE_IDLE:
				QLog.v(TAG, "Call state is idle");
				break;
			case TelephonyManager.CALL_STATE_RINGING:
				QLog.v(TAG, "Incoming call");
                // An incoming call stops the recording; the recorder and camera stay open.
                stopVideoRecording();
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                QLog.v(TAG, "Call is offhook");
                break;
            }
        };
    };

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            // Restores the chooser flag saved by onSaveInstanceState, defaulting to false.
            hasParentDialog = savedInstanceState.getBoolean("hasParentDialog", false);
        }
    }

    private boolean isLiveOn() {
        // Video messages are never live, whatever the switch shows.
        return mLiveSwitcher.isLiveOn() && !isVideoMessage();
    }
}
