/*
 * Shows an incoming video call while it rings and turns the user's choice, or events from the
 * engine, into an accept, reject or missed-call outcome for the current VideoCallSession. onCreate
 * locks engine state, starts the ringtone and checks the intent's conversation against the current
 * session. It then wires either a sliding tab (on the keyguard) or two buttons, and registers for
 * conversation, network and airplane-mode events. Every outcome stops the ringtone and finishes
 * under the activity's monitor, and onDestroy then reports the session result unless the call was
 * accepted. onStart and onStop pair the wake lock and audio setup with their release.
 */
package com.obnetra.android.m2m.activity;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnetra.android.QikApp;
import com.obnetra.android.R;
import com.obnetra.android.contacts.ContactsBitmapSearcher;
import com.obnetra.android.m2m.QikRingtoneManager;
import com.obnetra.android.m2m.VideoCallSession;
import com.obnetra.android.metrics.cdr.CallFinishReasons;
import com.obnetra.android.ui.controls.SlidingTab;
import com.obnetra.android.ui.dialogs.aspect.QikActivity;
import com.obnetra.android.utilities.QLog;
import com.obnetra.android.utilities.QikAudioManager;
import com.obnetra.android.utilities.QikUtil;
import com.obnetra.android.utilities.SingleImageUpdateHandler;
import com.obnetra.android.utilities.StartupCheckStatus;
import com.obnetra.qikky.NativeNetworkState;
import com.obnetra.qikky.QikEngine;
import com.obnetra.qikky.QikEngineLockManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/*
 * This is an entry point for incoming videocall
 */
public class InCallScreen extends QikActivity implements QikEngine.ConversationUpdateListener, QikEngine.onNetStatusChangedListener, QikAudioManager.OnAudioFocusChangeListener {

	public static final String TAG = InCallScreen.class.getSimpleName();

	private String phone, userDisplayName; 

	private TextView from;
	private ImageView avatar;

	/**
	 * Filled from the launching intent's extras in onCreate.
	 */
	private String qikUserName, conversation_id, web_token;

	private PowerManager.WakeLock wakeLock;

	/**
	 * Held only while the call rings; acceptCall and the conversation-update handler null it, so
	 * onDestroy does not report the same call a second time.
	 */
	private VideoCallSession session;

	private QikAudioManager am;

	/**
	 * Nulled by stopRingtone, so later stops do nothing.
	 */
	private QikRingtoneManager ringtoneManger;
	private SlidingTab slider;
	private ContactsBitmapSearcher contactsBitmapSearcher;
	private QikEngineLockManager lockManager;
	private Button acceptCall;
	private Button rejectCall;
	public static final String CALL_ACCEPT_ACTION = "com.obnetra.android.action.CALL_ACCEPT";
	public static final String CALL_REJECT_ACTION = "com.obnetra.android.action.CALL_REJECT";
	private AirplaneBroadcastReceiver airplaneBR;
	/**
	 * Once true, restoreAudio keeps audio focus and onDestroy neither reports the session nor
	 * cleans the lock manager.
	 */
	boolean mbCallAccepted = false;
	/**
	 * Makes onDestroy call session.rejectCall instead of reporting a timed-out missed call.
	 */
	boolean mbCallRejected = false;

	// Set once the call has been accepted; later conversation updates are
	// ignored so that no further request is sent for this call.
	boolean mFinished = false;

	/**
	 * Called from each onStart, so a new QikAudioManager is created every time; focus is requested
	 * on the music stream and the mode is set to ringtone.
	 */
	void setupAudio() {
		am = new QikAudioManager(QikApp.context());
		am.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		am.setMode(AudioManager.MODE_RINGTONE);
	}

	/**
	 * Called from onStop; focus is abandoned only when the call was not accepted, otherwise it is
	 * left held.
	 */
	void restoreAudio() {
		am.setMode(AudioManager.MODE_NORMAL);
		if(!mbCallAccepted){
			QLog.d(TAG, "abandon audio focus");
			am.abandonAudioFocus(this);
		}
		
	}

	/**
	 * Collapses the status bar by calling a collapse method on the "statusbar" system service
	 * through reflection; any failure, including a missing method, is only logged.
	 */
	void dismissStatusBar() {
		try {
			Object statusBarService = getSystemService("statusbar");
			Method collapse = statusBarService.getClass().getDeclaredMethod("collapse");
			collapse.setAccessible(true);
			collapse.invoke(statusBarService);
		} catch (Exception ex) {
			QLog.e(TAG, "could not close status bar", ex);
		}
	}

	/**
	 * Only a permanent loss finishes the activity; transient losses are ignored. Finishing this
	 * way leaves both flags false, so onDestroy reports a timed-out missed call.
	 */
	public void onAudioFocusChange(int focusChange) {
		QLog.d(TAG, "onAudioFocusChange: " + focusChange);

		if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
			if (!isFinishing()) {
				finish();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		QLog.d(TAG, "## Activity: InCallScreen: onCreate");

		dismissStatusBar();

		// The matching unlock is in onDestroy, which also handles the early-finish paths below.
		lockManager = new QikEngineLockManager(this,getIntent());
		// lock state
		lockManager.lock();

		// The ringtone starts before the OS and intent checks, so the early finish paths depend on
		// the stopRingtone call in onDestroy to silence it.
		ringtoneManger = new QikRingtoneManager(this, true);
		ringtoneManger.init();
		ringtoneManger.play();

		final Intent intent = getIntent();
		userDisplayName = intent.getStringExtra("display_name");
		qikUserName = intent.getStringExtra("qik_id");

		QLog.d(TAG, "Incoming qik videocall from: " + userDisplayName);

		// Below API level 7 the activity closes at once and wakeLock stays null, which is why
		// onStart and onStop test it.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ECLAIR_MR1) {
			// closing the activity right away
			QLog.d(TAG, "Unsupported OS, exiting...");
			finish();
		} else {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			// Turns the screen on when acquired and keeps it on briefly after release; acquired in
			// onStart and released in onStop.
			wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
					| PowerManager.ON_AFTER_RELEASE, TAG);

			// Window flags
			Window win = getWindow();
			win.addFlags(
			WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			// UI
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			// The requestWindowFeature call above has to come before this, as Android rejects
			// window features requested after content is set.
			setContentView(R.layout.incall_screen);
			
			// Header replacement
			ViewStub headerStub = (ViewStub) findViewById(R.id.header_stub);
			QLog.d(TAG, "tip Model is: " + Build.MODEL + "" + "device is" + Build.DEVICE);
			if(QikUtil.isTMobileVersion()) {
				headerStub.setLayoutResource(R.layout.tmobile_header);				
			} else {
				headerStub.setLayoutResource(R.layout.qik_header);
			}
			headerStub.inflate();
			
			// incoming video chat caption
			TextView tv = (TextView) findViewById(R.id.textout);
			tv.setText(R.string.qtn_qik_call_incommingVideoChat);

			this.web_token = intent.getStringExtra("web_token");
			this.conversation_id = intent.getStringExtra("conversation_id");
			this.phone =  intent.getStringExtra("phone");

			QLog.d(TAG, "Conversation ID: " + conversation_id + " qikid: " + qikUserName);

			// Finishes only when both values are missing; a web token without a conversation id
			// passes here but is dropped by the null check inside the block below.
			if (conversation_id == null &&	web_token == null) {
				Log.e(TAG, "Conversation ID or WebToken not defined!");
				finish();
			} else {
				
				// Registered before the session check, so onDestroy removes them even when
				// onCreate returns early.
				QikEngine.getInstance().setOnConversationUpdateListener(this);
				QikEngine.getInstance().addOnNetStatusChangedListener(this);

				// Drop the intent unless it belongs to the current session
				synchronized (VideoCallSession.class) {

					// Checking and fetching under one lock on VideoCallSession.class keeps both
					// reads on the same session for any code that takes that lock while changing
					// sessions.
					if (conversation_id == null || !VideoCallSession.isCurrentSession(conversation_id)) {
						QLog.d(TAG, "Session already closed or another session is started!");
						finish();
						// Skips the rest of setup, so airplaneBR stays null and onDestroy skips
						// unregistering it.
						return;
					}

					session = VideoCallSession.getCurrentSession();

				}

				QLog.d(TAG, "Diiiiing! Diiiiing!");

				from = (TextView) findViewById(R.id.recipient);
				if (userDisplayName != null)
					from.setText(userDisplayName);

				// Decline or Accept: sliding tab on the lock screen, buttons otherwise
				if (isScreenLocked()) {
					slider = (SlidingTab) findViewById(R.id.incomingCallWidget);
					slider.setVisibility(View.VISIBLE);

					slider.setLeftTabResources(R.drawable.video_camera_active, // Acceptance icon
							R.drawable.jog_tab_target_gray, // background icon
							R.drawable.jog_tab_bar_left_generic, // background
							R.drawable.jog_tab_left_generic // button
					);

					slider.setRightTabResources(R.drawable.ic_delete, // Decline icon
							R.drawable.jog_tab_target_gray, // backgound icon
							R.drawable.jog_tab_bar_right_generic, // backgound
							R.drawable.jog_tab_right_generic // button
					);

					slider.setOnTriggerListener(new SlidingTab.OnTriggerListener() {

						public void onGrabbedStateChange(View v, int side) {
							/* nop */
						}

						public void onTrigger(View v, int side) {
							// Asks the keyguard to go away before either action; its result is
							// ignored, so a failed unlock does not stop the accept or reject.
							unlockScreen();
							if (side == SlidingTab.OnTriggerListener.LEFT_HANDLE) { // left handle
								acceptCall();
							} else if (side == SlidingTab.OnTriggerListener.RIGHT_HANDLE) { // right handle
								rejectCall();
							}
						}
					});
				} else {
					findViewById(R.id.call_buttonsPanel).setVisibility(View.VISIBLE);
					acceptCall = (Button) findViewById(R.id.btn_accept_call);
					rejectCall = (Button) findViewById(R.id.btn_reject_call);
					acceptCall.setOnClickListener(new View.OnClickListener() {
						public void onClick(View view) {
							acceptCall();
						}
					});
					rejectCall.setOnClickListener(new View.OnClickListener() {
						public void onClick(View view) {
							rejectCall();
						}
					});
				}

				avatar = (ImageView) findViewById(R.id.avatarImage);
				// Looks the avatar up by phone, display name or qik id; the handler places the
				// result in the image view, and the searcher is released in onDestroy.
				getContactsBitmapSearcher()
						.getBitmapByPhoneOrDisplayName(new SingleImageUpdateHandler(avatar), phone, userDisplayName, qikUserName, true);
				
				// TODO :refactor
				airplaneBR = new AirplaneBroadcastReceiver();
				// Any broadcast of this action shuts the call down, whether airplane mode was
				// turned on or off, because onReceive does not inspect the intent.
				IntentFilter intentFilter = new IntentFilter();
				intentFilter.addAction("android.intent.action.AIRPLANE_MODE");
				registerReceiver(airplaneBR, intentFilter);
				
				//check if user checked "Auto Answer" in settings
				if(QikUtil.isAutoAnswerOn()){
					// Auto answer accepts at once; this works because session was set just above,
					// and acceptCall does nothing while it is null.
					acceptCall();
				}

			}
		}
	}

	private boolean isScreenLocked() {
		KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
		// True while the keyguard is shown, which selects the sliding tab over the buttons.
		return km.inKeyguardRestrictedInputMode();
	}

	private void unlockScreen() {
		KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
		keyguardManager.exitKeyguardSecurely(new KeyguardManager.OnKeyguardExitResult() {
					public void onKeyguardExitResult(boolean success) {
					}
				});
	}

	/**
	 * Shutting down current call, due to AirPlane/WiFi/(3G) connectivity
	 * failure.
	 */
	
	private void shutdownCall(){
		
		// Sets neither flag, so onDestroy reports the still-held session as missed with the
		// timeout reason.
		synchronized(this){
			if(slider != null) {
				slider.setVisibility(View.INVISIBLE);
			}
			QLog.d(TAG, "Call was shutdown. Connectivity was lost?");
			stopRingtone();
			finish();
		}
	}
	
	/**
	 * Only marks the rejection and finishes; the session is told in onDestroy, which is why the
	 * session reference is kept here.
	 */
	private void rejectCall() {

		synchronized (this) {
			if(slider != null) {
				slider.setVisibility(View.INVISIBLE);
			}
			QLog.d(TAG, "Decline");
			mbCallRejected = true;

			stopRingtone();

			finish();
		}
	}

	private void acceptCall() {
		synchronized (this) {
			// Does nothing once session is null, so a second accept from a button, intent or auto
			// answer has no effect.
			if (session != null) {
				
				if(slider != null) {
				
				slider.setVisibility(View.INVISIBLE); }
				
				mbCallAccepted = true;
				stopRingtone();
				// Set before the session call so conversation updates that arrive afterwards are
				// dropped by the handler.
				mFinished = true;
				session.acceptCall();
				// Cleared so onDestroy, seeing mbCallAccepted, leaves the handed-over session
				// alone.
				session = null;
				
					startCall();
			}
		}
	}

	/*
	 * Catching conversation updates which means that somebody had cancel this
	 * call, so we finish the activity
	 */
	public void onConversationUpdate(String conversationId, int callState, int state, String streamUUID, int myPartyState, int partyWebUserId, String partyQikName,
			String displayName, int conversationFlag, String partyStreamUUID, int declineReason) {

		// Updates for other conversations are dropped before taking the monitor.
		if (!VideoCallSession.isCurrentSession(conversationId)) {
			QLog.v(TAG, "STATE Invalid conversation ID");
			return;
		}

		synchronized (this) {

			// Finished do not accept any more requests
			if (mFinished) {
				return;
			}

			// For example, a flag with the accepted bit set while the state is GOING means another
			// device took the call: the session is told, and the activity closes without a
			// missed-call notification.
			if (conversationFlag != 0 && (conversationFlag & QikEngine.PARTY_STATE_ACCEPTED) != 0 && state == QikEngine.CONV_STATE_GOING) {
				if (session != null) {
					session.doubledMissedCall();
				}
				session = null;
				QLog.d(TAG, "Conversation was accepted on other device!");

				stopRingtone();

				finish();

			} else if ((conversationFlag & QikEngine.PARTY_STATE_CANCELLED) != 0
					|| (conversationFlag & QikEngine.PARTY_STATE_DECLINED) != 0 ||
					state == QikEngine.CONV_STATE_CLOSED || state == QikEngine.CONV_STATE_CANCELLED
					|| state == QikEngine.CONV_STATE_ABANDONED) {

				// Any cancelled or declined bit, or a closed, cancelled or abandoned state, counts
				// as the caller ending the call; clearing session afterwards keeps onDestroy from
				// reporting a timeout as well.
				QLog.d(TAG, "Conversation cancelled!");
				if (session != null) {
					session.missedCall(CallFinishReasons.DECLINE_REASON_OTHER_USER);
				}
				session = null;
				stopRingtone();
				QikUtil.raiseMissedCallNotification(this, userDisplayName);
				finish();

			}

		}
	}


	@Override
	public void onDestroy() {
		QLog.d(TAG, "## Activity: InCallScreen: onDestroy");

		// Shares the monitor with accept, reject and the update handler, so flags and session are
		// read in a settled state.
		synchronized (this) {
			QikEngine.getInstance().removeOnConversationUpdateListener(this);
			QikEngine.getInstance().removeOnNetStatusChangedListener(this);
			// unlocking state
			lockManager.unlock();
			// the session is handed over once the call is accepted
			if (!mbCallAccepted){
				if (session != null){
					// Rejected calls go to session.rejectCall; every other unaccepted ending
					// (timeout, focus loss, airplane broadcast) is reported as a missed call with
					// the timeout reason.
					if (mbCallRejected) {
						// for call rejected we just not send miss call
						session.rejectCall();
					} else {
						finish();
						session.missedCall(CallFinishReasons.ABORT_REASON_TIMEOUT);
					}
				}
				lockManager.clean();
			}
		}

		// Outside the lock and unconditional, which also silences the ringtone on the early-finish
		// paths of onCreate.
		stopRingtone();

		getContactsBitmapSearcher().onDestroy();

		// Null when onCreate finished before registering the receiver.
		if (airplaneBR != null) {
			unregisterReceiver(airplaneBR);
		}
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		QLog.d(TAG, "## Activity: InCallScreen: onStart");
		super.onStart();

		// Null on the unsupported OS path.
		if (wakeLock != null) wakeLock.acquire();
		setupAudio();

	}

	@Override
	protected void onPause() {
		QLog.d(TAG, "## Activity: InCallScreen: onPause");
		super.onPause();
	}

	/**
	 * Counts a call as active when telephony reports off-hook or the hidden
	 * AudioSystem.isStreamActive says the voice stream is playing; if any reflection step fails,
	 * the result stays false.
	 */
	private boolean isCallInProgress() {
		boolean active = false;

		try {
			Class<?> audioSystemClass = Class.forName("android.media.AudioSystem");
			Method method = audioSystemClass.getMethod("isStreamActive", Integer.TYPE);
			TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
			Boolean isInVoiceCall = (Boolean) method.invoke(null, AudioManager.STREAM_VOICE_CALL);

			if (tm.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK || isInVoiceCall.booleanValue()) {
				active = true;
			}
		} catch (ClassNotFoundException e) {
			QLog.w(TAG, "Coudn't find AudioSystem class", e);
		} catch (NoSuchMethodException e) {
			QLog.w(TAG, "Coudn't find AudioSystem.isStreamActive method", e);
		} catch (InvocationTargetException e) {
			QLog.w(TAG, "Coudn't invoke target", e);
		} catch (IllegalAccessException e) {
			QLog.w(TAG, "Illegal access exception", e);
		}

		return active;

	}

	@Override
	protected void onResume() {
		
		QLog.d(TAG, "## Activity: InCallScreen: onResume");
		super.onResume();
		// check if a voice call is in progress
		if(StartupCheckStatus.checkStartupStatus(this)){
			if (isCallInProgress()) {
				QLog.d(TAG, "Voice call is in progress, rejecting Qik call");
				moveTaskToBack(true);
				// send missed call notification
				QikUtil.raiseMissedCallNotification(this, userDisplayName);
				
				rejectCall();
			}
		}
	}

	@Override
	protected void onStop() {
		QLog.d(TAG, "## Activity: InCallScreen: onStop");

		// Pairs with the acquire in onStart.
		if (wakeLock != null) wakeLock.release();
		restoreAudio();

		super.onStop();
	}

	/**
	 * Back, without repeats, rejects the call unless the keyguard is up, where the press is
	 * neither consumed nor passed to the superclass; all other keys go to the superclass.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consumed = false;

		// Back rejects the call unless the screen is locked
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			if(!isScreenLocked()){
				QLog.d(TAG, "Back key pressed, rejecting the call...");
				rejectCall();
				consumed = true;
			}
		} else {
			consumed = super.onKeyDown(keyCode, event);
		}
		return consumed;
	}

	/**
	 * Declared synchronized, so it uses the same monitor as the synchronized(this) blocks; only
	 * the ONLINE state is acted on.
	 */
	public synchronized void onNetStateChanged(NativeNetworkState state) {
		if (NativeNetworkState.ONLINE.equals(state)) {
			if (mbCallRejected && session != null) {
				finish();
			}else if (mbCallAccepted && session != null ) {
				session.acceptCall();			
				startCall();
			}
		}
	}

	/**
	 * Receives broadcast intent on Airplane mode
	 */
	private class AirplaneBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			QLog.d("Airplane", "Airplane broadcast has arrived");
			// Ends the call through the same path as a connectivity loss.
			shutdownCall();
		}
	}

	/**
	 * Passes the current orientation as the "Orientation" extra to Main, then finishes; onDestroy
	 * sees mbCallAccepted and skips lockManager.clean.
	 */
	private void startCall() {
		final Intent intent = new Intent(this, Main.class);
		
		Configuration config = getResources().getConfiguration();
		
		intent.putExtra("Orientation", config.orientation);
	
		startActivity(intent);
		finish();
	}

	/**
	 * Created lazily; onDestroy goes through this getter, so it creates a searcher if none
	 * existed.
	 */
	private ContactsBitmapSearcher getContactsBitmapSearcher() {
		if (contactsBitmapSearcher == null) {
			contactsBitmapSearcher = new ContactsBitmapSearcher();
		}
		return contactsBitmapSearcher;
	}

	private void stopRingtone() {
		if(ringtoneManger!= null){
		ringtoneManger.shutdown();
		ringtoneManger = null;
		}
	}

	/**
	 * Lets a running instance be accepted or rejected by intent action; other actions are ignored.
	 */
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		String action = intent.getAction();

		if (CALL_ACCEPT_ACTION.equals(action)) {
			acceptCall();
		}else if(CALL_REJECT_ACTION.equals(action)){
			rejectCall();
		}

	};

}
